/*
 * Runs the tutorial level as a state machine whose current stage is stored in the TutorialState
 * held in levelState_ and shared with the GameState. Each frame, onFrameUpdate checks the current
 * stage. While goodJobShown_ is false it waits for the stage's task, such as zooming, moving,
 * firing, emptying enemy supply, landing or buying. goToNext then marks the task done, resets the
 * stage timer and arms the next button. Once fireThreeTouched_ is set and a delay has passed,
 * finishedThis clears goodJobShown_, the next instruction appears, and the stage's controls and
 * units are set up. init must run before the first frame; after the last stage the game fades out
 * and returns to the main menu.
 */
package brivedor.heli_one.gamelogic.level;

import android.graphics.Rect;
import android.view.View;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamelogic.brain.HeliBrainActor;
import brivedor.heli_one.gamelogic.brain.HeliBrainBase;
import brivedor.heli_one.gamelogic.brain.HeliporterBrain;
import brivedor.heli_one.gamelogic.brain.HumveeBrain;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.tutorial.BalloonState;
import brivedor.heli_one.gamestate.tutorial.ObstacleBoxState;
import brivedor.heli_one.gamestate.tutorial.TutorialState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HeliporterState;
import brivedor.heli_one.gamestate.unit.HumveeState;
import brivedor.heli_one.gamestate.world.WorldState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.util.Logger;
import brivedor.util.MathUtil;
import brivedor.util.Economy;

import java.util.ListIterator;

/**
 * Tutorial area
 */
public class TutorialBasics extends GameLevelBase {
  private static final long serialVersionUID = 1L;

  /**
   * Created in setInitialState and handed to resetHeliState by setInitialHeliState.
   */
  private HeliBrainActor heliBrainActor_;

  /**
   * Spawn x; HELI_INIT_POS_Y is the ground height and HELI_INIT_POS_Y_AIR is the height stages use
   * to put the heli back in the air.
   */
  private static final int HELI_INIT_POS_X = 50;
  private static final int HELI_INIT_POS_Y = 0;
  private static final int HELI_INIT_POS_Y_AIR = 50;
  /**
   * First obstacle stacks are placed this far plus OBSTACLE_TARGET_X_DIST; the heliporter is also
   * created at this x.
   */
  private static final int OBSTACLE_TARGET_X_DIST_0 = 70;
  /**
   * Spacing between obstacle stacks and between balloons; also the heli x at the start of the
   * landing stage, 30 units right of the heliporter.
   */
  private static final int OBSTACLE_TARGET_X_DIST = 100;
  /**
   * Delay in seconds that only the touch-move stage uses before accepting the next button.
   */
  private static final int BASE_MSG_TIME = 2;

  /**
   * Swaps the enemy supply label image for a balloon icon and hides money; money is shown again in
   * the BUY_REINFORCEMENT stage.
   */
  public TutorialBasics(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
    super(gameStateManager, gameViewWidgetWrapper);
    Logger.logInfo("Tutorial, constructor");
    gameViewWidgetWrapper.setEnemySupplyLabelImage(R.drawable.race_stat_label_balloon);
    gameViewWidgetWrapper.setMoneyVisibility(View.INVISIBLE, false);
  }

  @Override
  public void init(boolean newLevel, int difficulty) {
    if (newLevel) {
      setInitialState();
      gameStateManager_.getGameState().currentLevelState_ = levelState_;
    } else {
      levelState_ = (TutorialState) gameStateManager_.getGameState().currentLevelState_;
      // Show the last tutorial message again...
      if (((TutorialState) levelState_).lastTutorialMsg_.length() > 0) {
        showTutorialMsg(((TutorialState) levelState_).lastTutorialMsg_, false);
      }
    }
    super.init(newLevel, difficulty);
    gameViewWidgetWrapper_.setLevelInfoText(gameStateManager_.resources_.getString(R.string.mainMenu_button_text_start_tutorial));
    gameViewWidgetWrapper_.showBuyReinforceButton(false);
    gameViewWidgetWrapper_.showAllyUnitBuyButtons(true, "actually_invisible");
  }
  
