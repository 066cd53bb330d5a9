/*
 * Runs the horde mission, where the player's AH64 and a wing of allied gun helis, sized by
 * difficulty, face enemy helis and, on HARD and INSANE, enemy airships. init picks the caps, spawn
 * intervals and world width. For a new game only, it then places the heliporter, the player heli
 * and the allies, each ally escorting the unit named ACTOR_HELI_NAME. Each frame, onFrameUpdate
 * lets AirCombat update, checks for victory on a half-second timer, and calls
 * checkAndCreateEnemyUnit, which spawns enemies on their own timers until the counts in
 * AirCombatStateHorde reach the caps. Victory comes only once every capped unit has spawned and no
 * enemy supply remains.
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
import brivedor.heli_one.gamestate.app.AirCombatStateHorde;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.EnemyAirshipState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;

/**
 * A level where:
 * N friendly helis escort the player heli
 * enemies which 
 *  I - enemy helicopters spawn over time and chase+destroy our helicopters
 *  II - on harder levels, enemy airships move forward and shoot at our helicopters.
 */
public class AirCombatHorde extends AirCombat {
    /**
     * Allies find the unit they escort by this name, so it must match the player heli created in
     * init.
     */
    private static final String ACTOR_HELI_NAME = "HeliActor";
    private static final String ENEMY_HELI_NAME_PREFIX = "HeliAiAttack_";
    private static final String ENEMY_AIRSHIP_NAME_PREFIX = "HeliAiAirship_";
    
    /**
     * The ordinals select timers in the level state, and values().length sizes that timer array.
     */
    private enum ElapsedTimes {
        CREATE_ENEMY_HELI,
        CREATE_ENEMY_AIRSHIP,
        CHECK_GAME_END_CONDITION,
    }
    
    // (enemyInitPosX_, enemyInitPosY_) where enemy gets created.
    private int enemyInitPosX_;
    private int enemyInitPosY_;
    private int maxNumAssistHelis_;
    private int maxNumEnemyHelis_;
    private int enemyHeliCreationTimerInterval_;  // in seconds.
    private int maxNumAirships_;
    /**
     * Set only for HARD and INSANE; on the other levels the airship cap is 0, so the short-circuit
     * in checkAndCreateEnemyUnit never reaches this value.
     */
    private int enemyAirshipCreationTimerInterval_;  // in seconds.
    private int airshipInitHp_;
 
    public AirCombatHorde(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWrapper) {
        super(gameStateManager, gameViewWrapper);
    }

    @Override
    public void init(boolean isNewGame, int levelDifficulty) {
        if (isNewGame) {
            levelState_ = new AirCombatStateHorde(ElapsedTimes.values().length, 0);
        }
        int worldSizeX;
        // levelDifficulty is used as an ordinal; a value out of range throws at the array index.
        switch (LevelConfigMenu.LevelDifficulty.values()[levelDifficulty]) {
            case EASY:
                maxNumAssistHelis_ = 2;
                maxNumEnemyHelis_ = 4;
                enemyHeliCreationTimerInterval_ = 5;
                maxNumAirships_ = 0;
                worldSizeX = 500;
                break;
            case MEDIUM:
                maxNumAssistHelis_ = 3;
                maxNumEnemyHelis_ = 5;
                enemyHeliCreationTimerInterval_ = 1;
                maxNumAirships_ = 0;
                worldSizeX = 500;
                break;
            case HARD:
                maxNumAssistHelis_ = 4;
                maxNumEnemyHelis_ = 4;
                enemyHeliCreationTimerInterval_ = 5;
                maxNumAirships_ = 1;
                enemyAirshipCreationTimerInterval_ = 20;
                airshipInitHp_ = 1000;
                worldSizeX = 600;
                break;
            case INSANE:
                maxNumAssistHelis_ = 5;
                maxNumEnemyHelis_ = 4;
                enemyHeliCreationTimerInterval_ = 4;
                maxNumAirships_ = 2;
                enemyAirshipCreationTimerInterval_ = 10;
                airshipInitHp_ = 1000;
                worldSizeX = 600;
                break;
            default:
                throw new RuntimeException();
        }
        // All helis and airships spawn at this point: (450, 50) for a 500-wide world and (550, 50)
        // for a 600-wide one.
        enemyInitPosX_ = worldSizeX - 50;
        enemyInitPosY_ = 50;

        // Unlike the escort level, this level passes true as the last flag to AirCombat.init.
        super.init(isNewGame, levelDifficulty, worldSizeX, true);
        
        if (isNewGame) {
            GameState gameState = gameStateManager_.getGameState();
            heliInitialPosX_ = 200;
            // The heliporter sits a tenth of the way in plus 20, which gives 70 for width 500 and
            // 80 for width 600.
            heliporterInitialPosX_ = worldSizeX / 10 + 20;
            createHeliporter(gameState, true, false, 0.0f);
            
            // create user-controlled actor heli.
            HeliState heliState = new HeliState(ACTOR_HELI_NAME);
            setInitialHeliState(heliState, HeliState.UnitClass.AH64);
            gameState.addUnit(heliState);
            gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
            gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
            
            // friendly units in the beginning following the player heli
            for (int i = 0; i < maxNumAssistHelis_; ++i) {
                HeliState assistHeliState = new HeliState("HeliAssist_" + i);
                // Each ally uses the ESCORT planner with ACTOR_HELI_NAME as its lead and a 0.9
                // speed ratio; the brain's own race argument is ENEMY while the unit is made ALLY.
                HeliBrainAiAttack brain =
                        new HeliBrainAiAttack(UnitStateBase.Race.ENEMY, UnitStateBase.MovingType.invalid_max,
                                HeliBrainAiAttack.PLANNER.ESCORT, 
                                HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY,
                                0.9f,
                                ACTOR_HELI_NAME,
                                0);
                int heliMaxHp = 100;
                assistHeliState.resetHeliState(UnitStateBase.Race.ALLY, brain, HeliState.UnitClass.AH64AI_GUN,
                        HeliState.ControlMode.USER_OR_AI, heliMaxHp);
                gameState.addUnit(assistHeliState);
            }
        }
    }
    
