package com.vallenex.android.itvfusion.devices.phones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.RemoteSchedulerManager;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The phone Login screen: logging in and its errors, logging in by id, sub-accounts,
 * the network DVR page and remember-me.
 */
public class LoginTest extends PhoneTestBase {

	/** A wrong password is told; the right one then opens the home page without the screen being left. */
	@Test
	public void wrongPasswordShowsTheErrorThenTheRightOneOpensTheHomePage() {
		// A wrong password leaves page 0 and starts no activity; the same Login then takes the
		// right one.
		Login login = tap(openLogin(null), "1001", "nope", R.id.login_button);
		assertEquals(login.getString(R.string.login_failed), text(login, R.id.login_result));
		assertEquals(0, page(login));
		assertNull(shadowOf(login).getNextStartedActivity());
		// The started MainActivity is built from the recorded intent; "Operator TV" is the branded
		// title.
		MainActivity main = openMain(shadowOf(tap(login, "1001", "rspass", R.id.login_button)).getNextStartedActivity());
		assertEquals("Operator TV", main.getActionBar().getTitle());
	}

	/** A customer whose package offers no feature gets the "no features" page and no main screen. */
	@Test
	public void accountWithoutFeaturesShowsTheNoFeaturesPage() {
		// This device identity makes the login of customer 3001 land on page 2.
		setMac("02:00:00:00:30:01");
		Login login = tap(openLogin(null), "3001", "dora", R.id.login_button);
		assertEquals(2, page(login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void unreachableServerAndEdgeRefusalsShowTheirErrors() throws Exception {
		// Binding port 0 gets a free port, and closing the socket before use leaves nothing
		// listening there. The login then fails as unreachable rather than being refused by the
		// edge.
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		// This overload of tap() also types the server address.
		Login login = tap(openLogin(null), "http://127.0.0.1:" + closed, "1001", "rspass", R.id.login_button);
		assertEquals(login.getString(R.string.server_unrachable), text(login, R.id.login_result));

		// A device of another customer (1103) also shows its device id.
		setMac("02:00:00:00:20:01");
		tap(login, "1001", "rspass", R.id.login_button);
		assertEquals(login.getString(R.string.deprovisioned_devices), text(login, R.id.login_result));
		// The device id is shown after its label, separated by one space.
		assertEquals(login.getString(R.string.login_device_id) + " 2001-1", text(login, R.id.login_device_id));

		// Account 1001 takes two devices: a new one subscribes, the next one is refused (1108).
		setMac("02:00:00:00:10:08");
		tap(login, "1001", "rspass", R.id.login_button);
		// The first new device of account 1001 gets a main screen, so a fresh Login is opened for
		// the next device.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login = openLogin(null);
		setMac("02:00:00:00:10:09");
		tap(login, "1001", "rspass", R.id.login_button);
		// The second new device is refused for the account's device limit and stays on the Login.
		assertEquals(login.getString(R.string.max_companion_devices), text(login, R.id.login_result));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * 1002 is an account id and another customer's recorder id: the edge answers -1000 and the
	 * user says which id it is.
	 */
	@Test
	public void ambiguousNameLogsInByTheIdChosen() {
		Login login = tap(openLogin(null), "1002", "ben", R.id.login_button);
		// The ambiguous name lands on page 3 to choose the meaning of the id.
		assertEquals(3, page(login));
		// Choosing the customer id fails for this password and returns to page 0 with the error.
		press(login, R.id.login_by_customer);
		assertEquals(login.getString(R.string.login_failed), text(login, R.id.login_result));
		assertEquals(0, page(login));
		tap(login, "1002", "ben", R.id.login_button);
		press(login, R.id.login_by_account);
		// Choosing the account id logs in, and the session then holds account 1002.
		assertEquals("1002", SessionDataManager.getInstance().getAccountId());
	}

	@Test
	public void arrowsSwitchBetweenTheStoredSubAccounts() {
		// A first successful login stores the sub-accounts that the next Login offers.
		tap(openLogin(null), "1001", "rspass", R.id.login_button);
		Login login = openLogin(null);
		assertEquals(View.VISIBLE, login.findViewById(R.id.user_arrow_right).getVisibility());
		assertEquals("Alice", text(login, R.id.login_user));
		// With two stored users the arrows wrap around. Right moves from Alice to Ben, left moves
		// back to Alice, and a second left wraps to Ben.
		login.findViewById(R.id.user_arrow_right).performClick();
		assertEquals("Ben", text(login, R.id.login_user));
		login.findViewById(R.id.user_arrow_left).performClick();
		login.findViewById(R.id.user_arrow_left).performClick();
		assertEquals("Ben", text(login, R.id.login_user));
		((EditText) login.findViewById(R.id.login_pass)).setText("ben");
		press(login, R.id.login_button);
		assertEquals("1002", SessionDataManager.getInstance().getAccountId());
	}

	/**
	 * Account 1002's recorder account (rsben) does not take the edge password: the DVR page asks
	 * for it, refuses a wrong one and lets the user skip to the main screen.
	 */
	@Test
	public void recorderPageRefusesAWrongPasswordAndSkips() {
		Login login = tap(openLogin(null), "rsben", "ben", R.id.login_button);
		assertEquals(1, page(login));
		assertEquals("rsben", text(login, R.id.login_rs_user));
		// The recorder user is filled in from the first page and cannot be edited.
		assertFalse(login.findViewById(R.id.login_rs_user).isEnabled());
		((EditText) login.findViewById(R.id.login_rs_pass)).setText("guess");
		login.findViewById(R.id.login_rs_okbutton).performClick();
		// The recorder answer comes asynchronously, so the result text is awaited before it is
		// compared.
		waitFor("the recorder answer", () -> text(login, R.id.login_rs_result).length() > 0);
		assertEquals(login.getString(R.string.login_failed), text(login, R.id.login_rs_result));
		assertNull(shadowOf(login).getNextStartedActivity());
		// Skip opens the main screen without a recorder login.
		login.findViewById(R.id.login_rs_skipbutton).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** The recorder password typed on the DVR page logs in to the network DVR and opens the main screen. */
	@Test
	public void recorderPageLogsInWithTheRecorderPassword() throws Exception {
		Login login = tap(openLogin(null), "rsben", "ben", R.id.login_button);
		((EditText) login.findViewById(R.id.login_rs_pass)).setText("dvrben");
		login.findViewById(R.id.login_rs_okbutton).performClick();
		// peek leaves the started intent in place, so the next line can still take it.
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The recorder manager exists only after the recorder login succeeded.
		assertTrue(RemoteSchedulerManager.isInstantiated());
	}

	/** With "save password" unticked, a recorder login drops the recorder password saved before. */
	@Test
	public void recorderLoginWithoutSavingForgetsTheSavedRecorderPassword() {
		Login login = openLogin(null);
		// A recorder password is saved in the Login's private preferences first, so the test can
		// see it dropped.
		login.getPreferences(0).edit().putString("REMOTE_SCHEDULER_PASSWORD", "dvrben").commit();
		tap(login, "rsben", "ben", R.id.login_button);
		((EditText) login.findViewById(R.id.login_rs_pass)).setText("dvrben");
		login.findViewById(R.id.login_rs_okbutton).performClick();
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		// After a recorder login with "save password" left unticked, the saved value is gone.
		assertNull(login.getPreferences(0).getString("REMOTE_SCHEDULER_PASSWORD", null));
	}

	@Test
	public void rememberedLoginLogsInAtTheNextStart() {
		Login login = openLogin(null);
		((CheckBox) login.findViewById(R.id.login_save)).setChecked(true);
		tap(login, "1001", "rspass", R.id.login_button);
		assertTrue(shadowOf(login).getNextStartedActivity() != null);

		// Unlike the other tests, this Login is opened with an intent.
		Login again = openLogin(new Intent());
		// The saved password and device id are restored into the screen before the automatic login
		// ends.
		assertEquals("rspass", text(again, R.id.login_pass));
		assertEquals(again.getString(R.string.login_device_id) + " 1001-1", text(again, R.id.login_device_id));
		waitForLoginEnd();
		// The automatic login opens the main screen with no button pressed.
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	static String text(Login login, int id) {
		// Reads a view's text as a String so it can be compared with resources and literals.
		return ((TextView) login.findViewById(id)).getText().toString();
	}
}
