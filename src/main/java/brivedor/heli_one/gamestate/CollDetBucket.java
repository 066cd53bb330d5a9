package brivedor.heli_one.gamestate;

import android.graphics.Rect;

import brivedor.heli_one.Config;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.RendererManager;
import brivedor.heli_one.renderer.StatRenderer;
import brivedor.mesh_entity_paint.PaintPathEntity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A collision bucket contains a list of unit State objects in a limited X coordinate range, so that
 * the collision detection does not have to check all units.
 */
public class CollDetBucket {
    /**
     * LinkedList is Serializable, so the subclass declares its own serialVersionUID.
     */
    private class UnitList extends LinkedList<UnitStateBase> {
        private static final long serialVersionUID = 1L;
    };

    /**
     * Sentinel for "no bucket". The constructor refuses it, so a constructed bucket never carries
     * it.
     */
    public static final int INVALID_BUCKET_ID = -1;

    public CollDetBucket(int bucketId, int boundLeft, int boundRight) {
        if (bucketId == INVALID_BUCKET_ID) {
            throw new RuntimeException ("bucket id is invalid");
        }
        bucketId_ = bucketId;
        boundLeft_ = boundLeft;
        boundRight_ = boundRight;
        unitList_ = new UnitList();
    }

    /**
     * Return true if the specified unit is in the current bucket.
     */
    public boolean hasUnit(UnitStateBase unitState) {
        ListIterator<UnitStateBase> iter = unitList_.listIterator();
        while (iter.hasNext()) {
            UnitStateBase unitStateIter = iter.next();
            // Matches by identity (==), not equals(), so only this exact object counts.
            if (unitStateIter == unitState) {
                return true;
            }
        }
        return false;
    }

    public void addUnit(UnitStateBase unitState) {
        // A unit with zero hitPointReductionPerImpactSec_ is rejected before it can be stored.
        // There is no duplicate check, so adding the same unit twice stores it twice.
        if (unitState.hitPointReductionPerImpactSec_ == 0) {
            throw new RuntimeException ("CollDetBucket addUnit: hitPointReductionPerImpactSec_ == 0"
                    + " for " + unitState.unitName_);
        }
        unitList_.add(unitState);
    }

    public void removeUnit(UnitStateBase unitState) {
        // LinkedList.remove(Object) drops only the first equal entry and does nothing if the unit
        // is absent.
        unitList_.remove(unitState);
    }

    /**
     * Mark AABBs of all units in the current bucket with the specified color.
     */
    public void markAllUnitsAabb(RendererManager.UnitVector unitRenderQueue, int color) {
        // Walks the render queue and calls hasUnit for each entry, so the cost is the queue size
        // times the bucket size. Units without a renderer or entity are left unmarked.
        Iterator<UnitStateBase> unitIter = unitRenderQueue.iterator();
        while (unitIter.hasNext()) {
            UnitStateBase unitState = unitIter.next();
            if (unitState.getUnitRenderer(null) != null
                    && unitState.getUnitRenderer(null).entity_ != null
                    && hasUnit(unitState)) {
                unitState.getUnitRenderer(null).entity_.aabbColor_ = color;
            }
        }
    }

    /**
     * Reset AABB marks of all units in the renderer queue.
     */
    public void resetMarkAllUnitsAabb(RendererManager.UnitVector unitRenderQueue) {
        // Resets every unit in the queue, whether or not it belongs to this bucket.
        Iterator<UnitStateBase> unitIter = unitRenderQueue.iterator();
        while (unitIter.hasNext()) {
            UnitStateBase unitState = unitIter.next();
            if (unitState.getUnitRenderer(null) != null
                    && unitState.getUnitRenderer(null).entity_ != null) {
                unitState.getUnitRenderer(null).entity_.aabbColor_
                    = PaintPathEntity.DEFAULT_AABB_COLOR;
            }
        }
    }

