/*
 * Drives an ally camp unit through two states: while IDLE it emits smoke that gets denser as hit
 * points fall, and once hit points reach zero it inactivates its brain, spawns three medium
 * explosions and a sound, then advances a torn-apart effect before removing the unit. The state
 * and smoke counter live on AllyCampState, while blow-up progress is kept in the brain.
 */
package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.AllyCampState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.AllyCampRenderer;
import brivedor.util.MathUtil;

@SuppressWarnings("CanBeFinal")
public class AllyCampBrain extends BrainBase {
    private final static long serialVersionUID = 1L;

    private final static float BLOW_UP_100_PERCENT_TIME = 1.5f;

    private static final int SMOKE_MIN_INTERVAL_FRAMES = 10;

    /**
     * Progress of the torn-apart effect in percent, reset to 0 when the camp starts blowing up.
     */
    private int blowUpPercent_;

    public AllyCampBrain(AllyCampState unitState) {
        super(0);
    }

    @Override
    public void onFrameUpdate(int frameLengthMsec, UnitStateBase unitStateBase, GameState gameState) {
        AllyCampState allyCampState = (AllyCampState) unitStateBase;
        float frameLengthSec = frameLengthMsec / 1000.0f;

        if (allyCampState.state_ == AllyCampState.State.IDLE) {
            // At zero hit points the brain is inactivated and the state switches, so this branch
            // runs once; the explosions sit at offsets (0,0), (5,0) and (10,15) from the camp.
            if (allyCampState.hitPoint_ == 0) {
                // this enemy has been hit and will blow up
                inactivateBrain(unitStateBase);
                allyCampState.state_ = AllyCampState.State.BLOWING_UP;
                blowUpPercent_ = 0;
                gameState.xplosionStates_.addXplosion(allyCampState.getIntPosX(), allyCampState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.xplosionStates_.addXplosion(allyCampState.getIntPosX() + 5, allyCampState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.xplosionStates_.addXplosion(allyCampState.getIntPosX() + 10, allyCampState.getIntPosY() + 15, XplosionStates.XplosionType.MESH_BASED_MEDIUM);
                gameState.soundStates_.playSound(SoundManager.SOUND_NAME.CAMP_EXPLO, 0, 1.0f, 1.0f);
            } else {
                handleSmoking(allyCampState, gameState);
            }
        } else if (allyCampState.state_ == AllyCampState.State.BLOWING_UP) {
            // this enemy has been hit and will blow up
            if (blowUpPercent_ < 100) {
                // Adds (int)(100 / 1.5 * seconds), truncated to a whole percent, e.g. a 16 ms
                // frame adds (int)1.07 = 1, so the blow-up takes about 100 frames.
                blowUpPercent_ += (int) (100 / BLOW_UP_100_PERCENT_TIME * frameLengthSec);
                if (blowUpPercent_ >= 100) {
                    gameState.removeUnit(allyCampState);
                    return; // return because this allyCampState no longer exists
                } else {
                    AllyCampRenderer allyCampRenderer = (AllyCampRenderer) allyCampState.getUnitRenderer(null);
                    // When the renderer or its entity is missing, the effect is skipped for that
                    // frame.
                    if (allyCampRenderer != null && allyCampRenderer.entity_ != null) {
                        allyCampRenderer.entity_.applyEffect("tornApart", blowUpPercent_);
                    }
                }
            }
        }

        // Skipped only on the frame the camp is removed, because of the early return.
        super.onFrameUpdate(frameLengthMsec, unitStateBase, gameState);
    }

    private void handleSmoking(AllyCampState allyCampState, GameState gameState) {
        final int hitPointPercent;
        final float timeToLive;
        final int smokeColor;

        // Integer percent, e.g. 15 of 100 hit points gives 15; hitPointMax_ must be nonzero. At 50
        // percent or more the method returns before counting frames, so no smoke appears.
        hitPointPercent = allyCampState.hitPoint_ * 100 / allyCampState.hitPointMax_;
        int smokeIntervalFrames = SMOKE_MIN_INTERVAL_FRAMES;

        if (gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD) {
            smokeIntervalFrames *= 0;
        } else if (gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_OKAY) {
            smokeIntervalFrames *= 0;
        }

        int frameInterval;

        // Below 20 percent the smoke is denser (alpha 40) and lives 4 s; from 20 to 49 percent it
        // uses alpha 20, 3 s and twice the frame interval.
        if (hitPointPercent < 20) {
            frameInterval = smokeIntervalFrames * 1;
            timeToLive = 4.0f;
            smokeColor = Color.argb(40, 100, 100, 100);
        } else if (hitPointPercent < 50) {
            frameInterval = smokeIntervalFrames * 2;
            timeToLive = 3.0f;
            smokeColor = Color.argb(20, 100, 100, 100);
        } else {
            return;
        }
        // The counter lives on the state and returns to 0 each time a particle is emitted, so one
        // particle comes every frameInterval + 1 calls.
        allyCampState.smokeElapsedFrames_++;
        if (allyCampState.smokeElapsedFrames_ > frameInterval) {
            allyCampState.smokeElapsedFrames_ = 0;
            gameState.particleStates_.addParticle(ParticleStates.ParticleType.PRIMITIVE_OVAL, allyCampState.getIntPosX() + MathUtil.getRandomInt(-5, 15), allyCampState.getIntPosY() + 2, 6.0f, 5.0f, MathUtil.getRandomInt(-2, 2), 10, smokeColor, timeToLive, 0.5f, 3.0f);
        }
    }
}
