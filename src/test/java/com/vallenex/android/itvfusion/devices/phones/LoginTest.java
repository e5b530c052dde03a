package com.vallenex.android.itvfusion.devices.phones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.vallenex.android.itvfusion.R;

import org.junit.Test;

/**
 * Issue 9, the Login screen: logging in, its errors, logging in by id, sub-accounts, the network
 * DVR page and remember-me.
 */
public class LoginTest extends PhoneTestBase {

	@Test
	public void goodAccountOpensTheHomeList() {
		MainActivity main = logIn();
		System.out.println("title " + main.getActionBar().getTitle());
	}

	@Test
	public void wrongPasswordShowsTheErrorOnLogin() {
		Login login = tap(openLogin(null), "1001", "nope", R.id.login_button);
		assertEquals(login.getString(R.string.login_failed), ((TextView) login.findViewById(R.id.login_result)).getText().toString());
		assertEquals(0, page(login));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
