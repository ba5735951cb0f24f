/*
 * Holds the app-wide constants that the game screens read: screen-mode codes, car choices,
 * SharedPreferences file and key names, tag strings, Bundle keys, and sizing, timing and count
 * values. Most fields are static final, but count_rain_items, number_fuel, number_bomb,
 * number_start_bomb and list_id_fruits are plain static fields, so any code can change them at run
 * time and every reader sees the change.
 */
package com.dalranor.cartonly;

public class Constants {

	/**
	 * Mode codes passed to MainActivity.changeMode; the menu passes MODE_RACE for both game
	 * buttons and MODE_CALIBER for the btn_caliber button.
	 */
	public static final int MODE_RACE = 100;
	public static final int MODE_MENU = 102;
	public static final int MODE_RACEOVER = 103;
	public static final int MODE_CALIBER = 104;

	/**
	 * Stored in MainActivity.driver by the two game buttons on the menu.
	 */
	public static final int CAR_KOALA = 0;
	public static final int CAR_BABY = 1;
	/**
	 * SharedPreferences file name; Fragment_Caliber opens it in private mode and writes its float
	 * under PREFKEY_CALIBER.
	 */
	public static final String PREF_NAME = "sharedpreferrence";
	public static final String PREFKEY_TILT = "istilton";
	public static final String PREFKEY_MUSIC = "prefmusic";
	public static final String PREFKEY_CALIBER = "caliberation";
	public static final String PREFKEY_CASE = "upperorlower";
	public static final String PREFKEY_HIGHSCORE = "highscore";
	public static final String PREFKEY_SOUND = "prefsound";


	public static final String TAG_MENU = "tagmenu";
	public static final String TAG_CALIBER = "tagcaliber";
	public static final String TAG_RACE = "tagrace";
	public static final String TAG_RACEOVER = "tagraceover";
	public static final int DEFAULT_STEP_EFFECT = 5;
	public static final int DEFAULT_FUEL_COUNT = 4;
	public static final int FUEL_FULL_COUNT = 8;
	public static final int LEVEL_FULL_COUNT = 8;

	public static final float LETTER_SIZE_FACTOR = 0.1F;
	public static final float POS_LETTER_TOP_FACTOR = 0.25F;
	public static final float DURATION_LETTER_EXPLODE = 0.34F;
	public static final float DURATION_LETTER_EXPLODE1 = 0.2F;
	public static final int COUNT_SPEED_SLOWDOWN = 10;
	public static final float DURATION_LETTER_ANIMATION = 0.3F;

	public static final String BUNDLE_MODE = "mode";


	public static final int DURATION_WAIT_TREE = 3000;
	public static final float TREE_SIZE_FACTOR = 0.15F;
	public static final float DURATION_ANIM_TREE = 2800F;
	public static final float POS_LABEL_FUEL_Y = 0.6f;
	public static final float POS_FUEL_Y = 0.3f;
	public static final float MARGIN_BOTTOM_CAR = 0.12F;
	public static final float DURATION_SCORE_EFFECT = 0.6F;
	public static final int FUEL_CAN_FACTOR = 2;
	public static int count_rain_items=50;
	public static final float MARGIN_LABEL_FUEL = 0.05f;

	/**
	 * Bundle keys for the screen size; both fragments read KEY_SWIDTH and KEY_SHEIGHT from
	 * getArguments() in onCreate, so the caller must put both ints into the arguments before the
	 * fragment is created.
	 */
	public static final String KEY_SHEIGHT = "height";
	public static final String KEY_SWIDTH = "width";
	public static final String KEY_ADHEIGHT = "adheight";
	public static final String KEY_LIST = "listofscore";

	public static final float RANGE_CLOUD_YRANGE_MIN = 0.1F;
	public static final float RANGE_CLOUD_YRANGE_MAX = 0.3F;
	public static final int DURATION_ANIM_CLOUD = 40000;
	public static final int INTERVAL_WAIT_INITIAL = 1000;
	public static final int INTERVAL_WAIT_ANIM_COUNT = 1000;
	public static final int INTERVAL_RAIN_MIN_DURATION = 2000;
	public static final int INTERVAL_RAIN_MAX_DURATION = 8000;
	public static final float FACTOR_GRAVITY_SENSOR = 2.0F;
	public static final int STEP_TO_CHECK = 40;
	/**
	 * These are fractions of a screen side. For example, Fragment_Caliber multiplies
	 * HOME_MUSIC_MARGIN by its shorter side, so a 720-pixel side gives an 18-pixel margin.
	 */
	public static final float HOME_MUSIC_SIZE_FACTOR = 0.025f;
	public static final float HOME_MUSIC_MARGIN = 0.025f;

	public static final int OTHER_CAR_FREQUENCY_FACTOR = 10;
	public static final int INTERVAL_CAR_IMAGE = 600;

	public static final int DURATION_WAIT_LETTER_MIN = 800;
	public static final int DURATION_WAIT_LETTER_MAX = 1800;

	public static final int FRAME_TIME = 1;



	public static final String AD_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
	public static final String AD_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Not final. Their values match positions in list_id_fruits: 7 holds R.drawable.bin, 8 holds
	 * R.drawable.bomb and 9 holds R.drawable.canred.
	 */
	public static int number_fuel = 9;
	public static int number_bomb=8;
	public static int number_start_bomb=7;

	/**
	 * Fifteen drawable ids in a fixed order, with the seven fruit images at indices 0 to 6
	 * followed by eight other images. Reordering or inserting entries changes which image each of
	 * the number_ values above lines up with.
	 */
	public static int [] list_id_fruits = new int[]{R.drawable.fruit1, R.drawable.fruit2, R.drawable.fruit3, R.drawable.fruit4, R.drawable.fruit5, R.drawable.fruit6, R.drawable.fruit7, R.drawable.bin, R.drawable.bomb, R.drawable.canred, R.drawable.dirt, R.drawable.explosives, R.drawable.roadblock, R.drawable.rocks, R.drawable.sticks} ;
}
