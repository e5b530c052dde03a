package com.vallenex.android.itvfusion.devices.tablets;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.PhoneTestBase;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MinervaArrayAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

/**
 * The tablet UI on a large screen against the stand-ins, driven as a user would: the Login screen
 * is typed into and tapped, and the main screen it opens is followed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large", shadows = TabletTestBase.PlatformBack.class)
public abstract class TabletTestBase {
	protected StandIns standIns;
	/**
	 * This is null whenever no main screen is open, and closeMain relies on that.
	 */
	protected ActivityController<MainActivity> mainController;
	protected MainActivity main;

	@Before
	public void startStandIns() throws Exception {
		// Each test gets a fresh set of servers on new ports.
		standIns = new StandIns();
		setMac("02:00:00:00:10:01");
	}

	/** The MAC address the device reports at login (DeviceFollowData reads it). */
	protected static void setMac(String mac) {
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the value is stored before any login reads it.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("MAC_ADDRESS", mac).commit();
	}

	@After
	public void stopStandIns() throws Exception {
		closeMain();
		standIns.stop();
		PhoneTestBase.releaseAllManagers();
	}

	/**
	 * Types the server, user and password into a new Login screen, ticks "remember" if asked, and
	 * taps login.
	 */
	protected ActivityController<Login> typeLogin(String user, String password, boolean remember) {
		// setup() takes the activity through create, start, resume and visible, so its views can
		// be filled in straight away.
		ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
		((TextView) login.get().findViewById(R.id.login_server)).setText(standIns.edgeAddress());
		((TextView) login.get().findViewById(R.id.login_user)).setText(user);
		((TextView) login.get().findViewById(R.id.login_pass)).setText(password);
		((CheckBox) login.get().findViewById(R.id.login_save)).setChecked(remember);
		// The click starts the login. Its answer, and the start of the main screen, arrive later
		// on the looper, which is what openMain awaits.
		login.get().findViewById(R.id.login_button).performClick();
		return login;
	}

	protected MainActivity logIn(String user, String password) {
		return openMain(typeLogin(user, password, false));
	}

	/**
	 * Opens the main screen that Login starts, visible (so its options menu exists before its
	 * start-up ends), once its tabs are there.
	 */
	protected MainActivity openMain(ActivityController<Login> login) {
		// peekNextStartedActivity leaves the Intent in place. The looper is pumped until Login has
		// started the main screen.
		await("the main screen started", () -> shadowOf(login.get()).peekNextStartedActivity() != null);
		Intent started = shadowOf(login.get()).getNextStartedActivity();
		// Login is torn down before the main screen is built, so only one activity is live.
		login.pause().stop().destroy();
		// mainController is assigned inside a lambda, which is why it is a field rather than a
		// local variable.
		PhoneTestBase.withTasksHeld(() -> mainController = Robolectric.buildActivity(MainActivity.class, started).setup());
		main = mainController.get();
		// Tabs appearing in the action bar mark the end of the main screen's start-up for these
		// tests.
		await("the tabs", () -> main.getActionBar().getTabCount() > 0);
		return main;
	}

	protected void closeMain() {
		if (mainController != null) {
			mainController.pause().stop().destroy();
			mainController = null;
		}
	}

	/**
	 * Runs the main looper, and with it what background tasks post back, until the condition
	 * holds, for at most 20 s.
	 */
	protected static void await(String what, BooleanSupplier condition) {
		// The limit is 20 s of wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round advances the looper clock by 50 ms and runs what falls due, so delayed
			// posts fire too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The condition is checked before the deadline, so a condition that first holds in the
			// last round still passes.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("not seen within 20 s: " + what);
			}
			try {
				// A short real sleep gives background threads, which run on real time, a chance to
				// progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point, 50 ms apart, make a tap. idle() then runs whatever
		// the click posted.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tapItem(HorizontalGallery gallery, int index) {
		// The item's x position in the adapter's layout, minus the gallery's scroll, is its place
		// on screen. Adding 5 lands just inside its left edge, at half the gallery's height.
		tap(gallery, ((MinervaArrayAdapter<?>) gallery.getAdapter()).getChildPositionX(index) - gallery.getScrollX() + 5, gallery.getHeight() / 2);
	}

	/** The URL the player's video view was given, or "null". */
	protected String playing() {
		ViewGroup holder = main.findViewById(R.id.main_player_holder);
		for (int i = 0; i < holder.getChildCount(); i++) {
			if (holder.getChildAt(i) instanceof VideoView) {
				// String.valueOf turns a video view without a URI into "null", the same answer
				// given when there is no video view at all.
				return String.valueOf(shadowOf((VideoView) holder.getChildAt(i)).getVideoURIString());
			}
		}
		return "null";
	}

	/** The galleries the shown tab holds, top to bottom. */
	protected List<HorizontalGallery> galleries() {
		List<HorizontalGallery> found = new ArrayList<HorizontalGallery>();
		// Only the fragment holder is searched, so galleries elsewhere on the main screen are left
		// out.
		collect(main.findViewById(R.id.main_fragment_holder), found);
		return found;
	}

	private static void collect(View view, List<HorizontalGallery> found) {
		// A gallery's children are not searched, so galleries nested inside one are not collected.
		if (view instanceof HorizontalGallery) {
			found.add((HorizontalGallery) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	protected static boolean previewOpen() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// The preview_error view is what marks the latest dialog as a preview.
		return latest != null && latest.isShowing() && latest.findViewById(R.id.preview_error) != null;
	}

	/** The open preview dialog once its details are loaded. */
	protected static Dialog preview() {
		// A preview counts as loaded only once its title view exists and is not empty.
		await("a preview with its details", () -> previewOpen() && ShadowDialog.getLatestDialog().findViewById(R.id.preview_title) != null
				&& text(ShadowDialog.getLatestDialog(), R.id.preview_title).length() > 0);
		return ShadowDialog.getLatestDialog();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Back as the platform takes it: Robolectric's Activity.onBackPressed only finishes, the
	 * platform's first pops the fragment back stack.
	 */
	@Implements(Activity.class)
	public static class PlatformBack extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected void onBackPressed() {
			// popBackStackImmediate returns false when there is nothing to pop, and only then does
			// the activity finish.
			if (!activity.getFragmentManager().popBackStackImmediate()) {
				activity.finish();
			}
		}
	}

	/** Chooses an item of the main screen's options menu. */
	protected void menu(int id) {
		// The item comes from the shadow's options menu, so the menu must already exist.
		// openMain's visible setup makes sure of that.
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