    @Override
    public String getShortDescription() {
        return gameStateManager_.resources_.getString(R.string.mission_horde_start_button)
                + " / " +
                gameStateManager_.resources_.getString(
                        R.string.choose_mission_dialog_easy + 
                        levelDifficulty_.ordinal());
    }

    @Override
    public void onFrameUpdate(int frameLengthMsec) {
        super.onFrameUpdate(frameLengthMsec);
        
        GameState gameState = gameStateManager_.getGameState();
        AirCombatStateHorde levelState = (AirCombatStateHorde)levelState_;

        // there are two kinds of changes:
        //  1.  new enemy heli can be created     
        //  2.  end of game
        
        
        if (levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED) {
            // current level ended. need to move to the next one or retry current one.
        } else {
            
            // The victory check runs before spawning in the same frame, unlike the escort level,
            // where the two are exclusive.
            if (levelState.elapsedFrameTimes_.didTimeElapseMsec(
                    ElapsedTimes.CHECK_GAME_END_CONDITION.ordinal(),
                    500)) {
                // On EASY and MEDIUM the airship cap is 0, so the airship count matches from the
                // start and only the helis decide.
                if (levelState.numEnemyHelisCreated_ == maxNumEnemyHelis_
                        && levelState.numEnemyAirshipsCreated_ == maxNumAirships_
                        && gameState.getTotalUnitSupply(UnitStateBase.Race.ENEMY) == 0) {
                    onVictory("destroyed all enemy");
                }
            }
            
            checkAndCreateEnemyUnit(frameLengthMsec);
        }
    }

