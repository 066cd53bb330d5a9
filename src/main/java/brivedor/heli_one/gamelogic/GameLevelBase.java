/*
 * Shared lifecycle for a playable level: picking the level object for a main menu button, starting
 * or resuming its LevelStateBase, building the combat world, heli and heliporter, and running the
 * end sequence. All per-level progress sits in levelState_, which init registers in GameState as
 * currentLevelState_ and initCombatWorld reads back on resume, so fade, tutorial text and result
 * fields carry over. Subclasses drive it from onFrameUpdate: endLevel stores the result and
 * freezes every unit's brain, then onFrameUpdateEnded, given the seconds since the level ended,
 * fades out and either returns to the main menu or shows the summary dialog. Fade progress is
 * written to the static ColorScheme.gameFadeInOutBrightness_.
 */
package brivedor.heli_one.gamelogic;

import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.HeliBrainActor;
import brivedor.heli_one.gamelogic.brain.HeliporterBrain;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginGunShooter;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginMissLauncher;
import brivedor.heli_one.gamelogic.level.TutorialBasics;
import brivedor.heli_one.gamestate.BulletStates;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.MissileStates;
import brivedor.heli_one.gamestate.PlayHistory;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.LevelConfigBase;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HeliporterState;
import brivedor.heli_one.gamestate.world.WorldState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.util.ColorScheme;
import brivedor.util.Logger;

import java.util.ListIterator;

/**
 * Subclasses must create levelState_, or reload it through initCombatWorld, before calling init or
 * any fade, tutorial or end method, since each of them dereferences it.
 */
public abstract class GameLevelBase {
    /**
     * Chooses the lord message in showSummaryDialog; NONE falls through to the plain win or fail
     * message, and any other value overrides those unless the win was on INSANE.
     */
    public enum SHOW_LORD_TYPE {NONE, EVERYONE_WHO, IF_YOU_CONFESS};
    /**
     * Set by init from an ordinal index; an INSANE win takes priority over every other summary
     * message.
     */
    public LevelConfigMenu.LevelDifficulty levelDifficulty_;

    protected LevelStateBase levelState_;
    protected GameStateManager gameStateManager_;
    protected GameViewWidgetWrapper gameViewWidgetWrapper_;
    /**
     * Copied into levelState_ only by init with a new state, so setAsFinalLevel must come before
     * that call; a resumed level keeps the flag stored in its state.
     */
    private boolean finalLevel_;

    final private static int FADEOUT_TIME_LEN = 1; // fade out animation time
    final private static int FAILURE_NO_MSG_TIME_LEN = 0; // skip failure msg - exit immediately
    final private static int VICTORY_MSG_TIME_LEN = 2; // leave victory msg on screen

    public GameLevelBase(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
        gameStateManager_ = gameStateManager;
        gameViewWidgetWrapper_ = gameViewWidgetWrapper;
        finalLevel_ = false;
    }

    // must call init() before playing this level
    public void init(boolean createNewState, int levelDifficulty) {
        // The index must be a valid ordinal of LevelDifficulty; a value outside the range throws
        // ArrayIndexOutOfBoundsException.
        levelDifficulty_ = LevelConfigMenu.LevelDifficulty.values()[levelDifficulty];
        if (createNewState) {
            // A new level needs the subclass to have built levelState_ already, because
            // initCombatWorld does not create it on this path.
            if (levelState_ == null) {
                throw new RuntimeException("GameLevelBase.init: levelState_ is null");
            }
            levelState_.finalLevel_ = finalLevel_;
            // This is the field initCombatWorld reads back when a level is resumed.
            gameStateManager_.getGameState().currentLevelState_ = levelState_;
            startGameFadeIn(1.0f);
        } else {
            // if resuming from a previously saved state file, do not perform fade in
            ColorScheme.gameFadeInOutBrightness_ = 1.0f;
        }
    }

