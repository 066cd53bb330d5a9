/*
 * Holds the state every unit kind shares: a float position, race and movement class, hit points, a
 * brain, radar info and collision-detection bookkeeping. Custom writeObject/readObject save a
 * fixed subset in one order, and readObject rebuilds the non-saved helpers through
 * initUnitStateBase. The linear-move target is saved only when the brain asks for it. Collisions
 * are paired: setInCollision links both units and setNotInCollision unlinks both, while
 * shouldDetectColl uses the last checked position to skip repeat checks. Subclasses supply the
 * renderer, whose entity AABB drives the center, size and horizontal-gap queries.
 */
package brivedor.heli_one.gamestate;

import android.graphics.Rect;

import brivedor.heli_one.gamelogic.brain.BrainBase;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

// define enums etc. to be inherrited by subclasses
public abstract class UnitStateBase implements Serializable
{
	/**
	 * Target of a straight-line move plus its validity flag. As a non-static inner class, its
	 * getIntPosX/getIntPosY calls read the enclosing unit's position.
	 */
	public class MoveLinearToInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public static final float INVALID_TIME_TO_SHOW = Float.MAX_VALUE;
		
		////////////////////////////////////////////////////////////////
		
		public MoveLinearToInfo()
		{
		}
		
		/**
		 * Accepts the target only if it is more than margin away on both axes. Example: unit at
		 * (100,100), margin 5: (110,103) is rejected because the Y gap 3 is not above 5, while
		 * (110,110) is accepted. maxSpeedRatio_ is left as it was.
		 */
		public boolean setPosWithMargin( int posX, int posY, int margin, int timeToShow )
		{
			float posDiffX = Math.abs( getIntPosX() - posX );
			float posDiffY = Math.abs( getIntPosY() - posY );
			if( posDiffX > margin && posDiffY > margin )
			{
				isValid_ = true;
				posX_	 = posX;
				posY_	 = posY;
				allowTurnAround_ = true;
				timeToShow_ = timeToShow;
				return true;
			}
			else
			{
				// A rejected target also invalidates any target accepted earlier.
				isValid_ = false;
				return false;
			}
		}
		
		////////////////////////////////////////////////////////////////
		
		// variables to be serialized
		public boolean isValid_ = false;
		public int posX_;
		public int posY_;
		public float maxSpeedRatio_;
		public boolean allowTurnAround_;
		public float timeToShow_;
		
		////////////////////////////////////////////////////////////////
		
		private void writeObject( ObjectOutputStream oos ) throws IOException
		{
			// Fields are written in exactly the order readObject reads them back, so the two
			// methods must change together.
			oos.writeBoolean( isValid_ );
			oos.writeInt( posX_ );
			oos.writeInt( posY_ );
			oos.writeFloat( maxSpeedRatio_ );
			oos.writeBoolean( allowTurnAround_ );
			oos.writeFloat( timeToShow_ );
		}
		
