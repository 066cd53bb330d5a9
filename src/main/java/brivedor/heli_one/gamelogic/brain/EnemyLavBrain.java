package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.EnemyLavState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.EnemyLavRenderer;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

/**
 * The brain to control EnemyLavState
 *
 */
public class EnemyLavBrain extends BrainBase {

    /** Enum specifying elapsed times a brain controls. */
    private enum ElapsedTimes {
        /**
         * Its ordinal indexes the base's elapsed-time slot, so entries must stay in step with the
         * slots the base allocates.
         */
        checkAndChangeMovingState,
    }

    /** Animation states of the brain. */
    public enum State {
        INACTIVE,
        STOPPED_MOVING,
        MOVING_FORWARD,
        BLOWING_UP,
    }

    // Static constant numbers.
    private static final long serialVersionUID = 1;
    /** Minimum position X for any enemy unit; below it the unit is removed. */
    private static final int MIN_POS_X_FOR_ANY_ENEMY_UNIT = 10;
    /** Time in sec to take for 100% blowing up. */
    private static final float BLOW_UP_100_PERCENT_TIME = 0.5f;

    // Member variables.
    public State state_;
    /**
     * Progress 0 to 100 of the torn-apart effect, advanced only while BLOWING_UP.
     */
    private int blowUpPercent_;

    /**
     * Constructor giving the initial animation state of the brain.
     *
     * @param initialState initial animation state of the brain
     */
    public EnemyLavBrain(State initialState) {
        // One elapsed-time slot per ElapsedTimes entry, so adding an entry grows the base's slots
        // without further changes.
        super(ElapsedTimes.values().length);        // Pass number of elapsed times to base.

        state_ = initialState;

        initLavBrain();
    }

    /**
     * Helper to initialize brain member variables.
     */
    void initLavBrain() {
        blowUpPercent_ = 0;
    }

    /**
     * Writes this object to a stream (i.e., serializes it).
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only state_ is written, and readObject must read the same values in the same order.
        // blowUpPercent_ is not written, so after reading it holds Java's default 0.
        oos.writeObject(state_);
    }

    /**
     * Reads the contents of this object from a stream (i.e., deserializes it).
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, java.io.IOException, OptionalDataException {
        state_ = (State)ois.readObject();
    }

    @Override
    public void onFrameUpdate(int frameLengthMsec, UnitStateBase unitState, GameState gameState) {
        EnemyLavState enemyLavState = (EnemyLavState)unitState;
        float frameLengthSec = (float)frameLengthMsec/1000;

        super.onFrameUpdate(frameLengthMsec, unitState, gameState);

        // Check and change state of moving.
        if(state_ != State.INACTIVE && elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.checkAndChangeMovingState.ordinal(), 300)) {
            UnitStateBase.UnitDistanceInfo unitDistInfo = UnitCollisionUtil.getClosestUnit(
                    unitState,
                    gameState,
                    enemyLavState.getRaceToDetectColl(),
                    UnitStateBase.MovingType.invalid_max,
                    enemyLavState.minTargetUnitWeightToStop_,
                    enemyLavState.targetDetectDist_,
                    5,
                    UnitCollisionUtil.UnitRelDirection.LEFT,
                    false);

            // A distance exactly equal to minDistFromAnyTargetUnit_ keeps the current state in
            // both branches, since both compare strictly. No unit found, an invalid result, always
            // resumes moving.
            if(state_ == State.STOPPED_MOVING) {
                if(!unitDistInfo.isValid() || (unitDistInfo.isValid() && unitDistInfo.horzAabbDistAbs_ > enemyLavState.minDistFromAnyTargetUnit_)) {
                    state_ = State.MOVING_FORWARD;
                }
            }
            else if(state_ == State.MOVING_FORWARD) {
                if(unitDistInfo.isValid() && unitDistInfo.horzAabbDistAbs_ < enemyLavState.minDistFromAnyTargetUnit_) {
                    state_ = State.STOPPED_MOVING;
                }
            }
        }

        // When HP is zero and not blowing up yet, start blowing up.
        if(state_ != State.BLOWING_UP && enemyLavState.hitPoint_ == 0) {
            state_ = State.BLOWING_UP;
            blowUpPercent_ = 0;

            // Effects, the destroy event and the sound are issued once, on the frame the state
            // flips. The guard keeps them from repeating.
            gameState.xplosionStates_.addXplosion(enemyLavState.getIntPosX(), enemyLavState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_SMALL);

            // Adjust number of particles based on frame rate health.
            int numParticles;
            if(gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD)
                numParticles = 3;
            else if(gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD)
                numParticles = 2;
            else
                numParticles = 1;

            for(int si = 0; si < numParticles; ++si) {
                gameState.particleStates_.addParticle(
                        ParticleStates.ParticleType.PRIMITIVE_OVAL,
                        unitState.getFloatPosX()+MathUtil.getRandomInt(-2, 2),
                        unitState.getFloatPosY()+MathUtil.getRandomInt(0, 2),
                        MathUtil.getRandomInt(6, 8),
                        MathUtil.getRandomInt(4, 6),
                        0, 1.0f, Color.argb(80, 100, 90, 90),
                        1.5f, 1.0f, 2.5f);
            }

            gameState.onUnitDestroyed(unitState);

            gameState.soundStates_.playSound(SoundManager.SOUND_NAME.XPLOSION, 0, 0.6f, 1.0f);

            // The plugin is inactivated along with the unit.
            if(plugin_ != null) {
                plugin_.inactivatePlugin();
            }

            // This skips movement on the flip frame, so blow-up progress starts on the next frame.
            return;
        }

        // Adjust position if needed.
        if(state_ == State.MOVING_FORWARD) {
            // Position decreases, so the unit moves left at moveForwardSpeed_ units per second.
            float diffX = frameLengthSec*enemyLavState.moveForwardSpeed_;
            unitState.setFloatPosX(unitState.getFloatPosX() - diffX);

            // Should be removed when it gets too close to left absolute boundary.
            if(unitState.getIntPosX() < MIN_POS_X_FOR_ANY_ENEMY_UNIT) {
                gameState.removeUnit(enemyLavState);
            }
        }
        else if(state_ == State.BLOWING_UP) {
            // Should be removed when blowing up effect is done.
            if(blowUpPercent_ < 100) {
                // Integer compound assignment truncates the sum. At a 16 ms frame: 100*0.016/0.5 =
                // 3.2, so 0 becomes 3 and 3 becomes 6, about 34 frames to reach 100. A 4 ms frame
                // adds 0.8, which truncation drops.
                blowUpPercent_ += 100*frameLengthSec/BLOW_UP_100_PERCENT_TIME;
                if(blowUpPercent_ >= 100)
                    gameState.removeUnit(enemyLavState);
                else {
                    // The renderer or its entity may not exist yet. The effect is then skipped,
                    // but progress still advances.
                    EnemyLavRenderer enemyLavRenderer = (EnemyLavRenderer)enemyLavState.getUnitRenderer(null);
                    if(enemyLavRenderer != null) {
                        if(enemyLavRenderer.entity_ != null)
                            enemyLavRenderer.entity_.applyEffect("tornApart", blowUpPercent_);
                    }
                }
            }
        }
    }

    @Override
    public void inactivateBrain(UnitStateBase unitState) {
        // INACTIVE is set before the base runs, so the moving-state check stops from now on.
        state_ = State.INACTIVE;

        super.inactivateBrain(unitState);
    }
}
