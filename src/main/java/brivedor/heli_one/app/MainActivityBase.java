/*
 * Hosts the game screen: it sets up a full-screen window, binds the shared layout views into
 * static fields and a resource-id map for other classes to read, and passes Android lifecycle
 * events on to the GameView and the orientation sensor listener. A subclass must set
 * combatConfig1_ and combatConfig2_ after this constructor runs and before onCreate, or onCreate
 * throws. Whether the simulation was running is carried across restarts: onSaveInstanceState
 * records it, onStop copies it, and onCreate or onRestart push it into
 * GameView.skipMenuAndResumeSavedState_. Once enough plays are counted, onCreate first shows an
 * interstitial ad and loads the menu layout only if that ad fails.
 */
package brivedor.heli_one.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sec.android.ad.AdHubInterstitial;
import com.sec.android.ad.AdInterstitialListener;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.app.LevelConfigBase;
import brivedor.util.FakeAdMod.AdRequest;
import brivedor.util.FakeAdMod.AdView;
import brivedor.util.Logger;
import brivedor.util.MathUtil;

import java.util.TreeMap;

/**
 * The static view fields hold the views of the layout that findAllViews last bound, and they stay
 * null until it has run. Other classes read them directly, so a rebind changes what those classes
 * see.
 */
public class MainActivityBase extends Activity {
	
	/**
	 * When true, onSaveInstanceState splits the saved bundle's string form on spaces and logs each
	 * piece on its own line.
	 */
	public static final boolean LOG_ALL_SAVE_STATE_BUNDLE = true;
	
	/**
	 * Maps a layout resource id to its view, so HUD and buy-panel views can be looked up by id
	 * without a dedicated field for each one.
	 */
	public class ResourceIdViewMap extends TreeMap<Integer, View> {
		private static final long	serialVersionUID = 1L;
	}

	/**
	 * Replaced with an empty map by each constructor and filled by findAllViews. A later put for
	 * the same id overwrites the earlier view.
	 */
	public static ResourceIdViewMap resourceIdViewMap_;
	
	/**
	 * The constructor resets both configs to null and onCreate throws while either is null, so a
	 * subclass has to assign them after calling super().
	 */
	public static LevelConfigBase combatConfig1_;
	public static LevelConfigBase combatConfig2_;
	
	public static SeekBar zoom_SeekBar_;
	public static ImageButton zoom_in_button_;
	public static ImageButton zoom_out_button_;
	public static ImageView rating_imageView_;
	public static RelativeLayout mainMenu_Layout_;
	public static RelativeLayout gameWithControl_Layout_;
	public static RelativeLayout bottomPanel_;
	public static Button button_load_game_;
	public static Button button_start_game_;
	public static Button button_combat_sim_;
	public static Button button_start_tutorial_;
	/**
	 * Created in onCreate, and onPause and onResume forward to it, so those callbacks rely on
	 * onCreate having run first.
	 */
	public static SensorOriEventListener sensorOriEventListener_;
	public static TextView main_menu_warning_;
	public static ImageView race_stat_enemy_supply_label_;

	/**
	 * Preferences private to this activity. onCreate reads num_total_play from them to decide
	 * whether to show the interstitial.
	 */
	public static SharedPreferences sharedPreferences_;
	public static SharedPreferences.Editor sharedPreferencesEditor_;
	public static RelativeLayout dialog_scrollbar_;
	public static SeekBar dialog_scrollbar_SeekBar_;
	public static final int dialog_scrollbar_SeekBar_MAX = 100;
	public static TextView loading_status_textView_;
	public static TextView dialog_scrollbar_textView_;
	public static RelativeLayout adMobContainer_;
	/**
	 * Any other value keeps the banner out of the main menu, because onStart and
	 * setAdMobViewVisible act only when this is 0.
	 */
	public static int adMobLocation_; // 0: main menu
	public static AdView adMobView_;
	/**
	 * Decided once in onCreate. It selects the interstitial-first path there and in onRestart, and
	 * in onStart it suppresses the banner.
	 */
	private boolean  showSamsungAd_;
		
