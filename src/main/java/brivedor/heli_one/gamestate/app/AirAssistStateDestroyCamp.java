/*
 * Destroy-camp mission state that, beyond the tactics state, keeps which camp-damage message has
 * been shown, and saves and restores that single value through its own writeObject and readObject.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class AirAssistStateDestroyCamp extends AirAssistStateTactics {
	public AirAssistStateDestroyCamp(int elapsedFrameTimesNum,
            				         int elapsedClockTimesNum) {
		super(elapsedFrameTimesNum, elapsedClockTimesNum);
	}

    // for implementatino of Serializable etc.
    private static final long serialVersionUID = 1L;

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
      stream.writeObject(enemyCampHitMessage_);
      Logger.logInfo("  AirAssistStateDestroyCamp, writeObject");
    }

    private void readObject(ObjectInputStream stream)
		 throws OptionalDataException, ClassNotFoundException, IOException {
      enemyCampHitMessage_ = (EnemyCampHitMessage) stream.readObject();
      Logger.logInfo("  AirAssistStateDestroyCamp, readObject");
    }

    /**
     * Stages of the camp-hit message, starting at SHOWN_NOTHING; the value is written as an
     * object, so the enum constant round-trips by name.
     */
    public enum EnemyCampHitMessage {
        SHOWN_NOTHING,
        SHOWN_90_PERCENT,
        SHOWN_50_PERCENT,
        SHOWN_10_PERCENT,
    }

    public EnemyCampHitMessage enemyCampHitMessage_ = EnemyCampHitMessage.SHOWN_NOTHING;
}
