/*
 * Turns messages posted to this Handler into changes on Android widgets. It also drives the
 * simulation thread to pause, start a level or load a save. Each message's Bundle carries a "type"
 * string naming a MessageType, plus extra keys; handleMessage branches on that string and works on
 * views reached through MainActivityBase's static fields and its resourceIdViewMap_. The ally-unit
 * buy panel runs as a chain: showAllyUnitBuyButtons picks which buttons appear, the
 * show...BuyButtonWithPrice methods decide whether each is enabled and what price it shows, and
 * enable/disable helpers set the look and click listener. A clicked enabled button only records
 * its price and id in GameState. buyButtonCoolingResId_ is state kept between calls: it holds the
 * one button drawn as cooling, and the next showAllyUnitBuyButtons call restores it.
 */
package brivedor.heli_one.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.RendererManager;
import brivedor.util.ColorScheme;
import brivedor.util.Economy;
import brivedor.util.Logger;

/**
 * Handler for messages to Android (non-OpenGL) widgets.
 */
public class WidgetMessageHandler extends Handler {

	/**
	 * handleMessage compares the "type" string with each constant's toString(), and this enum does
	 * not override it, so senders must put the constant's name() under "type". A type matching no
	 * constant is ignored without error.
	 */
	public enum MessageType {		
		SET_TEXT_VIEW_FROM_RES_ID,
		SET_VISIBILITY_VIEW_FROM_RES_ID,
		SHOW_HIDE_PATH_EDITOR_SCROLLBAR,
		SHOW_MAIN_MENU,
		SHOW_PREVIOUS_LEVEL_CONFIG_MENU,
		SET_CONTROL_MOVE_IMAGE,
		SHOWING_RATING,
		HIDE_RATING,
		LOADING_FINISHED,
		SET_ENEMY_SUPPLY_LABEL_IMAGE,
		START_FROM_COMBAT_CONFIG_DIALOG,
		START_SAVING_SOMETHING,
		FINISHED_SAVING_SOMETHING,
		SHOW_SUMMARY_DIALOG,
		SHOW_MAIN_MENU_WARNING,
		SHOW_REINFORCE_MENU_BUTTON,
		SHOW_ALLY_UNIT_BUY_BUTTONS,
		TOGGLE_ALLY_UNIT_BUY_BUTTONS,
		REFRESH_ALLY_UNIT_BUY_BUTTONS,
		SHOW_CALIBRATE_TILT_DIALOG,
		SHOW_BUY_REINFORCEMENT_CTA,
	}

	/**
	 * Most branches dereference this without a null check, so they need a non-null thread. Only
	 * the SHOW_MAIN_MENU branch and showMainMenu test for null.
	 */
	private SimThread simThread_;

	/**
	 * Used to show dialogs and to read strings and colors through resources_.
	 */
	private Context     context_;
	private Resources   resources_;

	/**
	 * One shared listener for the main-menu buttons; it tells them apart by view id.
	 */
	private StartButtonClickHandler startButtonClickHandler_;
	/**
	 * Created once and reused each time a level config menu is shown, including the "previous"
	 * menu.
	 */
	private LevelConfigMenu			levelConfigMenu_;

	/**
	 * Both bitmaps are decoded once here, and their drawables are reused on every buy button.
	 * showAllyUnitBuyButtons tests a button's background by identity against the disabled
	 * drawable, so these same instances must be the ones assigned.
	 */
	private Bitmap			buyButtonBackgroundBitmap_;
	private BitmapDrawable  buyButtonBackgroundDrawable_;
	private Bitmap			buyButtonDisabledBackgroundBitmap_;
	private BitmapDrawable  buyButtonDisabledBackgroundDrawable_;
	/**
	 * Resource id of the single buy button currently drawn as cooling, or 0 for none. Click
	 * listeners read it at click time and ignore clicks on that button.
	 */
	private int  			buyButtonCoolingResId_;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param simThread
	 */
	public WidgetMessageHandler(Context context, SimThread simThread) {
		
		context_  = context;
		simThread_ = simThread;
		resources_ = context.getResources();
		
		// The inner listener also gets this handler so it can pass it on to LevelConfigMenu.
		startButtonClickHandler_ = new StartButtonClickHandler(this);
		levelConfigMenu_ = new LevelConfigMenu(context);
		   
	    buyButtonBackgroundBitmap_ = 
			BitmapFactory.decodeResource(resources_, R.drawable.button_buy_background);
	    buyButtonBackgroundDrawable_ = new BitmapDrawable(buyButtonBackgroundBitmap_);
	    
	    buyButtonDisabledBackgroundBitmap_ = 
			BitmapFactory.decodeResource(resources_, R.drawable.button_buy_disabled_background);
	    buyButtonDisabledBackgroundDrawable_ = new BitmapDrawable(buyButtonDisabledBackgroundBitmap_);
	    

	    // 0 means no button is marked as cooling.
	    buyButtonCoolingResId_ = 0;
	}
   
