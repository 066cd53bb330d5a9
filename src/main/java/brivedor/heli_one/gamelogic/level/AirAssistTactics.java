/*
 * Schedules the enemy units of an air-assist level on top of AirAssist. init turns the chosen
 * difficulties into wait ranges, ramp rates and speed ratios, and stores them in the
 * AirAssistStateTactics held in levelState_. Each onFrameUpdate then runs the timer-based tactic,
 * which places a one-time batch of ground units after one second and then times ground vehicles,
 * attack helicopters and airships on separate frame timers. A current wait of 0 means a new random
 * wait is drawn on the next frame, and an average of 0 turns helicopters or airships off. init
 * must run before the first frame update.
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.AirAssistStateTactics;
import brivedor.heli_one.gamestate.unit.EnemyAirshipState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HumveeState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.util.Logger;
import brivedor.util.MathUtil;

import java.util.ListIterator;

public class AirAssistTactics extends AirAssist {
	/**
	 * Horizontal spacing passed as xMargin to the initial ground units: unit i gets i*30, so the
	 * six INSANE units get 0, 30, 60, 90, 120 and 150.
	 */
	protected static final int INITIAL_GROUND_UNIT_POS_X_MARGIN = 30;
	
	/**
	 * onFrameUpdate switches on the ground tactic and throws for any value it does not handle, so
	 * a new constant needs its own frame method there.
	 */
	public enum Tactics {
		TIMER_BASED_RANDOM_UNIT,
 	}

	private static final int WAIT_TIME_CREATE_INITIAL_UNITS = 1; //[seconds] wait before the initial units are created
	/**
	 * Set only by init and read every frame; it stays null until init runs, and switching on a
	 * null enum throws.
	 */
	private Tactics groundTactics_;
	
	public AirAssistTactics(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
		super(gameStateManager, gameViewWidgetWrapper);
		Logger.logInfo("AirAssistTactics, constructor");
	}

	/**
	 * The cast after super.init expects levelState_ to be an AirAssistStateTactics, so super.init
	 * must come first.
	 */
	public void init(
			boolean createNewState, 
			int levelDifficulty,
			int worldSizeX,
			GameLevelBase.SHOW_LORD_TYPE showLordType,
			Tactics groundTactics,
			LevelConfigMenu.LevelDifficulty groundEnemyUnitsDifficulty,  
			Tactics airTactics,
			LevelConfigMenu.LevelDifficulty airEnemyUnitsDifficulty,
			LevelConfigMenu.LevelDifficulty initialUnitsDifficulty
			) {
		super.init(createNewState, levelDifficulty, worldSizeX, showLordType);
		groundTactics_ = groundTactics;
		AirAssistStateTactics assistState = (AirAssistStateTactics)levelState_;
		// Ground waits are a min/max range in seconds from which each ground wait is drawn, such
		// as 8 to 12 for HARD; all four settings cap the ramp at 1.0, so the ramp can at most
		// halve a wait.
		if (groundTactics == Tactics.TIMER_BASED_RANDOM_UNIT) {
			switch (groundEnemyUnitsDifficulty) {
				case EASY: 
					assistState.waitTimeForCheckAndCreateGroundUnitMin_ = 10;
					assistState.waitTimeForCheckAndCreateGroundUnitMax_ = 20;
					assistState.increasingDifficultyPerMinuteGround_ = 1.0f;
					assistState.maxDifficultyGround_ = 1.0f;
					break;
				case MEDIUM:
					assistState.waitTimeForCheckAndCreateGroundUnitMin_ = 9;
					assistState.waitTimeForCheckAndCreateGroundUnitMax_ = 15;
					assistState.increasingDifficultyPerMinuteGround_ = 1.0f;
					assistState.maxDifficultyGround_ = 1.0f;
					break;
				case HARD:
					assistState.waitTimeForCheckAndCreateGroundUnitMin_ = 8;
					assistState.waitTimeForCheckAndCreateGroundUnitMax_ = 12;
					assistState.increasingDifficultyPerMinuteGround_ = 0.9f;
					assistState.maxDifficultyGround_ = 1.0f;
					break;
				case INSANE:
					assistState.waitTimeForCheckAndCreateGroundUnitMin_ = 7;
					assistState.waitTimeForCheckAndCreateGroundUnitMax_ = 9;
					assistState.increasingDifficultyPerMinuteGround_ = 0.8f;
					assistState.maxDifficultyGround_ = 1.0f;
					break;
			}
		}
		if (airTactics == Tactics.TIMER_BASED_RANDOM_UNIT) {
			// A null air difficulty sets both averages to 0, and the frame update skips the
			// helicopter and airship blocks unless their average is above 0.
			if (airEnemyUnitsDifficulty == null) {
				assistState.waitTimeForCheckAndCreateAttackHeliAvg_ = 0;
				assistState.waitTimeForCheckAndCreateAirshipAvg_ = 0;
			} else {
				switch (airEnemyUnitsDifficulty) {
					case EASY: 
						assistState.waitTimeForCheckAndCreateAttackHeliAvg_ = 45;
						assistState.enemyHeliMoveMaxSpeedRatio_ = 0.6f;
						// An airship average of 0 means EASY and MEDIUM never spawn airships; only
						// HARD (180 s) and INSANE (120 s) do.
						assistState.waitTimeForCheckAndCreateAirshipAvg_ = 0;
						break;
					case MEDIUM:
						assistState.waitTimeForCheckAndCreateAttackHeliAvg_ = 30;
						assistState.enemyHeliMoveMaxSpeedRatio_ = 0.7f;
						assistState.waitTimeForCheckAndCreateAirshipAvg_ = 0;
						break;
					case HARD:
						assistState.waitTimeForCheckAndCreateAttackHeliAvg_ = 30;
						assistState.enemyHeliMoveMaxSpeedRatio_ = 0.8f;
						assistState.waitTimeForCheckAndCreateAirshipAvg_ = 180;
						break;
					case INSANE:
						assistState.waitTimeForCheckAndCreateAttackHeliAvg_ = 25;
						assistState.enemyHeliMoveMaxSpeedRatio_ = 0.9f;
						assistState.waitTimeForCheckAndCreateAirshipAvg_ = 120;
						break;
				}
			}
		}
		// A non-null value arms the one-time initial placement; the frame update clears it after
		// the units are created.
		assistState.initialUnitsDifficulty_ = initialUnitsDifficulty;
		// Restarts the clock timer that the ground ramp reads, so the ramp counts from this init
		// call.
		assistState.tacticsElapsedClockTimes_.resetElapsedTime(AirAssistStateTactics.TacticsElapsedClockTimes.TIME_SINCE_LEVEL_STARTED.ordinal());
		
	}
	
	@Override
	public void onFrameUpdate(int frameLengthMsec) {
		// The base update runs first; the tactic is skipped entirely while the game state has
		// stopped updating.
		super.onFrameUpdate(frameLengthMsec);
		if (!gameStateManager_.getGameState().stopUpdatingGameStates_) {
			switch (groundTactics_) {
				case TIMER_BASED_RANDOM_UNIT:
					frameUpdateStrategyTimerBasedRandomUnit(frameLengthMsec);
					break;
				default:
					throw new RuntimeException("unhandled strategy");
			}
		}
	}

	/**
	 * Advances the frame timers once per call, before any of them is checked, so every check below
	 * sees this frame's length.
	 */
	protected void frameUpdateStrategyTimerBasedRandomUnit(int frameLengthMsec) {
		AirAssistStateTactics assistState = (AirAssistStateTactics)levelState_;
		assistState.tacticsElapsedFrameTimes_.onFrameUpdate(frameLengthMsec);
		// -------------------------------------------------------------------
		// place initial units on the ground 
		// -------------------------------------------------------------------
		if (assistState.tacticsElapsedFrameTimes_.didTimeElapseMsec( 
				AirAssistStateTactics.TacticsElapsedFrameTimes.CREATE_INITIAL_UNITS.ordinal(), 
				WAIT_TIME_CREATE_INITIAL_UNITS * 1000)) {
			// -------------------------------------------------------------------
			// initial enemy units
			// -------------------------------------------------------------------
			if (assistState.initialUnitsDifficulty_ != null) {
				// Cleared right after creation so the batch is placed only once, even though the
				// one-second check is reached every frame.
				createInitialUnits();
				assistState.initialUnitsDifficulty_ = null;
			}
		}
		// -------------------------------------------------------------------
		// This is for hum-vees
		// -------------------------------------------------------------------
		if (assistState.waitTimeForCheckAndCreateGroundUnit_ == 0) {
			// A wait of 0 means none is pending; the first ground unit gets a fixed 2-second wait.
			if (assistState.totalNumGroundEnemyUnitsCreated_ == 0) {
				// we want the first unit to come sooner then later
				assistState.waitTimeForCheckAndCreateGroundUnit_ = 2;
			} else {
				assistState.waitTimeForCheckAndCreateGroundUnit_ = MathUtil.getRandomInt(
						assistState.waitTimeForCheckAndCreateGroundUnitMin_,
						assistState.waitTimeForCheckAndCreateGroundUnitMax_);
				// Clock seconds since init, divided by 60 to get minutes for the per-minute ramp.
				float timeSinceStarted = assistState.tacticsElapsedClockTimes_.getElapsedTimeSec(AirAssistStateTactics.TacticsElapsedClockTimes.TIME_SINCE_LEVEL_STARTED.ordinal())/60.0f;
				float increasedDifficulty = assistState.increasingDifficultyPerMinuteGround_ * timeSinceStarted;
				
				// make sure increased difficulty doesn't go over max
				increasedDifficulty = Math.min(increasedDifficulty, assistState.maxDifficultyGround_);
				// Worked example for MEDIUM: a drawn wait of 12 at 30 seconds gives ramp 1.0*0.5 =
				// 0.5 and (int)(12/1.5) = 8; after one minute the ramp caps at 1.0 and gives 12/2
				// = 6.
				assistState.waitTimeForCheckAndCreateGroundUnit_ = (int)(assistState.waitTimeForCheckAndCreateGroundUnit_ / ( 1.0f + increasedDifficulty ));
				// make sure never below 3 second wait
				assistState.waitTimeForCheckAndCreateGroundUnit_ = Math.max(3, assistState.waitTimeForCheckAndCreateGroundUnit_);
				
			}
		}			
		if (assistState.tacticsElapsedFrameTimes_.didTimeElapseMsec(
				AirAssistStateTactics.TacticsElapsedFrameTimes.RANDOM_UNIT_CHECK_AND_CREATE_GROUN_UNIT.ordinal(), 
				assistState.waitTimeForCheckAndCreateGroundUnit_*1000)) {
			// cumulative thresholds of a random number in [0,100):
			// chanceRandomCreateJeep: below it a jeep is created
			// chanceRandomCreateLav: below it a LAV is created
			// chanceRandomCreateMisstrk: below it a misstrk is created, must be 100
			int chanceRandomCreateJeep;
			int chanceRandomCreateLav;
			int chanceRandomCreateMisstrk;
			// Thresholds come from the level difficulty, not the ground difficulty; for EASY, rand
			// 0 to 59 gives a jeep, 60 to 79 a LAV, and 80 to 99 a misstrk.
			switch (levelDifficulty_){
			case EASY:
				chanceRandomCreateJeep = 60;
				chanceRandomCreateLav  = 80;
				chanceRandomCreateMisstrk = 100;
				break;
			case MEDIUM:
				chanceRandomCreateJeep = 40;
				chanceRandomCreateLav = 80;
				chanceRandomCreateMisstrk = 100;
				break;
			case HARD:
				chanceRandomCreateJeep = 35;
				chanceRandomCreateLav = 80;
				chanceRandomCreateMisstrk = 100;
				break;
			case INSANE:
				chanceRandomCreateJeep = 30;
				chanceRandomCreateLav = 70;
				chanceRandomCreateMisstrk = 100;
				break;
			default:
				throw new RuntimeException("AirAssistTactics unhandled levelDifficulty_");
			}
			// When LAVs are wanted, the split becomes 10 jeep, 80 LAV and 10 misstrk, whatever the
			// level difficulty.
			if (shouldCreateLavOnly()) {
				chanceRandomCreateJeep = 10;
				chanceRandomCreateLav = 90;
				chanceRandomCreateMisstrk = 100;
			}
			
			// Timed ground units all use an xMargin of 10, unlike the spaced initial batch.
			createEnemyRandomGroundUnit(
					chanceRandomCreateJeep,
					chanceRandomCreateLav,
					chanceRandomCreateMisstrk, 10);
			// Setting the wait to 0 makes the next frame draw a new wait; the count raised here
			// moves later waits off the fixed 2-second first wait.
			assistState.waitTimeForCheckAndCreateGroundUnit_ = 0;
			assistState.totalNumGroundEnemyUnitsCreated_++;
		}
		// -------------------------------------------------------------------
		// This is for attack heli
		// -------------------------------------------------------------------
		if (assistState.waitTimeForCheckAndCreateAttackHeliAvg_ > 0) {
			// The wait is drawn from the average plus or minus 3 seconds, such as 22 to 28 for
			// INSANE's 25, and kept until the helicopter spawns.
			if (assistState.waitTimeForCheckAndCreateAttackHeli_ == 0) {
				// +/- 3 sec wait time
				assistState.waitTimeForCheckAndCreateAttackHeli_ = MathUtil.getRandomInt(assistState.waitTimeForCheckAndCreateAttackHeliAvg_-3, assistState.waitTimeForCheckAndCreateAttackHeliAvg_+3);
			}
			if (assistState.tacticsElapsedFrameTimes_.didTimeElapseMsec(
					AirAssistStateTactics.TacticsElapsedFrameTimes.RANDOM_UNIT_CHECK_AND_CREATE_HELI_UNIT.ordinal(), 
					assistState.waitTimeForCheckAndCreateAttackHeli_*1000)) {
				// Spawns an MI28 at the world's right with the speed ratio set in init, then
				// clears the wait so a new one is drawn.
				createEnemyHeli(
						EnemyUnitInitialPosType.WORLD_RIGHT,
						HeliState.UnitClass.MI28,
						EnemyUnitBrainShooterType.GUN_SHOOTER,
						assistState.enemyHeliMoveMaxSpeedRatio_);
				assistState.waitTimeForCheckAndCreateAttackHeli_ = 0;
			}
		}
		// -------------------------------------------------------------------
		// This is for airship
		// -------------------------------------------------------------------
		if (assistState.waitTimeForCheckAndCreateAirshipAvg_ > 0) {
			// Same scheme as the helicopter: a wait within 3 seconds of the average, redrawn after
			// each airship.
			if (assistState.waitTimeForCheckAndCreateAirship_ == 0) {
				// +/- 3 sec wait time
				assistState.waitTimeForCheckAndCreateAirship_ = MathUtil.getRandomInt(assistState.waitTimeForCheckAndCreateAirshipAvg_-3, assistState.waitTimeForCheckAndCreateAirshipAvg_+3);
			}
			if (assistState.tacticsElapsedFrameTimes_.didTimeElapseMsec(
					AirAssistStateTactics.TacticsElapsedFrameTimes.RANDOM_UNIT_CHECK_AND_CREATE_AIRSHIP_UNIT.ordinal(), 
					assistState.waitTimeForCheckAndCreateAirship_*1000)) {
				createEnemyAirship(
						EnemyUnitInitialPosType.WORLD_RIGHT, 
						EnemyAirshipState.BOSS.COMMON,
						EnemyUnitBrainShooterType.GUN_SHOOTER,
						5.0f);
				assistState.waitTimeForCheckAndCreateAirship_ = 0;
			}
		}
	}


	/**
	 * Reads initialUnitsDifficulty_, so it must run before the caller clears that field; for HARD
	 * it places 5 units at xMargin 0, 30, 60, 90 and 120.
	 */
	private void createInitialUnits() {
		AirAssistStateTactics assistState = (AirAssistStateTactics)levelState_;
		int numUnits;
		// cumulative thresholds of a random number in [0,100):
		// chanceRandomCreateJeep: below it a jeep is created
		// chanceRandomCreateLav: below it a LAV is created
		// chanceRandomCreateMisstrk: below it a misstrk is created, must be 100
		int chanceRandomCreateJeep;
		int chanceRandomCreateLav;
		int chanceRandomCreateMisstrk;
		switch (assistState.initialUnitsDifficulty_) {
			case EASY: 
				numUnits = 3;
				chanceRandomCreateJeep = 50;
				chanceRandomCreateLav = 75;
				chanceRandomCreateMisstrk = 100;
				break;
			case MEDIUM:
				numUnits = 4;
				chanceRandomCreateJeep = 45;
				chanceRandomCreateLav = 70;
				chanceRandomCreateMisstrk = 100;
				break;
			case HARD:
				numUnits = 5;
				chanceRandomCreateJeep = 40;
				chanceRandomCreateLav = 70;
				chanceRandomCreateMisstrk = 100;
				break;
			case INSANE:
				numUnits = 6;
				chanceRandomCreateJeep = 35;
				chanceRandomCreateLav = 70;
				chanceRandomCreateMisstrk = 100;
				break;
			default:
				throw new RuntimeException("AirAssistTactics createInitialUnits: unhandled levelDifficulty_");
		}
		for(int i=0; i<numUnits; i++) {
			createEnemyRandomGroundUnit(
					chanceRandomCreateJeep,
					chanceRandomCreateLav,
					chanceRandomCreateMisstrk,
					i*INITIAL_GROUND_UNIT_POS_X_MARGIN);
		}
	}

	/** 
	 * create a random enemy unit
	 * @param chanceJeep cumulative threshold (out of 100) to create jeep
	 * @param chanceLav	cumulative threshold (out of 100) to create LAV	
 	 * @param chanceMisstrk cumulative threshold (out of 100) to create misstrk
 	 * @return the new unit created
	 * */
	private UnitStateBase createEnemyRandomGroundUnit(int chanceJeep, int chanceLav, int chanceMisstrk, int xMargin) {
		UnitStateBase newUnit = null;
		// The thresholds are tested in order, so each must be at least the one before it; with
		// 40/80/100, rand 65 fails the jeep test and passes the LAV test. A rand at or above
		// chanceMisstrk throws.
		int rand = MathUtil.getRandomInt(100);
		if (rand < chanceJeep) {
			newUnit = createEnemyJeep(xMargin);
		}
		else if (rand < chanceLav) {
			newUnit = createEnemyLav(xMargin);
		}
		else if (rand < chanceMisstrk) {
			newUnit = createEnemyMisstrk(xMargin);
		}
		else {
			throw new RuntimeException("AirAssistTactics, random number out of range");
		}
		return newUnit;
	}

	/** if there are already a lot of hum-vees on the ground return true, 
	 * otherwise return true only if the hum-vee closest to the main camp is within the detect range 	 
	 * */
	private boolean shouldCreateLavOnly() {
		// Starts as true, so once the count of units whose name starts with "humvee_" reaches the
		// maximum, the method returns true without scanning.
		boolean createLav = true;
		int maxNumHumvees;
		int minDetectRange;
		switch (levelDifficulty_){
		case EASY:
			minDetectRange = 120;
			maxNumHumvees = 10;
			break;
		case MEDIUM:
			minDetectRange = 140;
			maxNumHumvees = 8;
			break;
		case HARD:
			minDetectRange = 160;
			maxNumHumvees = 6;
			break;
		case INSANE:
			minDetectRange = 180;
			maxNumHumvees = 5;
			break;
		default: 
			throw new RuntimeException("AirAssistTactics shouldCreateLavOnly: unhandled levelDifficulty_");
		}
		// Counting goes by name prefix, while the scan below tests for HumveeState.
		int numHumvees = gameStateManager_.getGameState().getNumUnitsWithNameStartingWith("humvee_");
		if (numHumvees < maxNumHumvees) {
			// find the hum-vee closest to the main camp to the right
			
			int distClosestHumveeFromCamp = 10000;
			GameState.UnitList unitList = gameStateManager_.getGameState().getConstUnitList();
	        ListIterator<UnitStateBase> iter = unitList.listIterator();
	        while (iter.hasNext()) {
	        	UnitStateBase unitState = iter.next(); 
	        	if (unitState instanceof HumveeState) {
	        		// Distance is measured from the world's right edge, getWorldSize() minus the
	        		// unit's x.
	        		int distToCamp = gameStateManager_.getGameState().worldState_.getWorldSize() - unitState.getIntPosX();
	        		distClosestHumveeFromCamp = Math.min(distToCamp, distClosestHumveeFromCamp);
	        	}
	        }
	        // Example for HARD (range 160): the nearest humvee 100 units from the edge keeps the
	        // result true; if the nearest is 200 away, it becomes false.
	        if (distClosestHumveeFromCamp >= minDetectRange) {
				createLav = false;
			}
		}
		return createLav;
	}
	
}
