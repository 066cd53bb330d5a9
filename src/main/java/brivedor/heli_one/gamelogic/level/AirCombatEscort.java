/*
 * Runs the escort mission. init sets the world width and the enemy cap by difficulty. For a new
 * game only, it also places the heliporter, the player's AH64 and an allied CH46 transport whose
 * brain steers it toward transportDestX_. Each frame, onFrameUpdate lets AirCombat update, then
 * uses two timers kept in AirCombatStateEscort. It either spawns the next enemy heli at the right
 * edge of the world or, on another frame, checks whether the transport is gone, has arrived, or
 * every enemy is dead. The counters in the level state record how many units were made, and both
 * spawning and the end checks read them.
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack;
import brivedor.heli_one.gamelogic.brain.HeliBrainTrans;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.AirCombatStateEscort;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;

/**
 * A level where:
 * 1 transport helicopter moves from left to right.  the enemy will continuously attack this 
 *   transport helicopter and the user needs to protect it.
 * 1 user-controlled actor helicopter which can shoot down enemies
 * N enemy helicopters which chase down transport helicopters and shoot them.
 */
public class AirCombatEscort extends AirCombat {
    /**
     * The end check looks the transport up by this exact name every half second, so it must match
     * the name given to the unit in init.
     */
    private static final String TRANSPORT_HELI_NAME = "FriendlyTransporter";
    private static final String ENEMY_HELI_NAME_PREFIX = "HeliAiAttack_";
    
    /**
     * The ordinals index the per-level timers, and values().length sizes the timer array in
     * AirCombatStateEscort, so a new timer needs a new constant here.
     */
    private enum ElapsedTimes {
        CREATE_ENEMY_HELI,
        CHECK_GAME_END_CONDITION,
    }
    
    /**
     * Derived from the world width on every init call rather than kept in the level state, so it
     * is rebuilt when a game is resumed too.
     */
    private int transportDestX_;
    private int transportInitY_;
    private int maxNumEnemyHelis_;
    private int maxNumTransportHelis_;
 
    public AirCombatEscort(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWrapper) {
        super(gameStateManager, gameViewWrapper);
    }

    @Override
    public void init(boolean isNewGame, int levelDifficulty) {
        // On a resumed game levelState_ is left as it is, so its spawn counters and timers carry
        // over.
        if (isNewGame) {
            levelState_ = new AirCombatStateEscort(ElapsedTimes.values().length, 0);
        }
        
        int worldSizeX;
        // levelDifficulty is used as an ordinal; a value outside the enum range throws at the
        // array index before the default case can run.
        switch (LevelConfigMenu.LevelDifficulty.values()[levelDifficulty]) {
            case EASY:
                maxNumEnemyHelis_ = 1;
                maxNumTransportHelis_ = 1;
                worldSizeX = 400;
                break;
            case MEDIUM:
                maxNumEnemyHelis_ = 2;
                maxNumTransportHelis_ = 1;
                worldSizeX = 500;
                break;
            case HARD:
                maxNumEnemyHelis_ = 2;
                maxNumTransportHelis_ = 1;
                worldSizeX = 500;
                break;
            case INSANE:
                maxNumEnemyHelis_ = 3;
                maxNumTransportHelis_ = 1;
                worldSizeX = 500;
                break;
            default:
                throw new RuntimeException();
        }
        // AirCombat.init gets the world width here before the destination is derived from it; this
        // level passes false as the last flag, while the horde level passes true.
        super.init(isNewGame, levelDifficulty, worldSizeX, false);
        // With EASY the world is 400 wide, so the transport aims for x = 350 and counts as arrived
        // once x >= 347.
        transportDestX_ = worldSizeX - 50;
        transportInitY_ = 30;
        
        if (isNewGame) {
            GameState gameState = gameStateManager_.getGameState();
            heliInitialPosX_ = 30;
            heliporterInitialPosX_ = 40;
            createHeliporter(gameState, false, false, 0.0f);
            
            // create user-controlled actor heli.
            HeliState heliState = new HeliState("HeliActor");
            setInitialHeliState(heliState, HeliState.UnitClass.AH64);
            gameState.addUnit(heliState);
            gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
            gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
            
            // create the transport helicopter
            HeliState transporterState = new HeliState(TRANSPORT_HELI_NAME);
            // The transport starts at x = 10, and its brain's goal y equals the start y of 30, so
            // only x differs between start and goal.
            transporterState.resetUnitStateBase(10.0f, transportInitY_);
            HeliBrainTrans brain = new HeliBrainTrans(transportDestX_, transportInitY_,
                HeliBrainTrans.PLANNER.LOCAL_DETECT_EVADE_SLOW);
            int heliMaxHp = 100;
            transporterState.resetHeliState(UnitStateBase.Race.ALLY, brain, HeliState.UnitClass.CH46,
                    HeliState.ControlMode.USER_OR_AI, heliMaxHp);
            gameState.addUnit(transporterState);
            ((AirCombatStateEscort)levelState_).numTransportHelisCreated_++;
        }
    }    

