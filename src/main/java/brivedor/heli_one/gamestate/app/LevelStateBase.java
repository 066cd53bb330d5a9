/*
 * Holds the state every level shares: elapsed frame and clock time trackers, whether the level is
 * running, shot and hit counters, two flags for advanced behaviour, and transient result, fade and
 * music state. Subclasses add mission counters, and Java serialization calls this class's
 * writeObject and readObject before theirs. The constructor and readObject both finish with
 * initLevelStateBase, so a new or loaded level starts with fade IDLE, result UNKNOWN and music
 * NONE.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.util.ElapsedClockTimes;
import brivedor.util.ElapsedFrameTimes;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class  LevelStateBase implements Serializable {

    /**
     * levelRunningState_ starts at RUNNING and is the only one of these enums saved in the stream.
     */
    public enum LevelRunningState {
        RUNNING,
        ENDED
    }
    
    /**
     * Not serialized; readObject resets gameResult_ to UNKNOWN.
     */
    public enum GameResult {
        UNKNOWN,
        VICTORY,
        FAILURE,
    }
    
    /**
     * This enum is used to keep track of the process of fading in/out
     * brightness when the game starts and ends.
     */
    public enum GameFadeInOutState {
        IDLE,
        FADE_IN_BRIGHTNESS,
        FADE_OUT_BRIGHTNESS,
        FADE_OUT_COMPLETE, // fade out the screen before showing summary dialog
        SHOW_SUMMARY_DIALOG,
    }
    
    /**
     * This enum is used to keep track of the game's music playback state.
     */
    public enum MusicPlayState {
        NONE,
        START_PLAY,
        PAUSED,
    }
    
    /**
     * The two arguments go straight to the ElapsedFrameTimes and ElapsedClockTimes constructors.
     * Counters start at zero and both flags start false.
     */
    public LevelStateBase(int maxNumOfElapsedFrameTimes, int maxNumOfElapsedMsecsInSec) {
        elapsedFrameTimes_ = new ElapsedFrameTimes(maxNumOfElapsedFrameTimes);
        elapsedClockTimes_ = new ElapsedClockTimes(maxNumOfElapsedMsecsInSec);
        
        numBulletsFired_ = 0;
        numMissilesFired_ = 0;
        numBulletsHit_ = 0;
        numMissilesHit_ = 0;
        finalLevel_ = false;
        allowAdvancedReinforce_ = false;
    
        initLevelStateBase();
    }
    
    private void initLevelStateBase() {
        gameFadeInOutState_ = GameFadeInOutState.IDLE;
        gameResult_ = GameResult.UNKNOWN;
        soundPlayState_ = MusicPlayState.NONE;
    }

    private static final long serialVersionUID = 1L;
    
    public ElapsedFrameTimes elapsedFrameTimes_;
    public ElapsedClockTimes elapsedClockTimes_;
    
    public LevelRunningState levelRunningState_ = LevelRunningState.RUNNING;
    
    public int numBulletsFired_;
    public int numMissilesFired_;
    public int numBulletsHit_;
    public int numMissilesHit_;

    // State to control advanced functionality
    public boolean finalLevel_;
    public boolean allowAdvancedReinforce_;
    
    /**
     * Not written by writeObject, so it is null after a load.
     */
    public String lastTutorialMsg_;
    
    public MusicPlayState soundPlayState_;

    public GameResult gameResult_;
    // Fading in brightness when game starts, fading out
    // brightness when game completes
    public GameFadeInOutState gameFadeInOutState_;
    /**
     * gameFadeInOutDurationSec_ and gameFadeInOutPercent_ are neither set by the constructor nor
     * saved, so they read 0 on both a new and a loaded object.
     */
    public float gameFadeInOutDurationSec_;
    public float gameFadeInOutPercent_;  // current state

    /**
     * Writes the fields one by one without defaultWriteObject, so readObject must read them in
     * exactly this order: three objects, then four ints, then two booleans. The enum constant is
     * serialized by name.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(elapsedFrameTimes_);
        out.writeObject(elapsedClockTimes_);
        out.writeObject(levelRunningState_);
        
        out.writeInt(numBulletsFired_);
        out.writeInt(numMissilesFired_);
        out.writeInt(numBulletsHit_);
        out.writeInt(numMissilesHit_);
        
        out.writeBoolean(finalLevel_);
        out.writeBoolean(allowAdvancedReinforce_);

        Logger.logInfo("  LevelStateBase, writeObject, levelRunningState_: " + levelRunningState_);
        
    }
    
    private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException {
        elapsedFrameTimes_ = (ElapsedFrameTimes) in.readObject();
        elapsedClockTimes_ = (ElapsedClockTimes) in.readObject();
        levelRunningState_ = (LevelRunningState) in.readObject();
        
        numBulletsFired_ = in.readInt();
        numMissilesFired_ = in.readInt();
        numBulletsHit_ = in.readInt();
        numMissilesHit_ = in.readInt();
        
        finalLevel_ = in.readBoolean();
        allowAdvancedReinforce_ = in.readBoolean();

        // Transient fade, result and music state are reset rather than restored
        initLevelStateBase();
        
        Logger.logInfo("  LevelStateBase, readObject, levelRunningState_: " + levelRunningState_ + " finalLevel_: " + finalLevel_);
    }
}
