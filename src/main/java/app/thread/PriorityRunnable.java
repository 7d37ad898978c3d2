/*
 * Sets the priority of whichever thread runs it, then runs the wrapped task; the priority stays in
 * effect after the task returns.
 */
package app.thread;

final class PriorityRunnable implements Runnable {
	private final int priority;
	private final Runnable runnable;

	public PriorityRunnable(Runnable runnable, int priority) {
		this.runnable = runnable;
		this.priority = priority;
	}

	@Override
	public final void run() {
		android.os.Process.setThreadPriority(priority);
		runnable.run();
	}
}
