/*
 * Runs the Air Assist level: it builds the combat world, turns buy-button touches into ally units
 * each frame, and offers protected factories that place camps, enemy ground vehicles, helis and
 * airships. The factories for numbered units read a per-kind counter in the AirAssistState held by
 * levelState_, use it in the unit's name or index, add the unit to the GameState and then
 * increment the counter. onFrameUpdate drives each frame: it advances both timers, runs the end
 * sequence once the level is ENDED, otherwise handles purchases and the no-heli case, and starts
 * the music once. init must run before any frame, since it creates the level's own timer. onDefeat
 * and onVictory end the level and restart that timer.
 */
package brivedor.heli_one.gamelogic.level;

import android.view.View;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamelogic.brain.EnemyJeepBrain;
import brivedor.heli_one.gamelogic.brain.EnemyLavBrain;
import brivedor.heli_one.gamelogic.brain.EnemyMisstrkBrain;
import brivedor.heli_one.gamelogic.brain.HeliBrainAiAttack;
import brivedor.heli_one.gamelogic.brain.HumveeBrain;
import brivedor.heli_one.gamelogic.brain.MobartBrain;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginBase;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginGunShooter;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginMissLauncher;
import brivedor.heli_one.gamestate.BulletStates;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.MissileStates;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.AirAssistState;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.AllyCampState;
import brivedor.heli_one.gamestate.unit.EnemyAirshipState;
import brivedor.heli_one.gamestate.unit.EnemyCampState;
import brivedor.heli_one.gamestate.unit.EnemyJeepState;
import brivedor.heli_one.gamestate.unit.EnemyLavState;
import brivedor.heli_one.gamestate.unit.EnemyMisstrkState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HeliporterState;
import brivedor.heli_one.gamestate.unit.HumveeState;
import brivedor.heli_one.gamestate.unit.MobartState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.util.Economy;
import brivedor.util.ElapsedFrameTimes;
import brivedor.util.Logger;

/**
 * Air Assist level (GameLevelBase): the player buys a heli at the heliporter and reinforcements
 * with money, while the subclasses send enemy units and decide victory or defeat.
 */
public class AirAssist extends GameLevelBase {
    /**
     * Level-own timers, one slot per AirAssistElapsedTimes value, indexed by its ordinal; init
     * creates it, so onFrameUpdate, onDefeat and onVictory all need init to have run first.
     */
    private ElapsedFrameTimes airAssistElapsedFrameTimes_;

    /**
     * Each value's ordinal is a slot in airAssistElapsedFrameTimes_; init sizes that timer from
     * values().length, so a new value gets its own slot automatically.
     */
    public enum AirAssistElapsedTimes {
        TIME_SINCE_MODE_CHANGED
    }

    /**
     * Chooses where createEnemyHeli and createEnemyAirship place a unit; a value without a case in
     * getEnemyAirUnitInitialPosX makes it throw at runtime.
     */
    public enum EnemyUnitInitialPosType {
        WORLD_RIGHT
    }

    /**
     * Chooses the weapon of an enemy heli or airship; each create method switches on it and throws
     * on any value it has no case for.
     */
    public enum EnemyUnitBrainShooterType {
        GUN_SHOOTER
    }

    /**
     * createAssistHeli hands this name to its escort brain, so it has to stay equal to the name
     * createInitialHeli gives the actor heli.
     */
    private static final String ACTOR_HELI_NAME = "HeliActor";
    /**
     * The prefixes get the level state's counter appended, so the first assist heli is
     * HeliAssist_0 and the next HeliAssist_1.
     */
    private static final String ASSIST_HELI_NAME_PREFIX = "HeliAssist_";
    private static final String ENEMY_HELI_NAME_PREFIX = "HeliAiAttack_";
    private static final String ENEMY_AIRSHIP_NAME_PREFIX = "HeliAiAirship_";

    // The heli starts on the heliporter, so both use this x.
    private static final int HELIPORTER_INITIAL_POS_X = 40;
    // Bought units enter at the left edge, helis at this height.
    private static final int ALLY_UNIT_INITIAL_POS_X = 10;
    private static final int ALLY_HELI_INITIAL_POS_Y = 50;
    // Enemy air units enter this far inside the right edge, at this height.
    private static final int ENEMY_AIR_UNIT_POS_X_MARGIN = 50;
    private static final int ENEMY_AIR_UNIT_INITIAL_POS_Y = 50;
    /**
     * Every airship made by createEnemyAirship starts with this many hit points, whatever its boss
     * type.
     */
    private static final int ENEMY_AIRSHIP_HIT_POINT = 1000;

