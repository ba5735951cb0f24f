/*
 * Shows the tilt-calibration screen. It sizes a home image and an OK image from the landscape
 * screen width, and it builds an AndroidGravityUpdate with the sensor service and MainActivity in
 * onStart and unregisters it in onStop. The latest float passed to updateValues is kept as the
 * baseline. Tapping OK stores that value in SharedPreferences and returns to the menu, while
 * tapping home returns without saving.
 */
package com.dalranor.cartonly;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Fragment_Caliber extends Fragment implements View.OnClickListener {

	String TAG = "Fragment_Caliber";
	ImageView iv_home, iv_ok;
	AndroidGravityUpdate agu;
	/**
	 * Last value given to updateValues. It is reset to 0 in onCreate, so pressing OK before any
	 * update arrives saves 0.
	 */
	float sensor_initial;
	int screenWidth, screenHeight;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "OnCreateView ");
		View v = inflater.inflate(R.layout.view_caliber, container, false);
		
		iv_home = v.findViewById(R.id.iv_home);
		iv_ok = v.findViewById(R.id.iv_caliber_ok);
		
		iv_home.setOnClickListener(this);
		iv_ok.setOnClickListener(this);
		
		return v;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "OnCreate ");
		screenWidth = getArguments().getInt(Constants.KEY_SWIDTH);
		screenHeight =getArguments().getInt(Constants.KEY_SHEIGHT);
		// Swap so that screenWidth is always the longer side. For example, arguments of 720 wide
		// and 1280 high become width 1280 and height 720, and the margins in onStart are then
		// taken from the shorter side.
		if (screenHeight > screenWidth) {
			int t = screenHeight;
			screenHeight = screenWidth;
			screenWidth = t;
		}

		sensor_initial=0;

	}

	@Override
	public void onStart() {
		super.onStart();
		float factor = ImageUtility.decodeImageBounds(getResources(),
				R.drawable.background, screenWidth);


		Bitmap bmap_home =ImageUtility.decodeBitmap(getResources(), R.drawable.home, factor * 1.8f);
		Bitmap bmap_done = ImageUtility.decodeBitmap(getResources(), R.drawable.calibrateok, factor * 2f);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (screenHeight * Constants.HOME_MUSIC_MARGIN), (int) (screenHeight * Constants.HOME_MUSIC_MARGIN), 0, 0);
		iv_home.setLayoutParams(layoutParams);
		iv_home.setImageBitmap(bmap_home);
		
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Top and right margins of 2.5% of the shorter side, which is 18 pixels when that side is
		// 720.
		layoutParams2.setMargins(0, (int) (screenHeight * 0.025f), (int) (screenHeight * 0.025f), 0);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		
		iv_ok.setLayoutParams(layoutParams2);
		iv_ok.setImageBitmap(bmap_done);

		// A new instance is built on every onStart, and onStop unregisters it, so each start is
		// paired with one unregister.
		agu = new AndroidGravityUpdate(
				((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE)),
				(MainActivity) getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		if (agu != null)
			agu.unregister();
	}

	public void updateValues(float x) {
		Log.e(TAG, "x : " + x);
		sensor_initial = x;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			((MainActivity) getActivity()).startMenu();
			break;
		case R.id.iv_caliber_ok:
			SharedPreferences prefs = getActivity().getSharedPreferences( Constants.PREF_NAME, Context.MODE_PRIVATE);
			// commit() writes synchronously, so the value is stored before startMenu switches
			// screens.
			prefs.edit().putFloat(Constants.PREFKEY_CALIBER, sensor_initial).commit();
			Log.e(TAG + "sensor", "caliber : " + sensor_initial);
			((MainActivity) getActivity()).startMenu();
			break;
		}
	}
}
