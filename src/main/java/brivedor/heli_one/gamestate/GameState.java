/*
 * Holds the whole mutable state of a running level: units, projectiles, effects, camera, world,
 * money, per-race supply totals, and control-panel layout and override flags. The unit list is
 * guarded by a boolean lock; while it is held, addUnit and removeUnit queue their requests, and
 * unlockUnitList replays them. Adding and removing units keeps the actor-helicopter and heliporter
 * caches and the supply totals in step. Destroy, escape and purchase events move money and refresh
 * the buy-reinforce button. onFrameUpdate drives trackers, projectile and effect collections,
 * sound, CTA and the stats display each frame, and initGameState must run first because it creates
 * the buckets, pending lists and managers those paths use.
 */
package brivedor.heli_one.gamestate;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamestate.UnitStateBase.Race;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HeliporterState;
import brivedor.heli_one.gamestate.world.WorldState;
import brivedor.heli_one.renderer.CtaManager;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.util.Economy;
import brivedor.util.ElapsedFrameTimes;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Serialized only through the custom writeObject/readObject below, so only the fields they name
 * survive a save.
 */
public class GameState implements Serializable {
	
	/**
	 * A save written with a different value fails to load with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1;
	
	// Related to control panel display. //
	public static enum OrientationSensorStatus {
		UNKNOWN,
		NOT_AVAILABLE,
		ENABLED
	};
	
	/**
	 * FORCE_NONE defers to the user's option or a default, while the other two pin a control on or
	 * off whatever the options say.
	 */
	public static enum ControlMoveForceType {
		FORCE_NONE,
		FORCE_ENABLE,
		FORCE_DISABLE
	};
	
	public static enum ControlFireOneType { NONE, GUN_MANUAL, GUN_AUTO };
	public static enum ControlFireTwoType { NONE, MISSILE, BOMB };
	public static enum ControlFireThreeType { NONE, TUTORIAL_NEXT };
	
	/**
	 * The Rect fields stay null until initGameState creates them, and resetGameState empties them.
	 */
	public Rect controlMoveRect_;
	
	public Rect controlTurnByButtonRect_;
	public ControlMoveForceType forceButtonControlTurn_;
	
	public Rect controlFireOneRect_;
	public Rect controlFireTwoRect_;
	public Rect controlFireThreeRect_;
	
	public ControlFireOneType controlFireOneType_;
	public ControlFireTwoType controlFireTwoType_;
	public ControlFireThreeType controlFireThreeType_;
	public boolean fireThreeTouched_;
	
	public ControlMoveForceType forceTouchControlMove_;
	public ControlMoveForceType forceTiltControlMove_;
	public ControlMoveForceType forceButtonControlMove_;
	public int forceControlMoveFeedbackType_;
	
	/**
	 * Forced values win, and FORCE_NONE reads the control_tilt_enabled option from Config. The
	 * throw is reached only when the field is null, because all three enum values return earlier.
	 */
	public boolean isTiltControlMoveEnabled() {
		if (forceTiltControlMove_ == ControlMoveForceType.FORCE_ENABLE)
			return true;
		else if (forceTiltControlMove_ == ControlMoveForceType.FORCE_DISABLE)
			return false;
		else if (forceTiltControlMove_ == ControlMoveForceType.FORCE_NONE)
			return Config.getSingleton().getOptionsItemBoolean("control_tilt_enabled");
		
		// should not happen.
		throw new RuntimeException("unhandled ControlMoveForceType, isTiltControlModeEnabled");
	}

	/**
	 * Same resolution as tilt, but FORCE_NONE reads the control_move_button_enabled option.
	 */
	public boolean isButtonControlMoveEnabled() {
		if (forceButtonControlMove_ == ControlMoveForceType.FORCE_ENABLE)
			return true;
		else if (forceButtonControlMove_ == ControlMoveForceType.FORCE_DISABLE)
			return false;
		else if (forceButtonControlMove_ == ControlMoveForceType.FORCE_NONE)
			return Config.getSingleton().getOptionsItemBoolean("control_move_button_enabled");
		
		// should not happen.
		throw new RuntimeException("unhandled ControlMoveForceType, isButtonControlModeEnabled");
	}
	
	/**
	 * FORCE_NONE counts as enabled, so touch movement is on unless it is explicitly forced off.
	 */
	public boolean isTouchControlMoveEnabled() {
		if (forceTouchControlMove_ == ControlMoveForceType.FORCE_ENABLE)
			return true;
		else if (forceTouchControlMove_ == ControlMoveForceType.FORCE_DISABLE)
			return false;
		else if (forceTouchControlMove_ == ControlMoveForceType.FORCE_NONE)
			return true;
		
		// should not happen.
		throw new RuntimeException("unhandled ControlMoveForceType, isTouchControlModeEnabled");
	}
	