    /**
     * Kept from init and handed to onFrameUpdateEnded on every frame once the level has ended.
     */
    private SHOW_LORD_TYPE showLordType_;

    public AirAssist(GameStateManager gsm, GameViewWidgetWrapper viewWrapper) {
        super(gsm, viewWrapper);
    }

    /**
     * Sets up a new or resumed level in order: timer, base level, combat world, widgets; the mode
     * timer is restarted last so it counts from the end of setup.
     */
    public void init(boolean createNewState, int levelDifficulty, int worldSizeX, SHOW_LORD_TYPE showLordType) {
        // A zero world width is rejected before any timers or state are set up.
        if (0 == worldSizeX) {
            throw new RuntimeException();
        }
        // With the single AirAssistElapsedTimes value this makes one timer slot.
        airAssistElapsedFrameTimes_ = new ElapsedFrameTimes(AirAssistElapsedTimes.values().length);
        super.init(createNewState, levelDifficulty);
        initCombatWorld("AirAssist", createNewState, worldSizeX);

        showLordType_ = showLordType;
        gameViewWidgetWrapper_.setEnemySupplyLabelImage(R.drawable.race_stat_label_terrorist);
        // Money must be visible: GameState only updates the buy-reinforce button while it is.
        gameViewWidgetWrapper_.setMoneyVisibility(View.VISIBLE, false);
        gameViewWidgetWrapper_.setLevelInfoText(getShortDescription());
        gameViewWidgetWrapper_.showBuyReinforceButton(false);
        gameViewWidgetWrapper_.showAllyUnitBuyButtons(true, "actually_invisible");
        airAssistElapsedFrameTimes_.resetElapsedTime(AirAssistElapsedTimes.TIME_SINCE_MODE_CHANGED.ordinal());
    }

    @Override
    public String getShortDescription() {
        // The short description is the main-menu start text, which init also shows as the level
        // info.
        return gameStateManager_.resources_.getString(R.string.mainMenu_button_text_start_game);
    }

    /**
     * The actor heli. With INVALID the player has no heli yet and buys one at the heliporter.
     */
    protected HeliState createInitialHeli(HeliState.UnitClass heliClass) {
        HeliState heliState = new HeliState(ACTOR_HELI_NAME);
        setInitialHeliState(heliState, heliClass, HELIPORTER_INITIAL_POS_X, HELIPORTER_INITIAL_POS_X);
        // The initial heli is added to the game state here; a heli bought later reuses the cached
        // actor heli instead of adding a unit.
        gameStateManager_.getGameState().addUnit(heliState);
        return heliState;
    }

    protected HeliporterState createHeliporter(boolean addGunShooter, boolean addMissileLauncher,
                                               float maxGroundSpeedConstraint, int maxAdvanceDistPercent) {
        // The heliporter goes at the same x the actor heli starts from; the weapon and movement
        // limits are passed on unchanged.
        return createHeliporter(gameStateManager_.getGameState(), HELIPORTER_INITIAL_POS_X, addGunShooter,
                addMissileLauncher, maxGroundSpeedConstraint, maxAdvanceDistPercent);
    }

    protected AllyCampState createAllyCamp(int posX, int hitPoint) {
        // Camps sit on the ground at y 0 and the given x; the caller's hit points go straight into
        // the state.
        AllyCampState allyCampState = new AllyCampState(posX, 0, hitPoint);
        gameStateManager_.getGameState().addUnit(allyCampState);
        return allyCampState;
    }

    protected EnemyCampState createEnemyCamp(int posX, int hitPoint) {
        EnemyCampState enemyCampState = new EnemyCampState(posX, 0, hitPoint);
        gameStateManager_.getGameState().addUnit(enemyCampState);
        return enemyCampState;
    }

    // Enemy ground units enter xMargin inside the right edge and drive left.
    protected EnemyJeepState createEnemyJeep(int xMargin) {
        // The cast requires levelState_ to be an AirAssistState, as in every counted factory here;
        // the jeep count serves as the new jeep's index before it is incremented.
        AirAssistState levelState = (AirAssistState) levelState_;
        EnemyJeepState jeepState = new EnemyJeepState(levelState.numEnemyJeepCreated_,
                EnemyJeepBrain.State.MOVING_FORWARD, 10.0f, 80, 1000, 150);
        jeepState.getBrain().plugin_ = new BrainPluginGunShooter(
                UnitCollisionUtil.UnitRelDirection.LEFT,
                UnitStateBase.Race.ALLY, UnitStateBase.MovingType.invalid_max,
                10, 1.0f, 150, 100,
                0, 3, 120,
                BulletStates.BulletType.ENEMY_JEEP_GUN);
        addEnemyGroundUnit(jeepState, xMargin);
        levelState.numEnemyJeepCreated_++;
        return jeepState;
    }

