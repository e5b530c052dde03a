/*
 * Call exec instead of execute: exec passes the params to executeOnExecutor on
 * THREAD_POOL_EXECUTOR and returns the started task.
 */
package com.vallenex.android;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool, so tasks run side by side instead of one
 * after another.
 */
public abstract class ParallelTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

	@SafeVarargs
	public final AsyncTask<P, Pr, R> exec(P... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
