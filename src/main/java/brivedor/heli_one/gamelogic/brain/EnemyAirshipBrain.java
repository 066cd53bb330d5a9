/*
 * Drives an enemy airship each frame. While alive it drifts left at its speed and leaves smoke
 * once badly damaged. When its hit points reach zero it switches to BLOWING_UP, spawns four
 * explosions and a sound, and then plays a torn-apart effect until the unit is removed. Its state
 * lives on EnemyAirshipState, except the blow-up progress, which stays in the brain.
 * BrainBase.onFrameUpdate runs at the end of each frame and is skipped on a frame where the unit
 * is removed.
 */
package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.EnemyAirshipState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.EnemyAirshipRenderer;
import brivedor.util.MathUtil;

public class EnemyAirshipBrain extends BrainBase {

    private static final long serialVersionUID = 1L;

    private static final int MIN_POS_X_FOR_ANY_ENEMY_UNIT = 10;

    private static final int SMOKE_MIN_INTERVAL_FRAMES = 12;

    private static final float BLOW_UP_100_PERCENT_TIME = 1.0f;
    /**
     * Progress of the torn-apart effect in percent, counted from 0 until the frame where it
     * reaches 100 and the unit is removed.
     */
    private int blowUpPercent_;

    public EnemyAirshipBrain(EnemyAirshipState initialState)
    {
        // No elapsed-time slots are requested, since this brain makes no timed checks.
        super(0);
        resetState();
    }

    public void resetState()
    {
    }