    protected EnemyLavState createEnemyLav(int xMargin) {
        AirAssistState levelState = (AirAssistState) levelState_;
        EnemyLavState lavState = new EnemyLavState(levelState.numEnemyLavCreated_,
                EnemyLavBrain.State.MOVING_FORWARD, 8.0f, 120, 1000, 200);
        // The cannon reaches far on the ground but only low over it.
        lavState.getBrain().plugin_ = new BrainPluginGunShooter(
                UnitCollisionUtil.UnitRelDirection.LEFT,
                UnitStateBase.Race.ALLY, UnitStateBase.MovingType.invalid_max,
                1000, 2.0f, 250, 30,
                0, 3, 140,
                BulletStates.BulletType.ENEMY_LAV_GUN);
        addEnemyGroundUnit(lavState, xMargin);
        levelState.numEnemyLavCreated_++;
        return lavState;
    }

    protected EnemyMisstrkState createEnemyMisstrk(int xMargin) {
        AirAssistState levelState = (AirAssistState) levelState_;
        EnemyMisstrkState misstrkState = new EnemyMisstrkState(levelState.numEnemyMisstrkCreated_,
                EnemyMisstrkBrain.State.MOVING_FORWARD, 8.0f, 150, 1000, 200);
        // SAM launcher against ally air units
        misstrkState.getBrain().plugin_ = new BrainPluginMissLauncher(
                MissileStates.MissileType.ENEMY_SAM,
                UnitCollisionUtil.UnitRelDirection.LEFT,
                UnitStateBase.Race.ENEMY, UnitStateBase.Race.ALLY, UnitStateBase.MovingType.AIR,
                10,
                4.0f, 1.0f, 250,
                100,
                0.0f, 2.7f);
        addEnemyGroundUnit(misstrkState, xMargin);
        levelState.numEnemyMisstrkCreated_++;
        return misstrkState;
    }

    private void addEnemyGroundUnit(UnitStateBase unitState, int xMargin) {
        GameState gameState = gameStateManager_.getGameState();
        // The x is measured from the right edge: a world of size 2000 with xMargin 100 puts the
        // unit at x 1900, on the ground at y 0.
        unitState.setIntPosX(gameState.worldState_.getWorldSize() - xMargin);
        unitState.setIntPosY(0);
        gameState.addUnit(unitState);
    }

    protected HeliState createEnemyHeli(EnemyUnitInitialPosType initialPosType, HeliState.UnitClass heliClass,
                                        EnemyUnitBrainShooterType shooterType, float maxMoveSpeedRatio) {
        GameState gameState = gameStateManager_.getGameState();
        AirAssistState levelState = (AirAssistState) levelState_;
        HeliBrainAiAttack.ATTACK_LEVEL attackLevel;
        // Maps the shooter type to an attack level; GUN_SHOOTER is the only case, and the default
        // throw also lets the compiler see attackLevel as always assigned.
        switch (shooterType) {
            case GUN_SHOOTER:
                attackLevel = HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY;
                break;
            default:
                throw new RuntimeException("unhandled shooter type");
        }
        // The name uses the count before it is incremented below, giving HeliAiAttack_0,
        // HeliAiAttack_1 and so on.
        HeliState heliState = new HeliState(ENEMY_HELI_NAME_PREFIX + levelState.numEnemyHeliCreated_);
        // With WORLD_RIGHT on a world of size 2000 the heli starts at (1950, 50).
        heliState.resetUnitStateBase(getEnemyAirUnitInitialPosX(initialPosType), ENEMY_AIR_UNIT_INITIAL_POS_Y);
        // The enemy brain targets ALLY units with the simple chase planner and gets no unit name,
        // unlike the assist heli's escort brain.
        HeliBrainAiAttack brain =
                new HeliBrainAiAttack(UnitStateBase.Race.ALLY, UnitStateBase.MovingType.invalid_max,
                        HeliBrainAiAttack.PLANNER.SIMPLE_CHASE,
                        attackLevel,
                        maxMoveSpeedRatio,
                        null, 0);
        heliState.resetHeliState(UnitStateBase.Race.ENEMY, brain,
                heliClass, HeliState.ControlMode.USER_OR_AI, 100);
        gameState.addUnit(heliState);
        levelState.numEnemyHeliCreated_++;
        return heliState;
    }

