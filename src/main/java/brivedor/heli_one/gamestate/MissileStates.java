package brivedor.heli_one.gamestate;

import android.graphics.Color;

import brivedor.heli_one.gamestate.world.WorldState;
import brivedor.heli_one.renderer.MissileRenderer;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Holds the state for all the missiles.
 */
public class MissileStates implements Serializable {
	/**
	 * Every constant needs a case in getMinInitialSpeed and in the MissileInfo constructor, or
	 * both throw.
	 */
	public static enum MissileType { HELI_SMALL, HELI_MEDIUM, HELI_HIGH_TURN, ENEMY_SAM, ENEMY_AIRSHIP, HUMVEE };
	private static final long serialVersionUID = 1L;
	/** The max distance the missile can travel when it is propelled. */
	public static final int MAX_PROPEL_DIST = 500;
	/** Rotate rate (deg/sec) towards down once the missile's flight time is over. */
	private static final float FREE_FALL_ROTATE_RATE = 30f;
	/** Base number of frames between two smoke particles. */
	public static final int SMOKE_INTERVAL_FRAMES = 1;
	/** Baseline for performance improvement - create a new smoke only if the missile moves at least this much. */
	public static final float SMOKE_MIN_POS_DIFF = 2f;

	private class MissileInfos extends LinkedList<MissileInfo> {
		private static final long serialVersionUID = 1L;
	};
	/** The list of missiles. */
	private MissileInfos missileInfos_;

	/** Keep track of the last drawn smoke puff's position so we don't redundantly draw
	 * smoke puffs near the same position. */
	private float lastSmokePosX_;
	/**
	 * One last-puff position is shared by all missiles, so the spacing test compares against the
	 * most recent puff of any missile.
	 */
	private float lastSmokePosY_;

	/** Gives serial number to missiles, so that each missile can be tracked uniquely by its name. */
	private int missileSerialNum_;

	private MissileRenderer missileRenderer_;

	public static float getMinInitialSpeed(MissileType missileType) {
		switch (missileType) {
			case HUMVEE: return 1f;
			case ENEMY_AIRSHIP: return 5f;
			case HELI_SMALL: return 10f;
			case HELI_HIGH_TURN: return 15f;
			case HELI_MEDIUM: return 20f;
			case ENEMY_SAM: return 1f;
			default: throw new RuntimeException("unhandled type in getMinInitialSpeed, " + missileType);
		}
	}

	/**
	 * initMissileStates must run first: resetState clears the list that it creates.
	 */
	public MissileStates() {
		initMissileStates();
		resetState();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// In-flight missiles are not saved.
		Logger.logInfo("    MissileStates, DO NOT write " + missileInfos_.size() + " info (to do)");
	}

	/**
	 * writeObject writes nothing, so the list is rebuilt empty. The serial number is left at 0 and
	 * the renderer at null.
	 */
	private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException {
		initMissileStates();
	}

	private void initMissileStates() {
		missileInfos_ = new MissileInfos();
		lastSmokePosX_ = 0f;
		lastSmokePosY_ = 0f;
	}

	public void resetState() {
		missileInfos_.clear();
		missileSerialNum_ = 0;
	}

	/**
	 * Adds a new missile.
	 */
	public MissileInfo addMissile(MissileType missileType,
		float posX, float posY, float speed, float oriDeg, UnitStateBase.Race raceOwner, boolean firedByActor) {
		// Incremented before use, so the first missile after a reset is rocket_1.
		missileSerialNum_++;
		MissileInfo missileInfo = new MissileInfo(missileType, missileSerialNum_);
		missileInfo.posX_ = posX;
		missileInfo.posY_ = posY;
		// Equal positions make didMissileTravel false until the first update.
		missileInfo.lastPosX_ = posX;
		missileInfo.lastPosY_ = posY;
		missileInfo.speed_ = speed;
		missileInfo.oriDeg_ = oriDeg;
		missileInfo.raceOwner_ = raceOwner;
		missileInfo.consumed_ = false;
		missileInfo.firedByActor_ = firedByActor;
		missileInfos_.add(missileInfo);
		return missileInfo;
	}