	// Related to radar display. //
	
	public static enum FrameRateHealth {
		FRAME_RATE_GOOD,
		FRAME_RATE_OKAY,
		FRAME_RATE_BAD_OR_UNKNOWN
	};
	
	/**
	 * Set every frame by onFrameUpdate from the reported frame rate, and reset to BAD_OR_UNKNOWN
	 * by resetGameState.
	 */
	public FrameRateHealth frameRateHealth_;
	
	// Related to fast stats display. //
	public int numUnitsKilled_;
	/**
	 * onUnitDestroyed increments numUnitsKilled_ for destroyed ENEMY units and numUnitsLost_ for
	 * destroyed ALLY units; neither counter is saved.
	 */
	public int numUnitsLost_;

	// Generic states. // 
	public GameLevelBase currentLevel_;
	/**
	 * Only currentLevelState_ is saved, so currentLevel_ is null after a load and
	 * getShortDescription then returns an empty string.
	 */
	public LevelStateBase currentLevelState_;

	public CameraState cameraState_ = new CameraState(0);
	public WorldState worldState_ = new WorldState();

	/**
	 * A named subclass, so readObject can cast the list back. As a non-static inner class, each
	 * instance holds a reference to its GameState, and that reference is serialized along with it.
	 */
	public class UnitList extends LinkedList<UnitStateBase> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Iterate through lockAndGetUnitList when the loop may add or remove units, or through
	 * getConstUnitList for read-only passes.
	 */
	private UnitList unitList_ = new UnitList();
	
	/**
	 * When true, onFrameUpdate skips the projectile, explosion and particle updates, but trackers,
	 * CTA, sound and stats still run.
	 */
	public boolean stopUpdatingGameStates_;
	
	public BulletStates bulletStates_ = new BulletStates();
	public MissileStates missileStates_ = new MissileStates();
	public ProjectileStates projectileStates_ = new ProjectileStates();
	
	public XplosionStates xplosionStates_ = new XplosionStates();
	public ParticleStates particleStates_ = new ParticleStates();
	
	// helicopter states for fast access. //
	public HeliState heliStateCache_;
	/**
	 * checkAndSetUnitStateCache fills these when a unit is added or loaded, and removeUnit clears
	 * them. Only a HeliState with isActorHeli() true fills heliStateCache_, and with several
	 * heliporters the last one added wins.
	 */
	public HeliporterState heliporterStateCache_;
	
	// collision detection optimization buckets. //
	public CollDetBucket[] collDetBuckets_;
	
	// money related stats. //
	private GameViewWidgetWrapper gameViewWidgetWrapper_;
	/**
	 * Changed only by setInitialMoney and the unit event handlers. Rewards are capped at
	 * Economy.MAX_MONEY, and deductions are floored at Economy.MIN_MONEY.
	 */
	private int moneyAlly_;
	private int moneyEnemy_;
	/**
	 * Running totals: a unit's supply is added when it is added and subtracted in onUnitRemoved.
	 * They are not saved; readObject recomputes them from the list.
	 */
	private int totalUnitSupplyAlly_;
	private int totalUnitSupplyEnemy_;

	// interaction management. //
	private boolean unitListLocked_;
	private String unitListLockedBy_;
	/**
	 * Requests made while the list is locked wait here; they are created in initGameState and
	 * applied by unlockUnitList.
	 */
	private UnitList unitListToAddWhenUnlock_;
	private UnitList unitListToRemoveWhenUnlock_;
	
	/**
	 * Each value's ordinal indexes a slot of elapsedFrameTimes_, which is sized by
	 * values().length, so adding a value adds a slot.
	 */
	private static enum ElapsedTimes {
		CHECK_AND_INVALIDATE_TRACKING_AI,
	};
	private ElapsedFrameTimes elapsedFrameTimes_ = new ElapsedFrameTimes(ElapsedTimes.values().length);

	// == related to accepting player's purchase attemps == //
	public int buyButtonTouchedResId_;
	public int buyButtonCoolingResId_;
	public int buyButtonTouchedPrice_;
	// =================================================== //

	// CTA related. //
	public CtaManager ctaManager_ = null;
	
	// SoundManager related. //
	public SoundStates soundStates_ = null;
	
	/**
	 * Runs resetGameState while the Rect fields are still null, which is why that method
	 * null-checks them.
	 */
	public GameState() {
		resetGameState();
	}
	
