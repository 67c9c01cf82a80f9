package name.sydalia.think.main.input;

import name.sydalia.think.KotlinMetadata;
import name.sydalia.think.ThinkApp;

@KotlinMetadata(bv = {1, 0, 3}, d1 = "\0\b\n\u0002\u0018\u0002\n\u0002\b\u0003\u0010\u0003\u001a\u00020\0H\n\u00a2\u0006\u0004\b\u0001\u0010\u0002", d2 = {"Lname/sydalia/think/qw1;", "run", "()V", "<anonymous>"}, k = 3, mv = {1, 4, 2})
final class ExitAppRunnable2 implements Runnable {
  public static final ExitAppRunnable2 INSTANCE = new ExitAppRunnable2();
  
  public final void run() {
    ThinkApp.Companion.exit();
  }
}
