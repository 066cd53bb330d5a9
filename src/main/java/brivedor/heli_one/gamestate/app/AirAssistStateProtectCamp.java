/*
 * Protect-camp mission state that adds one counter of seconds since the mission started, written
 * and read as a single int by its own writeObject and readObject.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class AirAssistStateProtectCamp extends AirAssistStateTactics {
	public AirAssistStateProtectCamp(int elapsedFrameTimesNum,
            				         int elapsedClockTimesNum) {
		super(elapsedFrameTimesNum, elapsedClockTimesNum);
	}

    // for implementatino of Serializable etc.
    private static final long serialVersionUID = 1L;

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
      // Only this class's field is written here; the other classes in the hierarchy serialize
      // their own.
      stream.writeInt(protectElapsedSec_);
      Logger.logInfo("  AirAssistProtectCamp, writeObject");
    }

    private void readObject(ObjectInputStream stream)
		 throws OptionalDataException, ClassNotFoundException, IOException {
      protectElapsedSec_ = stream.readInt();
      Logger.logInfo("  AirAssistProtectCamp, readObject");
    }

    // how many seconds has gone since mission started
    public int protectElapsedSec_ = 0;

}