  /**
   * Builds a 500-wide world, the heli and the box stacks, and disables every move control and both
   * fire types so the first stage can only be completed by zooming.
   */
  private void setInitialState() {
    Logger.logInfo("Tutorial, setInitialState");
    levelState_ = new TutorialState();
    TutorialState state = (TutorialState) levelState_;
    GameState gameState = gameStateManager_.getGameState();
    
    // world state
    gameState.worldState_.setWorldSize(500);
    gameState.worldState_.generateAllDoodads(WorldState.WorldType.COMBAT_TUTORIAL);
    // This writes to the shared Config singleton, not to the level state.
    Config.getSingleton().minZoomToHeliHeightRatio = 10;
    
    // heli state
    HeliState heliState = new HeliState("HeliActor");
    heliBrainActor_ = new HeliBrainActor();
    
    setInitialHeliState(heliState); // this includes creating stuff related to heli.    
    gameState.addUnit(heliState);
    
    // Obstacle boxes
    createObstacleBoxes(gameState);

    // The None stage waits until this timer exceeds 3 seconds.
    state.timeSinceModeChanged_ = 0; // First tutorial message shows after a few seconds
    gameState.forceControlMoveFeedbackType_ = 2;
    gameState.forceTiltControlMove_ = GameState.ControlMoveForceType.FORCE_DISABLE;
    gameState.forceButtonControlMove_ = GameState.ControlMoveForceType.FORCE_DISABLE;
    gameState.forceButtonControlTurn_ = GameState.ControlMoveForceType.FORCE_DISABLE;
    gameState.forceTouchControlMove_ = GameState.ControlMoveForceType.FORCE_DISABLE;
    gameState.controlFireOneType_ = GameState.ControlFireOneType.NONE;
    gameState.controlFireTwoType_ = GameState.ControlFireTwoType.NONE;
    gameViewWidgetWrapper_.setGameStatusMsg(gameStateManager_.resources_.getString(R.string.mainMenu_button_text_start_tutorial), 2);

    state.tutorialShown_ = TutorialState.TutorialShown.None;
  }

  /**
   * Puts the heli back at spawn on the ground and clears bullets. A heli whose class is INVALID
   * becomes a UH72; any other class is kept, for example an AH64 from the later stages, and its
   * movement and fire are stopped.
   */
  private void setInitialHeliState(HeliState heliState) {
    heliState.resetUnitStateBase(HELI_INIT_POS_X, HELI_INIT_POS_Y);
    gameStateManager_.getGameState().bulletStates_.resetState();
    HeliState.UnitClass heliClassBefore = heliState.getUnitClass();
    if (heliClassBefore == HeliState.UnitClass.INVALID) {
      heliState.resetHeliState(UnitStateBase.Race.ALLY, heliBrainActor_, 
          HeliState.UnitClass.UH72, HeliState.ControlMode.USER_OR_AI, 100);
    } else {
      heliState.resetHeliState(UnitStateBase.Race.ALLY, heliBrainActor_,
          heliClassBefore, HeliState.ControlMode.USER_OR_AI, 100);
      heliState.stopAllMoveAndFire();
    }
  }

  @Override
  public String getShortDescription() {
    // Progress is shown as "n/m" with m = enum size − 2. For example, with 13 values ordinal 3
    // reads "4/11", and ordinals 11 and 12 read as complete.
    TutorialState state = (TutorialState) levelState_;
    if (state == null) return "";
    if (state.tutorialShown_.ordinal() + 2 >= TutorialState.TutorialShown.values().length) {
      return gameStateManager_.resources_.getString(R.string.tutorial_complete);
    }
    return gameStateManager_.resources_.getString(R.string.tutorial_caption) + " " + (state.tutorialShown_.ordinal() + 1) + "/" +
      (TutorialState.TutorialShown.values().length - 2);
  }
  
