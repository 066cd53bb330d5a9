package brivedor.heli_one.gamestate;

import android.content.res.Resources;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamelogic.brain.BrainBase;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.StatRenderer;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ListIterator;

/**
 * Top level class that manages and keeps game state objects and runs the game world simulation
 * frames.
 */
public class GameStateManager {

    public GameStateManager(Resources resources, GameViewWidgetWrapper gameViewWidgetWrapper,
            SoundManager soundManager) {
        resources_ = resources;

        gameState_ = new GameState();
        gameState_.initGameState(gameViewWidgetWrapper, soundManager);

        gameViewWidgetWrapper_ = gameViewWidgetWrapper;
    }

    public GameState getGameState() {
        return gameState_;
    }

    /**
     * Save game states to an object stream.
     */
    public void writeStates(ObjectOutputStream oos) {
        // The write order must match readStates exactly: GameState, widget wrapper, button res id,
        // level config index, difficulty ordinal.
        try {
            oos.writeObject(gameState_);
            gameViewWidgetWrapper_.writeToStream(oos);
            oos.writeInt(mainMenuButtonResId_);
            oos.writeInt(levelConfigIndex_);

            // store difficulty under the assumption that the currentLevel_ is already initialized.
            oos.writeInt(gameState_.currentLevel_.levelDifficulty_.ordinal());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read the game state saved from an object stream.
     */
    public boolean readStates(ObjectInputStream ois, SoundManager soundManager) {
        try {
            Logger.logInfo("  GameStateManager, readStates start");
            // Reads follow the order used by writeStates.
            gameState_ = (GameState) ois.readObject();
            gameViewWidgetWrapper_.readFromStream(ois);
            // The freshly read GameState gets the current wrapper and sound manager, the same way
            // the constructor initializes a new one.
            gameState_.initGameState(gameViewWidgetWrapper_, soundManager);
            mainMenuButtonResId_ = ois.readInt();
            levelConfigIndex_ = ois.readInt();
            int levelDifficulty = ois.readInt();
            // The level object is not read from the stream. It is rebuilt from the saved ids and
            // initialized with false, whereas a new level uses true.
            gameState_.currentLevel_ = GameLevelBase.createGameLevel(
                    mainMenuButtonResId_, levelConfigIndex_, this, gameViewWidgetWrapper_);
            gameState_.currentLevel_.init(false, levelDifficulty);
            Logger.logInfo("  GameStateManager, readStates finished using mainMenuButtonResId_ "
                    + mainMenuButtonResId_);
            // Restarts the all-units collision timer and reloads play history.
            init();
            gameState_.checkAndUpdateBuyReinforceButtonVisibility();

            return true;
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If readObject succeeded before a later read failed, gameState_ has already been replaced
        // when false is returned.
        Logger.logInfo("  GameStateManager, readStates FAILED");
        return false;
    }

    public void init() {
        elapsedTimeCollDetAllUnits_ = 0;
        playHistory_ = new PlayHistory();
        playHistory_.readAllPlayResults();
    }

    /**
     * Load the game level. If a level has already been loaded, this has no effect.
     * @return true if a level was actually loaded.
     */
    public boolean createInitialLevel(int mainMenuButtonResId, int combatConfigIndex,
            int levelDifficulty) {

        // This is a no-op while a level exists. restartCurrentLevel therefore succeeds only if
        // resetAllStates leaves currentLevel_ null.
        if (gameState_.currentLevel_ != null) {
            return false;
        }
        mainMenuButtonResId_ = mainMenuButtonResId;
        levelConfigIndex_ = combatConfigIndex;
        gameState_.currentLevel_ = GameLevelBase.createGameLevel(
                mainMenuButtonResId, combatConfigIndex, this, gameViewWidgetWrapper_);
        gameState_.currentLevel_.init(true, levelDifficulty);
        return true;
    }

    /**
     * stop the current playing level
     */
    public void stopPlayingAndShowMainMenu() {
        if (gameState_.currentLevel_ != null) {
           gameState_.currentLevel_.onStopPlaying();
        }
        gameState_.resetAllStates();
        gameViewWidgetWrapper_.clearMessage(R.id.GameStatusText);
        gameViewWidgetWrapper_.clearTutorialMsg();
        gameViewWidgetWrapper_.showMainMenu();
        gameState_.soundStates_.playMusic(SoundManager.MUSIC_NAME.DEAR_GENERAL, true);
    }

    public void stopPlayingAndShowLevelConfigMenu() {
        gameState_.resetAllStates();
        gameViewWidgetWrapper_.clearMessage(R.id.GameStatusText);
        gameViewWidgetWrapper_.clearTutorialMsg();
        gameViewWidgetWrapper_.showPreviousLevelConfigMenu();
    }

    /**
     * stop the current playing level and create a new level by using the same combat config
     * @return true if level restarted successfully.
     */
    public boolean restartCurrentLevel() {
        if (gameState_.currentLevel_ == null) {
            return false;
        }
        // The difficulty is captured before resetAllStates, which runs before the level is
        // recreated.
        int currentLevelDifficulty = gameState_.currentLevel_.levelDifficulty_.ordinal();
        gameState_.resetAllStates();
        gameViewWidgetWrapper_.clearMessage(R.id.GameStatusText);
        gameViewWidgetWrapper_.clearTutorialMsg();
        return createInitialLevel(
                mainMenuButtonResId_, levelConfigIndex_, currentLevelDifficulty);
    }

    /**
     * Calibrate tilt sensor.
     * @param pauseAndResumeSim pause simulation while sensor is being calibrated, then continue
     *     after calibration.
     */
    public void calibrateTiltSensor(boolean pauseAndResumeSim) {
        gameViewWidgetWrapper_.showCalibrateTiltSensorDialog(pauseAndResumeSim);
    }

    /**
     * Do one game world simulation frame.
     * @param frameLengthMsec time length of the current frame
     * @param framePerSec frames per second
     */
    public void onFrameUpdate(int frameLengthMsec, int framePerSec) {

        gameState_.onFrameUpdate(frameLengthMsec, framePerSec);
        if (gameState_.currentLevel_ != null) {
            if (Config.getSingleton().runningPaintPathEditor_ == false) {
                gameState_.currentLevel_.onFrameUpdate(frameLengthMsec);
            }
        }

        // If the list can't be obtained, the whole rest of the frame is skipped: brains, bucket
        // reassignment, physics and camera.
        GameState.UnitList unitList = gameState_.lockAndGetUnitList("GameStateManager onFrameUpdate");
        if (unitList == null) {
            return;
        }
        ListIterator<UnitStateBase> iter = unitList.listIterator();
        while (iter.hasNext()) {
            UnitStateBase unitState = iter.next();
            BrainBase unitBrain = unitState.getBrain();
            if (unitBrain != null) {
                unitBrain.onFrameUpdate(
                        frameLengthMsec, unitState, gameState_);
            }
            // A unit whose X equals Float.MIN_VALUE gets no bucket reassignment. That constant is
            // the smallest positive float, not the most negative one.
            if (unitState.getFloatPosX() != Float.MIN_VALUE) {
                UnitCollisionUtil.checkAndUpdateCollDetBucketAssignment(gameState_, unitState);
            }
        }
        // Every successful lockAndGetUnitList must be paired with this unlock.
        gameState_.unlockUnitList();

        // Physics runs after brains have moved units and buckets have been reassigned, so
        // collision uses the current buckets.
        frameUpdatePhysics(frameLengthMsec);

        if (gameState_.heliStateCache_ != null) {
            gameState_.cameraState_.moveToChaseHeli(gameState_, frameLengthMsec);
        }
    }

    private void frameUpdatePhysics(int frameLengthMsec) {
        // detect and handle collision with other units
        if (gameState_.heliStateCache_ != null) {
            int detectedResult = detectAndHandleCollOtherUnit(gameState_.heliStateCache_, frameLengthMsec);
            if (Config.getSingleton().showCollDebugInfo_) {
                StatRenderer.setMiscStatMsg("frame update physics",
                        "detected heli collision: " + detectedResult);
            }
        }
        // Strictly greater than the threshold. With 40 ms frames the counter restarts at 40 after
        // a pass, so it reaches 1040 after 26 frames, one pass about every 1040 ms.
        if (elapsedTimeCollDetAllUnits_ > MIN_MSEC_TO_DETECT_COLL_ALL_UNITS) {
            GameState.UnitList unitList
                    = gameState_.lockAndGetUnitList("GameStateManager frameUpdatePhysics");
            if (unitList == null) {
                // Returning here also skips bullets and missiles this frame. The counter is not
                // advanced, so the pass is retried next frame.
                return;
            }
            ListIterator<UnitStateBase> iter = unitList.listIterator();
            while (iter.hasNext()) {
                UnitStateBase unitState = iter.next();
                if (unitState == gameState_.heliStateCache_) {
                    continue; // heli is already detected above
                }
                detectAndHandleCollOtherUnit(unitState, frameLengthMsec);
            }
            gameState_.unlockUnitList();
            elapsedTimeCollDetAllUnits_ = 0;
        }
        elapsedTimeCollDetAllUnits_ += frameLengthMsec;

        // detect and handle collision with bullets
        for (int i = 0; i < BulletStates.MAX_NUM_BULLETS; i++) {
            BulletStates.BulletInfo bulletInfo = gameState_.bulletStates_.bulletInfos_[i];
            if (bulletInfo.isAllocated() && bulletInfo.didBulletTravel()) {
                boolean inCollision = UnitCollisionUtil.checkAndHandleCollision(bulletInfo, gameState_);
                if (inCollision) {
                    if (bulletInfo.firedByActor_) {
                        gameState_.currentLevelState_.numBulletsHit_++;
                    }
                    // The bullet is freed after a hit so it cannot hit again next frame.
                    bulletInfo.free();
                }
            }
        }

        // detect and handle collision with missiles
        ListIterator<MissileStates.MissileInfo> iter = gameState_.missileStates_.getMissileInfoIter();
        while (iter.hasNext()) {
            MissileStates.MissileInfo missileInfo = iter.next();
            if (missileInfo.didMissileTravel()) {
                boolean inCollision = UnitCollisionUtil.checkAndHandleCollision(missileInfo, gameState_);
                if (inCollision) {
                    if (missileInfo.firedByActor_) {
                        gameState_.currentLevelState_.numMissilesHit_++;
                    }
                    // The missile is marked consumed so it is not counted as a hit again.
                    missileInfo.setConsumed();
                }
            }
        }
    }

    private int detectAndHandleCollOtherUnit(UnitStateBase unitState, int frameLengthMsec) {
        // Result codes 1, 11 and 111 only feed the debug message.
        int result = 1;
        if (unitState.shouldDetectColl()) {
            UnitCollisionUtil.checkCollision(unitState, gameState_);
            unitState.updateLastCollDetPos();
            result = 11;
        }
        // A collision flagged by an earlier detection is still handled on frames that skip
        // detection.
        if (unitState.inCollision()) {
            result = 111;
            UnitCollisionUtil.handleCollisionWithOtherUnit(unitState, frameLengthMsec);
        }
        return result;
    }

    /**
     * Add a new play result to current play history.
     * @param playResult latest play result
     * @param showingLord true if the lord is being shown, which is also recorded in the play
     *     history.
     */
    public void addPlayResult(PlayHistory.PlayResult playResult, boolean showingLord) {
        // currentLevel_ must be non-null here.
        playHistory_.addPlayResult(mainMenuButtonResId_, levelConfigIndex_,
                gameState_.currentLevel_.levelDifficulty_.ordinal(), playResult);
        if (showingLord) {
            playHistory_.showedLord();
        }
    }

    /**
     * Read brief statistics about play history of a level.
     * @return play history info corresponding to the passed in level.
     */
    public PlayHistory.HistoryInfo getHistoryInfo(int mainMenuButtonResId, int levelConfigIndex,
            int difficulty) {
        return playHistory_.getHistoryInfo(mainMenuButtonResId, levelConfigIndex, difficulty);
    }

    public int getNumShowedLord() {
        return playHistory_.getNumShowedLord();
    }

    public Resources resources_;

    private GameState gameState_;
    private GameViewWidgetWrapper gameViewWidgetWrapper_;

    /** record the time passed since last code path that detects collision against all units. */
    private int elapsedTimeCollDetAllUnits_;
    /**
     * Units other than the heli are collision-checked only after more than this many milliseconds
     * have passed.
     */
    private final int MIN_MSEC_TO_DETECT_COLL_ALL_UNITS = 1000;

    // Below fields are saved with the game states and used when recreating the current level.

    /** main menu button resource id that was used for creating current game level */
    private int mainMenuButtonResId_;
    /** index of the level config used in current level */
    private int levelConfigIndex_;

    private PlayHistory playHistory_;
}
