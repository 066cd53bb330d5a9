/*
 * Level state that counts how many units of each kind have been created, on top of the base state
 * built from the two timer counts. Its private writeObject and readObject save and restore the
 * eight creation counters in one fixed order, and each subclass handles its own fields the same
 * way.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class AirAssistState extends LevelStateBase {
	public AirAssistState(int elapsedFrameTimesNum,
						  int elapsedClockTimesNum) {
		super(elapsedFrameTimesNum, elapsedClockTimesNum);
	}

    // for implementatino of Serializable etc.
    private static final long serialVersionUID = 1L;

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
      // Java serialization calls this method for this class's own fields only. readObject must
      // read the same ints in exactly this order, or values land in the wrong fields.
      stream.writeInt(numEnemyHeliCreated_);
      stream.writeInt(numEnemyAirshipsCreated_);
      stream.writeInt(numEnemyJeepCreated_);

      stream.writeInt(numEnemyLavCreated_);
      stream.writeInt(numEnemyMisstrkCreated_);
      stream.writeInt(numAiAssistHelisCreated_);
      stream.writeInt(numHumveesCreated_);
      stream.writeInt(numMobartCreated_);

     Logger.logInfo("  AirAssistState, writeObject runningState: " +
        		         levelRunningState_);
    }

    private void readObject(ObjectInputStream stream)
		 throws OptionalDataException, ClassNotFoundException, IOException {

        // Reads in the same order that writeObject writes.
        numEnemyHeliCreated_ = stream.readInt();
 	    numEnemyAirshipsCreated_ = stream.readInt();
        numEnemyJeepCreated_ = stream.readInt();

        numEnemyLavCreated_ = stream.readInt();
        numEnemyMisstrkCreated_ = stream.readInt();
        numAiAssistHelisCreated_ = stream.readInt();
        numHumveesCreated_ = stream.readInt();
        numMobartCreated_ = stream.readInt();

	    Logger.logInfo("  AirAssistState readObject, runningState: " +
    		         levelRunningState_);
    }

    // each level will have its own track enemy numbers
	public int numEnemyAirshipsCreated_;
    /**
     * Creation counters, serialized in the order writeObject lists them.
     */
    public int numEnemyHeliCreated_ = 0;
    public int numEnemyJeepCreated_ = 0;

    public int numEnemyLavCreated_ = 0;
    public int numEnemyMisstrkCreated_ = 0;
    public int numAiAssistHelisCreated_ = 0;
    public int numHumveesCreated_ = 0;
    public int numMobartCreated_ = 0;

    public int musicStreamId_;

}