    protected EnemyAirshipState createEnemyAirship(EnemyUnitInitialPosType initialPosType, EnemyAirshipState.BOSS boss,
                                                   EnemyUnitBrainShooterType shooterType, float speed) {
        GameState gameState = gameStateManager_.getGameState();
        AirAssistState levelState = (AirAssistState) levelState_;
        EnemyAirshipState airshipState =
                new EnemyAirshipState(getEnemyAirUnitInitialPosX(initialPosType), ENEMY_AIR_UNIT_INITIAL_POS_Y,
                        boss, ENEMY_AIRSHIP_HIT_POINT,
                        ENEMY_AIRSHIP_NAME_PREFIX + levelState.numEnemyAirshipsCreated_);
        gameState.addUnit(airshipState);
        // The airship is added and set moving before its gun is fitted, so getBrain() must already
        // return a brain once the state is constructed.
        airshipState.startMovingForward(speed);
        switch (shooterType) {
            case GUN_SHOOTER:
                // Unlike the one-sided ground guns, the airship gun covers both directions but
                // picks only ALLY air units.
                airshipState.getBrain().plugin_ = new BrainPluginGunShooter(
                        UnitCollisionUtil.UnitRelDirection.BOTH,
                        UnitStateBase.Race.ALLY, UnitStateBase.MovingType.AIR,
                        10, 0.3f, 150,
                        100,
                        0.0f, 1.0f,
                        90.0f,
                        BulletStates.BulletType.AIRSHIP_GUN);
                break;
            default:
                throw new RuntimeException("unhandled shooter type");
        }
        // The count becomes the suffix of the next airship's name.
        levelState.numEnemyAirshipsCreated_++;
        return airshipState;
    }

    private int getEnemyAirUnitInitialPosX(EnemyUnitInitialPosType initialPosType) {
        switch (initialPosType) {
            case WORLD_RIGHT:
                // A world of size 2000 gives x 1950; helis and airships share this margin and the
                // height ENEMY_AIR_UNIT_INITIAL_POS_Y.
                return gameStateManager_.getGameState().worldState_.getWorldSize() - ENEMY_AIR_UNIT_POS_X_MARGIN;
            default:
                throw new RuntimeException("unhandled initial pos type");
        }
    }

    /**
     * Turns the touched buy button into a unit, as TutorialBasics does: create it, charge the
     * price the buy panel showed, clear the id.
     */
    private void createPurchasedUnit(GameState gameState) {
        // An id of 0 means no button is pending; onFrameUpdate calls here only when it is not 0.
        int resId = gameState.buyButtonTouchedResId_;
        UnitStateBase unitState;
        // The first three buttons set up the player's own heli in three classes; the rest add AI
        // helis and ground units.
        if (resId == R.id.BuyButtonHeliPractice) {
            unitState = createPurchasedActorHeli(HeliState.UnitClass.UH72);
        }
        else if (resId == R.id.BuyButtonHeliAttack) {
            unitState = createPurchasedActorHeli(HeliState.UnitClass.AH64);
        }
        else if (resId == R.id.BuyButtonHeliAttackAdv) {
            unitState = createPurchasedActorHeli(HeliState.UnitClass.AH1);
        }
        else if (resId == R.id.BuyButtonHeliAiAttackGun) {
            unitState = createAssistHeli(HeliState.UnitClass.AH64AI_GUN, HeliBrainAiAttack.ATTACK_LEVEL.USE_GUN_ONLY);
        }
        else if (resId == R.id.BuyButtonHeliAiAttackMissile) {
            unitState = createAssistHeli(HeliState.UnitClass.AH64AI_MISSILE, HeliBrainAiAttack.ATTACK_LEVEL.USE_MISSILE);
        }
        else if (resId == R.id.BuyButtonHumveeGun) {
            unitState = createHumvee(HumveeState.UNIT_NAME_PREFIX_GUN, 80, 150, new BrainPluginGunShooter(
                    UnitCollisionUtil.UnitRelDirection.RIGHT,
                    UnitStateBase.Race.ENEMY, UnitStateBase.MovingType.invalid_max,
                    10, 1.0f, 150, 100,
                    0, 3, 120,
                    BulletStates.BulletType.HUMVEE_GUN));
        }
        else if (resId == R.id.BuyButtonHumveeRocket) {
            unitState = createHumvee(HumveeState.UNIT_NAME_PREFIX_MISSILE, 150, 200, new BrainPluginMissLauncher(
                    MissileStates.MissileType.HUMVEE,
                    UnitCollisionUtil.UnitRelDirection.RIGHT,
                    UnitStateBase.Race.ALLY, UnitStateBase.Race.ENEMY, UnitStateBase.MovingType.invalid_max,
                    10,
                    2.0f, 3.0f, 250,
                    100,
                    0.0f, 5.0f));
        }
        else if (resId == R.id.BuyButtonMobart) {
            unitState = createMobart();
        }
        else {
            // Any other id throws, so each new buy button needs its own branch here.
            throw new RuntimeException("AirAssist unhandled buy button " + resId);
        }
        gameState.onUnitPurchased(unitState, gameState.buyButtonTouchedPrice_);
        // Clearing the id keeps the next frame from buying the same unit again.
        gameState.buyButtonTouchedResId_ = 0;
        // The buy buttons are hidden after every purchase; onFrameUpdate shows the heli buttons
        // again while the actor heli's class is INVALID.
        gameViewWidgetWrapper_.showAllyUnitBuyButtons(false, "");
    }