    /**
     * Spawns at most one heli and one airship per call, each guarded first by its cap and then by
     * its timer; because && short-circuits, a timer is no longer consulted once its cap is
     * reached.
     */
    private void checkAndCreateEnemyUnit(int frameLengthMsec) {
        GameState gameState = gameStateManager_.getGameState();
        AirCombatStateHorde levelState = (AirCombatStateHorde)levelState_;

        long newEnemyCreationTimerInterval;
        // The first heli waits 1 s; later ones wait enemyHeliCreationTimerInterval_ seconds.
        if (levelState.numEnemyHelisCreated_ == 0) {
            newEnemyCreationTimerInterval = 1;
        } else {
            newEnemyCreationTimerInterval = enemyHeliCreationTimerInterval_;
        }
                
        // For example, on MEDIUM five helis appear with 1000 ms between each timer check, while on
        // EASY four appear, the first after 1000 ms and the rest after 5000 ms each.
        if (levelState.numEnemyHelisCreated_ < maxNumEnemyHelis_
                && levelState.elapsedFrameTimes_.didTimeElapseMsec(
                        ElapsedTimes.CREATE_ENEMY_HELI.ordinal(),
                        (int)newEnemyCreationTimerInterval * 1000)) {
            // Names use the running count, so the suffixes run from 0 to cap - 1 and stay unique
            // within a game.
            String newHeliName = ENEMY_HELI_NAME_PREFIX + levelState.numEnemyHelisCreated_;
            HeliState heliAttackState = new HeliState(newHeliName);
            heliAttackState.resetUnitStateBase(enemyInitPosX_, enemyInitPosY_);

            HeliBrainAiAttack.PLANNER heliAttackPlanner;
            HeliBrainAiAttack.ATTACK_LEVEL heliAttackLevel;
            HeliState.UnitClass heliClass;
            float brainAiAttackMaxMoveSpeedRatio;
            // HARD and INSANE fall through to the same settings: an MI28 that may use missiles, at
            // the full speed ratio.
            switch (levelDifficulty_) {
            case EASY:
                heliAttackPlanner = HeliBrainAiAttack.PLANNER.SIMPLE_CHASE;
                heliAttackLevel = HeliBrainAiAttack.ATTACK_LEVEL.RANDOM_ERROR;
                heliClass = HeliState.UnitClass.MI24;
                brainAiAttackMaxMoveSpeedRatio = 0.6f;
                break;
            case MEDIUM:
                heliAttackPlanner = HeliBrainAiAttack.PLANNER.SIMPLE_CHASE;
                heliAttackLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY;
                heliClass = HeliState.UnitClass.MI28;
                brainAiAttackMaxMoveSpeedRatio = 0.8f;
                break;
            case HARD:                
            case INSANE:
                heliAttackPlanner = HeliBrainAiAttack.PLANNER.SIMPLE_CHASE;
                heliAttackLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_MISSILE;
                heliClass = HeliState.UnitClass.MI28;
                brainAiAttackMaxMoveSpeedRatio = 1.0f;
                break;
            default:
                throw new RuntimeException("unhandled level difficulty");
            }
            // As in the escort level, the brain receives Race.ALLY while the unit's race is ENEMY.
            HeliBrainAiAttack brain =
                    new HeliBrainAiAttack(UnitStateBase.Race.ALLY, UnitStateBase.MovingType.invalid_max,
                            heliAttackPlanner, 
                            heliAttackLevel, 
                            brainAiAttackMaxMoveSpeedRatio,
                            null, 0);
            int maxHp = 100;
            heliAttackState.resetHeliState(UnitStateBase.Race.ENEMY, brain,
                    heliClass, HeliState.ControlMode.USER_OR_AI, maxHp);
            gameState.addUnit(heliAttackState);
            levelState.numEnemyHelisCreated_++;
        }

        if (levelState.numEnemyAirshipsCreated_ < maxNumAirships_ &&
            levelState.elapsedFrameTimes_.didTimeElapseMsec(
                ElapsedTimes.CREATE_ENEMY_AIRSHIP.ordinal(),
                enemyAirshipCreationTimerInterval_ * 1000)) {
            // The airship takes the shared spawn point, the HP set in init for HARD or INSANE, and
            // a name numbered by the airship count.
            EnemyAirshipState airshipState = 
                    new EnemyAirshipState(enemyInitPosX_, enemyInitPosY_,
                        EnemyAirshipState.BOSS.COMMON, airshipInitHp_,
                        ENEMY_AIRSHIP_NAME_PREFIX + levelState.numEnemyAirshipsCreated_);
            gameState.addUnit(airshipState);
            airshipState.startMovingForward(8.0f);
            // The weapon plugin is put onto the airship's brain after creation, and the cast
            // requires getBrain to return an EnemyAirshipBrain. HARD gets a gun firing both ways
            // at allied air units; INSANE gets a missile launcher facing left.
            if (levelDifficulty_ == LevelConfigMenu.LevelDifficulty.HARD) {
                ((EnemyAirshipBrain) airshipState.getBrain()).plugin_ = new BrainPluginGunShooter(
                        UnitCollisionUtil.UnitRelDirection.BOTH, 
                        UnitStateBase.Race.ALLY, UnitStateBase.MovingType.AIR,
                        10, 0.3f, 150,
                        100,
                        0.0f, 1.0f, 
                        90.0f,
                        BulletStates.BulletType.AIRSHIP_GUN);
            } else if (levelDifficulty_ == LevelConfigMenu.LevelDifficulty.INSANE) {
                ((EnemyAirshipBrain) airshipState.getBrain()).plugin_ = new BrainPluginMissLauncher(
                        MissileStates.MissileType.ENEMY_AIRSHIP,
                        UnitCollisionUtil.UnitRelDirection.LEFT, 
                        UnitStateBase.Race.ENEMY, UnitStateBase.Race.ALLY, UnitStateBase.MovingType.AIR,
                        10,
                        4.0f, 1.0f, 250,
                        100, 
                        0.0f, 2.7f);
            }
            // Counting only after the plugin is set keeps the name suffix and the cap check in
            // step. HARD's cap of 1 yields a single airship, while INSANE makes two on its 10 s
            // timer.
            levelState.numEnemyAirshipsCreated_++;
        }
    }
}
