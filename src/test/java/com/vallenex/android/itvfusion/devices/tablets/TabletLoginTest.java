package com.vallenex.android.itvfusion.devices.tablets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.itvfusion.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in on the tablet Login screen, the main screen's tabs and logging out.
 */
public class TabletLoginTest extends TabletTestBase {

	@Test
	public void aWrongPasswordIsToldAndStaysOnTheForm() {
		ActivityController<Login> login = typeLogin("1001", "wrong", false);
		TextView result = login.get().findViewById(R.id.login_result);
		await("the login result", () -> result.getText().length() > 0);
		assertEquals(login.get().getString(R.string.login_failed), result.getText().toString());
		assertEquals(0, ((ViewFlipper) login.get().findViewById(R.id.login_flipper)).getDisplayedChild());
		assertNull(shadowOf(login.get()).getNextStartedActivity());
	}

	@Test
	public void loggingInOpensTheTabsAndLoggingOutDoesNotLogInAgain() {
		openMain(typeLogin("1001", "rspass", true));
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < main.getActionBar().getTabCount(); i++) {
			tabs.add(main.getActionBar().getTabAt(i).getText().toString());
		}
		assertEquals(List.of("Guide", "On Demand", "Recordings", "Search"), tabs);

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
}
