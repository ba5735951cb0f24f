package com.dalranor.cartonly;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from construction until unregister, and hands each reading's
 * steering component to MainActivity. Held in landscape, the y value moves between -9.8 and 9.8
 * as the device is turned like a wheel.
 */
public class AndroidGravityUpdate implements SensorEventListener {

	private final SensorManager sensorManager;
	private final MainActivity activity;

	public AndroidGravityUpdate(SensorManager sensorManager, MainActivity activity) {
		this.sensorManager = sensorManager;
		this.activity = activity;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		activity.updateValues(event.values[1]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void unregister() {
		sensorManager.unregisterListener(this);
	}
}
