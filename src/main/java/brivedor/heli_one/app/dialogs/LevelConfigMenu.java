/*
 * Builds and shows a mission-selection dialog for one level group. It holds one inflated panel per
 * configured mission, and each panel shows, for every difficulty, either a locked label or
 * win/loss counts from play history; difficulty radio buttons enable or disable each panel's start
 * button. A start press sends the group's resource id, mission index and difficulty ordinal to the
 * caller's handler and dismisses the dialog, while cancelling sends a show-main-menu message
 * instead. One static dialog is refilled on each show, and the chosen difficulty, last group id
 * and scroll offset carry over between shows.
 */
package brivedor.heli_one.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.GameView;
import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.WidgetMessageHandler;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.PlayHistory;
import brivedor.heli_one.gamestate.app.LevelConfigBase;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.util.FakeAdMod.AdRequest;
import brivedor.util.Logger;
import brivedor.util.MathUtil;

public class LevelConfigMenu {
	private Context context_;
	private int numMenuShown_;
	private GameStateManager gameStateManager_;
	/**
	 * Picked at random once per instance; when true the in-dialog ad container is aligned to the
	 * dialog's right edge.
	 */
	private boolean showAdOnRightSide_;
	/**
	 * Vertical scroll offset saved when a mission is started and restored the next time the menu
	 * is shown.
	 */
	private int lastScrollPosY_;
	/**
	 * Kept across shows and reset to EASY only when a different level group is opened; its
	 * ordinal, 0 to 3, is what the start message carries.
	 */
	public LevelDifficulty difficultySelected_;
	/**
	 * Resource id of the last group shown; 0 means none yet, which makes
	 * showPreviousLevelConfigMenu return false.
	 */
	private int previousButtonResId_;
	
	/**
	 * Shared by all instances: each constructor call replaces it, and every show method works on
	 * whichever dialog was created last.
	 */
	public static Dialog dialog_ = null; 
	
	public enum LevelDifficulty {
		EASY,
		MEDIUM,
		HARD,
		INSANE
	};
	
	public LevelConfigMenu(Context context) {
		context_ = context;
		lastScrollPosY_ = 0;
		difficultySelected_ = LevelDifficulty.EASY;
		dialog_ = new Dialog(context);
		// Window features must be requested before any content view is set, so this happens here
		// rather than in showLevelConfigMenu.
		dialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
		numMenuShown_ = 0;
		previousButtonResId_ = 0;
		showAdOnRightSide_ = MathUtil.getRandomInt(100) > 50;
	}
	
