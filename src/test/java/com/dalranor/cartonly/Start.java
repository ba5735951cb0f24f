package com.dalranor.cartonly;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as Android's launcher would, in landscape, and plays the steps given in -Dtaps
 * (comma separated): a view id name is tapped at its centre, tilt=Y sends an accelerometer
 * reading, leave and back send the app to the background and bring it back, restart closes it and
 * launches it again, wait only waits. After each step the looper runs -Dseconds seconds (or the seconds after a
 * colon: iv_road:60), then the screen on show is printed and a screenshot written to target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		double seconds = Double.parseDouble(System.getProperty("seconds", "3"));
		String taps = System.getProperty("taps", "");
		ActivityController<MainActivity> controller = Host.launch();
		show(controller.get(), 0, "start");
		int step = 0;
		for (String token : taps.split(",")) {
			if (token.isEmpty())
				continue;
			String[] parts = token.trim().split(":");
			String action = parts[0];
			if (action.startsWith("tilt="))
				Host.tilt(Float.parseFloat(action.substring(5)));
			else if (action.equals("leave"))
				controller.pause().stop();
			else if (action.equals("back"))
				controller.restart().start().resume();
			else if (action.equals("restart")) {
				controller.pause().stop().destroy();
				controller = Host.open();
			} else if (!action.equals("wait"))
				Host.tap(controller.get(), action);
			Host.run(parts.length > 1 ? Double.parseDouble(parts[1]) : seconds);
			show(controller.get(), ++step, action);
		}
	}

	private static void show(MainActivity activity, int step, String action) throws Exception {
		SharedPreferences prefs = activity.getSharedPreferences(Constants.PREF_NAME, 0);
		System.out.println("step " + step + " (" + action + "): screen " + Host.screen(activity)
				+ "; tilt " + (activity.tiltOn ? "on" : "off") + ", music " + (activity.musicOn ? "on" : "off")
				+ "; saved calibration " + prefs.getFloat(Constants.PREFKEY_CALIBER, 0)
				+ ", high score " + prefs.getInt(Constants.PREFKEY_HIGHSCORE, 0));
		Fragment_Race race = Host.race(activity);
		if (race != null && race.isVisible()) {
			String[] states = { "INIT", "COUNT", "PLAY", "PAUSE", "SCORE", "OVER" };
			System.out.println("  race: car " + race.driver + ", state " + states[race.gameState - Fragment_Race.STATE_INIT]
					+ ", score " + race.currentScore + ", fuel " + race.currentFuel + ", level " + (race.currentLevel + 1)
					+ ", high score shown " + race.tv_hscore.getText()
					+ ", car centre at " + (int) (race.iv_car.getX() + race.iv_car.getWidth() / 2) + " of " + race.screenWidth
					+ (race.iv_won.getVisibility() == View.VISIBLE ? ", banner: you win" : "")
					+ (race.iv_lost.getVisibility() == View.VISIBLE ? ", banner: game over" : ""));
		}
		System.out.println("  sounds played: " + Host.played + "; interstitials shown: "
				+ activity.interstitial.getShown() + " for " + activity.interstitial.getAdUnitId());
		Host.played.clear();
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target", "screen-" + step + "-" + action.replace('=', '_') + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot " + file);
	}
}
