package com.renrevia.foundation.utilities;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The pool of threads that runs the long tasks started from pages (imports, exports, bulk
 * updates, reports). Its size and the time an idle thread stays alive come from the settings
 * im.threadpool.max.size and im.threadpool.millis.alive. A task runs with the IQ session ID of
 * the thread that started it.
 */
public class ThreadPool {

	private static final Logger logger = Logger.getLogger(ThreadPool.class);

	private static ThreadPoolExecutor executor = null;

	private ThreadPool() {
	}

	private static int setting(String key, int defaultValue) {
		String value = Application.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return Integer.parseInt(value.trim());
	}

	private static synchronized ThreadPoolExecutor executor() {
		if (executor == null) {
			int size = setting("im.threadpool.max.size", 10);
			long alive = setting("im.threadpool.millis.alive", 60000);
			executor = new ThreadPoolExecutor(size, size, alive, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			executor.allowCoreThreadTimeOut(true);
		}
		return executor;
	}

	/** Runs the task on a thread of the pool (queued while all threads are busy). */
	public static void execute(Runnable task) {
		if (logger.isDebugEnabled()) {
			logger.debug("Queueing " + task);
		}
		executor().execute(new RunnableProxy(task, IQSession.Propgation.USE_FG_IQ_SESSION_ID));
	}
}