	public void initGameState(GameViewWidgetWrapper gameViewWidgetWrapper, SoundManager soundManager) {
		gameViewWidgetWrapper_ = gameViewWidgetWrapper;
		// Deserialization leaves the managers, buckets and pending lists null, so this method has
		// to run after a load as well as after construction.
		ctaManager_ = new CtaManager(gameViewWidgetWrapper);
		soundStates_ = new SoundStates(soundManager);
		
		// create collision detection buckets: max world size 1000, split by map block pixel width 100. //
		int CollDetBucketDefaultWidth = Config.getSingleton().COLL_DET_BUCKET_WIDTH;
		// Integer division drops any remainder: with a world width of 1050 and a bucket width of
		// 100, ten buckets are made covering 0 to 1000, and the last 50 px get no bucket.
		int CollDetBucketQty = Config.getSingleton().MAX_WORLD_SIZE_X / CollDetBucketDefaultWidth;
 
		collDetBuckets_ = new CollDetBucket[CollDetBucketQty];
		
		Logger.logInfo("creating " + collDetBuckets_.length + " collision detection buckets using WorldSizeMax 1000");
		
		for (int i = 0 ; i < collDetBuckets_.length; ++i) {
			// Neighbouring buckets share a boundary value: with width 100, bucket 2 gets 200 and
			// 300 and bucket 3 gets 300 and 400. Whether each end is inclusive is decided by
			// CollDetBucket.
			int posXMinToAccept = (i + 0) * CollDetBucketDefaultWidth;
			int posXMaxToAccept = (i + 1) * CollDetBucketDefaultWidth;
			
			collDetBuckets_[i] = new CollDetBucket(i, posXMinToAccept, posXMaxToAccept);
		}
		
		// The pending lists are replaced, so requests queued before a re-init are dropped.
		unitListLocked_ = false;
		unitListToAddWhenUnlock_ = new UnitList();
		unitListToRemoveWhenUnlock_ = new UnitList();
		
		controlMoveRect_ = new Rect();
		
		controlTurnByButtonRect_ = new Rect();
		forceButtonControlTurn_ = ControlMoveForceType.FORCE_NONE;
		
		controlFireOneRect_ = new Rect();
		controlFireTwoRect_ = new Rect();
		controlFireThreeRect_ = new Rect();
		
		stopUpdatingGameStates_ = false;
		unitListLockedBy_ = "";
		
		numUnitsKilled_ = 0;
		numUnitsLost_ = 0;
		
		// purchase states. //
		buyButtonTouchedResId_ = 0;
		buyButtonCoolingResId_ = 0;
	}
	
	public String getShortDescription() {
		if (currentLevel_ == null)
			return "";     // no level loaded yet...

		return currentLevel_.getShortDescription();
	}
	
	/**
	 * Writes a fixed sequence: world, camera, level state, unit list, the three projectile
	 * collections, two money ints, three move-override flags, the feedback int and three fire
	 * types. readObject must read exactly this order, so any change here needs the same change
	 * there and makes older saves unreadable. Explosions, particles, caches, supply totals, kill
	 * counts and the Rects are not written.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		Logger.logInfo("  GameState writeObject, saving " + unitList_.size() + " unit states" +
				       " heliState valid: " + (heliStateCache_ != null) +
					   " heliporterStateCache_ valid: " + (heliporterStateCache_ != null));

		oos.writeObject(worldState_);
		oos.writeObject(cameraState_);
		oos.writeObject(currentLevelState_);
		
		Logger.logInfo("  --> start writing unitList: " + unitList_.size());
		oos.writeObject(unitList_);
		
		Logger.logInfo("  --> start writing bulletStates_, missileStates_, projectileStates_");
		oos.writeObject(bulletStates_);
		oos.writeObject(missileStates_);
		oos.writeObject(projectileStates_);
		
		Logger.logInfo("  --> writing moneyAlly_" + moneyAlly_ + ", moneyEnemy_: " + moneyEnemy_);
		oos.writeInt(moneyAlly_);
		oos.writeInt(moneyEnemy_);
		
		oos.writeObject(forceTouchControlMove_);
		oos.writeObject(forceTiltControlMove_);
		oos.writeObject(forceButtonControlMove_);
		oos.writeInt(forceControlMoveFeedbackType_);
		
		oos.writeObject(controlFireOneType_);
		oos.writeObject(controlFireTwoType_);
		oos.writeObject(controlFireThreeType_);
	}
	
	/**
	 * Deserialization runs neither this class's constructor nor its field initializers. Every
	 * field not assigned here keeps null, 0 or false, including the buckets, pending lists,
	 * managers, Rects and the lock flag.
	 */
	private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException {
		worldState_ = (WorldState) ois.readObject();
		cameraState_ = (CameraState) ois.readObject();
		currentLevelState_ = (LevelStateBase) ois.readObject();
		
		Logger.logInfo("  --> start reading unitList_");
		unitList_ = (UnitList) ois.readObject();
		
		// re-generate cache after reading unit states. //
		ListIterator<UnitStateBase> iter = unitList_.listIterator();
		while (iter.hasNext()) {
			UnitStateBase unitState = iter.next();
			checkAndSetUnitStateCache(unitState);
		}
		
		Logger.logInfo("  GameState readObject, got " + unitList_.size() + " unit states" +
					   " heliState valid: " + (heliStateCache_ != null) +
					   " heliporterStateCache_ valid: " + (heliporterStateCache_ != null));
		
		bulletStates_ = (BulletStates) ois.readObject();
		missileStates_ = (MissileStates) ois.readObject();
		projectileStates_ = (ProjectileStates) ois.readObject();
	
		// These are not saved, so a load starts with empty explosion and particle collections and
		// fresh timers.
		xplosionStates_ = new XplosionStates();
		particleStates_ = new ParticleStates();
		elapsedFrameTimes_ = new ElapsedFrameTimes(ElapsedTimes.values().length);
		
		moneyAlly_ = ois.readInt();
		moneyEnemy_ = ois.readInt();
		
		forceTouchControlMove_ = (ControlMoveForceType) ois.readObject();
		forceTiltControlMove_ = (ControlMoveForceType) ois.readObject();
		forceButtonControlMove_ = (ControlMoveForceType) ois.readObject();
		forceControlMoveFeedbackType_ = ois.readInt();
		
		controlFireOneType_ = (ControlFireOneType) ois.readObject();
		controlFireTwoType_ = (ControlFireTwoType) ois.readObject();
		controlFireThreeType_ = (ControlFireThreeType) ois.readObject();
	
		Logger.logInfo("  --> moneyAlly_: " + moneyAlly_ + ", moneyEnemy_: " + moneyEnemy_);
		
		// The totals are zero after deserialization, so summing once is correct: ally units of
		// supply 2 and 3 give totalUnitSupplyAlly_ 5.
		recomputeAllUnitSupplyToTotal();
	}
	