    public void setAsFinalLevel() {
        finalLevel_ = true;
    }

    // create and returns the corresponding GameLevel object based on the Main Menu button selected
    public static GameLevelBase createGameLevel(int mainMenuButtonResId, int combatConfigIndex,
            GameStateManager gameStateManager,
            GameViewWidgetWrapper gameViewWidgetWrapper) {
        GameLevelBase nextGameLevel;

        // Only the tutorial is built fresh here; both combat buttons return the level object
        // already stored in the matching config list, so repeated selections get that same
        // instance, and combatConfigIndex must be within the list or List.get throws.
        if (mainMenuButtonResId == R.id.ButtonTutorialBasics) {
            nextGameLevel = new TutorialBasics(gameStateManager, gameViewWidgetWrapper);
        } else if (mainMenuButtonResId == R.id.ButtonCombatSim) {
            LevelConfigBase.ConfigItem combatConfigItemFromMenu = MainActivityBase.combatConfig1_.getItems().get(combatConfigIndex);
            nextGameLevel = combatConfigItemFromMenu.gameLevelObj_;
        } else if (mainMenuButtonResId == R.id.ButtonStartGame) {
            LevelConfigBase.ConfigItem combatConfigItemFromMenu = MainActivityBase.combatConfig2_.getItems().get(combatConfigIndex);
            nextGameLevel = combatConfigItemFromMenu.gameLevelObj_;
        } else {
            throw new RuntimeException("cannot create level from resId " + mainMenuButtonResId);
        }

        return nextGameLevel;
    }

    abstract public void onFrameUpdate(int frameLengthMsec);
    abstract public String getShortDescription();

    /**
     * Stores exactly the displayed text in lastTutorialMsg_; with addHeader the text is the short
     * description, a newline, then msg.
     */
    protected void showTutorialMsg(String msg, boolean addHeader) {
        if (addHeader) {
            String header = getShortDescription();
            gameViewWidgetWrapper_.setTutorialMsg(header + "\n" + msg);
            levelState_.lastTutorialMsg_ = header + "\n" + msg;
        } else {
            gameViewWidgetWrapper_.setTutorialMsg(msg);
            levelState_.lastTutorialMsg_ = msg;
        }
    }

    protected void hideTutorialMsg() {
        gameViewWidgetWrapper_.clearTutorialMsg();
        // Reset to empty together with clearing the widget, so the stored text keeps matching the
        // screen.
        levelState_.lastTutorialMsg_ = "";
    }

    /**
     * Inactivates the brain of every unit in the list, then stops game state updates; endLevel
     * relies on this to freeze the level.
     */
    protected void inactivateAllUnitBrainAi() {
        GameState.UnitList unitList = gameStateManager_.getGameState().getConstUnitList();
        ListIterator<UnitStateBase> iter = unitList.listIterator();
        while (iter.hasNext()) {
            UnitStateBase unitState = iter.next();
            unitState.getBrain().inactivateBrain(unitState);
        }
        gameStateManager_.getGameState().stopUpdatingGameStates();
    }

    public void onStopPlaying() {

    }

    /**
     * Both start methods only set the fade state, reset progress to 0 and store the duration in
     * seconds; handleGameFadeInOut then advances it each frame.
     */
    public void startGameFadeIn(float gameFadeInOutDurationSec) {
        levelState_.gameFadeInOutState_ = LevelStateBase.GameFadeInOutState.FADE_IN_BRIGHTNESS;
        levelState_.gameFadeInOutPercent_ = 0.0f;
        levelState_.gameFadeInOutDurationSec_ = gameFadeInOutDurationSec;
    }

    public void startGameFadeOut(float gameFadeInOutDurationSec) {
        levelState_.gameFadeInOutState_ = LevelStateBase.GameFadeInOutState.FADE_OUT_BRIGHTNESS;
        levelState_.gameFadeInOutPercent_ = 0.0f;
        levelState_.gameFadeInOutDurationSec_ = gameFadeInOutDurationSec;
    }

