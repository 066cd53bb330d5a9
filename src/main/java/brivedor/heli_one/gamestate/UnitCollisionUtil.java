/*
 * Splits the world into 100-unit-wide horizontal buckets stored in the game state and answers
 * collision and proximity queries by scanning only the bucket under a position and its neighbours.
 * Units are placed or moved between buckets by checkAndUpdateCollDetBucketAssignment. The queries
 * then use getClosestCollDetBucket to visit buckets in outward order and hand the per-bucket tests
 * to CollDetBucket. When a hit is found, the handle methods subtract hit points, clamp them at
 * zero and spawn effects. Several results live in static or per-unit objects that each call
 * overwrites, and beforeMoveUnitOnFrame must run before undoMoveUnitOnFrameIfCollision for the
 * same unit.
 */
package brivedor.heli_one.gamestate;

import android.graphics.Color;
import android.graphics.Rect;

import brivedor.heli_one.Config;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.StatRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.util.MathUtil;

import java.util.TreeMap;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public class UnitCollisionUtil {
	
	private static final boolean SHOW_BULLET_COLL_DEBUG_INFO = false;
	
	/**
	 * Created lazily and reused by every getUnitsIntersectingBbox call, then cleared at the start
	 * of each call, so a returned list stays valid only until the next call.
	 */
	private static GameState.UnitList unitListCache_ = null;
	
	/**
	 * Limits which side getClosestUnit walks: LEFT and RIGHT step through decreasing or increasing
	 * bucket ids only, while BOTH alternates outward on both sides. The value is also passed on to
	 * each bucket's own search.
	 */
	public enum UnitRelDirection {
		LEFT,
		RIGHT,
		BOTH
	};
	
	private UnitCollisionUtil() {}
	
	//=======================================================
	// moves the unit to another bucket if it left its current one
	//=======================================================
	public static void checkAndUpdateCollDetBucketAssignment(GameState gameState, UnitStateBase unitState) {
		// -1 marks a unit that has never been placed, so it is added without first being removed.
		if (unitState.assignedCollDetBucketId_ == -1) {
			addUnitToBucket(gameState, unitState);
			return;
		}
		CollDetBucket collDetBucket = gameState.collDetBuckets_[unitState.assignedCollDetBucketId_];
		// Bounds are half-open, so a unit exactly at boundRight_ belongs to the next bucket.
		if (unitState.getIntPosX() < collDetBucket.boundLeft_ || unitState.getIntPosX() >= collDetBucket.boundRight_) {
			// The collision link is dropped when the unit changes bucket; a later checkCollision
			// call can set it again.
			if (unitState.inCollision()) {
				unitState.setNotInCollision();
			}
			collDetBucket.removeUnit(unitState);
			addUnitToBucket(gameState, unitState);
		}
	}
	
	private static void addUnitToBucket(GameState gameState, UnitStateBase unitState) {
		// bucket width is 100
		int bucketId = unitState.getIntPosX() / 100;
		// Integer division maps x to a bucket id, and the id is then clamped into the array, so
		// positions past either end land in the first or last bucket. Example with 5 buckets:
		// x=250 gives 2, x=730 gives 7 and is clamped to 4, x=-150 gives -1 and is clamped to 0.
		if (bucketId >= gameState.collDetBuckets_.length) {
			bucketId = gameState.collDetBuckets_.length - 1;
		}
		if (bucketId < 0) {
			bucketId = 0;
		}
		gameState.collDetBuckets_[bucketId].addUnit(unitState);
		// Later calls use the stored id to find and remove the unit, so it must match the bucket
		// just added to.
		unitState.assignedCollDetBucketId_ = bucketId;
	}
	
	//=======================================================
	// returns the closest matching unit and its distance from this unit
	//=======================================================
	public static final UnitStateBase.UnitDistanceInfo getClosestUnit(
			UnitStateBase thisUnit,
			GameState gameState,
			UnitStateBase.Race race, 
			UnitStateBase.MovingType movingType,
			int minWeight,
			int maxSearchDistX,
			int maxSearchDistY,
			UnitRelDirection relDirection,
			boolean excludeIfAnyoneTryingToLock) {

		// A query with both limits zero is treated as a caller error and throws instead of
		// returning an empty result.
		if (maxSearchDistX == 0 && maxSearchDistY == 0) {
			throw new RuntimeException("search dist is 0");
		}

		// The result object belongs to thisUnit and is reused. Invalidating it first means a
		// search that finds nothing returns it invalid, so callers must check isValid.
		thisUnit.unitDistanceInfoCache_.invalidate();
		
		CollDetBucket bucketToCheck = null;
		
		// Distances of the first accepted unit, kept so a later candidate can be compared by
		// squared distance.
		int distFoundFirstX = 0;
		int distFoundFirstY = 0;
		
		// Starts in the bucket that holds thisUnit's x. If that x lies outside every bucket, this
		// is null and the loop never runs.
		bucketToCheck = getClosestCollDetBucket(thisUnit.getIntPosX(), null, gameState);
		while (bucketToCheck != null) {
			// closest from this bucket
			UnitStateBase closestUnitInTheBucket = bucketToCheck.getClosestUnit(
					thisUnit, race, movingType, minWeight, relDirection, excludeIfAnyoneTryingToLock);
			if (closestUnitInTheBucket != null) {
				int distAbsFoundX = thisUnit.getHorzAabbDistFromUnit(closestUnitInTheBucket);
				int distFoundY = Math.abs(closestUnitInTheBucket.getIntPosY() - thisUnit.getIntPosY());
				// Both limits are strict, so a unit exactly maxSearchDistX away horizontally is
				// rejected. The stored signed x offset is positive when the found unit lies to the
				// right.
				if (distAbsFoundX < maxSearchDistX && distFoundY < maxSearchDistY) {
					if (!thisUnit.unitDistanceInfoCache_.isValid()) {
						thisUnit.unitDistanceInfoCache_.setInfo(
								closestUnitInTheBucket, 
								bucketToCheck, 
								closestUnitInTheBucket.getIntPosX() - thisUnit.getIntPosX(), 
								distAbsFoundX, distFoundY);
						distFoundFirstX = distAbsFoundX;
						distFoundFirstY = distFoundY;
					} else if (thisUnit.unitDistanceInfoCache_.isValid()) {
						// Once a second in-range candidate appears, the nearer of the two wins and
						// the search stops. Example: the first at (30,40) gives 2500 and the
						// second at (50,0) also gives 2500, which is not smaller, so the first is
						// kept.
						int distFoundFirstSq = distFoundFirstX*distFoundFirstX + distFoundFirstY*distFoundFirstY;
						int distFoundSecondSq = distAbsFoundX*distAbsFoundX + distFoundY*distFoundY;
						if (distFoundSecondSq < distFoundFirstSq) {
							thisUnit.unitDistanceInfoCache_.setInfo(
									closestUnitInTheBucket, 
									bucketToCheck, 
									closestUnitInTheBucket.getIntPosX() - thisUnit.getIntPosX(), 
									distAbsFoundX, distFoundY);
						}
						break;
					}
				}
			}
			// -- check next bucket
			if (relDirection == UnitRelDirection.BOTH) {
				// BOTH alternates outward from the start bucket and visits the nearer half first;
				// see getClosestCollDetBucket.
				bucketToCheck = getClosestCollDetBucket(thisUnit.getIntPosX(), bucketToCheck, gameState);
			} else if (relDirection == UnitRelDirection.RIGHT) {
				// RIGHT and LEFT move one bucket at a time and end the search at the array edge.
				int nextBucketId = bucketToCheck.bucketId_+1;
				if (nextBucketId >= gameState.collDetBuckets_.length) {
					break;
				} else {
					bucketToCheck = gameState.collDetBuckets_[nextBucketId];
				}
			} else if (relDirection == UnitRelDirection.LEFT) {
				int nextBucketId = bucketToCheck.bucketId_-1;
				if (nextBucketId < 0) {
					break;
				} else {
					bucketToCheck = gameState.collDetBuckets_[nextBucketId];
				}
			}
			// closest dist check
			if (bucketToCheck == null) {
				break;
			}
			// Stops once the next bucket's minimum distance from thisUnit's x exceeds the
			// horizontal limit, so buckets farther out are never scanned.
			if (bucketToCheck.getMinDist(thisUnit.getIntPosX()) > maxSearchDistX) {
				break;
			}
		}

		return thisUnit.unitDistanceInfoCache_;
	}
	
	/**
	 * Searches only the bucket under the box's horizontal center and the bucket next closest to
	 * that center. Matching units are appended to the shared list, which is returned even when
	 * empty.
	 */
	public final static GameState.UnitList getUnitsIntersectingBbox(
			Rect aabbToCheck,
			GameState gameState,
			UnitStateBase.Race race, 
			UnitStateBase.MovingType movingType,
			int minWeight) {
		
		if (unitListCache_ == null) {
			unitListCache_ = gameState.new UnitList();
		}
		unitListCache_.clear();
		
		CollDetBucket bucketToCheck = null;
		
		bucketToCheck = getClosestCollDetBucket(aabbToCheck.centerX(), null, gameState);
		// A center outside every bucket returns the cleared, empty list.
		if (bucketToCheck == null) {
			return unitListCache_;
		}
		bucketToCheck.addUnitsIntersectingBbox(
				aabbToCheck, 
				race, 
				movingType, 
				minWeight, 
				unitListCache_);
		
		bucketToCheck = getClosestCollDetBucket(aabbToCheck.centerX(), bucketToCheck, gameState);
		if (bucketToCheck != null) {
			bucketToCheck.addUnitsIntersectingBbox(
					aabbToCheck, 
					race, 
					movingType, 
					minWeight, 
					unitListCache_);
		}

		return unitListCache_;
	}

	
	/**
	 * Searches the two buckets nearest thisUnit's x for an overlapping unit. A reported unit that
	 * is already marked in collision is passed over. If neither bucket yields a usable unit,
	 * thisUnit's own mark is cleared, so the flag reflects only the latest check.
	 */
	public static boolean checkCollision(UnitStateBase thisUnit, GameState gameState) {
		
		CollDetBucket bucketToCheck = null;
		
		bucketToCheck = getClosestCollDetBucket(thisUnit.getIntPosX(), null, gameState);
		if (bucketToCheck == null) {
			return false;
		}
		
		//
		// closest dist from this bucket
		//
		UnitStateBase otherUnitInCollisionInTheBucket = bucketToCheck.checkCollisionInThisBucket(thisUnit);
		// Debug output goes to the stat overlay only when the config flag is on.
		if (Config.getSingleton().showCollDebugInfo_) {
			StatRenderer.setMiscStatMsg(
					"checkCollision 1st closest", 
					"bucketToCheck: " + bucketToCheck.bucketId_ + " coll unit: " + 
						(otherUnitInCollisionInTheBucket != null ? otherUnitInCollisionInTheBucket.unitName_ : "NULL"));
		}
		if (otherUnitInCollisionInTheBucket != null && !otherUnitInCollisionInTheBucket.inCollision()) {
			thisUnit.setInCollision(otherUnitInCollisionInTheBucket);
			return true;
		}
		
		//
		// second closest bucket
		//
		bucketToCheck = getClosestCollDetBucket(thisUnit.getIntPosX(), bucketToCheck, gameState);
		if (bucketToCheck != null) {
			otherUnitInCollisionInTheBucket = bucketToCheck.checkCollisionInThisBucket(thisUnit);
			if (Config.getSingleton().showCollDebugInfo_) {
				StatRenderer.setMiscStatMsg(
						"checkCollision 2nd closest ", 
						"bucketToCheck: " + bucketToCheck.bucketId_ + " coll unit: " + 
								(otherUnitInCollisionInTheBucket != null ? otherUnitInCollisionInTheBucket.unitName_ : "NULL"));
			}
			if (otherUnitInCollisionInTheBucket != null && !otherUnitInCollisionInTheBucket.inCollision()) {
				thisUnit.setInCollision(otherUnitInCollisionInTheBucket);
				return true;
			}
		}

		if (thisUnit.inCollision()) {
			thisUnit.setNotInCollision();
		}
		
		return false;
	}
	
	/**
	 * Tests a bullet against the two buckets nearest its truncated x and damages the first unit
	 * reported. Returns false when neither bucket reports a hit or the bullet lies outside all
	 * buckets.
	 */
	public static boolean checkAndHandleCollision(
			BulletStates.BulletInfo bulletInfo, GameState gameState) {
		
		boolean handled = false;
		
		CollDetBucket bucketToCheck = null;
		
		// The cast truncates toward zero, so a bullet at x=-50 still maps to bucket 0.
		bucketToCheck = getClosestCollDetBucket((int)bulletInfo.posX_, null, gameState);
		if (bucketToCheck != null) {
			//
			// closest dist from this bucket
			//
			UnitStateBase unitInCollisionInTheBucket = bucketToCheck.checkCollisionInThisBucket(bulletInfo);
			if (unitInCollisionInTheBucket != null) {
				handleCollisionWithBullet(unitInCollisionInTheBucket, bulletInfo, gameState);
				return true;
			}
			//
			// second closest bucket
			//
			bucketToCheck = getClosestCollDetBucket((int)bulletInfo.posX_, bucketToCheck, gameState);
			if (bucketToCheck != null) {
				unitInCollisionInTheBucket = bucketToCheck.checkCollisionInThisBucket(bulletInfo);
				if (unitInCollisionInTheBucket != null) {
					handleCollisionWithBullet(unitInCollisionInTheBucket, bulletInfo, gameState);
					return true;
				}
			}
		}
		
		return handled;
	}

	/**
	 * Uses the same two-bucket search as the bullet variant, but a unit of the missile owner's
	 * race is not hit. Because that check comes after a bucket reports a unit, a same-race unit in
	 * the first bucket does not stop the second bucket from being tried.
	 */
	public static boolean checkAndHandleCollision(
			MissileStates.MissileInfo rocketInfo, GameState gameState) {
		
		boolean handled = false;
		
		CollDetBucket bucketToCheck = null;
		
		bucketToCheck = getClosestCollDetBucket((int)rocketInfo.posX_, null, gameState);
		if (bucketToCheck != null) {
			//
			// closest dist from this bucket
			//
			UnitStateBase unitInCollisionInTheBucket = bucketToCheck.checkCollisionInThisBucket(rocketInfo);
			if (unitInCollisionInTheBucket != null && unitInCollisionInTheBucket.race_ != rocketInfo.raceOwner_) {
				handleCollisionWithRocket(unitInCollisionInTheBucket, rocketInfo, gameState);
				return true;
			}
			//
			// second closest bucket
			//
			bucketToCheck = getClosestCollDetBucket((int)rocketInfo.posX_, bucketToCheck, gameState);
			if (bucketToCheck != null) {
				unitInCollisionInTheBucket = bucketToCheck.checkCollisionInThisBucket(rocketInfo);
				if (unitInCollisionInTheBucket != null && unitInCollisionInTheBucket.race_ != rocketInfo.raceOwner_) {
					handleCollisionWithRocket(unitInCollisionInTheBucket, rocketInfo, gameState);
					return true;
				}
			}
		}
		
		return handled;
	}

	
	//======================================================
	// returns the closest bucket, or the next closest one after prevBucket
	//======================================================
	private static CollDetBucket getClosestCollDetBucket(
			int posX, CollDetBucket prevBucket, GameState gameState) {
		// bucket width is 100
		int thisCollDetBucket = posX / 100;
		// A position outside the array has no home bucket, so every search built on this ends with
		// null.
		if (thisCollDetBucket < 0 || thisCollDetBucket >= gameState.collDetBuckets_.length) {
			return null;
		}
		if (thisCollDetBucket == -1) {
			return null;
		}
		CollDetBucket bucketToCheck = gameState.collDetBuckets_[thisCollDetBucket];
		// Given a previous bucket, returns the next bucket in an order that alternates outward
		// around the home bucket, starting on the side of the half that posX lies in. Example with
		// home 5: the right half gives 5, 6, 4, 7, 3, 8 and the left half gives 5, 4, 6, 3, 7, 2.
		if (prevBucket != null) {
			int halfBucketPosX = (bucketToCheck.boundLeft_ + bucketToCheck.boundRight_)/2;
			// A posX exactly at the midpoint counts as the left half.
			if (posX > halfBucketPosX) {
				if (thisCollDetBucket == prevBucket.bucketId_) {
					// same bucket check right
					int nextBucketId = prevBucket.bucketId_ + 1;
					if (nextBucketId >= gameState.collDetBuckets_.length) {
						// At the right end of the array the walk falls back to the left side.
						nextBucketId = prevBucket.bucketId_ - 1;
					}
					bucketToCheck = gameState.collDetBuckets_[nextBucketId];
				} else if (thisCollDetBucket < prevBucket.bucketId_) {
					// prevBucket lay to the right, so its mirror on the left comes next. Below 0
					// the walk continues rightward from prevBucket instead. Example: home 0 and
					// prev 1 give -1, so bucket 2 is next.
					int nextBucketId = thisCollDetBucket - (prevBucket.bucketId_ - thisCollDetBucket);
					if (nextBucketId < 0) {
						nextBucketId = prevBucket.bucketId_ + 1;
					}
					if (nextBucketId >= gameState.collDetBuckets_.length) {
						bucketToCheck = null;
					} else {
						bucketToCheck = gameState.collDetBuckets_[nextBucketId];
					}
				} else {
					// prevBucket lay to the left, so the next bucket is one step beyond its mirror
					// on the right. Past the end the walk continues leftward from prevBucket.
					// Example: home 5 and prev 4 give 7.
					int nextBucketId = thisCollDetBucket + (thisCollDetBucket - prevBucket.bucketId_) + 1;
					if (nextBucketId >= gameState.collDetBuckets_.length) {
						nextBucketId = prevBucket.bucketId_ - 1;
					}
					if (nextBucketId < 0) {
						bucketToCheck = null;
					} else {
						bucketToCheck = gameState.collDetBuckets_[nextBucketId];				
					}
				}
			} else {
				if (thisCollDetBucket == prevBucket.bucketId_) {
					// Left half, first step: go left, or right when already at bucket 0.
					int nextBucketId = prevBucket.bucketId_ - 1;
					if (nextBucketId < 0) {
						nextBucketId = prevBucket.bucketId_ + 1;
					}
					bucketToCheck = gameState.collDetBuckets_[nextBucketId];
				} else if (thisCollDetBucket > prevBucket.bucketId_) {
					// prevBucket lay to the left, so its mirror on the right comes next. Example:
					// home 5 and prev 4 give 6.
					int nextBucketId = thisCollDetBucket + (thisCollDetBucket - prevBucket.bucketId_);
					if (nextBucketId >= gameState.collDetBuckets_.length) {
						nextBucketId = prevBucket.bucketId_ - 1;
					}
					if (nextBucketId < 0) {
						bucketToCheck = null;
					} else {
						bucketToCheck = gameState.collDetBuckets_[nextBucketId];						
					}
				} else {
					// prevBucket lay to the right, so the next bucket is one step beyond its
					// mirror on the left. Example: home 5 and prev 6 give 3.
					int nextBucketId = thisCollDetBucket - (prevBucket.bucketId_ - thisCollDetBucket) - 1;
					if (nextBucketId < 0) {
						nextBucketId = prevBucket.bucketId_ + 1;
					}
					if (nextBucketId >= gameState.collDetBuckets_.length) {
						bucketToCheck = null;
					} else {
						bucketToCheck = gameState.collDetBuckets_[nextBucketId];				
					}
				}
			}
		}
		return bucketToCheck;
	}
	
	/**
	 * Two units collide when their entity bounding boxes intersect and both still have hit points.
	 * A unit without a renderer or entity, or with an empty box, never collides.
	 */
	static public boolean isInCollision(UnitStateBase thisUnit, UnitStateBase otherUnit) {
		
		boolean hasCollision = false;
		
		if (otherUnit.hitPoint_ != 0 && 
				thisUnit.unitRenderer_ != null && 
				thisUnit.unitRenderer_.entity_ != null &&
				otherUnit.unitRenderer_ != null && 
				otherUnit.unitRenderer_.entity_ != null) {
			// thisUnit check
			if (thisUnit.getIntPosX() == Integer.MIN_VALUE) {
				// Integer.MIN_VALUE marks a position that was never set, and reaching this point
				// with one throws instead of testing a meaningless box.
				throw new RuntimeException("unit position is not set when called isInCollision");
			}
			// otherUnit check
			if (otherUnit.getIntPosX() == Integer.MIN_VALUE) {
				throw new RuntimeException("other unit position is not set when called isInCollision");
			}
			Rect thisAabb = thisUnit.unitRenderer_.entity_.getAabb();
			Rect otherAabb = otherUnit.unitRenderer_.entity_.getAabb();
			if (thisAabb.isEmpty() || otherAabb.isEmpty()) {
				return false;
			}
			if (thisAabb.intersect(otherAabb) && thisUnit.hitPoint_ != 0 && otherUnit.hitPoint_ != 0) {
				hasCollision = true;
			}
		}
		
		return hasCollision;
	}
	
	/**
	 * The bullet is tested as a path from its current to its last position, so a bullet that
	 * crossed a unit within one frame still hits.
	 */
	static public boolean isInCollision(BulletStates.BulletInfo thisBullet, UnitStateBase otherUnit) {
		
		boolean hasCollision = false;
		
		// otherUnit check
		if (otherUnit.hitPoint_ != 0 && 
				otherUnit.unitRenderer_ != null && 
				otherUnit.unitRenderer_.entity_ != null) {
			if (otherUnit.getIntPosX() == Integer.MIN_VALUE) {
				throw new RuntimeException("other unit position is not set when called isInCollision");
			}
			Rect otherAabb = otherUnit.unitRenderer_.entity_.getAabb();
			// Skipping empty boxes also guarantees a positive width for the step division in
			// isInCollisionWithRect.
			if (!otherAabb.isEmpty()) {
				hasCollision = isInCollisionWithRect(
						thisBullet.posX_, thisBullet.posY_, 
						thisBullet.lastPosX_, thisBullet.lastPosY_, 
						otherAabb);
			}
		}
		
		return hasCollision;
	}

	static public boolean isInCollision(MissileStates.MissileInfo thisRocket, UnitStateBase otherUnit) {
		
		boolean hasCollision = false;
		
		// otherUnit check
		if (otherUnit.hitPoint_ != 0 && 
				otherUnit.unitRenderer_ != null && 
				otherUnit.unitRenderer_.entity_ != null) {
			if (otherUnit.getIntPosX() == Integer.MIN_VALUE) {
				throw new RuntimeException("other unit position is not set when called isInCollision");
			}
			Rect otherAabb = otherUnit.unitRenderer_.entity_.getAabb();
			if (!otherAabb.isEmpty()) {
				hasCollision = isInCollisionWithRect(
						thisRocket.posX_, thisRocket.posY_, 
						thisRocket.lastPosX_, thisRocket.lastPosY_, 
						otherAabb);
			}
		}
		
		return hasCollision;
	}
	

	private static boolean isInCollisionWithRect(
			float posX, float posY, float lastPosX, float lastPosY, Rect aabb) {
		boolean hasCollision = true;
		// The sample count keeps consecutive samples at most one box width apart horizontally, and
		// only horizontal travel sets it. Example: posX 300, lastPosX 100 and width 50 give
		// 200/50+1 = 5 steps with vecX -40, sampling x = 300, 260, 220, 180, 140; lastPosX itself
		// is not sampled.
		int numStepsToCheck = Math.abs((int)lastPosX-(int)posX)/aabb.width()+1;
		// Horizontal travel shorter than the box width needs only the current point.
		if (numStepsToCheck == 1) {
			hasCollision = aabb.contains((int)posX, (int)posY);
		} else {
			// step from the current pos towards the last pos
			float vecX = (lastPosX - posX) / numStepsToCheck;
			float vecY = (lastPosY - posY) / numStepsToCheck;
			for (int i = 0; i < numStepsToCheck; i++) {
				int bulletPosStepX = (int)(posX +  i*vecX);
				int bulletPosStepY = (int)(posY +  i*vecY);
				if (aabb.contains(bulletPosStepX, bulletPosStepY)) {
					return hasCollision;
				}
			}
			hasCollision = false;
		}
		return hasCollision;
	}
	
	/**
	 * Applies mutual damage for one frame of contact, scaled by frame length so the damage per
	 * second does not depend on frame rate. Requires otherUnitInCollision_ to be set.
	 */
	public static void handleCollisionWithOtherUnit(UnitStateBase thisUnit, int frameLengthMsec) {
		
		UnitStateBase otherUnit = thisUnit.otherUnitInCollision_;
		
		// Example: other weight 20, this unit's reduction 5 and a 16 ms frame give 20*5*16/1000 =
		// 1600/1000 = 1 after integer truncation.
		int hitPointDiff = (otherUnit.weight_ * thisUnit.hitPointReductionPerImpactSec_ * frameLengthMsec)/1000;
		// A partner with no hit points deals no damage.
		if (otherUnit.hitPoint_ == 0) {
			hitPointDiff = 0;
		}
		// The helicopter gets no debug message.
		if (Config.getSingleton().showCollDebugInfo_ && !(thisUnit instanceof HeliState)) {
			StatRenderer.setMiscStatMsg(
					"COLL damage", 
					"unit " + thisUnit.unitName_ + " hitPointDiff: " + hitPointDiff +
						" frameLengthMsec: " + frameLengthMsec);
		}
		// Saved so the return damage depends on whether thisUnit was alive at the start of the
		// call; a unit killed in this call still hits back.
		int thisUnitHitPointBefore = thisUnit.hitPoint_;
		if (thisUnit.hitPoint_ > hitPointDiff) {
			thisUnit.hitPoint_ -= hitPointDiff;
		} else {
			thisUnit.hitPoint_ = 0;
		}
		
		// The partner's damage uses thisUnit's weight and the partner's own reduction rate.
		hitPointDiff = (thisUnit.weight_ * otherUnit.hitPointReductionPerImpactSec_ * frameLengthMsec)/1000;
		if (thisUnitHitPointBefore == 0) {
			hitPointDiff = 0;
		}
		if (Config.getSingleton().showCollDebugInfo_ && !(otherUnit instanceof HeliState)) {
			StatRenderer.setMiscStatMsg(
					"COLL damage", 
					"unit " + otherUnit.unitName_ + " hitPointDiff: " + hitPointDiff +
						" frameLengthMsec: " + frameLengthMsec);
		}
		if (otherUnit.hitPoint_ > hitPointDiff) {
			otherUnit.hitPoint_ -= hitPointDiff;
		} else {
			otherUnit.hitPoint_ = 0;
		}
		
	}
	
	public static void handleCollisionWithBullet(
			UnitStateBase thisUnit, 
			BulletStates.BulletInfo bulletInfo, GameState gameState) {
		
		// A unit with no hit points takes no further damage or effects.
		if (thisUnit.hitPoint_ != 0) {
			UnitRendererBase renderer = thisUnit.getUnitRenderer(null);
			if (renderer != null && renderer.entity_ != null) {
				Rect aabb = renderer.entity_.getAabb();
				if (!aabb.isEmpty()) {
					// The explosion point is moved from the bullet toward the box center by a
					// random fraction from getRandomFloat(0.3f, 0.6f), so it tends to land on the
					// unit's body.
					float bulletCollX = bulletInfo.posX_ + (aabb.centerX()-bulletInfo.posX_)*MathUtil.getRandomFloat(0.3f, 0.6f);
					float bulletCollY = bulletInfo.posY_ + (aabb.centerY()-bulletInfo.posY_)*MathUtil.getRandomFloat(0.3f, 0.6f);
					gameState.xplosionStates_.addXplosion(
							(int)bulletCollX, (int)bulletCollY, XplosionStates.XplosionType.MESH_BASED_BULLET);
				}
			}
			// Bullet damage is one hit and is not scaled by frame time. Example: reduction 10 and
			// impactFactor 1.5 give 15. renderHitPoint_ is set only when the unit survives.
			int hitPointDiff = (int)(thisUnit.hitPointReductionPerImpactSec_ * bulletInfo.impactFactor_);
			if (thisUnit.hitPoint_ > hitPointDiff) {
				thisUnit.hitPoint_ -= hitPointDiff;
				thisUnit.renderHitPoint_ = true;
			} else {
				thisUnit.hitPoint_ = 0;
			}
		}	
	}

	public static void handleCollisionWithRocket(
			UnitStateBase thisUnit, 
			MissileStates.MissileInfo missileInfo, 
			GameState gameState) {
		
		if (thisUnit.hitPoint_ != 0) {
			UnitRendererBase renderer = thisUnit.getUnitRenderer(null);
			if (renderer != null && renderer.entity_ != null) {
				Rect aabb = renderer.entity_.getAabb();
				if (!aabb.isEmpty()) {
					float rocketCollX = missileInfo.posX_ + (aabb.centerX()-missileInfo.posX_)*MathUtil.getRandomFloat(0.3f, 0.6f);
					float rocketCollY = missileInfo.posY_ + (aabb.centerY()-missileInfo.posY_)*MathUtil.getRandomFloat(0.3f, 0.6f);
					
					gameState.xplosionStates_.addXplosion(
							(int)rocketCollX, (int)rocketCollY, XplosionStates.XplosionType.MESH_BASED_SMALL);
					
					// Adds a semi-transparent reddish particle at the same point as the explosion.
					gameState.particleStates_.addParticle(
							ParticleStates.ParticleType.PRIMITIVE_OVAL,
							rocketCollX, rocketCollY, 
							3.0f, 3.0f, 
							0.0f, 1.0f, 
							Color.argb(200, 160, 100, 100), 
							0.5f, 0.4f, 7.0f);
				}
			}
			// Rocket damage is missile weight times the unit's reduction rate. Example: weight 3
			// and reduction 10 remove 30 hit points.
			int hitPointDiff = missileInfo.weight_ * thisUnit.hitPointReductionPerImpactSec_;
			if (thisUnit.hitPoint_ > hitPointDiff) {
				thisUnit.hitPoint_ -= hitPointDiff;
				thisUnit.renderHitPoint_ = true;
			} else {
				thisUnit.hitPoint_ = 0;
			}
		}	
	}
	
	public static void handleCollisionWithProjectile(
			UnitStateBase thisUnit, 
			int projectileImpact, GameState gameState) {
		
		if (thisUnit.hitPoint_ != 0) {
			// Damage is scaled by a percentage of 80 plus getRandomInt(40). Multiplying before
			// dividing by 100 keeps integer precision. Example: reduction 10, impact 3 and a
			// percentage of 100 give 30.
			int randPercent = 80 + MathUtil.getRandomInt(40);
			int hitPointDiff = thisUnit.hitPointReductionPerImpactSec_ * projectileImpact * randPercent /100;
			if (thisUnit.hitPoint_ > hitPointDiff) {
				thisUnit.hitPoint_ -= hitPointDiff;
				thisUnit.renderHitPoint_ = true;
			} else {
				thisUnit.hitPoint_ = 0;
			}
		}	
	}
	
	
	// -- unit moving position when in collision
	static float unitPosBeforeFrameUpdateX_;
	static float unitPosBeforeFrameUpdateY_;
	static boolean unitWasInCollision_;
	
	/**
	 * Takes a snapshot shared by all units. This method and undoMoveUnitOnFrameIfCollision must be
	 * called as a pair for one unit, with no other unit's snapshot taken in between.
	 */
	static public void beforeMoveUnitOnFrame(
			UnitStateBase thisUnit) {
		unitPosBeforeFrameUpdateX_ = thisUnit.getFloatPosX();
		unitPosBeforeFrameUpdateY_ = thisUnit.getFloatPosY();
		unitWasInCollision_ = thisUnit.inCollision();
	}
	
	static public void undoMoveUnitOnFrameIfCollision(
			UnitStateBase thisUnit) {
		
		// A collision that started or ended this frame keeps the move. Only a unit that was and
		// still is in collision may be pulled back, and a unit never in collision is untouched.
		if ((!unitWasInCollision_ && thisUnit.inCollision()) || 
			(unitWasInCollision_ && !thisUnit.inCollision())) {
			// collision state changed
			return;
		} else if (unitWasInCollision_ && thisUnit.inCollision()) {
			// still inside a collision: if you are moving away from the collision, allow the pos change
			if (!canMoveThisPosWhileInCollision(
					thisUnit, 
					thisUnit.getFloatPosX() - unitPosBeforeFrameUpdateX_, 
					thisUnit.getFloatPosY() - unitPosBeforeFrameUpdateY_)) {
				// Restoring both coordinates undoes the whole move for the frame, not just the
				// part toward the partner.
				thisUnit.setFloatPosX(unitPosBeforeFrameUpdateX_);
				thisUnit.setFloatPosY(unitPosBeforeFrameUpdateY_);
			}
		}
	}
	
	static public boolean canMoveThisPosWhileInCollision(
			UnitStateBase thisUnit, 
			float posDiffX, float posDiffY) {
		
		// -- other unit
		// you can always move in the opposite direction of the collision unit
		float relVecX = thisUnit.otherUnitInCollision_.getFloatPosX() - thisUnit.getFloatPosX();
		float relVecY = thisUnit.otherUnitInCollision_.getFloatPosY() - thisUnit.getFloatPosY();
		// A positive dot product between the vector to the partner and the move means moving
		// toward it. Zero is allowed, which covers no movement and a sideways move. Example:
		// partner 100 to the right and a move of +5 in x give 500, so the move is blocked.
		// Requires otherUnitInCollision_ to be set.
		boolean canMove = relVecX*posDiffX + relVecY*posDiffY > 0 ? false : true;
		
		// -- you can also pass through units that are more than 10x lighter
		if (!canMove) {
			int weightRatio = 10;
			// Example: partner weight 4 and this weight 50 give 40 < 50, so the heavier unit may
			// push through.
			if (thisUnit.otherUnitInCollision_.weight_*weightRatio < thisUnit.weight_) {
				canMove = true;
			} else {
				canMove = false;
			}
		}
		
		return canMove;
	}

	// -- for hint directions
	public static class DistUnitMap extends TreeMap<Integer, UnitStateBase> {
		private static final long serialVersionUID = 1L;
	};
	
	/**
	 * Shared result map refilled by each getAllUnitsInFrontOfHeli call. As a TreeMap it iterates
	 * in ascending key order, and a put with an existing key replaces the earlier unit.
	 */
	public static DistUnitMap distUnitMap_ = null;
	public static void getAllUnitsInFrontOfHeli(HeliState heliState, int maxDistX, UnitStateBase.Race raceToMatch, GameState gameState) {
		if (distUnitMap_ == null) {
			distUnitMap_ = new DistUnitMap();
		} else {
			distUnitMap_.clear();
		}
		// A heli with no bucket (id -1) skips the loop and leaves the map empty.
		int bucketId = heliState.assignedCollDetBucketId_;
		int distSearched = 0;
		while (bucketId != -1) {
			CollDetBucket bucket = gameState.collDetBuckets_[bucketId];
			bucket.addAllUnitsInFrontOfHeli(heliState, raceToMatch, distUnitMap_);
			// Example: a heli at x=250 facing right in a bucket spanning 200 to 300 counts 50.
			// With maxDistX 200, the next bucket brings the total to 150 and the one after to 250,
			// so three buckets are scanned.
			if (bucketId == heliState.assignedCollDetBucketId_) {
				// counting from the heli position for the heli bucket
				distSearched += !heliState.turnedAround_ ? 
						(bucket.boundRight_  - heliState.getIntPosX()) :
							(heliState.getIntPosX() - bucket.boundLeft_);
			} else {
				// full bucket width for the other buckets
				distSearched += 100;
			}
			if (distSearched >= maxDistX) {
				break;
			}
			// Facing direction sets the walk: ids increase unless turnedAround_ is set, and the
			// search stops at the array edge.
			if (!heliState.turnedAround_) {
				bucketId++;
			} else {
				bucketId--;
			}
			if (bucketId < 0 || bucketId >= gameState.collDetBuckets_.length) {
				break;
			}
		}
	}
	
}
