package com.vallenex.android.itvfusion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandIns;

/**
 * The start: the launcher action (the one release() sends) opens the phone or the tablet
 * Login by the screen's qualifier. Run alone it is the README's start command: the stand-ins run,
 * the Login screen gets the edge stand-in's address (setting edge.port) and is saved as a picture
 * (setting start.screenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherOpensPhoneLogin() throws Exception {
		Activity login = start(com.vallenex.android.itvfusion.devices.phones.Login.class);
		StandIns standIns = new StandIns();
		try {
			((EditText) login.findViewById(R.id.login_server)).setText(standIns.edgeAddress());
			View screen = login.getWindow().getDecorView();
			// Bitmap.createBitmap rejects a width or height of 0, so a view that was never sized
			// gives a 1x1 picture instead of an exception.
			Bitmap picture = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
			// Under the NATIVE graphics mode set on the class, drawing into this canvas produces
			// real pixels.
			screen.draw(new Canvas(picture));
			// With no system property set, the picture goes to target/start.png.
			File file = new File(System.getProperty("start.screenshot", "target/start.png"));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 100 does not change the output.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			standIns.stop();
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void launcherOpensTabletLoginOnLargeScreens() {
		// Only the result of start() matters here; its assertion fails if a phone Login is chosen
		// on a large screen.
		start(com.vallenex.android.itvfusion.devices.tablets.Login.class);
	}

	/** Sends the launcher action as release() does, and opens the activity that the launcher starts. */
	private static Activity start(Class<? extends Activity> expected) {
		Application app = RuntimeEnvironment.getApplication();
		Intent action = new Intent(app.getPackageName() + ".Initializer").putExtra("LOGGED_IN", false);
		// The action is resolved against the manifest and the copy is made explicit with the
		// matching class. If nothing is registered for the action, resolveActivity returns null
		// and this line throws.
		Intent resolved = new Intent(action).setClassName(app, app.getPackageManager().resolveActivity(action, 0).activityInfo.name);
		// setup() takes Initializer through create, start and resume, and the activity it launches
		// is recorded by the shadow instead of being opened.
		Activity launcher = Robolectric.buildActivity(Initializer.class, resolved).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertEquals(false, next.getBooleanExtra("LOGGED_IN", true));
		// visible() attaches the window so that the views get a size, which the screenshot in the
		// phone test needs.
		return Robolectric.buildActivity(expected, next).setup().visible().get();
	}
}
