/*
 * Scans at a fixed interval for the nearest unit that matches the target race, moving type and
 * minimum weight inside a radar box in the shooting direction, and fires a bullet at that unit's
 * center. onFrameUpdate adds up frame time, and once the total passes the interval it resets the
 * timer and asks UnitCollisionUtil.getClosestUnit for a target. A valid target goes to fireBullet,
 * which sets pitchRadian_ and adds a bullet to gameState.bulletStates_. Nothing in this class
 * takes state_ back to SCAN_AND_FIRE after inactivatePlugin.
 */
package brivedor.heli_one.gamelogic.brain_plugin;

import brivedor.heli_one.gamestate.BulletStates.BulletType;
import brivedor.heli_one.gamestate.GameState;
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

public class BrainPluginGunShooter extends BrainPluginBase implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String PLUGIN_NAME_PREFIX = "gunShooter_";
	/**
	 * Static and mutable, so it switches debug output for every gun shooter at once; when on,
	 * debugMsg_ is rebuilt on each frame.
	 */
	public static boolean SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO = false;
	private enum State {
		INACTIVE,
		SCAN_AND_FIRE
	}
	
	private State state_;

	/**
	 * Angle in radians of the last shot, from atan2; it starts at 180 degrees when
	 * shootingDirection_ is LEFT and at 0 otherwise.
	 */
	public double pitchRadian_;
	public UnitRelDirection shootingDirection_;
	public Race targetRace_;
	public MovingType targetMovingType_;
	public int targetMinWeight_;
	/**
	 * Seconds between scans, compared against elapsed time taken as timeMsec / 1000.
	 */
	public float scanAndFireTimeInterval_;
	public int radarScanRangeX_;
	public int radarScanRangeY_;
	/**
	 * Offsets added to the unit's float position to give the point where the bullet starts.
	 */
	public float bulletInitialPosRelX_;
	public float bulletInitialPosRelY_;
	public float bulletSpeed_;
	public BulletType bulletType_;
	public float bulletImpactFactor_; // for debugging purpose only
	
	/**
	 * Seconds since the last scan; set to 0 after each scan, at construction and after
	 * deserialization.
	 */
	private float scanAndFireElapsedTime_;	
	
	public BrainPluginGunShooter(UnitRelDirection shootingDirection, Race targetRace, MovingType targetMovingType, int targetMinWeight, float scanAndFireTimeInterval, int radarScanRangeX, int radarScanRangeY, float bulletInitialPosRelX, float bulletInitialPosRelY, float bulletSpeed, BulletType bulletType) {
		shootingDirection_ = shootingDirection;
		targetRace_ = targetRace;
		targetMovingType_ = targetMovingType;
		targetMinWeight_ = targetMinWeight;
		scanAndFireTimeInterval_ = scanAndFireTimeInterval;
		radarScanRangeX_ = radarScanRangeX;
		radarScanRangeY_ = radarScanRangeY;
		bulletInitialPosRelX_ = bulletInitialPosRelX;
		bulletInitialPosRelY_ = bulletInitialPosRelY;
		bulletSpeed_ = bulletSpeed;
		bulletType_ = bulletType;
		
		state_ = State.SCAN_AND_FIRE;
		initBrainPluginGunShooter();
	}
	
	/**
	 * Called from the constructor and at the end of readObject; it replaces any pitch that was
	 * read in with the default for shootingDirection_ and restarts the scan timer.
	 */
	private void initBrainPluginGunShooter() {
		if (shootingDirection_ == UnitRelDirection.LEFT) {
			pitchRadian_ = Math.toRadians(180);
		} else {
			pitchRadian_ = Math.toRadians(0);
		}
		scanAndFireElapsedTime_ = 0;
	}
		
	/**
	 * The field order here must match readObject exactly, because the stream holds no field names.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		Logger.logInfo("    BrainPluginGunShooter, writeObject "
				+ " targetRace_: " + targetRace_
				+ " bulletImpactFactor_: " + bulletImpactFactor_
				+ " mode:" + state_);
		
		oos.writeDouble(pitchRadian_);
		oos.writeObject(shootingDirection_);
		oos.writeObject(targetRace_);
		oos.writeObject(targetMovingType_);
		oos.writeInt(targetMinWeight_);
		oos.writeFloat(scanAndFireTimeInterval_);
		oos.writeInt(radarScanRangeX_);
		oos.writeInt(radarScanRangeY_);
		oos.writeFloat(bulletInitialPosRelX_);
		oos.writeFloat(bulletInitialPosRelY_);
		oos.writeFloat(bulletSpeed_);
		oos.writeObject(bulletType_);
		oos.writeFloat(bulletImpactFactor_);
		oos.writeObject(state_);
	}
	
	private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException {
		pitchRadian_ = ois.readDouble();
		shootingDirection_ = (UnitRelDirection) ois.readObject();
		targetRace_ = (Race) ois.readObject();
		targetMovingType_ = (MovingType) ois.readObject();
		targetMinWeight_ = ois.readInt();
		scanAndFireTimeInterval_ = ois.readFloat();
		radarScanRangeX_ = ois.readInt();
		radarScanRangeY_ = ois.readInt();
		bulletInitialPosRelX_ = ois.readFloat();
		bulletInitialPosRelY_ = ois.readFloat();
		bulletSpeed_ = ois.readFloat();
		bulletType_ = (BulletType) ois.readObject();
		bulletImpactFactor_ = ois.readFloat();
		state_ = (State) ois.readObject();
		
		Logger.logInfo("    BrainPluginGunShooter, readObject "
				+ " targetRace_: " + targetRace_
				+ " bulletImpactFactor_: " + bulletImpactFactor_
				+ " mode:" + state_);

		// Runs after the fields are restored, so the default pitch comes from the restored
		// shootingDirection_; the scan timer starts again from 0.
		initBrainPluginGunShooter();
	}
	
	@Override
	public String getPluginName() {
		return PLUGIN_NAME_PREFIX;
	}
	
	@Override
	public void onFrameUpdate(int timeMsec, UnitStateBase unitState, GameState gameState) {
		// For example, a 16 ms frame adds 0.016 s.
		float timeSec = timeMsec / 1000f;
		if (SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO) {
			debugMsg_ = "md " + state_.ordinal();
		}
		
		if (state_ == State.SCAN_AND_FIRE) {
			scanAndFireElapsedTime_ += timeSec;
			// Strict greater-than: with a 0.5 s interval and 16 ms frames, 31 frames give 0.496
			// and 32 frames give 0.512, so the scan runs on frame 32. The timer is set to 0 rather
			// than reduced by the interval, so the overshoot is dropped.
			if (scanAndFireElapsedTime_ > scanAndFireTimeInterval_) {
				scanAndFireElapsedTime_ = 0;
				
				// now check if we can find any enemy and shoot it
				UnitDistanceInfo targetUnitDistInfo = UnitCollisionUtil.getClosestUnit(
						unitState, gameState,
						targetRace_, targetMovingType_, targetMinWeight_,
						radarScanRangeX_, radarScanRangeY_,
						shootingDirection_, false);
				// An invalid result means no matching unit was found in range; the timer has
				// already been reset, so the next try waits a full interval.
				if (targetUnitDistInfo.isValid()) {
					fireBullet(unitState, targetUnitDistInfo.otherUnit_, gameState);
					if (SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO) {
						debugMsg_ += " tg " + targetUnitDistInfo.otherUnit_.unitName_;
					}
				} else {
					if (SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO) {
						debugMsg_ += " pt " + (int)Math.toDegrees(pitchRadian_) + "deg";
					}
				}
			}
		}
	}
	
	private void fireBullet(UnitStateBase thisUnit, UnitStateBase targetUnit, GameState gameState) {
		// The start point is the unit's float position plus the offsets; the aim point is the
		// target's center.
		float bulletInitialPosX = thisUnit.getFloatPosX() + bulletInitialPosRelX_;
		float bulletInitialPosY = thisUnit.getFloatPosY() + bulletInitialPosRelY_;		
		float dx = targetUnit.getCenterX() - bulletInitialPosX;
		float dy = targetUnit.getCenterY() - bulletInitialPosY;
		float ballisticAdjust = 0;
		boolean ballistic = false;
		// Only when shooter and target are both GROUND or BUILDING is the shot marked ballistic
		// and given an extra angle that grows with horizontal distance.
		if ((targetUnit.getMovingType() == MovingType.GROUND || targetUnit.getMovingType() == MovingType.BUILDING)
				&& (thisUnit.getMovingType() == MovingType.GROUND || thisUnit.getMovingType() == MovingType.BUILDING)) {
			ballistic = true;
			// Tiers by |dx|: above 200 gives 4°, above 150 gives 3°, above 100 gives 2.5°, above
			// 50 gives 2°, otherwise 1°. For example, dx = -120 gives 2.5°, which the step below
			// turns into -2.5°.
			if (Math.abs(dx) > 200) {
				ballisticAdjust = (float)Math.toRadians(4.0);
			} else if (Math.abs(dx) > 150) {
				ballisticAdjust = (float)Math.toRadians(3.0);
			} else if (Math.abs(dx) > 100) {
				ballisticAdjust = (float)Math.toRadians(2.5);
			} else if (Math.abs(dx) > 50) {
				ballisticAdjust = (float)Math.toRadians(2.0);
			} else {
				ballisticAdjust = (float)Math.toRadians(1.0);
			}
			
			// negate the ballisticAdjust if dx is negative
			if (ballisticAdjust > 0 && dx < 0) {
				ballisticAdjust *= -1;
			}
		}
		// For example, dx = 100 and dy = 0 with no ballistic offset give 0 rad; the stored value
		// is also shown in the debug text.
		pitchRadian_ = Math.atan2(dy, dx) + ballisticAdjust;

		// The bullet takes its direction in radians and carries the shooter's race.
		gameState.bulletStates_.addBullet(bulletType_,
				ballistic,
				bulletInitialPosX, bulletInitialPosY,
				(float) pitchRadian_, 0.0f, 0.0f,
				thisUnit.getRace(), false);
	}
	
	@Override
	public void inactivatePlugin() {
		// Only stops the scan branch in onFrameUpdate; nothing in this class sets the state back.
		state_ = State.INACTIVE;
	}
}
