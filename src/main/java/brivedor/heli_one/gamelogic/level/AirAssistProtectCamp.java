/*
 * Runs a timed defence mission. The init method picks enemy tactics and unit difficulties from the
 * chosen difficulty, passes them to the base init, and for a new state builds the camp,
 * helicopter, heliporter, fire controls and starting money. Each frame, after the base update, a
 * one-second clock in the level state advances a survival counter. That counter drives the
 * countdown message and victory. The same tick checks for defeat by looking up the unit named
 * "ally_camp".
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.AirAssistStateProtectCamp;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;

/**
 * Air assist level in which the ally camp has to survive for a required time.
 */
public class AirAssistProtectCamp extends AirAssistTactics {
	
	/**
	 * Starting money given to the ally race, only when a new state is created.
	 */
	public final static int INITIAL_MONEY_ALLY = 3500;
	
	/**
	 * Victory comes on the tick where the counter exceeds this, so at the 121st elapsed second.
	 */
	public final static int SURVIVE_REQUIRED_SEC = 120;
	
	/**
	 * Its ordinal is the slot index in the level state's clock set, and its value count sizes that
	 * set.
	 */
	private enum ElapsedClockTimes {
		DEFENCE_TIME_SEC_PASSED,
	}
	
	/**
	 * Set in every difficulty case to the same tactic as the ground enemies.
	 */
	Tactics tactics_;
	
	public AirAssistProtectCamp(GameStateManager gameStateManager,
			GameViewWidgetWrapper gameViewWidgetWrapper) {
		super(gameStateManager, gameViewWidgetWrapper);
	}

	@Override
	public void init(boolean createNewState, int levelDifficulty) {

		// initialize level state
		if (createNewState) {
			// A resumed game keeps its existing state, so its survival counter continues instead
			// of restarting.
			levelState_ = new AirAssistStateProtectCamp(0, ElapsedClockTimes.values().length);
		}
		
		// world size, enemy difficulty
		final int worldSizeX = 700;	
		Tactics groundEnemyTactics, airEnemyTactics;
		LevelConfigMenu.LevelDifficulty initialUnitsDiff, groundEnemyUnitsDiff, airEnemyUnitsDiff;
		// The int is used as an ordinal, so a value outside the enum's range fails here before the
		// switch.
		switch (LevelConfigMenu.LevelDifficulty.values()[levelDifficulty])
		{
			case EASY:
				groundEnemyTactics = tactics_ = Tactics.TIMER_BASED_RANDOM_UNIT;
				groundEnemyUnitsDiff = LevelConfigMenu.LevelDifficulty.EASY;
				airEnemyTactics = Tactics.TIMER_BASED_RANDOM_UNIT;
				// Air enemy difficulty is null on easy and medium and only set from hard upward.
				airEnemyUnitsDiff = null;
				initialUnitsDiff = LevelConfigMenu.LevelDifficulty.EASY;
				break;
			case MEDIUM:
				groundEnemyTactics = tactics_ = Tactics.TIMER_BASED_RANDOM_UNIT;
				groundEnemyUnitsDiff = LevelConfigMenu.LevelDifficulty.MEDIUM;
				airEnemyTactics = Tactics.TIMER_BASED_RANDOM_UNIT;
				airEnemyUnitsDiff = null;
				initialUnitsDiff = LevelConfigMenu.LevelDifficulty.MEDIUM;
				break;
			case HARD:
				groundEnemyTactics = tactics_ = Tactics.TIMER_BASED_RANDOM_UNIT;
				groundEnemyUnitsDiff = LevelConfigMenu.LevelDifficulty.HARD;
				airEnemyTactics = Tactics.TIMER_BASED_RANDOM_UNIT;
				airEnemyUnitsDiff = LevelConfigMenu.LevelDifficulty.EASY;
				initialUnitsDiff = LevelConfigMenu.LevelDifficulty.HARD;
				break;
			case INSANE:
				groundEnemyTactics = tactics_ = Tactics.TIMER_BASED_RANDOM_UNIT;
				groundEnemyUnitsDiff = LevelConfigMenu.LevelDifficulty.INSANE;
				airEnemyTactics = Tactics.TIMER_BASED_RANDOM_UNIT;
				airEnemyUnitsDiff = LevelConfigMenu.LevelDifficulty.MEDIUM;
				initialUnitsDiff = LevelConfigMenu.LevelDifficulty.INSANE;
				break;
			default:
				// Any difficulty value without its own case stops init.
				throw new RuntimeException();
		}
		
		// call base class method to setup rest
		super.init(createNewState, levelDifficulty, worldSizeX, GameLevelBase.SHOW_LORD_TYPE.NONE,
				groundEnemyTactics, groundEnemyUnitsDiff, airEnemyTactics, airEnemyUnitsDiff,
				initialUnitsDiff);
		
		// initialize game state
		if (createNewState) {
			// Units, controls and money are set up only for a new state. A restored state keeps
			// what it already holds.
			GameState gameState = gameStateManager_.getGameState();
			
			// start by creating simplest units.
			// create an ally camp.
			createAllyCamp(100, 1000);
			
			// create a initial heli.
			createInitialHeli(HeliState.UnitClass.INVALID);
			
			// create heliporters
			createHeliporter(true, false, 10.0f, 30);
			
			// setup control configuration
			gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
			gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
		
			// set initial money
			gameState.setInitialMoney(UnitStateBase.Race.ALLY, INITIAL_MONEY_ALLY);
		}
	}
	
