package com.dalranor.cartonly;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.dalranor.cartonly.ads.Interstitial;

/**
 * The only activity. It shows one screen fragment at a time in its content view, keeps the
 * settings the fragments share, and hands the tilt readings to the fragment on screen.
 */
public class MainActivity extends Activity {

	int driver;
	boolean tiltOn, musicOn;
	int highScore;
	int mode;
	Interstitial interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		tiltOn = prefs.getBoolean(Constants.PREFKEY_TILT, false);
		musicOn = prefs.getBoolean(Constants.PREFKEY_MUSIC, true);
		highScore = prefs.getInt(Constants.PREFKEY_HIGHSCORE, 0);
		interstitial = new Interstitial(Constants.AD_INTERSTITIAL_ID);
		startMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A race on screen keeps its state in its own arguments, so its onStart resumes it.
		Fragment race = getFragmentManager().findFragmentByTag(Constants.TAG_RACE);
		if (race != null)
			((Fragment_Race) race).saveIntoBundle(race.getArguments()).putBoolean("resume", true);
		getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(Constants.PREFKEY_TILT, tiltOn)
				.putBoolean(Constants.PREFKEY_MUSIC, musicOn)
				.apply();
	}

	public void changeMode(int mode) {
		this.mode = mode;
	}

	public void startMenu() {
		changeMode(Constants.MODE_MENU);
		startScreenFragment(null);
	}

	/**
	 * Shows the screen of the recorded mode, with the screen size in its arguments.
	 */
	public void startScreenFragment(Bundle bundle) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Bundle args = new Bundle();
		args.putInt(Constants.KEY_SWIDTH, metrics.widthPixels);
		args.putInt(Constants.KEY_SHEIGHT, metrics.heightPixels);
		Fragment fragment;
		String tag;
		switch (mode) {
		case Constants.MODE_RACE:
			args.putInt("car", driver);
			fragment = new Fragment_Race();
			tag = Constants.TAG_RACE;
			break;
		case Constants.MODE_CALIBER:
			fragment = new Fragment_Caliber();
			tag = Constants.TAG_CALIBER;
			break;
		default:
			fragment = new Fragment_Menu();
			tag = Constants.TAG_MENU;
			break;
		}
		if (bundle != null)
			args.putAll(bundle);
		fragment.setArguments(args);
		Runnable show = new Runnable() {
			@Override
			public void run() {
				getFragmentManager().beginTransaction().add(android.R.id.content, fragment, tag).commit();
			}
		};
		// The screen on show is removed first, so it pauses (and the menu hands over its toggles)
		// before the next screen starts.
		Fragment current = getFragmentManager().findFragmentById(android.R.id.content);
		if (current != null)
			getFragmentManager().beginTransaction().remove(current).runOnCommit(show).commit();
		else
			show.run();
	}

	public void checkAndSaveHighScore(int score) {
		if (score > highScore) {
			highScore = score;
			getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
					.putInt(Constants.PREFKEY_HIGHSCORE, highScore).apply();
		}
	}

	public void vibrate() {
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
	}

	public void displayInterstitial() {
		interstitial.show();
	}

	/**
	 * Called by AndroidGravityUpdate with each tilt reading.
	 */
	public void updateValues(float x) {
		Fragment fragment = getFragmentManager().findFragmentByTag(Constants.TAG_RACE);
		if (fragment != null)
			((Fragment_Race) fragment).updateValues(x);
		fragment = getFragmentManager().findFragmentByTag(Constants.TAG_CALIBER);
		if (fragment != null)
			((Fragment_Caliber) fragment).updateValues(x);
	}
}
