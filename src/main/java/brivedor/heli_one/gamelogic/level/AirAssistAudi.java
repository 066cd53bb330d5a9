/*
 * Runs a mission in which a ground vehicle spawns after a countdown and moves until its brain
 * reports it stopped. An ally transport heli then lands beside it, takes it aboard and must climb
 * back to the top of the map for victory. init picks the world and enemy settings per difficulty
 * and, for a new game, builds the player heli and starting money. onFrameUpdate updates the base
 * level and then, every 500 ms while the level has not ended, calls checkAndChangeMissionState,
 * which advances missionState_ at most one step per call. The counters numAudiCreated_ and
 * numEvacHeliCreated_ tell a unit not yet spawned apart from one that has disappeared, which is a
 * defeat.
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamelogic.brain.AudiBrain;
import brivedor.heli_one.gamelogic.brain.HeliBrainTrans;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.AirAssistStateAudi;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.tutorial.AudiState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;

public class AirAssistAudi extends AirAssistTactics {
	public static final int INITIAL_MONEY_ALLY = 7000;
	private static final int EVAC_Y_MARGIN = 10;
	private static final String EVAC_HELI_NAME = "evac_heli";
	/**
	 * Seconds after the mission clock starts before the vehicle spawns; both warning times count
	 * back from it, so the warnings show once the clock passes 5 s and 12 s.
	 */
	private static final int AUDI_SPAWN_WAIT_TIME = 15;  // seconds
	private static final int AUDI_SPAWN_WARN_TIME_A = 10;  // seconds
	private static final int AUDI_SPAWN_WARN_TIME_B = 3;  // seconds
	private static final int EVAC_HELI_SPAWN_WAIT_TIME = 3;  // seconds
	/**
	 * Seconds the landed evac heli waits, counted from touchdown, before the vehicle is removed
	 * and the heli leaves.
	 */
	private static final int EVAC_HELI_LOAD_TIME = 5;  // seconds
	private static final int AUDI_SPEED = 15;

	/**
	 * Indexes into the level state's frame-based timers; the enum length sizes that timer array in
	 * init.
	 */
	private static enum ElapsedFrameTimes {
		CHECK_AND_CHANGE_MISSION_STATE
	}
	
	/**
	 * Indexes into the level state's clock timers; one clock is reused for every timed mission
	 * stage by resetting it.
	 */
	private static enum ElapsedClockTimes {
		MISSION_STATE_TRANSITION
	}
	
	private static final boolean SHOW_DEBUG_INFO = false;

	/**
	 * Set by init and passed to the base init as both the ground and the air tactics; every
	 * difficulty here picks TIMER_BASED_RANDOM_UNIT.
	 */
	AirAssistTactics.Tactics tactics_;
	
	public AirAssistAudi(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
		super(gameStateManager, gameViewWidgetWrapper);
	}

	@Override
	public void init(boolean createNewGameState, int levelDifficulty) {
		if (createNewGameState) {
			// One timer slot per enum constant; when resuming, the existing levelState_ is kept
			// instead.
			AirAssistStateAudi airAssistState = new AirAssistStateAudi(ElapsedFrameTimes.values().length, ElapsedClockTimes.values().length);
			this.levelState_ = airAssistState;
		}

		int worldSizeX;
		LevelConfigMenu.LevelDifficulty groundEnemyUnitsDifficulty;
		LevelConfigMenu.LevelDifficulty airEnemyUnitsDifficulty;
		// Stays null for every difficulty and is handed to the base init as is.
		LevelConfigMenu.LevelDifficulty allyGroundUnitsDifficulty = null;
		// levelDifficulty is an ordinal into LevelDifficulty; an index outside the enum throws
		// from the array access, and a constant without a case throws RuntimeException.
		switch (LevelConfigMenu.LevelDifficulty.values()[levelDifficulty]) {
			case INSANE:
				this.tactics_ = AirAssistTactics.Tactics.TIMER_BASED_RANDOM_UNIT;
				// All four difficulties use a 600-wide world; only the enemy unit difficulties
				// change.
				worldSizeX = 600;
				groundEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.INSANE;
				airEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.INSANE;
				break;
			case HARD:
				this.tactics_ = AirAssistTactics.Tactics.TIMER_BASED_RANDOM_UNIT;
				worldSizeX = 600;
				groundEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.HARD;
				airEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.HARD;
				break;
			case MEDIUM:
				this.tactics_ = AirAssistTactics.Tactics.TIMER_BASED_RANDOM_UNIT;
				worldSizeX = 600;
				groundEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.MEDIUM;
				airEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.MEDIUM;
				break;
			case EASY:
				this.tactics_ = AirAssistTactics.Tactics.TIMER_BASED_RANDOM_UNIT;
				worldSizeX = 600;
				groundEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.EASY;
				airEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.EASY;
				break;
			default:
				throw new RuntimeException();
		}

		super.init(createNewGameState, levelDifficulty, worldSizeX, GameLevelBase.SHOW_LORD_TYPE.NONE,
				this.tactics_, groundEnemyUnitsDifficulty, this.tactics_, airEnemyUnitsDifficulty, allyGroundUnitsDifficulty);

		if (createNewGameState) {
			GameState gameState = this.gameStateManager_.getGameState();

			// create the initial HELI
			this.createInitialHeli(HeliState.UnitClass.INVALID);
			
			this.createHeliporter(true, false, 10.0f, 30);
		
			// change the fire controls
			gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
			gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
			
			// set ally initial money
			gameState.setInitialMoney(UnitStateBase.Race.ALLY, INITIAL_MONEY_ALLY);

			// Starts the spawn countdown; only done for a new game, so a resumed level keeps the
			// elapsed time it already holds.
			this.levelState_.elapsedClockTimes_.resetElapsedTime(ElapsedClockTimes.MISSION_STATE_TRANSITION.ordinal());
		}
	}

	@Override
	public String getShortDescription() {
		// difficulty label strings follow each other starting at this resource id
		return this.gameStateManager_.resources_.getString(R.string.mission_assist_escort_civilian_start_button) + " / " +
				this.gameStateManager_.resources_.getString(2131165283 + this.levelDifficulty_.ordinal());
	}
	
	@Override
	public void onFrameUpdate(int frameElapsedTimeMsec) {
		GameState gameState = this.gameStateManager_.getGameState();

		// update the base
		super.onFrameUpdate(frameElapsedTimeMsec);

		AirAssistStateAudi airAssistState = (AirAssistStateAudi) this.levelState_;
		
		// update the mission state
		if (this.levelState_.levelRunningState_ != LevelStateBase.LevelRunningState.ENDED) {
			// Runs the mission logic at most every 500 ms and stops it once the level has ENDED.
			if (airAssistState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedFrameTimes.CHECK_AND_CHANGE_MISSION_STATE.ordinal(), 500)) {
				this.checkAndChangeMissionState(gameState);
			}
		}
	}

	/**
	 * Each call walks one else-if chain: first the loss and dead-unit checks for both units, then
	 * at most one mission stage. A spawned unit that goes missing is caught by the first or third
	 * branch, so the stage branches can use audiState and evacHeliState without null checks.
	 */
	private void checkAndChangeMissionState(GameState gameState) {
		AirAssistStateAudi airAssistState = (AirAssistStateAudi) this.levelState_;

		// get Audi and evac heli in the game state
		AudiState audiState = (AudiState) gameState.getFirstUnitWithNameStartingWith("audi_");
		HeliState evacHeliState = (HeliState) gameState.getFirstUnitWithNameStartingWith(EVAC_HELI_NAME);

		// numAudiCreated_ > 0 separates not-yet-spawned from removed; it is decremented back to 0
		// when the vehicle boards, so that removal is not a loss.
		if (airAssistState.numAudiCreated_ > 0 && audiState == null) {
			// audi is gone...
			this.onDefeat("audi gone");
		}
		else if (audiState != null && audiState.hitPoint_ == 0) {
			// audi is dead, nothing to do until it is removed
		}
		else if (airAssistState.numEvacHeliCreated_ > 0 && evacHeliState == null) {
			// evac heli is gone...
			this.onDefeat("evac heli gone");
		}
		else if (evacHeliState != null && evacHeliState.hitPoint_ == 0) {
			// evac heli is dead, nothing to do until it is removed
		}
		else if (airAssistState.missionState_ == AirAssistStateAudi.MissionState.INITIAL) {
			// The clock is not reset between the warning stages, so all three compare against the
			// same start: more than 5 s here, more than 12 s and more than 15 s below.
			if (airAssistState.elapsedClockTimes_.getElapsedTimeSec(ElapsedClockTimes.MISSION_STATE_TRANSITION.ordinal()) > AUDI_SPAWN_WAIT_TIME - AUDI_SPAWN_WARN_TIME_A) {
				this.gameViewWidgetWrapper_.setGameStatusMsg("** T-" + AUDI_SPAWN_WARN_TIME_A + " **", 5);
				airAssistState.missionState_ = AirAssistStateAudi.MissionState.AUDI_SPAWN_WARNING_A;
			}
		}
		else if (airAssistState.missionState_ == AirAssistStateAudi.MissionState.AUDI_SPAWN_WARNING_A) {
			if (airAssistState.elapsedClockTimes_.getElapsedTimeSec(ElapsedClockTimes.MISSION_STATE_TRANSITION.ordinal()) > AUDI_SPAWN_WAIT_TIME - AUDI_SPAWN_WARN_TIME_B) {
				this.gameViewWidgetWrapper_.setGameStatusMsg("**** T-" + AUDI_SPAWN_WARN_TIME_B + " ****", 3);
				airAssistState.missionState_ = AirAssistStateAudi.MissionState.AUDI_SPAWN_WARNING_B;
			}
		}
		else if (airAssistState.missionState_ == AirAssistStateAudi.MissionState.AUDI_SPAWN_WARNING_B) {
			// No reset here because AUDI_MOVING waits on the brain, not on time.
			if (airAssistState.elapsedClockTimes_.getElapsedTimeSec(ElapsedClockTimes.MISSION_STATE_TRANSITION.ordinal()) > AUDI_SPAWN_WAIT_TIME) {
				// spawn Audi
				this.spawnAudi(gameState);
				airAssistState.missionState_ = AirAssistStateAudi.MissionState.AUDI_MOVING;
			}
		}
		else if (airAssistState.missionState_ == AirAssistStateAudi.MissionState.AUDI_MOVING) {
			// Restarting the clock on the stop makes EVAC_HELI_SPAWN_WAIT_TIME count from the
			// moment the vehicle halted.
			AudiBrain audiBrain = (AudiBrain) audiState.getBrain();
			if (audiBrain != null && audiBrain.state_ == AudiBrain.State.STOPPED) {
				// Audi stopped at the destination
				// Wait HELI to come in
				airAssistState.missionState_ = AirAssistStateAudi.MissionState.AUDI_WAITING;
				this.levelState_.elapsedClockTimes_.resetElapsedTime(ElapsedClockTimes.MISSION_STATE_TRANSITION.ordinal());
			}
		}
		else if (airAssistState.missionState_ == AirAssistStateAudi.MissionState.AUDI_WAITING) {
			// After more than 3 s the evac heli appears 3 units right of the vehicle, e.g. x 203
			// for a vehicle at x 200.
			if (airAssistState.elapsedClockTimes_.getElapsedTimeSec(ElapsedClockTimes.MISSION_STATE_TRANSITION.ordinal()) > EVAC_HELI_SPAWN_WAIT_TIME) {
				// spawn evac HELI
				this.spawnEvacHeli(gameState, audiState.getIntPosX() + 3);
				airAssistState.missionState_ = AirAssistStateAudi.MissionState.TRANSPORT_HELI_APPROACH;
			}
		}
		else if (airAssistState.missionState_ == AirAssistStateAudi.MissionState.TRANSPORT_HELI_APPROACH) {
			// Landing is judged by height alone: below 2.0 counts as landed, and the loading clock
			// restarts.
			if (evacHeliState.getFloatPosY() < 2.0f) {
				// evac HELI has landed
				airAssistState.missionState_ = AirAssistStateAudi.MissionState.TRANSPORT_HELI_LOADING;
				this.levelState_.elapsedClockTimes_.resetElapsedTime(ElapsedClockTimes.MISSION_STATE_TRANSITION.ordinal());
			}
		}
		else if (airAssistState.missionState_ == AirAssistStateAudi.MissionState.TRANSPORT_HELI_LOADING) {
			HeliBrainTrans evacHeliBrain = (HeliBrainTrans) evacHeliState.getBrain();
			// Loading ends after more than 5 s, and only once the heli has a brain that can be
			// redirected.
			if (evacHeliBrain != null && airAssistState.elapsedClockTimes_.getElapsedTimeSec(ElapsedClockTimes.MISSION_STATE_TRANSITION.ordinal()) > EVAC_HELI_LOAD_TIME) {
				// wait for a while to simulate Audi loading to HELI
				airAssistState.missionState_ = AirAssistStateAudi.MissionState.TRANSPORT_HELI_DEPART;
				// remove Audi from the game state
				gameState.removeUnit(audiState);
				// Back to zero, so the first branch does not treat the boarded vehicle's removal
				// as a loss.
				airAssistState.numAudiCreated_--;
				// send evac HELI to the top of the map
				evacHeliBrain.changeDestination(evacHeliState, evacHeliState.getIntPosX(), 90);
			}
		}
		else if (airAssistState.missionState_ == AirAssistStateAudi.MissionState.TRANSPORT_HELI_DEPART) {
			// The heli was sent to y 90; passing 88 is enough, so it need not reach 90 exactly.
			if (evacHeliState.getIntPosY() > 88) {
				this.onVictory("evac heli departed safely");
			}
		}
	}
	
	/**
	 * Spawns the vehicle on the ground at x 10 in MOVING_FORWARD; the third argument is a third of
	 * the world size, e.g. 200 for a world of 600. The counter increment arms the vehicle loss
	 * check.
	 */
	private void spawnAudi(GameState gameState) {
		AudiState audiState = new AudiState(0, AUDI_SPEED, gameState.worldState_.getWorldSize() / 3, AudiBrain.State.MOVING_FORWARD);
		audiState.setIntPosX(10);
		audiState.setIntPosY(0);
		gameState.addUnit(audiState);
		AirAssistStateAudi airAssistState = (AirAssistStateAudi) this.levelState_;
		airAssistState.numAudiCreated_++;
	}

	/**
	 * Creates the ally CH46 named evac_heli at height 90 above offsetX, with a HeliBrainTrans
	 * given (offsetX, 0), the same x-then-y form later passed to changeDestination.
	 * TRANSPORT_HELI_APPROACH watches its height fall, and the counter arms the heli loss check.
	 */
	private void spawnEvacHeli(GameState gameState, int offsetX) {
		HeliState heliState = new HeliState(EVAC_HELI_NAME);
		heliState.resetUnitStateBase(offsetX, 90);
		HeliBrainTrans heliBrain = new HeliBrainTrans(offsetX, 0, HeliBrainTrans.PLANNER.LOCAL_DETECT_EVADE_SLOW);
		heliState.resetHeliState(UnitStateBase.Race.ALLY, heliBrain, HeliState.UnitClass.CH46, HeliState.ControlMode.USER_OR_AI, 100);
		gameState.addUnit(heliState);
		AirAssistStateAudi airAssistState = (AirAssistStateAudi) this.levelState_;
		airAssistState.numEvacHeliCreated_++;
	}
}
