/*
 * Runs an AI helicopter that finds units of a configured race and moving type, moves to firing
 * positions around them and shoots. onFrameUpdate drives a State machine on three timers. Every
 * 500 ms it looks up the escort target or the closest candidate unit, then hands it to a planner
 * routine (search sweep, simple chase, intercept, escort or patrol). Each routine writes a goal
 * into heliState.moveLinearToInfo_ and returns the next State. Every 200 ms it fires at
 * plannerTempTargetUnit_, and every 100 ms it checks whether a radar tracker is on this heli and,
 * if so, switches to missile evasion. This class serializes only brainAttackState_; the
 * plannerTemp fields start from Java defaults after deserialization.
 */
package brivedor.heli_one.gamelogic.brain;

import android.graphics.Rect;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.RadarTrackerBase;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.unit.HeliRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.util.Logger;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ListIterator;

public class HeliBrainAiAttack extends HeliBrainBase {
    /**
     * Chooses how setMoveTargetPos places the heli relative to a target. inactivateBrain sets
     * IDLE, and the escort logic switches ESCORT to SIMPLE_CHASE once the escorted unit is gone.
     */
    public enum PLANNER {SIMPLE_CHASE, INTERCEPT, ESCORT, PATROL, IDLE};
    /**
     * RANDOM_ERROR alternates between random nearby points and simple chase. USE_MISSILE fires the
     * secondary weapon once the radar has locked, keeps its current target and searches only for
     * units not yet radar tracked. USE_GUN_ONLY is the one level that asks the base class for a
     * non-exclusive radar lock.
     */
    public enum ATTACK_LEVEL {RANDOM_ERROR, USE_GUN_ONLY, USE_MISSILE};
    /**
     * Milliseconds between planning steps, in which the target is looked up and the State is
     * re-evaluated.
     */
    public static final int CHECK_AND_MOVE_TIME_INTERVAL = 500;
    /**
     * Distance kept from both world edges. Search sweeps head for x = margin or worldSize -
     * margin, a sweep reverses once the heli is within this distance of its end point, and patrol
     * points are clamped to the same band.
     */
    private static final int SEARCH_TRAVEL_WORLD_MARGIN = 25;
    /**
     * Offsets used only by selectInterceptTargetPos. Attack and move-around X are added or
     * subtracted to place the heli beside or past the target, for example 25 + 30 = 55 units back
     * when too close.
     */
    private static final int INTERCEPT_ATTACK_X = 30;
    private static final int INTERCEPT_MOVEAROUND_X = 25;
    private static final int INTERCEPT_MOVEAROUND_Y = 25;
    /**
     * Width of the random band added to the stand-off distance, so helis chasing the same target
     * do not pick identical spots.
     */
    private static final int NEARBY_POS_MARGIN_WIDTH = 10;
    /**
     * Subtracted from radar maxDist_ to get the stand-off distance, so missile users hold back
     * farthest. For example, with maxDist_ 150 the base distance is 120 with missiles, 110 for
     * guns against ground units and 80 for guns against air units.
     */
    private static final int NEARBY_POS_RADAR_DIST_LESS_MISSILE = 30;
    private static final int NEARBY_POS_RADAR_DIST_LESS_GUN_GROUND_UNIT = 40;
    private static final int NEARBY_POS_RADAR_DIST_LESS_GUN_AIR_UNIT = 70;
    /**
     * Number of random candidate points tried in setCloseRandomTargetPos, checkAndMoveToEscort and
     * checkAndApplyFlocking. Each picks the candidate with the smallest Manhattan distance from
     * the heli.
     */
    private static final int RANDOM_NEARBY_POS_NUM_SAMPLES = 10;
    /**
     * Static scratch arrays shared by every instance. They are filled and read within a single
     * setCloseRandomTargetPos call.
     */
    private static int[] randomPosX_ = new int[RANDOM_NEARBY_POS_NUM_SAMPLES];
    private static int[] randomPosY_ = new int[RANDOM_NEARBY_POS_NUM_SAMPLES];
    /**
     * Phase lengths in seconds for RANDOM_ERROR. A random-nearby phase lasts 1 to 3 s and a chase
     * phase 3 to 6 s, drawn by MathUtil.getRandomInt.
     */
    private static final int RANDOM_NEARBY_ERROR_TIME_MIN = 1;
    private static final int RANDOM_NEARBY_ERROR_TIME_MAX = 3;
    private static final int RANDOM_NEARBY_CHASE_TIME_MIN = 3;
    private static final int RANDOM_NEARBY_CHASE_TIME_MAX = 6;
    /**
     * Escort points are sampled within plus or minus this radius of the escorted unit on both
     * axes.
     */
    private static final int ESCORT_RADIUS = 20;
    /**
     * The engage distance in escort mode is 12 times the distance to the chosen escort point,
     * clamped to 30..200. A score of 10 gives 120, while a score of 1 gives 12, which is raised to
     * 30.
     */
    private static final int ESCORT_DIST_FACTOR_TO_START_ENGAGE = 12;
    private static final int ESCORT_MIN_DIST_TO_START_ENGAGE = ESCORT_RADIUS + NEARBY_POS_MARGIN_WIDTH;
    private static final int ESCORT_MAX_DIST_TO_START_ENGAGE = 200;
    /**
     * checkAndReturnToEscort breaks off an engagement once the Manhattan distance to the escorted
     * unit exceeds 200 + 50 = 250.
     */
    private static final int ESCORT_MAX_RADIUS_TO_STOP_ENGAGE = ESCORT_MAX_DIST_TO_START_ENGAGE + 50;
    /**
     * Random spread of patrol points around targetPosX_ (plus or minus 50) and around the chosen
     * altitude (plus or minus 10). Patrol engages enemies found within 250 by the closest-unit
     * search, but only attacks those closer than radar maxDist_.
     */
    private static final int PATROL_RADIUS_X = 50;
    private static final int PATROL_RADIUS_Y = 10;
    private static final int PATROL_MAX_DIST_TO_START_ENGAGE = 250;
    /**
     * Extra Y added above ground and building targets: 15..17 for gun-only helis, 18..23
     * otherwise.
     */
    private static final int ALTITUDE_AGAINST_GROUND_UNIT_MISSILE = 20;
    private static final int ALTITUDE_AGAINST_GROUND_UNIT_GUN = 15;
    /**
     * Planner phase stored in BrainAttackState. IDLE makes the next planning step restart the
     * configured planner from scratch.
     */
    private enum State
    {
    	IDLE,
    	SEARCHING_TARGET_LEFT,
    	SEARCHING_TARGET_RIGHT,
    	MOVING_TO_TARGET_RANDOM_NEARBY,
    	MOVING_TO_TARGET_SIMPLE_CHASE,
    	MOVING_TO_INTERCEPT,
    	MOVING_TO_ESCORT,
    	MOVING_TO_PATROL,
    	EVADING_MISSILE
    };
    /**
     * Holds the brain configuration and the current State, the only data this brain writes when
     * serialized. It is an inner class, so it is read and written through the custom methods
     * below.
     */
    protected class BrainAttackState implements Serializable
    {
    	private static final long serialVersionUID = 1L;
    	public State state_;
    	public UnitStateBase.Race targetRace_;
    	public UnitStateBase.MovingType targetMovingType_;
    	public PLANNER planner_;
    	public ATTACK_LEVEL attackLevel_;
    	public float moveToMaxSpeedRatio_;
    	public String targetUnitName_;
    	public int targetPosX_;
    	
    	/**
    	 * init runs first so every new brain starts in IDLE, whatever the configuration.
    	 */
    	public BrainAttackState(UnitStateBase.Race targetRace,
				UnitStateBase.MovingType targetMovingType,
				PLANNER planner,
				ATTACK_LEVEL attackLevel,
				float moveToMaxSpeedRatio,
				String targetUnitName,
				int targetPosX)
		{
    		init();    		
    		targetRace_ = targetRace;
    		targetMovingType_ = targetMovingType;
    		planner_ = planner;
    		attackLevel_ = attackLevel;
    		moveToMaxSpeedRatio_ = moveToMaxSpeedRatio;
    		targetUnitName_ = targetUnitName;
    		targetPosX_ = targetPosX;
		}
    	