	@Override
	public String getShortDescription() {
		// The difficulty's ordinal is added to a fixed resource id, so the suffix follows the
		// enum's order.
		return new StringBuilder(gameStateManager_.resources_.getString(R.string.mission_assist_protect_camp_start_button)).append(
						" / ").append(gameStateManager_.resources_.getString(2131165283 + levelDifficulty_.ordinal())).toString();
	}

	@Override
	public void onFrameUpdate(int elapsedMsec) {
		final GameState gameState = gameStateManager_.getGameState();
		
		// The base update runs first, so this level's checks see the frame's results.
		super.onFrameUpdate(elapsedMsec);
		
		final AirAssistStateProtectCamp defenceState = (AirAssistStateProtectCamp) levelState_;
		
		// mission is running
		if (levelState_.levelRunningState_ != LevelStateBase.LevelRunningState.ENDED) {
			// fire every sec
			if (defenceState.elapsedClockTimes_.didTimeElapse(ElapsedClockTimes.DEFENCE_TIME_SEC_PASSED.ordinal(), 1000)) {
				// The counter rises by at most one per clock firing, so it counts whole seconds.
				defenceState.protectElapsedSec_ += 1;
				
				if (defenceState.protectElapsedSec_ > SURVIVE_REQUIRED_SEC) {
					onVictory("required survive time elapsed");
				} else {
					
					// victory not reached, update board message
					String tMsg = "T-" + (SURVIVE_REQUIRED_SEC - defenceState.protectElapsedSec_);
					// Remaining seconds below 5 get four stars, and 5 to 9 get two. For example,
					// counter 116 gives "****  T-4  ****" and counter 111 gives "**  T-9  **".
					if ((SURVIVE_REQUIRED_SEC - defenceState.protectElapsedSec_) < 5) {
						tMsg = "****  " + tMsg + "  ****";
					} else if ((SURVIVE_REQUIRED_SEC - defenceState.protectElapsedSec_) < 10) {
						tMsg = "**  " + tMsg + "  **";
					}
					gameViewWidgetWrapper_.setGameStatusMsg(tMsg, 3);
				}
				
				// check game-over condition
				UnitStateBase allyCampState = gameState.getUnitWithName("ally_camp");
				// A null result means no unit with this name remains.
				if (allyCampState == null) {
					onDefeat("ally camp is destroyed");
				}
			}
		}
	}

}
