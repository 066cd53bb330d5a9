/*
 * Shared state for the tactics-driven air-assist missions. It holds timers for the unit-creation
 * checks, sized from the two enums, plus wait times, difficulty figures and unit totals.
 * writeObject and readObject save and restore all fourteen of these values in one fixed order, on
 * top of what AirAssistState serializes.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.util.ElapsedClockTimes;
import brivedor.util.ElapsedFrameTimes;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class AirAssistStateTactics extends AirAssistState {


	public AirAssistStateTactics(int elapsedFrameTimesNum,
			                     int elapsedClockTimesNum) {
		super(elapsedFrameTimesNum, elapsedClockTimesNum);

		// Runs after the field initializers, so a new tactics state starts with
		// increasingDifficultyPerMinuteGround_ at 100 instead of 0.
		increasingDifficultyPerMinuteGround_ = 100f;
	}

	/**
	 * One timer slot per constant: the tracker below is sized by values().length, so adding a
	 * constant adds a slot.
	 */
	public enum TacticsElapsedFrameTimes {
  	  CREATE_INITIAL_UNITS,
	  RANDOM_UNIT_CHECK_AND_CREATE_GROUN_UNIT,
	  RANDOM_UNIT_CHECK_AND_CREATE_HELI_UNIT,
	  RANDOM_UNIT_CHECK_AND_CREATE_AIRSHIP_UNIT,
	};

	public ElapsedFrameTimes tacticsElapsedFrameTimes_ = new ElapsedFrameTimes(TacticsElapsedFrameTimes.values().length);

    // for implementatino of Serializable
    private static final long serialVersionUID = 1L;

    /**
     * Sizes the clock-timer tracker in the same way; it currently has one slot.
     */
    public enum TacticsElapsedClockTimes {
  	  TIME_SINCE_LEVEL_STARTED
    };

    public ElapsedClockTimes tacticsElapsedClockTimes_ = new ElapsedClockTimes(TacticsElapsedClockTimes.values().length);

    private void writeObject(ObjectOutputStream stream)
            throws IOException {

      // This order is the stream format: readObject must read the same types in the same sequence,
      // and a new field has to be added to both methods at the same position.
      stream.writeObject(tacticsElapsedFrameTimes_);
      stream.writeObject(tacticsElapsedClockTimes_);
      stream.writeInt(waitTimeForCheckAndCreateGroundUnit_);
      stream.writeInt(waitTimeForCheckAndCreateGroundUnitMin_);
      stream.writeInt(waitTimeForCheckAndCreateGroundUnitMax_);
      stream.writeInt(totalNumGroundEnemyUnitsCreated_);
      stream.writeFloat(increasingDifficultyPerMinuteGround_);
      stream.writeFloat(maxDifficultyGround_);
      stream.writeInt(waitTimeForCheckAndCreateAttackHeli_);
      stream.writeInt(waitTimeForCheckAndCreateAttackHeliAvg_);
      stream.writeFloat(enemyHeliMoveMaxSpeedRatio_);
      stream.writeInt(waitTimeForCheckAndCreateAirship_);
      stream.writeInt(waitTimeForCheckAndCreateAirshipAvg_);
      stream.writeObject(initialUnitsDifficulty_);
      Logger.logInfo("  AirAssistStateTactics writeObject");
    }

    private void readObject(ObjectInputStream stream)
		 throws OptionalDataException, ClassNotFoundException, IOException {
      tacticsElapsedFrameTimes_ = (ElapsedFrameTimes) stream.readObject();
      tacticsElapsedClockTimes_ = (ElapsedClockTimes) stream.readObject();
      waitTimeForCheckAndCreateGroundUnit_ = stream.readInt();
      waitTimeForCheckAndCreateGroundUnitMin_ = stream.readInt();
      waitTimeForCheckAndCreateGroundUnitMax_ = stream.readInt();
      totalNumGroundEnemyUnitsCreated_ = stream.readInt();
      increasingDifficultyPerMinuteGround_ = stream.readFloat();
      maxDifficultyGround_ = stream.readFloat();
      waitTimeForCheckAndCreateAttackHeli_ = stream.readInt();
      waitTimeForCheckAndCreateAttackHeliAvg_ = stream.readInt();
      enemyHeliMoveMaxSpeedRatio_ = stream.readFloat();
      waitTimeForCheckAndCreateAirship_ = stream.readInt();
      waitTimeForCheckAndCreateAirshipAvg_ = stream.readInt();
      // The difficulty is read back as an object and cast, so the stream must hold a
      // LevelConfigMenu.LevelDifficulty at this point.
      initialUnitsDifficulty_ = (LevelConfigMenu.LevelDifficulty) stream.readObject();
      Logger.logInfo("  AirAssistStateTactics readObject");
    }

    // time counters
    public int waitTimeForCheckAndCreateGroundUnit_ = 0;
    /**
     * Fields without initializers start at 0 or null until they are set or restored by readObject.
     */
    public int waitTimeForCheckAndCreateGroundUnitMin_;
    public int waitTimeForCheckAndCreateGroundUnitMax_;
    public int totalNumGroundEnemyUnitsCreated_ = 0;
    public float increasingDifficultyPerMinuteGround_ = 0f;
    public float maxDifficultyGround_;
    public int waitTimeForCheckAndCreateAttackHeli_;
    public int waitTimeForCheckAndCreateAttackHeliAvg_;
    public float enemyHeliMoveMaxSpeedRatio_;
    public int waitTimeForCheckAndCreateAirship_;
    public int waitTimeForCheckAndCreateAirshipAvg_;
    public LevelConfigMenu.LevelDifficulty initialUnitsDifficulty_;
}
