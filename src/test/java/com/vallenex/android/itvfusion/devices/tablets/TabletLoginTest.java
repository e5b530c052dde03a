/*
 * Robolectric tests for the tablet Login activity, driven through the base class's typeLogin and
 * openMain and the local helpers ended, recorderPassword and page. The login flipper's pages are
 * checked by index: 0 is the form, 1 the network DVR page, 2 the no-features page and 3 the choice
 * between an account id and a recorder id. Results are read from the views, the next started
 * activity and SessionDataManager's account id. Logging in runs behind a progress dialog, so most
 * tests wait for it to close before asserting.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.PhoneTestBase;
import com.vallenex.android.remotescheduler.RemoteSchedulerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in on the tablet Login screen (by id, sub-accounts, the network DVR page, remember-me,
 * no features), the main screen's tabs and logging out.
 */
public class TabletLoginTest extends TabletTestBase {

	@Test
	public void aWrongPasswordIsToldThenTheRightOneOpensTheTabs() {
		// The last argument is the remember-me choice, as rememberedLoginLogsInAtTheNextStart
		// shows with true.
		ActivityController<Login> login = typeLogin("1001", "wrong", false);
		TextView result = login.get().findViewById(R.id.login_result);
		await("the login result", () -> result.getText().length() > 0);
		assertEquals(login.get().getString(R.string.login_failed), result.getText().toString());
		// After a failure the flipper stays on page 0 and no activity is started.
		assertEquals(0, ((ViewFlipper) login.get().findViewById(R.id.login_flipper)).getDisplayedChild());
		assertNull(shadowOf(login.get()).getNextStartedActivity());
		// the right password then opens the tabs without the screen being left
		((TextView) login.get().findViewById(R.id.login_pass)).setText("rspass");
		login.get().findViewById(R.id.login_button).performClick();
		assertEquals(4, openMain(login).getActionBar().getTabCount());
	}

	@Test
	public void loggingInOpensTheTabsAndLoggingOutDoesNotLogInAgain() {
		openMain(typeLogin("1001", "rspass", true));
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < main.getActionBar().getTabCount(); i++) {
			tabs.add(main.getActionBar().getTabAt(i).getText().toString());
		}
		assertEquals(List.of("Guide", "On Demand", "Recordings", "Search"), tabs);

