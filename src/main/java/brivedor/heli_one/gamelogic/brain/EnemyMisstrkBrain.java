package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.EnemyMisstrkState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.EnemyMisstrkRenderer;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

/**
 * The brain to control EnemyMisstrkState
 *
 */
public class EnemyMisstrkBrain extends BrainBase {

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
    public EnemyMisstrkBrain(State initialState) {
        // One elapsed-time slot per ElapsedTimes entry.
        super(ElapsedTimes.values().length);        // Pass number of elapsed times to base.

        state_ = initialState;

        initMisstrkBrain();
    }

    /**
     * Helper to initialize brain member variables.
     */
    void initMisstrkBrain() {
        blowUpPercent_ = 0;
    }

    /**
     * Writes this object to a stream (i.e., serializes it).
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only state_ is written, and readObject must read it back in the same order.
        // blowUpPercent_ comes back as Java's default 0.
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
        EnemyMisstrkState enemyMisstrkState = (EnemyMisstrkState)unitState;
        float frameLengthSec = (float)frameLengthMsec/1000;

        super.onFrameUpdate(frameLengthMsec, unitState, gameState);

        // Check and change state of moving.
        if(state_ != State.INACTIVE && elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.checkAndChangeMovingState.ordinal(), 300)) {
            UnitStateBase.UnitDistanceInfo unitDistInfo = UnitCollisionUtil.getClosestUnit(
                    unitState,
                    gameState,
                    enemyMisstrkState.getRaceToDetectColl(),
                    UnitStateBase.MovingType.invalid_max,
                    enemyMisstrkState.minTargetUnitWeightToStop_,
                    enemyMisstrkState.targetDetectDist_,
                    5,
                    UnitCollisionUtil.UnitRelDirection.LEFT,
                    false);

            // Equal distance keeps the current state, since both comparisons are strict. No unit
            // found always resumes moving.
            if(state_ == State.STOPPED_MOVING) {
                if(!unitDistInfo.isValid() || (unitDistInfo.isValid() && unitDistInfo.horzAabbDistAbs_ > enemyMisstrkState.minDistFromAnyTargetUnit_)) {
                    state_ = State.MOVING_FORWARD;
                }
            }
            else if(state_ == State.MOVING_FORWARD) {
                if(unitDistInfo.isValid() && unitDistInfo.horzAabbDistAbs_ < enemyMisstrkState.minDistFromAnyTargetUnit_) {
                    state_ = State.STOPPED_MOVING;
                }
            }
        }

        // When HP is zero and not blowing up yet, start blowing up.
        if(state_ != State.BLOWING_UP && enemyMisstrkState.hitPoint_ == 0) {
            state_ = State.BLOWING_UP;
            blowUpPercent_ = 0;

            // One-shot effects, destroy event and sound. The state guard keeps them from repeating
            // on later frames.
            gameState.xplosionStates_.addXplosion(enemyMisstrkState.getIntPosX(), enemyMisstrkState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_SMALL);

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
                        0, 1.0f, Color.argb(80, 90, 100, 90),
                        1.5f, 0.7f, 2.0f);
            }

            gameState.onUnitDestroyed(unitState);

            gameState.soundStates_.playSound(SoundManager.SOUND_NAME.XPLOSION, 0, 0.6f, 1.0f);

            if(plugin_ != null) {
                plugin_.inactivatePlugin();
            }

            // Movement and blow-up progress are skipped on the flip frame.
            return;
        }

        // Adjust position if needed.
        if(state_ == State.MOVING_FORWARD) {
            // Decreasing X moves the unit left.
            float diffX = frameLengthSec * enemyMisstrkState.moveForwardSpeed_;
            unitState.setFloatPosX(unitState.getFloatPosX() - diffX);

            // Should be removed when it gets too close to left absolute boundary.
            if(unitState.getIntPosX() < MIN_POS_X_FOR_ANY_ENEMY_UNIT) {
                gameState.removeUnit(enemyMisstrkState);
            }
        }
        else if(state_ == State.BLOWING_UP) {
            // Should be removed when blowing up effect is done.
            if(blowUpPercent_ < 100) {
                // The float increment is truncated into the int. At 16 ms: +3.2 gives 3 per frame.
                // At 10 ms: +2 exactly. Below 5 ms the increment is under 1 and adds nothing.
                blowUpPercent_ += 100*frameLengthSec/BLOW_UP_100_PERCENT_TIME;
                if(blowUpPercent_ >= 100)
                    gameState.removeUnit(enemyMisstrkState);
                else {
                    // The effect is applied only when both the renderer and its entity exist.
                    EnemyMisstrkRenderer enemyMisstrkRenderer = (EnemyMisstrkRenderer)enemyMisstrkState.getUnitRenderer(null);
                    if(enemyMisstrkRenderer != null) {
                        if(enemyMisstrkRenderer.entity_ != null)
                            enemyMisstrkRenderer.entity_.applyEffect("tornApart", blowUpPercent_);
                    }
                }
            }
        }
    }

    @Override
    public void inactivateBrain(UnitStateBase unitState) {
        // Set before the base runs, so the periodic moving check is skipped afterwards.
        state_ = State.INACTIVE;

        super.inactivateBrain(unitState);
    }
}
