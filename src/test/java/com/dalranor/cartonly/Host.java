package com.dalranor.cartonly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

/**
 * What a device gives the game, set up under Robolectric for the start class and the tests: media
 * info for each sound, an accelerometer, taps, tilt readings and the passing of time.
 */
final class Host {

	/** The sounds that started playing, by name, in order. */
	static final List<String> played = new ArrayList<>();
	private static final Set<MediaPlayer> started = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final AtomicInteger tasks = new AtomicInteger();
	static Sensor accelerometer;

	/** Sets up the device, then starts MainActivity as the launcher does. */
	static ActivityController<MainActivity> launch() throws Exception {
		played.clear();
		started.clear();
		Context context = RuntimeEnvironment.getApplication();
		Map<DataSource, Integer> sounds = new HashMap<>();
		for (Field field : R.raw.class.getFields()) {
			int id = field.getInt(null);
			sounds.put(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id), id);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			Integer id = sounds.get(source);
			if (id == null)
				return null;
			String name = context.getResources().getResourceEntryName(id);
			// 8000 one-byte samples a second after a 44-byte header
			try (InputStream in = context.getResources().openRawResource(id)) {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((in.available() - 44) / 8, 0);
				info.scheduleEventAtOffset(1, (player, shadow) -> {
					if (started.add(player))
						played.add(name);
					// Robolectric schedules a looping player's events twice on each loop; the
					// copies pending now go, and the player schedules its next event once
					shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT);
				});
				return info;
			} catch (IOException e) {
				return null;
			}
		});
		// each AsyncTask runs on a thread of its own, counted until its result is posted
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			}).start();
		});
		// frames wait for the clock, as on a device, instead of moving it on
		ShadowChoreographer.setPaused(true);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(accelerometer);
		return open();
	}

	/** Starts MainActivity again as the launcher does, on the device already set up. */
	static ActivityController<MainActivity> open() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(context, MainActivity.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		run(1);
		return controller;
	}

	/** A touch down and up at the centre of the view with that id name. */
	static void tap(MainActivity activity, String idName) {
		View view = activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
		if (view == null)
			throw new IllegalArgumentException("no view " + idName + " on screen");
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
		}
		// the click waits for the next frame
		run(0.1);
	}

	/** An accelerometer reading whose steering (y) value is the one given. */
	static void tilt(float y) {
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, y, 9.8f })
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	static List<SensorEventListener> sensorListeners() {
		return sensors().getListeners();
	}

	private static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	/** Lets the given time pass on the main looper, with background work done as it comes. */
	static void run(double seconds) {
		// one millisecond at a time, as the race's loop runs a step each millisecond
		for (long ms = 0; ms < seconds * 1000; ms++) {
			settle();
			ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		}
		settle();
		ShadowLooper.shadowMainLooper().idle();
	}

	/** Waits for the AsyncTasks (the race's bitmaps) to finish on their threads. */
	private static void settle() {
		while (tasks.get() > 0) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static Fragment_Race race(MainActivity activity) {
		return (Fragment_Race) activity.getFragmentManager().findFragmentByTag(Constants.TAG_RACE);
	}

	static String screen(MainActivity activity) {
		for (String tag : new String[] { Constants.TAG_MENU, Constants.TAG_RACE, Constants.TAG_CALIBER }) {
			Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
			if (fragment != null && fragment.isVisible())
				return tag;
		}
		return "none";
	}
}