		// Logging out finishes the main screen and starts Login with LOGGED_IN set to false.
		menu(R.id.menu_logout);
		assertTrue(main.isFinishing());
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), back.getComponent().getClassName());
		assertFalse(back.getBooleanExtra("LOGGED_IN", true));
		// the form comes back filled in, and nothing logs in by itself
		int dialogs = ShadowDialog.getShownDialogs().size();
		ActivityController<Login> login = Robolectric.buildActivity(Login.class, back).setup();
		assertEquals("rspass", ((TextView) login.get().findViewById(R.id.login_pass)).getText().toString());
		// no "logging in" progress
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** A main screen without a session goes back to the start, and the remembered login is forgotten. */
	@Test
	public void mainScreenWithoutASessionReturnsToTheStart() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// A stored LOGGED_IN preference must be cleared when the main screen finds no session.
		login.getPreferences(0).edit().putString("LOGGED_IN", "YES").commit();
		// Reuses the phone tests' check that the activity returned to Login.
		PhoneTestBase.assertBackAtTheStart(Robolectric.buildActivity(MainActivity.class).create().get(), login);
	}

	/**
	 * 1002 is an account id and another customer's recorder id: the edge answers -1000 and the
	 * user says which id it is.
	 */
	@Test
	public void ambiguousNameLogsInByTheIdChosen() {
		Login login = ended(typeLogin("1002", "ben", false));
		// Page 3 asks which id was meant; choosing the account starts a second login, which is
		// waited for as well.
		assertEquals(3, page(login));
		login.findViewById(R.id.login_by_account).performClick();
		ended(login);
		assertEquals("1002", SessionDataManager.getInstance().getAccountId());
	}

	@Test
	public void arrowsSwitchBetweenTheStoredSubAccounts() {
		// The first login stores the sub-accounts that the next Login screen offers.
		ended(typeLogin("1001", "rspass", false));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.user_arrow_right).getVisibility());
		assertEquals("Alice", text(login, R.id.login_user));
		login.findViewById(R.id.user_arrow_right).performClick();
		assertEquals("Ben", text(login, R.id.login_user));
		login.findViewById(R.id.user_arrow_left).performClick();
		// With two sub-accounts the arrows wrap: from Ben, left gives Alice, and left again gives
		// Ben.
		login.findViewById(R.id.user_arrow_left).performClick();
		assertEquals("Ben", text(login, R.id.login_user));
		((TextView) login.findViewById(R.id.login_pass)).setText("ben");
		login.findViewById(R.id.login_button).performClick();
		ended(login);
		assertEquals("1002", SessionDataManager.getInstance().getAccountId());
	}

	/**
	 * Account 1002's recorder account (rsben) does not take the edge password: the DVR page asks
	 * for it, refuses a wrong one and lets the user skip to the main screen.
	 */
	@Test
	public void recorderPageRefusesAWrongPasswordAndSkips() {
		Login login = ended(typeLogin("rsben", "ben", false));
		assertEquals(1, page(login));
		assertEquals("rsben", text(login, R.id.login_rs_user));
		// The recorder user name is filled in and cannot be edited.
		assertFalse(login.findViewById(R.id.login_rs_user).isEnabled());
		recorderPassword(login, "guess");
		assertEquals(login.getString(R.string.login_failed), text(login, R.id.login_rs_result));
		assertNull(shadowOf(login).getNextStartedActivity());
		login.findViewById(R.id.login_rs_skipbutton).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recorderPageLogsInWithTheRecorderPassword() {
		Login login = ended(typeLogin("rsben", "ben", false));
		recorderPassword(login, "dvrben");
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful recorder login leaves RemoteSchedulerManager instantiated.
		assertTrue(RemoteSchedulerManager.isInstantiated());
	}

	@Test
	public void rememberedLoginLogsInAtTheNextStart() {
		assertTrue(shadowOf(ended(typeLogin("1001", "rspass", true))).getNextStartedActivity() != null);
		Login again = Robolectric.buildActivity(Login.class, new Intent()).setup().get();
		assertEquals("rspass", text(again, R.id.login_pass));
		// The device id line is the label followed by the account id and "-1".
		assertEquals(again.getString(R.string.login_device_id) + " 1001-1", text(again, R.id.login_device_id));
		ended(again);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** A customer whose package offers no feature gets the "no features" page and no main screen. */
	@Test
	public void accountWithoutFeaturesShowsTheNoFeaturesPage() {
		// Set before typing the login, so this login comes from that device.
		setMac("02:00:00:00:30:01");
		Login login = ended(typeLogin("3001", "dora", false));
		assertEquals(2, page(login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Waits until the progress dialog of the login task is gone. */
	private static Login ended(ActivityController<Login> login) {
		return ended(login.get());
	}

	private static Login ended(Login login) {
		// Reads whichever dialog was shown last and waits until it is no longer showing.
		await("the login to end", () -> !ShadowDialog.getLatestDialog().isShowing());
		return login;
	}

	/** Types the recorder password on the DVR page, taps OK and waits for the recorder's answer. */
	private static void recorderPassword(Login login, String password) {
		((TextView) login.findViewById(R.id.login_rs_pass)).setText(password);
		login.findViewById(R.id.login_rs_okbutton).performClick();
		// Success starts the main screen without writing a result, so either sign ends the wait.
		await("the recorder answer", () -> text(login, R.id.login_rs_result).length() > 0 || shadowOf(login).peekNextStartedActivity() != null);
	}

	private static int page(Login login) {
		// The flipper's displayed child index is the login page number used in the tests above.
		return ((ViewFlipper) login.findViewById(R.id.login_flipper)).getDisplayedChild();
	}

	private static String text(Login login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}
}
