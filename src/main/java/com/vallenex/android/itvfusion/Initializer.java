/*
 * A routing activity with no view. It picks the Login class from the tablet boolean resource,
 * copies its start intent's extras over and finishes, so Back from Login does not return here.
 */
package com.vallenex.android.itvfusion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the tablet Login on a large screen and the phone Login otherwise, handing on
 * the extras it was started with.
 */
public class Initializer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent login = new Intent(this, getResources().getBoolean(R.bool.tablet)
				? com.vallenex.android.itvfusion.devices.tablets.Login.class
				: com.vallenex.android.itvfusion.devices.phones.Login.class);
		login.putExtras(getIntent());
		startActivity(login);
		finish();
	}
}
