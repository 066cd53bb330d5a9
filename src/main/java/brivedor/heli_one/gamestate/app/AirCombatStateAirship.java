/*
 * Keeps the save state of one airship level: the shared level state plus counts of enemy airships
 * and helicopters created so far. Java serialization calls the base class's writeObject and
 * readObject before these, so the two counts follow the base fields in the stream.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class  AirCombatStateAirship extends LevelStateBase {
    
    public int numEnemyAirshipsCreated_ = 0;
    public int numEnemyHelisCreated_ = 0;

    public AirCombatStateAirship(int maxNumOfElapsedFrameTimes, int maxNumOfElapsedMsecsInSec) {
        super(maxNumOfElapsedFrameTimes, maxNumOfElapsedMsecsInSec);
    }

    private static final long serialVersionUID = 1L;
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(numEnemyAirshipsCreated_);
        out.writeInt(numEnemyHelisCreated_);
        Logger.logInfo("  AirCombatStateAirship, writeObject runningState: " + levelRunningState_);
    }
    
    /**
     * Reads the counts in the order writeObject wrote them. Field initializers do not run on load,
     * so each field must be set here.
     */
    private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException {
        numEnemyAirshipsCreated_ = in.readInt();
        numEnemyHelisCreated_ = in.readInt();
        Logger.logInfo("  AirCombatStateAirship readObject, readObject runningState: " + levelRunningState_);
    }
}