    /**
     * Any state other than the two fade states changes nothing, so brightness stays where the last
     * fade left it.
     */
    public void handleGameFadeInOut(int frameLengthMsec) {
        // Progress grows by the frame's share of the duration, in percent: a 1 s fade with 16 ms
        // frames gains 1.6 per frame and ends on the 63rd frame; a duration of 0 gives Infinity
        // and ends on the first frame.
        float frameLengthSec = frameLengthMsec / 1000.0f;

        if (levelState_.gameFadeInOutState_ == LevelStateBase.GameFadeInOutState.FADE_IN_BRIGHTNESS) {
            levelState_.gameFadeInOutPercent_ += frameLengthSec / levelState_.gameFadeInOutDurationSec_ * 100.0f;
            // Fade in ends only once progress passes 100 and returns to IDLE at full brightness;
            // fade out below uses >= and stays in FADE_OUT_COMPLETE at zero brightness instead of
            // IDLE.
            if (levelState_.gameFadeInOutPercent_ > 100.0f) {
                levelState_.gameFadeInOutState_ = LevelStateBase.GameFadeInOutState.IDLE;
                ColorScheme.gameFadeInOutBrightness_ = 1.0f;
            } else {
                ColorScheme.gameFadeInOutBrightness_ = levelState_.gameFadeInOutPercent_ / 100.0f;
            }
        } else if (levelState_.gameFadeInOutState_ == LevelStateBase.GameFadeInOutState.FADE_OUT_BRIGHTNESS) {
            levelState_.gameFadeInOutPercent_ += frameLengthSec / levelState_.gameFadeInOutDurationSec_ * 100.0f;
            if (levelState_.gameFadeInOutPercent_ >= 100.0f) {
                levelState_.gameFadeInOutState_ = LevelStateBase.GameFadeInOutState.FADE_OUT_COMPLETE;
                ColorScheme.gameFadeInOutBrightness_ = 0.0f;
            } else {
                // Brightness falls linearly, e.g. 25 percent progress gives 0.75.
                ColorScheme.gameFadeInOutBrightness_ = 1.0f - levelState_.gameFadeInOutPercent_ / 100.0f;
            }
        }
    }

    /**
     * Also true in FADE_OUT_COMPLETE and SHOW_SUMMARY_DIALOG, which keeps onFrameUpdateEnded from
     * starting a second fade out after the first one finishes.
     */
    public boolean isGameFadeInOutActive() {
        return (levelState_.gameFadeInOutState_ != LevelStateBase.GameFadeInOutState.IDLE);
    }

    public boolean isGameFadeOutComplete() {
        return (levelState_.gameFadeInOutState_ == LevelStateBase.GameFadeInOutState.FADE_OUT_COMPLETE);
    }

