/*
 * Drives an enemy jeep through a small state machine that is kept in the brain rather than on the
 * unit state. Whenever its elapsed-time slot reports 300 ms, the jeep looks for the closest unit
 * to its left and either stops or drives on depending on the gap. It switches to a backward
 * retreat when a tracking missile comes close, and returns to STOPPED_MOVING once no tracker
 * remains. When its hit points reach zero it spawns an explosion, smoke particles scaled to the
 * frame rate and a sound, then plays a torn-apart effect until removal. BrainBase.onFrameUpdate
 * runs first, so the time slots are current before the 300 ms check.
 */
package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.MissileStates;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.RadarTrackerBase;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.EnemyJeepState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.EnemyJeepRenderer;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class EnemyJeepBrain extends BrainBase {

    private static final long serialVersionUID = 1L;

    private static final int MIN_POS_X_FOR_ANY_ENEMY_UNIT = 10;

    /**
     * A squared distance, so the panic radius is about 44.7 position units (the square root of
     * 2000).
     */
    private static final int DIST_SQUARE_TO_PANIC_FROM_INCOMING_MISSILE = 2000;

    /**
     * Each constant names one slot in elapsedFrameTimes_, indexed by its ordinal, and the number
     * of constants sizes the slots in the constructor.
     */
    private enum ElapsedTimes {
        checkAndChangeMovingState,
    }

    public enum State {
        INACTIVE,
        STOPPED_MOVING,
        MOVING_FORWARD,
        INCOMING_MISSILE_PANIC,
        BLOWING_UP,
    }
    /**
     * INACTIVE is set by inactivateBrain, and BLOWING_UP ends with removal of the unit.
     */
    public State state_;

    private static final float BLOW_UP_100_PERCENT_TIME = 0.5f;
    /**
     * Progress of the torn-apart effect in percent; reaching 100 removes the jeep.
     */
    private int blowUpPercent_;

    public EnemyJeepBrain(State initialState)
    {
        super(ElapsedTimes.values().length);
        state_ = initialState;
        initJeepBrain();
    }

    private void initJeepBrain()
    {
        blowUpPercent_ = 0;
    }

    /**
     * Java serialization calls BrainBase's own writeObject for the base fields and this one for
     * this class. Only state_ is written here, so blowUpPercent_ is 0 in a brain that has been
     * read back.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(state_);
    }

    private void readObject(ObjectInputStream ois)
            throws OptionalDataException, ClassNotFoundException, IOException{
        state_ = (State)ois.readObject();
    }

    public void onFrameUpdate(int timeElapsedMsec,
            UnitStateBase unitStateBase, GameState gameState)
    {
        final EnemyJeepState enemyJeepState = (EnemyJeepState)unitStateBase;
        final float timeElapsed = timeElapsedMsec / 1000.0f;

        // Runs first so that elapsedFrameTimes_ already includes this frame's time when
        // didTimeElapseMsec is asked.
        super.onFrameUpdate(timeElapsedMsec, unitStateBase, gameState);

        if (state_ != State.INACTIVE && state_ != State.BLOWING_UP)
        {
            if (elapsedFrameTimes_.didTimeElapseMsec(
                    ElapsedTimes.checkAndChangeMovingState.ordinal(), 300))
            {
                // Looks for the closest unit on the jeep's left within targetDetectDist_, filtered
                // by the jeep's race and its minimum target weight. An invalid result means no
                // unit was found.
                final UnitStateBase.UnitDistanceInfo unitDistInfo =
                UnitCollisionUtil.getClosestUnit(unitStateBase, gameState,
                        enemyJeepState.getRaceToDetectColl(),
                        UnitStateBase.MovingType.invalid_max,
                        enemyJeepState.minTargetUnitWeightToStop_, enemyJeepState.targetDetectDist_, 5,
                        UnitCollisionUtil.UnitRelDirection.LEFT, false);

                if (state_ == State.STOPPED_MOVING)
                {
                    // Resumes when nothing is found or when the horizontal gap is larger than
                    // minDistFromAnyTargetUnit_.
                    if (!unitDistInfo.isValid() ||
                        (unitDistInfo.isValid() &&
                                unitDistInfo.horzAabbDistAbs_ >
                                enemyJeepState.minDistFromAnyTargetUnit_))
                    {
                        state_ = State.MOVING_FORWARD;
                    }
                }
                else if (state_ == State.MOVING_FORWARD)
                {
                    // Stops only when the gap falls strictly below the minimum distance, so a gap
                    // exactly equal to it changes neither state.
                    if (unitDistInfo.isValid() &&
                        unitDistInfo.horzAabbDistAbs_ <
                                enemyJeepState.minDistFromAnyTargetUnit_)
                    {
                        state_ = State.STOPPED_MOVING;
                    }
                }

                // handle radar tracker actor first, if exists.
                RadarTrackerBase radarTracker = null;
                // The actor tracker takes precedence over the AI tracker when both are set.
                if (unitStateBase.radarTrackerActor_ != null)
                {
                    radarTracker = unitStateBase.radarTrackerActor_;
                }
                else if (unitStateBase.radarTrackerAi_ != null)
                {
                    radarTracker = unitStateBase.radarTrackerAi_;
                }

                if (radarTracker != null)
                {
                    if (state_ != State.INCOMING_MISSILE_PANIC)
                    {
                        // Only a missile tracker triggers panic. For example, distX 30 and distY
                        // 30 give 1800, which is below 2000 and causes panic, while 40 and 20 give
                        // exactly 2000 and do not.
                        if (radarTracker instanceof MissileStates.MissileInfo)
                        {
                            final int distX = unitStateBase.getIntPosX() - (int)radarTracker.posX_;
                            final int distY = unitStateBase.getIntPosY() - (int)radarTracker.posY_;
                            final int distSquareToTarget = distX * distX + distY * distY;

                            if (distSquareToTarget < DIST_SQUARE_TO_PANIC_FROM_INCOMING_MISSILE)
                            {
                                state_ = State.INCOMING_MISSILE_PANIC;
                            }
                        }
                    }
                }
                else // tracker == null
                {
                    // With no tracker the panic ends in STOPPED_MOVING, and a later check decides
                    // whether to drive on.
                    if (state_ == State.INCOMING_MISSILE_PANIC)
                    {
                        state_ = State.STOPPED_MOVING;
                    }
                }
            }
        }

        // Checked in every state except BLOWING_UP, including INACTIVE and the frames between the
        // 300 ms checks. The plugin is switched off directly here rather than through
        // inactivateBrain, so state_ goes straight to BLOWING_UP.
        if (state_ != State.BLOWING_UP && enemyJeepState.hitPoint_ == 0)
        {
            state_ = State.BLOWING_UP;
            blowUpPercent_ = 0;

            // add a explosion animation
            gameState.xplosionStates_.addXplosion(
                    enemyJeepState.getIntPosX(), enemyJeepState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_SMALL);

            int numParticles;
            // The number of particles falls with the frame rate health: 3, 2 or 1.
            if (gameState.frameRateHealth_ ==
                    GameState.FrameRateHealth.FRAME_RATE_GOOD)
            {
                numParticles = 3;
            }
            else if (gameState.frameRateHealth_ ==
                    GameState.FrameRateHealth.FRAME_RATE_OKAY)
            {
                numParticles = 2;
            }
            else
            {
                numParticles = 1;
            }

            for (int si = 0; si < numParticles; ++si)
            {
                gameState.particleStates_.addParticle(ParticleStates.ParticleType.PRIMITIVE_OVAL,
                        unitStateBase.getFloatPosX() + MathUtil.getRandomInt(-2, 2),
                        unitStateBase.getFloatPosY() + MathUtil.getRandomInt(0, 2),
                        MathUtil.getRandomInt(4, 5), MathUtil.getRandomInt(3,4),
                        0, 1,
                        Color.argb(70, 90, 100, 90), 1.0f, 1.0f, 3.0f);
            }

            gameState.onUnitDestroyed(unitStateBase);
            gameState.soundStates_.playSound(SoundManager.SOUND_NAME.XPLOSION,
                    0, 0.5f, 1.5f);

            if (plugin_ != null)
            {
                plugin_.inactivatePlugin();
            }

            // Returning skips movement for this frame, so blow-up progress starts on the next one.
            return;
        }

        if (state_ == State.MOVING_FORWARD)
        {
            // jeep move pattern
            final float jeepHorzSpeedSec = timeElapsed * enemyJeepState.moveForwardSpeed_;
            // Moves left, for example by 1.0 with speed 25 and a 40 ms frame.
            unitStateBase.setFloatPosX(unitStateBase.getFloatPosX() - jeepHorzSpeedSec);

            // remove the normal jeep
            if (unitStateBase.getIntPosX() < MIN_POS_X_FOR_ANY_ENEMY_UNIT)
            {
                gameState.removeUnit(enemyJeepState);
            }
        }
        else if (state_ == State.INCOMING_MISSILE_PANIC)
        {
            // panic jeep move pattern, retreating backward.
            float movingSpeed = enemyJeepState.moveForwardSpeed_ * timeElapsed * -1.5f;
            // movingSpeed is negative (-1.5 times the forward speed times the frame time), so
            // subtracting it moves the jeep right. For example, speed 20 and a 50 ms frame give
            // -1.5, and x grows by 1.5.
            if (unitStateBase.getIntPosX() <
                    (gameState.worldState_.getWorldSize() - 2 * movingSpeed))
            {
                unitStateBase.setFloatPosX(unitStateBase.getFloatPosX() - movingSpeed);
            }

            // remove the normal jeep
            if (unitStateBase.getIntPosX() < MIN_POS_X_FOR_ANY_ENEMY_UNIT)
            {
                gameState.removeUnit(enemyJeepState);
            }
        }
        else if (state_ == State.BLOWING_UP)
        {
            // currently in the process of blowing up
            if (blowUpPercent_ < 100)
            {
                // Progress is 200 percent per second, truncated each frame. A 16 ms frame adds
                // (int)3.2 = 3, so removal happens on the 34th frame (34 * 3 = 102).
                blowUpPercent_ += (int)(100 / BLOW_UP_100_PERCENT_TIME * timeElapsed);
                if (blowUpPercent_ >= 100)
                {
                    gameState.removeUnit(enemyJeepState);
                    return;
                }
                else
                {
                    // The renderer and its entity are both checked for null before the effect is
                    // applied.
                    final EnemyJeepRenderer renderer = (EnemyJeepRenderer)
                            enemyJeepState.getUnitRenderer(null);
                    // the effect is continuously applied. this is inefficient, but this is
                    // rather short effect animation. so, should be ok.
                    if (renderer != null && renderer.entity_ != null)
                    {
                        renderer.entity_.applyEffect("tornApart", blowUpPercent_);
                    }
                }
            }
        }
    }

    @Override
    public void inactivateBrain(UnitStateBase unitStateBase)
    {
        // With state_ at INACTIVE, onFrameUpdate skips the 300 ms checks. The base call then marks
        // the brain INACTIVE and switches off the plugin.
        state_ = State.INACTIVE;
        super.inactivateBrain(unitStateBase);
    }

}
