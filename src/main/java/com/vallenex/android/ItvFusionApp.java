/*
 * Keeps the app's service objects in a static map guarded by its own lock, so any thread can
 * register, look up or release one. A lookup uses the exact class key the object was registered
 * under, normally its hashClass(). Nothing is created on demand: an instance must be registered
 * before anyone calls getInstance for it. The wake lock is created on first use and is not
 * reference-counted.
 */
package com.vallenex.android;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.interfaces.Singleton;

import java.util.HashMap;

/**
 * The application: the app-wide registry of {@link Singleton}s, keyed by their hashClass(), and
 * a wake lock held while login and start-up run.
 */
public class ItvFusionApp extends Application {

	/**
	 * Static, so the registry lasts as long as the process, not any one activity.
	 */
	private static final HashMap<Class<?>, Singleton> SINGLETONS = new HashMap<Class<?>, Singleton>();

	private PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		// Analytics events are collected from the start; AnalyticsManager only finds this one.
		onSingletonInstantiated(new AnalyticsDataManager());
	}

	/**
	 * @throws InstantiationException when no instance is registered under the class
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Singleton> T getInstance(Class<T> clazz) throws InstantiationException {
		synchronized (SINGLETONS) {
			Singleton instance = SINGLETONS.get(clazz);
			if (instance == null) {
				throw new InstantiationException(clazz.getSimpleName() + " is not instantiated");
			}
			// Unchecked cast: if the wrong kind of instance was registered under a key, the error
			// appears only where the caller uses the result.
			return (T) instance;
		}
	}

	public static <T extends Singleton> boolean isInstantiated(Class<T> clazz) {
		synchronized (SINGLETONS) {
			return SINGLETONS.containsKey(clazz);
		}
	}

	/**
	 * Removes the instance registered under the class and cleans it up.
	 *
	 * @return whether an instance was registered
	 */
	public static <T extends Singleton> boolean release(Class<T> clazz) {
		Singleton instance;
		synchronized (SINGLETONS) {
			// Removed under the lock, but cleanup runs after the lock is released, so other
			// threads do not wait on cleanup.
			instance = SINGLETONS.remove(clazz);
		}
		if (instance == null) {
			return false;
		}
		instance.cleanup();
		return true;
	}

	/**
	 * Registers the instance under its hashClass(), replacing any earlier one.
	 */
	public static void onSingletonInstantiated(Singleton instance) {
		onSingletonInstantiated(instance.hashClass(), instance);
	}

	/**
	 * Registers the instance under the given key, replacing any earlier one.
	 */
	public static void onSingletonInstantiated(Class<? extends Singleton> key, Singleton instance) {
		synchronized (SINGLETONS) {
			// put replaces any instance already under the key without calling that instance's
			// cleanup.
			SINGLETONS.put(key, instance);
		}
	}

	/**
	 * Holds the wake lock; a call while it is held changes nothing.
	 */
	public synchronized void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ItvFusion:busy");
			// Not reference-counted, so a single release ends the hold however many acquires came
			// before it.
			mWakeLock.setReferenceCounted(false);
		}
		if (!mWakeLock.isHeld()) {
			// acquire without a timeout keeps the lock until releaseWakeLock is called.
			mWakeLock.acquire();
		}
	}

	/**
	 * Lets go of the wake lock.
	 *
	 * @return true when the lock was held, false when it was not
	 */
	public synchronized boolean releaseWakeLock() {
		if (mWakeLock == null || !mWakeLock.isHeld()) {
			return false;
		}
		mWakeLock.release();
		return true;
	}
}