    /**
     * Message choice in order: an INSANE win, split by final level or not, then a non-NONE
     * showLordType whatever the result, then a plain win or loss; a result other than WIN or LOSE
     * with NONE throws.
     */
    public void showSummaryDialog(PlayHistory.PlayResult playResult, String result, int numKills, int numLost, int numBulletsFired, int numMissilesFired, int numBulletsHit, int numMissilesHit, SHOW_LORD_TYPE showLordType) {
        GameViewWidgetWrapper.SummaryDialogMessageType messageType;
        GameViewWidgetWrapper.SummaryDialogBackgroundType backgroundType;

        // Set before the dialog is shown so isSummaryDialogShown turns true and
        // isGameFadeOutComplete turns false, which stops onFrameUpdateEnded from showing it again.
        levelState_.gameFadeInOutState_ = LevelStateBase.GameFadeInOutState.SHOW_SUMMARY_DIALOG;
        if (playResult == PlayHistory.PlayResult.WIN && levelDifficulty_ == LevelConfigMenu.LevelDifficulty.INSANE) {
            if (levelState_.finalLevel_) {
                messageType = GameViewWidgetWrapper.SummaryDialogMessageType.GAME_OVER_SUCCESS_LAST_MISSION_INSANE_DIFFICULTY;
                backgroundType = GameViewWidgetWrapper.SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_FINAL_WIN;
            } else {
                messageType = GameViewWidgetWrapper.SummaryDialogMessageType.GAME_OVER_SUCCESS_INSANE_DIFFICULTY;
                backgroundType = GameViewWidgetWrapper.SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_WIN;
            }
        } else if (showLordType != SHOW_LORD_TYPE.NONE) {
            switch (showLordType) {
                case EVERYONE_WHO:
                    messageType = GameViewWidgetWrapper.SummaryDialogMessageType.GAME_OVER_LORD_1;
                    break;
                case IF_YOU_CONFESS:
                    messageType = GameViewWidgetWrapper.SummaryDialogMessageType.GAME_OVER_LORD_2;
                    break;
                default:
                    throw new RuntimeException();
            }
            backgroundType = GameViewWidgetWrapper.SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_BELIEVE;
        } else {
            if (playResult == PlayHistory.PlayResult.WIN) {
                messageType = GameViewWidgetWrapper.SummaryDialogMessageType.GAME_OVER_SUCCESS_NOT_INSANE_DIFFICULTY;
                backgroundType = GameViewWidgetWrapper.SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_WIN;
            } else if (playResult == PlayHistory.PlayResult.LOSE) {
                messageType = GameViewWidgetWrapper.SummaryDialogMessageType.GAME_OVER_FAIL;
                backgroundType = GameViewWidgetWrapper.SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_FAIL;
            } else {
                throw new RuntimeException();
            }
        }

        // The flag is true only for message types declared after __GAME_OVER_LORD_BEGIN, so the
        // declaration order of that enum decides which results are recorded with it.
        gameStateManager_.addPlayResult(playResult, messageType.ordinal() > GameViewWidgetWrapper.SummaryDialogMessageType.__GAME_OVER_LORD_BEGIN.ordinal());
        gameViewWidgetWrapper_.showSummaryDialog(result, numKills, numLost, numBulletsFired, numMissilesFired, numBulletsHit, numMissilesHit, messageType, backgroundType, true);
    }

    public boolean isSummaryDialogShown() {
        return (levelState_.gameFadeInOutState_ == LevelStateBase.GameFadeInOutState.SHOW_SUMMARY_DIALOG);
    }

    /**
     * With a new state it sets the world size, generates combat doodads and sets feedback type 0;
     * otherwise it only replaces levelState_ with the one stored in GameState, which is how a
     * resumed level gets its state here.
     */
    protected void initCombatWorld(String levelName, boolean createNewState, int worldSizeX) {
        if (createNewState) {
            Logger.logInfo(levelName + ", setInitialState & createNewState");
            GameState gameState = gameStateManager_.getGameState();
            gameState.worldState_.setWorldSize(worldSizeX);
            gameState.worldState_.generateAllDoodads(WorldState.WorldType.COMBAT);
            // just set a default control feedback when user not yet chosn
            gameState.forceControlMoveFeedbackType_ = 0;
        }
        else {
            // load the level State
            levelState_ = gameStateManager_.getGameState().currentLevelState_;
        }
    }

