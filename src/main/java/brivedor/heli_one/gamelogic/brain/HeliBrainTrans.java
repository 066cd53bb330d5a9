/*
 * Steers a transport helicopter toward a set destination and, every 500 ms, checks whether the
 * nearest opposing air unit is close enough to need a reaction. onFrameUpdate runs a small state
 * machine (IDLE, MOVING_TO_DESTINATION, EVADING). onDestinationSet and evadeIfNecessary both write
 * the helicopter's moveLinearToInfo_ target, so whichever ran last decides where it heads. Only
 * the destination and the planner are serialized; after loading, the state is IDLE again, and the
 * next check re-issues the move.
 */
package brivedor.heli_one.gamelogic.brain;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.unit.HeliRenderer;
import brivedor.util.Logger;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class HeliBrainTrans extends HeliBrainBase
{
private static final long serialVersionUID = 1L;
private static final boolean SHOW_PLANNER_DEBUG_INFO = false;

// interval between state check and change if necessary
private static enum ElapsedTimes { CHECK_AND_CHANGE_STATE }
	
/**
 * Together with the Y limit, this defines the detection box: another unit counts as close only
 * when |dx| < 120 and |dy| < 20.
 */
private static final int HORZ_DIST_X_TO_DETECT_COLL = 120;
private static final int HORZ_DIST_Y_TO_DETECT_COLL = 20;
/**
 * When the other unit is ahead and nearer than this in X, the local planners hold X instead of
 * pushing forward; this is also the margin kept from both world edges.
 */
private static final int MIN_DIST_TO_OTHER_UNIT = 40;

private static final float EVASION_SLOW_IF_NEARBY = 0.8f;
private static final float EVASION_SLOW_Y_MOVE_RATIO = 0.5f;

/**
 * Compared against the Manhattan distance to the destination; below it, the destination counts as
 * reached.
 */
public static final int MIN_DIST_TO_DEST = 1;

// variables for heuristic planner
private int plannerTempStateForceMoveDir_;
/**
 * Forced vertical escape used near the Y limits: the direction is -1 (down), 1 (up) or 0 (none),
 * and the distance is the Y value at which the forced move ends. Neither field is serialized, so
 * both are 0 after loading.
 */
private int plannerTempStateForceMoveDist_;

public enum PLANNER { STOP_AND_GO, LOCAL_DETECT_EVADE_SLOW, LOCAL_DETECT_EVADE_FAST }
private enum State { IDLE, MOVING_TO_DESTINATION, EVADING }
/**
 * Holds the destination, the planner and the current state; state_ is not written and comes back
 * as IDLE.
 */
protected class BrainTransState implements Serializable
{
	private static final long serialVersionUID = 1L;
	public State state_;
	public int transportDestinationX_;
	public int transportDestinationY_;
	public PLANNER planner_;
	public BrainTransState(int destPosX, int destPosY, PLANNER planner)
	{
		init();
		
		transportDestinationX_ = destPosX;
		transportDestinationY_ = destPosY;
		planner_ = planner;
	}
	public void reset()
	{
		init();
	}
	private void init()
	{
		state_ = State.IDLE;
	}
	
	//////////////////////////////////////////////////////////////////
	// custom serialization	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeInt(transportDestinationX_);
		oos.writeInt(transportDestinationY_);
		oos.writeObject(planner_);
	}
	private void readObject(ObjectInputStream ois) 
		throws OptionalDataException, ClassNotFoundException, IOException
	{
		// The fields are read in the same order writeObject wrote them; init() then restores
		// state_, which the stream does not carry.
		transportDestinationX_ = ois.readInt();
		transportDestinationY_ = ois.readInt();
		planner_ = (PLANNER)ois.readObject();

		init();
	}
	
}
protected BrainTransState brainTransState_;

