/*
 * Launches the game through Host in landscape and checks the menu screen. The calibrate button's
 * visibility follows the tilt toggle. Both toggles reach the preferences through
 * MainActivity.onPause and come back through onCreate after a restart. Calibration stores only the
 * reading taken before its OK button, never one left through home. The accelerometer listener
 * lasts only while the calibrate screen is shown. Each test calls Host.launch first, which clears
 * the played sounds and sets up media, sensors and timing before the activity starts.
 */
package com.dalranor.cartonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

	@Test
	public void theGameOpensOnItsMenu() throws Exception {
		MainActivity activity = Host.launch().get();
		assertEquals(Constants.TAG_MENU, Host.screen(activity));
		// MainActivity.onCreate reads tilt as false when nothing is saved, so on a first launch
		// the calibrate button is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_caliber).getVisibility());
	}

	@Test
	public void theTogglesReachThePreferencesAndSurviveARestart() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		Host.tap(controller.get(), "btn_tilt");
		Host.tap(controller.get(), "btn_music");
		// pause runs MainActivity.onPause, which writes both toggles, so the preferences hold the
		// flipped values: tilt from false to true, music from true to false.
		controller.pause().stop().destroy();
		SharedPreferences prefs = controller.get().getSharedPreferences(Constants.PREF_NAME, 0);
		assertTrue(prefs.getBoolean(Constants.PREFKEY_TILT, false));
		assertFalse(prefs.getBoolean(Constants.PREFKEY_MUSIC, true));

		// Host.open starts a new activity on the device already set up, so its onCreate reads the
		// toggles saved above.
		MainActivity again = Host.open().get();
		assertTrue(again.tiltOn);
		assertFalse(again.musicOn);
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_caliber).getVisibility());
	}

	@Test
	public void calibrationSavesTheLatestReadingAndHomeSavesNothing() throws Exception {
		MainActivity activity = Host.launch().get();
		Host.tap(activity, "btn_tilt");
		Host.tap(activity, "btn_caliber");
		assertEquals(Constants.TAG_CALIBER, Host.screen(activity));
		Host.tilt(0.7f);
		Host.tap(activity, "iv_home");
		SharedPreferences prefs = activity.getSharedPreferences(Constants.PREF_NAME, 0);
		// contains is checked rather than a value, because home must leave the key unset, and a
		// default of 0 could hide a saved 0.
		assertFalse(prefs.contains(Constants.PREFKEY_CALIBER));

		Host.tap(activity, "btn_caliber");
		Host.tilt(1.5f);
		Host.tap(activity, "iv_caliber_ok");
		assertEquals(Constants.TAG_MENU, Host.screen(activity));
		// The exact 1.5 shows that the latest reading is saved, not the earlier 0.7.
		assertEquals(1.5f, prefs.getFloat(Constants.PREFKEY_CALIBER, 0), 0);
	}

	@Test
	public void theTiltListenerGoesWhenTheScreenStops() throws Exception {
		MainActivity activity = Host.launch().get();
		Host.tap(activity, "btn_tilt");
		Host.tap(activity, "btn_caliber");
		// The calibrate screen adds exactly one listener to the shadow sensor manager.
		assertEquals(1, Host.sensorListeners().size());
		Host.tap(activity, "iv_home");
		assertTrue(Host.sensorListeners().isEmpty());
	}
}
