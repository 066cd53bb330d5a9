package brivedor.heli_one;

import android.graphics.Color;

import brivedor.heli_one.app.MainActivityBase;

import java.util.TreeMap;

public class Config
{	
	public final static String AUTO_COLL_PREVENTION_PREF_KEY = "auto_coll_prevention";
	public final static String CONTROL_TILT_SENSI_HORZ_PREF_KEY = "control_tilt_sensi_horz";
	public final static String CONTROL_TILT_SENSI_VERT_PREF_KEY = "control_tilt_sensi_vert";
	public final static String CONTROL_TILT_DEADZONE_VERT_PREF_KEY = "control_tilt_deadzone_vert";
	public final static String CONTROL_TILT_DEADZONE_HORZ_PREF_KEY = "control_tilt_deadzone_horz";
	public final static String CONTROL_TILT_TURN_BY_BUTTON_PREF_KEY = "control_tilt_turn_by_button";
	public final static String CONTROL_MOVE_FEEDBACK_ENABLE_PREF_KEY = "control_move_feedback_enabled";
	public final static String CONTROL_MOVE_FEEDBACK_BRIGHTNESS_PREF_KEY = "control_move_feedback_brightness";
	public final static String ENABLE_CONTROL_TILT_PREF_KEY = "control_tilt_enabled";
	public final static String ENABLE_CONTROL_MOVE_BUTTON_PREF_KEY = "control_move_button_enabled";
	public final static String CONTROL_BUTTONS_VERT_POS_PREF_KEY = "control_buttons_vert_pos";
	public final static String CONTROL_BUTTONS_BRIGHTNESS_PREF_KEY = "control_buttons_brightness";
	public final static String CONTROL_BUTTONS_ADDITIONAL_MARGIN_PREF_KEY = "control_buttons_additional_margin";
	public final static String TILT_SENSOR_CENTER_VALUE = "control_tilt_center_value";	
	public final static String CAMERA_ALWAYS_SHOWS_GROUND_PREF_KEY = "camera_always_show_ground";
	public final static String COLOR_GLOBAL_MUL_PREF_KEY = "color_global_mul";
	public final static String SOUND_VOLUME_MUL_PREF_KEY = "sound_volume";
	public final static String SOUND_MUTE_PREF_KEY = "sound_mute";
	public final static String NUM_PLAY_PREF_KEY = "num_total_play";
	public final static String SHOW_FPS_PREF_KEY = "show_fps";
	
	/////////////////////////////////////////////////////////////////////////
	public final static boolean ALLY_HELI_CHEAT = false;
	/////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////////
	public final static boolean UNLOCK_ALL_MISSIONS = false;
	/////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////////
	public final static boolean ENABLE_LOGGING_INFO = false;
	////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////////
	public final static boolean ENABLE_DEBUGGING_KEYS = false;
	/////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////
	public final static boolean FORCE_GOOD_FRAME_RATE = false;
	/////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////////
	public static boolean SHOW_LORD = true;
	public static long KOREA_RATING_MIN_VIEW_MSEC = 0 * 60 * 1000;
	/////////////////////////////////////////////////////////////////////////
	public static boolean SHOW_ADMOB = false;
	public static boolean SHOW_SAMSUNG_AD = true;

	/////////////////////////////////////////////////////////////////////////
	// do not edit these
	public final static boolean __debuggable = false;
	private final static boolean LOG_CONFIG_DEBUG_INFO = false;

	private static Config instance = null;
	public static Config getSingleton()
	{
		if(instance == null)
			instance = new Config();
		return instance;
	}