//////////////////////////////////////////////////////////////////////
//	custom serialization	
private void writeObject(ObjectOutputStream oos) throws IOException
{
	oos.writeObject(brainTransState_);
	
	Logger.logInfo("  HeliBrainTrans writeObject, state_: " + brainTransState_.state_);
	
}
private void readObject(ObjectInputStream ois) 
	throws OptionalDataException, ClassNotFoundException, IOException
{
	brainTransState_ = (BrainTransState)ois.readObject();
	
	Logger.logInfo("  HeliBrainTrans readObject, state_: " + brainTransState_.state_);
	
	initHeliBrain();	// must re-init after deserialization
}

public HeliBrainTrans(int destPosX, int destPosY, PLANNER planner)
{
	// Reserves one elapsed-time slot per ElapsedTimes entry; the slot is indexed by its ordinal in
	// onFrameUpdate.
	super(ElapsedTimes.values().length);
	
	brainTransState_ = new BrainTransState(destPosX, destPosY, planner);
	
	initHeliBrain();
	resetHeliBrain();
}
@Override protected void initHeliBrain()
{
	super.initHeliBrain();
}
@Override public void resetHeliBrain()
{
	super.resetHeliBrain();
}
@Override public void inactivateBrain(UnitStateBase unitState)
{
	// Returning to IDLE means that after reactivation the next check re-issues the destination
	// move.
	brainTransState_.state_ = State.IDLE;
	HeliState heliState = (HeliState)unitState;
	heliState.stopAllMoveAndFire();
	super.inactivateBrain(unitState);
}
@Override
public void onFrameUpdate(int frameLengthMsec, UnitStateBase unitState, GameState gameState)
{
	super.onFrameUpdate(frameLengthMsec, unitState, gameState, 
			HeliBrainBase.RadarTrackType.HELI_AI_NON_EXCLUSIVE_LOCK);
	// The base update can leave the brain inactive, in which case no movement decisions are made.
	if(brainRunningState_ == BrainBase.BrainRunningState.INACTIVE)
	{
		return;
	}
	HeliState heliState = (HeliState)unitState;

	HeliRenderer heliRenderer = (HeliRenderer)heliState.getUnitRenderer(null);
	if(heliRenderer == null)
	{
		return;
	}
	if(heliState.getUnitClass() == HeliState.UnitClass.INVALID)
	{
		gameState.removeUnit(unitState);
		return;
	}
	
	// Decisions run at most every 500 ms rather than every frame.
	if(elapsedFrameTimes_.didTimeElapseMsec
	   (ElapsedTimes.CHECK_AND_CHANGE_STATE.ordinal(), 500))
	{
		if(brainTransState_.state_ == State.IDLE)
		{
			brainTransState_.state_ = State.MOVING_TO_DESTINATION;
			onDestinationSet(heliState);
		}
		else if(brainTransState_.state_ == State.MOVING_TO_DESTINATION
				|| brainTransState_.state_ == State.EVADING)
		{
			// Finds the closest opponent air unit within the helicopter's radar range; an invalid
			// result means no unit qualified.
			UnitStateBase.UnitDistanceInfo distInfo = 
				UnitCollisionUtil.getClosestUnit(unitState, gameState, 
										heliState.getOpponentRace(), UnitStateBase.MovingType.AIR, 100,
										heliState.radarInfo_.maxDist_, heliState.radarInfo_.maxDist_,
										UnitCollisionUtil.UnitRelDirection.BOTH, false);
			boolean didEvade = false;
			if(distInfo.isValid())
			{
				didEvade = 
					evadeIfNecessary(distInfo.otherUnit_, heliState, gameState);
			}
			// Evasion overwrote moveLinearToInfo_, so leaving EVADING must restore the destination
			// target; while MOVING_TO_DESTINATION with no threat, the existing target is left
			// alone.
			if(didEvade == false)
			{
				if(brainTransState_.state_ == State.EVADING)
				{
					brainTransState_.state_ = State.MOVING_TO_DESTINATION;
					onDestinationSet(heliState);
				}
			}
			else
			{
				brainTransState_.state_ = State.EVADING;
			}
		}
	}
}
public void changeDestination(HeliState heliState, int posX, int posY)
{
	brainTransState_.transportDestinationX_ = posX;
	brainTransState_.transportDestinationY_ = posY;
	onDestinationSet(heliState);
}
private void onDestinationSet(HeliState heliState)
{
	// Manhattan distance: a helicopter at (10, 5) with a destination of (10, 5.5) gives 0.5, which
	// is below 1, so movement stops instead of a target being set.
	float curDist = 
		Math.abs(heliState.getFloatPosX() - brainTransState_.transportDestinationX_) +
		Math.abs(heliState.getFloatPosY() - brainTransState_.transportDestinationY_);
	if(curDist < MIN_DIST_TO_DEST)
	{
		heliState.moveLinearToInfo_.isValid_ = false;
		stopMove();
	}				
	else
	{
		heliState.moveLinearToInfo_.isValid_ = true;
		heliState.moveLinearToInfo_.posX_ = brainTransState_.transportDestinationX_;
		heliState.moveLinearToInfo_.posY_ = brainTransState_.transportDestinationY_;
		heliState.moveLinearToInfo_.maxSpeedRatio_ = 1.0f;
		heliState.moveLinearToInfo_.timeToShow_ = 0.0f;
	}
}
/**
 * Returns true when it changed the movement target or commands for this check, and false when the
 * other unit is outside the reaction zone.
 */