	/**
	 * Null until findAllViews binds the menu_and_game layout. Several callbacks check it for null
	 * so they do nothing before that layout exists.
	 */
	private GameView gameView_;
	/**
	 * Set by onRestart on the non-ad path and cleared in onCreate. In onStart it tells a first
	 * start apart from a restart.
	 */
	private boolean restarting_;
	/**
	 * Set by onSaveInstanceState to what the save call reports. onStop copies it into
	 * wasPlayingWhenStopped_, and onRestart uses that copy to resume play.
	 */
	private boolean wasPlayingWhenPaused_;
	private boolean wasPlayingWhenStopped_;
	
	/**
	 * Runs before onCreate. Because the map is static, creating a new one here keeps views from an
	 * earlier activity instance in the same process out of it.
	 */
	public MainActivityBase() {
		Logger.logInfo("MainActivity constructor");
		
		resourceIdViewMap_ = new ResourceIdViewMap();
		combatConfig1_ = null;
		combatConfig2_ = null;
		showSamsungAd_ = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Checked before anything else, so a subclass that forgot to assign a config fails here at
		// startup.
		if ( combatConfig1_ == null )
			throw new RuntimeException("combatConfig1_ is null");
		if ( combatConfig2_ == null )
			throw new RuntimeException("combatConfig2_ is null");
		
		// The key count is used only in the log line below. A null bundle, as on a fresh launch,
		// logs 0.
		int bundleSize = 0;
		if (savedInstanceState != null) {
			bundleSize = savedInstanceState.keySet().size();
		}
		
		Logger.logInfo("MainActivity onCreate, savedInstanceState size: " + bundleSize);
		super.onCreate(savedInstanceState);
		restarting_ = false;

		// Window features must be requested before any setContentView call, which is why this
		// comes before both layout paths.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The hardware volume keys then adjust the music stream, including while no sound is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
		sensorOriEventListener_ = new SensorOriEventListener(sensorManager, windowManager);
		sharedPreferences_ = getPreferences(MODE_PRIVATE);
		// One editor is shared by the whole app through this static field, so edits made through
		// it are not saved until someone commits or applies it.
		sharedPreferencesEditor_ = sharedPreferences_.edit();
		
		// The return value is discarded. The call is made before the Config flags are read below.
		Config.getSingleton();
		// Defaults to 0 when the key was never written. For example, a count of 4 leaves
		// showSamsungAd_ false and a count of 5 makes it true.
		int numTotalPlays = sharedPreferences_.getInt("num_total_play", 0);
		if ( Config.SHOW_SAMSUNG_AD == true ) {
			Logger.logInfo("NUM_PLAY_PREF " + numTotalPlays);
			showSamsungAd_ = numTotalPlays >= 5;
		}
		else {
			showSamsungAd_ = false;
		}
		
		if ( showSamsungAd_ ) {
			// This placeholder layout stays in place while the interstitial loads. The menu layout
			// is set later, and in this method only on failure.
			setContentView(R.layout.ad_interstitial);
			
			Logger.logInfo(" >> created adHubInterstitial");
			final AdHubInterstitial adHubInterstitial = new AdHubInterstitial(this, "YOUR_ADHUB_APP_ID");
			// A final copy so the anonymous listener can read the bundle once the ad callback
			// fires.
			final Bundle savedState = savedInstanceState; 
			adHubInterstitial.setListener(new AdInterstitialListener() {

	            @Override
	            public void onAdInterstitialReceived(AdHubInterstitial view) {
	                // This method is invoked when a new interstitial ad is received
	            	Logger.logInfo("onAdInterstitialReceived called");
	            }

	            // The only place on the ad path in onCreate that sets the menu layout and binds
	            // views. It repeats the non-ad branch but skips the banner setup.
	            @Override
	            public void onAdInterstitialFailed(AdHubInterstitial view,
	                    Exception e) {
	                // This method is invoked when the interstitial ad fails; fall back to the menu
	                Logger.logInfo(" >>> onAdInterstitialFailed : " + e.toString());
	                
	                Logger.logInfo("MainActivity setContentView menu_and_game");
				    setContentView(R.layout.menu_and_game);
				
					findAllViews();
					WidgetUtil.setInitialViewVisibility(getResources().getString(R.string.mainMenu_loading_message));
					
					// The flag is restored only when the key is present, since onSaveInstanceState
					// writes it only when the sim thread was running. Otherwise the menu shows
					// normally.
					if (savedState != null && savedState.containsKey(WasSimRunning_Str)) {
						GameView.skipMenuAndResumeSavedState_ = savedState.getBoolean(WasSimRunning_Str);
					} else {
						GameView.skipMenuAndResumeSavedState_ = false;
					}
	            }

	            @Override
	            public void onAdInterstitialClosed(AdHubInterstitial view) {
	                // The interstitial has closed
	            	Logger.logInfo("onAdInterstitialClosed");
	            }
	        });
			Logger.logInfo(" >>>> show adHubInterstitial");
            adHubInterstitial.startAd();
		}
		else {
			Logger.logInfo("MainActivity setContentView menu_and_game");
		    // The layout must be set before findAllViews, because findViewById returns null for
		    // views that are not in the current content view.
		    setContentView(R.layout.menu_and_game);
		
			findAllViews();
			
			WidgetUtil.setInitialViewVisibility(getResources().getString(R.string.mainMenu_loading_message));
			
			if (savedInstanceState != null && savedInstanceState.containsKey(WasSimRunning_Str)) {
				GameView.skipMenuAndResumeSavedState_ = savedInstanceState.getBoolean(WasSimRunning_Str);
			} else {
				GameView.skipMenuAndResumeSavedState_ = false;
			}
			
			// The banner is only created here. onStart attaches it and requests an ad when
			// adMobLocation_ is 0.
			if ( Config.SHOW_ADMOB ) {
				adMobView_ = new AdView(this, AdView.AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				if(Config.SHOW_LORD ){
					adMobLocation_ = 1;
				}else{
					// Picks location 0 when the random value is 40 or less, and 1 otherwise.
					adMobLocation_ = (MathUtil.getRandomInt(100) <= 40) ? 0:1;
				}
			}else{
				adMobView_ = null;
			}
			
		}
		
	}
	
	/**
	 * On a first start with a rating time configured and the layout bound, shows the rating image
	 * above the menu and hides the menu and bottom panel. Otherwise it hides the image. The null
	 * check covers the ad path, where the views may not be bound yet.
	 */
	@Override
	public void onStart() {
		Logger.logInfo("MainActivity onStart, restarting_:" + restarting_);
		if ( restarting_ == false && Config.KOREA_RATING_MIN_VIEW_MSEC > 0 && gameView_ != null ) {
			restarting_ = false;
			rating_imageView_.setVisibility(View.VISIBLE);
			rating_imageView_.bringToFront();
			mainMenu_Layout_.setVisibility(View.INVISIBLE);
			bottomPanel_.setVisibility(View.INVISIBLE);
		}
		else {
			if (rating_imageView_ != null) {
				rating_imageView_.setVisibility(View.GONE);
			}
		}
		
		// Only reachable when onCreate took its non-ad branch with SHOW_ADMOB set, which is where
		// adMobView_ was created. The parent check stops the banner from being added twice and
		// re-requested on every start.
		if ( Config.SHOW_ADMOB && !showSamsungAd_ && adMobLocation_ == 0 ) {
			Logger.logInfo("AdMob show in main menu");
			if ( adMobView_.getParent() == null ) {
				Logger.logInfo("AdMob adding to parent MainMenuAdMobContainer and requesting Ad");
				adMobContainer_.addView(adMobView_);
				adMobView_.loadAd(new AdRequest());
			}
			// Replaces the container's layout params on each start, pinning it to the bottom of
			// its parent.
			RelativeLayout.LayoutParams params = 
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adMobContainer_.setLayoutParams(params);
			adMobContainer_.setVisibility(View.VISIBLE);
			adMobView_.setVisibility(View.VISIBLE);
		}
		
		super.onStart();
	}

	/**
	 * On the ad path the menu layout may never have been set in onCreate, because only the failure
	 * callback sets it. So the layout is set and bound here, and saved play is not resumed. On the
	 * other path it marks a restart and resumes if play was running when the activity stopped.
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		if (showSamsungAd_ == true ) {
			Logger.logInfo("MainActivity setContentView menu_and_game");
		    setContentView(R.layout.menu_and_game);
		
			findAllViews();
			WidgetUtil.setInitialViewVisibility(getResources().getString(R.string.mainMenu_loading_message));
			
			GameView.skipMenuAndResumeSavedState_ = false;
		}
		else {
			Logger.logInfo("MainActivity onRestart, wasPlayingWhenStopped_: "
					+ wasPlayingWhenStopped_);
			restarting_ = true;
	
			// If the game surface is not created yet, the loading view is shown with the reloading
			// message instead.
			if (GameView.surfaceCreated_ == false) {
				WidgetUtil.setInitialViewVisibility(getResources().getString(R.string.mainMenu_reloading_message));
			}
			
			GameView.skipMenuAndResumeSavedState_ = wasPlayingWhenStopped_;
		}
	}

	/**
	 * Only logs the bundle's key count and then delegates. The saved flag itself is read in
	 * onCreate.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		int bundleSize = 0;
		
		if (savedInstanceState != null) {
			bundleSize = savedInstanceState.keySet().size();
		}
		
		Logger.logInfo("MainActivity onRestoreInstanceState, savedInstanceState size: " + bundleSize);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The game view is told about the pause only while its sim thread runs. wasPlayingWhenPaused_
	 * is not set here but in onSaveInstanceState.
	 */
	@Override
	public void onPause() {
		super.onPause();
		sensorOriEventListener_.onPause();

		if ( gameView_ != null && gameView_.isSimThreadRunning() )
			gameView_.onMainActivityPause();

		Logger.logInfo("MainActivity onPause, wasPlayingWhenPaused_: "
				+ wasPlayingWhenPaused_);
	}

	@Override
	public void onResume() {
		Logger.logInfo("MainActivity onResume");
		super.onResume();
		sensorOriEventListener_.onResume();
	}

	/**
	 * Copies the flag before super.onStop so onRestart can read it. The UI work is guarded on
	 * gameView_ because PauseLayout exists only after the menu layout is bound.
	 */
	@Override
	public void onStop() {
		wasPlayingWhenStopped_ = wasPlayingWhenPaused_;
		Logger.logInfo("MainActivity onStop, wasPlayingWhenStopped_: "
				+ wasPlayingWhenStopped_);

		if ( gameView_ != null ) {
			findViewById(R.id.PauseLayout).setVisibility(View.INVISIBLE);
			WidgetUtil.closeAnyVisibleDialog(); 
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.logInfo("MainActivity onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids are the enum ordinals 0, 1 and 2, which onOptionsItemSelected compares against.
		// SUBMENU4 is not added to the menu here.
		menu.add(0, SubMenuItemId.SUBMENU1.ordinal(), 0, getResources()
				.getString(R.string.subMenu_quit));
		menu.add(0, SubMenuItemId.SUBMENU2.ordinal(), 0, getResources()
				.getString(R.string.subMenu_options));
		menu.add(0, SubMenuItemId.SUBMENU3.ordinal(), 0, getResources()
				.getString(R.string.subMenu_calibrate));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret_val = false;

		Logger.logInfo("MainActivity onOptionsItemSelected " + item.getItemId());

		// Handle item selection
		if ( gameView_ == null )
			return false;
		// Quit closes the activity only while the main menu is visible. Any other case, including
		// quit during play, goes to gameView_ to handle.
		if (SubMenuItemId.SUBMENU1.ordinal() == item.getItemId()
				&& mainMenu_Layout_.getVisibility() == View.VISIBLE) {
			finish();
			ret_val = true;
		} else {
			ret_val = gameView_.onOptionsMenuSelected(item);
		}

		return ret_val;
	}
	
	public enum SubMenuItemId {
		SUBMENU1, SUBMENU2, SUBMENU3, SUBMENU4
	};

	/**
	 * Bundle key shared by onSaveInstanceState, which writes it, and onCreate, which reads it.
	 */
	private final static String WasSimRunning_Str = "wasSimRunning";
	
	/**
	 * When gameView_ is null, this returns before anything is saved, including the superclass's
	 * state. When the sim thread runs, the save call's boolean result becomes both
	 * wasPlayingWhenPaused_ and the bundle value.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if ( gameView_ == null )
			return;
		
		Logger.logInfo("MainActivity onSaveInstanceState");

		super.onSaveInstanceState(outState);

		if (gameView_.isSimThreadRunning() == true) {
			Logger.logInfo("MainActivity start startSaveStateAndWaitUntilComplete() because simThread is running");
			
			wasPlayingWhenPaused_ = gameView_.startSaveStateAndWaitUntilComplete();
			Logger.logInfo("MainActivity startSaveStateAndWaitUntilComplete finished, wasRunning: " + wasPlayingWhenPaused_);
			outState.putBoolean(WasSimRunning_Str, wasPlayingWhenPaused_);

			if ( LOG_ALL_SAVE_STATE_BUNDLE ) {
				String bundleString = outState.toString();
				String values[] = bundleString.split(" ");
				Logger.logInfo("====== onSaveInstanceState ========");
				for ( int ii = 0; ii < values.length; ++ii ) {
					Logger.logInfo("  " + values[ii]);
				}
			}
		}
		else {
			Logger.logInfo("MainActivity simThread is not running and did not save state to a file");
			// No key is written on this path, so a later onCreate falls back to not resuming.
			wasPlayingWhenPaused_ = false;
		}
	}

	// onConfigurationChanged(), to listen for changes to a set of specified configurations
//	orientation - The screen orientation has changed.
//	fontScale   - The font scaling factor has changed, that is the user has selected a new global font size.
//	keyboard    - The keyboard type has changed, for example the user has plugged in an external keyboard.
//	keyboardHidden - The keyboard or navigation accessibility has changed, for example the user has slid the keyboard out to expose it. Note that this will not be called if only the visibility of the keyboard changes, due to a change in focus, showing input methods, etc.
//	locale      - The locale has changed, that is the user has selected a new language that text should be displayed in.
//	touchscreen - The touchscreen has changed.  This should normally never happen. 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  // Android calls this only for the configuration changes the activity declares it handles.
	  // For any other change the activity is recreated instead. Here it only logs.
	  Logger.logInfo("MainActivity onConfigurationChanged to " + newConfig);
	  super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Must run after setContentView(menu_and_game). Each cast assumes the view with that id in the
	 * layout has that type. Calling it again overwrites the static fields and the map entries for
	 * the same ids.
	 */
	private void findAllViews() {
		gameView_ = (GameView) findViewById(R.id.GameView);
		mainMenu_Layout_ = (RelativeLayout) findViewById(R.id.MainMenu);
		gameWithControl_Layout_ = (RelativeLayout) findViewById(R.id.GameWithControl);
		bottomPanel_ = (RelativeLayout) findViewById(R.id.BottomPanel);
		button_start_tutorial_ = (Button) findViewById(R.id.ButtonTutorialBasics);
		button_combat_sim_ = (Button) findViewById(R.id.ButtonCombatSim);
		button_start_game_ = (Button) findViewById(R.id.ButtonStartGame);
		button_load_game_ = (Button) findViewById(R.id.ButtonLoadGame);
		main_menu_warning_ = (TextView) findViewById(R.id.MainMenuWarning);
		// The warning starts hidden each time the layout is bound, whatever the layout sets.
		main_menu_warning_.setVisibility(View.INVISIBLE);
		zoom_in_button_ = (ImageButton) findViewById(R.id.ZoomInButton);
		zoom_out_button_ = (ImageButton) findViewById(R.id.ZoomOutButton);
		zoom_SeekBar_ = (SeekBar) findViewById(R.id.ZoomSeekBar);
		
		race_stat_enemy_supply_label_ = (ImageView) findViewById(R.id.RaceStatEnemySupplyLabel);

		// Keys are boxed resource ids, and a view missing from the layout is stored as whatever
		// findViewById returns for it.
		resourceIdViewMap_.put(new Integer(R.id.GameStatusText),
				findViewById(R.id.GameStatusText));
		resourceIdViewMap_.put(new Integer(R.id.PauseLayout),
				findViewById(R.id.PauseLayout));
		resourceIdViewMap_.put(new Integer(R.id.PauseStatusText),
				findViewById(R.id.PauseStatusText));
		resourceIdViewMap_.put(new Integer(R.id.RaceStatHeliHP),
				findViewById(R.id.RaceStatHeliHP));
		resourceIdViewMap_.put(new Integer(R.id.RaceStatMoneyLayout),
				findViewById(R.id.RaceStatMoneyLayout));
		resourceIdViewMap_.put(new Integer(R.id.RaceStatMoney),
				findViewById(R.id.RaceStatMoney));
		resourceIdViewMap_.put(new Integer(R.id.RaceStatTotalUnitSupplyHeli),
				findViewById(R.id.RaceStatTotalUnitSupplyHeli));
		resourceIdViewMap_.put(new Integer(R.id.RaceStatTotalUnitSupplyEnemy),
				findViewById(R.id.RaceStatTotalUnitSupplyEnemy));
		resourceIdViewMap_.put(new Integer(R.id.GameTutorialText),
				findViewById(R.id.GameTutorialText));
		resourceIdViewMap_.put(new Integer(R.id.GameTutorialScrollHeader),
				findViewById(R.id.GameTutorialScrollHeader));
		resourceIdViewMap_.put(new Integer(R.id.LevelInfoText),
				findViewById(R.id.LevelInfoText));

		resourceIdViewMap_.put(new Integer(R.id.BuyButtonsLayout),
				findViewById(R.id.BuyButtonsLayout));
		resourceIdViewMap_
				.put(new Integer(
						R.id.ButtonBuyReinforce),
						findViewById(R.id.ButtonBuyReinforce));
		resourceIdViewMap_.put(new Integer(
				R.id.BuyReinforcementCTA),
				findViewById(R.id.BuyReinforcementCTA));

		resourceIdViewMap_
				.put(new Integer(
						R.id.BuyHeliPracticeButtonLayout),
						findViewById(R.id.BuyHeliPracticeButtonLayout));
		resourceIdViewMap_.put(new Integer(R.id.BuyButtonHeliPractice),
				findViewById(R.id.BuyButtonHeliPractice));
		resourceIdViewMap_.put(new Integer(R.id.BuyPriceHeliPractice),
				findViewById(R.id.BuyPriceHeliPractice));

		resourceIdViewMap_
				.put(new Integer(
						R.id.BuyHeliAttackButtonLayout),
						findViewById(R.id.BuyHeliAttackButtonLayout));
		resourceIdViewMap_.put(new Integer(R.id.BuyButtonHeliAttack),
				findViewById(R.id.BuyButtonHeliAttack));
		resourceIdViewMap_.put(new Integer(R.id.BuyPriceHeliAttack),
				findViewById(R.id.BuyPriceHeliAttack));

		resourceIdViewMap_
				.put(new Integer(
						R.id.BuyHeliAttackAdvButtonLayout),
						findViewById(R.id.BuyHeliAttackAdvButtonLayout));
		resourceIdViewMap_.put(new Integer(R.id.BuyButtonHeliAttackAdv),
				findViewById(R.id.BuyButtonHeliAttackAdv));
		resourceIdViewMap_.put(new Integer(R.id.BuyPriceHeliAttackAdv),
				findViewById(R.id.BuyPriceHeliAttackAdv));

		resourceIdViewMap_
				.put(new Integer(
						R.id.BuyHeliAiAttackGunButtonLayout),
						findViewById(R.id.BuyHeliAiAttackGunButtonLayout));
		resourceIdViewMap_.put(new Integer(R.id.BuyButtonHeliAiAttackGun),
				findViewById(R.id.BuyButtonHeliAiAttackGun));
		resourceIdViewMap_.put(new Integer(R.id.BuyPriceHeliAiAttackGun),
				findViewById(R.id.BuyPriceHeliAiAttackGun));

		resourceIdViewMap_
				.put(new Integer(
						R.id.BuyHeliAiAttackMissileButtonLayout),
						findViewById(R.id.BuyHeliAiAttackMissileButtonLayout));
		resourceIdViewMap_.put(new Integer(R.id.BuyButtonHeliAiAttackMissile),
				findViewById(R.id.BuyButtonHeliAiAttackMissile));
		resourceIdViewMap_.put(new Integer(R.id.BuyPriceHeliAiAttackMissile),
				findViewById(R.id.BuyPriceHeliAiAttackMissile));

		resourceIdViewMap_
				.put(new Integer(
						R.id.BuyHumveeGunButtonLayout),
						findViewById(R.id.BuyHumveeGunButtonLayout));
		resourceIdViewMap_.put(new Integer(R.id.BuyButtonHumveeGun),
				findViewById(R.id.BuyButtonHumveeGun));
		resourceIdViewMap_.put(new Integer(R.id.BuyPriceHumveeGun),
				findViewById(R.id.BuyPriceHumveeGun));

		resourceIdViewMap_
				.put(new Integer(
						R.id.BuyHumveeRocketButtonLayout),
						findViewById(R.id.BuyHumveeRocketButtonLayout));
		resourceIdViewMap_.put(new Integer(R.id.BuyButtonHumveeRocket),
				findViewById(R.id.BuyButtonHumveeRocket));
		resourceIdViewMap_.put(new Integer(R.id.BuyPriceHumveeRocket),
				findViewById(R.id.BuyPriceHumveeRocket));

		resourceIdViewMap_
				.put(new Integer(
						R.id.BuyMobartButtonLayout),
						findViewById(R.id.BuyMobartButtonLayout));
		resourceIdViewMap_.put(new Integer(R.id.BuyButtonMobart),
				findViewById(R.id.BuyButtonMobart));
		resourceIdViewMap_.put(new Integer(R.id.BuyPriceMobart),
				findViewById(R.id.BuyPriceMobart));
		resourceIdViewMap_.put(new Integer(R.id.BuyMsgSupplyLimit),
				findViewById(R.id.BuyMsgSupplyLimit));
	
		dialog_scrollbar_ = (RelativeLayout) findViewById(R.id._mesh_editor_dialog_scrollbar);
		dialog_scrollbar_SeekBar_ = (SeekBar) findViewById(R.id.dialog_scrollbar_seekbar);
		loading_status_textView_ = (TextView) findViewById(R.id.LoadingStatusText);
		dialog_scrollbar_textView_ = (TextView) findViewById(R.id.dialog_scrollbar_text);
		rating_imageView_ = (ImageView) findViewById(R.id.RatingKorea);
		adMobContainer_ = (RelativeLayout) findViewById(R.id.MainMenuAdMobContainer);
	}
	
	/**
	 * Does nothing unless SHOW_ADMOB is set and the banner lives in the main menu. Hiding uses
	 * INVISIBLE, so the container keeps its space in the layout. It assumes findAllViews has
	 * already bound adMobContainer_.
	 */
	public static void setAdMobViewVisible( boolean vis ) {
		if ( Config.SHOW_ADMOB && adMobLocation_ == 0 ) {
			Logger.logInfo("AdMob: setAdMobViewVisible in main menu: " + vis);
			if ( vis )
				adMobContainer_.setVisibility(View.VISIBLE);
			else
				adMobContainer_.setVisibility(View.INVISIBLE);
		}
	}
}