    private HeliState createPurchasedActorHeli(HeliState.UnitClass heliClass) {
        GameState gameState = gameStateManager_.getGameState();
        // The cached actor heli is reset in place, so no unit is added here, unlike every other
        // purchase.
        HeliState heliState = gameState.heliStateCache_;
        setInitialHeliState(heliState, heliClass, HELIPORTER_INITIAL_POS_X, HELIPORTER_INITIAL_POS_X);
        gameState.soundStates_.playSound(SoundManager.SOUND_NAME.START_HELI, 0, 0.5f, 1f);
        return heliState;
    }

    // an allied AI heli escorting the actor heli
    private HeliState createAssistHeli(HeliState.UnitClass heliClass, HeliBrainAiAttack.ATTACK_LEVEL attackLevel) {
        GameState gameState = gameStateManager_.getGameState();
        AirAssistState levelState = (AirAssistState) levelState_;
        // Assist helis have their own counter, separate from the enemy heli numbering.
        HeliState heliState = new HeliState(ASSIST_HELI_NAME_PREFIX + levelState.numAiAssistHelisCreated_);
        heliState.resetUnitStateBase(ALLY_UNIT_INITIAL_POS_X, ALLY_HELI_INITIAL_POS_Y);
        // The escort brain targets ENEMY units, is given ACTOR_HELI_NAME, and uses 0.9 as its move
        // speed ratio, the argument createEnemyHeli takes from its caller.
        HeliBrainAiAttack brain = new HeliBrainAiAttack(UnitStateBase.Race.ENEMY,
                UnitStateBase.MovingType.invalid_max, HeliBrainAiAttack.PLANNER.ESCORT, attackLevel,
                0.9f, ACTOR_HELI_NAME, 0);
        heliState.resetHeliState(UnitStateBase.Race.ALLY, brain, heliClass, HeliState.ControlMode.USER_OR_AI, 100);
        gameState.addUnit(heliState);
        gameState.soundStates_.playSound(SoundManager.SOUND_NAME.START_HELI, 0, 0.5f, 1f);
        levelState.numAiAssistHelisCreated_++;
        return heliState;
    }

    private HumveeState createHumvee(String unitNamePrefix, int minDistFromAnyTargetUnit, int targetDetectDist,
                                     BrainPluginBase plugin) {
        AirAssistState levelState = (AirAssistState) levelState_;
        // The humvee index is the count before its increment; unitNamePrefix tells gun and rocket
        // humvees apart.
        HumveeState humveeState = new HumveeState(unitNamePrefix, levelState.numHumveesCreated_,
                UnitStateBase.Race.ALLY, UnitStateBase.Race.ENEMY, HumveeBrain.State.MOVING_FORWARD,
                10, minDistFromAnyTargetUnit, 1000, targetDetectDist);
        // set before the unit is added: HumveeRenderer picks its mesh from the plugin
        humveeState.getBrain().plugin_ = plugin;
        addAllyGroundUnit(humveeState);
        levelState.numHumveesCreated_++;
        return humveeState;
    }

