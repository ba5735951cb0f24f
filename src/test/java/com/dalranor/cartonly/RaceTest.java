/*
 * Launches the game through Host in landscape and checks a race from the car's tap to its end. The
 * race helper opens a race and runs its countdown into play. The pass and crash helpers call
 * Fragment_Race's private methods by reflection, so scores, fuel and levels can be driven without
 * steering. The tests cover scoring and fuel, winning and losing, the high score, steering from
 * the calibrated reading, and a race kept over leaving and coming back or restored into a new
 * fragment from its arguments.
 */
package com.dalranor.cartonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTest {

	/** Fragment_Race's private effect types: what the item that just passed did to the car. */
	static final int SPARKLE = 1, EXPLODE = 2, PLUS = 3;

	/** Taps a car on the menu and lets the countdown run into play. */
	static Fragment_Race race(MainActivity activity, String car) {
		// Host.tap runs the looper for only 0.1 s, so the fragment exists but is still in its
		// countdown.
		Host.tap(activity, car);
		Fragment_Race race = Host.race(activity);
		Host.run(6);
		// Six seconds must cover the countdown; a race still in its countdown fails here rather
		// than in the test.
		assertEquals(Fragment_Race.STATE_PLAY, race.gameState);
		return race;
	}

	/** Passes one item that had the given effect. */
	static void pass(Fragment_Race race, int effect) throws Exception {
		Method checkForEnd = Fragment_Race.class.getDeclaredMethod("checkForEnd");
		checkForEnd.setAccessible(true);
		// checkForEnd treats type_effect as the effect of the item that just passed, so it has to
		// be set first.
		race.type_effect = effect;
		// The call runs at once on the test thread, with no looper time, so its effects can be
		// asserted right after it.
		checkForEnd.invoke(race);
	}

	/** An oncoming car hits the race's car. */
	static void crash(Fragment_Race race) throws Exception {
		// Setting isLetterACar makes the hit an oncoming car rather than some other item.
		race.isLetterACar = true;
		Method hit = Fragment_Race.class.getDeclaredMethod("startLetterHitMiss");
		hit.setAccessible(true);
		hit.invoke(race);
		// Host's media info marks a sound as played 1 ms after it starts, so some looper time is
		// needed before played shows the crash.
		Host.run(0.1);
	}

	@Test
	public void eachCarOpensItsRaceAndTheCountdownRunsIntoPlay() throws Exception {
		MainActivity activity = Host.launch().get();
		Fragment_Race race = race(activity, "ib_game1");
		assertEquals(Constants.CAR_KOALA, race.driver);
		// Host records each player once, so the looping song bg1 shows up a single time, after two
		// countdown beeps and readygo.
		assertEquals(Arrays.asList("countdown321", "countdown321", "readygo", "bg1"), Host.played);
		assertEquals(View.VISIBLE, race.iv_pause.getVisibility());

		Host.tap(activity, "iv_home");
		assertEquals(Constants.TAG_MENU, Host.screen(activity));
		// A second car from the same menu gets its own driver, so each button sets the car it
		// stands for.
		assertEquals(Constants.CAR_BABY, race(activity, "ib_game2").driver);
	}

	@Test
	public void homeLeavesTheRaceForTheMenuWithOneInterstitial() throws Exception {
		MainActivity activity = Host.launch().get();
		race(activity, "ib_game1");
		Host.tap(activity, "iv_home");
		assertEquals(Constants.TAG_MENU, Host.screen(activity));
		// Leaving one race through home shows exactly one interstitial, counted by getShown.
		assertEquals(1, activity.interstitial.getShown());
		assertEquals(Constants.AD_INTERSTITIAL_ID, activity.interstitial.getAdUnitId());
	}

	@Test
	public void musicOffKeepsTheSongSilent() throws Exception {
		MainActivity activity = Host.launch().get();
		Host.tap(activity, "btn_music");
		race(activity, "ib_game1");
		assertTrue(Host.played.contains("readygo"));
		// readygo still plays with music off, so the toggle silences only the song.
		assertFalse(Host.played.contains("bg1"));
	}

	@Test
	public void aCrashVibratesAndPlaysTheCrash() throws Exception {
		MainActivity activity = Host.launch().get();
		Fragment_Race race = race(activity, "ib_game1");
		// Cleared so that only the crash's own sounds are compared.
		Host.played.clear();
		crash(race);
		// The shadow vibrator keeps the length last asked for, which is 200 ms in
		// MainActivity.vibrate.
		assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
		assertEquals(Arrays.asList("carcrash"), Host.played);
	}

	@Test
	public void fruitScoresFuelFillsToEightAndAHazardCostsFuel() throws Exception {
		Fragment_Race race = race(Host.launch().get(), "ib_game1");
		// A race starts with 4 fuel.
		assertEquals(4, race.currentFuel);
		pass(race, PLUS);
		assertEquals(10, race.currentScore);
		assertEquals("10", race.tv_score.getText().toString());
		for (int i = 0; i < 5; i++)
			pass(race, SPARKLE);
		// Four plus five sparkles would make 9, so fuel stops at 8.
		assertEquals(8, race.currentFuel);
		pass(race, EXPLODE);
		assertEquals(7, race.currentFuel);
		assertEquals(10, race.currentScore);
		// Seven items have passed (one plus, five sparkles, one explosion), and none of them ended
		// level 0.
		assertEquals(7, race.currentProgress);
		assertEquals(0, race.currentLevel);
		pass(race, 0);
		assertEquals(1, race.currentLevel);
		assertEquals(0, race.currentProgress);
		// The eighth pass ends level 0, resets progress and cuts the item duration by 125 ms, from
		// 1800 to 1675.
		assertEquals(1800 - 125, race.currentLetterDuration);
	}

	@Test
	public void leavingWhileTheRaceLoadsStartsItOnReturn() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		MainActivity activity = controller.get();
		// the car's tap, without the wait for the bitmaps that Host.tap gives
		activity.findViewById(R.id.ib_game1).performClick();
		// The race fragment is added before the pause, not left as a pending transaction.
		activity.getFragmentManager().executePendingTransactions();
		controller.pause().stop();
		Host.run(2);
		// No countdown sound plays while the activity is stopped.
		assertTrue(Host.played.isEmpty());
		controller.restart().start().resume();
		Host.run(6);
		assertEquals(Fragment_Race.STATE_PLAY, Host.race(activity).gameState);
	}

	@Test
	public void theLastFuelLostLosesTheRace() throws Exception {
		MainActivity activity = Host.launch().get();
		Fragment_Race race = race(activity, "ib_game1");
		for (int i = 0; i < 3; i++)
			pass(race, EXPLODE);
		assertEquals(Fragment_Race.STATE_PLAY, race.gameState);
		pass(race, EXPLODE);
		// Starting from 4 fuel, the fourth explosion reaches 0 and ends the race on its lost
		// banner.
		assertEquals(Fragment_Race.STATE_SCORE, race.gameState);
		assertEquals(View.VISIBLE, race.iv_lost.getVisibility());
		Host.run(1);
		assertTrue(Host.played.contains("loserace"));
		Host.tap(activity, "iv_close");
		// Closing the lost banner removes the losing car's animation from handlerAnim.
		assertFalse(race.handlerAnim.hasCallbacks(race.run_LostCar));
	}

	@Test
	public void levelEightWinsAndTheBestScoreIsShownAfterARestart() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		Fragment_Race race = race(controller.get(), "ib_game1");
		pass(race, PLUS);
		// Together with the plus above, 63 passes at eight per level finish seven levels and leave
		// level 7 one pass short.
		for (int i = 1; i < 8 * 8 - 1; i++)
			pass(race, 0);
		assertEquals(7, race.currentLevel);
		assertEquals(Fragment_Race.STATE_PLAY, race.gameState);
		pass(race, 0);
		assertEquals(Fragment_Race.STATE_SCORE, race.gameState);
		assertEquals(View.VISIBLE, race.iv_won.getVisibility());
		Host.run(2);
		assertEquals("gameover1", Host.played.get(Host.played.size() - 2));
		assertEquals("winmusic", Host.played.get(Host.played.size() - 1));
		// The 10 points from the single plus become the high score.
		assertEquals(10, controller.get().highScore);
		controller.pause().stop();
		controller.restart().start().resume();
		Host.run(1);
		// After coming back, the winning car's animation is posted again.
		assertTrue(race.handlerAnim.hasCallbacks(race.run_WonCar));

		Host.tap(controller.get(), "iv_close");
		assertEquals(Constants.TAG_MENU, Host.screen(controller.get()));
		assertFalse(race.handlerAnim.hasCallbacks(race.run_WonCar));
		controller.pause().stop().destroy();
		Fragment_Race next = race(Host.open().get(), "ib_game2");
		// A new activity reads the saved high score, and the next race shows it even with another
		// car.
		assertEquals("10", next.tv_hscore.getText().toString());
	}

	@Test
	public void tiltSteersFromTheCalibratedReading() throws Exception {
		MainActivity activity = Host.launch().get();
		// commit writes the calibration at once, before tilt is turned on and the race reads it.
		activity.getSharedPreferences(Constants.PREF_NAME, 0).edit().putFloat(Constants.PREFKEY_CALIBER, 1.5f).commit();
		Host.tap(activity, "btn_tilt");
		Fragment_Race race = race(activity, "ib_game1");
		Host.tap(activity, "iv_road");
		Host.tilt(1.5f);
		// A reading equal to the calibration puts the car's centre in the middle of the screen,
		// within one pixel.
		assertEquals(race.screenWidth / 2f, race.iv_car.getX() + race.iv_car.getWidth() / 2f, 1);
		Host.tilt(4.0f);
		// A reading 2.5 above the calibration moves the car more than 10 pixels to the right.
		assertTrue(race.iv_car.getX() + race.iv_car.getWidth() / 2f > race.screenWidth / 2f + 10);
	}

	@Test
	public void leavingAndComingBackResumesTheSameRace() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		Fragment_Race race = race(controller.get(), "ib_game1");
		Host.tap(controller.get(), "iv_road");
		race.currentScore = 20;
		race.currentFuel = 3;
		race.currentLevel = 2;
		// onPause saves the race into its arguments and marks it to resume, and the same fragment
		// starts again from them.
		controller.pause().stop();
		controller.restart().start().resume();
		Host.run(1);
		assertSame(race, Host.race(controller.get()));
		assertEquals(Fragment_Race.STATE_PLAY, race.gameState);
		assertEquals(20, race.currentScore);
		assertEquals(3, race.currentFuel);
		assertEquals(2, race.currentLevel);
		int letter = race.currentLetter;
		Host.run(8);
		// The current item goes on changing after the resume, so the race has not stopped.
		assertTrue(race.currentLetter > letter);
	}

	@Test
	public void aPausedRaceStaysPausedOverLeavingAndComingBack() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		Fragment_Race race = race(controller.get(), "ib_game1");
		Host.tap(controller.get(), "iv_road");
		Host.tap(controller.get(), "iv_pause");
		controller.pause().stop();
		controller.restart().start().resume();
		Host.run(1);
		int travelled = race.currentTravelled;
		Host.run(1);
		// The distance stays the same while paused, even after leaving and coming back.
		assertEquals(travelled, race.currentTravelled);
		Host.tap(controller.get(), "iv_pause");
		Host.run(1);
		assertTrue(race.currentTravelled > travelled);
	}

	@Test
	public void aRaceRestoredInANewFragmentKeepsItsFuelScoreAndLevelAndGoesOn() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		Fragment_Race race = race(controller.get(), "ib_game1");
		Host.tap(controller.get(), "iv_road");
		race.currentScore = 20;
		race.currentFuel = 7;
		race.currentLevel = 2;
		controller.pause().stop().destroy();
		// as Android brings a race back after its process ended: a new fragment, the same arguments
		Fragment_Race restored = new Fragment_Race();
		// The new fragment gets the same bundle that onPause wrote the race into when the activity
		// was destroyed.
		restored.setArguments(race.getArguments());
		MainActivity activity = Host.open().get();
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, restored, Constants.TAG_RACE).commit();
		Host.run(1);
		assertEquals(20, restored.currentScore);
		assertEquals(7, restored.currentFuel);
		assertEquals(2, restored.currentLevel);
		// The item duration is carried over, not set back to level 0's value.
		assertEquals(race.currentLetterDuration, restored.currentLetterDuration);
		Host.tap(activity, "iv_road");
		Host.run(3);
		assertTrue(restored.currentProgress > 0);
		assertEquals(Fragment_Race.STATE_PLAY, restored.gameState);
		// The crash has to run on the restored fragment without throwing.
		crash(restored);
	}
}
