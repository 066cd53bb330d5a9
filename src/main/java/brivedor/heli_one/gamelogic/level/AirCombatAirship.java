/*
 * Sets up and runs an air combat level in which the player's AH64 heli fights enemy airships and,
 * on insane difficulty, enemy escort helis. init sets the difficulty values, creates the player
 * heli, the heliporter and every airship up front, and gives each airship's brain a gun or missile
 * plugin. onFrameUpdate then spawns the escort helis on a timer and checks for victory. Both
 * methods share the airship and heli counters kept in the level state. Each escort heli is handed
 * the name of the airship with its own index.
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu.LevelDifficulty;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.EnemyAirshipBrain;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack.ATTACK_LEVEL;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack.PLANNER;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginGunShooter;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginMissLauncher;
import brivedor.heli_one.gamestate.BulletStates.BulletType;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.MissileStates.MissileType;
import brivedor.heli_one.gamestate.UnitCollisionUtil.UnitRelDirection;
import brivedor.heli_one.gamestate.UnitStateBase.MovingType;
import brivedor.heli_one.gamestate.UnitStateBase.Race;
import brivedor.heli_one.gamestate.app.AirCombatStateAirship;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.EnemyAirshipState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.util.MathUtil;

// Air combat level against enemy airships.
//  
// The airships spawn with a configuration for each level, and on insane level
//  enemy helis escort the airships.
//    easy: 1 airship that shoots bullets, no heli
//    medium: 1 airship that shoots bullets, no heli
//    hard: 2 airships that shoot missiles, no heli
//    insane: 3 airships that shoot missiles, 2 helis
public class AirCombatAirship extends AirCombat {
  private static final String ENEMY_AIRSHIP_NAME_PREFIX = "HeliAiAirship_";
  private static final String ENEMY_HELI_NAME_PREFIX = "HeliAiAttack_";
  
  /**
   * Percentage of the 0..100 y-range kept free at the bottom and at the top; with 30, airships
   * start at a y between 30 and 70.
   */
  private static final int AIRSHIP_POS_MARGIN_Y_PERCENT = 30;  // the airship's initial y-position has a margin of this %.

  /**
   * Indices of this level's elapsed-frame timers. ordinal() selects a timer, and values().length
   * sizes the timer set built in init, so a new constant adds a timer.
   */
  private enum ElapsedTimes {
    CREATE_ENEMY_HELI,
    CHECK_GAME_END_CONDITION,
  };
  
  /**
   * These four values live in the level object, not in the level state, so init recomputes them on
   * every call, including when an existing state is reused.
   */
  private int maxNumAirships_;
  private int maxNumEnemyHelis_;
  private int airshipInitHp_;     // set in init()
  private int airshipPosDiffX_;    // set in init()
  
  public AirCombatAirship(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
    super(gameStateManager, gameViewWidgetWrapper);
  }
  
  /**
   * A new level state and new units are built only when createNewState is true; otherwise
   * levelState_ is kept and only the difficulty values are reset. levelDifficulty indexes
   * LevelDifficulty.values(), so a value out of range throws before anything is set. The switch
   * must run before the base init, which needs worldSizeX.
   */
  @Override
  public void init(boolean createNewState, int levelDifficulty) {
    
    // only if we're creating a new state, intialize baseClass's member variables.
    if (createNewState) {
      // initialize elapsed frame times of this derived level class.
      int numElapsedFrameTimes = ElapsedTimes.values().length;
      // Besides the timers, this state holds the airship and enemy heli counters read by the loop
      // below and by onFrameUpdate.
      AirCombatStateAirship levelState = new AirCombatStateAirship(numElapsedFrameTimes, 0);
      levelState_ = levelState;
    }
    
    // get the difficulty level and set up variables that depend on it.
    int worldSizeX;
    switch (LevelDifficulty.values()[levelDifficulty]) {
      case EASY:
        maxNumEnemyHelis_ = 0;
        maxNumAirships_ = 1;
        airshipInitHp_ = 500;
        airshipPosDiffX_ = 100;
        worldSizeX = 500;
        break;
      case MEDIUM:
        maxNumEnemyHelis_ = 0;
        maxNumAirships_ = 1;
        airshipInitHp_ = 1000;
        airshipPosDiffX_ = 100;
        worldSizeX = 500;
        break;
      case HARD:
        maxNumEnemyHelis_ = 0;
        maxNumAirships_ = 2;
        airshipInitHp_ = 1000;
        airshipPosDiffX_ = 100;
        worldSizeX = 700;
        break;
      case INSANE:
        maxNumEnemyHelis_ = 2;
        maxNumAirships_ = 3;
        airshipInitHp_ = 1000;
        airshipPosDiffX_ = 60;
        worldSizeX = 700;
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
      
      // create heliporter, heli, and airships.
      heliInitialPosX_ = 150;
      // Integer division: 500/10 + 20 = 70 and 700/10 + 20 = 90.
      heliporterInitialPosX_ = worldSizeX/10 + 20;
      createHeliporter(gameState, false, false, 0);
      HeliState heli = new HeliState("HeliActor");
      setInitialHeliState(heli, HeliState.UnitClass.AH64);
      gameState.addUnit(heli);
      
      // set the controlFire types.
      gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
      gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
      
      // create airships.
      // The y-range is 0..100; keep a margin at the bottom and at the top.
      int airshipUnusableDistFromEdge = 100 * AIRSHIP_POS_MARGIN_Y_PERCENT / 100;
      // Find the initial y-position of each airship.
      AirCombatStateAirship levelState = (AirCombatStateAirship)levelState_;
      // The counter is kept in the level state and raised at the end of each pass, so inside a
      // pass it is the index of the airship being made. x is worldSizeX -
      // (index+1)*airshipPosDiffX_: hard gives 600 and 500, insane gives 640, 580 and 520.
      while (levelState.numEnemyAirshipsCreated_ < maxNumAirships_) {
        int posX = worldSizeX - (levelState.numEnemyAirshipsCreated_+1)*airshipPosDiffX_;
        // airshipUnusableDistFromEdge is 100*30/100 = 30, so y is drawn between 30 and 70.
        int posY = MathUtil.getRandomInt(airshipUnusableDistFromEdge, 100 - AIRSHIP_POS_MARGIN_Y_PERCENT);
        EnemyAirshipState.BOSS boss = EnemyAirshipState.BOSS.COMMON;
        int initialHp = airshipInitHp_;
        // Names come out as HeliAiAirship_0, HeliAiAirship_1 and so on. The game-end check counts
        // live airships by this prefix, and escort helis are given these names.
        String enemyName = ENEMY_AIRSHIP_NAME_PREFIX + levelState.numEnemyAirshipsCreated_;
        EnemyAirshipState enemyAirshipState = new EnemyAirshipState(posX, posY, boss, initialHp, enemyName);
        gameState.addUnit(enemyAirshipState);
        
        // add a missile launcher or a gun shooter to the airship brain, depending on the difficulty.
        if (LevelDifficulty.values()[levelDifficulty] == LevelDifficulty.EASY) {
          UnitRelDirection targetRelDir = UnitRelDirection.BOTH;
          Race targetRace = Race.ALLY;
          MovingType targetMt = MovingType.AIR;
          int shotIntervalMsec = 10;
          float bulletStartOffsetX = 0.3F;
          int huntRange = 150;
          int numBulletShots = 50;
          float bulletMaxDiffAngleDegs = 0F;
          float bulletSpeedRatio = 1.0F;
          float bulletMaxDistance = 90F;
          BulletType bulletType = BulletType.AIRSHIP_GUN;
          // The easy and medium gun shooters differ only in huntRange, 150 versus 220. Both aim at
          // allied air targets in BOTH directions.
          BrainPluginGunShooter gunShooter = new BrainPluginGunShooter(targetRelDir, targetRace, targetMt,
                  shotIntervalMsec, bulletStartOffsetX, huntRange, numBulletShots, bulletMaxDiffAngleDegs,
                  bulletSpeedRatio, bulletMaxDistance, bulletType);
          EnemyAirshipBrain airshipBrain = (EnemyAirshipBrain)enemyAirshipState.getBrain();
          airshipBrain.plugin_ = gunShooter;
        }
        else if (LevelDifficulty.values()[levelDifficulty] == LevelDifficulty.MEDIUM) {
          UnitRelDirection targetRelDir = UnitRelDirection.BOTH;
          Race targetRace = Race.ALLY;
          MovingType targetMt = MovingType.AIR;
          int shotIntervalMsec = 10;
          float bulletStartOffsetX = 0.3F;
          int huntRange = 220;
          int numBulletShots = 50;
          float bulletMaxDiffAngleDegs = 0F;
          float bulletSpeedRatio = 1.0F;
          float bulletMaxDistance = 90F;
          BulletType bulletType = BulletType.AIRSHIP_GUN;
          BrainPluginGunShooter gunShooter = new BrainPluginGunShooter(targetRelDir, targetRace, targetMt,
                  shotIntervalMsec, bulletStartOffsetX, huntRange, numBulletShots, bulletMaxDiffAngleDegs,
                  bulletSpeedRatio, bulletMaxDistance, bulletType);
          EnemyAirshipBrain airshipBrain = (EnemyAirshipBrain)enemyAirshipState.getBrain();
          airshipBrain.plugin_ = gunShooter;
        }
        else if (LevelDifficulty.values()[levelDifficulty] == LevelDifficulty.HARD) {
          MissileType missileType = MissileType.ENEMY_AIRSHIP;
          UnitRelDirection targetRelPos = UnitRelDirection.LEFT;
          Race missileFromRace = Race.ENEMY;
          Race missileToRace = Race.ALLY;
          MovingType targetMt = MovingType.AIR;
          int shotIntervalMsec = 10;
          float maxExplosionRadius = 3.0F;
          float maxChaseAngleDegs = 1.0F;
          int initialAccelMsec = 250;
          int arrivalTargetDistance = 50;
          float accelRadsPerSec = 0.0F;
          float angularVelRadsPerSec = 2.7F;
          // The hard and insane launchers differ only in maxExplosionRadius (3 versus 2) and
          // initialAccelMsec (250 versus 300). Unlike the gun shooters, they target only in the
          // LEFT direction.
          BrainPluginMissLauncher missileLauncher = new BrainPluginMissLauncher(missileType, 
              targetRelPos, missileFromRace, missileToRace, targetMt, 
              shotIntervalMsec, maxExplosionRadius, maxChaseAngleDegs, initialAccelMsec, 
              arrivalTargetDistance, accelRadsPerSec, angularVelRadsPerSec);
          EnemyAirshipBrain airshipBrain = (EnemyAirshipBrain)enemyAirshipState.getBrain();
          airshipBrain.plugin_ = missileLauncher;
        }
        else if (LevelDifficulty.values()[levelDifficulty] == LevelDifficulty.INSANE) {
          MissileType missileType = MissileType.ENEMY_AIRSHIP;
          UnitRelDirection targetRelPos = UnitRelDirection.LEFT;
          Race missileFromRace = Race.ENEMY;
          Race missileToRace = Race.ALLY;
          MovingType targetMt = MovingType.AIR;
          int shotIntervalMsec = 10;
          float maxExplosionRadius = 2.0F;
          float maxChaseAngleDegs = 1.0F;
          int initialAccelMsec = 300;
          int arrivalTargetDistance = 50;
          float accelRadsPerSec = 0.0F;
          float angularVelRadsPerSec = 2.7F;
          BrainPluginMissLauncher missileLauncher = new BrainPluginMissLauncher(missileType, 
              targetRelPos, missileFromRace, missileToRace, targetMt, 
              shotIntervalMsec, maxExplosionRadius, maxChaseAngleDegs, initialAccelMsec, 
              arrivalTargetDistance, accelRadsPerSec, angularVelRadsPerSec);
          EnemyAirshipBrain airshipBrain = (EnemyAirshipBrain)enemyAirshipState.getBrain();
          airshipBrain.plugin_ = missileLauncher;
        }
        
        // Raised only after the name and position have used the old value.
        levelState.numEnemyAirshipsCreated_++; 
      }
    }
  }
  
  /**
   * The difficulty name is found by adding the difficulty's ordinal to the id of the first
   * difficulty string.
   */
  @Override
  public String getShortDescription() {
    // the difficulty name strings have consecutive ids, starting with the easy one.
    return gameStateManager_.resources_.getString(R.string.mission_attack_airship_start_button)
        + " / " + gameStateManager_.resources_.getString(2131165283 + levelDifficulty_.ordinal());
  }
  
  /**
   * Runs the base update, then stops if the level has ended. In one call it either spawns an
   * escort heli, when that timer fires, or checks for the end of the game on the 500 ms timer,
   * never both.
   */
  @Override
  public void onFrameUpdate(int frameLengthMsec) {
    // call the base class update
    super.onFrameUpdate(frameLengthMsec);

    // use aliased variables of this derived level class.
    GameState gameState = gameStateManager_.getGameState();
    AirCombatStateAirship levelState = (AirCombatStateAirship)levelState_;
    
    // Spawn another enemyHeli 10 seconds after the previous one is spawned, but spawn the first one 1 sec after the gameStart.
    int createNextEnemyHeliIntervalMsec = 10 * 1000;
    // One second until the first enemy heli exists, ten seconds between the later ones.
    if (levelState.numEnemyHelisCreated_ == 0) createNextEnemyHeliIntervalMsec = 1 * 1000;
    // After the level ends, no more helis spawn and onVictory is not called again.
    if (levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED) return;
    
    // The game-end check sits in the else branch, so it is skipped on any frame where this timer
    // reports elapsed, even once no heli is left to create.
    if (levelState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CREATE_ENEMY_HELI.ordinal(),
        createNextEnemyHeliIntervalMsec) == true) {
      // create up to maxNumEnemyHelis_.
      if (levelState.numEnemyHelisCreated_ < maxNumEnemyHelis_) {
        HeliState heli = new HeliState(ENEMY_HELI_NAME_PREFIX + levelState.numEnemyHelisCreated_);
        int posY = MathUtil.getRandomInt(10, 90);
        // Uses the same formula as the airships, so heli i starts at the x of airship i when the
        // world size equals the worldSizeX given to init. On insane this gives 640 and 580.
        int posX = gameStateManager_.getGameState().worldState_.getWorldSize() - (levelState.numEnemyHelisCreated_ +1) * airshipPosDiffX_;
        heli.resetUnitStateBase(posX, posY);
        float moveSpeedRatio;
       
        // Every enemy heli here uses the ESCORT planner. Difficulty chooses the attack level, unit
        // class and speed ratio.
        PLANNER targetPlanner = PLANNER.ESCORT;
        ATTACK_LEVEL enemyAttackLevel;
        HeliState.UnitClass enemyHeliClass;
        switch (levelDifficulty_) {
          case EASY:
            enemyAttackLevel = ATTACK_LEVEL.USE_GUN_ONLY;
            enemyHeliClass = HeliState.UnitClass.MI24;
            moveSpeedRatio = 0.5F;
            break;
          case MEDIUM:
            enemyAttackLevel = ATTACK_LEVEL.USE_GUN_ONLY;
            enemyHeliClass = HeliState.UnitClass.MI24;
            moveSpeedRatio = 0.7F;
            break;
          case HARD:
            enemyAttackLevel = ATTACK_LEVEL.USE_GUN_ONLY;
            enemyHeliClass = HeliState.UnitClass.MI28;
            moveSpeedRatio = 1;
            break;
          case INSANE:
            enemyAttackLevel = ATTACK_LEVEL.USE_MISSILE;
            enemyHeliClass = HeliState.UnitClass.MI28;
            moveSpeedRatio = 1;
            break;
          default:
            throw new RuntimeException("unhandled level difficulty");
        }
            
        // create a brain for the heli, and connect to this heli state.
        HeliBrainAiAttack heliAttackBrain = new HeliBrainAiAttack(Race.ALLY, MovingType.invalid_max, targetPlanner,
            enemyAttackLevel, moveSpeedRatio, ENEMY_AIRSHIP_NAME_PREFIX + levelState.numEnemyHelisCreated_, 0);
        heli.resetHeliState(Race.ENEMY, heliAttackBrain, enemyHeliClass, HeliState.ControlMode.USER_OR_AI, 100);
        gameState.addUnit(heli);
        levelState.numEnemyHelisCreated_++;
      }
    }
    // check and process game-end conditions.
    else if (levelState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CHECK_GAME_END_CONDITION.ordinal(),
        500) == true) {
      
      // Only units named with the airship prefix are counted. The escort names start with
      // HeliAiAttack_ and the player heli is HeliActor, so neither is counted.
      int numAirshipsAlive = gameState.getNumUnitsWithNameStartingWith(ENEMY_AIRSHIP_NAME_PREFIX);
      // Victory requires that every planned airship has been created, so the win cannot come
      // before the airships exist.
      if ((levelState.numEnemyAirshipsCreated_ == maxNumAirships_) && (numAirshipsAlive == 0)) {
        onVictory("destroyed airship");
        return;
      }
      // On easy, medium and hard, maxNumEnemyHelis_ is 0, so this rule depends only on the enemy's
      // total unit supply falling to 0.
      if ((levelState.numEnemyHelisCreated_ == maxNumEnemyHelis_) && (gameState.getTotalUnitSupply(Race.ENEMY) == 0)) {
        onVictory("destroyed all enemy");
        return;
      }
    }
  }
  
}
