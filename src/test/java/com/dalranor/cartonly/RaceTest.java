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
		Host.tap(activity, car);
		Fragment_Race race = Host.race(activity);
		Host.run(6);
		assertEquals(Fragment_Race.STATE_PLAY, race.gameState);
		return race;
	}

	/** Passes one item that had the given effect. */
	static void pass(Fragment_Race race, int effect) throws Exception {
		Method checkForEnd = Fragment_Race.class.getDeclaredMethod("checkForEnd");
		checkForEnd.setAccessible(true);
		race.type_effect = effect;
		checkForEnd.invoke(race);
	}

	@Test
	public void eachCarOpensItsRaceAndTheCountdownRunsIntoPlay() throws Exception {
		MainActivity activity = Host.launch().get();
		Fragment_Race race = race(activity, "ib_game1");
		assertEquals(Constants.CAR_KOALA, race.gameMode);
		assertEquals(Arrays.asList("countdown321", "countdown321", "readygo", "bg1"), Host.played);
		assertEquals(View.VISIBLE, race.iv_pause.getVisibility());

		Host.tap(activity, "iv_home");
		assertEquals(Constants.TAG_MENU, Host.screen(activity));
		assertEquals(Constants.CAR_BABY, race(activity, "ib_game2").gameMode);
	}

	@Test
	public void homeLeavesTheRaceForTheMenuWithOneInterstitial() throws Exception {
		MainActivity activity = Host.launch().get();
		race(activity, "ib_game1");
		Host.tap(activity, "iv_home");
		assertEquals(Constants.TAG_MENU, Host.screen(activity));
		assertEquals(1, activity.interstitial.getShown());
		assertEquals(Constants.AD_INTERSTITIAL_ID, activity.interstitial.getAdUnitId());
	}

	@Test
	public void musicOffKeepsTheSongSilent() throws Exception {
		MainActivity activity = Host.launch().get();
		Host.tap(activity, "btn_music");
		race(activity, "ib_game1");
		assertTrue(Host.played.contains("readygo"));
		assertFalse(Host.played.contains("bg1"));
	}

	@Test
	public void aCrashVibratesAndPlaysTheCrash() throws Exception {
		MainActivity activity = Host.launch().get();
		Fragment_Race race = race(activity, "ib_game1");
		Host.played.clear();
		race.isLetterACar = true;
		Method hit = Fragment_Race.class.getDeclaredMethod("startLetterHitMiss");
		hit.setAccessible(true);
		hit.invoke(race);
		Host.run(0.1);
		assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
		assertEquals(Arrays.asList("carcrash"), Host.played);
	}

	@Test
	public void fruitScoresFuelFillsToEightAndAHazardCostsFuel() throws Exception {
		Fragment_Race race = race(Host.launch().get(), "ib_game1");
		assertEquals(4, race.currentFuel);
		pass(race, PLUS);
		assertEquals(10, race.currentScore);
		assertEquals("10", race.tv_score.getText().toString());
		for (int i = 0; i < 5; i++)
			pass(race, SPARKLE);
		assertEquals(8, race.currentFuel);
		pass(race, EXPLODE);
		assertEquals(7, race.currentFuel);
		assertEquals(10, race.currentScore);
		assertEquals(7, race.currentProgress);
		assertEquals(0, race.currentLevel);
		pass(race, 0);
		assertEquals(1, race.currentLevel);
		assertEquals(0, race.currentProgress);
		assertEquals(1800 - 125, race.currentLetterDuration);
	}

	@Test
	public void theLastFuelLostLosesTheRace() throws Exception {
		Fragment_Race race = race(Host.launch().get(), "ib_game1");
		for (int i = 0; i < 3; i++)
			pass(race, EXPLODE);
		assertEquals(Fragment_Race.STATE_PLAY, race.gameState);
		pass(race, EXPLODE);
		assertEquals(Fragment_Race.STATE_SCORE, race.gameState);
		assertEquals(View.VISIBLE, race.iv_lost.getVisibility());
		Host.run(1);
		assertTrue(Host.played.contains("loserace"));
	}

	@Test
	public void levelEightWinsAndTheBestScoreIsShownAfterARestart() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		Fragment_Race race = race(controller.get(), "ib_game1");
		pass(race, PLUS);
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
		assertEquals(10, controller.get().highScore);

		Host.tap(controller.get(), "iv_close");
		assertEquals(Constants.TAG_MENU, Host.screen(controller.get()));
		controller.pause().stop().destroy();
		Fragment_Race next = race(Host.open().get(), "ib_game2");
		assertEquals("10", next.tv_hscore.getText().toString());
	}

	@Test
	public void tiltSteersFromTheCalibratedReading() throws Exception {
		MainActivity activity = Host.launch().get();
		activity.getSharedPreferences(Constants.PREF_NAME, 0).edit().putFloat(Constants.PREFKEY_CALIBER, 1.5f).commit();
		Host.tap(activity, "btn_tilt");
		Fragment_Race race = race(activity, "ib_game1");
		Host.tap(activity, "iv_road");
		Host.tilt(1.5f);
		assertEquals(race.screenWidth / 2f, race.iv_car.getX() + race.iv_car.getWidth() / 2f, 1);
		Host.tilt(4.0f);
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
		assertTrue(race.currentLetter > letter);
	}
}