    public void onFrameUpdate(int timeElapsedMsec,
            UnitStateBase unitStateBase, GameState gameState)
    {
        final EnemyAirshipState enemyAirshipState = (EnemyAirshipState)unitStateBase;
        final float timeElapsed = timeElapsedMsec / 1000.0f;

        if (enemyAirshipState.state_ != EnemyAirshipState.State.BLOWING_UP)
        {
            if (enemyAirshipState.hitPoint_ == 0)
            {
                // inactivateBrain sets STOPPED, so BLOWING_UP must be assigned after it. Swapping
                // the two steps would leave the airship in STOPPED and rerun this destroyed branch
                // every frame.
                inactivateBrain(unitStateBase);
                gameState.onUnitDestroyed(unitStateBase);
                enemyAirshipState.state_ = EnemyAirshipState.State.BLOWING_UP;
                blowUpPercent_ = 0;

                // add a few explosion animations
                gameState.xplosionStates_.addXplosion(enemyAirshipState.getIntPosX(),
                        enemyAirshipState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.xplosionStates_.addXplosion(enemyAirshipState.getIntPosX() + 17,
                        enemyAirshipState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.xplosionStates_.addXplosion(enemyAirshipState.getIntPosX() + 3,
                        enemyAirshipState.getIntPosY() + 15, XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.xplosionStates_.addXplosion(enemyAirshipState.getIntPosX() + 17,
                        enemyAirshipState.getIntPosY() + 15, XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.soundStates_.playSound(SoundManager.SOUND_NAME.XPLOSION,
                        0, 1.0f, 0.5f);
            }
            else if (enemyAirshipState.state_ != EnemyAirshipState.State.STOPPED)
            {
                // Only MOVING_FORWARD moves the airship; any other state that is not STOPPED falls
                // through to smoking without moving.
                if (enemyAirshipState.state_ == EnemyAirshipState.State.MOVING_FORWARD)
                {
                    // airship move pattern
                     final float airShipHorzSpeedSec = timeElapsed * enemyAirshipState.speed_;
                    // Moves left, for example by 0.6 with speed 30 and a 20 ms frame.
                    enemyAirshipState.setFloatPosX(
                            enemyAirshipState.getFloatPosX() - airShipHorzSpeedSec);

                    // remove the normal airship
                    if (enemyAirshipState.getIntPosX() < MIN_POS_X_FOR_ANY_ENEMY_UNIT)
                    {
                        // Returning here skips the smoke step and BrainBase.onFrameUpdate for the
                        // removed unit.
                        gameState.removeUnit(enemyAirshipState);
                        return;
                    }
                }
            }

            // Also runs on the frame the airship is destroyed, when its hit points are 0 and the
            // heaviest smoke band applies.
            handleSmoking(enemyAirshipState, gameState);
        }
        else
        {
            // currently in the process of blowing up
            if (blowUpPercent_ < 100)
            {
                // The per-frame step is truncated to an int. With 16 ms frames, 100 / 1.0 * 0.016
                // = 1.6 adds 1, so the effect takes about 100 frames.
                blowUpPercent_ += (int)(100 / BLOW_UP_100_PERCENT_TIME * timeElapsed);
                if (blowUpPercent_ >= 100)
                {
                    gameState.removeUnit(enemyAirshipState);
                    return;
                }
                else
                {
                    // The renderer comes from getUnitRenderer(null), and both it and its entity
                    // are checked for null before the effect is applied.
                    final EnemyAirshipRenderer renderer = (EnemyAirshipRenderer)
                            enemyAirshipState.getUnitRenderer(null);
                    // the effect is continuously applied. this is inefficient, but this is
                    // rather short effect animation. so, should be ok.
                    if (renderer != null && renderer.entity_ != null)
                    {
                        renderer.entity_.applyEffect("tornApart", blowUpPercent_);
                    }
                }
            }
        }

        super.onFrameUpdate(timeElapsedMsec, unitStateBase, gameState);
    }

    @Override
    public void inactivateBrain(UnitStateBase unitStateBase)
    {
        final EnemyAirshipState enemyAirshipState = (EnemyAirshipState)unitStateBase;
        // Stops the airship's own state machine in addition to setting the base INACTIVE state.
        enemyAirshipState.state_ = EnemyAirshipState.State.STOPPED;

        super.inactivateBrain(unitStateBase);
    }

    private void handleSmoking(EnemyAirshipState airshipState, GameState gameState)
    {
        // Integer percent of the remaining hit points, so hitPointMax_ must be non-zero. For
        // example, 20 of 80 hit points gives 25, which falls in the lighter band below 50 rather
        // than the band below 25.
        final int hitPointRatePercent = airshipState.hitPoint_ * 100 / airshipState.hitPointMax_;

        // leave smoke if necessary
        int smokeMinInterval = SMOKE_MIN_INTERVAL_FRAMES;
        if (gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD)
        {
            smokeMinInterval *= 0;
        }
        else if (gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_OKAY)
        {
            smokeMinInterval *= 0;
        }

        int interval;
        int size, color;
        // A lower hit point share gives a larger particle at half the interval; at 50 percent or
        // more nothing is emitted.
        if (hitPointRatePercent < 25)
        {
            interval = smokeMinInterval;
            size = 3;
            color = Color.argb(50, 100, 100, 100); // a = 50 / small value will make it more transparent.
        }
        else if (hitPointRatePercent < 50)
        {
            interval = smokeMinInterval * 2;
            size = 1;
            color = Color.argb(50, 100, 100, 100);
        }
        else
        {
            return;
        }

        // The counter lives on the unit state and counts calls. A particle is emitted when the
        // counter exceeds the interval, so an interval of 12 emits on every 13th call and an
        // interval of 24 on every 25th.
        airshipState.smokeElapsedFrames_++;
        if (airshipState.smokeElapsedFrames_ > interval)
        {
            airshipState.smokeElapsedFrames_ = 0;

            // leave the smoke animation
            gameState.particleStates_.addParticle(ParticleStates.ParticleType.PRIMITIVE_OVAL,
                    airshipState.getIntPosX() + MathUtil.getRandomInt(15),
                    airshipState.getIntPosY() + 7, 10, 8, 0, 5,
                    color, size, 0.2f, 3.0f);
        }
    }
}
