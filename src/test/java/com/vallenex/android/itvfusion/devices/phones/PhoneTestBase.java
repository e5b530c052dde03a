/*
 * Runs each phone test under Robolectric against a fresh StandIns, with the device MAC written to
 * the app's package-named preferences before anything starts. The helpers drive Login by typing
 * and tapping as a user would, then start MainActivity from the intent Login sends, holding
 * background tasks until the screen and its options menu exist. Waits idle the paused main looper
 * repeatedly, with a 20 s ceiling, because background work posts its results back to it. After
 * each test the main activity is destroyed, StandIns is stopped and every singleton in the app
 * registry is released, since that static registry would otherwise carry into the next test.
 */
package com.vallenex.android.itvfusion.devices.phones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.itvfusion.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StandIns;

/**
 * The phone UI against the stand-ins: a device with the MAC registered to account 1001, the
 * Login screen driven as a user would, and MainActivity started from the intent Login sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
	/**
	 * A new StandIns is made for each test and stopped in stopAll.
	 */
	protected StandIns standIns;
	protected ActivityController<Login> loginController;
	/**
	 * Kept so stopAll can finish the activity; null when a test never opened the main screen.
	 */
	protected ActivityController<MainActivity> mainController;

	@Before
	public void startStandIns() throws Exception {
		standIns = new StandIns();
		setMac("02:00:00:00:10:01");
	}

	/**
	 * Closes the main screen and drops every manager left in the app registry, which outlives
	 * the test.
	 */
	@After
	public void stopAll() throws Exception {
		try {
			// Skipped when no main screen was opened or the test already destroyed it.
			if (mainController != null && !mainController.get().isDestroyed()) {
				mainController.pause().stop().destroy();
			}
		} finally {
			// In finally, so the services stop and the registry is emptied even if tearing the
			// activity down throws.
			standIns.stop();
			releaseAllManagers();
		}
	}

	/** Drops every manager left in the app registry (a login that opened no main screen leaves them). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void releaseAllManagers() throws Exception {
		// SINGLETONS is a private static map read by reflection; its keys are the registered
		// classes handed to release.
		Field registry = ItvFusionApp.class.getDeclaredField("SINGLETONS");
		registry.setAccessible(true);
		// The keys are copied first, so the loop never walks the live key set while release runs.
		for (Object manager : new ArrayList<Object>(((Map) registry.get(null)).keySet())) {
			ItvFusionApp.release((Class) manager);
		}
	}

	/**
	 * The main screen, opened with no session, went back to the start (the launcher's action, not
	 * logged in) and Login's remembered login is forgotten.
	 */
	public static void assertBackAtTheStart(Activity main, Activity login) {
		Intent start = shadowOf(main).getNextStartedActivity();
		// The restart targets the package name plus ".Initializer", and the extra defaults to true
		// here, so a missing extra fails the check.
		assertEquals(main.getPackageName() + ".Initializer", start.getAction());
		assertFalse(start.getBooleanExtra("LOGGED_IN", true));
		// Login keeps its flag in its own activity preferences, not the package-wide ones used by
		// setMac.
		assertEquals("NO", login.getPreferences(0).getString("LOGGED_IN", null));
	}

	protected static void setMac(String mac) {
		Application app = RuntimeEnvironment.getApplication();
		// commit rather than apply writes synchronously, so the MAC is stored before any activity
		// starts.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("MAC_ADDRESS", mac).commit();
	}

	/**
	 * Opens Login (with the intent given, or a plain one) and returns it, as the user sees it.
	 */
	protected Login openLogin(Intent intent) {
		// setup takes Login through create, start, resume and visible in one call.
		loginController = Robolectric.buildActivity(Login.class, intent).setup();
		return loginController.get();
	}

	/**
	 * Types server, user and password into the open Login and taps a button; waits until the
	 * login task has ended.
	 */
	protected Login tap(Login login, String user, String password, int button) {
		// The server field gets the edge address of this test's StandIns.
		return tap(login, standIns.edgeAddress(), user, password, button);
	}

	protected Login tap(Login login, String server, String user, String password, int button) {
		((EditText) login.findViewById(R.id.login_server)).setText(server);
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(password);
		return press(login, button);
	}

	/**
	 * Taps a button of Login and waits until the task it starts has ended.
	 */
	protected Login press(Login login, int button) {
		((TextView) login.findViewById(R.id.login_result)).setText(null);
		login.findViewById(button).performClick();
		waitForLoginEnd();
		return login;
	}

	/**
	 * Waits until the progress dialog of the login task is gone.
	 */
	protected static void waitForLoginEnd() {
		// Treats the most recent dialog as the login's progress dialog and waits until it is
		// dismissed.
		waitFor("the login to end", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Returns which child of the login flipper is shown, that is, which page of Login is open.
	 */
	protected static int page(Login login) {
		return ((ViewFlipper) login.findViewById(R.id.login_flipper)).getDisplayedChild();
	}

	/**
	 * Logs in to account 1001 (its network DVR logs in by itself) and opens the main screen.
	 */
	protected MainActivity logIn() {
		Login login = tap(openLogin(null), "1001", "rspass", R.id.login_button);
		return openMain(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * Starts MainActivity as the system would from Login's intent: visible, so the options menu
	 * exists before the start-up task ends, then waits for the home page.
	 */
	protected MainActivity openMain(Intent intent) {
		assertNotNull("Login started no activity", intent);
		if (loginController != null) {
			loginController.pause().stop();
		}
		// The lifecycle is stepped by hand up to visible, which attaches the window, so the
		// options menu exists before the held start-up tasks run.
		withTasksHeld(() -> mainController = Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume().visible());
		final MainActivity main = mainController.get();
		// The home page is ready only once the MAIN fragment exists and its view has been made.
		waitFor("the home page", () -> main.getFragmentManager().findFragmentByTag("MAIN") != null
				&& main.getFragmentManager().findFragmentByTag("MAIN").getView() != null);
		return main;
	}

	/**
	 * Opens a main screen with the background tasks it starts (its start-up among them) held until
	 * the screen, hence its options menu, is up, as on a device.
	 */
	public static void withTasksHeld(Runnable open) {
		final List<Runnable> held = new ArrayList<Runnable>();
		// The executor override only collects the tasks; the finally block restores the default
		// executor even if opening fails, and only then are the tasks run on the real thread pool.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			open.run();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
	}

	/**
	 * Taps the home list's row of that title and returns the page it opens.
	 */
	protected static Fragment openHomeRow(MainActivity main, String title) {
		// The home list is the first child of the MAIN fragment's content view, and rows are
		// matched by their item value against the title.
		ListView home = (ListView) ((ViewGroup) main.getFragmentManager().findFragmentByTag("MAIN").getView()
				.findViewById(R.id.fragment_content)).getChildAt(0);
		for (int i = 0; i < home.getCount(); i++) {
			if (title.equals(home.getItemAtPosition(i))) {
				home.performItemClick(null, i, i);
				return top(main);
			}
		}
		throw new AssertionError("no home row " + title);
	}

	/**
	 * Lays the whole screen out at phone size, as drawing it would.
	 */
	protected static void showOnScreen(MainActivity main) {
		View screen = main.getWindow().getDecorView();
		// Measured and laid out at exactly 480 by 800 px, so coordinates given to touch fall on
		// the same places each run.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		// Idling for a simulated second also runs messages posted with delays after layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * The address the player's video view was given, or null.
	 */
	protected static String videoUrl(MainActivity main) {
		// Null while the video view has been given no address.
		return shadowOf(video(main)).getVideoURIString();
	}

	protected static VideoView video(MainActivity main) {
		return (VideoView) ((ViewGroup) main.findViewById(R.id.main_player_holder)).getChildAt(0);
	}

	/**
	 * Taps a view at a point as a finger would.
	 */
	protected static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The events go through dispatchTouchEvent, so the view hierarchy routes them as for a
		// finger; the up comes 50 ms after the down, a short tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	protected static Fragment top(MainActivity main) {
		// Idles first, so pending fragment transactions are committed before the holder is read.
		idle();
		return main.getFragmentManager().findFragmentById(R.id.main_fragment_holder);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds, for at most 20 s.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Each round idles the looper, checks the condition, then sleeps 20 ms so background
		// threads can progress; an interrupt becomes an AssertionError, and after 20 s the test
		// fails with the label given.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Lays a view out on a phone-sized area, so lists create their rows.
	 */
	protected static void layout(View view) {
		// 2000 px of height gives a long list room to create all of its rows.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
	}
}
