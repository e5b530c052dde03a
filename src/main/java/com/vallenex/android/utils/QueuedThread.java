/*
 * A single consumer thread drains a FIFO queue. Every method and run synchronize on the queue,
 * which is the only monitor waited on and notified. Items are polled under that lock but processed
 * outside it.
 */
package com.vallenex.android.utils;

import java.util.LinkedList;

/**
 * A worker thread that hands each added item, in order, to its {@link Runnable}. It waits while
 * the queue is empty; {@link #unlock()} lets it finish what is queued and end, and
 * {@link #stopRunning()} ends it at once, dropping what is still queued.
 */
public class QueuedThread<T> extends Thread {

	/**
	 * The work done for each queued item, on the worker thread.
	 */
	public interface Runnable<T> {
		void run(T item);
	}

	private final Runnable<T> mRunnable;
	private final LinkedList<T> mQueue = new LinkedList<T>();
	/**
	 * Cleared by unlock. While it is set, an empty queue makes run wait rather than end.
	 */
	private boolean mLocked = true;
	private boolean mRunning = true;

	public QueuedThread(Runnable<T> runnable) {
		super("QueuedThread");
		mRunnable = runnable;
	}

	public void add(T item) {
		synchronized (mQueue) {
			mQueue.add(item);
			mQueue.notify();
		}
	}

	public void unlock() {
		synchronized (mQueue) {
			mLocked = false;
			mQueue.notify();
		}
	}

	public void stopRunning() {
		synchronized (mQueue) {
			mRunning = false;
			mQueue.clear();
			mQueue.notify();
		}
	}

	@Override
	public void run() {
		while (true) {
			T item;
			synchronized (mQueue) {
				while (mRunning && mLocked && mQueue.isEmpty()) {
					try {
						mQueue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				// Reached when the thread was stopped, or when it was unlocked with nothing left;
				// either way the thread ends.
				if (!mRunning || mQueue.isEmpty()) {
					return;
				}
				item = mQueue.poll();
			}
			// Runs outside the lock, so add can queue more items while this one is processed.
			mRunnable.run(item);
		}
	}
}
