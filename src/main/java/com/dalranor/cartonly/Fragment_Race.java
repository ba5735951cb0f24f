/*
 * Runs a landscape driving game inside an Android Fragment. The player steers a car by touching
 * the road or by tilting the device, while items from a shuffled deck (fruit, fuel, bomb-class
 * entries) and occasional oncoming cars approach from the horizon. When an item reaches the car it
 * scores, refuels or costs fuel. gameState moves from INIT through COUNT and PLAY to SCORE;
 * run_changeState advances it and re-enters startGame, which sets up each phase. During PLAY,
 * run_Main calls setStatus once per FRAME_TIME to add distance, swap road frames, move trees and
 * the current item, run the hit test and call checkForEnd once an item has gone by. CreateBitmaps
 * decodes every sprite on a background thread and starts or resumes the game from onPostExecute;
 * three main-thread Handlers carry the loops, and saveIntoBundle, readFromBundle and initGame
 * carry race state across a restart.
 */
package com.dalranor.cartonly;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Receives touches on the road view for steering and clicks for the buttons handled in onClick;
 * tilt steering enters through the public updateValues instead.
 */
public class Fragment_Race extends Fragment implements View.OnTouchListener,View.OnClickListener
{
	String TAG="Fragment_Race";
	RelativeLayout rl_ContainerRain;
	int gameState;
	/**
	 * Phases kept in gameState. run_changeState moves INIT to COUNT, COUNT to PLAY and PLAY to
	 * SCORE, and endGame sets SCORE directly when a race is won or lost mid-play.
	 */
	static final int STATE_COUNT=11;
	static final int STATE_INIT=10;
	static final int STATE_PLAY=12;
	static final int STATE_PAUSE=13;
	static final int STATE_SCORE=14;
	static final int STATE_OVER=15;
	
	/**
	 * Road phases kept in roadState. INIT plays the intro frames in bmp_initial, RUN alternates
	 * the two frames of bmp_road, and END plays bmp_initial frames and calls endGame(true) once
	 * they run out.
	 */
	static final int STATE_ROAD_INIT=21;
	static final int STATE_ROAD_END=22;
	static final int STATE_ROAD_RUN=23;
	

	/**
	 * Item states kept in status_letter. INVISIBLE means no item is on screen and the next may be
	 * dealt, APPEAR means dealt and drifting in, PASS1 means approaching with the hit test live,
	 * and PASS means iv_letterPassed is sweeping the item off screen.
	 */
	static final int STATE_LETTER_INVISIBLE=994;
	static final int STATE_LETTER_HIT_EXPLODE=995;
	static final int STATE_LETTER_HIT_ANIM=996;
	static final int STATE_LETTER_PASS=997;
	static final int STATE_LETTER_CHECK=998;
	static final int STATE_LETTER_APPEAR=999;
	static final int STATE_LETTER_PASS1=1000;
	
	/**
	 * SPEED_FULL caps currentSpeed, the distance added to currentTravelled on each tick; in the
	 * INIT road phase intro frames advance every tick once currentTravelled exceeds
	 * ROAD_INIT_FULL.
	 */
	static final int SPEED_FULL=10;
	static final int ROAD_INIT_FULL=1;
	static final int ROAD_END_FULL=200;
	
	/**
	 * All three are created in setupLayouts on the main thread, so every runnable posted to them
	 * runs on that thread and may touch views directly.
	 */
	Handler handlerAnim;
	Handler handlerControl;
	Handler handlerMain;
	
	int roadState;
	/**
	 * Index of the next item to deal in list_numbers_fruits_random; it is one past the item in
	 * flight, which is why startLetterHitMiss reads entry currentLetter-1.
	 */
	int currentLetter;
	/**
	 * Distance covered in the current level. The item at index k is dealt once this exceeds
	 * currentLetterDuration*(k+1), and it is reset to 0 on each level change.
	 */
	int currentTravelled;
	int currentRoadImage;
	int currentSpeed;
	/**
	 * Distance at the last road frame swap; frames change each time currentTravelled gets more
	 * than STEP_TO_CHECK beyond it.
	 */
	int lastTravelled;
	int lastTreeTravelled;
	/**
	 * Gates touch and tilt input; it is turned on when play starts and off in endGame, and onTouch
	 * returns false while it is off.
	 */
	boolean isTouchOn;
	boolean isScreenOn;
	boolean musicOn;
	
	private static final int TYPE_NOEFFECT=0;
	private static final int TYPE_SPARKLE=1;
	private static final int TYPE_EXPLODE=2;
	private static final int TYPE_PLUS=3;
	
	/**
	 * Effect of the last hit, one of the TYPE_ constants. checkForEnd applies it to fuel or score
	 * once the item has passed, and while it is TYPE_EXPLODE both onTouch and updateValues ignore
	 * steering.
	 */
	int type_effect;
	int currentEffectStep;
	
	boolean isPaused;
	
	/**
	 * After startLetter these hold the distance from the start point to the end of the item's
	 * path, not screen positions; setStatus places the item at initial plus target times progress.
	 */
	int targetPosLetterX;
	int targetPosLetterY;
	int initialPosLetterX;
	int initialPosLetterY;
	int status_letter;
	int count_wait_letter_top;
	/**
	 * Margin, a third of the car view's width, added on every side of rect_CarPos so items near
	 * the car still count as hits.
	 */
	int rect_Tolerance;
	/**
	 * Grows by 10 per tick once the item is in PASS1; PASS1 hands over to PASS past 20% of
	 * currentLetterDuration, and the item is cleared past 54%.
	 */
	int letterLastPassed;
	/**
	 * Frame counter shared by the explosion, sparkle and score-rise effects; startLetterHitMiss
	 * resets it together with letterEffectCount.
	 */
	int letterExplodeCount;
	private int letterEffectCount;
	int screenWidth;
	int screenHeight;
	int initialPosTreeX1;
	int initialPosTreeX2;
	int initialPosTreeY;
	int targetPosTreeX1;
	int targetPosTreeX2;
	int targetPosTreeY;
	
	List<Bitmap> bmp_lostCar;
	List<Bitmap> bmp_wonCar;
	List<Bitmap> bmp_road;
	List<Bitmap> bmp_initial;
	List<Bitmap> bmp_initcount;
	List<Bitmap> bmp_explode;
	List<Bitmap> bmp_effectFuel;
	List<Bitmap> bmp_car;
	
	/**
	 * Eight crops each of the level bar and the fuel gauge, built in CreateBitmaps; the level bar
	 * is indexed by currentProgress and the gauge by currentFuel-1.
	 */
	List<Bitmap> list_bmp_levelmeter;
	List<Bitmap> list_bmp_fuelmeter;
	List<Bitmap> list_bmp_level;
	
	/**
	 * Shuffled deck of indices into Constants.list_id_fruits. At race start it also holds two
	 * Constants.number_fuel entries; decks rebuilt on wrap or level change hold fruit indices
	 * only.
	 */
	List<Integer> list_numbers_fruits_random;
	
	int highscore;
	int currentLevel;
	int currentFuel;
	int currentProgress;
	int currentScore;
	int factorSlowDown;
	int counterInitial;
	int currentLetterDuration;
	int currentOCar;
	
	boolean isBomb;
	boolean isTiltOn;
	boolean isTouched;
	/**
	 * True while the dealt item is an oncoming car rather than a deck entry; startLetterHitMiss
	 * then treats a hit as an explosion without reading the deck.
	 */
	boolean isLetterACar;
	
	int driver;
	int currentCarImg;
	
	/**
	 * Hit box of the car in screen coordinates, widened by rect_Tolerance; setCarParams and the
	 * explosion loop update it whenever the car moves, and checkLetter tests the item's centre
	 * against it.
	 */
	Rect rect_CarPos;
	
	ImageView iv_car;
	ImageView iv_cry;
	ImageView iv_cloud1;
	ImageView iv_cloud2;
	ImageView iv_home;
	ImageView iv_road;
	ImageView iv_won;
	ImageView iv_lost;
	ImageView iv_close;
	ImageView iv_tree1;
	ImageView iv_tree2;
	ImageView iv_effect;
	ImageView iv_letter;
	ImageView iv_letterPassed;
	ImageView iv_music;
	ImageView iv_pause;
	
	ImageView iv_lb_level;
	ImageView iv_lb_highc;
	ImageView iv_lb_score;
	ImageView iv_levelmeter;
	ImageView iv_levelmeterfilled;
	ImageView iv_level;
	
	ImageView iv_lb_fuel;
	ImageView iv_fuelmeter;
	ImageView iv_fuelmeter_filled;
	
	TextView tv_score;
	TextView tv_hscore;
	
	/**
	 * Tilt reading taken as level, read from shared preferences when a fresh race starts with tilt
	 * on; updateValues steers by the difference from it.
	 */
	float sensor_initial;
	
	Bitmap bmp_OCar_BearHit;
	Bitmap bmp_OCar_BearDrive;
	Bitmap bmp_OCar_PandaHit;
	Bitmap bmp_OCar_PandaDrive;
	Bitmap bmp_bombExploded;
	Bitmap bmp_carback;
	
	Bitmap bmp_cloud1;
	Bitmap bmp_cloud2;
	Bitmap bmp_home;
	Bitmap bmp_point5;
	Bitmap bmp_point10;
	Bitmap bmp_point20;
	Bitmap bmp_letter;
	Bitmap bmp_tree;
	
	Bitmap bmp_won;
	Bitmap bmp_lost;
	
	Bitmap bmp_levelmeter;
	Bitmap bmp_level_filled;
	Bitmap bmp_level;
	Bitmap bmp_highscore;
	Bitmap bmp_score;
	Bitmap bmp_rain;
	
	Bitmap bmp_fuel_meter;
	Bitmap bmp_fuel_filled;
	Bitmap bmp_fuel;
	
	Typeface font;
	/**
	 * Scale returned by decodeImageBounds for the first intro frame at screen width; every sprite
	 * is decoded at a multiple of it, and startLetter uses it to decode each dealt item.
	 */
	float factor_image;
	/**
	 * Horizontal push applied to the car on each explosion step, signed so the car is pushed away
	 * from the side the item came from.
	 */
	int car_effect_size;
	
	
	Animation anim_exit;
	Animation anim_cloud1;
	Animation anim_cloud2;
	Animation anim_cloud1_repeat;
	Animation anim_cloud2_repeat;
	

	Interpolator interp_letterHit;
	Interpolator interp_letter;
	Interpolator interp_tree;
	Interpolator interp_car;
	Interpolator interp_pass;
	
	AndroidGravityUpdate agu;
	Random rnd;
	long lastTime;
	long startTime;
	
