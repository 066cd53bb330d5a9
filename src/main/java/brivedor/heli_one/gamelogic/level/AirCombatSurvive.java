/*
 * Runs a survival air-combat level in which the player must stay alive for a set number of seconds
 * while allied escort helicopters and enemy helicopters and airships spawn on timers. init picks
 * the world size and spawn intervals for the chosen difficulty, calls the parent init, and on a
 * clean start builds fresh level state and the player's helicopter. Each frame, onFrameUpdate lets
 * the parent advance first, stops if the level has ended, counts whole seconds toward victory
 * while showing a countdown, and then runs the assist and enemy spawn checks. Spawn counters,
 * timers and the random position sequence are held in the AirCombatStateSurvive level state, not
 * in this class.
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.EnemyAirshipBrain;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginGunShooter;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginMissLauncher;
import brivedor.heli_one.gamestate.BulletStates;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.MissileStates;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.AirCombatStateSurvive;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.EnemyAirshipState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.util.MathUtil;

public class AirCombatSurvive extends AirCombat {
	/**
	 * Victory fires once surviveElapsedSec_ goes above this value, so on the 61st one-second tick.
	 */
	public static final int SURVIVE_REQUIRED_SEC = 60;

	private static final String ENEMY_HELI_NAME_PREFIX = "HeliAiAttack_";
	private static final String ENEMY_AIRSHIP_NAME_PREFIX = "HeliAiAirship_";
	/**
	 * Name of the player's helicopter; assist helicopters use it as their escort target.
	 */
	private static final String ACTOR_HELI_NAME = "HeliActor";
	
	/**
	 * Spawn intervals are in seconds. Every init call sets them from the difficulty, even when an
	 * existing level state is kept.
	 */
	private int assistHeliCreationTimerInterval_;
	private int enemyAirshipCreationTimerInterval_;
	private int enemyHeliCreationTimerInterval_;
	private int airshipInitHp_;
	
	
	/**
	 * Each enum's ordinals index timer slots in the level state, and its value count sizes the
	 * timer arrays when the state is created.
	 */
	private enum ElapsedClockTimes { DEFENCE_TIME_SEC_PASSED }
	private enum ElapsedTimes { CREATE_ASSIST_HELI, CREATE_ENEMY_HELI, CREATE_ENEMY_AIRSHIP }
	
	public AirCombatSurvive(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
		super(gameStateManager, gameViewWidgetWrapper);
	}
	
	@Override
	public void init(boolean cleanStart, int lvDifficultyValue) {
		int level_size;
		
		// Without a clean start the existing levelState_ is reused, so the counters and elapsed
		// seconds carry over.
		if (cleanStart) {
			levelState_ = new AirCombatStateSurvive(ElapsedTimes.values().length, ElapsedClockTimes.values().length);
		}
		
		// initialize difficulty-specific attributes.
		switch (LevelConfigMenu.LevelDifficulty.values()[lvDifficultyValue]) {
		case EASY:
			level_size = 500;
			assistHeliCreationTimerInterval_ = 20;
			enemyHeliCreationTimerInterval_ = 12;
			// 999 * 60 is 59940 seconds, far longer than the 60-second survival window.
			enemyAirshipCreationTimerInterval_ = 999 * 60;
			airshipInitHp_ = 500;
			break;
			
		case MEDIUM:
			level_size = 500;
			assistHeliCreationTimerInterval_ = 18;
			enemyHeliCreationTimerInterval_ = 10;
			enemyAirshipCreationTimerInterval_ = 999 * 60;
			airshipInitHp_ = 500;
			break;
			
		case HARD:
			level_size = 600;
			assistHeliCreationTimerInterval_ = 15;
			enemyHeliCreationTimerInterval_ = 8;
			enemyAirshipCreationTimerInterval_ = 40;
			airshipInitHp_ = 1000;
			break;
			
		case INSANE:
			level_size = 600;
			assistHeliCreationTimerInterval_ = 15;
			enemyHeliCreationTimerInterval_ = 7;
			enemyAirshipCreationTimerInterval_ = 30;
			airshipInitHp_ = 1000;
			break;

		// Guards against a difficulty value that has no case here; an index outside the enum range
		// already fails at values()[...].
		default: throw new RuntimeException();
		}
		
		// heliInitialPosX_ is set before the actor helicopter is configured, so it starts
		// mid-world, for example at 250 on a 500-wide level.
		super.init(cleanStart, lvDifficultyValue, level_size, true);
		
		if (cleanStart) {
			GameState gameState = gameStateManager_.getGameState();
			
			heliInitialPosX_ = level_size / 2;
			HeliState newActorHeli = new HeliState(ACTOR_HELI_NAME);
			setInitialHeliState(newActorHeli, HeliState.UnitClass.AH64);
			gameState.addUnit(newActorHeli);
			
			// Maps the two fire controls to the automatic gun and missiles for this level.
			gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
			gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
		}
	}
	
	@Override
	public String getShortDescription() {
		return gameStateManager_.resources_.getString(R.string.mission_survive_start_button)
				+ " / "
				+ gameStateManager_.resources_.getString(R.string.choose_mission_dialog_easy + levelDifficulty_.ordinal());
	}
	
	@Override
	public void onFrameUpdate(int frameLengthMsec) {
		super.onFrameUpdate(frameLengthMsec);
		
		AirCombatStateSurvive levelState = (AirCombatStateSurvive) levelState_;
		// Checked after the parent update, so a level that ended during that update stops counting
		// and spawning in the same frame.
		if (levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED) return;
		
		if (levelState.elapsedClockTimes_.didTimeElapse(ElapsedClockTimes.DEFENCE_TIME_SEC_PASSED.ordinal(), 1000)) {
			// Advances by one each time the clock timer slot reports that 1000 ms have passed.
			levelState.surviveElapsedSec_++;
			
			// Strictly greater: at 60 elapsed seconds the display shows T-0, and victory comes on
			// the next tick.
			if (levelState.surviveElapsedSec_ > SURVIVE_REQUIRED_SEC)  {
				onVictory("requred survive time elapsed");
				
			} else {
				// display timer
				int timeLeft = SURVIVE_REQUIRED_SEC - levelState.surviveElapsedSec_;
				String tMsg = "T-" + timeLeft;
				
				// For 4 down to 0 seconds left the message gets four asterisks on each side, and
				// for 9 down to 5 it gets two.
				if (timeLeft < 5) {
					tMsg = "****  " + tMsg + "  ****";
				} else if (timeLeft < 10) { 
					tMsg = "**  " + tMsg + "  **";
				}
				
				gameViewWidgetWrapper_.setGameStatusMsg(tMsg, 3);
			}
		}
		
		checkAndCreateAssistUnit(frameLengthMsec);
		checkAndCreateEnemyUnit(frameLengthMsec);
	}
	
	// create assisting heli unit escorting the actor heli.
	private void checkAndCreateAssistUnit(int frameLengthMsec) {
		GameState gameState = gameStateManager_.getGameState();
		AirCombatStateSurvive levelState = (AirCombatStateSurvive) levelState_;
		
		// The first assist helicopter appears after 1 second; later ones follow at the difficulty
		// interval, for example every 15 s on HARD.
		int intervalSec = (levelState.numAssistHelisCreated_ == 0) ? 1 : assistHeliCreationTimerInterval_;
		if (levelState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CREATE_ASSIST_HELI.ordinal(), intervalSec * 1000)) {
			
			// The running counter makes each assist name unique.
			String unitName = "HeliAssist_" + levelState.numAssistHelisCreated_;
			HeliState heliState = new HeliState(unitName);
			// The brain is given the race opposite to the unit's, as with enemy helicopters below.
			// It escorts the actor helicopter at 0.9 of its maximum speed using the gun only.
			HeliBrainAiAttack brain = new HeliBrainAiAttack(UnitStateBase.Race.ENEMY,
					UnitStateBase.MovingType.invalid_max, HeliBrainAiAttack.PLANNER.ESCORT, HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY,
					0.9f, ACTOR_HELI_NAME, 0);
			heliState.resetHeliState(UnitStateBase.Race.ALLY, brain, HeliState.UnitClass.AH64AI_GUN, HeliState.ControlMode.USER_OR_AI, 100);
			// Each assist helicopter spawns at the horizontal centre of the world at height 100.
			heliState.setIntPosX(gameState.worldState_.getWorldSize() / 2);
			heliState.setIntPosY(100);
			
			gameState.addUnit(heliState);
			levelState.numAssistHelisCreated_++;
		}
	}
	
	private void checkAndCreateEnemyUnit(int frameLengthMsec) {
		GameState gameState = gameStateManager_.getGameState();
		AirCombatStateSurvive levelState = (AirCombatStateSurvive) levelState_;
		
		// create enemy heli unit.
		int createEnemyHeliSec = (levelState.numEnemyHelisCreated_ == 0) ? 1 : 
			enemyHeliCreationTimerInterval_;
		
		// As with assist units, the first enemy helicopter comes after 1 second; later ones follow
		// at the difficulty interval.
		if (levelState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CREATE_ENEMY_HELI.ordinal(), createEnemyHeliSec * 1000)) {
			String unitName = ENEMY_HELI_NAME_PREFIX + levelState.numEnemyHelisCreated_;
			HeliState heliState = new HeliState(unitName);
			// Java evaluates arguments left to right, so X is drawn from the shared random
			// sequence before Y; changing this order changes every spawn position.
			heliState.resetUnitStateBase(getEnemyRandomSeqX(levelState), getEnemyRandomSeqY(levelState));
			
			HeliBrainAiAttack.PLANNER aiPlanner;
			HeliBrainAiAttack.ATTACK_LEVEL aiLevel;
			HeliState.UnitClass unitClass;
			float maxSpeedRatio;
			
			// Only the planner stays the same across all difficulties; the weapon use, helicopter
			// class and speed ratio scale up.
			switch (levelDifficulty_) {
			case EASY:
				aiPlanner = HeliBrainAiAttack.PLANNER.SIMPLE_CHASE;
				aiLevel = HeliBrainAiAttack.ATTACK_LEVEL.RANDOM_ERROR;
				unitClass = HeliState.UnitClass.MI24;
				maxSpeedRatio = 0.7f;
				break;

			case MEDIUM:
				aiPlanner = HeliBrainAiAttack.PLANNER.SIMPLE_CHASE;
				aiLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY;
				unitClass = HeliState.UnitClass.MI28;
				maxSpeedRatio = 0.7f;
				break;
				
			case HARD:
				aiPlanner = HeliBrainAiAttack.PLANNER.SIMPLE_CHASE;
				aiLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY;
				unitClass = HeliState.UnitClass.MI28;
				maxSpeedRatio = 1.0f;
				break;

			case INSANE:
				aiPlanner = HeliBrainAiAttack.PLANNER.SIMPLE_CHASE;
				aiLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_MISSILE;
				unitClass = HeliState.UnitClass.MI28;
				maxSpeedRatio = 1.0f;
				break;
				
			default: throw new RuntimeException("unhandled level difficulty");
			}
			
			HeliBrainAiAttack brain = new HeliBrainAiAttack(UnitStateBase.Race.ALLY, UnitStateBase.MovingType.invalid_max,
					aiPlanner, aiLevel, maxSpeedRatio, null, 0);
			
			heliState.resetHeliState(UnitStateBase.Race.ENEMY, brain, unitClass, HeliState.ControlMode.USER_OR_AI, 100);
			
			gameState.addUnit(heliState);
			levelState.numEnemyHelisCreated_++;
		}
		
		// create enemy airship
		int createEnemyAirshipSec = enemyAirshipCreationTimerInterval_;
		// Airships have no quick first spawn, so on HARD the first one appears at 40 s and on
		// INSANE at 30 s.
		if (levelState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CREATE_ENEMY_AIRSHIP.ordinal(), createEnemyAirshipSec * 1000)) {
			// Starts 5 units inside the far right edge at a random height.
			float posX = gameStateManager_.getGameState().worldState_.getWorldSize() - 5;
			float posY = getEnemyRandomSeqY(levelState);
			EnemyAirshipState airshipState = new EnemyAirshipState(posX, posY, EnemyAirshipState.BOSS.COMMON,
					airshipInitHp_, ENEMY_AIRSHIP_NAME_PREFIX + (levelState.numAirshipsCreated_));
			gameState.addUnit(airshipState);
			// Called after the unit has been added to the game state.
			airshipState.startMovingForward(8.0f);
			
			if (levelDifficulty_ == LevelConfigMenu.LevelDifficulty.MEDIUM) {
				BrainPluginGunShooter shooter = new BrainPluginGunShooter(UnitCollisionUtil.UnitRelDirection.BOTH,
						UnitStateBase.Race.ALLY, UnitStateBase.MovingType.AIR, 10, 0.3f, 150,
						100, 0, 1, 90,
						BulletStates.BulletType.AIRSHIP_GUN);
				
				((EnemyAirshipBrain)airshipState.getBrain()).plugin_ = shooter;
				
			} else if (levelDifficulty_ == LevelConfigMenu.LevelDifficulty.HARD) {
				// HARD and INSANE differ only in the seventh argument, 4f here against 2f on
				// INSANE.
				BrainPluginMissLauncher launcher = new BrainPluginMissLauncher(MissileStates.MissileType.ENEMY_AIRSHIP,
						UnitCollisionUtil.UnitRelDirection.LEFT, UnitStateBase.Race.ENEMY,
						UnitStateBase.Race.ALLY, UnitStateBase.MovingType.AIR, 10, 4f, 1,
						200, 100,
						0.0f,
						2.7f);
				
				((EnemyAirshipBrain)airshipState.getBrain()).plugin_ = launcher;

			} else if (levelDifficulty_ == LevelConfigMenu.LevelDifficulty.INSANE) {
				BrainPluginMissLauncher launcher = new BrainPluginMissLauncher(MissileStates.MissileType.ENEMY_AIRSHIP,
						UnitCollisionUtil.UnitRelDirection.LEFT, UnitStateBase.Race.ENEMY,
						UnitStateBase.Race.ALLY, UnitStateBase.MovingType.AIR, 10, 2f, 1,
						200, 100,
						0.0f,
						2.7f);

				((EnemyAirshipBrain)airshipState.getBrain()).plugin_ = launcher;
			}
			
			// The counter is used in the names of later airships so that each name is unique.
			levelState.numAirshipsCreated_++;
		}
	}
	
	private int getEnemyRandomSeqX(AirCombatStateSurvive levelState) {
		// Draws below 50 place the enemy 10 units from the left edge; all other draws place it 10
		// units from the right edge, for example x=590 in a 600-wide world.
		int ret = MathUtil.getRandomInt(0, 100, levelState.randomSeqEnemyInitPos_) < 50 ?
				10 : gameStateManager_.getGameState().worldState_.getWorldSize() - 10;
		
		return ret;
	}
	
	private int getEnemyRandomSeqY(AirCombatStateSurvive levelState) {
		// Uses the same seeded sequence as the X position, so each call shifts the values that
		// later spawns receive.
		int ret = MathUtil.getRandomInt(20, 80, levelState.randomSeqEnemyInitPos_);
		return ret;
	}
}