    @Override
    public String getShortDescription() {
        // The difficulty label is found by adding the ordinal to the EASY string id, which relies
        // on the four label ids following each other in enum order.
        return gameStateManager_.resources_.getString(R.string.mission_escort_start_button)
                + " / " +
                gameStateManager_.resources_.getString(
                        R.string.choose_mission_dialog_easy + 
                        levelDifficulty_.ordinal());
    }
    
    @Override
    public void onFrameUpdate(int frameLengthMsec) {
        super.onFrameUpdate(frameLengthMsec);

        GameState gameState = gameStateManager_.getGameState();
        AirCombatStateEscort levelState = (AirCombatStateEscort)levelState_;

        // there are two kinds of changes:
        //  1.  new enemy heli can be created 
        //  2.  end of game when 
        //        - transport is destroyed.
        //        - transport reached the destination
        //        - or all enemies are eliminated.
        long newEnemyCreationTimerInterval;
        // Before any enemy exists, the spawn timer needs only 1000 ms, so the first attacker comes
        // quickly; each later one waits 5000 ms.
        if (levelState.numEnemyHelisCreated_ == 0) {
            newEnemyCreationTimerInterval = 1;
        } else {
            newEnemyCreationTimerInterval = 5;
        }
        
        // The branches are chained, so on a frame where the spawn timer reports elapsed the end
        // check is not evaluated, and it runs only on frames where that timer does not.
        if (levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED) {
            // current level ended. need to move to the next one or retry current one.
        } else if (levelState.elapsedFrameTimes_.didTimeElapseMsec(
                ElapsedTimes.CREATE_ENEMY_HELI.ordinal(),
                (int)newEnemyCreationTimerInterval * 1000)) {
            // The spawn timer is still consulted after the cap is reached; this test is what stops
            // extra units.
            if (levelState.numEnemyHelisCreated_ < maxNumEnemyHelis_) {
                String newHeliName = ENEMY_HELI_NAME_PREFIX + levelState.numEnemyHelisCreated_;
                HeliState heliAttackState = new HeliState(newHeliName);
                int squareSize = 20;
                // Enemies are stacked by spawn order, so the first three start at y = 20, 40 and
                // 60.
                int initPosY = squareSize * (levelState.numEnemyHelisCreated_ + 1);
                // enemy helis enter from the far right edge of the world
                heliAttackState.resetUnitStateBase(gameStateManager_.getGameState().worldState_.getWorldSize(),
                        initPosY);
                HeliBrainAiAttack.PLANNER heliAttackPlanner;
                HeliBrainAiAttack.ATTACK_LEVEL heliAttackLevel;
                HeliState.UnitClass heliClass;
                float brainAiAttackMaxMoveSpeedRatio;
                // Only the unit class and the speed ratio change with difficulty; every case uses
                // the INTERCEPT planner with gun only.
                switch (levelDifficulty_) {
                    case EASY: 
                        heliAttackPlanner = HeliBrainAiAttack.PLANNER.INTERCEPT;
                        heliAttackLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY;
                        heliClass = HeliState.UnitClass.MI24;
                        brainAiAttackMaxMoveSpeedRatio = 0.5f;
                        break;
                    case MEDIUM:
                        heliAttackPlanner = HeliBrainAiAttack.PLANNER.INTERCEPT;
                        heliAttackLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY;
                        heliClass = HeliState.UnitClass.MI24;
                        brainAiAttackMaxMoveSpeedRatio = 0.7f;
                        break;
                    case HARD:
                        heliAttackPlanner = HeliBrainAiAttack.PLANNER.INTERCEPT;
                        heliAttackLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY;
                        heliClass = HeliState.UnitClass.MI28;
                        brainAiAttackMaxMoveSpeedRatio = 0.8f;
                        break;
                    case INSANE:
                        heliAttackPlanner = HeliBrainAiAttack.PLANNER.INTERCEPT;
                        heliAttackLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY;
                        heliClass = HeliState.UnitClass.MI28;
                        brainAiAttackMaxMoveSpeedRatio = 0.8f;                        
                        break;
                    default:
                        throw new RuntimeException("AirCombatEscort.onFrameUpdate() unhandled"
                                + " level difficulty");
                }
                // The brain receives Race.ALLY while the unit itself is made ENEMY below, and it
                // is given no target name.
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
        } else if (levelState.elapsedFrameTimes_.didTimeElapseMsec(
                ElapsedTimes.CHECK_GAME_END_CONDITION.ordinal(),
                500)) {
            UnitStateBase transportState = gameState.getUnitWithName(TRANSPORT_HELI_NAME);
            // Defeat needs both conditions: the transport was counted, and its name no longer
            // resolves to a unit.
            if (levelState.numTransportHelisCreated_ == maxNumTransportHelis_ && transportState == null) {
                // the transport got destroyed.
                onDefeat("transporter is destroyed");
            } else if (transportState.getIntPosX() >= transportDestX_ - 3) {
                // the transport reached its destination.
                onVictory("transporter at dest");
            } else if (levelState.numEnemyHelisCreated_ == maxNumEnemyHelis_ 
                    && gameState.getTotalUnitSupply(UnitStateBase.Race.ENEMY) == 0) {
                onVictory("destroyed all enemy");
            }
        }
    }
}
