/*
 * Subclasses implement onMessageReceived, which runs on the handler's looper thread with a strong
 * reference taken for that one message only. handleMessage is final, so the liveness check always
 * runs first.
 */
package com.vallenex.android;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler on the creating thread's looper that passes each message to its activity while that
 * activity is still alive. The activity is held weakly, so queued or delayed messages do not keep
 * a finished activity in memory; messages arriving after it is gone are dropped.
 */
public abstract class AbsPlaybackHandler<T> extends Handler {
	/**
	 * Cleared by the garbage collector once nothing else refers to the activity.
	 */
	private final WeakReference<T> mActivity;

	public AbsPlaybackHandler(T activity) {
		mActivity = new WeakReference<T>(activity);
	}

	@Override
	public final void handleMessage(Message msg) {
		T activity = mActivity.get();
		if (activity != null) {
			onMessageReceived(activity, msg);
		}
	}

	public abstract void onMessageReceived(T activity, Message msg);
}