	/**
	 * Updates the state by advancing the time by frameLengthSec. Take into account
	 * the performance level.
	 * @param frameLengthMsec tells how much time has passed since last frame.
	 */
	public void onFrameUpdate(int frameLengthMsec, WorldState worldState, GameState gameState) {
		// Update the states of the missiles.
		float frameLengthSec = (frameLengthMsec / 1000f);
		ListIterator<MissileInfo> iter = missileInfos_.listIterator();
		while (iter.hasNext()) {
			MissileInfo missileInfo = iter.next();

			// A consumed missile stays in the list until this check on the next update. It is
			// removed before it moves again.
			if (missileInfo.consumed_) {
				iter.remove();
				continue;
			}

			// Heading and speed are updated before the position, so this frame's move already uses
			// them.
			frameUpdateOriSpeed(missileInfo, frameLengthSec);

			boolean toRemove = frameUpdatePos(missileInfo, frameLengthSec, worldState);
			if (toRemove) {
				iter.remove();
				continue;
			}

			// Compute the difference from the last smoke puff's position.
			float lastSmokePosDiff = Math.abs(missileInfo.posX_ - lastSmokePosX_) +
				Math.abs(missileInfo.posY_ - lastSmokePosY_);

			// See if it's time to draw the next smoke/particle.
			missileInfo.smokeElapsedFrames_++;
			int smokeIntervalFrames = SMOKE_INTERVAL_FRAMES;
			int alpha;
			if (missileInfo.flightTime_ < missileInfo.maxFlightTime_) {
				alpha = 100;
			} else {
				alpha = 50;
				smokeIntervalFrames *= 2;
			}
			if (gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD) {
				smokeIntervalFrames *= 0;
			} else if (gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD) {
				smokeIntervalFrames *= 0;
			}
			int smokeColor;
			if (missileInfo.flightTime_ < missileInfo.maxFlightTime_) {
				smokeColor = Color.argb(alpha, 100, 100, 100);  // smoke
			} else {
				smokeColor = Color.argb(alpha, 100, 70, 50);  // fire
			}
			// A puff needs both enough elapsed frames and a move of more than SMOKE_MIN_POS_DIFF
			// in x plus y. For example, moving 1.5 in x and 1 in y gives 2.5, which is enough.
			if ((missileInfo.smokeElapsedFrames_ > smokeIntervalFrames) &&
				(lastSmokePosDiff > SMOKE_MIN_POS_DIFF)) {
				missileInfo.smokeElapsedFrames_ = 0;
				lastSmokePosX_ = missileInfo.posX_;
				lastSmokePosY_ = missileInfo.posY_;
				// Size 2x1 with no velocity, living 1 s and fading over its last 10%. It expands
				// to 3x size by the end (1 + 2).
				gameState.particleStates_.addParticle(
					ParticleStates.ParticleType.PRIMITIVE_OVAL,
					missileInfo.posX_, missileInfo.posY_, 2, 1, 0, 0,
					smokeColor, 1f, 0.1f, 2);
			}
		}
	}

