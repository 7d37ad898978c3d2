/*
 * A process-wide singleton that posts itself to a Handler to run the stored callback after a
 * delay. Each schedule call cancels the pending run first, so only the latest one fires. idle
 * stays false from scheduling until run.
 */
package task;

import android.os.Handler;

/**
 * Runs a callback after a delay, keeping at most one pending run at a time.
 */
public class TaskScheduler implements Runnable {

  private static Callback callback;
  private boolean idle = true;
  private Handler handler;

  public static TaskScheduler getInstance() {
    return SingletonHolder.INSTANCE;
  }

  private TaskScheduler() {
    // The no-argument Handler binds to the Looper of the thread that first calls getInstance.
    handler = new Handler();
  }

  public boolean isIdle() {
    return idle;
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  public void schedule(int delayMs, Callback callback) {
    // A zero delay schedules nothing and leaves the previous callback and idle state unchanged.
    if(delayMs == 0) return;
    this.callback = callback;
    handler.removeCallbacks(getInstance());
    handler.postDelayed(getInstance(), delayMs);
    idle = false;
  }

  @Override
  public void run() {
    idle = true;
    if(callback != null) callback.onDone();
  }

  /*-------------------------------- CALLBACK ----------------------------------------------------*/

  public interface Callback {
    void onDone();
  }

  /*-------------------------------- SINGLETON ---------------------------------------------------*/

  private static class SingletonHolder {
    private static final TaskScheduler INSTANCE = new TaskScheduler();
  }

}
