package brivedor.heli_one.gamelogic;

import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.level.TutorialBasics;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.PlayHistory;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.LevelConfigBase;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.util.ColorScheme;

import java.util.ListIterator;

/**
 * Most methods here dereference levelState_, so a subclass must assign it before init() with
 * createNewState true, or before any fade, message or summary call.
 */
public abstract class GameLevelBase {
    public enum SHOW_LORD_TYPE {NONE, EVERYONE_WHO, IF_YOU_CONFESS};
    public LevelConfigMenu.LevelDifficulty levelDifficulty_;

    protected LevelStateBase levelState_;
    protected GameStateManager gameStateManager_;
    protected GameViewWidgetWrapper gameViewWidgetWrapper_;
    private boolean finalLevel_;

    public GameLevelBase(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
        gameStateManager_ = gameStateManager;
        gameViewWidgetWrapper_ = gameViewWidgetWrapper;
        finalLevel_ = false;
    }

    // must call init() before playing this level
    public void init(boolean createNewState, int levelDifficulty) {
        // levelDifficulty is used as an ordinal of LevelDifficulty; a value outside its range
        // throws ArrayIndexOutOfBoundsException.
        levelDifficulty_ = LevelConfigMenu.LevelDifficulty.values()[levelDifficulty];
        if (createNewState) {
            if (levelState_ == null) {
                throw new RuntimeException("GameLevelBase.init: levelState_ is null");
            }
            // Copied into the level state because showSummaryDialog reads the flag from there, so
            // setAsFinalLevel() only counts if called before this.
            levelState_.finalLevel_ = finalLevel_;
            // Makes this level's state the current one in the game state before the fade starts.
            gameStateManager_.getGameState().currentLevelState_ = levelState_;
            startGameFadeIn(1.0f);
        } else {
            // if resuming from a previously saved state file, do not perform fade in
            ColorScheme.gameFadeInOutBrightness_ = 1.0f;
        }
    }

    /**
     * Has no effect on a level already initialised with a new state, since init() copies the flag
     * only then.
     */
    public void setAsFinalLevel() {
        finalLevel_ = true;
    }

    // create and returns the corresponding GameLevel object based on the Main Menu button selected
    public static GameLevelBase createGameLevel(int mainMenuButtonResId, int combatConfigIndex,
            GameStateManager gameStateManager,
            GameViewWidgetWrapper gameViewWidgetWrapper) {
        GameLevelBase nextGameLevel;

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
     * The header and message are joined with a newline, and the same text is kept in
     * lastTutorialMsg_.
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
        // An empty string marks that no tutorial message is shown.
        levelState_.lastTutorialMsg_ = "";
    }

    /**
     * Each unit's brain is inactivated first, then game state updating stops.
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
     * The duration is in seconds and divides the per-frame step, so a zero duration makes the step
     * infinite and ends the fade at once.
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
     * Percent grows by frame seconds / duration * 100. For a 1.0 s fade with 16 ms frames that is
     * 1.6 per frame, about 63 frames. Fade in ends only above 100, fade out at 100 or more. Other
     * states leave brightness untouched.
     */
    public void handleGameFadeInOut(int frameLengthMsec) {
        float frameLengthSec = frameLengthMsec / 1000.0f;

        if (levelState_.gameFadeInOutState_ == LevelStateBase.GameFadeInOutState.FADE_IN_BRIGHTNESS) {
            levelState_.gameFadeInOutPercent_ += frameLengthSec / levelState_.gameFadeInOutDurationSec_ * 100.0f;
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
                ColorScheme.gameFadeInOutBrightness_ = 1.0f - levelState_.gameFadeInOutPercent_ / 100.0f;
            }
        }
    }

    /**
     * True for every state but IDLE, including a completed fade out and a shown summary dialog.
     */
    public boolean isGameFadeInOutActive() {
        return (levelState_.gameFadeInOutState_ != LevelStateBase.GameFadeInOutState.IDLE);
    }

    public boolean isGameFadeOutComplete() {
        return (levelState_.gameFadeInOutState_ == LevelStateBase.GameFadeInOutState.FADE_OUT_COMPLETE);
    }

    /**
     * Setting SHOW_SUMMARY_DIALOG also halts handleGameFadeInOut. An INSANE win wins over any lord
     * type, a lord type wins over a plain win or loss, and any other result throws when no lord
     * type is given.
     */
    public void showSummaryDialog(PlayHistory.PlayResult playResult, String result, int numKills, int numLost, int numBulletsFired, int numMissilesFired, int numBulletsHit, int numMissilesHit, SHOW_LORD_TYPE showLordType) {
        GameViewWidgetWrapper.SummaryDialogMessageType messageType;
        GameViewWidgetWrapper.SummaryDialogBackgroundType backgroundType;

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

        // This relies on enum order: only message types declared after __GAME_OVER_LORD_BEGIN pass
        // true.
        gameStateManager_.addPlayResult(playResult, messageType.ordinal() > GameViewWidgetWrapper.SummaryDialogMessageType.__GAME_OVER_LORD_BEGIN.ordinal());
        gameViewWidgetWrapper_.showSummaryDialog(result, numKills, numLost, numBulletsFired, numMissilesFired, numBulletsHit, numMissilesHit, messageType, backgroundType, true);
    }

    public boolean isSummaryDialogShown() {
        return (levelState_.gameFadeInOutState_ == LevelStateBase.GameFadeInOutState.SHOW_SUMMARY_DIALOG);
    }
}