  /**
   * Checks user input from heliStateCache_ or gameState.fireThreeTouched_
   * and advances the tutorial steps.
   */
  @Override
  public void onFrameUpdate(int elapsedMsec) {
    // Converts milliseconds to seconds; the stage timer grows every frame and is reset by goToNext
    // and by some stage switches.
    float elapsedSec = elapsedMsec / 1000.0f;
    TutorialState state = (TutorialState) levelState_;
    state.timeSinceModeChanged_ += elapsedSec;
    GameState gameState = gameStateManager_.getGameState();
    // Assumes the cached heli is this level's HeliState driven by a HeliBrainActor.
    HeliState heliState = (HeliState) gameState.heliStateCache_;
    HeliBrainActor heliBrain = (HeliBrainActor) heliState.getBrain();
    
    // This check comes before every stage, so on the frame the heli is rebuilt no stage logic
    // runs.
    if (heliState.getUnitClass() == HeliState.UnitClass.INVALID) {
      // The heli state is reused, so reset it completely when it became invalid.
      setInitialHeliState(heliState); // now it's valid.
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.None) {
      if (state.timeSinceModeChanged_ > 3) { // don't show immediately after start
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_1a), true);
        state.tutorialShown_ = TutorialState.TutorialShown.ZOOM_IN_OUT;
        finishedThis();
        // For the zoom stage userActionValue_ is used as a bit mask.
        state.userActionValue_ = 0;
      }
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.ZOOM_IN_OUT) {
      if (!state.goodJobShown_) {
        // Bit 1 means zoomed to within 400 of maxZoomPercent_ and bit 2 means below 150. Because
        // of the else-if only one bit can be set per frame, in either order; for example, zooming
        // fully out sets 1 and then zooming under 150 sets 2, giving 3.
        if (gameState.cameraState_.zoomPercent_ > Config.getSingleton().maxZoomPercent_ - 400) {
          state.userActionValue_ |= 1;
        }
        else if (gameState.cameraState_.zoomPercent_ < 150) {
          state.userActionValue_ |= 2;
        }
        if (state.userActionValue_ == 3) {
          showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_1b), false);
          goToNext(true);
          // Cleared so that a touch made before the good-job message cannot skip straight past it.
          gameState.fireThreeTouched_ = false;
        }
      } else {
        if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 3) {
          showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_2a), true);
          finishedThis();
          state.tutorialShown_ = TutorialState.TutorialShown.HELI_LIGHT_MOVE_TILT;
          // From here on userActionValue_ holds the starting x, used to measure how far the heli
          // has moved.
          state.userActionValue_ = heliState.getIntPosX();
          gameState.forceTiltControlMove_ = GameState.ControlMoveForceType.FORCE_ENABLE;
        } 
      }
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.HELI_LIGHT_MOVE_TILT) {
      // The tilt task counts as done after moving more than 20 units either way from that x.
      if (!state.goodJobShown_ && Math.abs(state.userActionValue_ - heliState.getIntPosX()) > 20) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_2b), false);
        goToNext(true);
        gameState.fireThreeTouched_ = false;
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 3) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_3a), true);
        finishedThis();
        state.tutorialShown_ = TutorialState.TutorialShown.HELI_LIGHT_MOVE_TOUCH;
        gameState.forceTiltControlMove_ = GameState.ControlMoveForceType.FORCE_DISABLE;
        gameState.forceTouchControlMove_ = GameState.ControlMoveForceType.FORCE_ENABLE;
        heliBrain.userInputMoveEnd();
        state.userActionValue_ = heliState.getIntPosX();
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.HELI_LIGHT_MOVE_TOUCH) {
      // The touch task needs only more than 10 units of movement.
      if (!state.goodJobShown_ && Math.abs(heliState.getIntPosX() - state.userActionValue_) > 10) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_3b), false);
        goToNext(true);
        gameState.fireThreeTouched_ = false;
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > BASE_MSG_TIME) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_4a), true);
        finishedThis();
        state.tutorialShown_ = TutorialState.TutorialShown.HELI_LIGHT_MOVE_ANY_WITH_TURN_BUTTON;
        state.userActionValue_ = heliState.getIntPosX();
        // Lifts the forced enable or disable on all move controls while forcing the turn button
        // on.
        gameState.forceTiltControlMove_ = GameState.ControlMoveForceType.FORCE_NONE;
        gameState.forceButtonControlMove_ = GameState.ControlMoveForceType.FORCE_NONE;
        gameState.forceTouchControlMove_ = GameState.ControlMoveForceType.FORCE_NONE;
        gameState.forceButtonControlTurn_ = GameState.ControlMoveForceType.FORCE_ENABLE;
        heliBrain.userInputMoveEnd();
        heliState.moveLinearToInfo_.isValid_ = false;
        state.timeSinceModeChanged_ = 0;
        // Zeroed so that only turns made during this stage count.
        heliBrain.totalNumTurns_ = 0;
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.HELI_LIGHT_MOVE_ANY_WITH_TURN_BUTTON) {
      // Both at least one turn and more than 10 units of movement are required.
      if (!state.goodJobShown_ && heliBrain.totalNumTurns_ > 0 && Math.abs(heliState.getIntPosX() - state.userActionValue_) > 10) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_4b), false);
        // The turn button is no longer forced once this task is done.
        gameState.forceButtonControlTurn_ = GameState.ControlMoveForceType.FORCE_NONE;
        goToNext(true);
        gameState.fireThreeTouched_ = false;
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 3) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_5a), true);
        finishedThis();
        state.tutorialShown_ = TutorialState.TutorialShown.POP_ALL_BALLOONS_COLL;
        // Returns the heli to spawn before the green balloons appear; fire is still NONE, so they
        // must be popped without the gun.
        setInitialHeliState(heliState);
        gameState.bulletStates_.resetState();
        createGreenBalloons(gameState);
        state.timeSinceModeChanged_ = 0;
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.POP_ALL_BALLOONS_COLL) {
      // The balloon stage ends when total enemy supply reaches zero.
      if (!state.goodJobShown_ && gameState.getTotalUnitSupply(UnitStateBase.Race.ENEMY) == 0) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_5b), false);
        goToNext(true);
        gameState.fireThreeTouched_ = false;
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 3) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_6a), true);
        finishedThis();
        state.tutorialShown_ = TutorialState.TutorialShown.FIRE_ENABLED;      
        gameStateManager_.getGameState().controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
        // Ammo is refilled so the firing check measures from full.
        heliState.ammoBullet_ = heliState.ammoBulletMax_;
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.FIRE_ENABLED) {
      // For example, with a maximum of 100 the task is done once fewer than 95 rounds remain.
      if (!state.goodJobShown_ && heliState.ammoBullet_ < heliState.ammoBulletMax_ - 5) {
        heliBrain.stopFire();
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_6b), false);
        goToNext(true);
        gameState.fireThreeTouched_ = false;
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 2) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_7a), true);
        finishedThis();
        state.tutorialShown_ = TutorialState.TutorialShown.POP_ALL_BALLONS_FIRE;      
        heliState.ammoBullet_ = heliState.ammoBulletMax_;
        heliState.setIntPosX(HELI_INIT_POS_X);
        heliState.setIntPosY(HELI_INIT_POS_Y_AIR);
        gameState.bulletStates_.resetState();
        // Yellow balloons move around, unlike the stationary green ones.
        createYellowBalloons(gameState);
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.POP_ALL_BALLONS_FIRE) {
      // Refilling when empty keeps the stage from stalling with balloons left.
      if (heliState.ammoBullet_ == 0) heliState.ammoBullet_ = heliState.ammoBulletMax_;
      if (!state.goodJobShown_ && gameState.getTotalUnitSupply(UnitStateBase.Race.ENEMY) == 0) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_7b), false);
        goToNext(true);
        gameState.fireThreeTouched_ = false;
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 4) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_8a), true);
        finishedThis();
        state.tutorialShown_ = TutorialState.TutorialShown.HELI_MEDIUM_AUTO_GUN;      
        state.timeSinceModeChanged_ = 0;
        // Switches to an AH64 that keeps the existing brain; the ammo counts are read after the
        // reset, so they reflect the new class.
        heliState.resetHeliState(UnitStateBase.Race.ALLY, (HeliBrainBase)heliState.getBrain(), 
            HeliState.UnitClass.AH64, HeliState.ControlMode.USER_OR_AI, 100);
        gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
        state.userActionValue_ = heliState.ammoBullet_ + heliState.ammoRocket_;
        gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;        
        heliState.setIntPosX(HELI_INIT_POS_X);
        heliState.setIntPosY(HELI_INIT_POS_Y_AIR);
        gameState.bulletStates_.resetState();
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.HELI_MEDIUM_AUTO_GUN) {
      // Both bullets and rockets must be below their maximum, meaning both weapons have been
      // fired.
      if (!state.goodJobShown_ && 
          (heliState.ammoBullet_ < heliState.ammoBulletMax_ && heliState.ammoRocket_ < heliState.ammoRocketMax_)) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_8b), false);
        goToNext(true);
        gameState.fireThreeTouched_ = false;
        heliBrain.stopFire();
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 3) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_9a), true);
        finishedThis();
        state.tutorialShown_ = TutorialState.TutorialShown.DESTROY_HUMVEES;
        state.timeSinceModeChanged_ = 0; 
        // The radar boundary is shown only for the humvee stage and is hidden again at the landing
        // stage.
        heliState.radarInfo_.showRadarBoundary_ = true;
        heliState.setIntPosX(HELI_INIT_POS_X);
        heliState.setIntPosY(HELI_INIT_POS_Y_AIR);
        gameState.bulletStates_.resetState();
        // Up to five enemy humvees are placed on top of the box stacks.
        createHumvees(gameState, 5);
        heliState.ammoRocket_ = heliState.ammoRocketMax_;
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.DESTROY_HUMVEES) {
      // Both ammo types are refilled when empty so the humvees can always be finished off.
      if (heliState.ammoBullet_ == 0) heliState.ammoBullet_ = heliState.ammoBulletMax_;
      if (heliState.ammoRocket_ == 0) heliState.ammoRocket_ = heliState.ammoRocketMax_;
      if (!state.goodJobShown_ && gameState.getTotalUnitSupply(UnitStateBase.Race.ENEMY) == 0) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_9b), false);
        goToNext(true);
        gameState.fireThreeTouched_ = false;
        heliBrain.stopFire();
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 3) {
        // Create heliporter at this point, so that the heli can land on it afterwards
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_10a), true);
        finishedThis();
        state.tutorialShown_ = TutorialState.TutorialShown.LAND_ON_HELIPORTER;
        HeliporterState heliporterState = new HeliporterState(
            OBSTACLE_TARGET_X_DIST_0, 0, 1000, HeliporterBrain.MoveType.FORWARD_OR_BACKWARD, 0, 0, 200, 200, 4, 0, 100);
        gameState.addUnit(heliporterState);
        heliState.setIntPosX(OBSTACLE_TARGET_X_DIST);
        heliState.setIntPosY(HELI_INIT_POS_Y + 50);
        // The heli starts this stage with half its hit points.
        heliState.hitPoint_ = heliState.hitPointMax_ / 2;
        gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
        gameState.controlFireTwoType_ = GameState.ControlFireTwoType.NONE;
        heliState.radarInfo_.showRadarBoundary_ = false;
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.LAND_ON_HELIPORTER) {
      if (!state.goodJobShown_ && heliState.controlMode_ == HeliState.ControlMode.LANDED_ON_HELIPORT) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_10b), false);
        goToNext(true);
        gameState.fireThreeTouched_ = false;
        heliBrain.stopFire();
      } 
      else if (state.goodJobShown_ && gameState.fireThreeTouched_ && state.timeSinceModeChanged_ > 5) {
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_11a), true);
        finishedThis(); 
        state.tutorialShown_ = TutorialState.TutorialShown.BUY_REINFORCEMENT;
        
        // Toggle buy button ally to buy reinforcement
        gameViewWidgetWrapper_.showBuyReinforceButton(true);
        gameViewWidgetWrapper_.showAllyUnitBuyButtons(true, "reinforce");
        gameViewWidgetWrapper_.showAllyUnitBuyButtons(false, "");
        gameState.ctaManager_.onBuyReinforcementButtonUpdate(true);
        gameViewWidgetWrapper_.setMoneyVisibility(View.VISIBLE, false);          
        gameState.setInitialMoney(UnitStateBase.Race.ALLY, Economy.PRICE_HUMVEE_GUN);
        heliState.setIntPosX(HELI_INIT_POS_X);
        heliState.setIntPosY(HELI_INIT_POS_Y + 50);
        heliState.stopAllMoveAndFire();
        gameState.forceTiltControlMove_ = GameState.ControlMoveForceType.FORCE_DISABLE;
        gameState.forceTouchControlMove_ = GameState.ControlMoveForceType.FORCE_ENABLE;        
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.BUY_REINFORCEMENT) {
      // The resource id is cleared so the same touch is not handled again.
      if (!state.goodJobShown_ && gameState.buyButtonTouchedResId_ == R.id.BuyButtonHumveeGun) {
        gameState.buyButtonTouchedResId_ = 0;
        gameViewWidgetWrapper_.toggleBuyReinforceButtons();
        showTutorialMsg(gameStateManager_.resources_.getString(R.string.tutorial_11b), false);
        // No next button is shown here; this stage moves on by timer alone after more than 9
        // seconds.
        goToNext(false);
        createHumveeReinforce();        
      } 
      else if (state.goodJobShown_ && state.timeSinceModeChanged_ > 9) {
        // Resetting the timer lets ENDED count from the moment the fade starts.
        state.timeSinceModeChanged_ = 0;
        startGameFadeOut(2);
        hideTutorialMsg();
        state.tutorialShown_ = TutorialState.TutorialShown.ENDED;
      } 
    } else if (state.tutorialShown_ == TutorialState.TutorialShown.ENDED) {
      // This 2-second wait matches the fade length passed to startGameFadeOut.
      if (state.timeSinceModeChanged_ > 2) { // to wait a little for fade out
        gameStateManager_.stopPlayingAndShowMainMenu();
      }
    } 
  }

  @Override
  public void onStopPlaying() {}
  
  /**
   * Stacks are placed every 100 units from x 170 while the x before the step is below worldSize −
   * 200. For a world of 500 that gives stacks at 170, 270 and 370, each with getRandomInt(1, 2)
   * boxes at y 0, 20; serials run on across all stacks.
   */
  private void createObstacleBoxes(GameState gameState) {
    int oPosX = OBSTACLE_TARGET_X_DIST_0;
    int oSerial = 0;
    while (oPosX < gameState.worldState_.getWorldSize() - 200) {
      oPosX += OBSTACLE_TARGET_X_DIST;
      // Create a stack of boxes
      int numY = MathUtil.getRandomInt(1, 2);
      for (int y = 0; y < numY; ++y) {
        ObstacleBoxState o = new ObstacleBoxState(oSerial);
        ++oSerial;
        o.setIntPosX(oPosX);
        o.setIntPosY(y * 20);
        gameState.addUnit(o);
      }
    }
  }

  /**
   * Stationary balloons are placed every 100 units from x 220 while the x before the step is below
   * worldSize − 200; for a world of 500 that gives x 220 and 320, each at a random height of 20 to
   * 40.
   */
  private void createGreenBalloons(GameState gameState) {
    int bPosX = 120;
    int bSerial = 0;
    while (bPosX < gameState.worldState_.getWorldSize() - 200) {
      bPosX += OBSTACLE_TARGET_X_DIST;
      BalloonState b = new BalloonState(bSerial);
      ++bSerial;
      b.setIntPosX(bPosX);
      b.setIntPosY(MathUtil.getRandomInt(20, 40));
      b.balloonType_ = BalloonState.Type.STATIONARY;
      b.balloonColor_ = BalloonState.Color.GREEN;
      gameState.addUnit(b);
    }
  }
  
  private void createYellowBalloons(GameState gameState) {
    int bPosX = 120;
    int bSerial = 0;
    // The limit is worldSize − 100, so a world of 500 gets balloons at 220, 320 and 420.
    while (bPosX < gameState.worldState_.getWorldSize() - 100) {
      bPosX += OBSTACLE_TARGET_X_DIST;
      BalloonState b = new BalloonState(bSerial);
      ++bSerial;
      b.setIntPosX(bPosX);
      // Every second balloon flies higher
      int yPos = MathUtil.getRandomInt(25, 35) + (bSerial % 2 == 0 ? 30 : 0);
      b.setIntPosY(yPos);
      b.balloonType_ = BalloonState.Type.MOVING_AROUND_RANDOM;
      b.balloonColor_ = BalloonState.Color.YELLOW;
      b.weight_ = 1000;
      b.hitPoint_ = 100;
      // A 20 by 20 roaming box around the start point, with y + 10 passed as top and y − 10 as
      // bottom.
      b.movingAroundBbox_ = new Rect(bPosX - 10, b.getIntPosY() + 10, bPosX + 10, b.getIntPosY() - 10); 
      gameState.addUnit(b);
    }
  }

  // Places enemy humvees on top of the obstacle box stacks, up to maxNum.
  private void createHumvees(GameState gameState, int maxNum) {
    int oPosX = -1;
    int hSerial = 0;
    UnitStateBase lastObstacle = null;
    // A null list means no humvees are created; the list is unlocked only when the lock was
    // obtained.
    GameState.UnitList unitList = gameState.lockAndGetUnitList("Tutorial createHumvees");
    if (unitList != null) {
      ListIterator<UnitStateBase> iter = unitList.listIterator(); 
      while(iter.hasNext()) {
        UnitStateBase unitState = iter.next();
        if (unitState instanceof ObstacleBoxState) {
          // This relies on boxes sitting in the unit list in ascending x order, as
          // createObstacleBoxes adds them. A humvee for a stack is created when a box with a
          // greater x turns up, and the last stack gets its humvee after the loop.
          if (unitState.getIntPosX() > oPosX) {
            // Create humvee at the previous obstacle position
            if (oPosX != -1) {
              // lastObstacle is the last box seen at the previous x, which is the top one when
              // stacks were added bottom-up.
              addHumveeOnTop(gameState, lastObstacle, hSerial);
              ++hSerial;
            }
            oPosX = unitState.getIntPosX();
          }
          // Stops once maxNum humvees exist, and the check after the loop then adds none. For
          // example, three stacks with maxNum 5 give humvees 0 and 1 inside the loop and humvee 2
          // after it.
          if (hSerial == maxNum) break;
          lastObstacle = unitState;
        }
      }    
      // Humvee for the last stack, which no later box triggers.
      if (oPosX != -1 && hSerial < maxNum) {
        addHumveeOnTop(gameState, lastObstacle, hSerial);
      }
      gameState.unlockUnitList();
    }    
  }

  // An inactive enemy humvee placed 20 above the given box.
  private void addHumveeOnTop(GameState gameState, UnitStateBase obstacle, int hSerial) {
    // An inactive enemy humvee that targets the ally race; the 20 offset matches the box spacing
    // used in createObstacleBoxes.
    HumveeState h = new HumveeState("humvee_", hSerial, 
      UnitStateBase.Race.ENEMY, UnitStateBase.Race.ALLY, HumveeBrain.State.INACTIVE, 0, 0, 0, 0);
    h.setIntPosX(obstacle.getIntPosX());
    h.setIntPosY(obstacle.getIntPosY() + 20);
    gameState.addUnit(h);          
  }

  /**
   * Spawns an ally humvee at the heli spawn with serial 100, apart from the enemy serials that
   * start at 0, and charges the humvee price through onUnitPurchased.
   */
  private HumveeState createHumveeReinforce() {
    GameState gameState = gameStateManager_.getGameState();
    gameState.soundStates_.playSound(SoundManager.SOUND_NAME.START_VEHICLE, 0, 0.5f, 1f);
    HumveeState h = new HumveeState("humvee_", 100, 
        UnitStateBase.Race.ALLY, UnitStateBase.Race.ENEMY, HumveeBrain.State.MOVING_FORWARD, 10, 70, 1000, 20);
    h.setIntPosX(HELI_INIT_POS_X);    
    h.setIntPosY(HELI_INIT_POS_Y);
    gameState.addUnit(h);
    gameState.onUnitPurchased(h, Economy.PRICE_HUMVEE_GUN);
    return h;
  }

  /**
   * Starts the next stage's task phase by clearing goodJobShown_, and plays the bell at 0.7,
   * softer than goToNext's 1.0.
   */
  private void finishedThis() {
    TutorialState state = (TutorialState) levelState_;
    GameState gameState = gameStateManager_.getGameState();
    state.goodJobShown_ = false;
    gameState.soundStates_.playSound(SoundManager.SOUND_NAME.WARNING_BELL, 0, 0.5f, 0.7f); 
  }
  
  /**
   * Marks the current task done and restarts the stage timer, which the delay checks for the next
   * button read; the next button is armed only when asked for.
   */
  private void goToNext(boolean showNextButton) {
    TutorialState state = (TutorialState) levelState_;
    GameState gameState = gameStateManager_.getGameState();
    state.goodJobShown_ = true;
    state.timeSinceModeChanged_ = 0; 
    if (showNextButton) gameState.controlFireThreeType_ = GameState.ControlFireThreeType.TUTORIAL_NEXT;
    gameState.soundStates_.playSound(SoundManager.SOUND_NAME.WARNING_BELL, 0, 0.5f, 1f); 
  }
}