private boolean evadeIfNecessary(UnitStateBase otherUnit, HeliState thisState, 
		GameState gameState)
{
	float posDiffX = otherUnit.getFloatPosX() - thisState.getFloatPosX();
	float posDiffY = otherUnit.getFloatPosY() - thisState.getFloatPosY();
	boolean otherUnitInFront;
	// Facing decides what counts as ahead: when turnedAround_ is set, ahead is negative X.
	if(thisState.turnedAround_)
	{
		otherUnitInFront = (posDiffX < 0) ? true : false;
	}
	else
	{
		otherUnitInFront = (posDiffX > 0) ? true : false;
	}
	
	if(brainTransState_.planner_ == PLANNER.STOP_AND_GO)
	{
		// STOP_AND_GO reacts only to units ahead: it clears the target and halts both move
		// commands. Because it returns true, the state stays EVADING and is retried on the next
		// check.
		if(Math.abs(posDiffY) < HORZ_DIST_Y_TO_DETECT_COLL &&
		   Math.abs(posDiffX) < HORZ_DIST_X_TO_DETECT_COLL &&
		   otherUnitInFront == true)
		{
			thisState.moveLinearToInfo_.isValid_ = false;
			moveVertCommand_ = CommandMove.MOVE_NONE;
			moveHorzCommand_ = CommandMove.MOVE_NONE;
		}
		else
		{
			return false;
		}
	}
	else if(brainTransState_.planner_ == PLANNER.LOCAL_DETECT_EVADE_SLOW ||
			brainTransState_.planner_ == PLANNER.LOCAL_DETECT_EVADE_FAST)
	{
		// The local planners react to a unit in the box whether it is ahead or behind.
		if(Math.abs(posDiffY) < HORZ_DIST_Y_TO_DETECT_COLL &&
		   Math.abs(posDiffX) < HORZ_DIST_X_TO_DETECT_COLL)
		{
			float evadeDestX;
			// A unit very close ahead makes the helicopter hold its X position; otherwise it keeps
			// advancing 120 along its facing while sidestepping vertically.
			if(Math.abs(posDiffX) < MIN_DIST_TO_OTHER_UNIT & otherUnitInFront == true)
			{
				evadeDestX = thisState.getFloatPosX();
			}
			else if(thisState.turnedAround_)
			{
				evadeDestX = thisState.getFloatPosX() - HORZ_DIST_X_TO_DETECT_COLL;
			}
			else
			{
				evadeDestX = thisState.getFloatPosX() + HORZ_DIST_X_TO_DETECT_COLL;
			}
			
			// Clamps X to the range [40, worldSize - 40].
			evadeDestX = Math.max(MIN_DIST_TO_OTHER_UNIT, evadeDestX);
			evadeDestX = Math.min(gameState.worldState_.getWorldSize() - MIN_DIST_TO_OTHER_UNIT, evadeDestX);
			
			float evadeDestY;

			// The Y range allowed for evasion targets.
			int minDestY = 1;
			int maxDestY = 95;
			
			// While a forced move is active, the target is pushed 120 in that direction until the
			// Y threshold is reached, overriding the normal sidestep.
			if(plannerTempStateForceMoveDir_ == -1)	// forced moving down
			{
				if(thisState.getIntPosY() <= plannerTempStateForceMoveDist_)
				{
					plannerTempStateForceMoveDir_ = 0;
				}
				evadeDestY = thisState.getFloatPosY() - HORZ_DIST_X_TO_DETECT_COLL;
			}
			else if(plannerTempStateForceMoveDir_ == 1)	// forced moving up
			{
				if(thisState.getIntPosY() >= plannerTempStateForceMoveDist_)
				{
					plannerTempStateForceMoveDir_ = 0;
				}
				evadeDestY = thisState.getFloatPosY() + HORZ_DIST_X_TO_DETECT_COLL;
			}
			else
			{
				// The sidestep grows as the units align: a dy of 5 gives 72 * (1 - 5/20) = 54,
				// halved to 27 by the SLOW planner. Because posDiffY is positive, the target
				// becomes y - 27, away from the other unit.
				float evadeDestDistY = 
					72.0f *
					(1.0f - (Math.abs(posDiffY) / HORZ_DIST_Y_TO_DETECT_COLL));
				if(brainTransState_.planner_ == PLANNER.LOCAL_DETECT_EVADE_SLOW)
				{
					evadeDestDistY *= EVASION_SLOW_Y_MOVE_RATIO;
				}
				if(posDiffY > 0)
				{
					evadeDestY = thisState.getFloatPosY() - evadeDestDistY;
				}
				else
				{
					evadeDestY = thisState.getFloatPosY() + evadeDestDistY;
				}					
				// Near the bottom (y <= 21), a forced upward move starts and runs until y reaches
				// 20 plus a random amount; near the top (y >= 75), a forced downward move starts,
				// with the threshold mirrored from 95.
				if(thisState.getIntPosY() <= minDestY + HORZ_DIST_Y_TO_DETECT_COLL)
				{
					plannerTempStateForceMoveDir_ = 1;
					plannerTempStateForceMoveDist_ = 
						HORZ_DIST_Y_TO_DETECT_COLL + 
						MathUtil.getRandomInt(33);
				}
				else if(thisState.getIntPosY() >= maxDestY - HORZ_DIST_Y_TO_DETECT_COLL)
				{
					plannerTempStateForceMoveDir_ = -1;
					plannerTempStateForceMoveDist_ = 
						maxDestY - (HORZ_DIST_Y_TO_DETECT_COLL + 
							MathUtil.getRandomInt(33));
				}
			}
			
			// The clamp keeps the target inside [1, 95] even when a forced move pushes it 120 past
			// either edge.
			evadeDestY = Math.max(minDestY, evadeDestY);
			evadeDestY = Math.min(maxDestY, evadeDestY);
			
			thisState.moveLinearToInfo_.isValid_ = true;
			thisState.moveLinearToInfo_.posX_ = (int)evadeDestX;
			thisState.moveLinearToInfo_.posY_ = (int)evadeDestY;
			// Evasion moves run at a 0.8 speed ratio.
			thisState.moveLinearToInfo_.maxSpeedRatio_ = EVASION_SLOW_IF_NEARBY;
			thisState.moveLinearToInfo_.timeToShow_ = 0.0f;
		}
		else
		{
			// Once the other unit leaves the box, any forced move is cancelled, and returning
			// false lets onFrameUpdate restore the destination.
			plannerTempStateForceMoveDir_ = 0;
			return false;
		}
	}
	
	return true;
}	
}