	private void frameUpdateOriSpeed(MissileInfo missileInfo, float frameLengthSec) {
		boolean oriChanged = false;
		if (missileInfo.isTargetPosSet()) {
			// Compute desired orientation towards the target.
			float oriToTarget = (float) Math.toDegrees(Math.atan2(
					missileInfo.targetPosY_ - missileInfo.posY_,
					missileInfo.targetPosX_ - missileInfo.posX_));

			// Wraps the difference into -180..180 so the missile turns the short way, e.g. target
			// 170 and heading -170 give 340, which becomes -20.
			float oriDiff = oriToTarget - missileInfo.oriDeg_;
			if (oriDiff > 180) {
				oriDiff -= 360;
			}
			if (oriDiff < -180) {
				oriDiff += 360;
			}

			// Turn limit for this frame, e.g. 45 deg/sec over a 33 ms frame allows about 1.5
			// degrees.
			float oriDiffMax = missileInfo.oriRateDegPerSec_ * frameLengthSec;
			if (oriDiff > 0) {
				if (oriDiff < oriDiffMax) {
					// Snaps exactly onto the target heading when it is within reach, so there is
					// no overshoot. oriChanged stays false, so this frame counts as straight
					// flight and may accelerate.
					missileInfo.oriDeg_ = oriToTarget;
				} else {
					oriChanged = true;
					missileInfo.oriDeg_ += oriDiffMax;
				}
			} else if (oriDiff < 0) {
				if (oriDiff > -oriDiffMax) {
					missileInfo.oriDeg_ = oriToTarget;
				} else {
					oriChanged = true;
					missileInfo.oriDeg_ -= oriDiffMax;
				}
			}
		}  // if target pos is set.

		// Unclamped turning accelerates toward maxSpeedStraight_, e.g. accell_ 20 over 0.5 s adds
		// 10. A clamped turn decelerates, but never below maxSpeedRotate_.
		if (!oriChanged && (missileInfo.speed_ < missileInfo.maxSpeedStraight_)) {
			missileInfo.speed_ += (missileInfo.accell_ * frameLengthSec);
			missileInfo.speed_ = Math.min(missileInfo.maxSpeedStraight_, missileInfo.speed_);
		} else if (oriChanged && (missileInfo.speed_ > missileInfo.maxSpeedRotate_)) {
			// Decelerate while turning.
			missileInfo.speed_ -= (missileInfo.accell_ * frameLengthSec);
			missileInfo.speed_ = Math.max(missileInfo.maxSpeedRotate_, missileInfo.speed_);
		}

	}

	/** @return true if the missile has left the world bounds. */
	private boolean frameUpdatePos(MissileInfo missileInfo, float frameLengthSec, WorldState worldState) {
		missileInfo.lastPosX_ = missileInfo.posX_;
		missileInfo.lastPosY_ = missileInfo.posY_;

		// Zero degrees points along +x and 90 along +y, matching the atan2 used for steering.
		missileInfo.posX_ += (missileInfo.speed_ * frameLengthSec * Math.cos(
				Math.toRadians(missileInfo.oriDeg_)));
		missileInfo.posY_ += (missileInfo.speed_ * frameLengthSec * Math.sin(
				Math.toRadians(missileInfo.oriDeg_)));

		missileInfo.flightTime_ += frameLengthSec;
		// Past maxFlightTime_, headings within 80 degrees of +x turn clockwise and headings
		// between 100 and 260 turn counter-clockwise, both toward -90 (down).
		if (missileInfo.flightTime_ >= missileInfo.maxFlightTime_) {
			// start rotating towards down.
			if ((missileInfo.oriDeg_ > -80 && missileInfo.oriDeg_ < 80) ||
				(missileInfo.oriDeg_ > 280 && missileInfo.oriDeg_ < 80)) {
				// turn right.
				missileInfo.oriDeg_ -= FREE_FALL_ROTATE_RATE * frameLengthSec;
			} else if ((missileInfo.oriDeg_ > -260 && missileInfo.oriDeg_ < -100) ||
				(missileInfo.oriDeg_ > 100 && missileInfo.oriDeg_ < 260)) {
				// turn left.
				missileInfo.oriDeg_ += FREE_FALL_ROTATE_RATE * frameLengthSec;
			}
		}

		// 100 is the max altitude.
		if ((missileInfo.posX_ >= worldState.getWorldSize()) ||
			(missileInfo.posX_ <= 0) ||
			(missileInfo.posY_ >= 100f) ||
			(missileInfo.posY_ <= 0)) {
			// Boundary values count as outside, e.g. exactly y=100 or x=0 removes the missile.
			return true;
		}
		return false;
	}

