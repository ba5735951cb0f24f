/*
 * Runs the main menu. Two game buttons set the race mode and the chosen car in MainActivity and
 * then open the next screen, and there are also tilt, music and calibration buttons. The tilt and
 * music flags are copied from MainActivity into local fields in onStart, toggled locally by
 * clicks, and written back only in onPause, so the activity's fields lag behind while the menu is
 * showing. The calibration button is visible only while tilt is on.
 */
package com.dalranor.cartonly;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class Fragment_Menu extends Fragment implements View.OnClickListener{ 

	int screenWidth, screenHeight;
	ImageButton btn_tilt, btn_music, btn_caliber;
	boolean tiltOn, musicOn;



	View topLayout;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read as given and not swapped as in Fragment_Caliber, so these keep whatever orientation
		// the caller passed.
		screenWidth=getArguments().getInt(Constants.KEY_SWIDTH); screenHeight=getArguments().getInt(Constants.KEY_SHEIGHT);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_menu, container, false);
		bindWidget(v);
		return v;

	}


	private void bindWidget(View v) {
		v.findViewById(R.id.ib_game1).setOnClickListener(this);
		v.findViewById(R.id.ib_game2).setOnClickListener(this);
		topLayout=v.findViewById(R.id.toplayout);
		
		btn_tilt = v.findViewById(R.id.btn_tilt);
		btn_tilt.setOnClickListener(this);
		btn_caliber = v.findViewById(R.id.btn_caliber);
		btn_caliber.setOnClickListener(this);
		
		btn_music = v.findViewById(R.id.btn_music);
		btn_music.setOnClickListener(this);
	}
	

	@Override
		public void onStart() {
			super.onStart();
			getPref();
			setupViews();
		}

//	onPause
		@Override
		public void onPause() {
			super.onPause();
			// Writing the flags back here means a screen switch started by a click, which pauses
			// this fragment, still hands the latest toggles to MainActivity.
			savePref();

		}
		
	@Override
		public void onStop() {
			super.onStop();
		}



	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e("MENu", "OnDestroyVIew");
		if(null!=topLayout){
			topLayout.destroyDrawingCache();
			topLayout=null;
		}

		System.gc();

	}

	//************get pref values from main activity********************
	private void getPref() {
	
		tiltOn=((MainActivity)getActivity()).tiltOn;	
		musicOn=((MainActivity)getActivity()).musicOn;
	}
//method to change initial values of buttons
	private void setupViews() {

		if (tiltOn) {
			btn_caliber.setVisibility(View.VISIBLE);
			btn_tilt.setImageResource(R.drawable.tilton);
		}
		else {
			btn_caliber.setVisibility(View.INVISIBLE);
			btn_tilt.setImageResource(R.drawable.tiltoff);
		}
		
		if (musicOn)
			btn_music.setImageResource(R.drawable.musicon);
		else
			btn_music.setImageResource(R.drawable.musicoff);
	}
	
	//************update pref values in main activity********************
	private void savePref() {
		((MainActivity)getActivity()).tiltOn=tiltOn;
		((MainActivity)getActivity()).musicOn=musicOn;
	}

	
@Override
public void onClick(View v) {
switch (v.getId()) {
case R.id.ib_game1:
	Log.e("MENU", "game 1 Clicked");
	((MainActivity)getActivity()).changeMode(Constants.MODE_RACE);
	((MainActivity)getActivity()).driver = Constants.CAR_KOALA;
	((MainActivity)getActivity()).startScreenFragment(null);
	break;
case R.id.ib_game2:
	Log.e("MENU", "game 2 Clicked");
	((MainActivity)getActivity()).changeMode(Constants.MODE_RACE);
	((MainActivity)getActivity()).driver = Constants.CAR_BABY;
	((MainActivity)getActivity()).startScreenFragment(null);
	break;
case R.id.btn_music:
	// Only the local flag and the icon change here; MainActivity.musicOn is updated later, in
	// onPause.
	musicOn = !musicOn;
	btn_music.setImageResource(musicOn ? R.drawable.musicon : R.drawable.musicoff);
	break;
case R.id.btn_caliber:
	((MainActivity)getActivity()).changeMode(Constants.MODE_CALIBER);
	((MainActivity)getActivity()).startScreenFragment(null);
	break;	
case R.id.btn_tilt:
	tiltOn = !tiltOn;
	btn_tilt.setImageResource(tiltOn ? R.drawable.tilton : R.drawable.tiltoff);
	// INVISIBLE rather than GONE keeps the calibration button's layout space when tilt is switched
	// off.
	btn_caliber.setVisibility(tiltOn ? View.VISIBLE : View.INVISIBLE);
	break;
default:
	break;
}
}

}
