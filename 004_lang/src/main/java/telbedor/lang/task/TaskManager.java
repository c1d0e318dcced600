/*
 * Hands out two process-wide thread pools, each built on first request: a scheduled pool with one
 * core thread per available processor and a cached pool that grows as tasks arrive. Both getters
 * are synchronized, so concurrent first calls still build only one pool of each kind.
 */
package telbedor.lang.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared thread pools for tasks, created on first use. Their threads are daemons, so they never
 * keep the program alive.
 */
public class TaskManager {
	private static ScheduledExecutorService scheduledExecutorService;
	private static ExecutorService executorService;
	
	public static synchronized ScheduledExecutorService getScheduledExecutorService() {
		if(scheduledExecutorService == null) {
			scheduledExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(), threadFactory("TaskManager-scheduled-"));
		}
		return scheduledExecutorService;
	}
	
	public static synchronized ExecutorService getExecutorService() {
		if(executorService == null) {
			executorService = Executors.newCachedThreadPool(threadFactory("TaskManager-"));
		}
		return executorService;
	}
	
	/**
	 * Each call makes its own counter, so the two pools number their threads independently from 1,
	 * e.g. TaskManager-1, TaskManager-2 and TaskManager-scheduled-1.
	 */
	private static ThreadFactory threadFactory(String prefix) {
		AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread thread = new Thread(r, prefix + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
