package com.vallenex.android.itvfusion.devices.phones;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.itvfusion.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;

/**
 * The phone UI against the stand-ins: a device with the MAC registered to account 1001, the
 * Login screen driven as a user would, and MainActivity started from the intent Login sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
	protected StandIns standIns;
	protected ActivityController<Login> loginController;
	protected ActivityController<MainActivity> mainController;

	@Before
	public void startStandIns() throws Exception {
		standIns = new StandIns();
		setMac("02:00:00:00:10:01");
	}

	@After
	public void stopAll() {
		try {
			if (mainController != null && !mainController.get().isDestroyed()) {
				mainController.pause().stop().destroy();
			}
		} finally {
			standIns.stop();
		}
	}

	protected static void setMac(String mac) {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("MAC_ADDRESS", mac).commit();
	}

	/**
	 * Opens Login (with the intent given, or a plain one) and returns it, as the user sees it.
	 */
	protected Login openLogin(Intent intent) {
		loginController = Robolectric.buildActivity(Login.class, intent).setup();
		return loginController.get();
	}

	/**
	 * Types server, user and password into the open Login and taps a button; waits until the
	 * login task has ended (an activity started, another page shown or a result text).
	 */
	protected Login tap(final Login login, String user, String password, int button) {
		((EditText) login.findViewById(R.id.login_server)).setText(standIns.edgeAddress());
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(password);
		((TextView) login.findViewById(R.id.login_result)).setText(null);
		login.findViewById(button).performClick();
		waitForLoginEnd(login);
		return login;
	}

	protected void waitForLoginEnd(final Login login) {
		waitFor("the login to end", () -> shadowOf(login).peekNextStartedActivity() != null || page(login) != 0
				|| ((TextView) login.findViewById(R.id.login_result)).getText().length() > 0);
	}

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
		mainController = Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume().visible();
		final MainActivity main = mainController.get();
		waitFor("the home page", () -> main.getFragmentManager().findFragmentByTag("MAIN") != null
				&& main.getFragmentManager().findFragmentByTag("MAIN").getView() != null);
		return main;
	}

	protected static Fragment top(MainActivity main) {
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
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
	}
}
