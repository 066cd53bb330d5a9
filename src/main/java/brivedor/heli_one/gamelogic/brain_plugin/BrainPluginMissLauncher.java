/*
 * Runs each launcher through scanning, launch and reload. In SCAN_AND_FIRE it looks every 0.2 s
 * for the closest matching target, records it in unitState.radarInfo_ and aims pitchRadian_ at it.
 * If targets keep being found until frameElapsedTime_ passes scanAndLaunchTimeInterval_, it
 * launches a missile through gameState.missileStates_ and switches to RELOADING. Once reloadTime_
 * seconds have passed, the radar is reset and scanning starts again. The radarInfo_ scanning flag
 * is kept in step with state_ on each frame.
 */
package brivedor.heli_one.gamelogic.brain_plugin;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.MissileStates;
import brivedor.heli_one.gamestate.MissileStates.MissileInfo;
import brivedor.heli_one.gamestate.MissileStates.MissileType;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitCollisionUtil.UnitRelDirection;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.UnitStateBase.MovingType;
import brivedor.heli_one.gamestate.UnitStateBase.Race;
import brivedor.heli_one.gamestate.UnitStateBase.UnitDistanceInfo;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class BrainPluginMissLauncher extends BrainPluginBase implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String PLUGIN_NAME_PREFIX = "missLauncher_";
	/**
	 * Static and shared by all launchers; it is separate from the gun shooter's flag of the same
	 * name.
	 */
	public static boolean SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO = false;
	/**
	 * Fixed number of seconds between target scans and pitch updates; it is not serialized.
	 */
	private static final float updateMissPitchTimeInterval_ = 0.2f;
	
	private enum State {
		INACTIVE,
		RELOADING,
		SCAN_AND_FIRE
	}
	
	private State state_;

	/**
	 * Kept in radians and turned into degrees only when passed to addMissile.
	 */
	public double pitchRadian_;
	public UnitRelDirection launchDirection_;
	public Race ownerRace_;
	public Race targetRace_;
	public MovingType targetMovingType_;
	public int targetMinWeight_;
	public float scanAndLaunchTimeInterval_;
	public float reloadTime_;
	public int radarScanRangeX_;
	public int radarScanRangeY_;
	public float missileInitialPosRelX_;
	public float missileInitialPosRelY_;
	private MissileType missileType_;
	public float missileImpactFactor_; // for debugging purpose only
	
	/**
	 * Grows on every frame in any state and times both the launch delay and the reload; it is set
	 * to 0 on launch, at the end of reload and whenever a scan finds no target.
	 */
	private float frameElapsedTime_;
	private float updateMissPitchElapsedTime_;
	/**
	 * Incremented on each launch, but not serialized and set back to 0 by
	 * initBrainPluginMissLauncher.
	 */
	private int numMissLaunched_;
	
	public BrainPluginMissLauncher(MissileType missileType,
			UnitRelDirection launchDirection,
			Race ownerRace,
			Race targetRace, MovingType targetMovingType, int targetMinWeight,
			float scanAndLaunchTimeInterval, float reloadTime,
			int radarScanRangeX, int radarScanRangeY,
			float missileInitialPosRelX, float missileInitialPosRelY) {
		missileType_ = missileType;
		launchDirection_ = launchDirection;
		ownerRace_ = ownerRace;
		targetRace_ = targetRace;
		targetMovingType_ = targetMovingType;
		targetMinWeight_ = targetMinWeight;
		scanAndLaunchTimeInterval_ = scanAndLaunchTimeInterval;
		reloadTime_ = reloadTime;
		radarScanRangeX_ = radarScanRangeX;
		radarScanRangeY_ = radarScanRangeY;
		missileInitialPosRelX_ = missileInitialPosRelX;
		missileInitialPosRelY_ = missileInitialPosRelY;
		
		state_ = State.SCAN_AND_FIRE;
		initBrainPluginMissLauncher();
	}
	
	/**
	 * Called from the constructor and after readObject; it resets the pitch to the default for the
	 * facing and clears all timers and the launch count.
	 */
	private void initBrainPluginMissLauncher() {
		if (launchDirection_ == UnitRelDirection.LEFT) {
			pitchRadian_ = Math.toRadians(180);
		} else {
			pitchRadian_ = Math.toRadians(0);
		}
		
		frameElapsedTime_ = 0;
		updateMissPitchElapsedTime_ = 0;
		numMissLaunched_ = 0;
	}
		
	/**
	 * pitchRadian_, the timers and the launch count are not written; init rebuilds them after
	 * reading, so the order below must match readObject.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		Logger.logInfo("    BrainPluginGunShooter, writeObject "
				+ " targetRace_: " + targetRace_
				+ " missileImpactFactor_: " + missileImpactFactor_
				+ " mode:" + state_);

		oos.writeObject(missileType_);
		oos.writeObject(launchDirection_);
		oos.writeObject(ownerRace_);
		oos.writeObject(targetRace_);
		oos.writeObject(targetMovingType_);
		oos.writeInt(targetMinWeight_);
		oos.writeFloat(scanAndLaunchTimeInterval_);
		oos.writeFloat(reloadTime_);		
		oos.writeInt(radarScanRangeX_);
		oos.writeInt(radarScanRangeY_);
		oos.writeFloat(missileInitialPosRelX_);
		oos.writeFloat(missileInitialPosRelY_);
		oos.writeObject(state_);
	}
	
	private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException {
		missileType_ = (MissileType) ois.readObject();
		launchDirection_ = (UnitRelDirection) ois.readObject();
		ownerRace_ = (Race) ois.readObject();
		targetRace_ = (Race) ois.readObject();
		targetMovingType_ = (MovingType) ois.readObject();
		targetMinWeight_ = ois.readInt();
		scanAndLaunchTimeInterval_ = ois.readFloat();
		reloadTime_ = ois.readFloat();
		radarScanRangeX_ = ois.readInt();
		radarScanRangeY_ = ois.readInt();
		missileInitialPosRelX_ = ois.readFloat();
		missileInitialPosRelY_ = ois.readFloat();
		state_ = (State) ois.readObject();
		
		Logger.logInfo("    BrainPluginGunShooter, readObject "
				+ " targetRace_: " + targetRace_
				+ " missileImpactFactor_: " + missileImpactFactor_
				+ " mode:" + state_);

		// Timers restart, so a restored launcher in SCAN_AND_FIRE waits a full launch interval and
		// one in RELOADING waits a full reloadTime_.
		initBrainPluginMissLauncher();
	}
	
	@Override
	public String getPluginName() {
		return PLUGIN_NAME_PREFIX;
	}
	
	@Override
	public void onFrameUpdate(int timeMsec, UnitStateBase unitState, GameState gameState) {
		float timeSec = timeMsec / 1000f;
		
		if (SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO) {
			debugMsg_ = "md " + state_.ordinal();
		}
		
		// Added before the state check, so time passes the same way in every state.
		frameElapsedTime_ += timeSec;
		
		// Calls reset(false) only while isScanning_ is still true for an inactive plugin, and
		// calls reset(true) when scanning has stopped during SCAN_AND_FIRE.
		if (state_ == State.INACTIVE && unitState.radarInfo_.isScanning_) {
			unitState.radarInfo_.reset(false);
		} else if (state_ == State.SCAN_AND_FIRE) {
			if (!unitState.radarInfo_.isScanning_) {
				unitState.radarInfo_.reset(true);
			}
			updateMissPitchElapsedTime_ += timeSec;
			// With 16 ms frames, 12 frames give 0.192 and 13 frames give 0.208, so a scan runs
			// every 13th frame.
			if (updateMissPitchElapsedTime_ > updateMissPitchTimeInterval_) {
				updateMissPitchElapsedTime_ = 0;
				
				// now check if we can find any enemy and shoot it
				UnitDistanceInfo targetUnitDistInfo = UnitCollisionUtil.getClosestUnit(
						unitState, gameState,
						targetRace_, targetMovingType_, targetMinWeight_,
						radarScanRangeX_, radarScanRangeY_,
						launchDirection_, true);
				if (targetUnitDistInfo.isValid()) {
					// The target is published on the unit's radar info so that other code can read
					// it.
					unitState.radarInfo_.targetUnit_ = targetUnitDistInfo.otherUnit_;
					updateMissLauncherPitch(unitState, targetUnitDistInfo.otherUnit_);
					
					// A scan with no target sets frameElapsedTime_ to 0, so targets must keep
					// being found for the whole interval. With a 1.0 s interval and 16 ms frames,
					// the scan at frame 65 (1.04 s) is the first to launch.
					if (frameElapsedTime_ > scanAndLaunchTimeInterval_) {
						frameElapsedTime_ = 0;
						launchMissile(unitState, targetUnitDistInfo.otherUnit_, gameState);
						state_ = State.RELOADING;
						// The radar is reset to off here and back on when reloading ends.
						unitState.radarInfo_.reset(false);
						++ numMissLaunched_;
						if (SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO) {
							debugMsg_ += " launch! " + targetUnitDistInfo.otherUnit_.unitName_;
						}
					} else {
						if (SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO) {
							debugMsg_ += " pitch: " + Math.toDegrees(pitchRadian_);
						}
					}
				} else {
					if (SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO) {
						debugMsg_ += " target: <NONE> ";
					}
					// No target resets the launch delay and clears the radar target, so the next
					// target found starts a fresh wait.
					frameElapsedTime_ = 0;
					unitState.radarInfo_.targetUnit_ = null;
				}
			}
		} else if (state_ == State.RELOADING && frameElapsedTime_ > reloadTime_) {
			unitState.radarInfo_.reset(true);
			state_ = State.SCAN_AND_FIRE;
			frameElapsedTime_ = 0;
		}
	}
	
	/**
	 * Uses the same start point as launchMissile, with no ballistic offset, so the launch follows
	 * the line to the target's center.
	 */
	private void updateMissLauncherPitch(UnitStateBase thisUnit, UnitStateBase targetUnit) {
		float missilePosX = thisUnit.getFloatPosX() + missileInitialPosRelX_;
		float missilePosY = thisUnit.getFloatPosY() + missileInitialPosRelY_;		
		float dx = targetUnit.getCenterX() - missilePosX;
		float dy = targetUnit.getCenterY() - missilePosY;
		pitchRadian_ = Math.atan2(dy, dx);
	}
	
	private void launchMissile(UnitStateBase thisUnit, UnitStateBase targetUnit, GameState gameState) {
		float missileInitialPosX = thisUnit.getFloatPosX() + missileInitialPosRelX_;
		float missileInitialPosY = thisUnit.getFloatPosY() + missileInitialPosRelY_;
		
		// Starts at MissileStates.getMinInitialSpeed for the type and takes its pitch in degrees,
		// using the angle just set by updateMissLauncherPitch.
		MissileInfo missileInfo = gameState.missileStates_.addMissile(missileType_,
				missileInitialPosX, missileInitialPosY,
				MissileStates.getMinInitialSpeed(missileType_),
				(float) Math.toDegrees(pitchRadian_),
				ownerRace_, false);
		// Links the target unit to the missile just launched at it.
		targetUnit.radarTrackerAi_ = missileInfo;
	}
	
	@Override
	public void inactivatePlugin() {
		// On the next frame, onFrameUpdate stops the radar if it is still scanning; nothing in
		// this class leaves INACTIVE.
		state_ = State.INACTIVE;
	}
	
	/**
	 * True only between a launch and the end of reloadTime_.
	 */
	public boolean isReloading() {
		return state_ == State.RELOADING;
	}	
}
