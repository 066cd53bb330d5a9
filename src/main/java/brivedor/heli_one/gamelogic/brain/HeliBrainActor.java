package brivedor.heli_one.gamelogic.brain;

import brivedor.heli_one.Config;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.unit.HeliRenderer;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

/**
 * A helper class specifying actions a heli should take by deriving info
 * such as user input, heliport status, enemy positions, etc.
 *
 */
public class HeliBrainActor extends HeliBrainBase {
    /** Move vertical signal above which user is considered to request to take off. */
    private static final float MIN_MOVE_VERT_SIGNAL_TO_TAKEOFF = 0.5f;

    // Static constant numbers.
    private static final long serialVersionUID = 1;

    /**
     * Default constructor.
     */
    public HeliBrainActor() { super(0); initHeliBrain(); }

    /**
     * Writes this object to a stream (i.e., serializes it).
     * This function only logs.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // No fields are written, so the serialized form carries nothing of this class. readObject
        // rebuilds state instead.
        Logger.logInfo("    HeliBrainActor writeObject, blowUpPercent_: " + brainBaseState_.blowUpPercent_);
    }

    /**
     * Reads the contents of this object from a stream (i.e., deserializes it).
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, java.io.IOException, OptionalDataException {
        // Rather than reading fields, state is re-initialized, so move commands and signals
        // restart from their initial values.
        initHeliBrain();
    }

    @Override
    protected void initHeliBrain() {
        super.initHeliBrain();
    }

    @Override
    public void resetHeliBrain() {
        Logger.logInfo("HeliBrainActor resetHeliBrain");

        super.resetHeliBrain();
    }

    /**
     * Called when user starts moving horizontally.
     * Start moving in specified direction and abort moving to specified target point if any.
     */
    public void userInputMoveHorzStart(float signalNorm, float signalNormUnbounded, HeliState heliState) {
        // Move starts are ignored while landing, turning around or blowing up.
        if(acceptingUserInputMove(heliState)) {
            // A zero signal clears the horizontal command, as in the vertical case. The
            // signal is doubled and made positive, so -0.3 gives moveLeftStart(0.6).
            if (signalNorm < 0) {
                moveLeftStart(signalNorm * -2);
                moveHorzSignalUnbounded_ = signalNormUnbounded;
            } else if (signalNorm > 0) {
                moveRightStart(signalNorm * 2);
                moveHorzSignalUnbounded_ = signalNormUnbounded;
            } else
                moveHorzCommand_ = CommandMove.MOVE_NONE;

            // Abort moving to specified point.
            if (heliState.moveLinearToInfo_.isValid_)
                heliState.moveLinearToInfo_.isValid_ = false;
        }
    }

    /**
     * Called when user starts moving vertically.
     * Start moving in specified direction and abort moving to specified target point if any.
     */
    public void userInputMoveVertStart(float signalNorm, float signalNormUnbounded, HeliState heliState) {
        // Same mode gate as the horizontal start.
        if(acceptingUserInputMove(heliState)) {
            // Negative is up and positive is down. Zero explicitly clears the vertical command.
            if (signalNorm < 0) {
                moveUpStart(signalNorm * -2);
                moveVertSignalUnbounded_ = signalNormUnbounded;
            } else if (signalNorm > 0) {
                moveDownStart(signalNorm * 2);
                moveVertSignalUnbounded_ = signalNormUnbounded;
            } else
                moveVertCommand_ = CommandMove.MOVE_NONE;

            // Abort moving to specified point.
            if (heliState.moveLinearToInfo_.isValid_)
                heliState.moveLinearToInfo_.isValid_ = false;
        }
    }

    /** Called when user stops moving. */
    public void userInputMoveEnd() {
        // Both axes are cleared regardless of control mode.
        if(moveHorzCommand_ != CommandMove.MOVE_NONE) {
            moveHorzCommand_ = CommandMove.MOVE_NONE;
        }
        if(moveVertCommand_ != CommandMove.MOVE_NONE) {
            moveVertCommand_ = CommandMove.MOVE_NONE;
        }
    }

    /**
     * Called when user presses the turn button.
     */
    public void userInputTurn() {
        // This only sets a flag and is not gated by control mode.
        userPressedTurnButton_ = true;
    }

    /**
     * Called when user taps a point in the canvas.
     * This will make heli move to specified point.
     */
    public void userInputMoveToPoint(int posX, int posY, HeliState heliState) {
        // This is not gated by control mode. In LANDED_ON_HELIPORT, a valid target switches the
        // mode to USER_OR_AI on the next frame.
        heliState.moveLinearToInfo_.isValid_ = true;
        heliState.moveLinearToInfo_.posX_ = posX;
        heliState.moveLinearToInfo_.posY_ = posY;
        heliState.moveLinearToInfo_.allowTurnAround_ = true;
        heliState.moveLinearToInfo_.maxSpeedRatio_ = 1.0f;

        // Keep the heli above the bottom-most edge position.
        int heliHeight = heliState.getAabbHeight();
        // Y grows downward here. With height 12, a tapped Y of 95 is clamped to 88 so the heli's
        // bottom stays at or above 100.
        int bottom = 100;
        if(heliState.moveLinearToInfo_.posY_ > bottom-heliHeight)
            heliState.moveLinearToInfo_.posY_ = bottom-heliHeight;

        // The target marker has no timeout.
        heliState.moveLinearToInfo_.timeToShow_ = Float.MAX_VALUE;
    }