	/**
	 * Needs a prior initGameState, because collDetBuckets_ is null before it. Pending add and
	 * remove lists and the lock flag are left as they are.
	 */
	public void resetAllStates() {
		currentLevel_ = null;
		
		worldState_.resetWorldState();
		bulletStates_.resetState();
		missileStates_.resetState();
		projectileStates_.resetState();
		
		cameraState_.resetCameraState();
		
		unitList_.clear();
		
		for (int i = 0 ; i < collDetBuckets_.length; ++i) {
			collDetBuckets_[i].clear();
		}
		
		resetGameState();
	}
	
	/**
	 * Resets money, supply totals, caches, control layout and overrides, stats and frame health.
	 * It leaves the unit list and projectiles alone; resetAllStates handles those.
	 */
	public void resetGameState() {
		moneyAlly_ = 0;
		moneyEnemy_ = 0;
		totalUnitSupplyAlly_ = 0;
		totalUnitSupplyEnemy_ = 0;
		
		heliStateCache_ = null;
		heliporterStateCache_ = null;
		
		// Null when called from the constructor, before initGameState has created the Rects.
		if (controlMoveRect_ != null)
			controlMoveRect_.setEmpty();
		
		if (controlTurnByButtonRect_ != null)
			controlTurnByButtonRect_.setEmpty();
		
		if (controlFireOneRect_ != null)
			controlFireOneRect_.setEmpty();
		
		if (controlFireTwoRect_ != null)
			controlFireTwoRect_.setEmpty();
		
		if (controlFireThreeRect_ != null)
			controlFireThreeRect_.setEmpty();
		
		forceTouchControlMove_ = ControlMoveForceType.FORCE_NONE;
		forceTiltControlMove_ = ControlMoveForceType.FORCE_NONE;
		forceButtonControlMove_ = ControlMoveForceType.FORCE_NONE;

		controlFireOneType_ = ControlFireOneType.NONE;
		controlFireTwoType_ = ControlFireTwoType.NONE;
		controlFireThreeType_ = ControlFireThreeType.NONE;
		fireThreeTouched_ = false;
		
		numUnitsKilled_ = 0;
		numUnitsLost_ = 0;
		
		buyButtonTouchedResId_ = 0;
		
		stopUpdatingGameStates_ = false;
		frameRateHealth_ = FrameRateHealth.FRAME_RATE_BAD_OR_UNKNOWN;
	}
	
	// will return NULL when list is already locked.
	public UnitList lockAndGetUnitList(String who) {
		// Not reentrant: any second call, even from the same caller, gets null and must skip its
		// pass. The holder must call unlockUnitList so queued changes get applied.
		if (unitListLocked_) {
			return null;
		}
		else {
			unitListLockedBy_ = who;
			unitListLocked_ = true;
			
			return unitList_;
		}
	}
	
	// the const version of lockAndGetUnitList()
	public final UnitList getConstUnitList() {
		// final only prevents overriding. The returned list is the live one and is not locked, so
		// adding or removing units during a loop over it changes the list under the iterator.
		return unitList_;
	}
		