    /**
     * A fresh HeliBrainActor is created on every call; the heli starts on the heliporter's landing
     * spot only when a cached heliporter exists and both initial X positions are equal, otherwise
     * at (heliInitialPosX, 0).
     */
    protected void setInitialHeliState(HeliState heliState, HeliState.UnitClass heliClass, int heliInitialPosX,
                                       int heliporterInitialPosX) {
        // set heli initial state
        HeliporterState heliporterStateCache = gameStateManager_.getGameState().heliporterStateCache_;
        if (null != heliporterStateCache && heliInitialPosX == heliporterInitialPosX) {
            // start the heli on the heliporter landing spot
            heliState.resetUnitStateBase(heliporterStateCache.getHeliLandingPosX(), heliporterStateCache.getHeliLandingPosY());
        }
        else {
            heliState.resetUnitStateBase(heliInitialPosX, 0);
        }
        // Bullet states are reset together with the heli on every call.
        gameStateManager_.getGameState().bulletStates_.resetState();

        HeliState.UnitClass cachedHeliClass = heliState.getUnitClass();
        HeliBrainActor heliBrain = new HeliBrainActor();
        // An INVALID class means no heli class is set yet, so heliClass is used; otherwise
        // heliClass is ignored and the current class is kept, and both branches reset with ALLY
        // race, USER_OR_AI control and 100.
        if (cachedHeliClass == HeliState.UnitClass.INVALID) {
            // this is first enter the "level"
            cachedHeliClass = heliClass;
            heliState.resetHeliState(UnitStateBase.Race.ALLY,
                    heliBrain,
                    cachedHeliClass,
                    HeliState.ControlMode.USER_OR_AI,
                    100);
        }
        else {
            // "transitting" in between "levels" - keep the existing cached heli type
            heliState.resetHeliState(UnitStateBase.Race.ALLY,
                    heliBrain,
                    cachedHeliClass, HeliState.ControlMode.USER_OR_AI,
                    100);
        }
    }

    /**
     * The unit is added to GameState before any plugin is attached; with neither flag set it gets
     * no plugin, and setting both throws. The second speed argument is half of
     * maxGroundSpeedConstraint, e.g. 40 gives 20.
     */
    protected HeliporterState createHeliporter(GameState gameState, int posX, boolean addGunShooter,
                                               boolean addMissileLauncher, float maxGroundSpeedConstraint,
                                               int maxAdvanceDistPercent) {
        HeliporterState heliporterState = new HeliporterState(
                posX, 0,
                1000,
                HeliporterBrain.MoveType.FORWARD_ONLY,
                maxGroundSpeedConstraint,
                maxGroundSpeedConstraint / 2.0f,
                200.0f, 50.0f,
                2.0f,
                150, maxAdvanceDistPercent);
        gameState.addUnit(heliporterState);
        if (addGunShooter && addMissileLauncher) {
            throw new RuntimeException();
        }
        else if (addMissileLauncher) {
            BrainPluginMissLauncher plugin = new BrainPluginMissLauncher(MissileStates.MissileType.HELI_SMALL,
                    UnitCollisionUtil.UnitRelDirection.RIGHT,
                    UnitStateBase.Race.ALLY, UnitStateBase.Race.ENEMY,
                    UnitStateBase.MovingType.AIR,
                    10, 2.0f, 1.0f,
                    100, 100,
                    0, 2.7f);
            // The cast relies on the heliporter's brain being a HeliporterBrain, and the new
            // plugin replaces whatever plugin_ held.
            HeliporterBrain heliporterBrain = (HeliporterBrain) heliporterState.getBrain();
            heliporterBrain.plugin_ = plugin;
        }
        else if (addGunShooter) {
            BrainPluginGunShooter plugin = new BrainPluginGunShooter(
                    UnitCollisionUtil.UnitRelDirection.BOTH,
                    UnitStateBase.Race.ENEMY,
                    UnitStateBase.MovingType.AIR,
                    10,
                    0.5f,
                    150, 100,
                    0,
                    1,
                    90,
                    BulletStates.BulletType.HELIPORTER_GUN);
            HeliporterBrain heliporterBrain = (HeliporterBrain) heliporterState.getBrain();
            heliporterBrain.plugin_ = plugin;
        }

        return heliporterState;
    }

