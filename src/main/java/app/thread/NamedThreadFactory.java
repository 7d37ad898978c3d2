/*
 * Creates threads through the JDK default factory, gives each one the same fixed name, and wraps
 * each task in a PriorityRunnable that sets the default Android priority before running it.
 */
package app.thread;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final ThreadFactory threadFactory = Executors.defaultThreadFactory();

	public NamedThreadFactory(String name) {
		this(name, android.os.Process.THREAD_PRIORITY_DEFAULT);
	}

	private NamedThreadFactory(String name, int priority) {
		// A null name throws NullPointerException with this message.
		this.name = Preconditions.checkNotNull(name, "Name must not be null");
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = threadFactory.newThread(new PriorityRunnable(runnable, android.os.Process.THREAD_PRIORITY_DEFAULT));
		thread.setName(name);
		return thread;
	}
}