    	/**
    	 * Returns to IDLE while keeping target race, planner, attack level, speed ratio and target
    	 * name.
    	 */
    	public void reset() {
    		init();
    	}

    	private void init() {
    		state_ = State.IDLE;
		}
    	
    	/**
    	 * Write order must match readObject exactly. A null target name is written as an empty
    	 * string because writeUTF cannot take null.
    	 */
    	private void writeObject(ObjectOutputStream oos) throws IOException
    	{  
    		oos.writeObject(state_);
    		oos.writeObject(targetRace_);
    		oos.writeObject(targetMovingType_);
    		oos.writeObject(planner_);
    		oos.writeObject(attackLevel_);
    		oos.writeFloat(moveToMaxSpeedRatio_);
    		if (targetUnitName_ != null) {
    			oos.writeUTF(targetUnitName_);
    		} else {
    			oos.writeUTF("");
    		}
    		oos.writeInt(targetPosX_);
    	}

    	/**
    	 * Reverses writeObject. An empty name becomes null again, so an empty and a null target
    	 * name are indistinguishable after a round trip.
    	 */
    	private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException
    	{  
    		state_ = (State) ois.readObject();
    		targetRace_ = (UnitStateBase.Race) ois.readObject();
    		targetMovingType_ = (UnitStateBase.MovingType) ois.readObject();
    		planner_ = (PLANNER) ois.readObject();
    		attackLevel_ = (ATTACK_LEVEL) ois.readObject();
    		moveToMaxSpeedRatio_ = ois.readFloat();
    		targetUnitName_ = ois.readUTF();
    		if (targetUnitName_.length() == 0) {
    			targetUnitName_ = null;
    		}
    		targetPosX_ = ois.readInt();
    	}
    };
	private static final long serialVersionUID = 1L;
	private static final boolean SHOW_PLANNER_DEBUG_INFO = false;
	private static final String SHOW_PLANNER_DEBUG_INFO_UNIT_NAME = "EnemyHeli_MI24_" + "0";
	/**
	 * Scratch rectangle for the flocking check. It is not written by writeObject and is recreated
	 * in initHeliBrain, which both the constructor and readObject call.
	 */
	private Rect aiCollDetAabb_;
	/**
	 * Each constant's ordinal indexes a timer in elapsedFrameTimes_, which is why the constructor
	 * passes the count of values to the base class.
	 */
	private enum ElapsedTimes {CHECK_AND_CHANGE_STATE,
		CHECK_AND_SWITCH_RANDOM_NEARBY, CHECK_AND_FIRE, CHECK_AND_EVADE_MISSILE};
	protected BrainAttackState brainAttackState_;
	/**
	 * Unit currently being chased and fired at. It is not serialized and is checked with
	 * gameState.hasUnit before use, since the unit may have been removed.
	 */
	private UnitStateBase plannerTempTargetUnit_;
	/**
	 * Length in seconds of the current RANDOM_ERROR phase, used as the timeout for the
	 * CHECK_AND_SWITCH_RANDOM_NEARBY timer.
	 */
	private int plannerTempStateRandomOrChaseTime_;
	/**
	 * Current patrol goal. Integer.MIN_VALUE in X, set by startPatrol, means no goal has been
	 * chosen yet.
	 */
	private int plannerTempTargetPosX_;
	private int plannerTempTargetPosY_;
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(brainAttackState_);
		Logger.logInfo("  HeliBrainAiAttack writeObject, state_: " + brainAttackState_.state_);
	}

	/**
	 * initHeliBrain must run after reading so aiCollDetAabb_ exists again. Only brainAttackState_
	 * comes back from the stream.
	 */
	private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException
	{  
		brainAttackState_ = (BrainAttackState) ois.readObject();
		Logger.logInfo("  HeliBrainAiAttack readObject, state_: " + brainAttackState_.state_);
		initHeliBrain();
	}
	
	public HeliBrainAiAttack(UnitStateBase.Race targetRace,
			UnitStateBase.MovingType targetMovingType,
			PLANNER planner,
			ATTACK_LEVEL attackLevel,
			float moveToMaxSpeedRatio,
			String targetUnitName,
			int targetPosX)
	{
		// The base class gets one elapsed-time slot per ElapsedTimes value before any timer is
		// used.
		super(ElapsedTimes.values().length);
		brainAttackState_ = new BrainAttackState(targetRace, targetMovingType,
				planner, attackLevel, moveToMaxSpeedRatio, targetUnitName, targetPosX);
		initHeliBrain();
		resetHeliBrain();
	}
	
	@Override public boolean shouldSerializeMoveLinearToInfo() {
		return true;
	}
	
	@Override protected void initHeliBrain() {
		super.initHeliBrain();
		aiCollDetAabb_ = new Rect();
	}
	
	@Override public void resetHeliBrain() {
		super.resetHeliBrain();
	}
	
	/**
	 * Setting planner_ to IDLE makes setMoveTargetPos stop instead of chasing. Movement and firing
	 * are halted before the base class deactivates.
	 */
	@Override public void inactivateBrain(UnitStateBase unitState) {
		brainAttackState_.planner_ = PLANNER.IDLE;
		HeliState heliState = (HeliState) unitState;
		heliState.stopAllMoveAndFire();
		super.inactivateBrain(unitState);
	}
	
	public final String getTargetUnitName() {
		return brainAttackState_.targetUnitName_;
	}
	
	/**
	 * Per-frame entry point. Every step is skipped while the brain is inactive or the heli has no
	 * renderer yet. A heli whose class has become INVALID after the collision check is removed and
	 * nothing further runs on it this frame.
	 */
	@Override public void onFrameUpdate(int frameLengthMsec,
			UnitStateBase unitState, GameState gameState) {
		super.onFrameUpdate(frameLengthMsec, unitState, gameState,
				(brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_GUN_ONLY) ?
						RadarTrackType.HELI_AI_NON_EXCLUSIVE_LOCK :
						RadarTrackType.HELI_AI_EXCLUSIVE_LOCK);
		if (brainRunningState_ == BrainRunningState.INACTIVE) {
			return;
		}
		HeliState heliState = (HeliState)unitState;
		HeliRenderer heliRenderer = (HeliRenderer)heliState.getUnitRenderer(null);
		if (heliRenderer == null) {
			return;
		}
		float frameLengthSec = (float)frameLengthMsec/1000.0f;
		
		checkCollUsingAabb(heliState, gameState, frameLengthSec);
		if (heliState.getUnitClass() == HeliState.UnitClass.INVALID) {
			// crashed heli is removed from the game
			gameState.removeUnit(unitState);
			return;
		}
		
		// Planning step, at most every 500 ms. It resolves a target candidate first, then advances
		// the State, then may nudge the goal away from friendly units.
		if (elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CHECK_AND_CHANGE_STATE.ordinal(),
				CHECK_AND_MOVE_TIME_INTERVAL))
		{
			UnitStateBase targetUnitFound = null;

			// find escort target
			if (brainAttackState_.planner_ == PLANNER.ESCORT &&
					(brainAttackState_.state_ == State.IDLE ||
						brainAttackState_.state_ == State.MOVING_TO_ESCORT))
			{
				targetUnitFound = gameState.getUnitWithName(brainAttackState_.targetUnitName_);
				if (targetUnitFound == null) {
					// escort target is gone, switch to simple chase
					brainAttackState_.targetUnitName_ = null;
					brainAttackState_.planner_ = PLANNER.SIMPLE_CHASE;
					brainAttackState_.state_ = State.IDLE;
				} else {
					String stateInfo = "targetUnitName_ with state: " + brainAttackState_.state_;
				}
			}
			
			// search for target
			boolean findOnlyRadarUntracked = false;
			// Missile users searching or attacking only look for units no radar is tracking yet,
			// which spreads missile helis over different targets.
			if ((brainAttackState_.state_ == State.MOVING_TO_INTERCEPT ||
					brainAttackState_.state_ == State.MOVING_TO_TARGET_RANDOM_NEARBY || 
					brainAttackState_.state_ == State.MOVING_TO_TARGET_SIMPLE_CHASE ||
					brainAttackState_.state_ == State.SEARCHING_TARGET_LEFT ||
					brainAttackState_.state_ == State.SEARCHING_TARGET_RIGHT) &&
					(brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_MISSILE))
			{
				findOnlyRadarUntracked = true;
			}
			// Runs only when no escort target was found, so while escorting the escorted unit
			// takes precedence over any enemy. The search limits are derived from radar maxDist_.
			if (targetUnitFound == null) {
				UnitStateBase.UnitDistanceInfo distInfo = UnitCollisionUtil.getClosestUnit(unitState, gameState,
						brainAttackState_.targetRace_, brainAttackState_.targetMovingType_,        
						100, heliState.radarInfo_.maxDist_*3, heliState.radarInfo_.maxDist_,
						UnitCollisionUtil.UnitRelDirection.BOTH, findOnlyRadarUntracked);
				if (distInfo.isValid()) {
					targetUnitFound = distInfo.otherUnit_;
				}
			}

			// From IDLE the configured planner decides the first move.
			if (brainAttackState_.state_ == State.IDLE) {
				if (brainAttackState_.planner_ == PLANNER.ESCORT) {
					brainAttackState_.state_ = checkAndMoveToEscort(heliState, gameState, targetUnitFound);
				} else if (brainAttackState_.planner_ == PLANNER.PATROL) {
					brainAttackState_.state_ = startPatrol(heliState, gameState, targetUnitFound);
				} else {
					brainAttackState_.state_ = startSearchTarget(heliState, gameState, targetUnitFound);
				}
			} else if ((brainAttackState_.state_ == State.SEARCHING_TARGET_LEFT) ||
					(brainAttackState_.state_ == State.SEARCHING_TARGET_RIGHT)) {
				// A search sweep ends as soon as any target is found. Otherwise the sweep reverses
				// near its end point: heading left to x = 25, it turns right once x < 50.
				if (targetUnitFound != null) {
					brainAttackState_.state_ = setMoveTargetPos(heliState, targetUnitFound);
				} else {
					plannerTempTargetUnit_ = null;
					if ((brainAttackState_.state_ == State.SEARCHING_TARGET_LEFT) &&
							(heliState.getIntPosX() < (heliState.moveLinearToInfo_.posX_ + SEARCH_TRAVEL_WORLD_MARGIN))) {
						startSearchTargetRight(heliState, gameState);
						brainAttackState_.state_ = State.SEARCHING_TARGET_RIGHT;
					} else if ((brainAttackState_.state_ == State.SEARCHING_TARGET_RIGHT) &&
							(heliState.getIntPosX() > (heliState.moveLinearToInfo_.posX_ - SEARCH_TRAVEL_WORLD_MARGIN))) {
						startSearchTargetLeft(heliState, gameState);
						brainAttackState_.state_ = State.SEARCHING_TARGET_LEFT;
					}
				}
			} else if ((brainAttackState_.state_ == State.MOVING_TO_TARGET_RANDOM_NEARBY) ||
					(brainAttackState_.state_ == State.MOVING_TO_TARGET_SIMPLE_CHASE) ||
					(brainAttackState_.state_ == State.MOVING_TO_INTERCEPT)) {
				brainAttackState_.state_ = checkAndSetMoveTarget(
						heliState, gameState, targetUnitFound);
			} else if (brainAttackState_.state_ == State.MOVING_TO_ESCORT) {
				if (brainAttackState_.planner_ == PLANNER.ESCORT) {
					brainAttackState_.state_ = checkAndMoveToEscort(heliState, gameState, targetUnitFound);
				}
			} else if (brainAttackState_.state_ == State.MOVING_TO_PATROL) {
				if (brainAttackState_.planner_ == PLANNER.PATROL) {
					brainAttackState_.state_ = checkAndPatrol(heliState, gameState, targetUnitFound);
				}
			} else if (brainAttackState_.state_ == State.EVADING_MISSILE) {
				brainAttackState_.state_ = checkAndStopEvadingMissile(heliState);
			}
			
			// Flocking is skipped in escort, simple chase and patrol states.
			if ((brainAttackState_.state_ != State.MOVING_TO_ESCORT) &&
					(brainAttackState_.state_ != State.MOVING_TO_TARGET_SIMPLE_CHASE) &&
					(brainAttackState_.state_ != State.MOVING_TO_PATROL)) {
				checkAndApplyFlocking(heliState, gameState);
			}
		}

		// Firing decisions every 200 ms, only in states that have a chase target. A removed target
		// is cleared here so checkAndAttack never sees it.
		if (elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CHECK_AND_FIRE.ordinal(), 200)) {
			if ((brainAttackState_.state_ == State.MOVING_TO_TARGET_RANDOM_NEARBY) ||
					(brainAttackState_.state_ == State.MOVING_TO_TARGET_SIMPLE_CHASE) ||
					(brainAttackState_.state_ == State.MOVING_TO_INTERCEPT)) {
				boolean tempTargetValid = gameState.hasUnit(plannerTempTargetUnit_); 
				if (tempTargetValid) {
					checkAndAttack(heliState, plannerTempTargetUnit_);
				} else {
					plannerTempTargetUnit_ = null;
				}
			}
		}
		
		// Checked every 100 ms, but not while already evading, so the evasion point is picked
		// once. Leaving evasion is decided by the 500 ms planning step.
		if (elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CHECK_AND_EVADE_MISSILE.ordinal(), 100)) {
			if (brainAttackState_.state_ != State.EVADING_MISSILE) {
				brainAttackState_.state_ = checkAndEvadeMissile(heliState);
			}
		}
	}
	
	/**
	 * Sweeps toward a known target's side, or else toward the far half of the world. In a world of
	 * size 1000, a heli at x = 300 heads right to 975.
	 */
	private State startSearchTarget(HeliState heliState, GameState gameState,
			UnitStateBase targetUnitFound) {
		State state;
		if (targetUnitFound!=null) {
			if (targetUnitFound.getIntPosX() > heliState.getIntPosX()) {
				startSearchTargetRight(heliState, gameState);
				state = State.SEARCHING_TARGET_RIGHT;
			} else {
				startSearchTargetLeft(heliState, gameState);
				state = State.SEARCHING_TARGET_LEFT;
			}				
		} else {
			if (heliState.getIntPosX() < (gameState.worldState_.getWorldSize()/2)) {
				startSearchTargetRight(heliState, gameState);
				state = State.SEARCHING_TARGET_RIGHT;
			} else {
				startSearchTargetLeft(heliState, gameState);
				state = State.SEARCHING_TARGET_LEFT;
			}
		}
		return state;
	}

	/**
	 * Sweeps at the current altitude with turning allowed; timeToShow_ is reset to 0 on each new
	 * goal.
	 */
	private void startSearchTargetRight(HeliState heliState, GameState gameState) {
		heliState.moveLinearToInfo_.isValid_ = true;
		heliState.moveLinearToInfo_.posX_ = gameState.worldState_.getWorldSize() - SEARCH_TRAVEL_WORLD_MARGIN;
		heliState.moveLinearToInfo_.posY_ = heliState.getIntPosY();
		heliState.moveLinearToInfo_.allowTurnAround_ = true;
		heliState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
		heliState.moveLinearToInfo_.timeToShow_ = 0.0f;
	}

	private void startSearchTargetLeft(HeliState heliState, GameState gameState) {
		heliState.moveLinearToInfo_.isValid_ = true;
		heliState.moveLinearToInfo_.posX_ = SEARCH_TRAVEL_WORLD_MARGIN;
		heliState.moveLinearToInfo_.posY_ = heliState.getIntPosY();
		heliState.moveLinearToInfo_.allowTurnAround_ = true;	
		heliState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
		heliState.moveLinearToInfo_.timeToShow_ = 0.0f;
	}
	
	/**
	 * Chooses between the current chase target and the newly found unit. A newly found unit
	 * replaces a still-valid target only when its squared distance (horizontal AABB gap plus
	 * vertical) is smaller and the heli does not use missiles, so a missile lock in progress is
	 * not abandoned.
	 */
	private State checkAndSetMoveTarget(HeliState heliState, GameState gameState,
			UnitStateBase targetUnitFound) {
		boolean tempTargetValid = gameState.hasUnit(plannerTempTargetUnit_);
		State state;
		// With no target at all, the radar preference is cleared and the heli falls back to
		// escorting or searching.
		if (!tempTargetValid && targetUnitFound == null) {
			plannerTempTargetUnit_ = null;
			heliState.radarInfo_.preferredLockTarget_ = null;
			if (brainAttackState_.planner_ == PLANNER.ESCORT) {
				state = checkAndMoveToEscort(heliState, gameState, targetUnitFound);
			} else {
				state = startSearchTarget(heliState, gameState, targetUnitFound);
			}
		} else {
			UnitStateBase newTargetUnit;
			if (!tempTargetValid) {
				newTargetUnit = targetUnitFound;
			} else if (targetUnitFound != null) {
				// Example: current target with gaps (40, 30) scores 2500 and a new unit at (30,
				// 10) scores 1000, so a gun heli switches targets.
				int distOtherX = heliState.getHorzAabbDistFromUnit(plannerTempTargetUnit_);
				int distOtherY = Math.abs(heliState.getIntPosY() - plannerTempTargetUnit_.getIntPosY());
				int distCloseX = heliState.getHorzAabbDistFromUnit(targetUnitFound);
				int distCloseY = Math.abs(heliState.getIntPosY() - targetUnitFound.getIntPosY());
				int distOtherSq = distOtherX * distOtherX + distOtherY * distOtherY;
				int distCloseSq = distCloseX * distCloseX + distCloseY * distCloseY;
				if (distCloseSq < distOtherSq && brainAttackState_.attackLevel_ != ATTACK_LEVEL.USE_MISSILE) {
					newTargetUnit = targetUnitFound;
				} else {
					newTargetUnit = plannerTempTargetUnit_;
				}
			} else {
				newTargetUnit = plannerTempTargetUnit_;
			}
			// A target beyond radar range horizontally is dropped. Escort and patrol helis go IDLE
			// so their planner restarts; others resume the search sweep.
			int dist = Math.abs(heliState.getIntPosX()-newTargetUnit.getIntPosX());
			if (dist > heliState.radarInfo_.maxDist_) {
				if (brainAttackState_.planner_ == PLANNER.ESCORT ||
						brainAttackState_.planner_ == PLANNER.PATROL) {
					state = State.IDLE;						
				} else {
					state = startSearchTarget(heliState, gameState, targetUnitFound);
				}
			} else {
				if (brainAttackState_.planner_ == PLANNER.ESCORT) {
					// An escorting heli first checks whether it has strayed too far from its
					// charge. Any result other than MOVING_TO_ESCORT is replaced by chasing
					// newTargetUnit.
					state = checkAndReturnToEscort(heliState, gameState, targetUnitFound);
					if (state != State.MOVING_TO_ESCORT) {
						state = setMoveTargetPos(heliState, newTargetUnit);
					}
				} else {
					state = setMoveTargetPos(heliState, newTargetUnit);
				}
			}
		}
		return state;
	}

	/**
	 * Makes targetUnit the chase target and preferred radar lock, then sets the move goal
	 * according to the planner and returns the matching State. Zeroing trackedByAiInvalidChecks_
	 * when this heli holds the target's lock keeps the mark placed by checkAndMoveToEscort.
	 * Unknown planner or attack level values throw.
	 */
	private State setMoveTargetPos(HeliState thisState, UnitStateBase targetUnit) {
		State state;
		plannerTempTargetUnit_ = targetUnit;
		thisState.radarInfo_.preferredLockTarget_ = targetUnit;
		if (plannerTempTargetUnit_.trackedByLockingAi_ == thisState) {
			plannerTempTargetUnit_.trackedByAiInvalidChecks_ = 0;
		}
		if (brainAttackState_.planner_ == PLANNER.SIMPLE_CHASE) {
			// RANDOM_ERROR alternates phases using the CHECK_AND_SWITCH_RANDOM_NEARBY timer.
			// Entering fresh gives a 1 to 3 s random phase with the timer reset. When it expires,
			// a 3 to 6 s chase phase starts, then another random phase, and so on. Within a phase
			// the goal is recomputed on each planning step.
			if (brainAttackState_.attackLevel_ == ATTACK_LEVEL.RANDOM_ERROR) {
				if (brainAttackState_.state_ == State.MOVING_TO_TARGET_RANDOM_NEARBY) {
					if (elapsedFrameTimes_.didTimeElapseMsec(
							ElapsedTimes.CHECK_AND_SWITCH_RANDOM_NEARBY.ordinal(),
							plannerTempStateRandomOrChaseTime_ * 1000)) {
						plannerTempStateRandomOrChaseTime_ = 
								MathUtil.getRandomInt(RANDOM_NEARBY_CHASE_TIME_MIN, RANDOM_NEARBY_CHASE_TIME_MAX);						
						setSimpleChaseTargetPos(thisState, targetUnit);
						state = State.MOVING_TO_TARGET_SIMPLE_CHASE;
					} else {
						setCloseRandomTargetPos(thisState, targetUnit);
						state = State.MOVING_TO_TARGET_RANDOM_NEARBY;
					}
				} else if (brainAttackState_.state_ == State.MOVING_TO_TARGET_SIMPLE_CHASE) {
					if (elapsedFrameTimes_.didTimeElapseMsec(
							ElapsedTimes.CHECK_AND_SWITCH_RANDOM_NEARBY.ordinal(),
							plannerTempStateRandomOrChaseTime_ * 1000)) {
						plannerTempStateRandomOrChaseTime_ = 
								MathUtil.getRandomInt(RANDOM_NEARBY_ERROR_TIME_MIN, RANDOM_NEARBY_ERROR_TIME_MAX);
						setCloseRandomTargetPos(thisState, targetUnit);
						state = State.MOVING_TO_TARGET_RANDOM_NEARBY;
					} else {
						setSimpleChaseTargetPos(thisState, targetUnit);
						state = State.MOVING_TO_TARGET_SIMPLE_CHASE;
					}
				} else {
					plannerTempStateRandomOrChaseTime_ = 
							MathUtil.getRandomInt(RANDOM_NEARBY_ERROR_TIME_MIN, RANDOM_NEARBY_ERROR_TIME_MAX);
					setCloseRandomTargetPos(thisState, targetUnit);
					elapsedFrameTimes_.resetElapsedTime(
							ElapsedTimes.CHECK_AND_SWITCH_RANDOM_NEARBY.ordinal());
					state = State.MOVING_TO_TARGET_RANDOM_NEARBY;
				}
			} else if (brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_GUN_ONLY ||
					brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_MISSILE) {
				setSimpleChaseTargetPos(thisState, targetUnit);
				state = State.MOVING_TO_TARGET_SIMPLE_CHASE;
			} else {				
				throw new RuntimeException();
			}			
		} else if (brainAttackState_.planner_ == PLANNER.INTERCEPT) {
			selectInterceptTargetPos(thisState, targetUnit);
			state = State.MOVING_TO_INTERCEPT;
		} else if (brainAttackState_.planner_ == PLANNER.ESCORT) {
			setSimpleChaseTargetPos(thisState, targetUnit);
			state = State.MOVING_TO_TARGET_SIMPLE_CHASE;
		} else if (brainAttackState_.planner_ == PLANNER.PATROL) {
			setSimpleChaseTargetPos(thisState, targetUnit);
			state = State.MOVING_TO_TARGET_SIMPLE_CHASE;
		} else if (brainAttackState_.planner_ == PLANNER.IDLE) {
			// An IDLE planner (set by inactivateBrain) stops moving and clears the move goal.
			stopMove();
			thisState.moveLinearToInfo_.isValid_ = false;
			state = State.IDLE;
		} else {
			throw new RuntimeException();
		}
		return state;
	}
	
	/**
	 * Puts the heli at a stand-off distance on its current side of the target, at gun-sight
	 * height. If it is not facing the target, it starts a turn and returns without a new goal.
	 * While the turn is in progress, later calls also return early.
	 */
	private void setSimpleChaseTargetPos(HeliState thisState, UnitStateBase targetUnit) {
		boolean facingTarget;
		if (thisState.turnedAround_) {
			if (targetUnit.getIntPosX() < thisState.getIntPosX()) {
				facingTarget = true;
			} else {
				facingTarget = false;
			}
		} else {
			if (targetUnit.getIntPosX() > thisState.getIntPosX()) {
				facingTarget = true;
			} else {
				facingTarget = false;
			}
		}

		if (facingTarget) {
			// already facing the target
		} else if (thisState.controlMode_ == HeliState.ControlMode.USER_OR_AI) {
			startTurningAround(thisState);
			return;
		} else if (thisState.controlMode_ == HeliState.ControlMode.TURNING_AROUND) {
			return;
		}
		// Stand-off distance is radar maxDist_ minus a random 0..5, minus the per-weapon
		// reduction, plus a random margin. With maxDist_ 150 and guns against air units, that is
		// about 75..85 units.
		int nearbyPosMarginMin = thisState.radarInfo_.maxDist_;
		nearbyPosMarginMin = nearbyPosMarginMin + MathUtil.getRandomInt(-NEARBY_POS_MARGIN_WIDTH/2, 0);
		if (brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_MISSILE) {
			nearbyPosMarginMin -= NEARBY_POS_RADAR_DIST_LESS_MISSILE;
		} else if (targetUnit.getMovingType() == UnitStateBase.MovingType.GROUND ||
				targetUnit.getMovingType() == UnitStateBase.MovingType.BUILDING) {
			nearbyPosMarginMin -= NEARBY_POS_RADAR_DIST_LESS_GUN_GROUND_UNIT;
		} else {
			nearbyPosMarginMin -= NEARBY_POS_RADAR_DIST_LESS_GUN_AIR_UNIT;
		}
		int simpleChasePosDistX = nearbyPosMarginMin + MathUtil.getRandomInt(NEARBY_POS_MARGIN_WIDTH);
		int simpleChasePosX;
		if (thisState.getIntPosX() < targetUnit.getIntPosX()) {
			simpleChasePosX = targetUnit.getIntPosX() - simpleChasePosDistX;
		} else {
			simpleChasePosX = targetUnit.getIntPosX() + simpleChasePosDistX;
		}
		// Aims the heli at half the target's AABB height above the target's Y, then adds extra
		// altitude against ground units and buildings.
		int simpleChasePosY = targetUnit.getIntPosY() + getGunSightRelPosY(thisState, targetUnit);
		if (targetUnit.getMovingType() == UnitStateBase.MovingType.GROUND ||
				targetUnit.getMovingType() == UnitStateBase.MovingType.BUILDING) {
			if (brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_GUN_ONLY) {
				// keep some altitude above ground units
				simpleChasePosY += MathUtil.getRandomInt(ALTITUDE_AGAINST_GROUND_UNIT_GUN, ALTITUDE_AGAINST_GROUND_UNIT_GUN + 2);
			} else {
				// keep some altitude above ground units
				simpleChasePosY += MathUtil.getRandomInt(ALTITUDE_AGAINST_GROUND_UNIT_MISSILE - 2, ALTITUDE_AGAINST_GROUND_UNIT_MISSILE + 3);
			}
		}
		thisState.moveLinearToInfo_.isValid_ = true;
		thisState.moveLinearToInfo_.posX_ = simpleChasePosX;
		thisState.moveLinearToInfo_.posY_ = simpleChasePosY;
		// Turning is not allowed, because the facing check above already ensured the heli faces
		// the target.
		thisState.moveLinearToInfo_.allowTurnAround_ = false;
		thisState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
		thisState.moveLinearToInfo_.timeToShow_ = 0.0f;
	}

	/**
	 * Returns half the target's AABB height, or 2 when the target has no renderer, no entity or an
	 * empty AABB.
	 */
	private int getGunSightRelPosY(HeliState thisState, UnitStateBase targetUnit) {
		int sightRelPosY = 2;
		UnitRendererBase targetRenderer = targetUnit.getUnitRenderer(null);
		if (targetRenderer != null && targetRenderer.entity_ != null) {
			Rect targetAabb = targetRenderer.entity_.getAabb();
			if (targetAabb.isEmpty() == false) {
				sightRelPosY = targetAabb.height()/2;
			}		
		}
		return sightRelPosY;
	}
	
	/**
	 * Samples 10 random points at stand-off distance on the heli's side of the target and keeps
	 * the one with the smallest Manhattan distance from the heli. With maxDist_ 150 and guns, X
	 * lies 80..90 from the target and Y within plus or minus 40 of it. Turning is allowed only
	 * when the heli is not already facing the target.
	 */
	private void setCloseRandomTargetPos(HeliState thisState, UnitStateBase targetUnit) {
		int randomPosDistX;
		int posDiffCart;
		int closestPosIndex = 0;
		int smallestPosDiffCart = 0;
		int posMarginMin;
		// This variant uses the air-unit gun reduction even for ground targets, unlike
		// setSimpleChaseTargetPos.
		if (brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_MISSILE) {
			posMarginMin = thisState.radarInfo_.maxDist_ - NEARBY_POS_RADAR_DIST_LESS_MISSILE;
		} else {
			posMarginMin = thisState.radarInfo_.maxDist_ - NEARBY_POS_RADAR_DIST_LESS_GUN_AIR_UNIT;
		}
		for (int i = 0; i < RANDOM_NEARBY_POS_NUM_SAMPLES; ++i) {
			randomPosDistX = MathUtil.getRandomInt(posMarginMin, posMarginMin + NEARBY_POS_MARGIN_WIDTH);
			randomPosX_[i] = (thisState.getIntPosX() < targetUnit.getIntPosX())?
					(targetUnit.getIntPosX() - randomPosDistX) :
					(targetUnit.getIntPosX() + randomPosDistX);
			randomPosY_[i] = targetUnit.getIntPosY() + MathUtil.getRandomInt(posMarginMin/-2, posMarginMin/2);
			posDiffCart =
					Math.abs(thisState.getIntPosX() - randomPosX_[i]) +
					Math.abs(thisState.getIntPosY() - randomPosY_[i]);
			if (i == 0 || (posDiffCart < smallestPosDiffCart)) {
				smallestPosDiffCart = posDiffCart;
				closestPosIndex = i;
			}
		}
		
		boolean facingTarget;
		if (thisState.turnedAround_) {
			if (targetUnit.getIntPosX() < thisState.getIntPosX()) {
				facingTarget = true;
			} else {
				facingTarget = false;
			}
		} else {
			if (targetUnit.getIntPosX() > thisState.getIntPosX()) {
				facingTarget = true;
			} else {
				facingTarget = false;
			}
		}
		
		thisState.moveLinearToInfo_.isValid_ = true;
		thisState.moveLinearToInfo_.posX_ = randomPosX_[closestPosIndex];
		thisState.moveLinearToInfo_.posY_ = randomPosY_[closestPosIndex];
		thisState.moveLinearToInfo_.allowTurnAround_ = ! facingTarget;
		thisState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
		thisState.moveLinearToInfo_.timeToShow_ = 0.0f;
	}
	
	/**
	 * Only helicopter targets get an intercept position. For other unit types moveLinearToInfo_ is
	 * left unchanged.
	 */
	private void selectInterceptTargetPos(HeliState thisState, UnitStateBase targetUnit) {
		if (targetUnit instanceof HeliState) {
			HeliState otherState = (HeliState)targetUnit;
			selectInterceptTargetPos(thisState, otherState);
		}
	}

	/**
	 * Picks an intercept point from the relative facing and the horizontal gap. A turnedAround_
	 * heli faces toward smaller X, as the facing checks show.
	 */
	private void selectInterceptTargetPos(HeliState thisState, HeliState otherState) {
		boolean targetFacingMe;
		if (otherState.turnedAround_) {
			if (otherState.getIntPosX() > thisState.getIntPosX()) {
				targetFacingMe = true;
			} else {
				targetFacingMe = false;
			}
		} else {
			if (otherState.getIntPosX() < thisState.getIntPosX()) {
				targetFacingMe = true;
			} else {
				targetFacingMe = false;
			}
		}
		
		boolean facingTarget;
		if (thisState.turnedAround_) {
			if (otherState.getIntPosX() < thisState.getIntPosX()) {
				facingTarget = true;
			} else {
				facingTarget = false;
			}
		} else {
			if (otherState.getIntPosX() > thisState.getIntPosX()) {
				facingTarget = true;
			} else {
				facingTarget = false;
			}
		}
		
		int randomAttackDistX;
		int interceptPosX, interceptPosY;
		boolean moveTargetValid = true;
		boolean allowTurnAround = true;
		int posDiffX = Math.abs(otherState.getIntPosX() - thisState.getIntPosX());
		
		// Far away and not faced by the target: aim just past the target (the gap minus 25 plus 30
		// puts the goal 5 beyond it). Y is shifted 25 down when the target is above 50 and 25 up
		// otherwise.
		if (false == targetFacingMe && posDiffX > INTERCEPT_MOVEAROUND_X) {
			//  too far away and target isn't facing me, try to face it
			interceptPosX = (thisState.getIntPosX() < otherState.getIntPosX()) ?
					(otherState.getIntPosX() - INTERCEPT_MOVEAROUND_X + INTERCEPT_ATTACK_X) :
					(otherState.getIntPosX() + INTERCEPT_MOVEAROUND_X - INTERCEPT_ATTACK_X);
			if (otherState.getIntPosY() > 50) {
				interceptPosY = otherState.getIntPosY() - INTERCEPT_MOVEAROUND_Y;				
			} else {
				interceptPosY = otherState.getIntPosY() + INTERCEPT_MOVEAROUND_Y;				
			}
		} else if (posDiffX < INTERCEPT_MOVEAROUND_X) {
			// too close, try to get some distance
			int posDiffY = Math.abs(otherState.getIntPosY() - thisState.getIntPosY());
			if (facingTarget && targetFacingMe && posDiffY < INTERCEPT_MOVEAROUND_Y) {
				// facing each other at close range, move back horizontally without turning around
				interceptPosX = (otherState.getIntPosX() > thisState.getIntPosX()) ?
						(otherState.getIntPosX() - INTERCEPT_MOVEAROUND_X - INTERCEPT_ATTACK_X) :
						(otherState.getIntPosX() + INTERCEPT_MOVEAROUND_X + INTERCEPT_ATTACK_X);
				interceptPosY = otherState.getIntPosY();				
				allowTurnAround = false;
			} else {
				interceptPosX = (otherState.turnedAround_) ?
						(otherState.getIntPosX() - INTERCEPT_MOVEAROUND_X - INTERCEPT_ATTACK_X) :
						(otherState.getIntPosX() + INTERCEPT_MOVEAROUND_X + INTERCEPT_ATTACK_X);
				if (otherState.getIntPosY() > thisState.getIntPosY()) {
					interceptPosY = otherState.getIntPosY() - INTERCEPT_MOVEAROUND_Y;
				} else {
					interceptPosY = otherState.getIntPosY() + INTERCEPT_MOVEAROUND_Y;
				}
			}
		} else {
			// limbo range, just depends on which direction we're facing
			if (facingTarget) {
				// attack now
				randomAttackDistX = MathUtil.getRandomInt(INTERCEPT_ATTACK_X, INTERCEPT_ATTACK_X + 15);
				interceptPosX = (otherState.turnedAround_) ?
						(otherState.getIntPosX() - randomAttackDistX - INTERCEPT_ATTACK_X) :
						(otherState.getIntPosX() + randomAttackDistX + INTERCEPT_ATTACK_X);
				interceptPosY = otherState.getIntPosY() + getGunSightRelPosY(thisState, otherState);
				allowTurnAround = false;
			} else {
				HeliBrainBase heliBrain = (HeliBrainBase) thisState.getBrain();
				heliBrain.startTurningAround(thisState);
				interceptPosX = interceptPosY = 0;
				moveTargetValid = false;
			}
		}
		
		thisState.moveLinearToInfo_.isValid_ = moveTargetValid;
		if (moveTargetValid) {
			thisState.moveLinearToInfo_.posX_ = interceptPosX;
			thisState.moveLinearToInfo_.posY_ = interceptPosY;
			thisState.moveLinearToInfo_.allowTurnAround_ = allowTurnAround;
			thisState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
			thisState.moveLinearToInfo_.timeToShow_ = 0.0f;
		}
	}
	
	/**
	 * Returns IDLE unless targetUnitFound is the named escorted unit. Otherwise it picks the
	 * closest of 10 points within 20 of that unit. It engages an enemy if one is closer than the
	 * distance-scaled threshold and, for missile users, not already tracked by a locking AI.
	 */
	private State checkAndMoveToEscort(HeliState thisState, GameState gameState,
			UnitStateBase targetUnitFound) {
		if (targetUnitFound != null && targetUnitFound.unitName_.equals(
				brainAttackState_.targetUnitName_)) {
			int scoreRandomNearPosX = 0, scoreRandomNearPosY = 0;
			int randomNearPosX, randomNearPosY;
			// chose random spot to follow
			int lowestScore = -1;
			for (int i = 0; i < RANDOM_NEARBY_POS_NUM_SAMPLES; ++i) {
				randomNearPosX = targetUnitFound.getIntPosX() + MathUtil.getRandomInt(-ESCORT_RADIUS, ESCORT_RADIUS);
				randomNearPosY = targetUnitFound.getIntPosY() + MathUtil.getRandomInt(-ESCORT_RADIUS, ESCORT_RADIUS);
				int scoreDist = Math.abs(thisState.getIntPosX() - randomNearPosX) +
						Math.abs(thisState.getIntPosY() - randomNearPosY);
				if (lowestScore == -1 || scoreDist < lowestScore) {
					scoreRandomNearPosX = randomNearPosX;
					scoreRandomNearPosY = randomNearPosY;
					lowestScore = scoreDist;
				}
			}
			// check for dangers, like enemy units coming too close
			UnitStateBase.UnitDistanceInfo distInfo = UnitCollisionUtil.getClosestUnit(thisState, gameState,
					brainAttackState_.targetRace_, brainAttackState_.targetMovingType_,        
					100, ESCORT_MAX_DIST_TO_START_ENGAGE,
					thisState.radarInfo_.maxDist_, UnitCollisionUtil.UnitRelDirection.BOTH, true);
			// Distance is Manhattan-like: horizontal AABB gap plus vertical distance. It is only
			// used when distInfo is valid.
			int cartDistToOtherUnit = distInfo.horzAabbDistAbs_ + distInfo.vertDist_;
			int cappedDist = Math.min(ESCORT_MAX_DIST_TO_START_ENGAGE, ESCORT_DIST_FACTOR_TO_START_ENGAGE*lowestScore);
			int maxDist = Math.max(ESCORT_MIN_DIST_TO_START_ENGAGE, cappedDist);
			boolean canTrack = true;
			if (distInfo.isValid()) {
				if (brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_MISSILE) {
					if (distInfo.otherUnit_.trackedByLockingAi_ != null) {
						// if USE_MISSILE, make sure the other unit isn't being tracked
						canTrack = false;	
					}
				}
			}
			if (distInfo.isValid() && cartDistToOtherUnit < maxDist && canTrack) {
				plannerTempTargetUnit_ = null;
				thisState.radarInfo_.preferredLockTarget_ = null;
				// Claiming the enemy here makes other missile escorts skip it through the canTrack
				// check.
				if (brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_MISSILE) {
					// mark this unit is being tracked
					distInfo.otherUnit_.trackedByLockingAi_ = thisState;
				}
				return setMoveTargetPos(thisState, distInfo.otherUnit_);
			} else {
				thisState.moveLinearToInfo_.isValid_ = true;
				thisState.moveLinearToInfo_.posX_ = scoreRandomNearPosX;
				thisState.moveLinearToInfo_.posY_ = scoreRandomNearPosY;
				// Turning is allowed only when the escort point is more than 40 away, so the heli
				// does not flip direction while holding formation.
				thisState.moveLinearToInfo_.allowTurnAround_= (lowestScore > NEARBY_POS_RADAR_DIST_LESS_GUN_GROUND_UNIT) ?
						true : false;
				thisState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
				return State.MOVING_TO_ESCORT;
			}
		} else {
			return State.IDLE;
		}
	}
	
	/**
	 * Resetting the sentinel makes checkAndPatrol send the heli to the configured patrol centre
	 * first.
	 */
	private State startPatrol(HeliState thisState, GameState gameState,
			UnitStateBase targetUnitFound) {
		plannerTempTargetPosX_ = Integer.MIN_VALUE;
		return checkAndPatrol(thisState, gameState, targetUnitFound);
	}
	
	/**
	 * Attacks the closest candidate when it is nearer than radar maxDist_. Otherwise it first
	 * flies to (targetPosX_, 50), then picks a new random point each time
	 * moveLinearToInfo_.isValid_ becomes false. Unlike the other searches, this one includes
	 * radar-tracked units.
	 */
	private State checkAndPatrol(HeliState thisState, GameState gameState,
			UnitStateBase targetUnitFound) {
		State state;
		// check for dangers, like enemy units coming too close
		UnitStateBase.UnitDistanceInfo distInfo = UnitCollisionUtil.getClosestUnit(thisState, gameState,
				brainAttackState_.targetRace_, brainAttackState_.targetMovingType_,        
				100, PATROL_MAX_DIST_TO_START_ENGAGE,
				thisState.radarInfo_.maxDist_, UnitCollisionUtil.UnitRelDirection.BOTH, false);
		int cartDistToOtherUnit = distInfo.horzAabbDistAbs_ + distInfo.vertDist_;
		if (distInfo.isValid() && cartDistToOtherUnit < thisState.radarInfo_.maxDist_) {
			// intercept and attack
			state = setMoveTargetPos(thisState, distInfo.otherUnit_);
		} else {
			if (plannerTempTargetPosX_ == Integer.MIN_VALUE) {
				plannerTempTargetPosX_ = brainAttackState_.targetPosX_;
				plannerTempTargetPosY_ = 50;				
				thisState.moveLinearToInfo_.isValid_ = true;
				thisState.moveLinearToInfo_.posX_ = plannerTempTargetPosX_;
				thisState.moveLinearToInfo_.posY_ = plannerTempTargetPosY_;
				thisState.moveLinearToInfo_.allowTurnAround_ = true;
				thisState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
			} else if (!thisState.moveLinearToInfo_.isValid_) {
				// done moving to target, choose another random one
				plannerTempTargetPosX_ = brainAttackState_.targetPosX_ +
						MathUtil.getRandomInt(-PATROL_RADIUS_X, PATROL_RADIUS_X);
				plannerTempTargetPosX_ = Math.max(SEARCH_TRAVEL_WORLD_MARGIN, plannerTempTargetPosX_);
				plannerTempTargetPosX_ = Math.min(gameState.worldState_.getWorldSize() - SEARCH_TRAVEL_WORLD_MARGIN,
						plannerTempTargetPosX_);
				int targetPosY = 50;
				if (distInfo.isValid()) {
					targetPosY = distInfo.otherUnit_.getIntPosY();
				}
				plannerTempTargetPosY_ = targetPosY +
						MathUtil.getRandomInt(-PATROL_RADIUS_Y, PATROL_RADIUS_Y);
				plannerTempTargetPosY_ = Math.max((PATROL_RADIUS_Y), plannerTempTargetPosY_);
				plannerTempTargetPosY_ = Math.min((100 - PATROL_RADIUS_Y),
						plannerTempTargetPosY_);
				thisState.moveLinearToInfo_.isValid_ = true;
				thisState.moveLinearToInfo_.posX_ = plannerTempTargetPosX_;
				thisState.moveLinearToInfo_.posY_ = plannerTempTargetPosY_;				
				thisState.moveLinearToInfo_.allowTurnAround_ = true;
				thisState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
			}
			state = State.MOVING_TO_PATROL;
		}
		return state;
	}
	
	/**
	 * Breaks off an engagement when the named escorted unit is more than 250 away by Manhattan
	 * distance. Firing stops and escort planning runs again. In every other case the current State
	 * is kept.
	 */
	private State checkAndReturnToEscort(HeliState thisState, GameState gameState,
			UnitStateBase targetUnitFound) {
		State state;
		if (targetUnitFound != null && targetUnitFound.unitName_.equals(
				brainAttackState_.targetUnitName_)) {
			int interceptScore =
					Math.abs(thisState.getIntPosX() - targetUnitFound.getIntPosX()) +
					Math.abs(thisState.getIntPosY() - targetUnitFound.getIntPosY());
			if (interceptScore > ESCORT_MAX_RADIUS_TO_STOP_ENGAGE) {
				stopFire();
				state = checkAndMoveToEscort(thisState, gameState,
						targetUnitFound);
			} else {
				state = brainAttackState_.state_;
			}
		} else {
			state = brainAttackState_.state_;
		}
		return state;
	}
	
	/**
	 * Fire control for the chase target. A dead target stops firing. Gun-only and RANDOM_ERROR
	 * helis fire guns only while in range with bullets left. The IDLE planner never fires.
	 */
	private void checkAndAttack(HeliState thisState, UnitStateBase targetUnit) {
		if (targetUnit.hitPoint_ == 0) {
			stopFire();
			return;
		}
		
		boolean targetInRange = isTargetInRange(thisState, targetUnit);
		if ((brainAttackState_.planner_ == PLANNER.SIMPLE_CHASE) ||
				(brainAttackState_.planner_ == PLANNER.INTERCEPT) ||
				(brainAttackState_.planner_ == PLANNER.ESCORT) ||
				(brainAttackState_.planner_ == PLANNER.PATROL)) {
			if ((brainAttackState_.attackLevel_ == ATTACK_LEVEL.RANDOM_ERROR) ||
					(brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_GUN_ONLY)) {
				if (getCommandFire() == CommandFire.NONE) {
					if (targetInRange && thisState.ammoBullet_ > 0) {
						startFirePrimaryWeapon();
					}
				} else {
					if (! targetInRange || thisState.ammoBullet_ == 0 ) {
						stopFire();
					}
				}
			} else if (brainAttackState_.attackLevel_ == ATTACK_LEVEL.USE_MISSILE) {
				// Missile users not firing launch a rocket once the radar has locked a target and
				// rockets remain. Otherwise they fire guns while the radar is trying to lock or
				// the target already has a radar tracker on it. The condition reduces to either of
				// those being non-null.
				if (getCommandFire() == CommandFire.NONE) {
					RadarTrackerBase targetUnitRadarTracker = null;
					if (targetUnit.radarTrackerActor_ != null) {
						targetUnitRadarTracker = targetUnit.radarTrackerActor_;
					} else if (targetUnit.radarTrackerAi_ != null) {
						targetUnitRadarTracker = targetUnit.radarTrackerAi_;
					} 

					if (thisState.radarInfo_.targetUnit_ != null && thisState.ammoRocket_ > 0) {
						fireSecondaryWeapon();
					} else if (
							(thisState.radarInfo_.targetUnitTryingToLock_ != null) ||
							(thisState.radarInfo_.targetUnitTryingToLock_ == null && targetUnitRadarTracker != null)) {
						if (thisState.ammoBullet_ > 0) {
							startFirePrimaryWeapon();
						}
					}
				} else {
					// Gun fire started for missile users stops when the target leaves range, the
					// lock attempt ends or bullets run out. A secondary-weapon command is left
					// alone here.
					if (getCommandFire() == CommandFire.PRIMARY_WEAPON) {
						if (! targetInRange) {
							stopFire();
						} else {
							if (thisState.radarInfo_.targetUnitTryingToLock_ == null ||
									thisState.ammoBullet_ == 0 ) {
								stopFire();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Out of range when the target has no renderer entity. In range whenever the radar is scanning
	 * with a lock candidate or a locked target, whatever the geometry. Otherwise the heli must
	 * face the target, be within maxDist_ horizontally, and be within the target's AABB height
	 * vertically.
	 */
	private boolean isTargetInRange(HeliState thisState, UnitStateBase otherUnit) {
		boolean inRange = true;
		
		UnitRendererBase otherUnitRenderer = otherUnit.getUnitRenderer(null);
		if (otherUnitRenderer == null || otherUnitRenderer.entity_ == null) {
			inRange = false;
		} else if (thisState.radarInfo_.isScanning_ &&
				(thisState.radarInfo_.targetUnitTryingToLock_ != null ||
				thisState.radarInfo_.targetUnit_ != null)) {
			// radar is scanning with a target to lock or already locked, keep it in range
			inRange = true;
		} else {
			boolean isFacing = false;
			if (thisState.turnedAround_) {
				if (otherUnit.getIntPosX() < thisState.getIntPosX()) {
					isFacing = true;
				} else {
					isFacing = false;
				}
			} else {
				if (otherUnit.getIntPosX() > thisState.getIntPosX()) {
					isFacing = true;
				} else {
					isFacing = false;
				}
			}
			float posDiffAbsX = Math.abs(thisState.getFloatPosX() - otherUnit.getFloatPosX());
			float posDiffAbsY = Math.abs(thisState.getFloatPosY() - otherUnit.getFloatPosY());
			if (!isFacing ||
					posDiffAbsX > thisState.radarInfo_.maxDist_ ||
					posDiffAbsY > otherUnitRenderer.entity_.getAabb().height()) {
				inRange = false;
			}
		}
		return inRange;
	}
	
	/**
	 * Moves this heli's AABB to the current move goal and looks for another unit of its own race
	 * overlapping it. If one is found, the goal is replaced by the closest of 10 points within one
	 * AABB width and height of that unit. Relies on onFrameUpdate having returned early when the
	 * renderer is null.
	 */
	private void checkAndApplyFlocking(HeliState heliState, GameState gameState) {
		if (heliState.moveLinearToInfo_.isValid_ == false) {
			return;
		}

		HeliRenderer heliRenderer = (HeliRenderer) heliState.getUnitRenderer(null);
		if (heliRenderer.entity_ == null) {
			return;
		}

		Rect heliAabb = heliRenderer.entity_.getAabb();
		if (heliAabb.isEmpty()) {
			return;
		}
		
		// check for friendly units around the move target position
		aiCollDetAabb_.set(heliAabb);
		aiCollDetAabb_.offset(heliState.moveLinearToInfo_.posX_ - heliState.getIntPosX(),
				heliState.moveLinearToInfo_.posY_ - heliState.getIntPosY());
		GameState.UnitList unitsAiCollDet = UnitCollisionUtil.getUnitsIntersectingBbox(aiCollDetAabb_,
				gameState, heliState.getRace(), UnitStateBase.MovingType.invalid_max, 1);
		UnitStateBase unitToAvoidColl = null;
		ListIterator<UnitStateBase> collIter = unitsAiCollDet.listIterator();
		while (collIter.hasNext()) {
			UnitStateBase collUnit = collIter.next();
			if (collUnit != heliState) {
				unitToAvoidColl = collUnit;
				break;
			}
		}
		if (unitToAvoidColl != null) {
			int radiusX = heliAabb.width();
			int radiusY = heliAabb.height();
			// chose random spot to follow
			int randomNearPosX, randomNearPosY;
			// cartDistToColl is added equally to every sample, so it does not change which point
			// is chosen.
			int cartDistToColl = Math.abs(heliState.getIntPosX() - unitToAvoidColl.getIntPosX()) +
					Math.abs(heliState.getIntPosY() - unitToAvoidColl.getIntPosY());
			int lowestScore = -1;
			for (int i = 0; i < RANDOM_NEARBY_POS_NUM_SAMPLES; ++i) {
				randomNearPosX = unitToAvoidColl.getIntPosX() + MathUtil.getRandomInt(-radiusX, radiusX);
				randomNearPosY = unitToAvoidColl.getIntPosY() + MathUtil.getRandomInt(-radiusY, radiusY);
				int scoreDist = Math.abs(heliState.getIntPosX() - randomNearPosX) + cartDistToColl +
						Math.abs(heliState.getIntPosY() - randomNearPosY);
				if (lowestScore == -1 || scoreDist < lowestScore) {
					lowestScore = scoreDist;
					heliState.moveLinearToInfo_.posX_ = randomNearPosX;
					heliState.moveLinearToInfo_.posY_ = randomNearPosY;
					heliState.moveLinearToInfo_.timeToShow_ = 0.0f;
				}
			}
		}
	}
	
	/**
	 * When a radar tracker is on this heli, all moves and fire stop and it flies horizontally away
	 * from the tracker while climbing or diving. Without a tracker the current State is kept.
	 */
	private State checkAndEvadeMissile(HeliState heliState) {
		State state;
		RadarTrackerBase radarTracker = null;
		if (heliState.radarTrackerActor_ != null) {
			radarTracker = heliState.radarTrackerActor_;
		} else if (heliState.radarTrackerAi_ != null) {
			radarTracker = heliState.radarTrackerAi_;
		} 
		if (radarTracker == null) {
			state = brainAttackState_.state_;
		} else {
			// A multiple of 10 from getRandomInt(3, 8): a draw of 5 gives 50 units away from the
			// tracker's X.
			int evadePosDiffX =
					MathUtil.getRandomInt(3, 8) * 100 / 10;
			int evadePosX;
			if (radarTracker.posX_ > heliState.getFloatPosX()) {
				evadePosX = heliState.getIntPosX() - evadePosDiffX;
			} else {
				evadePosX = heliState.getIntPosX() + evadePosDiffX;
			}
			// MI28 uses a 33 margin, other classes 25. Within that margin of the top the heli
			// dives to 0, within it of the bottom it climbs to 100. Otherwise it continues in its
			// current vertical direction.
			int evadeAltMargin;
			if (heliState.getUnitClass() == HeliState.UnitClass.MI28) {
				evadeAltMargin = 100 / 3;
			} else if (heliState.getUnitClass() == HeliState.UnitClass.MI24) {
				evadeAltMargin = 100 / 4;
			} else {
				evadeAltMargin = 100 / 4;
			}
			int evadePosY;
			if (heliState.getIntPosY() > 100 - evadeAltMargin) {
				evadePosY = 0;
			} else if (heliState.getIntPosY() < evadeAltMargin) {
				evadePosY = 100;
			} else {
				if (heliState.vertSpeed_ > 0) {
					evadePosY = 100;
				} else {
					evadePosY = 0;
				}
			}			
			heliState.stopAllMoveAndFire();
			heliState.moveLinearToInfo_.isValid_ = true;
			heliState.moveLinearToInfo_.posX_ = evadePosX;
			heliState.moveLinearToInfo_.posY_ = evadePosY;
			heliState.moveLinearToInfo_.allowTurnAround_ = false;
			heliState.moveLinearToInfo_.maxSpeedRatio_ = brainAttackState_.moveToMaxSpeedRatio_;
			state = State.EVADING_MISSILE;
		}
		return state;
	}
	
	/**
	 * Going IDLE after the last tracker leaves makes the next planning step restart the configured
	 * planner from scratch.
	 */
	private State checkAndStopEvadingMissile(HeliState heliState) {
		State state;
		// keep evading while any tracker is still on this heli
		if (heliState.radarTrackerActor_ != null || heliState.radarTrackerAi_ != null) {
			state = brainAttackState_.state_;			
		} else {
			stopMove();
			state = State.IDLE;
		}
		return state;
	}
}
