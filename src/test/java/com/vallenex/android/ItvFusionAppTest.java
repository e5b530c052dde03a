/*
 * Checks the static singleton registry of ItvFusionApp and its wake lock under Robolectric.
 * Registering two instances of one class keeps the later one. release cleans it up once and
 * reports whether anything was registered. The wake lock, acquired twice, is freed by a single
 * release.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.PowerManager;

import com.vallenex.android.interfaces.Singleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The app-wide registry of singletons and the wake lock, held or not.
 */
@RunWith(RobolectricTestRunner.class)
public class ItvFusionAppTest {

	/**
	 * Registers under its own class through hashClass and counts how often cleanup is called.
	 */
	private static class Probe implements Singleton {
		int cleanups;

		@Override
		public Class<? extends Singleton> hashClass() {
			return Probe.class;
		}

		@Override
		public void cleanup() {
			cleanups++;
		}
	}

	@Test
	public void registryRulesAndAHeldOrFreeWakeLock() throws Exception {
		// Runs before any registration of Probe in this test, so the lookup must throw
		// InstantiationException.
		try {
			ItvFusionApp.getInstance(Probe.class);
			fail("a class never registered is returned");
		} catch (InstantiationException expected) {
		}
		Probe first = new Probe(), second = new Probe();
		ItvFusionApp.onSingletonInstantiated(first);
		ItvFusionApp.onSingletonInstantiated(second);
		assertSame(second, ItvFusionApp.getInstance(Probe.class));
		assertTrue(ItvFusionApp.release(Probe.class));
		assertEquals(1, second.cleanups);
		assertFalse(ItvFusionApp.isInstantiated(Probe.class));
		assertFalse(ItvFusionApp.release(Probe.class));

		ItvFusionApp app = (ItvFusionApp) RuntimeEnvironment.getApplication();
		// Nothing has been acquired yet, so release reports false.
		assertFalse(app.releaseWakeLock());
		app.acquireWakeLock();
		app.acquireWakeLock();
		// The shadow returns the last lock the PowerManager created, which is the one the app
		// holds.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertTrue(app.releaseWakeLock());
		assertFalse(lock.isHeld());
		assertFalse(app.releaseWakeLock());
	}
}
