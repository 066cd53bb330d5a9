/*
 * Keeps the save state of one survive level: the shared level state, the seconds survived so far,
 * counts of allied helicopters, airships and enemy helicopters created, and the RandomSequence
 * held in randomSeqEnemyInitPos_. The custom writeObject and readObject store these after the base
 * fields, in a fixed order that both methods must share.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.Logger;
import brivedor.util.RandomSequence;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class  AirCombatStateSurvive extends LevelStateBase {
    
    public int numAssistHelisCreated_ = 0;    // Allies
    public int numAirshipsCreated_ = 0;
    public int numEnemyHelisCreated_ = 0;
    public int surviveElapsedSec_ = 0;
    public RandomSequence randomSeqEnemyInitPos_ = new RandomSequence();
    
    public AirCombatStateSurvive(int maxNumOfElapsedFrameTimes, int maxNumOfElapsedMsecsInSec) {
        super(maxNumOfElapsedFrameTimes, maxNumOfElapsedMsecsInSec);
    }

    private static final long serialVersionUID = 1L;
    
    /**
     * The elapsed seconds are written first, ahead of the counts and unlike the field order, and
     * readObject mirrors that sequence. The RandomSequence must be Serializable, or writeObject
     * throws NotSerializableException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(surviveElapsedSec_);
        out.writeInt(numAssistHelisCreated_);
        out.writeInt(numAirshipsCreated_);
        out.writeInt(numEnemyHelisCreated_);
        
        // Serialize more complex objects
        out.writeObject(randomSeqEnemyInitPos_);
        
        Logger.logInfo("  AirCombatStateSurvive, writeObject runningState: " + levelRunningState_);
    }
    
    /**
     * The RandomSequence comes back as a whole deserialized object. The field initializer does not
     * run on load, so this read is the only thing that sets the field.
     */
    private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException {
        surviveElapsedSec_ = in.readInt();
        numAssistHelisCreated_ = in.readInt();
        numAirshipsCreated_ = in.readInt();
        numEnemyHelisCreated_ = in.readInt();
        
        // Deserialize more complex objects
        randomSeqEnemyInitPos_ = (RandomSequence) in.readObject();
        
        Logger.logInfo("  AirCombatStateSurvive readObject, readObject runningState: " + levelRunningState_);
    }

}