	/**
	 * The flag is cleared first so that addUnit and removeUnit act directly instead of
	 * re-queueing. Adds replay before removes, so a unit queued for both is added (supply +3) and
	 * then removed (supply −3), and ends up absent.
	 */
	public void unlockUnitList() {
		unitListLocked_ = false;
		
		if (unitListToAddWhenUnlock_.size() > 0) {
			ListIterator<UnitStateBase> iter = unitListToAddWhenUnlock_.listIterator();
			while(iter.hasNext()) {
				UnitStateBase unitState = iter.next();
				addUnit(unitState);
			}
			
			unitListToAddWhenUnlock_.clear();
		}
		
		if (unitListToRemoveWhenUnlock_.size() > 0) {
			ListIterator<UnitStateBase> iter = unitListToRemoveWhenUnlock_.listIterator();
			while (iter.hasNext()) {
				UnitStateBase unitState = iter.next();
				removeUnit(unitState);
			}
			
			unitListToRemoveWhenUnlock_.clear();
		}
	}

	public int getNumUnitsWithNameStartingWith(String unitNamePrefix) {
		int numMatchingUnits = 0;
			
		ListIterator<UnitStateBase> iter = unitList_.listIterator();
		while (iter.hasNext()) {
			UnitStateBase unitState = iter.next();
			
			if (unitState.unitName_.startsWith(unitNamePrefix)) {
				++numMatchingUnits;
			}
		}
		
		return numMatchingUnits;
	}
	
	/**
	 * Also searches the pending adds, so a unit added during a locked pass can be found by name
	 * before it is applied. Returns the first exact match, or null.
	 */
	public UnitStateBase getUnitWithName(String unitName) {
		UnitStateBase unitFound = null;
		
		ListIterator<UnitStateBase> iter = unitList_.listIterator();
		while (iter.hasNext()) {
			UnitStateBase currUnit = iter.next();
			if (currUnit.unitName_.equals(unitName)) {
				unitFound = currUnit;
				break;
			} 
		}

		if (null == unitFound) {
			iter = unitListToAddWhenUnlock_.listIterator();
			while (iter.hasNext()) {
				UnitStateBase currUnit = iter.next();
				if (currUnit.unitName_.equals(unitName)) {
					unitFound = currUnit;
					break;
				} 
			}
		}
		
		return unitFound;
	}
	
	/**
	 * Unlike getUnitWithName, this ignores pending adds.
	 */
	public UnitStateBase getFirstUnitWithNameStartingWith(String unitNamePrefix) {
		UnitStateBase unitFound = null;
		
		ListIterator<UnitStateBase> iter = unitList_.listIterator();
		while (iter.hasNext()) {
			UnitStateBase currUnit = iter.next();
			if (currUnit.unitName_.startsWith(unitNamePrefix)) {
				unitFound = currUnit;
				break;
			} 
		}
		
		return unitFound;
	}
	
	/**
	 * Compares by reference, not equals, and ignores pending adds.
	 */
	public boolean hasUnit(UnitStateBase unitRef) {
	    ListIterator<UnitStateBase> iter = unitList_.listIterator();
	    while (iter.hasNext()) {
	    	UnitStateBase unitState = iter.next();
			if (unitState == unitRef)
				return true;
	    }
		
		return false;
	}
	
	/**
	 * While the list is locked, the cache update and supply change wait until unlockUnitList
	 * replays the add.
	 */
	public void addUnit(UnitStateBase unitState) {
		Logger.logInfo("GameState addUnit " + unitState.unitName_);
		
		if (unitListLocked_) {
			unitListToAddWhenUnlock_.add(unitState);
		}
		else {
			checkAndSetUnitStateCache(unitState);		
			unitList_.add(unitState);

			changeUnitSupplyToTotal(unitState, 1);
		}
	}
	
	/**
	 * Uses instanceof, so subclasses also qualify. A non-actor HeliState leaves the cache
	 * untouched.
	 */
	private void checkAndSetUnitStateCache(UnitStateBase unitState) {
		if (unitState instanceof HeliState) {
			HeliState heliState = (HeliState) unitState;
			if (heliState.isActorHeli()) { 
				heliStateCache_ = (HeliState) unitState;
			}
		}
		else if (unitState instanceof HeliporterState) {
			heliporterStateCache_ = (HeliporterState) unitState;
		}
	}
	
	/**
	 * Adds to the current totals rather than resetting them, so it relies on them starting at
	 * zero.
	 */
	private void recomputeAllUnitSupplyToTotal() {
		ListIterator<UnitStateBase> iter = unitList_.listIterator();
		while (iter.hasNext()) {
			UnitStateBase unitState = iter.next();
			changeUnitSupplyToTotal(unitState, 1);
		}
	}
	
