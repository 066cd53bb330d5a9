/*
 * Drives a tutorial balloon: while IDLE it advances an idle animation clock and, for the
 * MOVING_AROUND_RANDOM type, drifts at a random velocity inside a bounding box, bending back when
 * it leaves it. At zero hit points it plays a sound and runs a torn-apart effect for about 0.5 s,
 * then removes itself. The velocities and blow-up progress are kept in the brain, not in
 * BalloonState.
 */
package brivedor.heli_one.gamelogic.brain;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.tutorial.BalloonState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.BalloonRenderer;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

@SuppressWarnings("CanBeFinal")
public class BalloonBrain extends BrainBase {
    private final static long serialVersionUID = 1L;

    private final static float BLOW_UP_100_PERCENT_TIME = 0.5f;

    private final static float MOVING_AROUND_RANDOM_MAX_SPEED = 20.0f;
    // acceleration used to turn back when outside the bbox
    private final static float MOVING_AROUND_ACCEL = 20.0f;
    /**
     * Distance inside the box edges at which correction is applied, and to which the position is
     * snapped once the speed cap is reached.
     */
    private final static float MOVING_AROUND_VEL_REVERSE_MARGIN = 2.0f;

    private int blowUpPercent_;
    /**
     * Velocity in units per second; both zero means not started, so moveBalloonAroundRandom picks
     * a random direction.
     */
    private float movingAroundRandomVelX_;
    private float movingAroundRandomVelY_;

    public BalloonBrain(BalloonState balloonState) {
        super(0);
        balloonState.idleAnimTimePos_ = 0.0f;
        movingAroundRandomVelX_ = 0.0f;
        movingAroundRandomVelY_ = 0.0f;
    }

    /**
     * Nothing of this class is written or read, so after deserialization blowUpPercent_ and both
     * velocities are 0 and the next moving update picks a new random velocity.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
    }

    private void readObject(ObjectInputStream ois)
            throws OptionalDataException, ClassNotFoundException, IOException {
    }

    @Override
    public void onFrameUpdate(int frameLengthMsec, UnitStateBase unitStateBase, GameState gameState) {
        BalloonState balloonState = (BalloonState) unitStateBase;
        float frameLengthSec = frameLengthMsec / 1000.0f;

        if (balloonState.state_ == BalloonState.State.IDLE) {
            // currently IDLE
            if (balloonState.hitPoint_ == 0) {
                // this enemy has been hit and will blow up
                balloonState.state_ = BalloonState.State.BLOWING_UP;
                blowUpPercent_ = 0;
                gameState.soundStates_.playSound(SoundManager.SOUND_NAME.WOBBLE, 0, 1.0f, 0.5f);
            } else {
                if (balloonState.balloonType_ == BalloonState.Type.MOVING_AROUND_RANDOM ) {
                    moveBalloonAroundRandom(frameLengthSec, balloonState);
                }
                // Seconds since the constructor set 0, counted only while IDLE and not hit.
                balloonState.idleAnimTimePos_ += frameLengthSec;
            }
        } else if (balloonState.state_ == BalloonState.State.BLOWING_UP) {
            // this enemy has been hit and will blow up
            if (blowUpPercent_ < 100) {
                // 200 percent per second, e.g. a 20 ms frame adds 4, so removal comes on the 25th
                // frame.
                blowUpPercent_ += (int) (100 / BLOW_UP_100_PERCENT_TIME * frameLengthSec);
                if (blowUpPercent_ >= 100) {
                    gameState.removeUnit(balloonState);
                    return; // return because this balloonState no longer exists
                } else {
                    BalloonRenderer balloonRenderer = (BalloonRenderer) balloonState.getUnitRenderer(null);
                    if (balloonRenderer != null && balloonRenderer.entity_ != null) {
                        balloonRenderer.entity_.applyEffect("tornApart", blowUpPercent_);
                    }
                }
            }
        }

        super.onFrameUpdate(frameLengthMsec, unitStateBase, gameState);
    }

    /**
     * Inside the box the velocity stays constant, so the balloon moves in a straight line; outside
     * it one component is pushed back by 20 units per second each second, 0.32 per 16 ms frame.
     * The last two lines move the balloon in every case, including the call that randomizes.
     */
    private void moveBalloonAroundRandom(float frameLengthSec, BalloonState balloonState) {
        if (movingAroundRandomVelX_ == 0.0f && movingAroundRandomVelY_ == 0.0f) {
            // randomize starting direction
            movingAroundRandomVelX_ = MathUtil.getRandomFloat(14.285714f);
            movingAroundRandomVelY_ = MathUtil.getRandomFloat(14.285714f);
        } else if (!balloonState.movingAroundBbox_.contains(balloonState.getIntPosX(), balloonState.getIntPosY())) {
            // outside the bbox: accelerate back towards it, capping the speed
            if (balloonState.getIntPosX() < balloonState.movingAroundBbox_.left + MOVING_AROUND_VEL_REVERSE_MARGIN) {
                movingAroundRandomVelX_ += MOVING_AROUND_ACCEL * frameLengthSec;
                // Once the pushed velocity passes the cap it is clamped and the balloon snapped to
                // the margin line; e.g. an X velocity of -10 takes 76 frames at 0.32 to exceed the
                // cap, unless the balloon comes back inside first.
                if (movingAroundRandomVelX_ > 14.285714f) {
                    balloonState.setFloatPosX(balloonState.movingAroundBbox_.left + MOVING_AROUND_VEL_REVERSE_MARGIN);
                    movingAroundRandomVelX_ = 14.285714f;
                }
            } else if (balloonState.getIntPosX() > balloonState.movingAroundBbox_.right - MOVING_AROUND_VEL_REVERSE_MARGIN) {
                movingAroundRandomVelX_ -= MOVING_AROUND_ACCEL * frameLengthSec;
                if (movingAroundRandomVelX_ < -14.285714f) {
                    balloonState.setFloatPosX(balloonState.movingAroundBbox_.right - MOVING_AROUND_VEL_REVERSE_MARGIN);
                    movingAroundRandomVelX_ = -14.285714f;
                }
            } else if (balloonState.getIntPosY() < balloonState.movingAroundBbox_.bottom + MOVING_AROUND_VEL_REVERSE_MARGIN) {
                movingAroundRandomVelY_ += MOVING_AROUND_ACCEL * frameLengthSec;
                if (movingAroundRandomVelY_ > 14.285714f) {
                    balloonState.setFloatPosY(balloonState.movingAroundBbox_.bottom + MOVING_AROUND_VEL_REVERSE_MARGIN);
                    movingAroundRandomVelY_ = 14.285714f;
                }
            } else if (balloonState.getIntPosY() > balloonState.movingAroundBbox_.top - MOVING_AROUND_VEL_REVERSE_MARGIN) {
                movingAroundRandomVelY_ -= MOVING_AROUND_ACCEL * frameLengthSec;
                if (movingAroundRandomVelY_ < -14.285714f) {
                    balloonState.setFloatPosY(balloonState.movingAroundBbox_.top - MOVING_AROUND_VEL_REVERSE_MARGIN);
                    movingAroundRandomVelY_ = -14.285714f;
                }
            }
        }
        balloonState.setFloatPosX(balloonState.getFloatPosX() + movingAroundRandomVelX_ * frameLengthSec);
        balloonState.setFloatPosY(balloonState.getFloatPosY() + movingAroundRandomVelY_ * frameLengthSec);
    }
}