	public Config()
	{
		configOptionsMap_ = new ConfigOptionsMap();
		// without stored preferences only a few defaults are set
		if(MainActivityBase.sharedPreferences_ == null)
		{
			configOptionsMap_.put(SHOW_FPS_PREF_KEY, new ConfigOptionItem(false));
			configOptionsMap_.put(COLOR_GLOBAL_MUL_PREF_KEY, new ConfigOptionItem(0.100f));
			configOptionsMap_.put(ENABLE_CONTROL_TILT_PREF_KEY, new ConfigOptionItem(true));
		}
		else
		{
			configOptionsMap_.put(COLOR_GLOBAL_MUL_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(COLOR_GLOBAL_MUL_PREF_KEY, 1.6f)));
			configOptionsMap_.put(SOUND_VOLUME_MUL_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(SOUND_VOLUME_MUL_PREF_KEY, 0.5f)));
			configOptionsMap_.put(SOUND_MUTE_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getBoolean(SOUND_MUTE_PREF_KEY, false)));
			configOptionsMap_.put(ENABLE_CONTROL_TILT_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getBoolean(ENABLE_CONTROL_TILT_PREF_KEY, true)));
			configOptionsMap_.put(TILT_SENSOR_CENTER_VALUE, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(TILT_SENSOR_CENTER_VALUE, Float.NaN)));
			configOptionsMap_.put(CONTROL_TILT_SENSI_HORZ_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(CONTROL_TILT_SENSI_HORZ_PREF_KEY, 0.30f)));
			configOptionsMap_.put(CONTROL_TILT_DEADZONE_HORZ_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(CONTROL_TILT_DEADZONE_HORZ_PREF_KEY, 0.5f)));
			configOptionsMap_.put(CONTROL_TILT_SENSI_VERT_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(CONTROL_TILT_SENSI_VERT_PREF_KEY, 0.30f)));
			configOptionsMap_.put(CONTROL_TILT_DEADZONE_VERT_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(CONTROL_TILT_DEADZONE_VERT_PREF_KEY, 0.5f)));
			configOptionsMap_.put(CONTROL_TILT_TURN_BY_BUTTON_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getBoolean(CONTROL_TILT_TURN_BY_BUTTON_PREF_KEY, false)));
			configOptionsMap_.put(CONTROL_BUTTONS_VERT_POS_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(CONTROL_BUTTONS_VERT_POS_PREF_KEY, 0.20f)));			
			configOptionsMap_.put(CONTROL_BUTTONS_BRIGHTNESS_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(CONTROL_BUTTONS_BRIGHTNESS_PREF_KEY, 0.9f)));
			configOptionsMap_.put(CONTROL_BUTTONS_ADDITIONAL_MARGIN_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(CONTROL_BUTTONS_ADDITIONAL_MARGIN_PREF_KEY, 0.0f)));			
			configOptionsMap_.put(ENABLE_CONTROL_MOVE_BUTTON_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getBoolean(ENABLE_CONTROL_MOVE_BUTTON_PREF_KEY, false)));			
			configOptionsMap_.put(CAMERA_ALWAYS_SHOWS_GROUND_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getBoolean(CAMERA_ALWAYS_SHOWS_GROUND_PREF_KEY, false)));
			configOptionsMap_.put(SHOW_FPS_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getBoolean(SHOW_FPS_PREF_KEY, false)));
			configOptionsMap_.put(CONTROL_MOVE_FEEDBACK_ENABLE_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getBoolean(CONTROL_MOVE_FEEDBACK_ENABLE_PREF_KEY, true)));
			configOptionsMap_.put(CONTROL_MOVE_FEEDBACK_BRIGHTNESS_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getFloat(CONTROL_MOVE_FEEDBACK_BRIGHTNESS_PREF_KEY, (controlMoveFeedbackBrightnessMin_ + controlMoveFeedbackBrightnessMax_) / 2.0f)));
			configOptionsMap_.put(AUTO_COLL_PREVENTION_PREF_KEY, new ConfigOptionItem(MainActivityBase.sharedPreferences_.getBoolean(AUTO_COLL_PREVENTION_PREF_KEY, false)));
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	public enum ConfigOptionItemType
	{
		BOOLEAN,
		INT,
		FLOAT
	}

	public class ConfigOptionItem
	{
		private ConfigOptionItemType type_;
		private boolean valueBoolean;
		private int valueInt;
		private float valueFloat;
		
		public boolean getBooleanValue()
		{
			if(type_ != ConfigOptionItemType.BOOLEAN)
				throw new RuntimeException("getBooleanValue but type is " + type_.toString());
			return valueBoolean;
		}
		
		public int getIntValue()
		{
			if(type_ != ConfigOptionItemType.INT)
				throw new RuntimeException("getIntValue but type is " + type_.toString());
			return valueInt;
		}
		public float getFloatValue()
		{
			if(type_ != ConfigOptionItemType.FLOAT)
				throw new RuntimeException("getFloatValue but type is " + type_.toString());
			return valueFloat;
		}
		
		public ConfigOptionItem(boolean valBoolean)
		{
			type_ = ConfigOptionItemType.BOOLEAN;
			valueBoolean = valBoolean;
		}
		public ConfigOptionItem(int valInt)
		{
			type_ = ConfigOptionItemType.INT;
			valueInt = valInt; 
		}
		public ConfigOptionItem(float valFloat)
		{
			type_ = ConfigOptionItemType.FLOAT;
			valueFloat = valFloat; 
		}
	}

	public class ConfigOptionsMap extends TreeMap<String,ConfigOptionItem>
	{		private static final long serialVersionUID = 1L;	}
	private ConfigOptionsMap configOptionsMap_ = null;
	
	public boolean getOptionsItemBoolean(String key)
	{
		ConfigOptionItem oi = configOptionsMap_.get(key);
		if(oi.type_ != ConfigOptionItemType.BOOLEAN)
			throw new RuntimeException("getConfigOptionItemBoolean but type is " + oi.type_.toString());
		return oi.valueBoolean;
	}

	public void setOptionsItemBoolean(String key, boolean value)
	{
		if(!configOptionsMap_.containsKey(key))
			throw new RuntimeException("setOptionsItemBoolean key not found " + key);
		ConfigOptionItem oi = configOptionsMap_.get(key);
		if(oi.type_ != ConfigOptionItemType.BOOLEAN)
			throw new RuntimeException("getConfigOptionItemBoolean but type is " + oi.type_.toString());
		oi.valueBoolean = value;
		configOptionsMap_.put(key, oi);
		MainActivityBase.sharedPreferencesEditor_.putBoolean(key, value);
	}
	
	public int getOptionsItemInt(String key)
	{
		ConfigOptionItem oi = configOptionsMap_.get(key);
		if(oi.type_ != ConfigOptionItemType.INT)
			throw new RuntimeException("getOptionsItemInt but type is " + oi.type_.toString());
		return oi.valueInt;
	}
	public void setOptionsItemInt(String key, int value)
	{
		if(!configOptionsMap_.containsKey(key))
			throw new RuntimeException("setOptionsItemInt key not found " + key);
		ConfigOptionItem oi = configOptionsMap_.get(key);
		if(oi.type_ != ConfigOptionItemType.INT)
			throw new RuntimeException("setOptionsItemInt but type is " + oi.type_.toString());
		oi.valueInt = value;
		configOptionsMap_.put(key, oi);
		MainActivityBase.sharedPreferencesEditor_.putInt(key, value);
	}

	public float getOptionsItemFloat(String key)
	{
		ConfigOptionItem oi = configOptionsMap_.get(key);
		if(oi.type_ != ConfigOptionItemType.FLOAT)
			throw new RuntimeException("getOptionsItemFloat but type is " + oi.type_.toString());
		return oi.valueFloat;
	}

	public void setOptionsItemFloat(String key, float value)
	{
		if(!configOptionsMap_.containsKey(key))
			throw new RuntimeException("setOptionsItemFloat key not found " + key);
		ConfigOptionItem oi = configOptionsMap_.get(key);
		if(oi.type_ != ConfigOptionItemType.FLOAT)
			throw new RuntimeException("setOptionsItemFloat but type is " + oi.type_.toString());
		oi.valueFloat = value;
		configOptionsMap_.put(key, oi);
		MainActivityBase.sharedPreferencesEditor_.putFloat(key, value);
	}

	//////////////////////////////////////////////////////////////////////////////
    // constant values
    public final int MAX_WORLD_SIZE_X = 1000;
    public final int WORLD_SIZE_Y = 100;

    public final int GROUND_THICKNESS = 35;
    public final int GROUND_COLOR = Color.argb(0xFF, 20, 30, 20);

    public final int SKY_BORDER_THICKNESS = 2;
    public final int SKY_BORDER_COLOR = Color.argb(100, 120, 130, 180);

    public final int ZOOM_PERCENT_TO_HIDE_DOODADS = 30;
    public final int ZOOM_PERCENT_TO_DIM_DOODADS = 50;
    
    public final int MIN_ZOOM_PERCENT = 50;
    public final int MAX_ZOOM_PERCENT_MESH_EDIT = 1500;
    public int maxZoomPercent_ = 800;

    public int minZoomToHeliHeightRatio = 10;
    public int maxZoomToHeliHeightRatio = 90;
    
    public int screenMarginPixelsX_ = 0;
    
    public boolean showCollDebugInfo_ = false;

    public final int COLL_DET_BUCKET_WIDTH = 100;

    public final int DEFAULT_HITPOINT_REDUCTION_PER_IMPACT_SEC = 50;

    public final int MIN_UNIT_DIST_GROUND_UNITS = 10;

    public boolean showRadarDebugInfo = false;

    public boolean showHeliInfo_ = false;
    
    // control
    public float controlTiltSensiHorzMin_ = 0.1f;
    public float controlTiltSensiHorzMax_ = 1.0f;
    public float controlTiltSensiVertMin_ = 0.1f;
    public float controlTiltSensiVertMax_ = 1.0f;
    
    public float controlTiltDeadzoneHorzMin_ = 0.2f;
    public float controlTiltDeadzoneHorzMax_ = 1.0f;
    public float controlTiltDeadzoneVertMin_ = 0.2f;
    public float controlTiltDeadzoneVertMax_ = 1.0f;

    public final int DEFAULT_CONTROL_MOVE_MARGIN = 15;
    public final int DEFAULT_CONTROL_FIRE_MARGIN = 5;
    
    public float controlMoveFeedbackBrightnessMin_ = 0.2f;
    public float controlMoveFeedbackBrightnessMax_ = 0.7f;
    
    public boolean runningPaintPathEditor_ = false;
}
