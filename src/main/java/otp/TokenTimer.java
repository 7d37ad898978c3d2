package otp;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down the seconds left in the current passcode period, aligned to the clock like the
 * TOTP window, and reports them once a second on the main thread.
 */
public class TokenTimer {

    public interface TickListener {
        void onTick(int remaining);
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    private int duration = 30;
    private TickListener listener;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onTick(getRemaining());
            scheduleNext();
        }
    };

    public void setDuration(int seconds) {
        this.duration = seconds;
    }

    /**
     * Whole seconds left in the current period, from period - 1 down to 0.
     */
    public int getRemaining() {
        return duration - 1 - (int) (System.currentTimeMillis() / 1000 % duration);
    }

    /**
     * Replaces a running countdown; the first tick comes at the next full second.
     */
    public void start(TickListener listener) {
        stop();
        this.listener = listener;
        scheduleNext();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    private void scheduleNext() {
        handler.postDelayed(tick, 1000 - System.currentTimeMillis() % 1000);
    }

}