	/**
	 * Receives messages from other threads and process them here.
	 */
	@Override
    public void handleMessage(Message m) {
		// A message without a "type" key gives null here, and the equals call below then throws a
		// NullPointerException.
		String type  = m.getData().getString("type");
		if (type.equals(MessageType.SET_TEXT_VIEW_FROM_RES_ID.toString())) {
			int resourceId = m.getData().getInt("resId");
			TextView tv = (TextView)
							MainActivityBase.resourceIdViewMap_.get(resourceId);
			// Every view id sent by other threads must be registered in resourceIdViewMap_; an
			// unregistered id fails loudly here instead of being ignored.
			if (tv == null) {
				throw (new RuntimeException(
						"forgot to add to MainActivityBase.resourceIdViewMap_?, resId: " + resourceId));
			}
			
			// Bundle.getInt returns 0 when the key is absent, and 0 is View.VISIBLE, so a sender
			// that omits "viz" makes the view visible.
			int vis = m.getData().getInt("viz");
			tv.setVisibility(vis);

			int baseColorResId = 
				m.getData().getInt("colorResId");
			// A missing "colorResId" reads as 0, which keeps the view's current text color. Only a
			// positive resource id is looked up and brightness-adjusted.
			if (baseColorResId > 0) {
				int textColor = ColorScheme.getBrightnessAdjustedColor(
						resources_.getColor(baseColorResId), 
													false /* bright */);
				tv.setTextColor(textColor);
			}
			
			String text = m.getData().getString("text");
			// A null or missing "text" leaves the existing text in place, so one message can
			// change just visibility or color.
			if (text != null) {
				tv.setText(text);
			}								
			
			// The tutorial text's scroll-header image always takes the same visibility as the
			// text.
			if (resourceId == R.id.GameTutorialText) {
				ImageView iv = (ImageView)
				MainActivityBase.resourceIdViewMap_.get(R.id.GameTutorialScrollHeader);			
				iv.setVisibility(vis);
			}
			
		} else if (type.equals(MessageType.SET_VISIBILITY_VIEW_FROM_RES_ID.toString())) {
			int resourceId = m.getData().getInt("resId");
			View v = (View)
			MainActivityBase.resourceIdViewMap_.get(resourceId);
			
			if (v == null) {
				throw (new RuntimeException(
				"forgot to add to MainActivityBase.resourceIdViewMap_? resId: " + resourceId));
			}
			
			int vis = m.getData().getInt("viz");
			// getBoolean defaults to false, so the view moves to the front only when the sender
			// asks for it and the new visibility is VISIBLE.
			boolean bringToFront = m.getData().getBoolean("bringToFront");

			v.setVisibility(vis);
			
			if ((vis == View.VISIBLE) && bringToFront) {
				Logger.logInfo("WidgetMessageHandler: bringToFront " + resourceId);	
				v.bringToFront();
			}		
			
		} else if (type.equals(MessageType.SHOW_HIDE_PATH_EDITOR_SCROLLBAR.toString())) {
			int vis = m.getData().getInt("viz");
			MainActivityBase.dialog_scrollbar_.setVisibility(vis);
		
		} else if (type.equals(MessageType.SHOW_MAIN_MENU.toString())) {		

			// The null check lets the menu appear before a simulation thread exists.
			if (simThread_ != null) {
				simThread_.pauseSim(false, "showing main menu", false);
			}

			Logger.logInfo("WidgetMessageHandler: show main menu");
			showMainMenu();	
			
		} else if (type.equals(MessageType.SHOW_PREVIOUS_LEVEL_CONFIG_MENU.toString())) {

			simThread_.pauseSim(false, "showing PREVIOUS level config menu", false);

			// When no previous level config menu can be shown (false is returned), the plain main
			// menu appears instead.
			boolean showed = levelConfigMenu_.showPreviousLevelConfigMenu(
					context_, this, simThread_.getGameStateManager());
			if ( ! showed) {
				showMainMenu();
			}

		} else if (type.equals(MessageType.SET_CONTROL_MOVE_IMAGE.toString())) {

			// This branch has no map-miss check: the id must be registered, or setVisibility
			// throws a NullPointerException.
			int resourceId = m.getData().getInt("resId");
			View v = (View)
				MainActivityBase.resourceIdViewMap_.get(resourceId);
			int vis = m.getData().getInt("viz");
			v.setVisibility(vis);
			
		} else if (type.equals(MessageType.SHOWING_RATING.toString())) {
			
			// Showing the rating image and hiding it set the same three views to opposite states.
			MainActivityBase.rating_imageView_.setVisibility(View.VISIBLE);
			MainActivityBase.mainMenu_Layout_.setVisibility(View.INVISIBLE);
			MainActivityBase.bottomPanel_.setVisibility(View.INVISIBLE);
			
		} else if (type.equals(MessageType.HIDE_RATING.toString())) {
		
			MainActivityBase.rating_imageView_.setVisibility(View.INVISIBLE);
			MainActivityBase.mainMenu_Layout_.setVisibility(View.VISIBLE);
			MainActivityBase.bottomPanel_.setVisibility(View.VISIBLE);
	
		} else if (type.equals(MessageType.LOADING_FINISHED.toString())) {
		
			// Three outcomes. On failure the reason string id is resolved and shown through
			// WidgetUtil. On success with both the skip-menu flag and "loadedSavedState" set, the
			// game view returns directly. In every other case the main menu appears.
			boolean success = m.getData().getBoolean("success");
			if (!success) {
				int reasonStrId = m.getData().getInt("reasonStrId");
				WidgetUtil.setInitialViewVisibility(resources_.getString(reasonStrId));
				
			} else if (GameView.skipMenuAndResumeSavedState_ && m.getData().getBoolean("loadedSavedState")) {

				MainActivityBase.mainMenu_Layout_.setVisibility(View.INVISIBLE);
				MainActivityBase.bottomPanel_.setVisibility(View.VISIBLE);
				// The saved game was already loaded, so the menu is skipped and the simulation is
				// handed back through pauseSim with the flags used here.
				simThread_.pauseSim(true, "loaded game states and was playing game", true);
			} else {
				showMainMenu();
			}
	
		} else if (type.equals(MessageType.SET_ENEMY_SUPPLY_LABEL_IMAGE.toString())) {
		
			int resourceId = m.getData().getInt("resId");
			MainActivityBase.race_stat_enemy_supply_label_
						.setBackgroundResource(resourceId);
	
		} else if (type.equals(MessageType.START_FROM_COMBAT_CONFIG_DIALOG.toString())) {
					
			Logger.logInfo("WidgetMessageHandler, START_FROM_COMBAT_CONFIG_DIALOG, simThread state: " +
					simThread_.getSimThreadState());

			int buttonResId = m.getData().getInt("buttonResId");
			int levelConfigIndex = m.getData().getInt("levelConfigIndex");
			int difficulty = m.getData().getInt("difficulty");
			
			// Only when the level was created does the menu give way to the game panel; on failure
			// the screen stays as it was.
			boolean success = simThread_.createInitialLevelAndResumeSim(buttonResId, levelConfigIndex, difficulty);
			if (success) {
				MainActivityBase.mainMenu_Layout_.setVisibility(View.INVISIBLE);
				MainActivityBase.bottomPanel_.setVisibility(View.VISIBLE);
				MainActivityBase.mainMenu_Layout_.setFocusable(false);	
			}
		} else if (type.equals(MessageType.START_SAVING_SOMETHING.toString())) {
			
			// A progress dialog stays up until a FINISHED_SAVING_SOMETHING message arrives.
			WidgetUtil.showProgressDialog(
					context_, resources_.getString(R.string.dialog_saving_message));
			
		} else if (type.equals(MessageType.FINISHED_SAVING_SOMETHING.toString())) {
		
			Logger.logInfo("WidgetMessageHandler, SAVED_STATES, simThread state: " + simThread_.getSimThreadState());
			WidgetUtil.hideProgressDialog();
		
		} else if (type.equals(MessageType.SHOW_SUMMARY_DIALOG.toString())) {

			Logger.logInfo("WidgetMessageHandler, SHOW_SUMMARY_DIALOG, simThread state: " + simThread_.getSimThreadState());
			String result = m.getData().getString("result");
			int numKills = m.getData().getInt("numKills");
			int numLost = m.getData().getInt("numLost");
			int numBulletsFired = m.getData().getInt("numBulletsFired");
			int numMissilesFired = m.getData().getInt("numMissilesFired");
			int numBulletsHit = m.getData().getInt("numBulletsHit");
			int numMissilesHit = m.getData().getInt("numMissilesHit");
			// Both enums travel as ordinals and are rebuilt with values()[ord]. The sender must
			// use ordinal(). A missing key reads as 0, the first constant, and an out-of-range
			// value throws ArrayIndexOutOfBoundsException.
			int messageTypeOrd     = m.getData().getInt("messageType");
			GameViewWidgetWrapper.SummaryDialogMessageType messageType     = GameViewWidgetWrapper.SummaryDialogMessageType.values()[messageTypeOrd];			
			int  backgroundTypeOrd = m.getData().getInt("backgroundType");
			GameViewWidgetWrapper.SummaryDialogBackgroundType backgroundType = GameViewWidgetWrapper.SummaryDialogBackgroundType.values()[backgroundTypeOrd];
			boolean commitPlayHistory = m.getData().getBoolean("commitPlayHistory");
			this.showSummaryDialog(
					result, numKills, numLost, numBulletsFired, numMissilesFired,
					numBulletsHit, numMissilesHit, messageType, backgroundType, commitPlayHistory);
		} else if (type.equals(MessageType.SHOW_MAIN_MENU_WARNING.toString())) {
				
			int msgStrId = m.getData().getInt("msgStrId");
			Logger.logInfo("WidgetMessageHandler, SHOW_MAIN_MENU_WARNING " + 
							resources_.getString(msgStrId) + ", simThread state: " + simThread_.getSimThreadState());
			MainActivityBase.main_menu_warning_.setVisibility(View.VISIBLE);
			MainActivityBase.main_menu_warning_.setText(resources_.getString(msgStrId));
		
		} else if (type.equals(MessageType.SHOW_REINFORCE_MENU_BUTTON.toString())) {
			
			Logger.logInfo("WidgetMessageHandler, SHOW_REINFORCE_MENU_BUTTON, " + 
					m.getData().getBoolean("show"));
			
			// Hiding the reinforce button also collapses an open buy panel, which restores any
			// cooling button first.
			boolean show = m.getData().getBoolean("show");
			if (!show &&
				MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout).getVisibility() == View.VISIBLE) {			
				showAllyUnitBuyButtons(false, "", 0 /* coolingResId */);
			}
			this.showReinforceMenuButton(show);
		
		} else if (type.equals(MessageType.TOGGLE_ALLY_UNIT_BUY_BUTTONS.toString())) {
			
			Logger.logInfo("WidgetMessageHandler, TOGGLE_BUY_REINFORCE_BUTTONS");
			
			// Only VISIBLE counts as open. A panel that is GONE or INVISIBLE is opened in
			// "reinforce" mode.
			if (MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout).getVisibility() 
				== View.VISIBLE) {
				showAllyUnitBuyButtons(false, "", 0 /* coolingResId */);
			} else {
				showAllyUnitBuyButtons(true, "reinforce", 0 /* coolingResId */);
			}
		
		} else if (type.equals(MessageType.REFRESH_ALLY_UNIT_BUY_BUTTONS.toString())) {
			
			Logger.logInfo("WidgetMessageHandler, REFRESH_ALLY_UNIT_BUY_BUTTONS");
			// A value of 0 asks for no cooling mark. Otherwise it names the buy button to draw as
			// cooling after the refresh.
			int coolingResId = m.getData().getInt("coolingResId");
			refreshUnitBuyButtons(coolingResId);

		} else if (type.equals(MessageType.SHOW_ALLY_UNIT_BUY_BUTTONS.toString())) {
			
			Logger.logInfo("WidgetMessageHandler, SHOW_ALLY_UNIT_BUY_BUTTONS");
			showAllyUnitBuyButtons(m.getData().getBoolean("show"), m.getData().getString("where"), 0 /* coolingResId */);
		
		} else if (type.equals(MessageType.SHOW_CALIBRATE_TILT_DIALOG.toString())) {			
			
			boolean pauseAndResumeSim = m.getData().getBoolean("pauseAndResumeSim");

			// When false, the tilt dialog opens over a running simulation, and the same flag is
			// passed on to the dialog.
			if (pauseAndResumeSim) {
				simThread_.pauseSim(false, "showing calibrate tilt dialog", false);
			}

			WidgetUtil.showCenterSensorDialog(
					context_, resources_, simThread_, pauseAndResumeSim);
		} else if (type.equals(MessageType.SHOW_BUY_REINFORCEMENT_CTA.toString())) {
			
			boolean show = m.getData().getBoolean("show");
			showBuyReinforcementCta(show);
		}
	}
	

	/**
	 * Show the main menu by hiding elements and turning on menu related widgets.  
	 */
	private void showMainMenu() {
		// Resets the menu screen: it hides the game panel and loading text, shows the start
		// buttons with the shared listener, and collapses the buy panel.
		Logger.logInfo("WidgetMessageHandler start showMainMenu");

		MainActivityBase.mainMenu_Layout_.setVisibility(View.VISIBLE);
		MainActivityBase.bottomPanel_.setVisibility(View.INVISIBLE);
		MainActivityBase.loading_status_textView_.setVisibility(View.INVISIBLE);
		
		MainActivityBase.button_start_tutorial_.setVisibility(View.VISIBLE);
		MainActivityBase.button_start_tutorial_.setOnClickListener(startButtonClickHandler_);
		MainActivityBase.button_combat_sim_.setVisibility(View.VISIBLE);
		MainActivityBase.button_combat_sim_.setOnClickListener(startButtonClickHandler_);
			
		MainActivityBase.button_start_game_.setVisibility(View.VISIBLE);
		MainActivityBase.button_start_game_.setOnClickListener(startButtonClickHandler_);
			
		MainActivityBase.button_load_game_.setVisibility(View.VISIBLE);
		// Collapsing here also restores any button left drawn as cooling.
		this.showAllyUnitBuyButtons(false, "", 0 /* coolingResId */);
		
		// With no simulation thread, the load button keeps whatever enabled state and text it had
		// before.
		if (simThread_ != null) {
			String stateShortDescription = simThread_.getStateFileShortDescription();
			// A non-empty description enables loading and appends it in brackets to the load
			// prefix. An empty one disables the button and shows the default text. In that case no
			// listener is attached here.
			if (stateShortDescription.length() > 0) {
				MainActivityBase.button_load_game_.setEnabled(true);
				MainActivityBase.button_load_game_.setText(
						resources_.getString(R.string.mainMenu_button_load_prefix) + 
						" (" + stateShortDescription + ")");
				MainActivityBase.button_load_game_.setOnClickListener(startButtonClickHandler_);
			} else {
				MainActivityBase.button_load_game_.setEnabled(false);
				MainActivityBase.button_load_game_.setText(
							resources_.getString(R.string.mainMenu_button_load_default));
			}
		}
		
		// Additional main menu features
		if (RendererManager.isScreenNotWideEnough() && 
				(MainActivityBase.main_menu_warning_.getVisibility() == View.INVISIBLE)) {
			// The small-screen warning is set only if the warning view is currently INVISIBLE. If
			// another warning is already visible on a narrow screen, its text and
			// GameView.screenNotWideEnough_ stay unchanged.
			MainActivityBase.main_menu_warning_.setVisibility(View.VISIBLE);
			MainActivityBase.main_menu_warning_.setText(
					resources_.getString(R.string.mainMenu_warning_small_screen));

			GameView.screenNotWideEnough_ = true;
		
		} else if ( ! RendererManager.isScreenNotWideEnough() && 
									(MainActivityBase.main_menu_warning_.getVisibility() == View.VISIBLE)) {
			
			// On a wide enough screen, any visible warning is hidden, including one set by
			// SHOW_MAIN_MENU_WARNING, and the flag is cleared.
			MainActivityBase.main_menu_warning_.setVisibility(View.INVISIBLE);
			GameView.screenNotWideEnough_ = false;
		} 
		
		// The ad view shows with the menu; each start-button click hides it again.
		MainActivityBase.setAdMobViewVisible(true);
	}
	
	
	/**
	 * Show the summary dialog.
	 * 
	 * @param result
	 * @param numKills
	 * @param numLost
	 * @param numBulletsFired
	 * @param numMissilesFired
	 * @param numBulletsHit
	 * @param numMissilesHit
	 */
	private void showSummaryDialog(
			String result, int numKills, int numLost, 
			int numBulletsFired, int numMissilesFired,
			int numBulletsHit, int numMissilesHit, 
			GameViewWidgetWrapper.SummaryDialogMessageType messageType,
			GameViewWidgetWrapper.SummaryDialogBackgroundType backgroundType, 
			boolean commitPlayHistory) {
		
		// The simulation is paused before the dialog opens; committing play history is only
		// scheduled on the simulation thread, not done here.
		simThread_.pauseSim(false, "showing summary dialog", false);
		if (commitPlayHistory) {
			simThread_.scheduleToCommitPreferencesAndPause("showing summary dialog");
		}
		
		// The buy panel is collapsed and any cooling button restored before the dialog appears.
		this.showAllyUnitBuyButtons(false, "", 0 /* coolingResId */);
		
		WidgetUtil.showSummaryDialog(context_, resources_, 
				simThread_,
				result, numKills, numLost, 
				numBulletsFired, numMissilesFired,
				numBulletsHit, numMissilesHit,
				messageType, backgroundType);
	}
	
	
		
	/**
	 * Control whether reinforce-buy menu button is shown.
	 * 
	 * @param show
	 */
	private void showReinforceMenuButton(boolean show) {
		ImageButton imageButton = 
			(ImageButton) MainActivityBase.resourceIdViewMap_.get(R.id.ButtonBuyReinforce);
		// INVISIBLE rather than GONE keeps the button's layout space. refreshUnitBuyButtons treats
		// anything other than VISIBLE as hidden.
		imageButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	
	/**
	 * Refresh buy-reinforcement buttons.
	 */
	private void refreshUnitBuyButtons(int coolingResId) {
		// Three cases. If the reinforce button is not visible, the panel collapses. If the panel
		// is open, it is redrawn for the current heli state with the given cooling button.
		// Otherwise the panel is collapsed again.
		if (MainActivityBase.resourceIdViewMap_.get(R.id.ButtonBuyReinforce)
										.getVisibility() != View.VISIBLE) {   
			this.showAllyUnitBuyButtons(false, "", 0  /* coolingResId */);
			
		} else if (MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout)
				.getVisibility() == View.VISIBLE) {

			// A null game state leaves the open panel and its cooling mark untouched.
			GameState gameState = simThread_.getGameStateManager().getGameState();
			if (gameState != null) {
				// A cached heli of a valid class gives "reinforce" mode. No cached heli, or an
				// INVALID class, gives "gone" mode with the player-heli offers.
				if (gameState.heliStateCache_ != null &&
					gameState.heliStateCache_.getUnitClass() != HeliState.UnitClass.INVALID) {
					this.showAllyUnitBuyButtons(true, "reinforce", coolingResId);
                    
				} else {
					   this.showAllyUnitBuyButtons(true, "gone", coolingResId);
				}
			}
		} else {
			this.showAllyUnitBuyButtons(false, "", 0 /* coolingResId */);
		}
	}
		
	
	/**
	 * Show the heli or ally ground unit buy buttons.
	 * 
	 * @param coolingResId
	 */
	private void showAllyUnitBuyButtons(boolean show, String where, int coolingResId) {
		
		// Runs on every call, including hide: the previously cooling button gets its normal
		// background back, and a transparent DST filter leaves the image unchanged.
		if (buyButtonCoolingResId_ != 0) {
		   ImageButton imageButton = 
		      (ImageButton) MainActivityBase.resourceIdViewMap_.get(buyButtonCoolingResId_);
		   imageButton.setBackgroundDrawable(buyButtonBackgroundDrawable_);
		   imageButton.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST);
		   
		   buyButtonCoolingResId_ = 0;
		}

		if (show) {		
			// The supply-limit note always starts hidden; only the "reinforce" branch can show it
			// again.
			MainActivityBase.resourceIdViewMap_.get(R.id.BuyMsgSupplyLimit).setVisibility(View.GONE);
			// Valid "where" values are "gone" (the player has no heli, so offer player helis
			// only), "reinforce" (offer AI helis and ground units), and "actually_invisible". Any
			// other value throws, but only when show is true.
			if (where.equals("gone")) {
				
				MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout)
								.setVisibility(View.VISIBLE);
				
				// Show practice chopper
				this.setBuyButtonPriceVisibility(R.id.BuyHeliPracticeButtonLayout, View.VISIBLE);			
				// With forAssistAi false, these helis are priced as upgrades with trade-in when
				// the player still has a living heli.
				this.showHeliBuyButtonWithPrice(
						R.id.BuyButtonHeliPractice, R.id.BuyPriceHeliPractice,
						HeliState.UnitClass.UH72, false /* forAssistAi  */);
				
				// Show ah64
				this.setBuyButtonPriceVisibility(R.id.BuyHeliAttackButtonLayout, View.VISIBLE);			
				this.showHeliBuyButtonWithPrice(
						R.id.BuyButtonHeliAttack, R.id.BuyPriceHeliAttack,
						HeliState.UnitClass.AH64, false /* forAssistAi  */);
				
				// Show ah-1
				this.setBuyButtonPriceVisibility(R.id.BuyHeliAttackAdvButtonLayout, View.VISIBLE);			
				this.showHeliBuyButtonWithPrice(
						R.id.BuyButtonHeliAttackAdv, R.id.BuyPriceHeliAttackAdv,
						HeliState.UnitClass.AH1, false /* forAssistAi  */);
				
				// Only the three player-heli offers appear in this mode; AI helis and ground units
				// are hidden.
				this.setBuyButtonPriceVisibility(R.id.BuyHeliAiAttackGunButtonLayout, View.INVISIBLE);
				this.setBuyButtonPriceVisibility(R.id.BuyHeliAiAttackMissileButtonLayout, View.INVISIBLE);
				
				this.setBuyButtonPriceVisibility(R.id.BuyHumveeGunButtonLayout, View.INVISIBLE);
				this.setBuyButtonPriceVisibility(R.id.BuyHumveeRocketButtonLayout, View.INVISIBLE);
				this.setBuyButtonPriceVisibility(R.id.BuyMobartButtonLayout, View.INVISIBLE);	
				
			} else if (where.equals("reinforce")) {
				
				MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout)
				.setVisibility(View.VISIBLE);

				// for now, you cannot buy practice, ah-64, or ah-1
				this.setBuyButtonPriceVisibility(R.id.BuyHeliPracticeButtonLayout, View.INVISIBLE);
				this.setBuyButtonPriceVisibility(R.id.BuyHeliAttackButtonLayout, View.INVISIBLE);
				this.setBuyButtonPriceVisibility(R.id.BuyHeliAttackAdvButtonLayout, View.INVISIBLE);

				// The test is strictly greater than, so ally supply exactly at
				// MAX_TOTAL_UNIT_SUPPLY still allows buying. The note shows the limit in brackets.
				// The three layouts hidden here are set VISIBLE again just below, and those
				// buttons end up visible but drawn disabled, since the helpers repeat this check.
				if (simThread_.getGameStateManager().getGameState().
						getTotalUnitSupply(UnitStateBase.Race.ALLY) > Economy.MAX_TOTAL_UNIT_SUPPLY) {
					
					TextView reachedLimitView = 
						(TextView) MainActivityBase.resourceIdViewMap_.get(R.id.BuyMsgSupplyLimit);
					reachedLimitView.setVisibility(View.VISIBLE);
					reachedLimitView.setText(
						resources_.getString(R.string.reached_total_unit_supply_limit) + 
														" (" + Economy.MAX_TOTAL_UNIT_SUPPLY + ")");
					
					this.setBuyButtonPriceVisibility(
							R.id.BuyHeliAiAttackGunButtonLayout, View.INVISIBLE);
					this.setBuyButtonPriceVisibility(
							R.id.BuyHeliAiAttackMissileButtonLayout, View.INVISIBLE);
					this.setBuyButtonPriceVisibility(
			                	R.id.BuyHumveeGunButtonLayout, View.INVISIBLE);
				}
				
				// AI helis use forAssistAi true, so they always cost the full price with no
				// trade-in.
				this.setBuyButtonPriceVisibility(R.id.BuyHeliAiAttackGunButtonLayout, View.VISIBLE);
				this.showHeliBuyButtonWithPrice(
							R.id.BuyButtonHeliAiAttackGun, R.id.BuyPriceHeliAiAttackGun,
							HeliState.UnitClass.AH64AI_GUN, true /* forAssistAi  */);

				this.setBuyButtonPriceVisibility(R.id.BuyHeliAiAttackMissileButtonLayout, View.VISIBLE);
				this.showHeliBuyButtonWithPrice(
						R.id.BuyButtonHeliAiAttackMissile, R.id.BuyPriceHeliAiAttackMissile,
						HeliState.UnitClass.AH64AI_MISSILE, true /* forAssistAi  */);

				this.setBuyButtonPriceVisibility(R.id.BuyHumveeGunButtonLayout, View.VISIBLE);
				this.showGroundUnitBuyButtonWithPrice(R.id.BuyButtonHumveeGun, 
														R.id.BuyPriceHumveeGun, "humvee_gunShooter_");
				
				// The level's allowAdvancedReinforce_ flag decides whether the rocket humvee and
				// mobart offers appear.
				LevelStateBase currentLevelState = simThread_.getGameStateManager().
														getGameState().currentLevelState_;
				if (currentLevelState.allowAdvancedReinforce_) {
					this.setBuyButtonPriceVisibility(R.id.BuyHumveeRocketButtonLayout, View.VISIBLE);
					this.showGroundUnitBuyButtonWithPrice(R.id.BuyButtonHumveeRocket, 
															R.id.BuyPriceHumveeRocket, "humvee_missLauncher_");
					this.setBuyButtonPriceVisibility(R.id.BuyMobartButtonLayout, View.VISIBLE);
					this.showGroundUnitBuyButtonWithPrice(R.id.BuyButtonMobart, 
							R.id.BuyPriceMobart, "mobart_");
					
				} else {
					this.setBuyButtonPriceVisibility(R.id.BuyHumveeRocketButtonLayout, View.INVISIBLE);
					this.setBuyButtonPriceVisibility(R.id.BuyMobartButtonLayout, View.INVISIBLE);
				}
				
			} else if (where.equals("actually_invisible")) {
				
	            // The net result is INVISIBLE: the panel keeps its layout space without showing.
	            // Toggle and refresh treat it as closed.
	            MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout)
	                .setVisibility(View.VISIBLE);
	            MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout)
	                .setVisibility(View.INVISIBLE);  
	            
			} else {
				// An unknown mode throws with no message, but only when show is true; the hide
				// path ignores "where".
				throw (new RuntimeException());
			}
			
			// The cooling mark is applied after the enable/disable pass; before it, that pass
			// would reset the background and filter.
			if (coolingResId != 0) {
				ImageButton imageButton = 
					(ImageButton) MainActivityBase.resourceIdViewMap_.get(coolingResId);

				// A button that already has the disabled background, for example because it is
				// unaffordable, is not marked, and buyButtonCoolingResId_ stays 0. Only one button
				// is tracked at a time.
				if (imageButton.getBackground() != buyButtonDisabledBackgroundDrawable_) {
					imageButton.setColorFilter(
							ColorScheme.getBrightnessAdjustedColor(
		        		  			Color.argb(0x1e /* alpha */, 0x82, 0x64, 0x82), false /* bright */), 
							PorterDuff.Mode.XOR);
					imageButton.setBackgroundDrawable(buyButtonDisabledBackgroundDrawable_);
					buyButtonCoolingResId_ = coolingResId;
				}
			}
			
		} else {
			// Hiding uses GONE, so the panel gives up its layout space.
			MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout)
							.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Shows heli unit buy buttons.  An upgrade may not need to be the same unit class. 
	 * 
	 * @param imageButtonResId
	 * @param priceResId
	 * @param unitClass
	 * @param forAssistAi 
	 */
	private void showHeliBuyButtonWithPrice(int imageButtonResId, int priceResId, 
				      						HeliState.UnitClass unitClass, boolean forAssistAi) {
		
		// Over the supply limit, the button is disabled but still shows the full price. Otherwise
		// there is a plain purchase (no living heli, or an AI heli), which is enabled when money
		// >= price; for example, price 500 and money 500 is enabled.
		int price = Economy.getBuyHeliPrice(unitClass);
		if (simThread_.getGameStateManager().getGameState().
				getTotalUnitSupply(UnitStateBase.Race.ALLY) > Economy.MAX_TOTAL_UNIT_SUPPLY) {

			this.disableBuyButton(imageButtonResId);
			this.disablePriceText(priceResId, price);

		} else {
			int allyMoney = simThread_.getGameStateManager().getGameState().
										getMoney(UnitStateBase.Race.ALLY);
			// heliStateCache_ may be null, and the test below handles that before any field is
			// read.
			HeliState	heliState      = simThread_.getGameStateManager().
										getGameState().heliStateCache_;
			
			// Can't do an upgrade if having no heli.
			if (heliState == null || heliState.hitPoint_ == 0 || forAssistAi) {
				
				if (allyMoney < price) {
					this.disableBuyButton(imageButtonResId);
					this.disablePriceText(priceResId, price);
				} else {	
					
					this.enableBuyButton(imageButtonResId, price);
					this.enablePriceText(priceResId, price, false /* isUpgrade */);
				}
				
			} else { // consider upgrade from current heli
				
				// Buying the class already flown is disabled, and a price of 0 hides the price
				// text.
				if (heliState.getUnitClass() == unitClass) {
					this.disableBuyButton(imageButtonResId);
					this.disablePriceText(priceResId, 0);
				
				} else {

					// Adjust price for trade-in allowance
					int tradeInBuyPrice = price - Economy.getTradeInPrice(heliState);
					
					// Upgrades need money strictly greater than the net price. Example: price 800
					// with trade-in 300 gives 500; money 500 is disabled, while 501 is enabled and
					// shows "(+) $500". A trade-in at or above the price disables the button; a
					// net 0 hides the price, and a negative net shows as "$-100".
					if (tradeInBuyPrice <= 0 || allyMoney <= tradeInBuyPrice) {
						this.disableBuyButton(imageButtonResId);
						this.disablePriceText(priceResId, tradeInBuyPrice);
						
					} else {
						// The net price after trade-in is what a click records.
						this.enableBuyButton(imageButtonResId, tradeInBuyPrice);
						this.enablePriceText(priceResId, tradeInBuyPrice, true /* isUpgrade */);
					}
				}
			}
		}
	}


	/**
	 * Shows ground unit buy buttons.
	 * 
	 * @param imageButtonResId
	 * @param priceResId
	 * @param unitNamePrefix
	 */
	private void showGroundUnitBuyButtonWithPrice(
				int imageButtonResId, int priceResId, String unitNamePrefix) {
		
		// Same supply and money rules as a plain heli purchase; the unit name prefix selects the
		// price.
		int price = Economy.getBuyGroundUnitPrice(unitNamePrefix);

		if (simThread_.getGameStateManager().getGameState().
				getTotalUnitSupply(UnitStateBase.Race.ALLY) > Economy.MAX_TOTAL_UNIT_SUPPLY) {
			
			this.disableBuyButton(imageButtonResId);
			this.disablePriceText(priceResId, price);

		} else {
			int allyMoney = simThread_.getGameStateManager().getGameState().
										getMoney(UnitStateBase.Race.ALLY);
			
			if (allyMoney < price) {
				this.disableBuyButton(imageButtonResId);
				this.disablePriceText(priceResId, price);

			} else {	
				this.enableBuyButton(imageButtonResId, price);
				this.enablePriceText(priceResId, price, false /* isUpgrade */);
			}
		}
	}


	/**
	 * Set the visibility of buy button price.
	 * 
	 * @param layoutResId
	 * @param vis
	 */
	private void setBuyButtonPriceVisibility(int layoutResId, int vis) {
		// Hides or shows the whole layout holding both the button and its price.
		View layout = (View)MainActivityBase.resourceIdViewMap_.get(layoutResId);
		layout.setVisibility(vis);
	}
	
	
	/**
	 * Disables the buy button.
	 * 
	 * @param imageButtonResId
	 */
	private void disableBuyButton(int imageButtonResId) {
		ImageButton imageButton = 
			(ImageButton) MainActivityBase.resourceIdViewMap_.get(imageButtonResId);
		
		// A disabled button buys nothing: the listener from an earlier enable is dropped.
		imageButton.setOnClickListener(null);
		// SRC_IN replaces the color of the image's opaque pixels with the tint. Like every color
		// in this class, it goes through ColorScheme.getBrightnessAdjustedColor.
		imageButton.setColorFilter(
				ColorScheme.getBrightnessAdjustedColor(
		    		Color.argb(0x40 /* alpha */, 0x80, 0x40, 0x40), false /* bright */), 
				PorterDuff.Mode.SRC_IN);
		imageButton.setBackgroundDrawable(buyButtonDisabledBackgroundDrawable_);
	}
	
	
	/**
	 * Enables the buy buttons.
	 * 
	 * @param imageButtonResId
	 * @param price
	 */
	private void enableBuyButton(final int imageButtonResId, final int price) {
		ImageButton imageButton = 
			(ImageButton) MainActivityBase.resourceIdViewMap_.get(imageButtonResId);
		
		// Undoes disableBuyButton: normal background, and a transparent DST filter that leaves the
		// image as drawn.
		imageButton.setBackgroundDrawable(buyButtonBackgroundDrawable_);
		imageButton.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST);

		
		// Each call sets a new listener that replaces the earlier one. It captures this id and
		// price, so a click records the price shown at the last refresh.
		imageButton.setOnClickListener( new View.OnClickListener() {

		   public void onClick(View v) { 
			   Logger.logInfo("clicked buy button " + imageButtonResId + ", price: " + 
					   									price + 
					   			", buyButtonCoolingResId_: " + buyButtonCoolingResId_);
			   
			   // Clicks on the button marked cooling are ignored. Any other click only stores
			   // price and id in GameState fields; no purchase happens in this handler.
			   if (imageButtonResId != buyButtonCoolingResId_) {
				   simThread_.getGameStateManager().getGameState().buyButtonTouchedPrice_ = price;
				   simThread_.getGameStateManager().getGameState().buyButtonTouchedResId_ = imageButtonResId;   
			   }
		   }
		});
	}
	
	
	/**
	 * Disable the price text.
	 * 
	 * @param priceTextResId
	 * @param price
	 */
	private void disablePriceText(int priceTextResId, int price) {
		TextView priceTextView = 
			   (TextView) MainActivityBase.resourceIdViewMap_.get(priceTextResId);
		// A price of 0 hides the text entirely. This is how a same-class upgrade shows no price.
		if (price == 0) {
			priceTextView.setVisibility(View.INVISIBLE);
			
		} else {

			// A non-zero price, even a negative net upgrade price, shows as "$" plus the number in
			// a dim color.
			priceTextView.setVisibility(View.VISIBLE);
			priceTextView.setText("$" + price);
			priceTextView.setTextColor(
					ColorScheme.getBrightnessAdjustedColor(
											Color.argb(0x50, 0x6e, 0x60, 0x60), false /* bright */));
		}
   	}
	
   
	/**
	 * Enable the price text.
	 * 
	 * @param priceTextResId
	 * @param price
	 * @param isUpgrade
	 */
	private void enablePriceText(int priceTextResId, int price, boolean isUpgrade) {
		TextView priceTextView = 
			   (TextView) MainActivityBase.resourceIdViewMap_.get(priceTextResId);
		priceTextView.setVisibility(View.VISIBLE);
		String text = ("$" + price);
		// An upgrade price 500 shows as "(+) $500"; a plain purchase shows "$500", in bright
		// white.
		if (isUpgrade) {
			text = "(+) " + text;
		}		
		priceTextView.setText(text);
		priceTextView.setTextColor(
				ColorScheme.getBrightnessAdjustedColor(
						Color.rgb(0xff, 0xff, 0xff), false /* bright */));
   	}
	
	
	/**
	 * @param show
	 */
	private void showBuyReinforcementCta(boolean show) {
		// INVISIBLE keeps the call-to-action's layout space while hidden.
		MainActivityBase.resourceIdViewMap_.get(R.id.BuyReinforcementCTA)
					.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	
	/**
	 * Handles the click events for the start buttons.
	 */
	private class StartButtonClickHandler implements
			View.OnClickListener {

		/**
		 * Passed to LevelConfigMenu as its handler. As an inner class, the listener also reaches
		 * simThread_ and levelConfigMenu_ directly.
		 */
		private WidgetMessageHandler widgetMessageHandler_;

		/**
		 * Constructor.
		 * @param handler
		 */
		public StartButtonClickHandler(WidgetMessageHandler handler) {
			widgetMessageHandler_ = handler;
		}

		/** implements OnClickListener.onClick */
		public void onClick(View view) {

			// The tutorial starts at once with level index 0 and difficulty 0. The menu is hidden
			// before the level is created, whatever that call returns.
			if (view.getId() == R.id.ButtonTutorialBasics) {			
				Logger.logInfo("WidgetMessageHandler onClick, Tutorial button " + view.getId() +
						" simThread state: " + simThread_.getSimThreadState());
				
				MainActivityBase.mainMenu_Layout_.setVisibility(View.INVISIBLE);
				MainActivityBase.bottomPanel_.setVisibility(View.VISIBLE);
				MainActivityBase.setAdMobViewVisible(false);
				MainActivityBase.mainMenu_Layout_.setFocusable(false);	
				
				simThread_.createInitialLevelAndResumeSim(R.id.ButtonTutorialBasics, 0, 0);
				
			} else if (view.getId() == R.id.ButtonCombatSim ||
						view.getId() == R.id.ButtonStartGame) {
				
				// Both buttons open the level config menu with their own id. The main menu stays
				// visible here; only the ad view is hidden.
				Logger.logInfo("WidgetMessageHandler onClick, Game button " + view.getId() +
					" simThread state: " + simThread_.getSimThreadState());
				
				MainActivityBase.setAdMobViewVisible(false);

				levelConfigMenu_.showLevelConfigMenu(context_, 
									widgetMessageHandler_, 
									simThread_.getGameStateManager(), view.getId());
				
			} else if (view.getId() == R.id.ButtonLoadGame) {
				
				// The menu gives way to the game panel before the saved state is loaded and the
				// simulation paused.
				Logger.logInfo("WidgetMessageHandler onClick, LoadGame button " + view.getId() +
						" simThread state: " + simThread_.getSimThreadState());
				
				MainActivityBase.setAdMobViewVisible(false);
				MainActivityBase.mainMenu_Layout_.setVisibility(View.INVISIBLE);
				MainActivityBase.bottomPanel_.setVisibility(View.VISIBLE);
				MainActivityBase.mainMenu_Layout_.setFocusable(false);	
				
				simThread_.loadStateAndPauseSim();
				
			} else {
				// The listener is only attached in showMainMenu, to the tutorial, combat, start
				// and load buttons; any other view id throws.
				throw (new RuntimeException("WidgetMessageHandler onClick, " + ", view id = " + view.getId()));
			}
		}
	}
}