    /**
     * Return the closest unit that matches the race and movingType requirements given by the
     * caller. If race or movingType is an invalid_max value, do not filter units by that
     * requirement. Units whose weight is below minWeight are ignored. If unitRelDirection is
     * LEFT or RIGHT, only units on that side of the current unit are considered.
     * @param excludeIfAnyoneTryingToLock when:
     *     true: ignore units that are already tracked by a locking AI
     *     false: ignore whether anyone is trying to lock on
     */
    public UnitStateBase getClosestUnit(UnitStateBase thisUnit,
            UnitStateBase.Race race, UnitStateBase.MovingType movingType, int minWeight,
            UnitCollisionUtil.UnitRelDirection unitRelDirection, boolean excludeIfAnyoneTryingToLock) {
        UnitStateBase closestUnitFound = null;
        int closestDistSqFound = 0; // the value is unused if closestUnitFound is null.
        ListIterator<UnitStateBase> unitIter = unitList_.listIterator();
        while (unitIter.hasNext()) {
            UnitStateBase otherUnit = unitIter.next();
            if (thisUnit == otherUnit) {
                continue;
            }
            if (otherUnit.hitPoint_ == 0) {
                continue; // ignore dead units
            }
            if (race != UnitStateBase.Race.invalid_max && otherUnit.race_ != race) {
                continue;
            }
            if (movingType != UnitStateBase.MovingType.invalid_max
                    && otherUnit.movingType_ != movingType) {
                continue;
            }
            if (otherUnit.weight_ < minWeight) {
                continue;
            }
            // A unit at exactly the same X passes both the LEFT and the RIGHT filter.
            if ((unitRelDirection == UnitCollisionUtil.UnitRelDirection.LEFT)
                && (otherUnit.getIntPosX() > thisUnit.getIntPosX())) {
                continue;
            }
            if ((unitRelDirection == UnitCollisionUtil.UnitRelDirection.RIGHT)
                    && (otherUnit.getIntPosX() < thisUnit.getIntPosX())) {
                continue;
            }
            if (excludeIfAnyoneTryingToLock && (otherUnit.trackedByLockingAi_ != null)) {
                continue;
            }

            // A unit for which getHorzAabbDistFromUnit returns Integer.MIN_VALUE is never a
            // candidate. For example, distX 3 and distY 4 give distSq 25.
            int distX = thisUnit.getHorzAabbDistFromUnit(otherUnit);
            if (distX != Integer.MIN_VALUE) {
                int distY = thisUnit.getIntPosY() - otherUnit.getIntPosY();
                int distSq = distX * distX + distY * distY;
                if (closestUnitFound == null) {
                    closestUnitFound = otherUnit;
                    closestDistSqFound = distSq;
                } else {
                    // Strict less-than means that on a tie the unit found first in list order is
                    // kept.
                    if (distSq < closestDistSqFound) {
                        closestUnitFound = otherUnit;
                        closestDistSqFound = distSq;
                    }
                }
            }
        }
        return closestUnitFound;
    }

    /**
     * add all units that match the given race and are in front of heli to unitsToAdd
     */
    public void addAllUnitsInFrontOfHeli(HeliState heliState, UnitStateBase.Race raceToMatch,
            UnitCollisionUtil.DistUnitMap unitsToAdd) {
        ListIterator<UnitStateBase> unitIter = unitList_.listIterator();
        while (unitIter.hasNext()) {
            UnitStateBase otherUnit = unitIter.next();
            if (otherUnit.hitPoint_ == 0) {
                continue; // ignore dead units
            }
            // When turnedAround_ is true, "in front" means smaller X. Units at the heli's exact X
            // count as in front either way.
            if (heliState.turnedAround_ ? (otherUnit.getIntPosX() > heliState.getIntPosX())
                        : (otherUnit.getIntPosX() < heliState.getIntPosX())) {
                continue;
            }
            if (otherUnit.race_ != raceToMatch) {
                continue;
            }
            // Two units at distSq 100 end up under keys 100 and 101, so neither replaces the other
            // in the map. The bumped key can slightly reorder units that were nearly equidistant.
            int distSqToAdd = heliState.getIntDistSq(otherUnit);
            // if the distance is same to another unit, push it further away to make it unique.
            while (unitsToAdd.containsKey(distSqToAdd)) {
                distSqToAdd++;
            }
            unitsToAdd.put(distSqToAdd, otherUnit);
        }
    }

