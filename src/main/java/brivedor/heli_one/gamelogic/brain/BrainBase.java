/*
 * Runs the per-frame work that unit brains share. It advances a set of elapsed-time slots, keeps
 * the countdown that shows a unit's hit points on screen, counts down a timed linear move, and
 * then passes the frame to an optional plugin. Subclasses call onFrameUpdate either before or
 * after their own logic. They route unit destruction through inactivateBrain, which marks the
 * brain INACTIVE and switches off the plugin. Serialization is hand-written and covers only the
 * running state, the time slots and the plugin.
 */
package brivedor.heli_one.gamelogic.brain;

import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginBase;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.util.ElapsedFrameTimes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class BrainBase implements Serializable {

    private static final float HIT_POINT_RENDER_TIME_LEN = 3.0f;
    protected static final int WORLD_MARGIN_RIGHT_TO_REMOVE_UNIT = 10;
    private static final long serialVersionUID = 1L;

    public enum BrainRunningState {
        RUNNING,
        INACTIVE // brain is in this state when the related unit is destroyed.
    }
    public BrainRunningState brainRunningState_;

    protected ElapsedFrameTimes elapsedFrameTimes_;
    /**
     * Seconds left in the current hit point display window, where 0 means no window is running.
     * writeObject does not write it, so a brain that has been read back starts at 0 and opens a
     * fresh window.
     */
    private float hitPointRenderElapsedTime_ = 0.0f;
    public BrainPluginBase plugin_ = null;

    public BrainBase(int elapsedFrameTimesNum) {
        elapsedFrameTimes_ = new ElapsedFrameTimes(elapsedFrameTimesNum);
        brainRunningState_ = BrainRunningState.RUNNING;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(brainRunningState_);
        oos.writeObject(elapsedFrameTimes_);
        oos.writeObject(plugin_);
    }

    private void readObject(ObjectInputStream ois)
            throws OptionalDataException, ClassNotFoundException, IOException{
        // Reads in the same order that writeObject wrote, so changing one order without the other
        // breaks saved data.
        brainRunningState_ = (BrainRunningState)ois.readObject();
        elapsedFrameTimes_ = (ElapsedFrameTimes)ois.readObject();
        plugin_ = (BrainPluginBase)ois.readObject();
    }

    public boolean shouldSerializeMoveLinearToInfo() {
        return false;
    }

    /**
     * A timeToShow_ of Float.MAX_VALUE is never counted down, so it means no time limit. A
     * positive value falls by the frame time and is clamped to 0; for example, 0.01 s with a 16 ms
     * frame becomes 0.
     */
    public void onFrameUpdate(int timeElapsedMsec,
            UnitStateBase unitStateBase, GameState gameState)
    {
        final float smallFloat = 0.0f;
        final float timeElapsed = timeElapsedMsec / 1000.0f;

        elapsedFrameTimes_.onFrameUpdate(timeElapsedMsec);

        if (unitStateBase.renderHitPoint_)
        {
            // A new 3 second window starts only from 0, so setting renderHitPoint_ again during a
            // window does not extend it. With 16 ms frames the flag is cleared after about 188
            // frames (3.0 / 0.016 = 187.5).
            if (hitPointRenderElapsedTime_ == 0.0f)
            {
                hitPointRenderElapsedTime_ = HIT_POINT_RENDER_TIME_LEN;
            }

            hitPointRenderElapsedTime_ -= timeElapsed;
            if (hitPointRenderElapsedTime_ <= smallFloat)
            {
                hitPointRenderElapsedTime_ = smallFloat;
                unitStateBase.renderHitPoint_ = false;
            }
        }

        // MOVE_LINEAR_TO
        if (unitStateBase.moveLinearToInfo_.isValid_ &&
            unitStateBase.moveLinearToInfo_.timeToShow_ > 0 &&
            unitStateBase.moveLinearToInfo_.timeToShow_ != Float.MAX_VALUE)
        {
            // valid until the specified time.
            unitStateBase.moveLinearToInfo_.timeToShow_ =
                    (unitStateBase.moveLinearToInfo_.timeToShow_ > timeElapsed) ?
                            (unitStateBase.moveLinearToInfo_.timeToShow_ - timeElapsed) : smallFloat;
        }

        // The plugin runs last, after the base timers have been updated for this frame.
        if (plugin_ != null)
        {
            plugin_.onFrameUpdate(timeElapsedMsec, unitStateBase, gameState);
        }
    }

    /**
     * The subclass overrides set their own unit or brain state first and then call this.
     */
    public void inactivateBrain(UnitStateBase unitStateBase) {
        brainRunningState_ = BrainRunningState.INACTIVE;
        if (plugin_ != null)
        {
            plugin_.inactivatePlugin();
        }
    }
}