	/**
	 * mul is 1 or −1; removing a supply-3 ally takes the total from 10 to 7. Races other than ALLY
	 * and ENEMY leave both totals unchanged.
	 */
	private void changeUnitSupplyToTotal(UnitStateBase unitState, int mul) {
		if (unitState.getRace() == Race.ALLY) { 
			totalUnitSupplyAlly_ += unitState.getUnitSupply() * mul;
		}
		else if (unitState.getRace() == Race.ENEMY) {
			totalUnitSupplyEnemy_ += unitState.getUnitSupply() * mul;
		}
	}
	
	/**
	 * A bucket id of −1 means the unit is in no bucket. Removing any HeliporterState clears the
	 * heliporter cache. Supply and buttons are updated last, in onUnitRemoved.
	 */
	public void removeUnit(UnitStateBase unitState) {
		if (unitListLocked_) {
			unitListToRemoveWhenUnlock_.add(unitState);
		}
		else {
			if (unitState.assignedCollDetBucketId_ != -1) {
				CollDetBucket collDetBucket = collDetBuckets_[unitState.assignedCollDetBucketId_];
				collDetBucket.removeUnit(unitState);
			}
			
			if (unitState instanceof HeliState) {
				HeliState heliState = (HeliState) unitState;
				if (heliState.isActorHeli())
					heliStateCache_ = null;
			}
			else if (unitState instanceof HeliporterState) {
				heliporterStateCache_ = null;
			}
			
			if (unitState.inCollision()) {
				unitState.setNotInCollision();
			}
			
			unitList_.remove(unitState);
			
			onUnitRemoved(unitState);
		}
	}
	
	public void onUnitRemoved(UnitStateBase unitState) {
		changeUnitSupplyToTotal(unitState, -1);
		// Requires gameViewWidgetWrapper_, which is set in initGameState.
		gameViewWidgetWrapper_.refreshBuyReinforceButtons(0);
	}
	
	/**
	 * Overwrites the value without clamping; any race other than ALLY or ENEMY throws.
	 */
	public void setInitialMoney(Race race, int money) {
		switch (race) {
			case ALLY: moneyAlly_ = money; break;
			case ENEMY: moneyEnemy_ = money; break;
			default: throw new RuntimeException();
		}
		
		checkAndUpdateBuyReinforceButtonVisibility();
	}
	
	public int getMoney(Race race) {
		switch (race) {
			case ALLY: return moneyAlly_;
			case ENEMY: return moneyEnemy_;
			default: throw new RuntimeException();
		}	
	}

	/**
	 * The reward goes to the opposing side. With a reward of 40, a destroyed ALLY unit gives the
	 * enemy 40 and adds one to numUnitsLost_. Only the upper cap is applied, because money only
	 * grows here.
	 */
	public void onUnitDestroyed(UnitStateBase unitState) {
		Logger.logInfo("GameState onUnitDestroyed " + unitState.unitName_);

		int killReward = Economy.getKillReward(unitState); 
		
		switch (unitState.race_) {
			case ALLY: 
				moneyEnemy_ += killReward;
				++numUnitsLost_;
				break;
			case ENEMY: 
				moneyAlly_ += killReward;
				++numUnitsKilled_;
				break;
			default: 
				// unknown owner of this unit, not possible. // 
				throw new RuntimeException();
		}
		
		// cap money to reasonable level. //
		moneyAlly_ = Math.min(moneyAlly_, Economy.MAX_MONEY);
		moneyEnemy_ = Math.min(moneyEnemy_, Economy.MAX_MONEY);

		// not removing from list here, leave the opportunity of removing things related 
		// to this unit(for ex, its radar tracker bullet/missiles) out side of this scope.
		
		checkAndUpdateBuyReinforceButtonVisibility();
	}
	
	/**
	 * The opposing side loses half the reward, using integer division (a reward of 25 costs 12),
	 * floored at MIN_MONEY. The kill counts and the buy button are not touched.
	 */
	public void onUnitEscaped(UnitStateBase unitState) {
		Logger.logInfo("GameState onUnitEscaped " + unitState.unitName_);

		int killReward = Economy.getKillReward(unitState); 
		
		switch (unitState.race_) {
			case ALLY: 
				moneyEnemy_ -= killReward / 2;
				break;
			case ENEMY: 
				moneyAlly_ -= killReward / 2;
				break;
			default: 
				// unknown owner of this unit, not possible. // 
				throw new RuntimeException();
		}
		
		// cap money to reasonable level. //
		moneyAlly_ = Math.max(moneyAlly_, Economy.MIN_MONEY);
		moneyEnemy_ = Math.max(moneyEnemy_, Economy.MIN_MONEY);
	}
	