    /**
     * Return the maximum distance between units inside this bucket and the given bucket
     */
    public int getMaxDist(CollDetBucket otherBucket) {
        // This is the full span only if a higher bucketId_ means bounds further right. For
        // example, this bucket id 0 [0,100] and other bucket id 2 [200,300] give 300 - 0 = 300.
        if (otherBucket.bucketId_ == bucketId_) {
            return (boundRight_ - boundLeft_);
        } else if (otherBucket.bucketId_ > bucketId_) {
            return (otherBucket.boundRight_ - boundLeft_);
        } else {
            return (boundRight_ - otherBucket.boundLeft_);
        }
    }

    /**
     * Return the max distance between the given position and either side (bounds) of this bucket
     * @param posX absolute position X
     */
    public int getMaxDist(int posX) {
        // Bounds 100..200 with posX 130 give max 70. With posX 250 they give 150.
        return Math.max(Math.abs(posX - boundLeft_), Math.abs(posX - boundRight_));
    }

    /**
     * Return the min distance between the given position and either side (bounds) of this bucket
     * @param posX absolute position X
     */
    public int getMinDist(int posX) {
        // Bounds 100..200 with posX 130 give min 30. With posX 250 they give 50.
        return Math.min(Math.abs(posX - boundLeft_), Math.abs(posX - boundRight_));
    }

    /**
     * Return the collided unit state object that is found from the same bucket, or null if none.
     */
    public UnitStateBase checkCollisionInThisBucket(UnitStateBase thisUnit) {
        ListIterator<UnitStateBase> unitIter = unitList_.listIterator();
        while (unitIter.hasNext()) {
            UnitStateBase otherUnit = unitIter.next();
            if (otherUnit == thisUnit) {
                continue;
            }

            // Check separately whether thisUnit may collide with otherUnit and whether otherUnit
            // may collide with thisUnit; the collision is checked if either one is allowed.
            int filterResultThisToOther = filterOtherUnit(thisUnit, otherUnit, 0);
            if (filterResultThisToOther != 0) {
                if (Config.getSingleton().showCollDebugInfo_) {
                    StatRenderer.setMiscStatMsg("coll bucket " + bucketId_
                        + " filtered this->other ", " this unit: " + thisUnit.unitName_
                        + " other unit: " + otherUnit.unitName_ + " result: " + filterResultThisToOther
                        + " race: " + thisUnit.raceToDetectColl_ + " movingType: "
                        + thisUnit.movingTypeToDetectColl_);
                }
            }
            int filterResultOtherToThis = filterOtherUnit(otherUnit, thisUnit, 0);
            if (filterResultOtherToThis != 0) {
                if (Config.getSingleton().showCollDebugInfo_) {
                    StatRenderer.setMiscStatMsg("coll bucket " + bucketId_
                            + " filtered other->this ", " other unit: " + otherUnit.unitName_
                            + " this unit: " + thisUnit.unitName_ + " result: "
                            + filterResultOtherToThis + " race: " + otherUnit.raceToDetectColl_
                            + " movingType: " + otherUnit.movingTypeToDetectColl_);
                }
            }
            // A one-sided filter does not prevent a collision. The pair is tested if either unit
            // accepts the other.
            if ((filterResultThisToOther == 0) || (filterResultOtherToThis == 0)) {
                if (UnitCollisionUtil.isInCollision(thisUnit, otherUnit)) {
                    if (Config.getSingleton().showCollDebugInfo_) {
                        StatRenderer.setMiscStatMsg("COLLISION DETECTED in bucket " + bucketId_,
                                thisUnit.unitName_ + " with " + otherUnit.unitName_);
                    }
                    // Only the first colliding unit in list order is returned. Later overlaps are
                    // not reported in this call.
                    return otherUnit;
                }
            }
        }
        return null;
    }