    @Override
    public void inactivateBrain(UnitStateBase unitState) {
        HeliState heliState = (HeliState)unitState;

        // Movement and firing stop before the base inactivates the brain.
        heliState.stopAllMoveAndFire();

        super.inactivateBrain(unitState);
    }

    /**
     * Function that should be called periodically to update
     * heli related states.
     * Generate and execute proper command depending on current mode.
     *
     * @param frameLengthMsec elapsed time in millisecond since the last frame
     * @param unitState heli's state
     * @param gameState game's state
     */
    @Override
    public void onFrameUpdate(int frameLengthMsec, UnitStateBase unitState, GameState gameState) {
        HeliState heliState = (HeliState)unitState;

        // Do nothing if there is no valid renderer yet.
        if(heliState.getUnitClass() != HeliState.UnitClass.INVALID) {
            HeliRenderer heliRenderer = (HeliRenderer)heliState.getUnitRenderer(null);
            if(heliRenderer != null) {
                float frameLengthSec = (float)frameLengthMsec/1000;

                // Check collision using AABB when auto collision prevention is on.
                if(Config.getSingleton().getOptionsItemBoolean("auto_coll_prevention"))
                    checkCollUsingAabb(heliState, gameState, frameLengthSec);

                super.onFrameUpdate(frameLengthMsec, unitState, gameState, HeliBrainBase.RadarTrackType.HELI_ACTOR);

                // Do appropriate thing depending on current control mode.
                if(heliState.controlMode_ == HeliState.ControlMode.USER_OR_AI) {
                    // Let this frame update through super's onFrameUpdate, and do nothing more.
                }
                else if(heliState.controlMode_ == HeliState.ControlMode.LANDING_TO_HELIPORT) {
                    // Without a cached heliporter, a landing heli gets no landing movement this
                    // frame.
                    if(gameState.heliporterStateCache_ != null) {
                        HeliporterBrain heliporterBrain = (HeliporterBrain)gameState.heliporterStateCache_.getBrain();
                        // Clear moveHorzCommand_/moveVertCommand_ to prevent unrelated move during auto landing.
                        moveHorzCommand_ = CommandMove.MOVE_NONE;
                        moveVertCommand_ = CommandMove.MOVE_NONE;
                        heliporterBrain.generateAutoLandingCmd(heliState, gameState.heliporterStateCache_, this);

                        frameUpdateCmdHorzPos(heliState, frameLengthSec, gameState);
                        frameUpdateUserCmdVertPos(heliState, frameLengthSec);
                    }
                }
                else if(heliState.controlMode_ == HeliState.ControlMode.LANDED_ON_HELIPORT) {
                    // Take off if user touches up button enough.
                    if(moveVertCommand_ == CommandMove.MOVE_UP && moveVertSignal_ > MIN_MOVE_VERT_SIGNAL_TO_TAKEOFF) {
                        frameUpdateUserCmdVertPos(heliState, frameLengthSec);
                    }

                    // Moving to a user specified point ends the landed mode.
                    if(heliState.moveLinearToInfo_.isValid_) {
                        heliState.controlMode_ = HeliState.ControlMode.USER_OR_AI;
                    }
                }
                else if(heliState.controlMode_ == HeliState.ControlMode.TAKING_OFF_FROM_HELIPORT) {
                    // Follow the user's move commands unless moving down.
                    if(moveVertCommand_ != CommandMove.MOVE_DOWN) {
                        frameUpdateCmdHorzPos(heliState, frameLengthSec, gameState);
                        frameUpdateUserCmdVertPos(heliState, frameLengthSec);
                    }
                }
                else if(heliState.controlMode_ == HeliState.ControlMode.TURNING_AROUND) {
                    // Nothing to do since everything is handled by base's onFrameUpdate.
                }
                else if(heliState.controlMode_ == HeliState.ControlMode.BLOWING_UP) {
                    // Nothing to do since everything is handled by base's onFrameUpdate.
                }
            }
        }
    }

    @Override
    protected void onFireBullet(GameState gameState) {
        // Counts shots for the current level, so only this class's fires are counted there.
        ++gameState.currentLevelState_.numBulletsFired_;
    }

    @Override
    protected void onFireMissile(GameState gameState) {
        ++gameState.currentLevelState_.numMissilesFired_;
    }

    // Getters.

    /** Get horizontal move command. */
    public final CommandMove getMoveHorzCommand() { return moveHorzCommand_; }
    /** Get horizontal move signal. */
    public float getMoveHorzSignal() { return moveHorzSignal_; }
    /** Get vertical move command. */
    public final CommandMove getMoveVertCommand() { return moveVertCommand_; }
    /** Get vertical move signal. */
    public float getMoveVertSignal() { return moveVertSignal_; }

    // Helper functions.

    /** Get whether we are currently accepting user input related to move by control mode.
     *  @param heliState current heli state
     *  @return whether we are accepting user input related to move
     */
    private boolean acceptingUserInputMove(HeliState heliState) {

        // Only these three modes follow user move input.
        boolean acceptingUserInput = true;
        switch (heliState.controlMode_) {
            case USER_OR_AI:
            case LANDED_ON_HELIPORT:
            case TAKING_OFF_FROM_HELIPORT:
                // Follow user input in these modes.
                break;
            default:
                acceptingUserInput = false;
                break;
        }

        return acceptingUserInput;
    }
}