    private MobartState createMobart() {
        AirAssistState levelState = (AirAssistState) levelState_;
        MobartState mobartState = new MobartState(levelState.numMobartCreated_, MobartBrain.State.MOVING_FORWARD,
                8.0f, 1000, 250, 50,
                2.0f, 20,
                10, 10);
        addAllyGroundUnit(mobartState);
        levelState.numMobartCreated_++;
        return mobartState;
    }

    // Ally ground units enter at the left edge and drive right.
    private void addAllyGroundUnit(UnitStateBase unitState) {
        GameState gameState = gameStateManager_.getGameState();
        // Each ally ground unit plays the vehicle start sound as it enters at x 10 on the ground.
        gameState.soundStates_.playSound(SoundManager.SOUND_NAME.START_VEHICLE, 0, 0.5f, 1f);
        unitState.setIntPosX(ALLY_UNIT_INITIAL_POS_X);
        unitState.setIntPosY(0);
        gameState.addUnit(unitState);
    }

    @Override
    public void onFrameUpdate(int lastFrameMsec) {
        // Both timers advance every frame, including after the level has ended; the end sequence
        // below is timed from them.
        airAssistElapsedFrameTimes_.onFrameUpdate(lastFrameMsec);
        levelState_.elapsedFrameTimes_.onFrameUpdate(lastFrameMsec);

        GameState gameState = gameStateManager_.getGameState();
        // ENDED with an UNKNOWN result means the level was left without a win or loss: fade out,
        // then go to the main menu with no summary.
        if (levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED) {
            // While ENDED only the end sequence runs; purchases and the heli check below are
            // skipped.
            onFrameUpdateEnded("AirAssist",
                    airAssistElapsedFrameTimes_.getElapsedTimeSec(AirAssistElapsedTimes.TIME_SINCE_MODE_CHANGED.ordinal()),
                    showLordType_);
        }
        else {
            // a touched buy button becomes a unit here
            if (gameState.buyButtonTouchedResId_ != 0) {
                // Handled before the heli check, so a heli bought this frame is already set up
                // when its class is checked.
                createPurchasedUnit(gameState);
            }
            // Without a heli the player buys one at the heliporter (CameraState parks the camera
            // there), or loses when the money is not enough for one.
            if (gameState.heliStateCache_.getUnitClass() == HeliState.UnitClass.INVALID) {
                // This is checked on every frame the actor heli is INVALID, so defeat follows on
                // the first such frame where the money falls short.
                if (!Economy.isAllyMoneyEnoughToContinuePlaying(gameState)) {
                    onDefeat("no actor heli and not enough money to buy one");
                }
                else if (!gameViewWidgetWrapper_.isBuyHeliButtonsShown()) {
                    // Checking isBuyHeliButtonsShown first keeps the buttons from being shown
                    // again on every frame.
                    gameViewWidgetWrapper_.showAllyUnitBuyButtons(true, "gone");
                }
            }
        }

        // handle music
        if (levelState_.soundPlayState_ == LevelStateBase.MusicPlayState.NONE) {
            // if first time entered, play start play music
            levelState_.soundPlayState_ = LevelStateBase.MusicPlayState.START_PLAY;
            // The state leaves NONE before the music starts, so this runs at most once per level
            // state, ended frames included.
            gameState.soundStates_.playMusic(SoundManager.MUSIC_NAME.START_PLAY, true);
        }
    }

    protected void onDefeat(String reason) {
        Logger.logInfo("AirAssist showing Defeat: " + reason);
        // The mode timer restarts only when endLevel returns true, so the end sequence in
        // onFrameUpdate times its fade from the moment the result took effect.
        if (endLevel(LevelStateBase.GameResult.FAILURE)) {
            airAssistElapsedFrameTimes_.resetElapsedTime(AirAssistElapsedTimes.TIME_SINCE_MODE_CHANGED.ordinal());
        }
    }

    protected void onVictory(String reason) {
        Logger.logInfo("AirAssist showing Victory: " + reason);
        if (endLevel(LevelStateBase.GameResult.VICTORY)) {
            // On a successful victory the mission-complete message is shown, then the mode timer
            // restarts just as it does on defeat.
            gameViewWidgetWrapper_.setGameStatusMsg(gameStateManager_.resources_.
                            getString(R.string.game_over_status_mission_complete),
                    3);
            airAssistElapsedFrameTimes_.resetElapsedTime(AirAssistElapsedTimes.TIME_SINCE_MODE_CHANGED.ordinal());
        }
    }
}
