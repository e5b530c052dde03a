/*
 * Base for singleton data collectors that run their work on a shared pool of three low-priority
 * threads. Submitted tasks are wrapped in reusable Executable objects, each carrying a runnable
 * and an optional owning class. ExecutorQueue can remove queued Executables whose owning class
 * matches a given one.
 */
package com.vallenex.android;

import android.os.Handler;
import android.os.Message;

import com.vallenex.android.interfaces.Singleton;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class MultithreadedExecutor implements Singleton {
	/**
	 * Numbers thread names from 0 upward, one per thread the factory creates.
	 */
	private static int threadCounter = 0;
	
	private static final BlockingQueue<Runnable> EXECUTOR_QUEUE = new LinkedBlockingQueue<Runnable>();
	private static final ThreadFactory LOW_PRIORITY_THREAD_FACTORY = new ThreadFactory() {
		@Override public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Data Collector " + threadCounter++);
			
			t.setPriority(Thread.MIN_PRIORITY);
			
			return t;
		}
	};
	
	/**
	 * Core and maximum size are both three with an unbounded queue, so extra tasks wait in the
	 * queue instead of starting more threads.
	 */
	protected static final ThreadPoolExecutor EXECUTOR_POOL = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, EXECUTOR_QUEUE, LOW_PRIORITY_THREAD_FACTORY);
	
	private MinervaActivity activity;
	
	/**
	 * Runs the given task on the low priority executor pool.
	 * @param runnable the task to run
	 */
	protected final void execute(Runnable runnable) {
		// Wraps the task in an Executable with no owning class.
		EXECUTOR_POOL.execute(Executable.from(null, runnable, null));
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return this.getClass();
	}
	
	@Override
	public void cleanup() {
		activity = null;
	}
	
	protected class ExecutorQueue extends LinkedBlockingQueue<Executable> {
	
		private static final long serialVersionUID = 3174147504181905404L;
		
		/**
		 * Remove all elements for a given class, if present
		 * 
		 * @return the number of removed elements
		 */
		private synchronized int removeAllBy(Class<?> classz) {
			int result = 0;
			Iterator<Executable> elements = this.iterator();
			
			while (elements.hasNext()) {
				Executable executable = elements.next();
				
				if (executable.mClass == classz)
					if (this.remove(executable))
						result++;
			}
			
			return result;
		}
	}
	
	private static class Executable implements Runnable {
		private static LinkedBlockingQueue<Executable> pool = new LinkedBlockingQueue<Executable>();
		private Class<?> mClass;
		private Runnable mRunnable;
		private Message mMessage;
		/**
		 * Takes a recycled instance when the pool has one, otherwise allocates a new one.
		 */
		private static Executable from(Class<?> classz, Runnable runnable, Handler handler) {
			Executable executable = pool.poll();
			if (executable == null) {
				executable = new Executable();
			}
			executable.mRunnable = runnable;
			executable.mClass = classz;
			return executable;
		}
		
		/**
		 * References are cleared before the instance goes back to the shared pool; if the put is
		 * interrupted, the instance is simply not pooled.
		 */
		private void recycle() {
			mClass = null;
			mRunnable = null;
			try {
				pool.put(this);
			} catch (InterruptedException e) {}
		}

		@Override
		public void run() {
			mRunnable.run();
		}
	}
}