	/**
	 * Orders the screen size so screenWidth is the longer side, as the layout maths below assumes
	 * landscape; the arguments must carry both size keys.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		screenWidth=getArguments().getInt(Constants.KEY_SWIDTH);
		screenHeight=getArguments().getInt(Constants.KEY_SHEIGHT);
		if(screenHeight>screenWidth)
		{
			int j=screenHeight;
			screenHeight=screenWidth;
			screenWidth=j;
		}
		font=Typeface.createFromAsset(getActivity().getAssets(), "fonts/funhousie.ttf");
		isPaused=false;
		
	}
	
	/**
	 * Only inflates and binds views; layout, bitmaps and game state are set up in onStart so they
	 * are rebuilt each time the fragment becomes visible.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v=inflater.inflate(R.layout.view_race, container,false);
		bindWidgets(v);
		return v;
	}
	
	/**
	 * A "resume" key means the arguments hold a saved race under "mainbundle", which CreateBitmaps
	 * restores after decoding. Otherwise a new race starts with the driver from "car", defaulting
	 * to CAR_KOALA, and with no arguments the driver field keeps its default value.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		if(getArguments()!=null)
		{
			if(getArguments().containsKey("resume"))
			{
				setupLayouts();
				setBitmaps(true,getArguments());
				
			}
			else
			{
				isScreenOn=true;
				gameState=STATE_INIT;
				
				if(getArguments().containsKey("car"))
				{
					driver=getArguments().getInt("car");
				}
				else
				{
					driver=Constants.CAR_KOALA;
				}
				setupLayouts();
				setBitmaps(false,null);
			}
		}
		else
		{
			isScreenOn=true;
			gameState=STATE_INIT;
			setupLayouts();
			setBitmaps(false,null);
		}
	}
	
	/**
	 * Only the background song is paused here; the loops keep running until onStop removes them.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		pauseMusic();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		// Every loop posts itself again, so each must be removed here or it would keep driving
		// views and sounds after the fragment has stopped.
		handlerAnim.removeCallbacks(run_Count);
		handlerControl.removeCallbacks(run_changeState);
		handlerMain.removeCallbacks(run_Main);
		handlerAnim.removeCallbacks(run_StartCloud);
		handlerAnim.removeCallbacks(run_LetterHitMiss);
		handlerAnim.removeCallbacks(run_Car);
		handlerMain.removeCallbacks(run_Sound);
		// startGame's SCORE branch starts the won or lost car again on resume.
		handlerAnim.removeCallbacks(run_WonCar);
		handlerAnim.removeCallbacks(run_LostCar);
		// A load still running is cancelled, so it doesn't start the race while stopped; onStart
		// loads again.
		createBitmaps.cancel(false);
		
		if(anim_cloud1_repeat!=null)anim_cloud1_repeat.cancel();
		if(anim_cloud2_repeat!=null)anim_cloud2_repeat.cancel();
		
		if(agu!=null)
			agu.unregister();
		stopMusic();
		stopWonMusic();
	}
	
	/**
	 * Clears each image from its view before recycling the bitmap, so no view is left drawing a
	 * recycled bitmap. The loops over the lists need the lists created by setupLayouts, and each
	 * list must hold no null entry.
	 */
	private void disposeBitmaps()
	{
		
		if(iv_cloud1!=null)
		{
			iv_cloud1.destroyDrawingCache();
			iv_cloud1.setImageBitmap(null);
		}
		if(bmp_cloud1!=null)
			bmp_cloud1.recycle();
		
		if(iv_cloud2!=null)
		{
			iv_cloud2.destroyDrawingCache();
			iv_cloud2.setImageBitmap(null);
		}
		if(bmp_cloud2!=null)
			bmp_cloud2.recycle();
		
		if(iv_home!=null)
		{
			iv_home.destroyDrawingCache();
			iv_home.setImageBitmap(null);
		}
		if(bmp_home!=null)
			bmp_home.recycle();
		
		if(iv_letter!=null)
		{
			iv_letter.destroyDrawingCache();
			iv_letter.setImageBitmap(null);
		}
		if(iv_letterPassed!=null)
		{
			iv_letterPassed.destroyDrawingCache();
			iv_letterPassed.setImageBitmap(null);
		}
		if(bmp_letter!=null)
			bmp_letter.recycle();
		
		for(Bitmap b:bmp_explode)
			b.recycle();
		
		for(Bitmap b:bmp_effectFuel)
			b.recycle();
		
		for(Bitmap b:bmp_initcount)
			b.recycle();
		
		if(iv_tree1!=null)
		{
			iv_tree1.destroyDrawingCache();
			iv_tree1.setImageBitmap(null);
		}
		if(iv_tree2!=null)
		{
			iv_tree2.destroyDrawingCache();
			iv_tree2.setImageBitmap(null);
		}
		if(bmp_tree!=null)
			bmp_tree.recycle();
		
		if(iv_car!=null)
		{
			iv_car.destroyDrawingCache();
			iv_car.setImageBitmap(null);
		}
		if(iv_cry!=null)
		{
			iv_cry.destroyDrawingCache();
			iv_cry.setImageBitmap(null);
		}
		for(Bitmap b:bmp_car)
			b.recycle();
		
		for(Bitmap b:bmp_wonCar)
			b.recycle();
		
		for(Bitmap b:bmp_lostCar)
			b.recycle();
		
		if(iv_road!=null)
		{
			iv_road.destroyDrawingCache();
			iv_road.setImageBitmap(null);
		}
		
		for(Bitmap b:bmp_initial)
			b.recycle();
		
		for(Bitmap b:bmp_road)
			b.recycle();
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	
	/**
	 * Needs font, which onCreate loads, before it can style the two score texts; only the road
	 * view gets the touch listener, so steering works by touching the road.
	 */
	private void bindWidgets(View v)
	{
		iv_car=v.findViewById(R.id.iv_car);
		iv_cry=v.findViewById(R.id.iv_cry);
		iv_cloud1=v.findViewById(R.id.iv_cloud1);
		iv_cloud2=v.findViewById(R.id.iv_cloud2);
		iv_home=v.findViewById(R.id.iv_home);
		iv_letter=v.findViewById(R.id.iv_letter);
		iv_letterPassed=v.findViewById(R.id.iv_letter_passed);
		iv_music=v.findViewById(R.id.iv_music);
		iv_road=v.findViewById(R.id.iv_road);
		iv_tree1=v.findViewById(R.id.iv_tree1);
		iv_tree2=v.findViewById(R.id.iv_tree2);
		iv_effect=v.findViewById(R.id.iv_effect);
		
		iv_lb_level=v.findViewById(R.id.iv_label_level);
		iv_lb_highc=v.findViewById(R.id.iv_label_highscore);
		iv_lb_score=v.findViewById(R.id.iv_label_score);
		iv_levelmeter=v.findViewById(R.id.iv_lmeter);
		iv_levelmeterfilled=v.findViewById(R.id.iv_lmeter_filled);
		
		iv_fuelmeter_filled=v.findViewById(R.id.iv_fuel_filled);
		iv_lb_fuel=v.findViewById(R.id.iv_label_fuel);
		iv_fuelmeter=v.findViewById(R.id.iv_fuelmeter);
		iv_level=v.findViewById(R.id.iv_level);
		
		tv_score=v.findViewById(R.id.tv_score);
		tv_hscore=v.findViewById(R.id.tv_hscore);
		tv_score.setTypeface(font);
		tv_hscore.setTypeface(font);
		
		iv_won=v.findViewById(R.id.iv_won);
		iv_lost=v.findViewById(R.id.iv_lost);
		iv_close=v.findViewById(R.id.iv_close);
		iv_pause=v.findViewById(R.id.iv_pause);
		iv_road.setOnTouchListener(this);
		
		
		iv_close.setOnClickListener(this);
		
		rl_ContainerRain=v.findViewById(R.id.rl_container_rain);
	}
	/**
	 * New lists are created on each call because CreateBitmaps only appends, so a second onStart
	 * would otherwise double every animation. The Handlers are replaced too, so the
	 * removeCallbacks calls in onStop reach only the loops posted after this call.
	 */
	private void setupLayouts()
	{
		bmp_car=new ArrayList<Bitmap>();
		bmp_wonCar=new ArrayList<Bitmap>();
		bmp_lostCar=new ArrayList<Bitmap>();
		bmp_initial=new ArrayList<Bitmap>();
		bmp_road=new ArrayList<Bitmap>();
		bmp_initcount=new ArrayList<Bitmap>();
		bmp_explode=new ArrayList<Bitmap>();
		bmp_effectFuel=new ArrayList<Bitmap>();
		
		isScreenOn=false;
		rnd=new Random();
		
		handlerAnim=new Handler();
		handlerControl=new Handler();
		handlerMain=new Handler();
		
		isTouchOn=false;
		
		RelativeLayout.LayoutParams lp_car=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_car.setMargins(0, 0, 0, (int)(screenHeight*Constants.MARGIN_BOTTOM_CAR));
		lp_car.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp_car.addRule(RelativeLayout.CENTER_HORIZONTAL);
		iv_car.setLayoutParams(lp_car);
		
		lp_car=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_car.setMargins(0, 0, 0, (int)(screenHeight*Constants.MARGIN_BOTTOM_CAR));
		lp_car.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp_car.addRule(RelativeLayout.CENTER_HORIZONTAL);
		iv_cry.setLayoutParams(lp_car);
		iv_cry.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins((int)(screenHeight*Constants.HOME_MUSIC_MARGIN), (int)(screenHeight*Constants.HOME_MUSIC_MARGIN), 0, 0);
		iv_home.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams lp_close=new RelativeLayout.LayoutParams((int)(screenHeight*0.14f), (int)(screenHeight*0.14f));
		lp_close.setMargins(0, (int)(screenHeight*0.025f), (int)(screenHeight*0.025f), 0);
		lp_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp_close.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iv_close.setLayoutParams(lp_close);
		
		// The pause and close buttons share one set of layout params and so sit in the same
		// top-right corner; startEndAnimation shows close and endGame hides pause.
		iv_pause.setLayoutParams(lp_close);
		iv_pause.setOnClickListener(this);
		
		RelativeLayout.LayoutParams lp_lb_level=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_lb_level.setMargins((int)(screenHeight*0.025f), 0, 0, (int)(screenHeight*0.025f));
		lp_lb_level.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_lb_level.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iv_lb_level.setLayoutParams(lp_lb_level);
		
		RelativeLayout.LayoutParams lp_ilevel=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int)(screenHeight*0.07f));
		lp_ilevel.setMargins((int)(screenHeight*0.025f), 0, 0, 0);
		lp_ilevel.addRule(RelativeLayout.RIGHT_OF,R.id.iv_label_level);
		lp_ilevel.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.iv_label_level);
		iv_level.setAdjustViewBounds(true);
		iv_level.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_level.setLayoutParams(lp_ilevel);
		
		RelativeLayout.LayoutParams lp_lmeter=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_lmeter.setMargins((int)(screenWidth*0.3f), 0, 0, (int)(screenHeight*0.025f));
		lp_lmeter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iv_levelmeter.setLayoutParams(lp_lmeter);
		
		RelativeLayout.LayoutParams lp_lmeterfilled=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_lmeterfilled.setMargins(0, 0, 0, (int)(screenHeight*0.025f));
		lp_lmeterfilled.addRule(RelativeLayout.ALIGN_LEFT,R.id.iv_lmeter);
		lp_lmeterfilled.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iv_levelmeterfilled.setLayoutParams(lp_lmeterfilled);
		
		RelativeLayout.LayoutParams lp_lb_fuel=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_lb_fuel.setMargins((int)(screenHeight*0.025f)/2, (int)(screenHeight*Constants.POS_LABEL_FUEL_Y), 0, 0);
		iv_lb_fuel.setLayoutParams(lp_lb_fuel);
		
		RelativeLayout.LayoutParams lp_fuel=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_fuel.setMargins((int)(screenHeight*0.025f), (int)(screenHeight*Constants.POS_FUEL_Y), 0,0);
		iv_fuelmeter.setLayoutParams(lp_fuel);
		
		RelativeLayout.LayoutParams lp_fuelfilled=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_fuelfilled.setMargins((int)(screenHeight*0.025f), 0, 0, 0);
		lp_fuelfilled.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.iv_fuelmeter);
		iv_fuelmeter_filled.setLayoutParams(lp_fuelfilled);

		RelativeLayout.LayoutParams lp_lb_highc=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_lb_highc.setMargins((int)(screenWidth*0.7f), 0, 0, (int)(screenHeight*0.025f));
		lp_lb_highc.addRule(RelativeLayout.ABOVE,R.id.iv_label_score);
		iv_lb_highc.setLayoutParams(lp_lb_highc);
		
		RelativeLayout.LayoutParams lp_hscore=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_hscore.setMargins((int)(screenHeight*0.025f), 0, 0, 0);
		lp_hscore.addRule(RelativeLayout.RIGHT_OF,R.id.iv_label_highscore);
		lp_hscore.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.iv_label_highscore);
		tv_hscore.setLayoutParams(lp_hscore);
		tv_hscore.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.05f);
		tv_hscore.setTextColor(Color.WHITE);
		tv_hscore.setGravity(Gravity.BOTTOM);
		
		RelativeLayout.LayoutParams lp_lb_score=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_lb_score.setMargins((int)(screenWidth*0.7f), 0, 0, (int)(screenHeight*0.025f));
		lp_lb_score.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iv_lb_score.setLayoutParams(lp_lb_score);
		
		RelativeLayout.LayoutParams lp_score=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_score.setMargins((int)(screenHeight*0.025f), 0, 0, 0);
		lp_score.addRule(RelativeLayout.RIGHT_OF,R.id.iv_label_highscore);
		lp_score.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.iv_label_score);
		tv_score.setLayoutParams(lp_score);
		tv_score.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.05f);
		tv_score.setTextColor(Color.WHITE);
		tv_score.setGravity(Gravity.BOTTOM);
		
		// The win and lost banners are 30% of the screen height tall, with width from the
		// drawable's aspect at that height, and are centred horizontally 20% down.
		int h=(int)(screenHeight*0.3f);
		int w=ImageUtility.getImageWidth(getResources(), R.drawable.youwinplus1, h);
		RelativeLayout.LayoutParams lp_won=new RelativeLayout.LayoutParams(w, h);
		lp_won.setMargins(screenWidth/2-w/2, (int)(screenHeight*0.2f), 0, 0);
		iv_won.setLayoutParams(lp_won);
		
		h=(int)(screenHeight*0.3f);
		w=ImageUtility.getImageWidth(getResources(), R.drawable.gameover, h);
		RelativeLayout.LayoutParams lp_lost=new RelativeLayout.LayoutParams(w, h);
		lp_lost.setMargins(screenWidth/2-w/2, (int)(screenHeight*0.2f), 0, 0);
		iv_lost.setLayoutParams(lp_lost);
		
		
		// Music and tilt settings are read once per layout from MainActivity, so changing them in
		// the menu takes effect on the next race.
		musicOn=((MainActivity)getActivity()).musicOn;
		isTiltOn=((MainActivity)getActivity()).tiltOn;
		
		rect_CarPos=new Rect(0, 0, 0, 0);
		
		iv_home.setOnClickListener(this);
		iv_music.setOnClickListener(this);
	}
	
	/**
	 * Handle to the running decode, kept so onStop can cancel it.
	 */
	AsyncTask<Void,Void,Void> createBitmaps;
	public void setBitmaps(boolean resume,Bundle saved)
	{
		createBitmaps=new CreateBitmaps(resume,saved).execute();
	}
	
	/**
	 * Decodes every bitmap off the main thread into the fragment's fields, then starts or resumes
	 * the game on the main thread in onPostExecute.
	 */
	private class CreateBitmaps extends AsyncTask<Void,Void,Void>
	{
		boolean resume;Bundle saved;Activity activity;
		public CreateBitmaps(boolean resume,Bundle saved)
		{
			this.resume=resume;
			this.saved=saved;
		}
		/**
		 * The decodes below take their resources from the activity found at the start, as the
		 * fragment's own getResources throws once it is detached mid-load.
		 */
		private Resources getResources()
		{
			return activity.getResources();
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			// The activity is captured once; if the fragment is already detached, the decode is
			// skipped and nothing is added to the lists.
			activity=getActivity();
			if(!(isAdded() && activity!=null))
				return null;
			// Every decode below scales from this one factor, so all sprites keep their size
			// relative to the screen width.
			float f=ImageUtility.decodeImageBounds(getResources(), R.drawable.s1_line_1, screenWidth);
			// CAR_KOALA gets one set of driving, victory and crying frames and every other driver
			// gets the second set; each list holds exactly two frames, which run_Car, run_WonCar
			// and run_LostCar alternate.
			if(driver==Constants.CAR_KOALA)
			{
				bmp_car.add(ImageUtility.decodeBitmap(getResources(), R.drawable.s1car1, f*1.8f));
				bmp_car.add(ImageUtility.decodeBitmap(getResources(), R.drawable.s1car2, f*1.8f));
				bmp_wonCar.add(ImageUtility.decodeBitmap(getResources(), R.drawable.raccoon1victory, f*1.8f));
				bmp_wonCar.add(ImageUtility.decodeBitmap(getResources(), R.drawable.raccoon2victory, f*1.8f));
				bmp_lostCar.add(ImageUtility.decodeBitmap(getResources(), R.drawable.raccoon_cry1, f*1.4f));
				bmp_lostCar.add(ImageUtility.decodeBitmap(getResources(), R.drawable.raccoon_cry2, f*1.4f));
			}
			else
			{
				bmp_car.add(ImageUtility.decodeBitmap(getResources(), R.drawable.s2car1, f*1.8f));
				bmp_car.add(ImageUtility.decodeBitmap(getResources(), R.drawable.s2car2, f*1.8f));
				bmp_wonCar.add(ImageUtility.decodeBitmap(getResources(), R.drawable.babywaving1, f*1.8f));
				bmp_wonCar.add(ImageUtility.decodeBitmap(getResources(), R.drawable.babywaving2, f*1.8f));
				bmp_lostCar.add(ImageUtility.decodeBitmap(getResources(), R.drawable.babycry1, f*1.8f));
				bmp_lostCar.add(ImageUtility.decodeBitmap(getResources(), R.drawable.babycry2, f*1.8f));
			}
			bmp_carback=ImageUtility.decodeBitmap(getResources(), R.drawable.car_back, f*1.8f);
			bmp_OCar_BearHit=ImageUtility.decodeBitmap(getResources(), R.drawable.bearhit, f*0.7f);
			bmp_OCar_BearDrive=ImageUtility.decodeBitmap(getResources(), R.drawable.beardrive, f*0.7f);
			bmp_OCar_PandaHit=ImageUtility.decodeBitmap(getResources(), R.drawable.pandahit, f*0.7f);
			bmp_OCar_PandaDrive=ImageUtility.decodeBitmap(getResources(), R.drawable.pandadrive, f*0.7f);
			bmp_rain=ImageUtility.decodeBitmap(getResources(), R.drawable.cflower, f*1.8f);
			bmp_cloud1=ImageUtility.decodeBitmap(getResources(), R.drawable.cloud1, f*3);
			bmp_cloud2=ImageUtility.decodeBitmap(getResources(), R.drawable.cloud2, f*3);
			bmp_tree=ImageUtility.decodeBitmap(getResources(), R.drawable.tree, f);
			bmp_home=ImageUtility.decodeBitmap(getResources(), R.drawable.home, f*1.8f);
			bmp_highscore=ImageUtility.decodeBitmap(getResources(), R.drawable.highscore, f*1.6f);
			bmp_score=ImageUtility.decodeBitmap(getResources(), R.drawable.score, f*1.6f);
			bmp_level=ImageUtility.decodeBitmap(getResources(), R.drawable.level, f*1.4f);
			bmp_levelmeter=ImageUtility.decodeBitmap(getResources(), R.drawable.barbackground, f*2.0f);
			bmp_level_filled=ImageUtility.decodeBitmap(getResources(), R.drawable.baryellow, f*2.0f);
			bmp_bombExploded=ImageUtility.decodeBitmap(getResources(), R.drawable.bombhit, f);
			
			list_bmp_levelmeter=new ArrayList<Bitmap>();
			// Crop i keeps the left (i+1)/8 of the full bar; with a 200 px bar the crops are 25,
			// 50 and so on up to 200 px wide.
			for(int i=0;i<8;i++)
			{
				list_bmp_levelmeter.add(
						Bitmap.createBitmap(bmp_level_filled, 
								0, 
								0, 
								bmp_level_filled.getWidth()*(i+1)/8, 
								bmp_level_filled.getHeight()));
			}
			list_bmp_level=new ArrayList<Bitmap>();
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number1a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number2a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number3a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number4a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number5a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number6a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number7a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number8a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number9a, f*1.6f));
			list_bmp_level.add(ImageUtility.decodeBitmap(getResources(), R.drawable.number10a, f*1.6f));
			
			bmp_fuel=ImageUtility.decodeBitmap(getResources(), R.drawable.canred, f*0.5f);
			bmp_fuel_meter=ImageUtility.decodeBitmapHeight(getResources(), R.drawable.fuelempty, (int)(screenHeight*0.25f));
			bmp_fuel_filled=ImageUtility.decodeBitmapHeight(getResources(), R.drawable.fuelfull, (int)(screenHeight*0.25f));
			list_bmp_fuelmeter=new ArrayList<Bitmap>();
			// fuel levels are cut from the bottom of the full gauge, 1/8 per step
			for(int i=0;i<8;i++)
			{
				// With a 160 px gauge, crop 1 starts at y 140 and is 15 px tall, and crop 7 starts
				// at 20 and is 135 px tall. Crop 0 is a 1 px strip at y 155, so fuel 1 shows an
				// almost empty gauge.
				if(i!=0)
				{
					list_bmp_fuelmeter.add(
						Bitmap.createBitmap(bmp_fuel_filled, 
								0, 
								bmp_fuel_filled.getHeight()-bmp_fuel_filled.getHeight()*i/8, 
								bmp_fuel_filled.getWidth(), 
								bmp_fuel_filled.getHeight()*i/8-5)
						);
				}
				else
				{
					list_bmp_fuelmeter.add(
							Bitmap.createBitmap(bmp_fuel_filled, 
									0, 
									bmp_fuel_filled.getHeight()-bmp_fuel_filled.getHeight()*i/8-5, 
									bmp_fuel_filled.getWidth(), 
									1)
							);
				}
				
			}
			
			
			// Two full-screen road frames, swapped back and forth while the road is in RUN.
			bmp_road.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_road_1, screenWidth,screenHeight));
			bmp_road.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_road_2, screenWidth,screenHeight));
			
			// Countdown frames in display order, read by performCount with steps 0 to 3.
			bmp_initcount.add(ImageUtility.decodeBitmap(getResources(), R.drawable.countdown3, f));
			bmp_initcount.add(ImageUtility.decodeBitmap(getResources(), R.drawable.countdown2, f));
			bmp_initcount.add(ImageUtility.decodeBitmap(getResources(), R.drawable.countdown1, f));
			bmp_initcount.add(ImageUtility.decodeBitmap(getResources(), R.drawable.go, f*2));
			
			bmp_explode.add(ImageUtility.decodeBitmap(getResources(), R.drawable.explosion1, f*3));
			bmp_explode.add(ImageUtility.decodeBitmap(getResources(), R.drawable.explosion2, f*3));
			bmp_explode.add(ImageUtility.decodeBitmap(getResources(), R.drawable.explosion3, f*3));
			bmp_explode.add(ImageUtility.decodeBitmap(getResources(), R.drawable.explosion4, f*3));
			bmp_explode.add(ImageUtility.decodeBitmap(getResources(), R.drawable.explosion5, f*3));
			bmp_explode.add(ImageUtility.decodeBitmap(getResources(), R.drawable.explosion6, f*3));
			bmp_explode.add(ImageUtility.decodeBitmap(getResources(), R.drawable.explosion7, f*3));
			bmp_explode.add(ImageUtility.decodeBitmap(getResources(), R.drawable.explosion8, f*3));
			
			bmp_effectFuel.add(ImageUtility.decodeBitmap(getResources(), R.drawable.sparkle1, f*3));
			bmp_effectFuel.add(ImageUtility.decodeBitmap(getResources(), R.drawable.sparkle2, f*3));
			bmp_effectFuel.add(ImageUtility.decodeBitmap(getResources(), R.drawable.sparkle3, f*3));
			bmp_effectFuel.add(ImageUtility.decodeBitmap(getResources(), R.drawable.sparkle4, f*3));
			bmp_effectFuel.add(ImageUtility.decodeBitmap(getResources(), R.drawable.sparkle5, f*3));
			bmp_effectFuel.add(ImageUtility.decodeBitmap(getResources(), R.drawable.sparkle6, f*3));
			bmp_effectFuel.add(ImageUtility.decodeBitmap(getResources(), R.drawable.sparkle7, f*3));
			bmp_effectFuel.add(ImageUtility.decodeBitmap(getResources(), R.drawable.sparkle8, f*3));
			
			// Nine full-screen intro frames; a race begins on index size-3, so only the last three
			// play before the road switches to RUN.
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_1, screenWidth,screenHeight));
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_2, screenWidth,screenHeight));
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_3, screenWidth,screenHeight));
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_4, screenWidth,screenHeight));
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_5, screenWidth,screenHeight));
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_6, screenWidth,screenHeight));
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_7, screenWidth,screenHeight));
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_8, screenWidth,screenHeight));
			bmp_initial.add(ImageUtility.decodeBitmapWidthHeight(getResources(), R.drawable.s1_line_9, screenWidth,screenHeight));
			
			// Placeholder item image at a third of the base scale; startLetter replaces it with a
			// freshly decoded item on every deal.
			bmp_letter=ImageUtility.decodeBitmap(getResources(), Constants.list_id_fruits[0], f/3f);
			bmp_point5=ImageUtility.decodeBitmap(getResources(), R.drawable.plus5, f*3f);
			bmp_point10=ImageUtility.decodeBitmap(getResources(), R.drawable.plus10, f*3f);
			bmp_point20=ImageUtility.decodeBitmap(getResources(), R.drawable.plus20, f*3f);
			factor_image=f;
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// On resume the saved phase decides the path: anything past INIT rebuilds visuals and
			// counters with initGame and then re-enters startGame with the saved bundle, while
			// INIT simply starts afresh.
			if(resume)
			{
				gameState=saved.getBundle("mainbundle").getInt("gamestate");
				if(gameState!=STATE_INIT)
				{
					initGame(saved.getBundle("mainbundle"));
					startGame(saved.getBundle("mainbundle"));
				}
				else
					startGame(null);
			}
			else
				startGame(null);
		}
	}
	
	/**
	 * Enters the phase in gameState. INIT draws the HUD and starts the car frames, COUNT runs the
	 * countdown, PLAY starts or resumes the tick, and SCORE restarts the end animation;
	 * run_changeState calls this after each phase change.
	 */
	public void startGame(Bundle saved)
	{
		if(gameState==STATE_INIT)
		{
			currentCarImg=0;
			handlerAnim.removeCallbacks(run_Car);
			if(bmp_car!=null && bmp_car.size() > 0 && !bmp_car.get(currentCarImg).isRecycled())
				iv_car.setImageBitmap(bmp_car.get(currentCarImg));
			
			// run_Car is removed before this post so a repeated INIT never leaves two copies of
			// the loop running.
			handlerAnim.post(run_Car);
			
			
			if(bmp_home!=null && !bmp_home.isRecycled())
				iv_home.setImageBitmap(bmp_home);
			
			
			if(bmp_level!=null && !bmp_level.isRecycled())
				iv_lb_level.setImageBitmap(bmp_level);
			
			if(bmp_levelmeter!=null && !bmp_levelmeter.isRecycled())
				iv_levelmeter.setImageBitmap(bmp_levelmeter);
			
			if(bmp_level_filled!=null && !bmp_level_filled.isRecycled())
				iv_levelmeterfilled.setImageBitmap(bmp_level_filled);
			
			if(bmp_fuel!=null && !bmp_fuel.isRecycled())
				iv_lb_fuel.setImageBitmap(bmp_fuel);
			
			if(bmp_fuel_meter!=null && !bmp_fuel_meter.isRecycled())
				iv_fuelmeter.setImageBitmap(bmp_fuel_meter);
			
			if(bmp_fuel_filled!=null && !bmp_fuel_filled.isRecycled())
				iv_fuelmeter_filled.setImageBitmap(bmp_fuel_filled);
			
			if(bmp_highscore!=null && !bmp_highscore.isRecycled())
				iv_lb_highc.setImageBitmap(bmp_highscore);
			
			if(bmp_score!=null && !bmp_score.isRecycled())
				iv_lb_score.setImageBitmap(bmp_score);
			
			currentFuel=Constants.FUEL_FULL_COUNT;
			if(bmp_road!=null && bmp_road.size() > 0 && !bmp_road.get(0).isRecycled())
				iv_road.setImageBitmap(bmp_initial.get(bmp_initial.size() - 3));
			iv_road.setImageBitmap(bmp_initial.get(bmp_initial.size() - 3));
			// After INTERVAL_WAIT_INITIAL, run_changeState moves INIT to COUNT and calls back into
			// this method.
			handlerControl.postDelayed(run_changeState,Constants.INTERVAL_WAIT_INITIAL);
			
			RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp5.setMargins(0, (int)(screenHeight*Constants.POS_LETTER_TOP_FACTOR), 0, 0);
			iv_letter.setLayoutParams(lp5);
			iv_letter.setVisibility(View.INVISIBLE);
			iv_letterPassed.setLayoutParams(lp5);
			iv_letterPassed.setVisibility(View.INVISIBLE);
			iv_tree1.setImageBitmap(bmp_tree);
			iv_tree2.setImageBitmap(bmp_tree);
			iv_tree1.setVisibility(View.INVISIBLE);
			iv_tree2.setVisibility(View.INVISIBLE);
			status_letter=STATE_LETTER_INVISIBLE;
			// Tolerance and hit box depend on the car view's measured width, so they use whatever
			// size the layout has given it by now.
			rect_Tolerance=iv_car.getWidth()/3;
			interp_letterHit=new OvershootInterpolator();
			interp_letter=new DecelerateInterpolator();
			interp_tree=new AccelerateInterpolator();
			interp_car=new AccelerateInterpolator(1.5f);
			interp_pass=new AccelerateInterpolator(2f);
			
			// A new race with tilt on creates the sensor bridge and reads the calibrated level,
			// defaulting to 0 when none was stored.
			if(isTiltOn)
			{
				agu=new AndroidGravityUpdate((SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE),(MainActivity)getActivity());
				sensor_initial=getActivity().getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).getFloat(Constants.PREFKEY_CALIBER,0);
			}
			isTouched=false;
			factorSlowDown=0;
			isScreenOn=true;
			treeStarted=false;
			lastTreeTravelled=0;
			highscore=((MainActivity)getActivity()).highScore;
			// This value, not the FUEL_FULL_COUNT set above, is the fuel the race starts with, and
			// it selects gauge crop currentFuel-1 below.
			currentFuel=Constants.DEFAULT_FUEL_COUNT;
			currentLevel=0;
			currentProgress=0;
			currentScore=0;
			currentLetterDuration=Constants.DURATION_WAIT_LETTER_MAX;
			currentOCar=0;
			
			iv_levelmeterfilled.setImageBitmap(list_bmp_levelmeter.get(currentProgress));
			iv_fuelmeter_filled.setImageBitmap(list_bmp_fuelmeter.get(currentFuel-1));
			
			// Both trees start centred at the vertical middle; runTree moves the first left by
			// targetPosTreeX1 and the second right by targetPosTreeX2 at full progress. With width
			// 1000 and a 100 px tree they start at x 350 and 550 and both travel 450.
			initialPosTreeY=screenHeight/2-bmp_tree.getHeight()/2;
			targetPosTreeY=screenHeight-bmp_tree.getHeight()-initialPosTreeY;
			initialPosTreeX1=(int)(screenWidth*0.4f-bmp_tree.getWidth()/2);
			initialPosTreeX2=(int)(screenWidth*0.6f-(bmp_tree.getWidth()/2));
			targetPosTreeX1=initialPosTreeX1+bmp_tree.getWidth();
			targetPosTreeX2=screenWidth-initialPosTreeX2;
			
			// Each cloud slides from just off the left edge to just off the right and repeats
			// forever at a random height between the two range fractions; the second cloud starts
			// 10 to 30 seconds later through run_StartCloud.
			anim_cloud1_repeat=new TranslateAnimation(0,screenWidth+bmp_cloud1.getWidth(),0,0);
			anim_cloud2_repeat=new TranslateAnimation(0,screenWidth+bmp_cloud2.getWidth(),0,0);
			iv_cloud1.setX(-bmp_cloud1.getWidth());
			iv_cloud1.setY((int)(screenHeight*(Constants.RANGE_CLOUD_YRANGE_MAX-Constants.RANGE_CLOUD_YRANGE_MIN)*rnd.nextFloat())+(int)(screenHeight*Constants.RANGE_CLOUD_YRANGE_MIN));
			
			iv_cloud2.setX(-bmp_cloud2.getWidth());
			iv_cloud2.setY((int)(screenHeight*(Constants.RANGE_CLOUD_YRANGE_MAX-Constants.RANGE_CLOUD_YRANGE_MIN)*rnd.nextFloat())+(int)(screenHeight*Constants.RANGE_CLOUD_YRANGE_MIN));
			iv_cloud1.setImageBitmap(bmp_cloud1);
			iv_cloud2.setImageBitmap(bmp_cloud2);
			anim_cloud1_repeat.setDuration(Constants.DURATION_ANIM_CLOUD);
			anim_cloud1_repeat.setRepeatCount(-1);
			anim_cloud2_repeat.setDuration(Constants.DURATION_ANIM_CLOUD);
			anim_cloud2_repeat.setRepeatCount(-1);
			tv_hscore.setText(""+highscore);
			tv_score.setText(""+currentScore);
			
			iv_level.setImageBitmap(list_bmp_level.get(currentLevel));
			iv_cloud1.startAnimation(anim_cloud1_repeat);
			handlerAnim.postDelayed(run_StartCloud,10000+rnd.nextInt(20000));
		}
		else if(gameState==STATE_COUNT)
		{
			// The countdown runs four steps and then posts run_changeState, which moves the phase
			// to PLAY.
			startCount(saved);
		}
		
		else if(gameState==STATE_PLAY)
		{
			// A fresh race starts on the third-last intro frame at speed 0, builds the deck and
			// starts the tick; the elapsed time starts from here.
			if(saved==null)
			{
				
				if(musicOn)
					startMusic();
				iv_pause.setVisibility(View.VISIBLE);
				iv_car.setClickable(false);
				iv_road.setOnTouchListener(this);
				currentTravelled=0;
				currentRoadImage=bmp_initial.size()-3;
				currentSpeed=0;
				currentLetter=0;
				
				roadState=STATE_ROAD_INIT;
				if(list_numbers_fruits_random!=null)
					list_numbers_fruits_random.clear();
				
				list_numbers_fruits_random=new ArrayList<Integer>();
				int i;
				for(i=0;i<Constants.list_id_fruits.length;i++)
				{
					list_numbers_fruits_random.add(i);
				}
				// Two fuel entries are added to the first deck only, so refuelling items appear in
				// the opening level's deck.
				for(i=0;i<2;i++)
				{
					list_numbers_fruits_random.add(Constants.number_fuel);
				}
				Collections.shuffle(list_numbers_fruits_random);
				isTouchOn=true;
				handlerMain.post(run_Main);
				startTime=System.currentTimeMillis();
			}
			else
			{
				if(musicOn)
					startMusic();
				iv_car.setClickable(false);
				iv_road.setOnTouchListener(this);
				currentTravelled=saved.getInt("currenttravelled");
				currentRoadImage=saved.getInt("currentroadimage");
				currentSpeed=saved.getInt("currentspeed");
				// On resume, step back one item and place the distance just past that item's
				// start, so the interrupted item is dealt again. With duration d, a saved value of
				// 5 gives item 4 and distance 4d+1. A saved value of 1 or less gives item 0 and
				// distance 1, as no item index is below 0.
				currentLetter=saved.getInt("currentletter")-1;
				if(currentLetter<0)
					currentLetter=0;
				currentTravelled=currentLetterDuration*currentLetter+1;
				// When the saved race was past the road intro, the "roadstate" key is absent and
				// getInt returns 0, which setStatus handles in its final branch, the running road.
				roadState=saved.getInt("roadstate");
				isTouchOn=saved.getBoolean("istouchon");
				// A race paused before it was left stays paused until Play is tapped.
				if(!isPaused)
					handlerMain.post(run_Main);
			}
		}
		else if(gameState==STATE_SCORE)
		{
			// The win banner's visibility decides the loop: a visible banner restarts the waving
			// car, anything else the crying driver.
			handlerAnim.post(iv_won.getVisibility()==View.VISIBLE?run_WonCar:run_LostCar);
		}
		
	}
	
	/**
	 * Both paths show the countdown view and start run_Count; a saved bundle only changes the step
	 * the countdown resumes from.
	 */
	private void startCount(Bundle saved)
	{
		if(saved==null)
		{
			counterInitial=0;
			iv_letter.destroyDrawingCache();
			iv_letter.setVisibility(View.VISIBLE);
			handlerAnim.post(run_Count);
		}
		else
		{
			counterInitial=saved.getInt("counterinitial");
			iv_letter.destroyDrawingCache();
			iv_letter.setVisibility(View.VISIBLE);
			handlerAnim.post(run_Count);
		}
	}
	
	private void disposeCount()
	{

			iv_letter.destroyDrawingCache();
			iv_letter.setVisibility(View.INVISIBLE);
	}

	
	
	/**
	 * Steps 0 to 3 show countdown3, countdown2, countdown1 and go. Steps 0 and 1 play the count
	 * sound, step 2 plays the ready-go sound and step 3 plays nothing.
	 */
	private void performCount(int step)
	{
		if(bmp_initial!=null && bmp_initial.size() > step)
			iv_letter.setImageBitmap(bmp_initcount.get(step));
		if(step<2)
			playCount(step);
		else if(step==2)
			playReadyGo();
		
	}
	
	
	/**
	 * Shows one countdown frame per INTERVAL_WAIT_ANIM_COUNT, four in all, then hides the view and
	 * hands control to run_changeState.
	 */
	Runnable run_Count=new Runnable() 
	{
		@Override
		public void run() 
		{
			if(counterInitial<4)
			{
				performCount(counterInitial++);
				handlerAnim.postDelayed(run_Count, Constants.INTERVAL_WAIT_ANIM_COUNT);
			}
			else
			{
				disposeCount();
				handlerControl.post(run_changeState);
			}
		}
	};
	
	/**
	 * Advances one phase and re-enters startGame. SCORE has no successor here, so a call made
	 * after the race has ended re-enters the SCORE branch of startGame.
	 */
	Runnable run_changeState=new Runnable() 
	{
		@Override
		public void run() 
		{
			if(gameState==STATE_COUNT)
			{
				gameState=STATE_PLAY;
			}
			else if(gameState==STATE_INIT)
			{
				gameState=STATE_COUNT;
			}
			else if(gameState==STATE_PLAY)
			{
				gameState=STATE_SCORE;
			}
			startGame(null);
		}
	};
	
	/**
	 * The tick only re-posts itself while the screen is on and the phase is PLAY, so endGame
	 * ending the phase also ends the loop.
	 */
	Runnable run_Main=new Runnable() 
	{
		@Override
		public void run() 
		{
			if(isScreenOn)
			{
			if(gameState==STATE_PLAY)
			{
				long k=System.currentTimeMillis();
				setStatus();
				// The delay subtracts the time setStatus took, so ticks start about FRAME_TIME
				// apart; a tick slower than FRAME_TIME gives a delay of zero or below and the next
				// tick is queued at once.
				handlerMain.postDelayed(run_Main,Constants.FRAME_TIME-(System.currentTimeMillis()-k));
			}
			}
		}
	};
	
	/**
	 * Posted by endGame after a win, delayed by the cheer sound's duration so the win music
	 * follows it.
	 */
	Runnable run_Sound=new Runnable() 
	{
		@Override
		public void run() 
		{
			playGameOverMusic();
		}
	};
	
	/**
	 * One game tick: speed, trees, road frames, then the item for the current stretch. Distance is
	 * in the same units as currentLetterDuration, STEP_TO_CHECK and the tree durations.
	 */
	private void setStatus()
	{
		lastTime=System.currentTimeMillis(); 
		// isTouched is set by onTouch, so after the first touch on the road speed climbs by one
		// per tick up to SPEED_FULL.
		if(isTouched)
			currentSpeed++;
		
		if(currentSpeed>=SPEED_FULL)
			currentSpeed=SPEED_FULL;
		
		// A new pair of trees starts once more than DURATION_WAIT_TREE has been covered since the
		// last start and no pair is moving; otherwise the moving pair advances.
		if(currentTravelled-lastTreeTravelled>Constants.DURATION_WAIT_TREE && !treeStarted)
		{
			lastTreeTravelled=currentTravelled;
			startTree();
		}
		else
			runTree();
		
		// Once moving, each tick shows the next intro frame. Starting from index 6 of nine, frames
		// 6, 7 and 8 appear on three ticks, and on the fourth the road switches to RUN.
		if(roadState==STATE_ROAD_INIT)
		{
			currentTravelled+=currentSpeed;
			if(currentTravelled>ROAD_INIT_FULL)
			{
				
				if(currentRoadImage<bmp_initial.size())
				{
					iv_road.setImageBitmap(bmp_initial.get(currentRoadImage++));
				}
				else
				{
					roadState=STATE_ROAD_RUN;
					currentRoadImage=0;
					
					// The recursive call runs a whole second tick at once, adding speed, stepping
					// the trees and adding distance again, so the first RUN frame appears on the
					// same tick as the switch.
					setStatus();
				}
			}
			else
			{
				iv_road.setImageBitmap(bmp_initial.get(currentRoadImage));
				
			}	
			
			
		}
		else if(roadState==STATE_ROAD_END)
		{
			currentTravelled+=currentSpeed;
			if(currentTravelled-lastTravelled>Constants.STEP_TO_CHECK)
			{
				if(currentRoadImage<bmp_initial.size())
				{
					iv_road.setImageBitmap(bmp_initial.get(currentRoadImage++));
					lastTravelled=currentTravelled;
					// Without touch, speed drops by one each time factorSlowDown has counted up to
					// the current speed; at speed 10 that takes eleven frame changes.
					if(!isTouched)
					{
						if(factorSlowDown>=currentSpeed)
						{
							currentSpeed--;
							factorSlowDown=0;
						}
						else
							factorSlowDown++;
					}
				}
				else
				{
					endGame(true);
				}
			}
		}
		else
		{
			// The running road swaps between its two frames every STEP_TO_CHECK of distance, so a
			// faster car swaps them more often.
			currentTravelled+=currentSpeed;
			if(currentTravelled-lastTravelled>Constants.STEP_TO_CHECK)
			{
				if(currentRoadImage==0)
				{
					currentRoadImage=1;
				}
				else
				{
					currentRoadImage=0;
				}
				
				iv_road.setImageBitmap(bmp_road.get(currentRoadImage));
				lastTravelled=currentTravelled;
				if(!isTouched)
				{
					if(factorSlowDown>=currentSpeed)
					{
						currentSpeed--;
					}
				}
			}	
			
			
			// Deals the next item once distance passes the end of the current stretch, with d as
			// currentLetterDuration. With d 1000, item 0 is dealt past 1000 and item 1 past 2000.
			// While an item is still on screen, nothing is dealt.
			if(currentTravelled>currentLetterDuration*(currentLetter+1))
			{
				if(status_letter==STATE_LETTER_INVISIBLE)
				{
					startLetter();
					currentLetter++;
				}
			}
			
			else if(currentTravelled-currentLetterDuration*currentLetter>=currentLetterDuration*0.3f
					&& status_letter!=STATE_LETTER_PASS1
					&& status_letter!=STATE_LETTER_PASS)
			{
				// past the first 30% of the stretch the appearing item starts approaching the car
				if(status_letter==STATE_LETTER_APPEAR)
					status_letter=STATE_LETTER_PASS1;
			}
			else
			{
				// Progress through the in-flight item's stretch; with d 1000 and currentLetter 1
				// (item 0 in flight), distance 1500 gives 0.5.
				float f=(currentTravelled*1f-currentLetterDuration*currentLetter)/(currentLetterDuration*1f);
				// With d 1000, PASS1 hands over to PASS when the counter reaches 210, after 21
				// ticks. 34 PASS ticks later the counter is 550, and the next tick clears the item
				// and settles its effect in checkForEnd.
				if(letterLastPassed>currentLetterDuration*0.54f && status_letter==STATE_LETTER_PASS){
					iv_letter.setVisibility(View.INVISIBLE);
					status_letter=STATE_LETTER_INVISIBLE;
					iv_letterPassed.setVisibility(View.INVISIBLE);
					letterLastPassed=0;
					checkForEnd();
					if(type_effect==TYPE_EXPLODE)
						type_effect=TYPE_NOEFFECT;
				}
				else if(status_letter==STATE_LETTER_PASS1) 
				{
					// isChecked latches so each item is tested and acted on at most once; a hit
					// switches to the effect loops through startLetterHitMiss.
					if(!isChecked)
					{
						if(checkLetter())
						{
							isChecked=true;
							startLetterHitMiss();
						}
					}
					// The item moves from its start by the interpolated share of its path and
					// grows from 0.4 scale, reaching 1.4 at the end of the stretch.
					f=interp_letter.getInterpolation(f);
					iv_letter.setX(initialPosLetterX+targetPosLetterX*f);
					iv_letter.setY(initialPosLetterY+targetPosLetterY*f);
					iv_letter.setScaleX(0.4f+f);
					iv_letter.setScaleY(0.4f+f);
					letterLastPassed+=10;
					// The hand-off copies position and scale to iv_letterPassed so the switch
					// cannot be seen. A bomb that was missed is shown whole rather than exploded.
					if(letterLastPassed>currentLetterDuration*0.2f)
					{
						isChecked=true;
						status_letter=STATE_LETTER_PASS;
						if(iv_letter.getVisibility()==View.VISIBLE)
						{
							if(type_effect!=TYPE_EXPLODE && isBomb)
								iv_letterPassed.setImageBitmap(bmp_letter);
							iv_letterPassed.setVisibility(View.VISIBLE);
							iv_letter.setVisibility(View.INVISIBLE);
							iv_letterPassed.setX(iv_letter.getX());
							iv_letterPassed.setY(iv_letter.getY());
							iv_letterPassed.setScaleX(iv_letter.getScaleX());
							iv_letterPassed.setScaleY(iv_letter.getScaleY());
						}
					}
				}
				else if(status_letter==STATE_LETTER_PASS)
				{
					// Past the hand-off an accelerating extra term pushes the item further along
					// its path and enlarges it, so it rushes past the camera; fk runs from about
					// 0.4 to 1 over the PASS phase.
					f=interp_letter.getInterpolation(f);
					float fk=letterLastPassed*1f/(currentLetterDuration*0.54f);
					iv_letterPassed.setX(initialPosLetterX+targetPosLetterX
							*(f+interp_pass.getInterpolation(fk*0.7f)));
					iv_letterPassed.setY(initialPosLetterY+targetPosLetterY
							*(f+interp_pass.getInterpolation(fk*0.7f)));
					iv_letterPassed.setScaleX(0.4f+f+interp_pass.getInterpolation(fk));
					iv_letterPassed.setScaleY(0.4f+f+interp_pass.getInterpolation(fk));
					letterLastPassed+=10;
				}
				else
				{
					f=interp_letter.getInterpolation(f);
					iv_letter.setX(initialPosLetterX+targetPosLetterX*f);
					iv_letter.setY(initialPosLetterY+targetPosLetterY*f);
					iv_letter.setScaleX(0.4f+f);
					iv_letter.setScaleY(0.4f+f);
				}
						
			}
			
		}
	}
	
	/**
	 * The phase and input are switched off and the tick removed before the animations start, so no
	 * further tick can settle another item. After a win the win music follows the cheer; in both
	 * cases MainActivity is asked to store the score.
	 */
	private void endGame(boolean won)
	{
		gameState=STATE_SCORE;
		isTouchOn=false;
		handlerMain.removeCallbacks(run_Main);
		iv_pause.setVisibility(View.INVISIBLE);
		stopMusic();
		startEndAnimation(won);
		if(won)
		{
			playGameOverCheers();
			handlerMain.postDelayed(run_Sound, PlaySound.getDuration(getActivity(), "gameover1"));
		}
		else 
		{
			playLost();
		}
		
		((MainActivity)getActivity()).checkAndSaveHighScore(currentScore);
	}
	
	/**
	 * A win hides the fuel gauge and starts the waving car and falling flowers. A loss shows the
	 * back of the car with the crying driver beside it. Both show the close button with a looping
	 * scale animation.
	 */
	private void startEndAnimation(boolean won)
	{
		iv_home.setVisibility(View.INVISIBLE);
		iv_letter.setVisibility(View.INVISIBLE);
		iv_cloud1.clearAnimation();
		iv_cloud2.clearAnimation();
		
		if(won)
		{
			iv_fuelmeter.setVisibility(View.INVISIBLE);
			iv_fuelmeter_filled.setVisibility(View.INVISIBLE);
			iv_lb_fuel.setVisibility(View.INVISIBLE);
			handlerAnim.removeCallbacks(run_Car);
			handlerAnim.post(run_WonCar);
			startRainAnim();
			iv_won.setVisibility(View.VISIBLE);
			
		}
		else
		{
			iv_fuelmeter_filled.setVisibility(View.INVISIBLE);
			iv_lost.setVisibility(View.VISIBLE);
			iv_car.setImageBitmap(bmp_carback);
			iv_cry.setVisibility(View.VISIBLE);
			
			handlerAnim.removeCallbacks(run_Car);
			handlerAnim.post(run_LostCar);
		}
		iv_close.setVisibility(View.VISIBLE);
		iv_close.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.anim_scale_recycle));
	}
	
	/**
	 * Each flower starts just above the top at a random x and falls twice its height past the
	 * bottom, repeating, after a random delay of up to six seconds. The bounds of nextInt need the
	 * screen wider than the flower and INTERVAL_RAIN_MAX_DURATION above
	 * INTERVAL_RAIN_MIN_DURATION.
	 */
	private void startRainAnim()
	{
		List<ImageView> list=new ArrayList<>();
		for(int i=0;i<Constants.count_rain_items;i++)
		{
			ImageView iv=new ImageView(getActivity());
			iv.setImageBitmap(bmp_rain);
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(bmp_rain.getWidth(), bmp_rain.getHeight());
			lp.setMargins(rnd.nextInt(screenWidth-bmp_rain.getWidth()), -bmp_rain.getHeight(), 0, 0);
			iv.setLayoutParams(lp);
			
			AnimationSet as=new AnimationSet(false);
			Animation anR=AnimationUtils.loadAnimation(getActivity(), R.anim.rotateanim);
			Animation anT=new TranslateAnimation(0,0,0, screenHeight+bmp_rain.getHeight()*2);
			anT.setRepeatCount(-1);
			anT.setRepeatMode(Animation.RESTART);
			anT.setStartOffset(rnd.nextInt(6000));
			anT.setDuration(rnd.nextInt(Constants.INTERVAL_RAIN_MAX_DURATION-Constants.INTERVAL_RAIN_MIN_DURATION)+Constants.INTERVAL_RAIN_MIN_DURATION);
			anR.setDuration(rnd.nextInt(Constants.INTERVAL_RAIN_MAX_DURATION-Constants.INTERVAL_RAIN_MIN_DURATION)+Constants.INTERVAL_RAIN_MIN_DURATION);
			
			as.addAnimation(anR);
			as.addAnimation(anT);
			as.setDuration(rnd.nextInt(Constants.INTERVAL_RAIN_MAX_DURATION-Constants.INTERVAL_RAIN_MIN_DURATION)+Constants.INTERVAL_RAIN_MIN_DURATION);
			rl_ContainerRain.addView(iv);
			iv.startAnimation(as);
		}
	}
	
	/**
	 * Classifies a hit item and starts its effect. currentLetter was already incremented after
	 * dealing, so the item in flight is deck entry currentLetter-1; the matching fuel or score
	 * change happens later in checkForEnd.
	 */
	private void startLetterHitMiss()
	{
		letterExplodeCount=0;
		letterEffectCount=0;
		count_wait_letter_top=0;
		currentEffectStep=Constants.DEFAULT_STEP_EFFECT;
		isBomb=false;
		status_letter=STATE_LETTER_PASS1;
		// An oncoming car always explodes, keeping the driving image on both item views.
		if(isLetterACar)
		{
			type_effect=TYPE_EXPLODE;
			iv_letter.setImageBitmap(currentOCar==0?bmp_OCar_BearDrive:bmp_OCar_PandaDrive);
			iv_letterPassed.setImageBitmap(currentOCar==0?bmp_OCar_BearDrive:bmp_OCar_PandaDrive);
			playWrong();
		}
		else if(list_numbers_fruits_random.get(currentLetter-1)>=Constants.number_start_bomb
				&& list_numbers_fruits_random.get(currentLetter-1)!=Constants.number_fuel)
		{
			// Entries from number_start_bomb up, except fuel, explode; only number_bomb also marks
			// isBomb, so the item turns into the burst bomb image below.
			if(list_numbers_fruits_random.get(currentLetter-1) == Constants.number_bomb)
				isBomb=true;
			else
				isBomb=false;
			playWrong();
			type_effect=TYPE_EXPLODE;
		}
		else if(list_numbers_fruits_random.get(currentLetter-1)==Constants.number_fuel)
		{
			// Fuel sparkles and later adds one unit of fuel in checkForEnd.
			type_effect=TYPE_SPARKLE;
			playHit();
		}
		else 
		{
			// Any other entry earns points; step 1 makes the score rise advance every second tick.
			currentEffectStep=1;
			type_effect=TYPE_PLUS;
			playHit();
		}
		
		if(type_effect==TYPE_EXPLODE)
		{
			// The car is pushed away from the item's side. With width 1200 and a 200 px car, an
			// item left of the car's centred position gives +200, scaled by each step's progress.
			if(iv_letter.getX()<(screenWidth-bmp_car.get(0).getWidth())/2)
				car_effect_size=screenWidth/3-bmp_car.get(0).getWidth();
			else
			{
				car_effect_size=-screenWidth/3+bmp_car.get(0).getWidth();
			}
			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(iv_letter.getLayoutParams());
			rlp.setMargins((int)iv_letter.getX(), (int)(screenHeight*0.4f), 0, 0);
			iv_effect.setLayoutParams(rlp);
			iv_effect.setVisibility(View.VISIBLE);
			iv_effect.setAlpha(1f);
			iv_effect.setImageBitmap(bmp_explode.get(0));
			if(isBomb)
				iv_letter.setImageBitmap(bmp_bombExploded);
			handlerAnim.post(run_LetterHitMiss);
		}
		else if(type_effect==TYPE_SPARKLE)
		{
			// The sparkle is centred on the item horizontally and placed 40% down the screen, and
			// the item itself is hidden.
			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(iv_letter.getLayoutParams());
			rlp.setMargins((int)iv_letter.getX()-(bmp_effectFuel.get(0).getWidth()-iv_letter.getWidth())/2,
					(int)(screenHeight*0.4f), 0, 0);
			iv_effect.setLayoutParams(rlp);
			iv_effect.setVisibility(View.VISIBLE);
			iv_effect.setAlpha(1f);
			iv_effect.setImageBitmap(bmp_effectFuel.get(0));
			iv_letter.setVisibility(View.INVISIBLE);
			handlerAnim.post(run_LetterHitMiss);
		}
		else if(type_effect==TYPE_PLUS)
		{
			// The points image is centred horizontally, starts hidden and is shown by
			// setScoreEffect as it rises.
			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(iv_letter.getLayoutParams());
			rlp.setMargins((screenWidth-bmp_point5.getWidth())/2,
					(int)(screenHeight*0.5f), 0, 0);
			iv_effect.setLayoutParams(rlp);
			iv_effect.setVisibility(View.INVISIBLE);
			iv_effect.setAlpha(1f);
			iv_effect.setImageBitmap(bmp_point10);
			iv_letter.setVisibility(View.INVISIBLE);
			handlerAnim.post(run_LetterScoreEffect);
		}
	}
	
	/**
	 * Latch for the current item's hit test; startLetter clears it and setStatus sets it on a hit
	 * or at the PASS1 to PASS hand-off.
	 */
	boolean isChecked;
	

	
	/**
	 * A hit means the centre of the item view lies inside the widened car box; the item's scale
	 * does not enter the test.
	 */
	private boolean checkLetter()
	{
		return rect_CarPos.contains(
				(int)iv_letter.getX()+iv_letter.getWidth()/2, 
				(int)iv_letter.getY()+iv_letter.getHeight()/2);
	}
	
	/**
	 * Called once per item after it has passed. It settles the pending effect, advances the level
	 * bar, and after LEVEL_FULL_COUNT items moves to the next level; explosions that empty the
	 * tank, or completing the last level, end the race.
	 */
	private void checkForEnd()
	{
		currentProgress++;
		if(type_effect!=TYPE_NOEFFECT)
		{
			if(type_effect==TYPE_EXPLODE)
			{
				// Each explosion costs one unit of fuel; reaching 0 ends the race as lost before
				// the gauge or level bar change.
				currentFuel--;
				if(currentFuel<=0)
				{
					endGame(false);
					return;
				}
				iv_fuelmeter_filled.setImageBitmap(list_bmp_fuelmeter.get(currentFuel-1));
				type_effect=TYPE_NOEFFECT;
			}
			else if(type_effect==TYPE_PLUS)
			{
				// Each point item adds 10 to the score, whatever image the rise effect showed.
				currentScore+=10;
				tv_score.setText(""+currentScore);
			}
			else if(type_effect==TYPE_SPARKLE)
			{
				// Fuel is capped at FUEL_FULL_COUNT, and the gauge crop is currentFuel-1.
				currentFuel++;
				if(currentFuel>=Constants.FUEL_FULL_COUNT)
					currentFuel=Constants.FUEL_FULL_COUNT;
				iv_fuelmeter_filled.setImageBitmap(list_bmp_fuelmeter.get(currentFuel-1));
			}
		}
		type_effect=TYPE_NOEFFECT;
		// LEVEL_FULL_COUNT is both the number of items per level and the number of levels;
		// reaching it in levels ends the race as won.
		if(currentProgress>=Constants.LEVEL_FULL_COUNT)
		{
			currentLevel++;
			if(currentLevel>=Constants.LEVEL_FULL_COUNT)
			{
				endGame(true);
				return;
			}
			iv_level.setImageBitmap(list_bmp_level.get(currentLevel));
			if(list_numbers_fruits_random!=null)
				list_numbers_fruits_random.clear();
			// The new level's deck holds fruit indices only, and distance and the road intro
			// restart from 0.
			list_numbers_fruits_random=new ArrayList<Integer>();
			for(int i=0;i<Constants.list_id_fruits.length;i++)
			{
				list_numbers_fruits_random.add(i);
			}
			Collections.shuffle(list_numbers_fruits_random);
			
			currentProgress=0;currentLetter=0;
			currentTravelled=0;lastTravelled=0;lastTreeTravelled=0;
			// Each level shortens an item's stretch by 125, so items come faster: 1000 becomes 875
			// and then 750.
			currentLetterDuration-=125;
			roadState=STATE_ROAD_INIT;
		}
		// The bar shows currentProgress eighths.
		iv_levelmeterfilled.setImageBitmap(list_bmp_levelmeter.get(currentProgress));
	}
	
	
	
	
	/**
	 * True while a pair of trees is moving; startTree sets it and runTree clears it when the pair
	 * has finished.
	 */
	boolean treeStarted;
	private void runTree()
	{if(treeStarted)
	{
	
		// Progress is distance since the pair started over DURATION_ANIM_TREE. With 400 and 200
		// travelled, f is 0.5, the squared interpolation gives 0.25, and the trees are drawn at
		// 0.5 scale; at 1 they are hidden.
		float f=(currentTravelled*1f-lastTreeTravelled)/Constants.DURATION_ANIM_TREE;
		if(f<1)
		{
			f=interp_tree.getInterpolation(f);
			iv_tree1.setX(initialPosTreeX1-targetPosTreeX1*f);
			iv_tree2.setX(initialPosTreeX2+targetPosTreeX2*f);
			iv_tree1.setScaleX(0.25f+f);
			iv_tree1.setScaleY(0.25f+f);
			iv_tree2.setScaleX(0.25f+f);
			iv_tree2.setScaleY(0.25f+f);
		}
		else
		{
			treeStarted=false;
			iv_tree1.setVisibility(View.INVISIBLE);
			iv_tree2.setVisibility(View.INVISIBLE);
		}
	}	
	}
	
	/**
	 * Puts both trees back at their start points at quarter scale; runTree moves them from the
	 * next tick on.
	 */
	private void startTree()
	{
		iv_tree1.setVisibility(View.VISIBLE);
		iv_tree2.setVisibility(View.VISIBLE);
		iv_tree1.setImageBitmap(bmp_tree);
		iv_tree2.setImageBitmap(bmp_tree);
		iv_tree1.setScaleX(0.25f);
		iv_tree1.setScaleY(0.25f);
		iv_tree2.setScaleX(0.25f);
		iv_tree2.setScaleY(0.25f);
		iv_tree1.setY(initialPosTreeY);
		iv_tree2.setY(initialPosTreeY);
		iv_tree1.setX(initialPosTreeX1);
		iv_tree2.setX(initialPosTreeX2);
		treeStarted=true;
	}
	
	/**
	 * Deals the next item: picks its image, start point and path, then sets APPEAR so setStatus
	 * begins moving it.
	 */
	private void startLetter()
	{
		isBomb=false;
		playLetter();
		iv_letter.setVisibility(View.VISIBLE);
		iv_letter.setImageBitmap(bmp_letter);
		iv_letter.setScaleX(0.4f);
		iv_letter.setScaleY(0.4f);
		// At the end of the deck the count restarts at 0 with distance just past the first
		// boundary (d+10), so after the caller's increment the new item is already 1% into its
		// stretch; the reshuffled deck holds fruit indices only.
		if(currentLetter>=Constants.list_id_fruits.length-1)
		{
			currentLetter=0;
			currentTravelled=currentLetterDuration*(currentLetter+1)+10;
			
			lastTravelled=0;lastTreeTravelled=0;
			if(list_numbers_fruits_random!=null)
				list_numbers_fruits_random.clear();
			list_numbers_fruits_random=new ArrayList<Integer>();
			for(int i=0;i<Constants.list_id_fruits.length;i++)
			{
				list_numbers_fruits_random.add(i);
			}
			Collections.shuffle(list_numbers_fruits_random);
		
		}
		
		// roughly one item in ten is an oncoming car instead of a fruit
		if(rnd.nextInt(Constants.OTHER_CAR_FREQUENCY_FACTOR)==2)
		{
			// Oncoming cars alternate between the two drivers on each appearance.
			isLetterACar=true;
			if(currentOCar==0)
				currentOCar=1;
			else
				currentOCar=0;
			iv_letter.setImageBitmap(currentOCar==0?bmp_OCar_BearDrive:bmp_OCar_PandaDrive);
			iv_letterPassed.setImageBitmap(currentOCar==0?bmp_OCar_BearDrive:bmp_OCar_PandaDrive);
		}
		else
		{
			isLetterACar=false;
			// Each dealt item is decoded again from resources at the base scale, replacing
			// bmp_letter.
			bmp_letter=ImageUtility.decodeBitmap(getResources(), Constants.list_id_fruits[list_numbers_fruits_random.get(currentLetter)], factor_image);
			iv_letter.setImageBitmap(bmp_letter);
			if(list_numbers_fruits_random.get(currentLetter) == Constants.number_bomb)
			{
				isBomb=true;
				iv_letterPassed.setImageBitmap(bmp_bombExploded);
			}
			else
			{
				iv_letterPassed.setImageBitmap(bmp_letter);
			}
		}
		if(!isLetterACar){
		// The target x is random, between -20% and +89% of the screen width (-200..890 at width
		// 1000). The start point is offset from the centre by a tenth of the distance toward the
		// target side. The line after the branches turns the target into a delta.
		targetPosLetterX=(int)(rnd.nextInt(110)*1f/100f*screenWidth-screenWidth*0.2f);
		// With width 1000, a 100 px item and target x 100, the start is 450 - (-100+500-50)/10 =
		// 415, and the later subtraction gives a delta of -315.
		if(targetPosLetterX<(screenWidth/2-bmp_letter.getWidth()/2))
			initialPosLetterX=screenWidth/2-bmp_letter.getWidth()/2-(-targetPosLetterX+screenWidth/2-iv_letter.getWidth()/2)/10;
		else
			initialPosLetterX=screenWidth/2-iv_letter.getWidth()/2+(targetPosLetterX-screenWidth/2-iv_letter.getWidth()/2)/10;
		// The item starts centred vertically and its path ends with its bottom at the screen
		// bottom; height 600 and a 100 px item give a start at 250 and a delta of 250.
		initialPosLetterY=screenHeight/2-bmp_letter.getHeight()/2;
		targetPosLetterY=screenHeight-bmp_letter.getHeight()-initialPosLetterY;
		}
		else
		{
			initialPosLetterX=screenWidth/2-iv_letter.getWidth()/2;
			initialPosLetterY=screenHeight/2-bmp_OCar_BearDrive.getHeight()/2;
			// An oncoming car goes straight down the middle. Its target equals its start, so the x
			// delta after the branches is 0.
			targetPosLetterX=initialPosLetterX;
			targetPosLetterY=screenHeight-bmp_OCar_BearDrive.getHeight()-initialPosLetterY;
		}
		iv_letter.setY(initialPosLetterY);
		iv_letter.setX(initialPosLetterX);
		targetPosLetterX-=initialPosLetterX;
		
		// Clears the hit latch and marks the item as appearing, which also stops setStatus from
		// dealing another until this one is gone.
		isChecked=false;
		status_letter=STATE_LETTER_APPEAR;
	}
	
	/**
	 * Returns a point that moves from the end of the item's path, raised by a quarter of the
	 * screen height, back toward its start as the overshooting interpolation runs from 0 to 1.
	 */
	private Point getInterpolatedPoint(float interTime)
	{
		float interpolation = interp_letterHit.getInterpolation(interTime);
		return new Point((int)(initialPosLetterX+targetPosLetterX + (-targetPosLetterX * interpolation)),
				  (int)(initialPosLetterY-screenHeight*0.25f+targetPosLetterY - (targetPosLetterY * interpolation)));
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning false while input is off leaves the event unconsumed; during an explosion
		// touches are consumed but ignored.
		if(!isTouchOn)
		return false;
		if(type_effect==TYPE_EXPLODE)
			return true;
		if(v.getId()==R.id.iv_road)
		{
			isTouched=true;
		
		
			if(currentSpeed>=SPEED_FULL)
				currentSpeed=SPEED_FULL;
			// Touch steers only when tilt is off and the race is not paused; otherwise the touch
			// still counts for speed.
			if(!isTiltOn && !isPaused)
			{
				setCarParams(event.getX());
			}
		}
		
		return true;
	}
	

	/**
	 * Registers the listener for both the accelerometer and the magnetic field sensor at the
	 * normal rate.
	 */
	public void setListeners(SensorManager sensorManager,SensorEventListener mEventListener)
	{
		sensorManager.registerListener(mEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(mEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	
	/**
	 * Maps a tilt reading to a car centre. The offset from the calibrated level, scaled by
	 * FACTOR_GRAVITY_SENSOR, maps -9.8 to the left edge and 9.8 to the right; with width 1000, 4.9
	 * gives 750. Only the low end is clamped here, and setCarParams keeps the car on screen.
	 */
	public void updateValues(float x)
	{
		if(isTouchOn && type_effect!=TYPE_EXPLODE)
		{
			float f=(x - sensor_initial)*Constants.FACTOR_GRAVITY_SENSOR;
			if(f<-9.8){f=-9.8f;}
			setCarParams((screenWidth/2)+(f/9.8f)*(screenWidth/2));
		}
	}
	
	/**
	 * Takes the wanted centre x of the car, clamps the car to the screen and moves the hit box
	 * with it. With width 1000 and a 200 px car, x 50 puts the car at 0 and x 990 puts it at 800.
	 */
	private void setCarParams(float x)
	{
		
		if(x < ((iv_car.getWidth()/2)))
		{
			x=(iv_car.getWidth()/2);
		}
		x=x-(iv_car.getWidth()/2);
		if(x > (screenWidth - iv_car.getWidth()))
		{
			x=(screenWidth - iv_car.getWidth());
		}
		iv_car.setX(x);
		// The box spans the car's width plus the tolerance on each side; its top is derived from
		// the screen height and the car's y, and its bottom lies below the screen.
		rect_CarPos.set(
				(int)(x-rect_Tolerance), 
				(int)(screenHeight-iv_car.getY()-rect_Tolerance), 
				(int)(iv_car.getWidth()+x+rect_Tolerance), 
				screenHeight+rect_Tolerance);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			// Home opens the menu and shows an interstitial; close, shown only after the race has
			// ended, opens the menu alone.
			case R.id.iv_home:
				((MainActivity)getActivity()).startMenu();
				((MainActivity)getActivity()).displayInterstitial();
				break;
			case R.id.iv_close:
				((MainActivity)getActivity()).startMenu();
				break;
			case R.id.iv_pause:
				pauseGame();
				break;
		}
	}
	
	
	/**
	 * Restores visuals for a resumed game. Unlike startGame, the item path uses
	 * AccelerateInterpolator, and score, fuel, level, item stretch and item list are taken from
	 * the bundle rather than reset.
	 */
	public void initGame(Bundle saved)
	{
		
		if(bmp_car!=null && bmp_car.size() > 0 && !bmp_car.get(0).isRecycled())
			iv_car.setImageBitmap(bmp_car.get(0));
		
		
		if(bmp_home!=null && !bmp_home.isRecycled())
			iv_home.setImageBitmap(bmp_home);
		RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp5.setMargins(0, (int)(screenHeight*Constants.POS_LETTER_TOP_FACTOR), 0, 0);
		iv_letter.setLayoutParams(lp5);
		iv_letter.setVisibility(View.INVISIBLE);
		iv_tree1.setImageBitmap(bmp_tree);
		iv_tree2.setImageBitmap(bmp_tree);
		iv_tree1.setVisibility(View.INVISIBLE);
		iv_tree2.setVisibility(View.INVISIBLE);
		status_letter=STATE_LETTER_INVISIBLE;
		rect_Tolerance=iv_car.getWidth()/3;
		interp_letterHit=new OvershootInterpolator();
		interp_letter=new AccelerateInterpolator(1f);
		interp_tree=new AccelerateInterpolator();
		interp_car=new AccelerateInterpolator(1.5f);
		interp_pass=new AccelerateInterpolator(2f);
		// Counters come from the keys saveIntoBundle writes into "mainbundle".
		currentFuel=saved.getInt("currentfuel");
		currentScore=saved.getInt("currentscore");
		currentLevel=saved.getInt("currentlevel");
		currentProgress=saved.getInt("currentprogress");
		currentLetterDuration=saved.getInt("currentletterduration");
		// null when saved before play, where startGame deals a new list
		list_numbers_fruits_random=saved.getIntegerArrayList("fruits");
		
		if(isTiltOn)
		{
			agu=new AndroidGravityUpdate((SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE),(MainActivity)getActivity());
		}
		isTouched=false;
		factorSlowDown=0;
		isScreenOn=true;
		treeStarted=false;
		lastTreeTravelled=0;
		initialPosTreeY=screenHeight/2-bmp_tree.getHeight()/2;
		targetPosTreeY=screenHeight-bmp_tree.getHeight()-initialPosTreeY;
		initialPosTreeX1=(int)(screenWidth*0.4f-bmp_tree.getWidth()/2);
		initialPosTreeX2=(int)(screenWidth*0.6f-(bmp_tree.getWidth()/2));
		targetPosTreeX1=initialPosTreeX1+bmp_tree.getWidth();
		targetPosTreeX2=screenWidth-initialPosTreeX2;
		
		anim_cloud1_repeat=new TranslateAnimation(0,screenWidth+bmp_cloud1.getWidth(),0,0);
		anim_cloud2_repeat=new TranslateAnimation(0,screenWidth+bmp_cloud2.getWidth(),0,0);
		
		iv_cloud1.setX(-bmp_cloud1.getWidth());
		iv_cloud1.setY((int)(screenHeight*(Constants.RANGE_CLOUD_YRANGE_MAX-Constants.RANGE_CLOUD_YRANGE_MIN)*rnd.nextFloat())+(int)(screenHeight*Constants.RANGE_CLOUD_YRANGE_MIN));
		
		
		iv_cloud2.setX(-bmp_cloud2.getWidth());
		iv_cloud2.setY((int)(screenHeight*(Constants.RANGE_CLOUD_YRANGE_MAX-Constants.RANGE_CLOUD_YRANGE_MIN)*rnd.nextFloat())+(int)(screenHeight*Constants.RANGE_CLOUD_YRANGE_MIN));
		
		iv_cloud1.setImageBitmap(bmp_cloud1);
		iv_cloud2.setImageBitmap(bmp_cloud2);
		anim_cloud1_repeat.setDuration(Constants.DURATION_ANIM_CLOUD);
		anim_cloud1_repeat.setRepeatCount(-1);
		anim_cloud2_repeat.setDuration(Constants.DURATION_ANIM_CLOUD);
		anim_cloud2_repeat.setRepeatCount(-1);
		iv_cloud1.startAnimation(anim_cloud1_repeat);
		handlerAnim.postDelayed(run_StartCloud,10000+rnd.nextInt(20000));
	}
	
	/**
	 * Only the game tick is stopped; the car frames, clouds and any running effect keep going.
	 * Tapping again posts the tick, and a resume saved while paused stays paused in startGame.
	 */
	private void pauseGame()
	{
		if(!isPaused)
		{
			handlerMain.removeCallbacks(run_Main);
			isPaused=true;
			iv_pause.setImageResource(R.drawable.play);
		}
		else
		{
			handlerMain.post(run_Main);
			isPaused=false;
			iv_pause.setImageResource(R.drawable.pause);
		}
	}
	
	private void playLetter()
	{
		
	}
	private void playCount(int step)
	{
		PlaySound.play(getActivity(), "countdown321");
	}
	private void playReadyGo()
	{
		PlaySound.play(getActivity(), "readygo");
	}
	private void playHit()
	{
		PlaySound.play(getActivity(), "numberhitscar");
	}
	/**
	 * A bad hit vibrates through MainActivity as well as playing the crash sound.
	 */
	private void playWrong()
	{
		((MainActivity)getActivity()).vibrate();
		PlaySound.play(getActivity(), "carcrash");
	}
	private void playLost()
	{
		PlaySound.play(getActivity(), "loserace");
	}
	private void playGameOverCheers()
	{
		PlaySound.play(getActivity(), "gameover1");
	}
	
	private void playGameOverMusic()
	{
		PlaySound.play(getActivity(), "winmusic");
	}
	/**
	 * Plays the background song in a loop when music is on.
	 */
	private void startMusic()
	{
		if(musicOn)
			PlaySound.playSong(getActivity(), "bg1", true);
	}
	private void pauseMusic()
	{
		PlaySound.pauseSong();
	}
	private void stopMusic()
	{
		PlaySound.stopSong();
	}
	private void stopWonMusic()
	{
		PlaySound.stop();
	}
	
	/**
	 * Starts the second cloud's endless slide; startGame and initGame post it 10 to 30 seconds
	 * after the first.
	 */
	Runnable run_StartCloud=new Runnable() 
	{
		@Override
		public void run() {
			iv_cloud2.startAnimation(anim_cloud2_repeat);
		}
	};
	
	
	Runnable run_LetterHitMiss=new Runnable() {
		
		@Override
		public void run() {
			setLetterHitMiss();
		}
	};
	
	Runnable run_LetterScoreEffect=new Runnable() {
		
		@Override
		public void run() {
			setScoreEffect();
		}
	};
	
	/**
	 * Alternates the two driving frames every INTERVAL_CAR_IMAGE while the car is moving. It posts
	 * itself even at speed 0, so the animation resumes as soon as speed rises; onStop and
	 * startEndAnimation remove it.
	 */
	Runnable run_Car=new Runnable() {
		
		@Override
		public void run() {
			if(currentSpeed>0)
			{
				if(!bmp_car.get(currentCarImg).isRecycled())
					iv_car.setImageBitmap(bmp_car.get(currentCarImg));
				currentCarImg++;
				if(currentCarImg > 1){
					currentCarImg=0;
				}
			}
			handlerAnim.postDelayed(run_Car, Constants.INTERVAL_CAR_IMAGE);
		}
	};
	/**
	 * The win and loss loops share currentCarImg with run_Car; the loss loop draws on iv_cry, so
	 * the car view keeps the back image set in startEndAnimation.
	 */
	Runnable run_WonCar=new Runnable() {
		
		@Override
		public void run() {
			if(currentSpeed>0)
			{
				if(!bmp_wonCar.get(currentCarImg).isRecycled())
					iv_car.setImageBitmap(bmp_wonCar.get(currentCarImg));
				currentCarImg++;
				if(currentCarImg > 1){
					currentCarImg=0;
				}
			}
			handlerAnim.postDelayed(run_WonCar, Constants.INTERVAL_CAR_IMAGE);
		}
	};
	Runnable run_LostCar=new Runnable() {
		
		@Override
		public void run() {
			if(currentSpeed>0)
			{
				if(!bmp_lostCar.get(currentCarImg).isRecycled())
					iv_cry.setImageBitmap(bmp_lostCar.get(currentCarImg));
				currentCarImg++;
				if(currentCarImg > 1){
					currentCarImg=0;
				}
			}
			handlerAnim.postDelayed(run_LostCar, Constants.INTERVAL_CAR_IMAGE);
		}
	};
	
	/**
	 * Steps the explosion or sparkle while the item is in PASS1 or PASS. It posts itself about
	 * once per FRAME_TIME, advancing a frame every currentEffectStep+1 ticks, and stops posting
	 * once the frames run out or the item has left those states.
	 */
	private void setLetterHitMiss()
	{
		long k=System.currentTimeMillis();
		if(status_letter==STATE_LETTER_PASS1 || status_letter==STATE_LETTER_PASS)
		{
			if(letterExplodeCount<bmp_explode.size() && type_effect!=TYPE_PLUS)
			{
				if(letterEffectCount>=currentEffectStep)
				{
					letterEffectCount=0;
					letterExplodeCount++;
					
					float f=letterExplodeCount*1f/(bmp_explode.size()*1f);
					// The counter advances twice per step, so with eight frames the effect shows
					// frames 0, 1, 3, 5 and 7 and finishes after four steps. Each step pushes the
					// car by car_effect_size times the accelerated progress and straightens it
					// from its tilt.
					if(type_effect==TYPE_EXPLODE)
					{
						f=interp_car.getInterpolation(f);
						iv_car.setX(iv_car.getX()+car_effect_size*f);
						// The hit box follows the car during the push, as setCarParams does for
						// steering.
						rect_CarPos.set((int)(iv_car.getX()-rect_Tolerance), 
								(int)(screenHeight-iv_car.getY()-rect_Tolerance), 
								(int)(iv_car.getX()+iv_car.getWidth()+rect_Tolerance), 
								screenHeight+rect_Tolerance);
						iv_car.setRotation(45f - 45f*f);
						iv_effect.setY(screenHeight*0.4f);
						iv_effect.setImageBitmap(bmp_explode.get(letterExplodeCount++));
					}
					else if(type_effect==TYPE_SPARKLE)
					{
						iv_effect.setY(screenHeight*0.4f);
						iv_effect.setImageBitmap(bmp_effectFuel.get(letterExplodeCount++));
					}
					else if(type_effect==TYPE_PLUS)
					{
						iv_effect.setY(screenHeight*0.6f - screenHeight*0.3f*f);
					}
				}
				else
					letterEffectCount++;
				
				handlerAnim.postDelayed(run_LetterHitMiss,Constants.FRAME_TIME-(System.currentTimeMillis()-k));
			}
			else
			{
				if(type_effect==TYPE_PLUS && letterExplodeCount < bmp_explode.size()*2)
				{
					if(letterEffectCount>=currentEffectStep)
					{
						letterEffectCount=0;
						letterExplodeCount++;
						
						float f=letterExplodeCount*1f/(bmp_explode.size()*2f);
						iv_effect.setY(screenHeight*0.5f - screenHeight*0.3f*f);
						iv_effect.setVisibility(View.VISIBLE);
					}
					else
					{
						letterEffectCount++;
					}
					
					handlerAnim.postDelayed(run_LetterHitMiss,Constants.FRAME_TIME-(System.currentTimeMillis()-k));
				}
				else
				{
					
					// When the effect ends the car is set upright and the effect view hidden; the
					// car stays where the push left it.
					iv_car.setRotation(0);
					iv_effect.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Raises the points image from half the screen height toward the top, advancing every
	 * currentEffectStep+1 ticks. It fades in the second half of its run: at progress 0.75 it sits
	 * at 0.2 of the height with alpha 0.5.
	 */
	private void setScoreEffect()
	{
		if(type_effect==TYPE_PLUS && letterExplodeCount < 480.00003f)
		{
			if(letterEffectCount>=currentEffectStep)
			{
				letterEffectCount=0;
				letterExplodeCount+=10;
				
				float f=letterExplodeCount*1f/480.00003f;
				iv_effect.setY(screenHeight*0.5f - screenHeight*0.4f*f);
				if(f>0.5f)
					iv_effect.setAlpha(1f-(2*(f-0.5f)));
				iv_effect.setVisibility(View.VISIBLE);
			}
			else
			{
				letterEffectCount++;
			}
			
			// Unlike the other effect loops this one waits a full FRAME_TIME, without subtracting
			// the time the step took.
			handlerAnim.postDelayed(run_LetterScoreEffect,Constants.FRAME_TIME);
		}
		else
		{
			iv_effect.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Writes race state into a nested bundle under "mainbundle" and returns the caller's bundle.
	 * CreateBitmaps.onPostExecute reads "gamestate" from it, initGame the score, fuel, level and
	 * deck, and startGame the road position.
	 */
	public Bundle saveIntoBundle(Bundle outState)
	{
		Bundle outState2=new Bundle();
		outState2.putInt("currentletter", currentLetter);
		outState2.putInt("currentroadimage", currentRoadImage);
		outState2.putInt("currentspeed", currentSpeed);
		outState2.putInt("currenttravelled", currentTravelled);
		outState2.putBoolean("istouchon", isTouchOn);
		outState2.putInt("lasttravelled", lastTravelled);
		outState2.putInt("targetposletterx", targetPosLetterX);
		outState2.putInt("targetposlettery", targetPosLetterY);
		outState2.putInt("initialposletterx", initialPosLetterX);
		outState2.putInt("initialposlettery", initialPosLetterY);
		outState2.putInt("status_letter", status_letter);
		outState2.putInt("letterlastpassed", letterLastPassed);
		outState2.putInt("letterexplodecount", letterExplodeCount);
		
		outState2.putInt("rect_carposl", rect_CarPos.left);
		outState2.putInt("rect_carposr", rect_CarPos.right);
		outState2.putInt("rect_carpost", rect_CarPos.top);
		outState2.putInt("rect_carposb", rect_CarPos.bottom);
		outState2.putBoolean("isscreenon", isScreenOn);
		outState2.putInt("gamestate",gameState);
		// The road phase is stored only while the road is in its intro, so readers get the default
		// for any other phase.
		if(roadState==STATE_ROAD_INIT)
			outState2.putInt("roadstate",STATE_ROAD_INIT);
		outState2.putBoolean("istouched", isTouched);
		outState2.putInt("factorslowdown", factorSlowDown);
		outState2.putInt("counterinitial", counterInitial);
		outState2.putInt("currentfuel", currentFuel);
		outState2.putInt("currentscore", currentScore);
		outState2.putInt("currentlevel", currentLevel);
		outState2.putInt("currentprogress", currentProgress);
		outState2.putInt("currentletterduration", currentLetterDuration);
		// The deck is created as an ArrayList in this class, so the cast holds; it is null if no
		// race has started.
		outState2.putIntegerArrayList("fruits", (ArrayList<Integer>)list_numbers_fruits_random);
		outState.putBundle("mainbundle", outState2);
		return outState;
	}
	
	
	/**
	 * Reads keys from the bundle given, expecting the inner bundle's keys at its top level; each
	 * value defaults to the field's current value, so a missing key leaves that field unchanged.
	 */
	public void readFromBundle(Bundle outState)
	{
		currentLetter=outState.getInt("currentletter",currentLetter);
		currentRoadImage=outState.getInt("currentroadimage",currentRoadImage);
		currentSpeed=outState.getInt("currentspeed",currentSpeed);
		currentTravelled=outState.getInt("currenttravelled",currentTravelled);
		isTouchOn=outState.getBoolean("istouchon",isTouchOn);
		lastTravelled=outState.getInt("lasttravelled",lastTravelled);
		targetPosLetterX=outState.getInt("targetposletterx",targetPosLetterX);
		targetPosLetterY=outState.getInt("targetposlettery",targetPosLetterY);
		initialPosLetterX=outState.getInt("initialposletterx",initialPosLetterX);
		initialPosLetterY=outState.getInt("initialposlettery",initialPosLetterY);
		status_letter=outState.getInt("status_letter",status_letter);
		letterLastPassed=outState.getInt("letterlastpassed",letterLastPassed);
		letterExplodeCount=outState.getInt("letterexplodecount",letterExplodeCount);
		// The hit box is rebuilt as a new Rect, with each side defaulting to the current box.
		rect_CarPos=new Rect(
				outState.getInt("rect_carposl",rect_CarPos.left),
				outState.getInt("rect_carpost",rect_CarPos.top),
				outState.getInt("rect_carposr",rect_CarPos.right),
				outState.getInt("rect_carposb",rect_CarPos.bottom));
		isScreenOn=outState.getBoolean("isscreenon",isScreenOn);
		gameState=outState.getInt("gamestate",gameState);
		roadState=outState.getInt("roadstate",roadState);
		isTouched=outState.getBoolean("istouched",isTouched);
		factorSlowDown=outState.getInt("factorslowdown",factorSlowDown);
		counterInitial=outState.getInt("counterinitial",counterInitial);
	}
	
}