	public void onUnitPurchased(UnitStateBase unitState, int price) {
		Logger.logInfo("GameState onUnitPurchased " + unitState.unitName_ + " with price " + price +
					   ", moneyAlly_: " + moneyAlly_ + ", moneyEnemy_: " + moneyEnemy_);
		
		switch (unitState.race_) {
			case ALLY: 
				moneyAlly_ -= price;
				break;
			case ENEMY: 
				moneyEnemy_ -= price;
				break;
			default: 
				// unknown owner of this unit, not possible. // 
				throw new RuntimeException();
		}
		
		// cap money to reasonable level. //
		moneyAlly_ = Math.max(moneyAlly_, Economy.MIN_MONEY);
		moneyEnemy_ = Math.max(moneyEnemy_, Economy.MIN_MONEY);
		
		checkAndUpdateBuyReinforceButtonVisibility();
		
		// Supply is added here only when the purchased unit is the cached actor helicopter; for
		// every other unit it is counted by addUnit alone.
		if (unitState == heliStateCache_) 
			changeUnitSupplyToTotal(unitState, 1);
	}
	
	/**
	 * Does nothing while the money layout is not visible. Otherwise the button shows only with an
	 * actor helicopter whose unit class is valid and enough ally money per Economy, and both the
	 * widget and the CTA manager are told.
	 */
	public void checkAndUpdateBuyReinforceButtonVisibility() {
		View moneyLayout = MainActivityBase.resourceIdViewMap_.get(R.id.RaceStatMoneyLayout);
		if (moneyLayout.getVisibility() != View.VISIBLE)
			return;

		boolean show = (heliStateCache_ != null) && 
					   (heliStateCache_.getUnitClass() != HeliState.UnitClass.INVALID) &&
					   Economy.isAllyMoneyEnoughToBuyAnyReinforce(this);

		Logger.logInfo("GameState checkAndUpdateBuyReinforceButtonVisibility, show: " + show);
		gameViewWidgetWrapper_.showBuyReinforceButton(show);
		ctaManager_.onBuyReinforcementButtonUpdate(show);
	}
	
