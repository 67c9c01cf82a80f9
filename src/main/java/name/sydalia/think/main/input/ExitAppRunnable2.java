package name.sydalia.think.main.input;

import name.sydalia.think.ThinkApp;

final class ExitAppRunnable2 implements Runnable {
  public static final ExitAppRunnable2 INSTANCE = new ExitAppRunnable2();
  
  public final void run() {
    ThinkApp.INSTANCE.exit();
  }
}