	public void showLevelConfigMenu(Context context, final Handler startGameHandler, GameStateManager gameStateManager, final int buttonResId) {
		LayoutInflater factory = LayoutInflater.from(context);
		final LinearLayout containerLinear;
		gameStateManager_ = gameStateManager;

		// Opening another group resets the difficulty to EASY; reopening the same group keeps the
		// player's last choice.
		if (previousButtonResId_ != buttonResId) {
			difficultySelected_ = LevelDifficulty.EASY;
		}
		previousButtonResId_ = buttonResId;
			
		// Setting the content view again replaces the views from the previous show, so panels and
		// listeners are rebuilt on each call.
		dialog_.setContentView(R.layout.dialog_combat_config_container);
		final ScrollView scrollView = (ScrollView) dialog_.findViewById(R.id.LevelConfigContainerScrollview);
		containerLinear = (LinearLayout) dialog_.findViewById(R.id.LevelConfigContainerLinear);
		
		LevelConfigBase levelConfig = LevelConfigBase.getLevelConfigObj(buttonResId);
		for (int levelConfigIndex = 0; levelConfigIndex < levelConfig.getItems().size(); levelConfigIndex++) {
			View combatConfigView = factory.inflate(R.layout.dialog_combat_config, null);
			// Fills the panel for mission index levelConfigIndex, including its lock state per
			// difficulty and its start-button handler.
			populateView(combatConfigView, startGameHandler, gameStateManager,
					dialog_, buttonResId, levelConfigIndex, scrollView, levelConfig);
			containerLinear.addView(combatConfigView);
		}

		// Each radio button records its difficulty and reruns the start-button update; only the
		// button matching the carried-over choice is pre-checked.
		RadioButton button = (RadioButton) dialog_.findViewById(R.id.LevelConfigDifficultyEasy);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				difficultySelected_ = LevelDifficulty.EASY;
				updateStartButtonStatus(containerLinear, levelConfig);
			}
		});
		if (difficultySelected_ == LevelDifficulty.EASY) {
			button.setChecked(true);
		}
		
		button = (RadioButton) dialog_.findViewById(R.id.LevelConfigDifficultyMedium);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				difficultySelected_ = LevelDifficulty.MEDIUM;
				updateStartButtonStatus(containerLinear, levelConfig);
			}
		});
		if (difficultySelected_ == LevelDifficulty.MEDIUM) {
			button.setChecked(true);
		}
		
		button = (RadioButton) dialog_.findViewById(R.id.LevelConfigDifficultyHard);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				difficultySelected_ = LevelDifficulty.HARD;
				updateStartButtonStatus(containerLinear, levelConfig);
			}
		});
		if (difficultySelected_ == LevelDifficulty.HARD) {
			button.setChecked(true);
		}

		button = (RadioButton) dialog_.findViewById(R.id.LevelConfigDifficultyInsane);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				difficultySelected_ = LevelDifficulty.INSANE;
				updateStartButtonStatus(containerLinear, levelConfig);
			}
		});
		if (difficultySelected_ == LevelDifficulty.INSANE) {
			button.setChecked(true);
		}

		dialog_.setCancelable(true);
		View levelConfigContainerBottomMessage = dialog_.findViewById(R.id.LevelConfigBottomMessage);
		// INVISIBLE rather than GONE, so the message's space in the layout is kept on narrow
		// screens.
		if (GameView.screenNotWideEnough_) {
			levelConfigContainerBottomMessage.setVisibility(View.INVISIBLE);
		} else {
			levelConfigContainerBottomMessage.setVisibility(View.VISIBLE);
		}
		
		// Run once before showing, so start buttons and highlights already match the current
		// difficulty.
		updateStartButtonStatus(containerLinear, levelConfig);
		dialog_.show();
		gameStateManager_.getGameState().soundStates_.playMusic(SoundManager.MUSIC_NAME.DEAR_GENERAL, false);

		// Restore the scroll position from the last time a mission was started
		scrollView.post(new Runnable() {
			public void run() {
				// Posted rather than called directly, so it runs after show() returns and the new
				// panels are in the scroll view.
				scrollView.smoothScrollTo(0, lastScrollPosY_);
			}
		});
		
		//////////////////////////////
		// Setup the AdMob ad
		if (Config.SHOW_ADMOB && gameStateManager_.getNumShowedLord() == 0) {
			// Ad handling runs only when ads are enabled and getNumShowedLord() returns 0.
			// Location 1 places the ad view in this dialog; location 0 only makes it visible again
			// through MainActivityBase when the dialog is cancelled.
			if (MainActivityBase.adMobLocation_ == 1) {
				Logger.logInfo("AdMob show in level config menu");
				final RelativeLayout levelConfigAdmobContainer = (RelativeLayout) dialog_.findViewById(R.id.LevelConfigAdMobContainer);
				
				// A view can have only one parent, so it is added only while detached; start and
				// cancel both remove it from this container again.
				if (MainActivityBase.adMobView_.getParent() == null) {
					Logger.logInfo("AdMob adding to parent levelConfigAdmobContainer and requesting Ad");
					levelConfigAdmobContainer.addView(MainActivityBase.adMobView_);
				}

				if (showAdOnRightSide_) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						    RelativeLayout.LayoutParams.WRAP_CONTENT, 
						    RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					levelConfigAdmobContainer.setLayoutParams(params); 
				}
				levelConfigAdmobContainer.setVisibility(View.VISIBLE);
				MainActivityBase.adMobView_.loadAd(new AdRequest());
				MainActivityBase.adMobView_.setVisibility(View.VISIBLE);
		
				// Cancel fires on the back key or an outside touch, since the dialog is
				// cancelable; it hides and detaches the ad before returning to the main menu.
				OnCancelListener ocl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Logger.logInfo("AdMob hide from level config menu");
						MainActivityBase.adMobView_.setVisibility(View.INVISIBLE);
						levelConfigAdmobContainer.removeView(MainActivityBase.adMobView_);
						onShowMainMenu();
					}
				};
				dialog_.setOnCancelListener(ocl);
			} else if (MainActivityBase.adMobLocation_ == 0){
				OnCancelListener ocl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						MainActivityBase.setAdMobViewVisible(true);
						onShowMainMenu();
					}
				};
				dialog_.setOnCancelListener(ocl);
			}
		} else if (Config.KOREA_RATING_MIN_VIEW_MSEC > 0) {
			// Without ads, cancelling only sends the main-menu message.
			OnCancelListener ocl = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					onShowMainMenu();
				}
			};
			dialog_.setOnCancelListener(ocl);
		} else {
			OnCancelListener ocl = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					onShowMainMenu();
				}
			};
			dialog_.setOnCancelListener(ocl);
		}
		
		numMenuShown_++;
	}
	
	/**
	 * Reopens the menu for the last group shown by this instance, keeping its difficulty; returns
	 * false without showing anything if no group has been shown.
	 */
	public boolean showPreviousLevelConfigMenu(Context context, final Handler startGameHandler, GameStateManager gameStateManager) {
		Logger.logInfo("LevelConfigMenu showPreviousLevelConfigMenu, previousButtonResId_: " + previousButtonResId_);
		if (previousButtonResId_ != 0) {
			showLevelConfigMenu(context, startGameHandler, gameStateManager, previousButtonResId_);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Fills one mission panel with its texts, per-difficulty lock or win/loss line and background
	 * colour, and wires its start button to the caller's handler.
	 */
	private void populateView(View combatConfigView, final Handler startGameHandler, GameStateManager gameStateManager,
			final Dialog dialog, final int buttonResId, final int combatConfigIndex, final ScrollView scrollView, LevelConfigBase levelConfig) {

		LevelConfigBase.ConfigItem item = levelConfig.getItems().get(combatConfigIndex);

		TextView objectiveTextView = (TextView) combatConfigView.findViewById(R.id.LevelConfigObjectiveText);
		objectiveTextView.setText(item.objective_);
		
		TextView friendlyForceTextView = (TextView) combatConfigView.findViewById(R.id.LevelConfigFriendlyText);
		friendlyForceTextView.setText(item.friendlyForces_);
		
		TextView hostileForceTextView = (TextView) combatConfigView.findViewById(R.id.LevelConfigHostileText);
		hostileForceTextView.setText(item.hostileForces_);
		
		TextView scenarioNum = (TextView) combatConfigView.findViewById(R.id.LevelConfigScenarioNum);
		// Shows the resource label followed by a 1-based position, e.g. index 1 of 5 items gives
		// "<label> 2/5".
		scenarioNum.setText(gameStateManager.resources_.getString(R.string.choose_mission_dialog_mission_label) + " " + (combatConfigIndex+1) + "/" + levelConfig.getItems().size());
		
		// A difficulty is locked if the same mission has no win at the next easier difficulty, or
		// the previous mission has no win at this difficulty. E.g. mission 0 on EASY is never
		// locked, while mission 1 on MEDIUM needs a win on mission 1 EASY and on mission 0 MEDIUM.
		for (int diffIndex = 0; diffIndex < LevelDifficulty.values().length; diffIndex++) {
			boolean locked = false;
			PlayHistory.HistoryInfo thisHistoryInfo = gameStateManager.getHistoryInfo(buttonResId, combatConfigIndex, diffIndex);
			
			// Not the first difficulty then check the previous difficulty
			if (diffIndex > 0) {
				PlayHistory.HistoryInfo prevHistoryInfo = gameStateManager.getHistoryInfo(buttonResId, combatConfigIndex, diffIndex - 1);
				if (prevHistoryInfo.numWins_ == 0) {
					locked = true;
				}
			}
			
			// Not the first level then check the previous scenario
			if (!locked && combatConfigIndex > 0) {
				PlayHistory.HistoryInfo prevHistoryInfo = gameStateManager.getHistoryInfo(buttonResId, combatConfigIndex - 1, diffIndex);
				if (prevHistoryInfo.numWins_ == 0) {
					locked = true;
				}
			}
			
			// The per-difficulty history views have consecutive ids
			TextView lockedOrHistory = (TextView) combatConfigView.findViewById(2131296296 + diffIndex);
			// updateStartButtonStatus finds locked entries by comparing the text with this same
			// string, so the locked line must contain nothing else.
			if (locked) {
				lockedOrHistory.setText(gameStateManager.resources_.getString(R.string.choose_mission_dialog_mission_locked));
			} else {
				lockedOrHistory.setText(gameStateManager.resources_.getString(R.string.choose_mission_dialog_mission_win) 
						+ " " + thisHistoryInfo.numWins_ + ", "
						+ gameStateManager.resources_.getString(R.string.choose_mission_dialog_mission_lose) 
						+ " " + thisHistoryInfo.numLoses_);
				if (thisHistoryInfo.numWins_ == 0) {
					int t = thisHistoryInfo.numLoses_;
				}
			}
		}
		
		Button startButton = (Button) combatConfigView.findViewById(R.id.LevelConfigStartButton);
		String buttonText = item.name_;
		View configLayoutInner = combatConfigView.findViewById(R.id.LevelConfigLayoutInner);
		// Type 0 and type 2 items get different backgrounds; any other type throws and stops the
		// menu from being built.
		if (item.levelType_ == 0) {
			configLayoutInner.setBackgroundColor(gameStateManager_.resources_.getColor(R.color.level_config_combat));
		} else if (item.levelType_ == 2) {
			configLayoutInner.setBackgroundColor(gameStateManager_.resources_.getColor(R.color.level_config_assist));
		} else {
			throw new RuntimeException();
		}
		startButton.setText(buttonText);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saved before dismissing so the next show can scroll back to this mission.
				lastScrollPosY_ = scrollView.getScrollY();
				Message handlerMsg = startGameHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("type", WidgetMessageHandler.MessageType.START_FROM_COMBAT_CONFIG_DIALOG.toString());
				b.putInt("buttonResId", buttonResId);
				b.putInt("levelConfigIndex", combatConfigIndex);
				// Difficulty goes out as its ordinal, EASY 0 to INSANE 3.
				b.putInt("difficulty", difficultySelected_.ordinal());
				b.putBoolean("success", true);
				handlerMsg.setData(b);
				startGameHandler.sendMessage(handlerMsg);
				// Detaches the ad view so a later show can attach it again.
				if (Config.SHOW_ADMOB && MainActivityBase.adMobLocation_ == 1) {
					MainActivityBase.adMobView_.setVisibility(View.INVISIBLE);
					RelativeLayout levelConfigAdmobContainer = (RelativeLayout) dialog_.findViewById(R.id.LevelConfigAdMobContainer);
					levelConfigAdmobContainer.removeView(MainActivityBase.adMobView_);
				}
				// dismiss() does not fire the cancel listener, so starting a mission sends no
				// main-menu message.
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Highlights the selected difficulty's line in every panel and enables each start button only
	 * when that line is not the locked label.
	 */
	private void updateStartButtonStatus(LinearLayout containerLinear, LevelConfigBase levelConfig) {
		int difficultySelected = difficultySelected_.ordinal();
		LevelConfigBase.ItemList levelConfigItemList = levelConfig.getItems();
		
		for (int diffIndex = 0; diffIndex < levelConfigItemList.size(); diffIndex++) {
			// Mission i's panel is read from child i + 1 of the container; if a child or its
			// history view is missing, the loop stops and later panels are left as they are.
			View combatConfigView = containerLinear.getChildAt(diffIndex + 1);
			if (combatConfigView == null) {
				break;
			}
			TextView lockedOrHistory = (TextView) combatConfigView.findViewById(2131296296 + difficultySelected);
			if (lockedOrHistory == null) {
				break;
			}
			for (int i = 0; i < LevelDifficulty.values().length; i++) {
				TextView lockedOrHistoryDiff = (TextView) combatConfigView.findViewById(2131296296 + i);
				if (difficultySelected == i) {
					lockedOrHistoryDiff.setBackgroundColor(gameStateManager_.resources_.getColor(R.color.lock_or_history_sel));
				} else {
					lockedOrHistoryDiff.setBackgroundColor(gameStateManager_.resources_.getColor(R.color.lock_or_history_unsel));
				}
			}
			
			Button startButton = (Button) combatConfigView.findViewById(R.id.LevelConfigStartButton);
			// E.g. with HARD selected, a panel whose HARD line reads the locked label gets a
			// disabled start button.
			startButton.setEnabled(!lockedOrHistory.getText().toString().equals(gameStateManager_.resources_.getString(R.string.choose_mission_dialog_mission_locked)));
		}
	}

	/**
	 * Sends a SHOW_MAIN_MENU message to GameView's shared handler; used by every cancel listener
	 * set in showLevelConfigMenu.
	 */
	private void onShowMainMenu() {
		Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
		Bundle b = new Bundle();
		b.putString("type", WidgetMessageHandler.MessageType.SHOW_MAIN_MENU.toString());
		handlerMsg.setData(b);
		GameView.widgetMessageHandler_.sendMessage(handlerMsg);
	}
	
}