	/**
	 * The bounds are strict: 30 fps is GOOD, 24 and 20 are OKAY, and 18 is BAD_OR_UNKNOWN.
	 */
	public void onFrameUpdate(int frameLengthMsec, int framePerSec) {
		// check and update frame rate health. so other stats will be
		// displayed in 'update friendly' mode when frame rate is low. // 
		if (framePerSec > 24)
			frameRateHealth_ = FrameRateHealth.FRAME_RATE_GOOD;
		else if (framePerSec > 18)
			frameRateHealth_ = FrameRateHealth.FRAME_RATE_OKAY;
		else 
			frameRateHealth_ = FrameRateHealth.FRAME_RATE_BAD_OR_UNKNOWN;
		
		// Runs before missiles update, so trackers are checked against the missile list as it
		// stood after the previous frame.
		updateRadarTrackers();
			
		if (!stopUpdatingGameStates_) {
			bulletStates_.onFrameUpdate(frameLengthMsec, worldState_);
			missileStates_.onFrameUpdate(frameLengthMsec, worldState_, this);
			projectileStates_.onFrameUpdate(frameLengthMsec, this);

			xplosionStates_.onFrameUpdate(frameLengthMsec);
			particleStates_.onFrameUpdate(frameLengthMsec);
		}

		ctaManager_.onFrameUpdate(frameLengthMsec);
		soundStates_.onFrameUpdate(frameLengthMsec);
		
		// Reports 0 hit points when there is no actor helicopter.
		int actorHeliHp = 0;
		if (heliStateCache_ != null)
			actorHeliHp = heliStateCache_.hitPoint_;			
		
		gameViewWidgetWrapper_.onFrameUpdateRaceStats(frameLengthMsec, actorHeliHp, totalUnitSupplyAlly_, totalUnitSupplyEnemy_, moneyAlly_, moneyEnemy_);
		
		if (currentLevel_ != null)
			currentLevel_.handleGameFadeInOut(frameLengthMsec);
				
		// these are checks at a slower frequency, canceled out frame rate dependency. //
		elapsedFrameTimes_.onFrameUpdate(frameLengthMsec);
		
		// The slower check runs once ElapsedFrameTimes reports 500 ms of accumulated frame time
		// for this slot.
		if (elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CHECK_AND_INVALIDATE_TRACKING_AI.ordinal(), 500)) {
			checkAndInvalidateLockingAiTracker();
		}
	}
	
	public void stopUpdatingGameStates() {
		stopUpdatingGameStates_ = true;
	}
	
	// supply of all units of race belongs to a certain movingType range. //
	public int countSupplyAllUnits(Race race, int movingTypeMin, int movingTypeMax) {
		// The range is half-open on MovingType ordinals: min 1 and max 3 count ordinals 1 and 2,
		// and min ≥ max gives 0. Unlike getTotalUnitSupply, this sums the live list fresh each
		// call.
		int totalSupply = 0;
		
		ListIterator<UnitStateBase> iter = unitList_.listIterator();
		while (iter.hasNext()) {
			UnitStateBase unitState = iter.next();
			if (unitState.getRace() == race && 
				unitState.getMovingType().ordinal() >= movingTypeMin &&
				unitState.getMovingType().ordinal() < movingTypeMax) {
				
				totalSupply += unitState.getUnitSupply();
			}
		}
		
		return totalSupply;
	}
	
	/**
	 * Other races are logged as errors and yield 0.
	 */
	public int getTotalUnitSupply(Race race) {
		int totalUnitSupply = 0;
		
		if (race == Race.ALLY) {
			totalUnitSupply = totalUnitSupplyAlly_;
		}
		else if (race == Race.ENEMY) {
			totalUnitSupply = totalUnitSupplyEnemy_;
		}
		else {
			Log.e("H", "getTotalUnitSupply - race " + race + " is not handled");
		}
		
		return totalUnitSupply;
	}
	
	/**
	 * If the list is already locked, the whole pass is skipped for this frame. Holding the lock
	 * means any unit changes made during the pass are queued and then applied by the closing
	 * unlock.
	 */
	private void updateRadarTrackers() {
		UnitList unitList = lockAndGetUnitList("GameState updateRadarTrackers");
		
		if (unitList != null) {
			ListIterator<UnitStateBase> iter = unitList.listIterator();
			while (iter.hasNext()) {
				UnitStateBase unitState = iter.next();
				
				if (unitState.radarTrackerActor_ != null) {
					// A tracker that is no longer a live missile is dropped; a valid one is aimed
					// at this unit's position.
					if (isRadarTrackerValid(unitState.radarTrackerActor_)) {
						unitState.radarTrackerActor_.setTargetPos(unitState);
					}
					else {
						unitState.radarTrackerActor_ = null;
					}
				}
					
				if (unitState.radarTrackerAi_ != null) {
					if (isRadarTrackerValid(unitState.radarTrackerAi_)) {
						unitState.radarTrackerAi_.setTargetPos(unitState);
					}
					else {
						unitState.radarTrackerAi_ = null;
					}
				}
			}
			
			unlockUnitList();
		}
	}
	
	/**
	 * Valid only when the tracker is the very same object as a MissileInfo currently in
	 * missileStates_. The cost is linear in the number of missiles.
	 */
	public boolean isRadarTrackerValid(RadarTrackerBase radarTracker) {
		ListIterator<MissileStates.MissileInfo> iter = missileStates_.getMissileInfoIter();
		while (iter.hasNext()) {
			MissileStates.MissileInfo missileInfo = iter.next();
			if (missileInfo == radarTracker) 
				return true;
		}
		
		return false;
	}
	
	/**
	 * Runs every 500 ms. While a unit is tracked, each call raises its counter, and the tracker is
	 * cleared on the call that takes the counter past 2: from 0, that is the third call, about 1.5
	 * s.
	 */
	private void checkAndInvalidateLockingAiTracker() {
		UnitList unitList = getConstUnitList();
		ListIterator<UnitStateBase> iter = unitList.listIterator();
		while (iter.hasNext()) {
			UnitStateBase unitState = iter.next();
			if (unitState.trackedByLockingAi_ != null) {
				++unitState.trackedByAiInvalidChecks_;		

				// check with a safe threshold, so that no need to worry about possibly invalid
				// data retrieved by the AI nonetheless. //
				if (unitState.trackedByAiInvalidChecks_ > 2) { 
					unitState.trackedByLockingAi_ = null;
				}
			}
		}
	}
	
	/**
	 * Walks the list in order, with thisUnitFound recording whether unitToCheck has already been
	 * passed. Only units with the prefix are compared, and unitToCheck itself is skipped.
	 */
	public boolean checkIfSameUnitTooClose(String unitNamePrefix, UnitStateBase unitToCheck) {
		UnitList unitList = getConstUnitList();
		ListIterator<UnitStateBase> iter = unitList.listIterator();

		boolean thisUnitFound = false;
		while (iter.hasNext()) {
			UnitStateBase unitState = iter.next();
			
			if (unitState == unitToCheck) {
				thisUnitFound = true;
				continue;
			}
			
			if (!unitState.unitName_.startsWith(unitNamePrefix))
				continue;
			
			int posXDiff = unitState.getIntPosX() - unitToCheck.getIntPosX();
			
			// regardless location, if two sam units exactly overlap, too close. //
			if (posXDiff == 0)
				return thisUnitFound;
			
			// however, if the units are from left(smaller ID), must check minimum gap. //
			if (posXDiff > 0 && 
				posXDiff < 10) {
				thisUnitFound = true;
				return thisUnitFound;
				
			}
		}
		
		return false;  // no unit found too close. //
	}
}
