/*
 * Keeps the save state of one escort level: the shared level state plus counts of transport and
 * enemy helicopters created, stored after the base fields because serialization handles the
 * superclass first.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class  AirCombatStateEscort extends LevelStateBase {
    
    public int numTransportHelisCreated_ = 0;
    public int numEnemyHelisCreated_ = 0;

    public AirCombatStateEscort(int maxNumOfElapsedFrameTimes, int maxNumOfElapsedMsecsInSec) {
        super(maxNumOfElapsedFrameTimes, maxNumOfElapsedMsecsInSec);
    }

    private static final long serialVersionUID = 1L;
    
    /**
     * The transport count comes first. readObject reads the two ints in this same order, so
     * swapping either side would exchange the two values on load.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(numTransportHelisCreated_);
        out.writeInt(numEnemyHelisCreated_);
        Logger.logInfo("  AirCombatState, writeObject runningState: " + levelRunningState_);
    }
    
    private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException {
        numTransportHelisCreated_ = in.readInt();
        numEnemyHelisCreated_ = in.readInt();
        Logger.logInfo("  readObject, readObject runningState: " + levelRunningState_);
    }
}
