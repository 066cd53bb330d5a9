/*
 * Keeps the save state of one horde level: the shared level state plus counts of enemy airships
 * and helicopters created, appended after the base fields that LevelStateBase serializes first.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class  AirCombatStateHorde extends LevelStateBase {
    
    public int numEnemyAirshipsCreated_ = 0;
    public int numEnemyHelisCreated_ = 0;

    public AirCombatStateHorde(int maxNumOfElapsedFrameTimes, int maxNumOfElapsedMsecsInSec) {
        super(maxNumOfElapsedFrameTimes, maxNumOfElapsedMsecsInSec);
    }

    private static final long serialVersionUID = 1L;
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(numEnemyAirshipsCreated_);
        out.writeInt(numEnemyHelisCreated_);
        Logger.logInfo("  AirCombatStateHorde, writeObject runningState: " + levelRunningState_);
    }
    
    /**
     * Constructors and field initializers are skipped during deserialization, so both counts come
     * only from these reads, taken in the order writeObject used.
     */
    private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException {
        numEnemyAirshipsCreated_ = in.readInt();
        numEnemyHelisCreated_ = in.readInt();
        Logger.logInfo("  AirCombatStateHorde readObject, readObject runningState: " + levelRunningState_);
    }
}
