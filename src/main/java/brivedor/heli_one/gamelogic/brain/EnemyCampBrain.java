/*
 * Drives a stationary enemy camp. While IDLE it only smokes once damaged. When its hit points
 * reach zero it becomes BLOWING_UP, spawns three explosions with the camp explosion sound, and
 * plays a torn-apart effect scaled to 1.5 seconds before the unit is removed. The state field on
 * EnemyCampState selects the branch, and the blow-up progress is kept in the brain.
 * BrainBase.onFrameUpdate runs after either branch unless the unit was removed in that frame.
 */
package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.EnemyCampState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.EnemyCampRenderer;
import brivedor.util.MathUtil;

public class EnemyCampBrain extends BrainBase {

    private static final long serialVersionUID = 1L;

    private static final int SMOKE_MIN_INTERVAL_FRAMES = 10;

    private static final float BLOW_UP_100_PERCENT_TIME = 1.5f;
    /**
     * Progress of the torn-apart effect in percent; reaching 100 removes the camp.
     */
    private int blowUpPercent_;

    public EnemyCampBrain(EnemyCampState initialState)
    {
        super(0);
    }

    public void onFrameUpdate(int timeElapsedMsec,
            UnitStateBase unitStateBase, GameState gameState)
    {
        final EnemyCampState enemyCampState = (EnemyCampState)unitStateBase;
        final float timeElapsed = timeElapsedMsec / 1000.0f;

        if (enemyCampState.state_ == EnemyCampState.State.IDLE)
        {
            if (enemyCampState.hitPoint_ == 0)
            {
                // The base version marks the brain INACTIVE and switches off the plugin. The camp
                // state is then set to BLOWING_UP so that this branch is not entered again.
                inactivateBrain(unitStateBase);
                enemyCampState.state_ = EnemyCampState.State.BLOWING_UP;
                blowUpPercent_ = 0;

                // add a few explosion animations
                gameState.xplosionStates_.addXplosion(enemyCampState.getIntPosX(),
                        enemyCampState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.xplosionStates_.addXplosion(enemyCampState.getIntPosX() + 5,
                        enemyCampState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.xplosionStates_.addXplosion(enemyCampState.getIntPosX() + 10,
                        enemyCampState.getIntPosY() + 15, XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.soundStates_.playSound(SoundManager.SOUND_NAME.CAMP_EXPLO,
                        0, 1.0f, 1.0f);
            }
            else
            {
                // Smoke is produced only while IDLE with hit points left, so it stops once the
                // camp starts blowing up.
                handleSmoking(enemyCampState, gameState);
            }
        }
        else if (enemyCampState.state_ == EnemyCampState.State.BLOWING_UP)
        {
            // currently in the process of blowing up
            if (blowUpPercent_ < 100)
            {
                // With 16 ms frames, 100 / 1.5 * 0.016 is about 1.07, which truncates to 1, so
                // reaching 100 takes 100 frames.
                blowUpPercent_ += (int)(100 / BLOW_UP_100_PERCENT_TIME * timeElapsed);
                if (blowUpPercent_ >= 100)
                {
                    gameState.removeUnit(enemyCampState);
                    return;
                }
                else
                {
                    // The renderer and its entity are both checked for null before the effect is
                    // applied.
                    final EnemyCampRenderer renderer = (EnemyCampRenderer)
                            enemyCampState.getUnitRenderer(null);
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

    private void handleSmoking(EnemyCampState campState, GameState gameState)
    {
        // Integer percent, so hitPointMax_ must be non-zero. For example, 9 of 50 hit points gives
        // 18, which is the heavy band with a 4 second smoke at alpha 40.
        final int hitPointRatePercent = campState.hitPoint_ * 100 / campState.hitPointMax_;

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
        int color;
        float smokeLenSec;
        // Lower hit points give longer-lasting, less transparent smoke at half the interval; at 50
        // percent or more nothing is emitted.
        if (hitPointRatePercent < 20)
        {
            interval = smokeMinInterval;
            smokeLenSec = 4.0f;
            color = Color.argb(40, 100, 100, 100);
        }
        else if (hitPointRatePercent < 50)
        {
            interval = smokeMinInterval * 2;
            smokeLenSec = 3.0f;
            color = Color.argb(20, 100, 100, 100);
        }
        else
        {
            return;
        }

        // Counts calls on the unit state, so an interval of 10 emits a particle on every 11th call
        // and then restarts the count.
        campState.smokeElapsedFrames_++;
        if (campState.smokeElapsedFrames_ > interval)
        {
            campState.smokeElapsedFrames_ = 0;

            // leave the smoke animation
            gameState.particleStates_.addParticle(ParticleStates.ParticleType.PRIMITIVE_OVAL,
                    campState.getIntPosX() + MathUtil.getRandomInt(-5, 15),
                    campState.getIntPosY() + 2, 6, 5,
                    MathUtil.getRandomInt(-2, 2), 10,
                    color, smokeLenSec, 0.5f, 3.0f);
        }
    }
}