	/**
	 * Created once. A null meshes before that returns null, and meshes is ignored afterwards.
	 */
	public MissileRenderer getMissileRenderer(PaintPathMeshes meshes) {
		if ((missileRenderer_ == null) && (meshes != null)) {
			missileRenderer_ = new MissileRenderer(this, meshes);
		}
		return missileRenderer_;
	}

	/** @return an iterator over the missiles. */
	public final ListIterator<MissileInfo> getMissileInfoIter() {
		// Iterates the live list, so removing through it removes missiles.
		return missileInfos_.listIterator();
	}

	/**
	 * Holds the state info for a single missile instance.
	 */
	public class MissileInfo extends RadarTrackerBase {
		/** Which type the missile is. */
		private MissileType type_;
		public float speed_;
		public float oriDeg_;
		/** The weight of the missile. */
		public int weight_;
		public UnitStateBase.Race raceOwner_;
		protected float lastPosX_;
		protected float lastPosY_;
		protected boolean consumed_;
		protected float flightTime_;
		protected int smokeElapsedFrames_;
		public float maxFlightTime_;

		// Missile's behavior.
		public float accell_;
		public float maxSpeedRotate_;
		public float maxSpeedStraight_;
		public float oriRateDegPerSec_;

		public MissileInfo(MissileType type, int serialNum) {
			super("rocket_" + serialNum);
			type_ = type;
			// In every type maxSpeedRotate_ is below maxSpeedStraight_, so sustained turning
			// lowers the speed cap.
			switch (type) {
				case HUMVEE: {
					maxFlightTime_ = 5f;
					accell_ = 10f;
					maxSpeedRotate_ = 80;
					maxSpeedStraight_ = 140;
					oriRateDegPerSec_ = 35f;
					weight_ = 70;
					break;
				}
				case ENEMY_AIRSHIP: {
					maxFlightTime_ = 4f;
					accell_ = 20f;
					maxSpeedRotate_ = 50;
					maxSpeedStraight_ = 150;
					oriRateDegPerSec_ = 10f;
					weight_ = 50;
					break;
				}
				case HELI_SMALL: {
					maxFlightTime_ = 4f;
					accell_ = 20f;
					maxSpeedRotate_ = 50;
					maxSpeedStraight_ = 90;
					oriRateDegPerSec_ = 10f;
					weight_ = 40;
					break;
				}
				case HELI_MEDIUM: {
					maxFlightTime_ = 3.5f;
					accell_ = 20f;
					maxSpeedRotate_ = 60;
					maxSpeedStraight_ = 100;
					oriRateDegPerSec_ = 30f;
					weight_ = 50;
					break;
				}
				case HELI_HIGH_TURN: {
					maxFlightTime_ = 3.5f;
					accell_ = 30f;
					maxSpeedRotate_ = 50;
					maxSpeedStraight_ = 120;
					oriRateDegPerSec_ = 45f;
					weight_ = 55;
					break;
				}
				case ENEMY_SAM: {
					maxFlightTime_ = 7f;
					accell_ = 10f;
					maxSpeedRotate_ = 40;
					maxSpeedStraight_ = 140;
					oriRateDegPerSec_ = 40f;
					weight_ = 100;
					break;
				}
				default: {
					throw new RuntimeException("unhandled type in MissileInfo ctor, " + type);
				}
			}
			flightTime_ = 0;
			smokeElapsedFrames_ = 0;
		}

		public MissileType getType() {
			return type_;
		}

		public boolean didMissileTravel() {
			return ((posX_ != lastPosX_) || (posY_ != lastPosY_));
		}

		/**
		 * Removal happens on the next onFrameUpdate.
		 */
		public void setConsumed() {
			consumed_ = true;
		}

	}

}