    /**
     * Ends the level with gameResult and inactivates every unit's brain. A level already ENDED is
     * left as it is; returns whether this call ended it.
     */
    protected boolean endLevel(LevelStateBase.GameResult gameResult) {
        if (levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED) {
            Logger.logInfo("  --> already level ENDED");
            return false;
        }
        levelState_.levelRunningState_ = LevelStateBase.LevelRunningState.ENDED;
        // The result is stored before the brains are inactivated; onFrameUpdateEnded branches on
        // it on every later frame.
        levelState_.gameResult_ = gameResult;
        inactivateAllUnitBrainAi();
        return true;
    }

    /**
     * The end sequence, run each frame while levelRunningState_ is ENDED, timed from the seconds
     * since onDefeat or onVictory ended the level.
     */
    protected void onFrameUpdateEnded(String levelName, int secSinceModeChanged, SHOW_LORD_TYPE showLordType) {
        GameState gameState = gameStateManager_.getGameState();
        // UNKNOWN means the level ended without an outcome: fade out for FADEOUT_TIME_LEN seconds,
        // then return to the main menu with no summary dialog.
        if (levelState_.gameResult_ == LevelStateBase.GameResult.UNKNOWN) {
            // game ended - fade out to main menu
            if (!isGameFadeInOutActive()) {
                Logger.logInfo(levelName + " levelRunningState_ is ENDED and gameResult_ is UNKNOWN - start fade out");
                startGameFadeOut(FADEOUT_TIME_LEN);
            }
            else if (isGameFadeOutComplete()) {
                Logger.logInfo(levelName + " levelRunningState_ is ENDED and gameResult_ is UNKNOWN" +
                        " -stopPlayingAndShowMainMenu");
                // Called again on each later frame that reaches this branch, since the fade state
                // stays FADE_OUT_COMPLETE.
                gameStateManager_.stopPlayingAndShowMainMenu();
            }
        } // normal ending (victory or failure)
        else {
            // handle normal ending
            int msgTimeLen = FAILURE_NO_MSG_TIME_LEN;
            // Victory keeps the message up for 2 s, failure for 0 s. For a victory the fade out
            // starts at 2 s and the summary appears on the first frame from 3 s with the fade
            // complete; a failure starts fading at once and shows the summary from 1 s.
            if (levelState_.gameResult_ == LevelStateBase.GameResult.VICTORY) {
                msgTimeLen = VICTORY_MSG_TIME_LEN;
            }

            // if no msg time then exit immediately
            if (secSinceModeChanged >= msgTimeLen
                    && !isGameFadeInOutActive()) {
                startGameFadeOut(FADEOUT_TIME_LEN);
            }
            else if (secSinceModeChanged >= msgTimeLen + FADEOUT_TIME_LEN
                    && isGameFadeOutComplete()
                    && !isSummaryDialogShown()) {
                // show summary after msg and fade out expires
                if (levelState_.gameResult_ == LevelStateBase.GameResult.VICTORY) {
                    // Victory passes the caller's showLordType while a failure always uses NONE,
                    // so from here lord messages only follow a victory; kill and loss counts come
                    // from GameState, shot counts from levelState_.
                    showSummaryDialog(PlayHistory.PlayResult.WIN,
                            gameStateManager_.resources_.getString(R.string.game_over_dialog_title_victory),
                            gameState.numUnitsKilled_,
                            gameState.numUnitsLost_,
                            levelState_.numBulletsFired_,
                            levelState_.numMissilesFired_,
                            levelState_.numBulletsHit_,
                            levelState_.numMissilesHit_,
                            showLordType);
                }
                else {
                    showSummaryDialog(PlayHistory.PlayResult.LOSE,
                            gameStateManager_.resources_.getString(R.string.game_over_dialog_title_fail),
                            gameState.numUnitsKilled_,
                            gameState.numUnitsLost_,
                            levelState_.numBulletsFired_,
                            levelState_.numMissilesFired_,
                            levelState_.numBulletsHit_,
                            levelState_.numMissilesHit_,
                            SHOW_LORD_TYPE.NONE);
                }
            }
        }
    }
}