    /**
     * Test if otherUnit matches the requirement described in thisUnit, such as race, movingType,
     * and minimum weight, and whether otherUnit is still alive.
     * @return 0 if otherUnit is eligible for collision detection, otherwise some non-zero number
     *     identifying the condition in this function that made the filtering.
     */
    private int filterOtherUnit(UnitStateBase thisUnit, UnitStateBase otherUnit, int minWeight) {
        // filter other unit based on raceToDetectColl_ assigned to thisUnit.
        if (thisUnit.raceToDetectColl_ != UnitStateBase.Race.invalid_max) {
            // Checks run in this order and only the first failing one is reported: 1 race, 2
            // movingType, 3 weight, 4 dead.
            if (otherUnit.race_ != thisUnit.raceToDetectColl_) {
                return 1;
            }
        }
        // filter other unit based on movingTypeToDetectcoll of this unit.
        if (thisUnit.movingTypeToDetectColl_ != UnitStateBase.MovingType.invalid_max) {
            if (otherUnit.movingType_ != thisUnit.movingTypeToDetectColl_) {
                return 2;
            }
        }
        // when minWeight is non-zero, check weight of otherUnit
        if (otherUnit.weight_ < minWeight) {
            return 3;
        }
        if (otherUnit.hitPoint_ == 0) {
            return 4;
        }
        return 0;
    }

    /**
     * Return the collided unit state object that is found from the same bucket, or null if none.
     */
    public UnitStateBase checkCollisionInThisBucket(BulletStates.BulletInfo thisBullet) {
        ListIterator<UnitStateBase> unitIter = unitList_.listIterator();
        while (unitIter.hasNext()) {
            UnitStateBase otherUnit = unitIter.next();
            if (UnitCollisionUtil.isInCollision(thisBullet, otherUnit)) {
                // The overlap test runs first. An overlapping unit of the owner's race is skipped,
                // and the search continues to later units.
                if (thisBullet.raceOwner_ != otherUnit.race_) {
                    return otherUnit;
                }
            }
        }
        return null;
    }

    /**
     * Return the collided unit state object that is found from the same bucket, or null if none.
     */
    public UnitStateBase checkCollisionInThisBucket(MissileStates.MissileInfo thisRocket) {
        ListIterator<UnitStateBase> unitIter = unitList_.listIterator();
        while (unitIter.hasNext()) {
            UnitStateBase otherUnit = unitIter.next();
            // There is no race or hit-point filter here. The first overlapping unit in list order
            // is returned.
            if (UnitCollisionUtil.isInCollision(thisRocket, otherUnit)) {
                return otherUnit;
            }
        }
        return null;
    }

    public void clear() {
        unitList_.clear();
    }

    /**
     * Add all units matching the given race, movingType and minimum weight, whose AABB
     * intersects aabbToCheck, to unitListToAdd.
     */
    public void addUnitsIntersectingBbox(Rect aabbToCheck, UnitStateBase.Race race,
            UnitStateBase.MovingType movingType, int minWeight, GameState.UnitList unitListToAdd) {
        Iterator<UnitStateBase> unitIter = unitList_.iterator();
        while (unitIter.hasNext()) {
            UnitStateBase unitState = unitIter.next();
            if (((race != UnitStateBase.Race.invalid_max) && (unitState.race_ != race))
                    || ((movingType != UnitStateBase.MovingType.invalid_max)
                            && (unitState.movingType_ != movingType))
                    || (unitState.weight_ < minWeight)) {
                continue;
            }
            // Units with no renderer or entity have no AABB and are never added.
            if (unitState.getUnitRenderer(null) == null
                    || unitState.getUnitRenderer(null).entity_ == null) {
                continue;
            }
            Rect aabb = unitState.getUnitRenderer(null).entity_.getAabb();
            // An empty AABB is skipped before the intersect test.
            if (aabb.isEmpty()) {
                continue;
            }
            // Rect.intersect returns true only when the two rectangles overlap. When it does, it
            // shrinks aabb to the overlap.
            if (aabb.intersect(aabbToCheck)) {
                unitListToAdd.add(unitState);
            }
        }
    }

    public int bucketId_;
    /**
     * Both bounds are absolute X positions, the same space as getIntPosX().
     */
    public int boundLeft_;  // absolute position
    public int boundRight_; // absolute position

    private UnitList unitList_;
}
