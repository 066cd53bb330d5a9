/*
 * Drives an AudiState unit from the brain's own state_: while MOVING_FORWARD it advances at
 * moveForwardSpeed_ until past targetMovePos_, where it stops, or until near the world's end,
 * where it is removed. Once hit points reach zero it spawns a small explosion and a sound and runs
 * a torn-apart effect for about 0.5 s before removal. INACTIVE skips everything, the hit check
 * included.
 */
package brivedor.heli_one.gamelogic.brain;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.tutorial.AudiState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.AudiRenderer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

@SuppressWarnings("CanBeFinal")
public class AudiBrain extends BrainBase {
    public enum State {INACTIVE, STOPPED, MOVING_FORWARD, BLOWING_UP}
    private final static long serialVersionUID = 1L;

    private final static float BLOW_UP_100_PERCENT_TIME = 0.5f;

    public State state_;
    private int blowUpPercent_;

    public AudiBrain(AudiState audiState, State initialState) {
        super(0);
        state_ = initialState;
    }

    /**
     * Only state_ is written; blowUpPercent_ is not, so after readObject it is 0 and a blow-up in
     * progress restarts its effect from 0.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(state_);
    }

    private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException {
        state_ = (State) ois.readObject();
    }

    @Override
    public void onFrameUpdate(int frameLengthMsec, UnitStateBase unitStateBase, GameState gameState) {
        // Returning before super.onFrameUpdate and before the hit check means an inactive unit
        // never blows up.
        if (state_ == State.INACTIVE) {
            return;
        }

        super.onFrameUpdate(frameLengthMsec, unitStateBase, gameState);

        AudiState audiState = (AudiState) unitStateBase;

        float frameLengthSec = frameLengthMsec / 1000.0f;

        // Checked in STOPPED and MOVING_FORWARD alike, so a hit unit switches to BLOWING_UP and
        // the branch below starts the effect in the same frame.
        if (state_ != State.BLOWING_UP && audiState.hitPoint_ == 0) {
            // this enemy has been hit and will blow up
            state_ = State.BLOWING_UP;
            blowUpPercent_ = 0;
            gameState.xplosionStates_.addXplosion(audiState.getIntPosX(), audiState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_SMALL);
            gameState.soundStates_.playSound(SoundManager.SOUND_NAME.XPLOSION, 0, 0.5f, 1.7f);
        }
        if (state_ == State.STOPPED) {
        } else if (state_ == State.MOVING_FORWARD) {
            // Compares the integer position, so the unit stops on the first frame its truncated X
            // exceeds targetMovePos_.
            if (audiState.getIntPosX() > audiState.targetMovePos_) {
                state_ = State.STOPPED;
            } else {
                // Distance is speed in units per second times frame seconds, e.g. 50 at 20 ms
                // moves 1.0.
                float diffX = frameLengthSec * audiState.moveForwardSpeed_;
                audiState.setFloatPosX(audiState.getFloatPosX() + diffX);

                // Removed once within 10 of the world's end; nothing later in this call touches
                // the unit.
                if (audiState.getIntPosX() > gameState.worldState_.getWorldSize() - 10) {
                    gameState.removeUnit(audiState);
                }
            }
        } else if (state_ == State.BLOWING_UP) {
            if (blowUpPercent_ < 100) {
                // 200 percent per second: a 16 ms frame adds (int)3.2 = 3, so removal comes on the
                // 34th frame.
                blowUpPercent_ += (int) (100 / BLOW_UP_100_PERCENT_TIME * frameLengthSec);
                if (blowUpPercent_ >= 100) {
                    gameState.removeUnit(audiState);
                } else {
                    AudiRenderer audiRenderer = (AudiRenderer) audiState.getUnitRenderer(null);
                    if (audiRenderer != null && audiRenderer.entity_ != null) {
                        audiRenderer.entity_.applyEffect("tornApart", blowUpPercent_);
                    }
                }
            }
        }
    }

    @Override
    public void inactivateBrain(UnitStateBase unitState) {
        // State is set before the base call so the next onFrameUpdate returns at once.
        state_ = State.INACTIVE;
        super.inactivateBrain(unitState);
    }
}
