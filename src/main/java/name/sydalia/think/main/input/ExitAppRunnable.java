package name.sydalia.think.main.input;

import name.sydalia.think.ThinkApp;

final class ExitAppRunnable implements Runnable {
  public static final ExitAppRunnable INSTANCE = new ExitAppRunnable();
  
  public final void run() {
    ThinkApp.INSTANCE.exit();
  }
}
