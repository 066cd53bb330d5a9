/*
 * Runs the air-combat level on top of GameLevelBase. init rejects a zero world width, builds this
 * level's frame timers, sets up the combat world and configures the on-screen widgets. Each frame,
 * onFrameUpdate advances both timer sets and then acts on the level state: once the level has
 * ended it hands over to the ended-state handler, and while it runs it calls onDefeat when the
 * player's helicopter class is INVALID. It also starts the opening music once. init must run
 * before onFrameUpdate, onDefeat or onVictory, because the timers they use are created there.
 */
package brivedor.heli_one.gamelogic.level;

import android.view.View;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HeliporterState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.util.ElapsedFrameTimes;
import brivedor.util.Logger;

// Air Combat level (GameLevelBase)
public class AirCombat extends GameLevelBase {
    /**
     * Timers indexed by AirCombatElapsedTimes ordinals; this stays null until init runs.
     */
    private ElapsedFrameTimes airCombatElapsedFrameTimes_;

    /**
     * Each constant's ordinal is a timer slot, and init sizes the timer set from values().length,
     * so a new constant gets its own slot.
     */
    public enum AirCombatElapsedTimes {
        TIME_SINCE_MODE_CHANGED,
        TIME_TOTAL_PLAY,
        CHECK_PLAY_MUSIC
    }

    /**
     * Spawn x positions used by the helper overloads below; nothing in this class assigns them, so
     * they stay 0 unless set elsewhere.
     */
    protected int heliInitialPosX_;
    protected int heliporterInitialPosX_;

    private SHOW_LORD_TYPE showLordType_; // should always be none

    public AirCombat(GameStateManager gsm, GameViewWidgetWrapper viewWrapper) {
        super(gsm, viewWrapper);
    }

    public void init(boolean createNewState, int difficultyLevel, int worldSizeX, boolean showLord) {
        // A zero world width is rejected before any timers or world state are built.
        if (0 == worldSizeX) {
            throw new RuntimeException();
        }
        // Built anew on every init call, replacing any earlier timers.
        airCombatElapsedFrameTimes_ = new ElapsedFrameTimes(AirCombatElapsedTimes.values().length);
        super.init(createNewState, difficultyLevel);
        initCombatWorld("AirCombat", createNewState, worldSizeX);

        // Fixed to NONE regardless of the showLord argument, so the ended-state handler always
        // receives NONE.
        showLordType_ = SHOW_LORD_TYPE.NONE;
        gameViewWidgetWrapper_.setEnemySupplyLabelImage(R.drawable.race_stat_label_airship);
        gameViewWidgetWrapper_.setMoneyVisibility(View.INVISIBLE, false);
        gameViewWidgetWrapper_.setLevelInfoText(getShortDescription());
        gameViewWidgetWrapper_.showBuyReinforceButton(false);
        gameViewWidgetWrapper_.showAllyUnitBuyButtons(true, "actually_invisible");
        airCombatElapsedFrameTimes_.resetElapsedTime(AirCombatElapsedTimes.TIME_SINCE_MODE_CHANGED.ordinal());
    }

    @Override
    public String getShortDescription() {
        return gameStateManager_.resources_.getString(R.string.mainMenu_button_text_combat_sim);
    }

    protected void setInitialHeliState(HeliState heliState, HeliState.UnitClass heliClass) {
        setInitialHeliState(heliState, heliClass, heliInitialPosX_, heliporterInitialPosX_);
    }

    protected HeliporterState createHeliporter(GameState gameState, boolean addGunShooter, boolean addMissileLauncher,
                                               float maxGroundSpeedConstraint) {
        return createHeliporter(gameState, heliporterInitialPosX_, addGunShooter, addMissileLauncher,
                maxGroundSpeedConstraint, 100);
    }

    @Override
    public void onFrameUpdate(int lastFrameMsec) {
        airCombatElapsedFrameTimes_.onFrameUpdate(lastFrameMsec);
        levelState_.elapsedFrameTimes_.onFrameUpdate(lastFrameMsec);

        GameState gameState = gameStateManager_.getGameState();
        HeliState heliState = gameState.heliStateCache_;
        // The ENDED branch comes first, so a destroyed helicopter no longer triggers onDefeat once
        // the level has ended.
        if (levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED) {
            onFrameUpdateEnded("AirCombat",
                    airCombatElapsedFrameTimes_.getElapsedTimeSec(AirCombatElapsedTimes.TIME_SINCE_MODE_CHANGED.ordinal()),
                    showLordType_);
        }
        else if (heliState.getUnitClass() == HeliState.UnitClass.INVALID) {
            onDefeat("actor heli destroyed");
        }

        // handle music
        if (levelState_.soundPlayState_ == LevelStateBase.MusicPlayState.NONE) {
            // if first time entered, play start play music
            levelState_.soundPlayState_ = LevelStateBase.MusicPlayState.START_PLAY;
            // The state is set to START_PLAY before the music plays, so this branch runs only
            // while the state is still NONE.
            gameStateManager_.getGameState().soundStates_.playMusic(SoundManager.MUSIC_NAME.START_PLAY,
                    true);
        }
    }

    protected void onDefeat(String reason) {
        Logger.logInfo("AirCombat showing Defeat: " + reason);
        // The mode-change timer restarts only when endLevel returns true; otherwise this call
        // changes nothing beyond the log line.
        if (endLevel(LevelStateBase.GameResult.FAILURE)) {
            airCombatElapsedFrameTimes_.resetElapsedTime(AirCombatElapsedTimes.TIME_SINCE_MODE_CHANGED.ordinal());
        }
    }

    protected void onVictory(String reason) {
        Logger.logInfo("AirCombat showing Victory: " + reason);
        // The status message and the timer reset happen only when endLevel accepts the victory.
        if (endLevel(LevelStateBase.GameResult.VICTORY)) {
            gameViewWidgetWrapper_.setGameStatusMsg(gameStateManager_.resources_.
                            getString(R.string.game_over_status_mission_complete),
                    3);
            airCombatElapsedFrameTimes_.resetElapsedTime(AirCombatElapsedTimes.TIME_SINCE_MODE_CHANGED.ordinal());
        }
    }
}