		private void readObject( ObjectInputStream ois ) throws OptionalDataException, ClassNotFoundException, IOException
		{
			isValid_ = ois.readBoolean();
			posX_ = ois.readInt();
			posY_ = ois.readInt();
			maxSpeedRatio_ = ois.readFloat();
			allowTurnAround_ = ois.readBoolean();
			timeToShow_ = ois.readFloat();
		}
	};
	
	////////////////////////////////////////////////////////////////
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * invalid_max serves as the "none" value, for example for a race with no opponent or for
	 * detect filters after a reset.
	 */
	public static enum Race { ALLY, ENEMY, DOODAD, invalid_max };
	public static enum MovingType { BUILDING, GROUND, AIR, 		invalid_max };
	private static final int DEFAULT_MIN_POS_CHANGE_TO_DETECT_COLL = 5;
	
	/**
	 * Float.MIN_VALUE is the smallest positive float, not a negative number, so (int) would turn
	 * it into 0. The getters therefore test for it explicitly.
	 */
	public static final float	INVALID_FLOAT_POS	= Float.MIN_VALUE;
	public static final int		INVALID_INT_POS		= Integer.MIN_VALUE;
	public static final int		INVALID_DIST		= Integer.MIN_VALUE;

	public static final int TRACKED_BY_AI_CHECK_MAX = 2;
	
	////////////////////////////////////////////////////////////////
	
	// serialized
	private float floatPosX_;
	private float floatPosY_;
	protected Race race_;
	protected Race raceToDetectColl_;
	protected MovingType movingType_;
	protected MovingType movingTypeToDetectColl_;
	public int weight_;
	/**
	 * shouldDetectColl rechecks a unit only after it has moved at least this much on X or Y since
	 * its last check.
	 */
	protected int minPosChangeToDetectColl_;
	protected int unitSupply_;
	public int hitPoint_;
	public int hitPointMax_;
	protected BrainBase brain_;
	public RadarInfo radarInfo_;
	public String unitName_;
	public int hitPointReductionPerImpactSec_;
	
	// non-serialized - initialized on create or deserialize
	public UnitStateBase otherUnitInCollision_;		// non-null means a collision detected
	public UnitDistanceInfo unitDistanceInfoCache_;
	protected UnitRendererBase unitRenderer_;
	public MoveLinearToInfo moveLinearToInfo_;
	public MoveLinearToInfo collAvoidanceMoveInfo_;
	public RadarTrackerBase  radarTrackerAi_;
	public RadarTrackerBase  radarTrackerActor_;
	public UnitStateBase  trackedByLockingAi_;
	public long		   trackedByAiInvalidChecks_;
	public boolean	   renderHitPoint_;
	
	
	////////////////////////////////////////////////////////////////
	
	public class UnitDistanceInfo
	{
		/**
		 * Result of a distance query against one other unit. It counts as valid while otherUnit_
		 * is non-null.
		 */
		public UnitStateBase		otherUnit_;
		public CollDetBucket		otherCollDetBucket_;
		public int horzDist_;
		public int horzAabbDistAbs_;
		public int vertDist_;
		public boolean isValid( ) { return otherUnit_ != null; }
		/**
		 * A zero horizontal AABB gap counts as a collision, matching the 0 that
		 * getHorzAabbDistFromUnit returns for intersecting boxes.
		 */
		public boolean isInCollision( ) { return horzAabbDistAbs_ == 0; }
		public void invalidate( ) { otherUnit_ = null; }
		
		public void setInfo( UnitStateBase otherUnit, CollDetBucket otherBucket, int horzDist, int horzAabbDistAbs, int distY )
		{
			otherUnit_ = otherUnit;
			otherCollDetBucket_ = otherBucket;
			horzDist_ = horzDist;
			horzAabbDistAbs_ = horzAabbDistAbs;
			vertDist_ = distY;
		}
	};
	
	/**
	 * initUnitStateBase must run first because resetUnitStateBase writes into the MoveLinearToInfo
	 * objects it creates. The unit starts unpositioned with no brain.
	 */
	public UnitStateBase( String unitName )
	{
		unitName_ = unitName;
		initUnitStateBase( );
		resetUnitStateBase( Float.MIN_VALUE, Float.MIN_VALUE );
	}
	
	/**
	 * Positions are saved as truncated ints, so the fractional part is lost. An unset position is
	 * saved as Integer.MIN_VALUE and restored by intToFloatPos. Renderer, trackers and collision
	 * links are not saved.
	 */
	private void writeObject( ObjectOutputStream oos ) throws IOException
	{
		Logger.logInfo( "    UnitStateBase, writeObject " + unitName_ + " pos: " + getIntPosX( ) + ", " + getIntPosY( ) + ", hitPoint: " + hitPoint_ );
		oos.writeUTF	 ( unitName_ );
		oos.writeInt	 ( getIntPosX( ) );
		oos.writeInt	 ( getIntPosY( ) );
		oos.writeObject	 ( race_ );
		oos.writeInt	 ( unitSupply_ );
		oos.writeObject	 ( movingType_ );
		oos.writeInt	 ( weight_ );
		oos.writeInt	 ( hitPointReductionPerImpactSec_ );
		oos.writeInt     ( hitPoint_ );
		oos.writeInt	 ( hitPointMax_ );
		oos.writeInt	 ( minPosChangeToDetectColl_ );
		oos.writeObject	 ( raceToDetectColl_ );
		oos.writeObject	 ( movingTypeToDetectColl_ );
		oos.writeObject( radarInfo_ );
		oos.writeObject	 ( brain_ );

		// This trailing object exists only when the brain asks for it. readObject repeats the test
		// on the restored brain, so the answer must be the same after deserialization.
		if( brain_ != null && brain_.shouldSerializeMoveLinearToInfo( ) )
		{
			oos.writeObject	 ( moveLinearToInfo_ );
		}
	}

	private void readObject( ObjectInputStream ois ) throws OptionalDataException, ClassNotFoundException, IOException
	{
		unitName_				 = ois.readUTF( );
		floatPosX_				 = intToFloatPos( ois.readInt( ) );
		floatPosY_				 = intToFloatPos( ois.readInt( ) );
		race_					 = ( Race ) ois.readObject( );
		unitSupply_				 = ois.readInt( );
		movingType_				 = ( MovingType ) ois.readObject( );
		weight_					 = ois.readInt( );
		hitPointReductionPerImpactSec_ = ois.readInt( );
		hitPoint_				 = ois.readInt( );
		hitPointMax_			 = ois.readInt( );
		minPosChangeToDetectColl_= ois.readInt( );
		raceToDetectColl_		 = ( Race ) ois.readObject( );
		movingTypeToDetectColl_	 = ( MovingType ) ois.readObject( );
		radarInfo_			     = ( RadarInfo ) ois.readObject( );


		Logger.logInfo( "    UnitStateBase, readObject " + unitName_ + " pos: " + getIntPosX( ) + ", " + getIntPosY( ) + ", hitPoint: " + hitPoint_ + ", raceToDetectColl_: " + raceToDetectColl_ );
		
		// This must come before brain_ is read, because it sets brain_ to null and creates the
		// moveLinearToInfo_ that the optional block fills in. resetUnitStateBase is not called
		// here, so radarInfo_ keeps the value read from the stream.
		initUnitStateBase( );
		
		brain_ = ( BrainBase ) ois.readObject( );

		if( brain_ != null && brain_.shouldSerializeMoveLinearToInfo( ) )
		{
			// The saved values are copied field by field into the instance that initUnitStateBase
			// just created.
			MoveLinearToInfo savedInfo = ( MoveLinearToInfo ) ois.readObject( );
			moveLinearToInfo_.isValid_ = savedInfo.isValid_;
			moveLinearToInfo_.posX_ = savedInfo.posX_;
			moveLinearToInfo_.posY_ = savedInfo.posY_;
			moveLinearToInfo_.maxSpeedRatio_ = savedInfo.maxSpeedRatio_;
			moveLinearToInfo_.allowTurnAround_ = savedInfo.allowTurnAround_;
			moveLinearToInfo_.timeToShow_ = savedInfo.timeToShow_;
			Logger.logInfo( "    read MoveLinearToInfo, isValid: " + moveLinearToInfo_.isValid_ );
		}
	}
	
	/**
	 * Example: Integer.MIN_VALUE becomes Float.MIN_VALUE (unset), and 37 becomes 37.0f.
	 */
	private static float intToFloatPos( int pos )
	{
		return pos == INVALID_INT_POS ? INVALID_FLOAT_POS : pos;
	}
	
	private void initUnitStateBase( )
	{
		// initialize not-serialized variables (shared by ctor and readObject)
		brain_						 = null;
		unitDistanceInfoCache_		 = new UnitDistanceInfo( );
		lastCollDetPosX_			 = Integer.MIN_VALUE;
		// -1 means the unit is not assigned to any collision bucket.
		assignedCollDetBucketId_  	 = -1;
		otherUnitInCollision_		 = null;
		radarTrackerActor_			 = null;
		radarTrackerAi_			 = null;
		trackedByLockingAi_		 = null;
		moveLinearToInfo_			 = new MoveLinearToInfo( );
		collAvoidanceMoveInfo_		 = new MoveLinearToInfo( );
	}
	
	/**
	 * Places the unit and clears move targets, the collision link on both sides, detect filters
	 * and radar tracking. Hit points, race and brain are left as they are.
	 */
	public void resetUnitStateBase( float posX, float posY )
	{
		setFloatPosX( posX );
		setFloatPosY( posY );
		moveLinearToInfo_.isValid_	  	 = false;
		collAvoidanceMoveInfo_.isValid_	 = false;
		
		// clear collision info
		if( inCollision( ) ) setNotInCollision( );
		lastCollDetPosX_ = Integer.MIN_VALUE;
		
		raceToDetectColl_	    	 = Race.invalid_max;
		movingTypeToDetectColl_ 	 = MovingType.invalid_max;
		minPosChangeToDetectColl_	 = DEFAULT_MIN_POS_CHANGE_TO_DETECT_COLL;
		renderHitPoint_    			 = false;
		radarTrackerActor_			 = null;
		radarTrackerAi_				 = null;
		trackedByLockingAi_			 = null;
		radarInfo_					 = new RadarInfo(); // reset radar
	}
	
	public BrainBase getBrain( )
	{
		return brain_;
	}
	
	public int getUnitSupply( )
	{
		return unitSupply_;
	}

	public final Race getRace( )
	{
		return race_;
	}

	public final Race getRaceToDetectColl( )
	{
		return raceToDetectColl_;
	}
	
	public final MovingType getMovingType( )
	{
		return movingType_;
	}
	
	// position query, an unset float position is returned as Integer.MIN_VALUE - caller should handle it
	public int getIntPosX( )
	{
		// The cast truncates toward zero: 12.7 gives 12 and -3.7 gives -3.
		return floatPosX_ == Float.MIN_VALUE ? Integer.MIN_VALUE : ( int )floatPosX_;
	}
	
	public float getFloatPosX( )
	{
		return floatPosX_;
	}
	
	public void setIntPosX( int posX )
	{
		floatPosX_ = posX;
	}

	public void setFloatPosX( float posX )
	{
		floatPosX_ = posX;
	}
	
	public int getIntPosY( )
	{
		return floatPosY_ == Float.MIN_VALUE ? Integer.MIN_VALUE : ( int )floatPosY_;
	}
	
	public float getFloatPosY( )
	{
		return floatPosY_;
	}

	public void setIntPosY( int posY )
	{
		floatPosY_ = posY;
	}

	public void setFloatPosY( float posY )
	{
		floatPosY_ = posY;
	}

	public String getPosStringX( )
	{
		// Formats one truncated decimal. The sign is prepended separately so values between -1 and
		// 0 keep it: -0.35 gives "-", then 0, then (int)(-3.5) % 10 = -3, shown as 3, for "-0.3".
		return ( floatPosX_ < 0 ? "-" : "" ) + Math.abs( ( int )floatPosX_ ) + "." + Math.abs( ( int )( floatPosX_ * 10 ) % 10 );
	}

	public String getPosStringY( )
	{
		return ( floatPosY_ < 0 ? "-" : "" ) + Math.abs( ( int )floatPosY_ ) + "." + Math.abs( ( int )( floatPosY_ * 10 ) % 10 );
	}
	
	/**
	 * Uses truncated integer positions. Example: (0,0) to (3,4) gives 9+16=25.
	 */
	public int getIntDistSq( UnitStateBase otherUnit )
	{
		int distX = getIntPosX( ) - otherUnit.getIntPosX( );
		int distY = getIntPosY( ) - otherUnit.getIntPosY( );
		return distX * distX + distY * distY;
	}
	
	/**
	 * Prefers the center of the renderer entity's AABB and falls back to the integer position when
	 * there is no renderer or entity.
	 */
	public int getCenterX( )
	{
		int pos = getIntPosX( );
		{
			UnitRendererBase renderer = getUnitRenderer( null );
			if( renderer != null )
			{
				if( renderer.entity_ != null )
				{
					Rect aabb = renderer.entity_.getAabb( );
					pos = aabb.centerX( );
				}
			}
		}
		return pos;
	}
	
	public int getCenterY( )
	{
		int pos = getIntPosY( );
		{
			UnitRendererBase renderer = getUnitRenderer( null );
			if( renderer != null )
			{
				if( renderer.entity_ != null )
				{
					Rect aabb = renderer.entity_.getAabb( );
					pos = aabb.centerY( );
				}
			}
		}
		return pos;
	}

	/**
	 * Unlike getIntDistSq, this does no truncation and has no special case for unset positions.
	 */
	public float getFloatDistSq( UnitStateBase otherUnit )
	{
		return ( getFloatPosX( ) - otherUnit.getFloatPosX( ) ) * ( getFloatPosX( ) - otherUnit.getFloatPosX( ) ) +
			   ( getFloatPosY( ) - otherUnit.getFloatPosY( ) ) * ( getFloatPosY( ) - otherUnit.getFloatPosY( ) );
	}
	
	/**
	 * Returns INVALID_DIST when either renderer, entity or AABB is missing or empty, and 0 when
	 * the boxes intersect. Otherwise it returns the horizontal gap: this [10,30] and other [50,70]
	 * give 50-30=20. Boxes that overlap horizontally but not vertically give a negative value, for
	 * example [10,30] and [20,40] give -10.
	 */
	public int getHorzAabbDistFromUnit( UnitStateBase otherUnit )
	{
		int distance = INVALID_DIST;
		if( unitRenderer_ != null && unitRenderer_.entity_ != null &&
			otherUnit.unitRenderer_ != null && otherUnit.unitRenderer_.entity_ != null )
		{
			Rect thisAabb  = unitRenderer_.entity_.getAabb( );
			Rect otherAabb = otherUnit.unitRenderer_.entity_.getAabb( );
			if( !thisAabb.isEmpty( ) && !otherAabb.isEmpty( ) )
			{
				// if intersects, return 0 as dist, else return the horizontal gap between the AABBs
				distance = thisAabb.intersect( otherAabb )
								? 0
								: thisAabb.left < otherAabb.left
									? otherAabb.left - thisAabb.right			   // otherUnit is on the right side
									: thisAabb.left - otherAabb.right;			   // otherUnit is on the left side
			}
		}
		return distance;
	}
	
	/**
	 * Returns -1 until the renderer entity exists and has a position.
	 */
	public int getAabbWidth( )
	{
		int width = -1;
		if( unitRenderer_ != null && unitRenderer_.entity_ != null && unitRenderer_.entity_.isPositionSet( ) )
		{
			Rect aabb = unitRenderer_.entity_.getAabb( );
			width = aabb.width( );
		}
		return width;
	}
	
	public int getAabbHeight( )
	{
		int height = -1;
		if( unitRenderer_ != null && unitRenderer_.entity_ != null && unitRenderer_.entity_.isPositionSet( ) )
		{
			Rect aabb = unitRenderer_.entity_.getAabb( );
			height = aabb.height( );
		}
		return height;
	}
	
	public void onAssignedToCollDetBucket( int bucketIndex )
	{
		assignedCollDetBucketId_ = bucketIndex;
	}
	
	/**
	 * Integer.MIN_VALUE means the unit has not been checked since its last reset or un-collision.
	 * lastCollDetPosY_ only matters once X is set.
	 */
	private int lastCollDetPosX_;
	private int lastCollDetPosY_;
	public int assignedCollDetBucketId_;
	
	/**
	 * Example with threshold 5 and last check at (100,100): at (103,108) Y moved 8, so it is
	 * checked; at (103,104) it is skipped.
	 */
	public boolean shouldDetectColl( )
	{
		return floatPosX_ == Float.MIN_VALUE						// skip if it's not positioned yet															
				|| 
				   inCollision( )									// skip if this unit is already in collision
				||
			   ( lastCollDetPosX_ != Integer.MIN_VALUE &&			// skip if this unit has been collision-checked && position isn't that different than last col-det	
				 Math.abs( lastCollDetPosX_ - getIntPosX( ) ) < minPosChangeToDetectColl_ &&
			     Math.abs( lastCollDetPosY_ - getIntPosY( ) ) < minPosChangeToDetectColl_
			   )
		    ? false : true;
	}
	
	public boolean inCollision( )
	{
		return otherUnitInCollision_ != null;
	}
	
	/**
	 * Links both units to each other. It throws if this unit already has a partner.
	 */
	public void setInCollision( UnitStateBase otherUnit )
	{
		Logger.logInfo( "UnitStateBase setInCollision " + unitName_ + ", otherUnit: " + otherUnit.unitName_ );
		if( inCollision( ) )
			throw new RuntimeException( "setInCollision - this unit " + unitName_ + " is already in collision with " + otherUnitInCollision_.unitName_ );
		otherUnitInCollision_		   = otherUnit;
		otherUnitInCollision_.otherUnitInCollision_ = this;
	}
	
	/**
	 * Clears both links and resets both last-check positions, so both units are checked again on
	 * the next pass.
	 */
	public void setNotInCollision( )
	{
		if( !inCollision( ) ) throw new RuntimeException( "setNotInCollision - this unit " + unitName_ + " is not in collision" );
		otherUnitInCollision_.otherUnitInCollision_  = null;
		otherUnitInCollision_.lastCollDetPosX_ = Integer.MIN_VALUE;
		otherUnitInCollision_				   = null;
		lastCollDetPosX_				   = Integer.MIN_VALUE;
	}
	
	/**
	 * Call after a collision check so that shouldDetectColl can skip the unit until it moves
	 * enough.
	 */
	public void updateLastCollDetPos( )
	{
		lastCollDetPosX_ = getIntPosX( );
		lastCollDetPosY_ = getIntPosY( );
	}
	
	public abstract UnitRendererBase getUnitRenderer( PaintPathMeshes paintMeshes ); // implemented by inherriting class
	
	/**
	 * ALLY and ENEMY oppose each other. DOODAD and invalid_max fall through to invalid_max.
	 */
	public Race getOpponentRace( )
	{
		switch( race_ )
		{
			case ALLY:	return Race.ENEMY;
			case ENEMY:	return Race.ALLY;
		}
		return Race.invalid_max;
	}
}
