/*
 * Keeps the save state of one hunt level: the shared level state plus a count of enemy helicopters
 * created, stored after the base fields in the serialized stream.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class  AirCombatStateHunt extends LevelStateBase {
    
    public int numEnemyHelisCreated_ = 0;

    public AirCombatStateHunt(int maxNumOfElapsedFrameTimes, int maxNumOfElapsedMsecsInSec) {
        super(maxNumOfElapsedFrameTimes, maxNumOfElapsedMsecsInSec);
    }

    private static final long serialVersionUID = 1L;
    
    /**
     * Writes one int and no default field data, so readObject must read exactly one int back.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(numEnemyHelisCreated_);
        Logger.logInfo("  AirCombatState, writeObject runningState: " + levelRunningState_);
    }
    
    private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException {
        numEnemyHelisCreated_ = in.readInt();
        Logger.logInfo("  readObject, readObject runningState: " + levelRunningState_);
    }
}
