/*
 * Sets up and runs an air combat level in which the player's AH64 heli fights a wave of enemy
 * helis. init sets the wave size and world width from the difficulty, and on a new state creates
 * the heliporter and the player heli. onFrameUpdate spawns one enemy heli per timer interval at
 * the right edge, up to the difficulty's count. It also declares victory once all of them have
 * spawned and the enemy has no unit supply left.
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu.LevelDifficulty;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack.ATTACK_LEVEL;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack.PLANNER;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.UnitStateBase.MovingType;
import brivedor.heli_one.gamestate.UnitStateBase.Race;
import brivedor.heli_one.gamestate.app.AirCombatStateEngage;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;

public class AirCombatEngage extends AirCombat {
  /**
   * Timer indices used through ordinal(); values().length sizes the timer set created in init.
   */
  private enum ElapsedTimes {
    CREATE_ENEMY_HELI,
    CHECK_VICTORY_CONDITION,
  };
  
  private static final String ENEMY_HELI_NAME_PREFIX = "HeliAiAttack_";
  
  /**
   * Set from the difficulty on every init call, including when an existing level state is reused.
   */
  private int maxNumEnemyHelis_;
  
  public AirCombatEngage(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
    super(gameStateManager, gameViewWidgetWrapper);
  }
  
  /**
   * Only when createNewState is true is a new level state built and are the units created.
   * levelDifficulty indexes LevelDifficulty.values() and must be in range.
   */
  @Override
  public void init(boolean createNewState, int levelDifficulty) {
    
    // only if we're creating a new state, intialize baseClass's member variables.
    if (createNewState) {
      // initialize elapsed frame times of this derived level class.
      int numElapsedFrameTimes = ElapsedTimes.values().length;
      AirCombatStateEngage levelState = new AirCombatStateEngage(numElapsedFrameTimes, 0);
      levelState_ = levelState;
    }
    
    // get the difficulty level and set up variables that depend on it.
    int worldSizeX;
    switch (LevelDifficulty.values()[levelDifficulty]) {
      case EASY:
        maxNumEnemyHelis_ = 1;
        worldSizeX = 300;
        break;
      case MEDIUM:
        maxNumEnemyHelis_ = 2;
        worldSizeX = 400;
        break;
      case HARD:
        maxNumEnemyHelis_ = 2;
        worldSizeX = 500;
        break;
      case INSANE:
        maxNumEnemyHelis_ = 3;
        worldSizeX = 600;
        break;
      default:
        throw new RuntimeException();
    }
    
    // call the super class' init().
    super.init(createNewState, levelDifficulty, worldSizeX, false);
    
    // create otherthings. 
    if (createNewState) {
      // use aliased variables of this derived level class.
      GameState gameState = gameStateManager_.getGameState();
   
      // create heliporter, heli.
      heliInitialPosX_ = 100;
      // Integer division: 300 gives 50, 400 gives 60, 500 gives 70 and 600 gives 80.
      heliporterInitialPosX_ = worldSizeX/10 + 20;
      createHeliporter(gameState, false, false, 0);
      HeliState heli = new HeliState("HeliActor");
      setInitialHeliState(heli, HeliState.UnitClass.AH64);
      gameState.addUnit(heli);
      
      // set the controlFire types.
      gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
      gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
    }
  }
  
  @Override
  public String getShortDescription() {
    // the difficulty name strings have consecutive ids, starting with the easy one.
    return gameStateManager_.resources_.getString(R.string.mission_engage_start_button)
        + " / " + gameStateManager_.resources_.getString(2131165283 + levelDifficulty_.ordinal());
  }
  
  /**
   * Each call either spawns an enemy heli or checks for victory, never both, and does neither once
   * the level has ended.
   */
  @Override
  public void onFrameUpdate(int frameLengthMsec) {
    // call the base class update
    super.onFrameUpdate(frameLengthMsec);
    
    // use aliased variables of this derived level class.
    GameState gameState = gameStateManager_.getGameState();
    AirCombatStateEngage levelState = (AirCombatStateEngage)levelState_;
    
    // One second until the first enemy heli spawns, then three seconds between the later ones.
    int createNextEnemyHeliIntervalMsec = 3 * 1000;
    if (levelState.numEnemyHelisCreated_ == 0) createNextEnemyHeliIntervalMsec = 1 * 1000;
    if (levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED) return;
    
    if (levelState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CREATE_ENEMY_HELI.ordinal(),
        createNextEnemyHeliIntervalMsec) == true) {
      // create up to maxNumEnemyHelis_.
      if (levelState.numEnemyHelisCreated_ < maxNumEnemyHelis_) {
        HeliState heliEnemy = new HeliState(ENEMY_HELI_NAME_PREFIX + levelState.numEnemyHelisCreated_);
        // Heli i starts at y (i+1)*20, which gives 20, 40 and 60 on insane. Its x is the world
        // size, at the right edge.
        int posY = (levelState.numEnemyHelisCreated_ + 1) * 20;
        heliEnemy.resetUnitStateBase(gameStateManager_.getGameState().worldState_.getWorldSize(), posY);
       
        PLANNER targetPlanner;
        ATTACK_LEVEL enemyAttackLevel;
        float moveSpeedRatio;
        HeliState.UnitClass enemyHeliClass;
        // Every difficulty uses SIMPLE_CHASE. Higher difficulties move faster, insane at 0.9
        // against easy at 0.5, switch to the MI28 from hard on, and use missiles from hard on.
        switch (levelDifficulty_) {
          case EASY:
            targetPlanner = PLANNER.SIMPLE_CHASE;
            enemyAttackLevel = ATTACK_LEVEL.RANDOM_ERROR; 
            moveSpeedRatio = 0.5F;
            enemyHeliClass = HeliState.UnitClass.MI24;
            break;
          case MEDIUM:
            targetPlanner = PLANNER.SIMPLE_CHASE;
            enemyAttackLevel = ATTACK_LEVEL.USE_GUN_ONLY;
            moveSpeedRatio = 0.7F;
            enemyHeliClass = HeliState.UnitClass.MI24;
            break;
          case HARD:
            targetPlanner = PLANNER.SIMPLE_CHASE;
            enemyAttackLevel = ATTACK_LEVEL.USE_MISSILE;
            moveSpeedRatio = 0.8F;
            enemyHeliClass = HeliState.UnitClass.MI28;
            break;
          case INSANE:
            targetPlanner = PLANNER.SIMPLE_CHASE;
            enemyAttackLevel = ATTACK_LEVEL.USE_MISSILE;
            moveSpeedRatio = 0.9F;
            enemyHeliClass = HeliState.UnitClass.MI28;
            break;
          default:
            throw new RuntimeException("AirCombatEngage.onFrameUpdate() unhandled level difficulty");
        }
        // create a brain for the heli, and connect to this heli state.
        HeliBrainAiAttack heliBrain = new HeliBrainAiAttack(Race.ALLY, MovingType.invalid_max, targetPlanner,
            enemyAttackLevel, moveSpeedRatio, null, 0);
        heliEnemy.resetHeliState(Race.ENEMY, heliBrain, enemyHeliClass, HeliState.ControlMode.USER_OR_AI, 100);
        gameState.addUnit(heliEnemy);
        levelState.numEnemyHelisCreated_++;
      }
    }
    // check and process victory condition.
    else if (levelState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CHECK_VICTORY_CONDITION.ordinal(),
        500) == true) {
      // The supply check is guarded by the spawn count, so an empty field between two spawns does
      // not count as a win.
      if (levelState.numEnemyHelisCreated_ == maxNumEnemyHelis_) {
        if (gameState.getTotalUnitSupply(Race.ENEMY) == 0) {
          onVictory("destroyed all enemy");
          return;
        }
      }
    }
  }
  
}
