package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class AirAssistStateAudi extends AirAssistStateTactics {
	public AirAssistStateAudi(int elapsedFrameTimesNum,
             				  int elapsedClockTimesNum) {
		super(elapsedFrameTimesNum, elapsedClockTimesNum);
		numAudiCreated_ = 0;
		numEvacHeliCreated_ = 0;
	}

    // for implementatino of Serializable etc.
    private static final long serialVersionUID = 1L;

    /**
     * The mission state goes first as an object, then two ints; readObject reads back in the same
     * order.
     */
    private void writeObject(ObjectOutputStream stream)
            throws IOException {
      stream.writeObject(missionState_);
      stream.writeInt(numAudiCreated_);
      stream.writeInt(numEvacHeliCreated_);
      Logger.logInfo("  AirAssistStateAudi, writeObject");
    }

    private void readObject(ObjectInputStream stream)
		 throws OptionalDataException, ClassNotFoundException, IOException {

      missionState_ = (MissionState) stream.readObject();
      numAudiCreated_ = stream.readInt();
      numEvacHeliCreated_ = stream.readInt();
      Logger.logInfo("  AirAssistStateAudi, readObject");
    }

    /**
     * Serialized enums are stored by constant name, so renaming a constant breaks saved states,
     * while reordering does not.
     */
    public enum MissionState {
      INITIAL,
      AUDI_SPAWN_WARNING_A,
      AUDI_SPAWN_WARNING_B,
      AUDI_MOVING, // audi is actually moving
      AUDI_WAITING,

      TRANSPORT_HELI_APPROACH, // transport heli coming for audi
      TRANSPORT_HELI_LOADING, // transport heli loading audi
      TRANSPORT_HELI_DEPART, // transport heli moving out
    }

    // how many audi have been created so far
    public int numAudiCreated_ = 0;
    public int numEvacHeliCreated_ = 0;

    // current stage of the mission
    public MissionState missionState_ = MissionState.INITIAL;

}
