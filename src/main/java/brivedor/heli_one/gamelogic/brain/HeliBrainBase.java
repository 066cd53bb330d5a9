package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;
import android.graphics.Rect;

import brivedor.heli_one.Config;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.MissileStates;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.RadarInfo;
import brivedor.heli_one.gamestate.RadarTrackerBase;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.StatRenderer;
import brivedor.heli_one.renderer.unit.HeliRenderer;
import brivedor.util.Logger;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.Set;

public class HeliBrainBase extends BrainBase {

	
	private static final long serialVersionUID = 1L;
	
	// how fast the blowing up progresses
	protected static final float BLOW_UP_100_PERCENT_TIME = 1.0f;
	
	
	//
	//---------- constants and types ----------
	//
	public enum CommandFire {
		NONE,
		PRIMARY_WEAPON,
		SECONDARY_WEAPON,
	}
	
	public enum CommandMove {
		MOVE_NONE,
		MOVE_LEFT,
		MOVE_RIGHT,
		MOVE_UP,
		MOVE_DOWN,
	}
	
	/**
	 * This selects which tracker field on a target unit this brain reads and writes.
	 */
	public enum RadarTrackType {
		HELI_ACTOR,
		HELI_AI_EXCLUSIVE_LOCK,
		HELI_AI_NON_EXCLUSIVE_LOCK,
	}
	
	
	//
	//---------- private and protected variables ----------
	//
	public boolean userPressedTurnButton_; // whether the turn button was pressed since the last frame
	
	//
	//---- brain's internal state that is serialized together with the brain ----
	//
	protected class BrainBaseState implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean autoCollAvoidance_;
		public int blowUpPercent_;

		public BrainBaseState() {
			init();
		}
		
		public void reset() {
			init();
		}
		
		private void init() {
			blowUpPercent_ = 0;
			autoCollAvoidance_ = true;
		}
		
		/**
		 * The write order, boolean then int, must match readObject.
		 */
		private void writeObject( ObjectOutputStream oos ) throws IOException {
			oos.writeBoolean( autoCollAvoidance_ );
			oos.writeInt( blowUpPercent_ );
		}

		private void readObject( ObjectInputStream ois ) throws OptionalDataException, ClassNotFoundException, IOException {
			autoCollAvoidance_ = ois.readBoolean();
			blowUpPercent_ = ois.readInt();
		}
	}
	
	protected BrainBaseState brainBaseState_ = new BrainBaseState();
	
	
	
	protected CommandMove moveHorzCommand_;
	protected CommandMove moveHorzCommandPrev_;
	protected float moveHorzSignal_; // this is relative to heli's maximum pitch angle
	public float moveHorzSignalUnbounded_;
	protected CommandMove moveVertCommand_;
	protected float moveVertSignal_; // this is relative to heli's maximum vert speed
	public float moveVertSignalUnbounded_;

	protected boolean controllingHorzOnly_;
	protected float controllingHorzAltitude_; // altitude at which horizontal-only control was engaged

	protected float bulletFireCoolTime_;
	protected float missileFireCoolTime_;
	
	private static final float GUN_PITCH_LEAD_VERT_SPEED_RATIO_MAX = 0.5f;
	
	private static final float COLL_DET_PREDICT_LEAD_SEC = 1.0f;


	// how much the heli's bounding box is grown for the predicted and the proximity collision checks
	private static final float COLL_DET_PREDICT_INSET_RATIO_X = 0.2f;
	private static final float COLL_DET_PREDICT_INSET_RATIO_Y = 1.0f;
	private static final float COLL_DET_PROX_INSET_RATIO_X = 0.7f;
	private static final float COLL_DET_PROX_INSET_RATIO_Y = 1.5f;
	private static final int SMOKE_MIN_INTERVAL_FRAMES = 12;
	private static final int MIN_ALTITUDE_TO_FIRE = 1;
	
	
	// debug config
	private static final boolean SHOW_DEBUG_INFO = false;
	
	// ---------------------------
	
	protected static final float RADAR_PITCH_HELI_PITCH_RATIO  = 5.0f; // this is the ratio between the heli pitch vs radar pitch  
	private CommandFire commandFire_;
	public Rect collDetPredictAabb_ = new Rect();
	public Rect collDetProxAabb_ = new Rect();
	public UnitStateBase collDetOtherUnit_;
	public int totalNumTurns_;
	
	
	//
	//---------- constructor, readObject, writeObject, reset ----------
	//
	public HeliBrainBase(
			int elapsedFrameTimesNum
			) {
		super(elapsedFrameTimesNum);	
	}

	
	
	private void writeObject( ObjectOutputStream oos ) throws IOException {
		oos.writeObject( brainBaseState_ );
	}

	private void readObject( ObjectInputStream ois ) throws OptionalDataException, ClassNotFoundException, IOException {
		// Only brainBaseState_ is restored. Field initializers do not run on deserialization, so
		// the Rects, commands and cool times stay unset until initHeliBrain.
		brainBaseState_ = (BrainBaseState)ois.readObject();
		Logger.logInfo("    HeliBrainBase readObject, blowUpPercent_: "+brainBaseState_.blowUpPercent_);
	}
	
	
	protected void initHeliBrain() {
		// The previous command is reset as well, so the first press after a reset counts as a
		// fresh press for button turns.
		moveHorzCommandPrev_ = CommandMove.MOVE_NONE;
		stopMove();
		userPressedTurnButton_ = false;
		controllingHorzOnly_ = false;
		
		// init fire and collision detection values
		commandFire_ = CommandFire.NONE;
		bulletFireCoolTime_ = 0;
		missileFireCoolTime_ = 0;
		collDetPredictAabb_ = new Rect();
		collDetProxAabb_ = new Rect();
		
		totalNumTurns_ = 0;
	}
	
	
	/**
	 * The persisted state is reset before the per-frame state.
	 */
	public void resetHeliBrain() {
		brainBaseState_.reset();
		initHeliBrain();
		
	}

	
	//
	//---------- command of public user actions (buttons, touch events) ----------
	//
	public void moveLeftStart( float signalNorm ) {
		moveHorzCommand_ = CommandMove.MOVE_LEFT;
		moveHorzSignal_ = getNormalizedSignal( signalNorm );
	}
	public void moveLeftEnd() {
		// A release clears the command only if it is still the current one, so releasing left
		// after pressing right keeps moving right.
		if( moveHorzCommand_ == CommandMove.MOVE_LEFT ) moveHorzCommand_ = CommandMove.MOVE_NONE;
	}

	public void moveRightStart( float signalNorm ) {
		moveHorzCommand_ = CommandMove.MOVE_RIGHT;
		moveHorzSignal_ = getNormalizedSignal( signalNorm );
	}
	public void moveRightEnd() {
		if( moveHorzCommand_ == CommandMove.MOVE_RIGHT ) moveHorzCommand_ = CommandMove.MOVE_NONE;
	}
	
	public void moveUpStart( float signalNorm ) {
		moveVertCommand_ = CommandMove.MOVE_UP;
		moveVertSignal_ = getNormalizedSignal( signalNorm );
	}
	public void moveUpEnd() {
		if( moveVertCommand_ == CommandMove.MOVE_UP ) moveVertCommand_ = CommandMove.MOVE_NONE;
	}

	public void moveDownStart( float signalNorm ) {
		moveVertCommand_ = CommandMove.MOVE_DOWN;
		moveVertSignal_ = getNormalizedSignal( signalNorm );
	}
	public void moveDownEnd() {
		if( moveVertCommand_ == CommandMove.MOVE_DOWN ) moveVertCommand_ = CommandMove.MOVE_NONE;
	}
	
	public void stopMove() {
		moveVertCommand_ = CommandMove.MOVE_NONE;
		moveHorzCommand_ = CommandMove.MOVE_NONE;
	}
	
	/**
	 * The signal is clamped to 0..1. NaN fails both comparisons and passes through unchanged.
	 */
	private float getNormalizedSignal( float signal ) {
		if( signal < 0.0f ) {
			signal = 0.0f;
		} else if( signal > 1.0f ) {
			signal = 1.0f;
		}
		return( signal );
	}

	public final CommandFire getCommandFire() { return( commandFire_ ); }
	
	public void startFirePrimaryWeapon() { 
		commandFire_ = CommandFire.PRIMARY_WEAPON;
	}

	public void stopFire() { 
		commandFire_ = CommandFire.NONE;
	}

	public void fireSecondaryWeapon() { 
		commandFire_ = CommandFire.SECONDARY_WEAPON;
	}

	
	//
	//============================================================================
	//========== private helper functions ==========
	//============================================================================
	

	//
	//---------- on frame update ----------
	//
	public void onFrameUpdate( 
			int frameLengthMsec,
			// brain will modify heli's states
			UnitStateBase unitState,
			GameState gameState,
			RadarTrackType radarTrackType
			) {
		
		// an inactive brain does not process anything
		if( brainRunningState_ == BrainRunningState.INACTIVE ) return;
		
    	HeliState heliState = (HeliState)unitState;
    	if( heliState.getUnitClass() == HeliState.UnitClass.INVALID ) { return; }
    	
    	HeliRenderer heliRenderer = (HeliRenderer)heliState.getUnitRenderer( null );
    	// Without a renderer the whole frame is skipped, including the base class update.
    	if( heliRenderer == null ) { return; }
		
		float frameLengthSec = (float)frameLengthMsec / 1000.0f;
		
		if( heliState.controlMode_ == HeliState.ControlMode.USER_OR_AI ) {
			
			// Only an exact zero hit point ends normal control here.
			if( heliState.hitPoint_ == 0 ) {
				
				// hitPoint is zero. need to blow up!
	        	Logger.logInfo( "HeliBrainBase: blow up heli "+heliState.unitName_ );
				
				// when the heli blows up, it's no longer a factor in the game anymore
			    gameState.onUnitDestroyed( unitState );
	        	
	        	// From the next frame on, this heli takes the BLOWING_UP branch below. Moving and
	        	// firing stop because of that.
	        	heliState.controlMode_ = HeliState.ControlMode.BLOWING_UP;
	        	brainBaseState_.blowUpPercent_ = 0;
	        	
	        	// add an xplosion at the heli's position
	        	gameState.xplosionStates_.addXplosion( 
	        			heliState.getIntPosX(), 
	        			heliState.getIntPosY(), 
	        			XplosionStates.XplosionType.PROG_IRREGULAR_SMALL );
	        	
	        	int numParticles;
        		// The number of debris particles drops with frame rate health: 5, 3, then 1.
        		if( gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD ) {
        			numParticles = 5;
        		} else if( gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_OKAY ) {
        			numParticles = 3;
        		} else {
        			numParticles = 1;
        		}
        		for( int si = 0; si < numParticles; si ++ ) {
        			gameState.particleStates_.addParticle( 
    	    				ParticleStates.ParticleType.PRIMITIVE_OVAL, 
    	    				heliState.getFloatPosX() + MathUtil.getRandomInt(-4,4), 
    	    				heliState.getFloatPosY() + MathUtil.getRandomInt(-4,4), 
    	    				MathUtil.getRandomInt(4,7), 
    	    				MathUtil.getRandomInt(4,7),
    	    				0.0f,
    	    				1.0f,
    	    				Color.argb( 50, 90, 90, 100 ), 
    	    				1.5f,
    	    				0.7f,
    	    				3.0f
        					);
        		}
        		
        		// play sound
	        	float volume;
	        	float pitch;
	        	// The local player's heli explodes louder and deeper than the others.
	        	if( heliState == gameState.heliStateCache_ ) {
	        		volume = 1.2f;
	        		pitch = 0.7f;
	        	} else {
	        		volume = 0.5f;
	        		pitch = 1.5f;
	        	}
	            gameState.soundStates_.playSound( SoundManager.SOUND_NAME.XPLOSION, 0, 
	        	    volume, 
	        	    pitch
	        	    );
				
			} else {
				// normal processing
				
				UnitCollisionUtil.beforeMoveUnitOnFrame( heliState );
								
				// The autopilot fills the move commands first, and the horizontal and vertical
				// updates below then apply them like user input.
				if( heliState.moveLinearToInfo_.isValid_ ) {
					// heli is in auto pilot, user is not in control
					// frameUpdateMoveLinearTo() may set the move commands to be applied below
					frameUpdateMoveLinearTo( heliState, heliState.moveLinearToInfo_, frameLengthSec );					
				}
				
				// let's check for auto collision avoidance, so that user does not have to 
				// pitch up
				if( brainBaseState_.autoCollAvoidance_ ) {
					
					// This reads collDetOtherUnit_ as checkCollUsingAabb last left it. It runs
					// after the autopilot, so its move commands overwrite the ones set for the
					// autopilot target in this frame.
					checkAndCmdCollAvoidance( heliState, frameLengthSec );
				
				}
				
				frameUpdateCmdHorzPos( heliState, frameLengthSec, gameState );
				frameUpdateUserCmdVertPos( heliState, frameLengthSec );
				
				// The undo must follow both position updates so that it can revert the whole move
				// of this frame.
				UnitCollisionUtil.undoMoveUnitOnFrameIfCollision( heliState );
				
				// save to prev move
				moveHorzCommandPrev_ = moveHorzCommand_;
				
				
				// fire weapons only if still in normal control mode
				if( heliState.controlMode_ == HeliState.ControlMode.USER_OR_AI ) {
					// A turn started earlier in this frame changes controlMode_, so no weapon
					// fires on that frame.
					frameUpdateFireWeapon( heliState, frameLengthSec, gameState, radarTrackType );
				}
				
			
				handleSmoking( heliState, gameState );
				
			}
			
		} else if(
				heliState.controlMode_ != HeliState.ControlMode.LANDING_TO_HELIPORT && 
				heliState.controlMode_ != HeliState.ControlMode.LANDED_ON_HELIPORT && 
				heliState.controlMode_ != HeliState.ControlMode.TAKING_OFF_FROM_HELIPORT
				) {
			if( heliState.controlMode_ == HeliState.ControlMode.TURNING_AROUND ) {
				// special processing to handle turning around
				frameUpdateCmdHorzPos( heliState, frameLengthSec, gameState );
				frameUpdateUserCmdVertPos( heliState, frameLengthSec );
				
				// we update turn around animation
				float angleRatioBefore = heliState.turnAroundDeg_;
				// The angle advances 360 degrees per animation track length. For a track length of
				// 2, that is 180 degrees per second, so the turn ends after about 1 s. Facing
				// flips at 90 degrees.
				heliState.turnAroundDeg_ += ( 360.0f / heliRenderer.getTurnAroundAnimTrackLength() ) * frameLengthSec;

				// turns around exactly at 90 deg
				if( 
						angleRatioBefore < 90.0f && 
						heliState.turnAroundDeg_ >= 90.0f 
						) {
					// just turned around, now we change pitch direction
					heliState.turnedAround_ = !heliState.turnedAround_;
					// At the 90 degree point the pitch is mirrored to match the new facing. It is
					// then held at or above minPitchUpDeg_.
					heliState.pitchDeg_ = -1.0f * heliState.pitchDeg_;
					heliState.pitchDeg_ = heliState.pitchDeg_ < heliState.minPitchUpDeg_ ? heliState.minPitchUpDeg_ : heliState.pitchDeg_;
					
				} else if( 
						heliState.turnAroundDeg_ > 180.0f 
						) {
					// just finished turning around, we're ready to start normal operation
					heliState.controlMode_ = HeliState.ControlMode.USER_OR_AI;
					heliState.turnAroundDeg_ = 0.0f;
				}
				
			} else if( heliState.controlMode_ == HeliState.ControlMode.BLOWING_UP ) {
				
				if( brainBaseState_.blowUpPercent_ < 100 ) {
					// The increment is truncated to a whole percent. A 33 ms frame adds 3, and any
					// frame shorter than 10 ms adds 0.
					brainBaseState_.blowUpPercent_ += (int)( 100.0f * frameLengthSec );
					brainBaseState_.blowUpPercent_ = Math.min( 100, brainBaseState_.blowUpPercent_ );
					
					if( heliRenderer.entity_ != null ) {
						heliRenderer.entity_.applyEffect( "tornApart", brainBaseState_.blowUpPercent_ );
					}
					
				} else {
					// full percent reached. turn self off
		            heliState.setCompletelyGone( gameState );
				}
				
			}
			
		}
		
		
        // The rotor keeps spinning in every control mode, including blowing up, and only pauses
        // during a collision.
        if( heliState.inCollision() == false ) {
            // rotor animation
            updateRotorRenderingEffect( heliState, heliRenderer, frameLengthSec );
        }
		
        
		super.onFrameUpdate(
				frameLengthMsec,
				unitState,
				gameState
				);
		
	}
	
	
	private void frameUpdateMoveLinearTo( 
			HeliState heliState, 
			UnitStateBase.MoveLinearToInfo moveToInfo, 
			float frameLengthSec ) {
		
		// user is not in control
		
		// full throttle
		float distSqToStart_DECEL_mildPitch = 20.0f;
		float distSqToStart_DECEL_bigPitch = 50.0f;
		float distSqToStart_DECEL_fullPitch = 100.0f;
		
		// This value is a threshold on the move signal, not on distance. Signals below 0.1 drop
		// the move command.
		float distSqToStop_minCmd = 0.1f;
		float minDistToTurnAround = 10.0f;
		
		float posDiffHorz = moveToInfo.posX_ - heliState.getFloatPosX();
		float posDiffVert = moveToInfo.posY_ - heliState.getFloatPosY();
		
		float distSqToStartDecel;
		if( Math.abs(heliState.pitchDeg_) < 2.0f ) {
			// The braking distance scales inversely with pitchRate_ and is capped at
			// minDistToTurnAround. For example, pitchRate_ 20 at pitch 6 gives 100 / 20 = 5, and
			// pitchRate_ 1 at pitch 1 gives 20, capped to 10.
			distSqToStartDecel = distSqToStart_DECEL_mildPitch / heliState.pitchRate_;
		} else if( Math.abs(heliState.pitchDeg_) < 5.0f ) { 
			distSqToStartDecel = distSqToStart_DECEL_bigPitch / heliState.pitchRate_;
		} else {
			distSqToStartDecel = distSqToStart_DECEL_fullPitch / heliState.pitchRate_;
		}
		distSqToStartDecel = Math.min( minDistToTurnAround, distSqToStartDecel );
		// Movement stops inside half the braking distance, so a braking distance of 5 stops at
		// 2.5.
		float distSqToStop_minCmd2 = distSqToStartDecel / 2.0f;

		// direction we want to move is along the line to the target position
		float posComponentHorzNorm, posComponentVertNorm;
		
		// The horizontal test comes first, so when both differences are tiny the direction is
		// purely vertical.
		if( Math.abs(posDiffHorz) < 0.01f ) {
			posComponentHorzNorm = 0.0f;
			posComponentVertNorm = 1.0f;
		} else if( Math.abs(posDiffVert) < 0.01f ) {
			posComponentHorzNorm = 1.0f;
			posComponentVertNorm = 0.0f;
		} else {
			// we want the posVert and posHorz components' relative
			// magnitude to reflect vert:horz's max speed ratio
			//
			float speedVecSlope = heliState.maxVertSpeed_ / heliState.maxHorzSpeed_; 
			
			// how steep is the direction to target
			float posDiffVecSlope = Math.abs( posDiffVert / posDiffHorz );
			// The direction is scaled so that the resulting speeds point at the target. With
			// maxVertSpeed_ 10, maxHorzSpeed_ 20, and a difference of 30 up and 10 across, the
			// slope is 3, which exceeds 0.5. That gives horz = (10/3)/20 ≈ 0.167, which is a speed
			// of 3.3 against 10, or 1:3.
			if( posDiffVecSlope > speedVecSlope ) {
				// posDiffY is very big compared to posDiffX, meaning
				// this is a very steep triangle, we scale down horzPos
				posComponentHorzNorm = ( heliState.maxVertSpeed_ / posDiffVecSlope ) / heliState.maxHorzSpeed_;
				posComponentVertNorm = 1.0f;

			} else {
				// posDiffX is very big compared to posDiffY, meaning that
				// this is a very flat triangle, we scale down posVert
				posComponentHorzNorm = 1.0f;
				// With a slope of 0.25 and the same speeds, vert = 0.25 * 20 / 10 = 0.5, which is
				// a speed of 5 against 20.
				posComponentVertNorm = posDiffVecSlope * heliState.maxHorzSpeed_ / heliState.maxVertSpeed_;
			}
		}
		
		// d = \sqrt{ distX * distX + distY * distY }
		// we simplify this calculation to
		// d = | distX | + | distY |
		
		float moveSignalMagnitude = 1.0f;
				
		// The Manhattan distance is never below the true distance, so braking starts no later than
		// a Euclidean test would.
		float dist = Math.abs(posDiffHorz) + Math.abs(posDiffVert);
		if( dist < distSqToStop_minCmd2 ) {
			moveSignalMagnitude = 0.0f; // stop
			
		} else if( dist < distSqToStartDecel ) {
			// slow down when getting close
			moveSignalMagnitude = dist / distSqToStartDecel;
		}
		
		// limit speed
		moveSignalMagnitude = Math.min( moveSignalMagnitude, moveToInfo.maxSpeedRatio_ );


		// Turning happens only when the target is more than 10 units behind the current facing and
		// turning is allowed. turnedAround_ true means facing left.
		if( 
				posDiffHorz > minDistToTurnAround &&
				heliState.turnedAround_ &&
				moveToInfo.allowTurnAround_ == true 
				) {
			startTurningAround( heliState );

		} else if(
				posDiffHorz < -1.0f * minDistToTurnAround &&
				false == heliState.turnedAround_ &&
				moveToInfo.allowTurnAround_ == true 
				) {
			startTurningAround( heliState );
		
		} else if( posDiffHorz > 0.0f ) {
			moveRightStart( posComponentHorzNorm * moveSignalMagnitude );

		} else {
			moveLeftStart( posComponentHorzNorm * moveSignalMagnitude );
		}
		// While an animated turn runs, no move commands are set and arrival is not checked.
		if( heliState.controlMode_ != HeliState.ControlMode.TURNING_AROUND ) {
			if( moveHorzSignal_ < distSqToStop_minCmd ) {
				moveHorzCommand_ = CommandMove.MOVE_NONE;
			}

			if( posDiffVert > 0.0f ) {
				// dest is above us, go up
				moveUpStart( posComponentVertNorm * moveSignalMagnitude );

			} else {
				// we're above dest, go down
				moveDownStart( posComponentVertNorm * moveSignalMagnitude );
			}
			if( moveVertSignal_ < distSqToStop_minCmd ) {
				moveVertCommand_ = CommandMove.MOVE_NONE;
			}

			// Arrival is declared only when both signals fell below the threshold in the same
			// frame.
			if( 
					moveHorzCommand_ == CommandMove.MOVE_NONE && moveVertCommand_ == CommandMove.MOVE_NONE
					) {
				// destination reached
				moveToInfo.isValid_ = false;
			}
		}	
	}
	
	
	private void checkAndCmdCollAvoidance(
			HeliState heliState, 
			float frameLengthSec 
			) {

		if( collDetOtherUnit_ == null ) {
			heliState.collAvoidanceMoveInfo_.isValid_ = false;
			
			return;
		}
			
			// move in the direction opposite to the other unit
			int dx = collDetOtherUnit_.getIntPosX() - heliState.getIntPosX();
			int dy = collDetOtherUnit_.getIntPosY() - heliState.getIntPosY();
			
			// The avoidance target is the point mirrored through this heli's position. For
			// example, with self at (50,20) and the other unit at (55,22), the target is (45,18).
			heliState.collAvoidanceMoveInfo_.posX_ = heliState.getIntPosX() - dx;
			heliState.collAvoidanceMoveInfo_.posY_ = heliState.getIntPosY() - dy;
			// Avoidance never turns the heli, so its facing and turnedAround_ stay unchanged while
			// it backs away.
			heliState.collAvoidanceMoveInfo_.allowTurnAround_ = false;
			heliState.collAvoidanceMoveInfo_.maxSpeedRatio_ = 1.0f;
			
			heliState.collAvoidanceMoveInfo_.isValid_ = true;
			
			frameUpdateMoveLinearTo( heliState, heliState.collAvoidanceMoveInfo_, frameLengthSec );
			
	}
	
	
	//
	//---------- BEGIN: helper functions (not game logic related) ----------
	//
	
	protected void frameUpdateCmdHorzPos( 
			HeliState heliState, // the state of this heli
			float frameLengthSec,
			GameState gameState ) {
		
		// On the ground there is no horizontal move, turn or world clamp. The return also skips
		// the reset at the end, so a turn press survives until the heli is airborne.
		if( heliState.getIntPosY() == 0 ) {
			// no horizontal move at ground level
			return;
		}
		
		// horizontal move also depends on vertical move
		float horz_speed_converted_from_vert_speed = 0.0f;
		if( convert_horz_speed_to_vert_speed( heliState ) == true ) {
			// While climbing under the convert condition, horizontal speed gains 15 per unit of
			// vertical signal. For example, a signal of 0.6 adds 9.
			horz_speed_converted_from_vert_speed = 15.0f * moveVertSignal_;
		}
			
		boolean okToTurnAround;
		if( heliState.controlMode_ == HeliState.ControlMode.USER_OR_AI ||
				heliState.controlMode_ == HeliState.ControlMode.TAKING_OFF_FROM_HELIPORT 
				) {
			
			if( heliState.inCollision() == false ) {
				okToTurnAround = true;
			} else {
				okToTurnAround = false;
			}
			
		} else {
			okToTurnAround = false;
		}
		
		if( 
				gameState.isButtonControlMoveEnabled() == false &&
				gameState.isTiltControlMoveEnabled() &&
				(
					Config.getSingleton().getOptionsItemBoolean( "control_tilt_turn_by_button" ) ||
					gameState.forceButtonControlTurn_ == GameState.ControlMoveForceType.FORCE_ENABLE
					)
				) {
			// tilt control with turning by button: turning needs the button press
			if( okToTurnAround == true && userPressedTurnButton_ == true ) {
				okToTurnAround = true;
			} else {
				okToTurnAround = false;
			}
		}
		
		// An autopilot target that forbids turning also blocks user or tilt turns.
		if(
				heliState.controlMode_ == HeliState.ControlMode.USER_OR_AI &&
				heliState.moveLinearToInfo_.isValid_ &&
				heliState.moveLinearToInfo_.allowTurnAround_ == false
				) {
			
			// if moveToInfo is valid, then we need to know whether it allows turning around
			okToTurnAround = false;
			
		}
		
		//
		// update horizontal position/speed
		//
		if( heliState.turnedAround_ == false ) {

			frameUpdateCmdHorzPosTurnIndep( heliState, CommandMove.MOVE_RIGHT, CommandMove.MOVE_LEFT, frameLengthSec );
		
			
			// depending on control type, we need to see if user wants to turn around
			boolean userWantedToTurn = false;
			
			if( gameState.isButtonControlMoveEnabled() ) {
				// In button mode a turn needs a fresh backward press that dominates vertical
				// input. For example, a horizontal signal of 0.5 needs a vertical signal below
				// 0.75.
				if( 
						moveHorzCommand_ == CommandMove.MOVE_LEFT &&
						Math.abs(moveVertSignal_) < Math.abs( moveHorzSignal_ * 1.5f ) &&
						moveHorzCommandPrev_ == CommandMove.MOVE_NONE 
						) {
					// turning cmd after non-turning cmd
					userWantedToTurn = true;
				} else {
					userWantedToTurn = false;
				}
			
			} else if( gameState.isTiltControlMoveEnabled() ) {
				// In tilt mode, either the turn button or a backward tilt of at least 0.9 requests
				// a turn.
				if( 
						userPressedTurnButton_ == true 
						||
						(
							moveHorzCommand_ == CommandMove.MOVE_LEFT &&
							Math.abs(moveHorzSignal_) >= 0.9f
							)
							
					) {
					userWantedToTurn = true;
				
				} else {
					// user did not press turn button, stay in same direction
					userWantedToTurn = false;
				}
			
			}
			
			if( 
					userWantedToTurn == true &&
					okToTurnAround == true 
					) {
				// initiate the turn around
				startTurningAround( heliState );
				
			} else {
				
				if( heliState.pitchDeg_ != 0.0f ) {
					// no pitch, no move
					heliState.setFloatPosX( 
							heliState.getFloatPosX() + 
								( heliState.getHorizontalSpeed() + horz_speed_converted_from_vert_speed ) * frameLengthSec 
							);
					
				}
			}

		} else {
			// heli pitch is positive shortly after turning around, it'll smoothly turn
			// to negative
			
			frameUpdateCmdHorzPosTurnIndep( heliState, CommandMove.MOVE_LEFT, CommandMove.MOVE_RIGHT, frameLengthSec );
			
			// depending on control type, we need to see if user wants to turn around
			boolean userWantedToTurn = false;
			
			if( gameState.isButtonControlMoveEnabled() ) {
				if( 
						moveHorzCommand_ == CommandMove.MOVE_RIGHT &&
						Math.abs(moveVertSignal_) < Math.abs( moveHorzSignal_ * 1.5f ) &&
						moveHorzCommandPrev_ == CommandMove.MOVE_NONE 
						) {
					// turning cmd after non-turning cmd
					userWantedToTurn = true;
				} else {
					userWantedToTurn = false;
				}

			} else if( gameState.isTiltControlMoveEnabled() ) {
				if( 
						userPressedTurnButton_ == true 
						||
						(
							moveHorzCommand_ == CommandMove.MOVE_RIGHT &&
							Math.abs(moveHorzSignal_) >= 0.9f
							)
					) {
					userWantedToTurn = true;
				
				} else {
					// user did not press turn button, stay in same direction
					userWantedToTurn = false;
				}
				
			}
			
			if( 
					userWantedToTurn == true &&
					okToTurnAround == true 
					) {
				// user wants to turn, let's turn around
				startTurningAround( heliState );
				
			} else {
				
				if( heliState.pitchDeg_ != 0.0f ) {
					// no pitch, no move
					heliState.setFloatPosX( 
							heliState.getFloatPosX() - 
								( heliState.getHorizontalSpeed() + horz_speed_converted_from_vert_speed ) * frameLengthSec 
							);
					
				}
	            
	        }
		}
		
		
		// The press is consumed every airborne frame, so it counts only once.
		userPressedTurnButton_ = false; // always reset to false
        
		// The position is kept within 0 and the world size.
		if( heliState.getIntPosX() > gameState.worldState_.getWorldSize() ) {
			// keep the heli inside the world
			heliState.setFloatPosX( gameState.worldState_.getWorldSize() );
			
		} else if( heliState.getFloatPosX() < 0.0f ) {
			heliState.setFloatPosX( 0.0f );
		}
			
	}


	// set the turning flag
	public void startTurningAround( HeliState userHeliState ) {
		
		// Instant turns are counted as well as animated ones.
		totalNumTurns_ ++;

		HeliRenderer heliRenderer = (HeliRenderer)userHeliState.getUnitRenderer( null );
		if( heliRenderer.hasTurnAroundAnimTrack() ) {
			userHeliState.controlMode_ = HeliState.ControlMode.TURNING_AROUND;
			userHeliState.turnAroundDeg_ = 0.0f;
			
			RadarInfo radarInfo = userHeliState.radarInfo_; 
			// A turn invalidates the radar triangle. It is only rebuilt on the next frame where
			// the radar scans.
			if( radarInfo.isScanning_ ) {
				radarInfo.isBoundValid_ = false;
			}
			
		} else {
			// instantaneous turn around
			userHeliState.turnedAround_ = !userHeliState.turnedAround_;
			userHeliState.controlMode_ = HeliState.ControlMode.USER_OR_AI;
			userHeliState.turnAroundDeg_ = 0.0f;
		}
	}

	
	private void frameUpdateCmdHorzPosTurnIndep( 
			HeliState heliState, // the state of this heli
			CommandMove commandMoveForward,
			CommandMove commandMoveBackward,
			float frameLengthSec ) {
		
		//
		// independent of turning direction, a new pitch is calculated
		// however, the calculation of the pitch is relative to the heli's facing 
		//
		
		// this is the pitch_rate allowed in this frame
		float pitchRate = frameLengthSec * heliState.pitchRate_;
		// The per-frame pitch step scales with frame length. For example, pitchRate_ 30 at 0.02 s
		// gives 0.6, and a signal of 0.5 gives a commanded step of 0.3.
		float cmdPitchRate = pitchRate * moveHorzSignal_;
		float pitchRateNew = 0.0f;
		
		
        if( moveHorzCommand_ == commandMoveForward ) {
			// user wants forward
			// allow pitching up to maxPitchDownDeg_
        	float adjustedMaxPitchDown = moveHorzSignal_ * heliState.maxPitchDownDeg_;
        	
        	// heli's horizontal acceleration is controlled both by the horizontal move command, 
        	// and vertical move command
        	if( convert_horz_speed_to_vert_speed( heliState ) ) {
        		// A full up signal moves the pitch target by 7.5 degrees.
        		adjustedMaxPitchDown -= 15.0f * moveVertSignal_ / 2.0f;
        	}
        	
			// There are four cases. Beyond the target by more than a full step, the heli pitches
			// at the full rate. Within one step of the target, it snaps exactly onto it. Short of
			// the target, it approaches at the commanded rate and never overshoots.
			if( heliState.pitchDeg_ > adjustedMaxPitchDown + pitchRate ) {
				// we pitch faster than command so that we can change direction
				pitchRateNew = -pitchRate;
				
			} else if( heliState.pitchDeg_ > adjustedMaxPitchDown ) {
				// we're inside the diff_rate but still pitching more than commanded
				pitchRateNew = adjustedMaxPitchDown - heliState.pitchDeg_;
				
			} else if( heliState.pitchDeg_ < adjustedMaxPitchDown - cmdPitchRate ) {
				// we can feel free to pitch as commanded
				pitchRateNew = cmdPitchRate;
				
			} else if( heliState.pitchDeg_ < adjustedMaxPitchDown ) {
				// we're inside the step, pitch just enough to get to adjustedMaxPitchDown
				pitchRateNew = adjustedMaxPitchDown - heliState.pitchDeg_;
			}
			
			
        	
        } else if( moveHorzCommand_ == commandMoveBackward ) {
        	float adjustedMaxPitchUp = moveHorzSignal_ * heliState.minPitchUpDeg_;
        	
			if( heliState.pitchDeg_ < adjustedMaxPitchUp - pitchRate ) {
				// we pitch faster than command so that we can change direction
				pitchRateNew = pitchRate;
				
			} else if( heliState.pitchDeg_ < adjustedMaxPitchUp ) {
				// we're inside the diff_rate but still pitching more than commanded
				pitchRateNew = adjustedMaxPitchUp - heliState.pitchDeg_;

        	} else if( heliState.pitchDeg_ > adjustedMaxPitchUp + cmdPitchRate ) {
				// we can feel free to pitch as commanded
				pitchRateNew = -cmdPitchRate;

        	} else if( heliState.pitchDeg_ > adjustedMaxPitchUp ) {
				// we're inside the step, pitch just enough to get to adjustedMaxPitchUp
				pitchRateNew = adjustedMaxPitchUp - heliState.pitchDeg_;
			}
        	
		} else if( pitchRateNew == 0.0f ) {
			// auto-straighten up, the ideal is zero pitch
			if( heliState.pitchDeg_ > pitchRate ) {
				// With no horizontal command, the pitch returns to level at the full rate whatever
				// the signal, and snaps to exactly zero inside one step.
				pitchRateNew = -pitchRate;
				
			} else if( heliState.pitchDeg_ > 0.0f ) {
				pitchRateNew = -heliState.pitchDeg_;
				
			} else if( heliState.pitchDeg_ < -pitchRate ) {
				pitchRateNew = pitchRate;

			} else if( heliState.pitchDeg_ < 0.0f ) {
				pitchRateNew = -heliState.pitchDeg_;
			}
        }
        
        if( 
        		controllingHorzOnly_ == true &&
        		heliState.getFloatPosY() < heliState.maxPitchDownDeg_ * 0.2f
        		) {
        	// when flying level too close to the ground, pitch slower
        	pitchRateNew *= 0.8f;
        	
        }
		

        if( pitchRateNew != 0.0f ) {
        	heliState.pitchDeg_ += pitchRateNew;
        }
        
        
	}


		
	protected void frameUpdateUserCmdVertPos( 
			HeliState heliState, 
			float frameLengthSec ) {

		// This is the per-frame speed step. For example, maxVertAccell_ 20 at 0.05 s gives 1.
		float vertAccell = frameLengthSec * heliState.maxVertAccell_;
		float cmd_vert_accell = vertAccell * moveVertSignal_;
		float next_vert_accell = 0.0f;
		float maxVertSpeed = moveVertSignal_ * heliState.maxVertSpeed_;
		
    	// heli's vertical speed is controlled both by the vertical move command, 
    	// and its pitch
    	if( convert_horz_speed_to_vert_speed( heliState ) ) {
    		maxVertSpeed += 15.0f * moveVertSignal_;
    	}
    	
		
		if( moveVertCommand_ == CommandMove.MOVE_UP ) {

			// A speed above the commanded climb is cut to the target in a single frame, not
			// gradually.
			if( heliState.vertSpeed_ > maxVertSpeed ) {
				next_vert_accell = maxVertSpeed - heliState.vertSpeed_;
				
			} else if( heliState.vertSpeed_ < maxVertSpeed - cmd_vert_accell ) {
				// we haven't hit the cmd level yet, so we can feel free to 
				// increase vert accel
				next_vert_accell = cmd_vert_accell;
				
			} else if( heliState.vertSpeed_ < maxVertSpeed ) {
				// we're inside the speed step, so just reach the commanded speed
				next_vert_accell = maxVertSpeed - heliState.vertSpeed_;
			}
			
		} else if( moveVertCommand_ == CommandMove.MOVE_DOWN ){
			// want less vert speed
			if( heliState.vertSpeed_ < -maxVertSpeed - vertAccell ) {
				// going down faster than commanded, slow down
				next_vert_accell = vertAccell;
			
			} else if( heliState.vertSpeed_ < -maxVertSpeed ) { 
				// A descent faster than commanded is slowed at the full rate, not the
				// signal-scaled rate.
				next_vert_accell = -heliState.vertSpeed_ - maxVertSpeed;

			} else if( heliState.vertSpeed_ > -maxVertSpeed + cmd_vert_accell ) {
				// we haven't hit the cmd level yet, so we can feel free to 
				// increase vert accel
				next_vert_accell = -cmd_vert_accell;
				
			} else if( heliState.vertSpeed_ > -maxVertSpeed ) {
				// we're inside -maxVertSpeed boundary, just reach the commanded speed
				next_vert_accell = -heliState.vertSpeed_ - maxVertSpeed;
			}
			
		} else {
			// user is not using vertical control, bring the vertical speed to zero
			if( next_vert_accell == 0.0f ) {
				if( heliState.vertSpeed_ > vertAccell ) {
					// going up, slow down
					next_vert_accell = -vertAccell; 
					
				} else if( heliState.vertSpeed_ > 0 ) {
					next_vert_accell = -heliState.vertSpeed_;
				
				} else if( heliState.vertSpeed_ < -vertAccell ) {
					// going down, slow down
					next_vert_accell = vertAccell;
					
				} else if( heliState.vertSpeed_ < 0 ) {
					next_vert_accell = -heliState.vertSpeed_;
					
				} else {
					// perfect stop
					next_vert_accell = 0.0f;
				}
			}
			
		}
		
		// process next_vert_accell
		if( next_vert_accell != 0.0f ) {
			heliState.vertSpeed_ += next_vert_accell;
		}
		
		// Speed is updated first and then moves the position.
		if( heliState.vertSpeed_ != 0.0f )
			heliState.setFloatPosY( heliState.getFloatPosY() + heliState.vertSpeed_ * frameLengthSec );

		
		// the minimum altitude depends on the pitch, so that a pitched heli does
		// not touch the ground
		float minAltitudeForPitch = 0.2f * Math.abs( heliState.pitchDeg_ );
		
		// Level control engages only while pitching below the pitch-dependent minimum altitude
		// with no vertical command. For example, a pitch of 10 gives a minimum of 2.
		if( controllingHorzOnly_ == false ) {
			// not controlling flight at a given level
			if( CommandMove.MOVE_NONE != moveHorzCommand_ && 
					CommandMove.MOVE_NONE == moveVertCommand_
					) {
				// the user commands nothing vert, but he is pitching, need to see if he'll be controlling
				// a level fly
				if( heliState.getFloatPosY() < minAltitudeForPitch ) {	
					// engaging level control freezes the current altitude
					controllingHorzOnly_ = true;
					controllingHorzAltitude_ = heliState.getFloatPosY();
				}
			}
			
		} else {
			// user is already controlling a given level
			if( CommandMove.MOVE_NONE != moveVertCommand_ ) {
				// user wants to control vertical, turn off level control
				controllingHorzOnly_ = false;
			}
			// Level control ends as soon as a vertical command arrives, or when both the
			// horizontal command and the pitch are zero.
			if( CommandMove.MOVE_NONE == moveHorzCommand_ &&
					heliState.pitchDeg_ == 0.0f
					) {
				// no horz command and no pitch, turn off level control
				controllingHorzOnly_ = false;
			}
		}
		
		
		
		// While level control holds, the altitude is kept at the pitch minimum.
		if( controllingHorzOnly_ == true &&
				heliState.getFloatPosY() > controllingHorzAltitude_ &&
				heliState.getFloatPosY() > minAltitudeForPitch 
				) {
			heliState.setFloatPosY( minAltitudeForPitch );
			
		} else if( heliState.getFloatPosY() < minAltitudeForPitch ) {
			// cannot go too low due to pitch
			heliState.setFloatPosY( minAltitudeForPitch );
		}
		
		// prevent flying too high
		float maxAltitude = 100.0f;
		// The ceiling is 100 minus the box height, so a height of 8 caps the altitude at 92.
		float maxPosY = maxAltitude - heliState.getAabbHeight();
		
		if( heliState.getFloatPosY() > maxPosY ) {
			heliState.setFloatPosY( maxPosY );
			
		}
		
	}




	
	/**
	 * The order matters here. The radar runs first because the gun pitch aims at the targets it
	 * just updated, and the bullet angle below reads that gun pitch.
	 */
	private void frameUpdateFireWeapon( 
			HeliState heliState,
			float frameLengthSec,
			
			GameState gameState,
			RadarTrackType radarTrackType
			) {
		// radar
		frameUpdateRadar( heliState, frameLengthSec, gameState, radarTrackType );

		
        // then tilt the gun
		frameUpdateGunPitch( heliState, frameLengthSec );
		
		
		if( commandFire_ == CommandFire.PRIMARY_WEAPON ) {
			
			if( heliState.ammoBullet_ > 0 && bulletFireCoolTime_ == 0.0f ) {

				if( heliState.getIntPosY() < MIN_ALTITUDE_TO_FIRE ) {
					// disallow firing when we're too low

				} else {
					
					if( gameState.controlFireOneType_ == GameState.ControlFireOneType.GUN_AUTO ) {
						// In auto mode the cool-down paces continuous fire. In manual mode there
						// is no cool-down, but the command is cleared after one bullet, so each
						// press fires once.
						bulletFireCoolTime_ = heliState.bulletFireMinCoolTime_;
						
					} else if(gameState.controlFireOneType_ == GameState.ControlFireOneType.GUN_MANUAL ) {
						// no cool down in manual mode, every press fires right away
						bulletFireCoolTime_ = 0.0f;
					}

					// go left if not facing right
					double fireAngleRad;
					// A heli with a fixed gun (gunPitchRate_ 0) fires level. Otherwise the angle
					// is the gun pitch plus half the body pitch. For example, gun 10 and pitch -6
					// give 7 degrees, which is -7 degrees facing right and 187 degrees facing
					// left.
					if( heliState.turnedAround_ == true ) {
						// facing left
						if( heliState.gunPitchRate_ == 0.0f ) {
							fireAngleRad = 0.0f;
							
						} else {
							fireAngleRad = Math.toRadians( 
									heliState.gunPitch_ + heliState.pitchDeg_ / 2.0f 
									);
						}
						fireAngleRad += Math.PI; // because we're going left
						
					} else {
						// facing right
						if( heliState.gunPitchRate_ == 0.0f ) {
							fireAngleRad = 0.0f;
							
						} else {
							fireAngleRad = (-1.0f) * Math.toRadians( 
									heliState.gunPitch_ + heliState.pitchDeg_ / 2.0f 
									);
						}
					}
					// make it a little more fun
					fireAngleRad += MathUtil.getRandomFloat( -0.02f, 0.02f );

					gameState.bulletStates_.addBullet( 
		        			heliState.bulletType_, 
		        			false,
		        			
		        			heliState.getFloatPosX(), 
		        			heliState.getFloatPosY(), 
		        			(float)fireAngleRad, 
		        			heliState.getHorizontalSpeed() / 2.0f, 
		        			0.0f,
		        			heliState.getRace(),
		        			heliState == gameState.heliStateCache_
		        			);

					heliState.ammoBullet_ --;

					onFireBullet( gameState );
					
					// play sound when gun is fired 
					if( heliState == gameState.heliStateCache_ ) {
						gameState.soundStates_.playSound( SoundManager.SOUND_NAME.GUN_FIRE, 
		        				0,
		        				1.0f * 0.5f, 
		        				1.0f 
		        				);
					}
					if( gameState.controlFireOneType_ == GameState.ControlFireOneType.GUN_MANUAL ) {
						// in manual mode each command fires a single bullet
						commandFire_ = CommandFire.NONE; 
					}
					
				}
				
			} else if( heliState.ammoBullet_ == 0 && missileFireCoolTime_ == 0.0f ) {
				// player is trying to fire the gun but has used up bullet ammo
				missileFireCoolTime_ = heliState.rocketFireMinCoolTime_;
				
				// play out-of-bullet sound effect
				if( heliState == gameState.heliStateCache_ ) {
					// The empty-gun click is throttled by missileFireCoolTime_, which is set just
					// above. An empty gun therefore also delays the next rocket.
					gameState.soundStates_.playSound( SoundManager.SOUND_NAME.RELOAD, 
	        				0,
	        				0.2f,	// lower volume
	        				2.0f 
	        				);
				}
				
			}

			
		} else if( commandFire_ == CommandFire.SECONDARY_WEAPON && heliState.getIntPosY() >= MIN_ALTITUDE_TO_FIRE ) {
			// rocket is the secondary weapon
			
			if( heliState.ammoRocket_ > 0 && missileFireCoolTime_ == 0.0f ) {
				// Each fire command launches at most one rocket, because the command is cleared
				// after a launch.
				missileFireCoolTime_ = heliState.rocketFireMinCoolTime_;
				
				MissileStates.MissileType missile_type = heliState.missileType_;
				// missile angle follows the heli's pitch
				float ori_deg;
				float heliPitchDeg;
				// A fixed-gun heli also launches rockets level. Otherwise the rocket angle follows
				// the body pitch. For example, pitch -5 gives 5 degrees facing right and 175
				// degrees facing left.
				if( heliState.gunPitchRate_ == 0.0f ) {
					heliPitchDeg = 0.0f;
					
				} else {
					heliPitchDeg = heliState.pitchDeg_;
				}
				
				if( heliState.turnedAround_ == false ) {
					ori_deg = (-1.0f) * heliPitchDeg;
				} else {
					ori_deg = 180.0f + heliPitchDeg;
				}
				
				float speed;
				// The launch speed is never below the missile type's minimum, even when hovering.
				if( heliState.getHorizontalSpeed() > MissileStates.getMinInitialSpeed( missile_type ) ) {
					speed = heliState.getHorizontalSpeed();
				
				} else {
					// make sure missile has a reasonable speed
					speed = MissileStates.getMinInitialSpeed( missile_type );
				}
				
				MissileStates.MissileInfo missile = gameState.missileStates_.addMissile( 
						missile_type, 
						heliState.getFloatPosX(), 
						heliState.getFloatPosY(), 
						speed,
						ori_deg, 
						heliState.getRace(),
						heliState == gameState.heliStateCache_
						);

				// The current lock is handed to the new missile through the tracker field that
				// matches radarTrackType. The lock is then dropped, and frameUpdateRadar skips
				// that unit from now on because its tracker is no longer null.
				if( heliState.radarInfo_.targetUnit_ != null ) {
					// the missile tracks the target locked by our radar
					if( radarTrackType == RadarTrackType.HELI_ACTOR ) {
						heliState.radarInfo_.targetUnit_.radarTrackerActor_ = missile;
					} else {
						heliState.radarInfo_.targetUnit_.radarTrackerAi_ = missile;
					}
					heliState.radarInfo_.targetUnit_ = null;
					heliState.radarInfo_.targetUnitTryingToLock_ = null;
				}
				
				heliState.ammoRocket_ --;
				
				onFireMissile( gameState );
				
				// play sound when missile is fired 
				if( heliState == gameState.heliStateCache_ ) {
		    		float volume;
		    		float pitch;
		    		float volumeNum;
		    		volumeNum = 0.7f;
		    		volume = volumeNum * 1.0f;
		    		pitch = 1.0f;
		            gameState.soundStates_.playSound( SoundManager.SOUND_NAME.ROCKET_FIRE, 
		        		0,
		        		volume,
		        		pitch
		        		);
				}

				// stop firing
				commandFire_ = CommandFire.NONE;
				
			} else if( heliState.ammoRocket_ == 0 && missileFireCoolTime_ == 0.0f ) {
				// player is trying to fire missile but has used up missile ammo
				missileFireCoolTime_ = heliState.rocketFireMinCoolTime_;

				// play out-of-ammo sound effect
				if( heliState == gameState.heliStateCache_ ) {
					gameState.soundStates_.playSound( SoundManager.SOUND_NAME.RELOAD, 
	        				0,
	        				0.3f,	// lower volume
	        				2.0f 
	        				);
				}
				
			}
			
		}
		
		// Cool-downs tick after firing, so a cool-down set in this frame already loses this
		// frame's time. Clamping to exactly 0 keeps the == 0.0f checks above working. For example,
		// 0.03 left with a 0.05 s frame gives 0.
		if( bulletFireCoolTime_ > 0.0f ) {
			bulletFireCoolTime_ = bulletFireCoolTime_ > frameLengthSec ? bulletFireCoolTime_ - frameLengthSec : 0.0f;
		}
        
		if( missileFireCoolTime_ > 0.0f ) {
			missileFireCoolTime_ = missileFireCoolTime_ > frameLengthSec ? missileFireCoolTime_ - frameLengthSec : 0.0f;
		}
   
	}
	
	
	
	protected void onFireBullet( GameState gameState ) {
		
	}
	
	protected void onFireMissile( GameState gameState ) {
		
	}
	
	
	private void frameUpdateRadar( 
			HeliState heliState,
			float frameLengthSec,
			
			GameState gameState,
			RadarTrackType radarTrackType
			) {
		
        RadarInfo radarInfo = heliState.radarInfo_; 
        
        if( radarInfo.isScanning_ ) {
            float maxDistF = (float)radarInfo.maxDist_;
            
            // compute the corners of the radar's triangle
            float angleRad = (float) (Math.toRadians( heliState.pitchDeg_ / (double)RADAR_PITCH_HELI_PITCH_RATIO ) 
            		- radarInfo.maxAngleUpDeg_ * Math.PI / 180.0f);
            radarInfo.boundUpX_ = heliState.turnedAround_ ? 
            		heliState.getFloatPosX() - maxDistF * (float)Math.cos(angleRad) :
            		heliState.getFloatPosX() + maxDistF * (float)Math.cos(angleRad);
            radarInfo.boundUpY_ = heliState.getFloatPosY() - maxDistF * (float)Math.sin(angleRad);

            angleRad = (float) (Math.toRadians( heliState.pitchDeg_ / (double)RADAR_PITCH_HELI_PITCH_RATIO ) 
            		+ radarInfo.maxAngleDownDeg_ * Math.PI / 180.0f);
            radarInfo.boundDownX_ = heliState.turnedAround_ ? 
            		heliState.getFloatPosX() - maxDistF * (float)Math.cos(angleRad) : 
            		heliState.getFloatPosX() + maxDistF * (float)Math.cos(angleRad);
            radarInfo.boundDownY_ = heliState.getFloatPosY() - maxDistF * (float)Math.sin(angleRad);

			radarInfo.isBoundValid_ = true;
                    
 
            // look for enemy units inside the radar triangle 
            // and see if we should pick a target
            
    		UnitStateBase lockOnUnitCandidate = null;
    		
        	//
        	// see if our preferred lock target is in radar bound
        	//
            boolean ptInTriangle;
            // The preferred target wins whenever it is inside the radar triangle, even if it
            // already has a tracker.
            if( radarInfo.preferredLockTarget_ != null ) {
            	
            	ptInTriangle = MathUtil.isPointInTriangle( 
	                    heliState.getFloatPosX(), heliState.getFloatPosY(), 
	                    radarInfo.boundUpX_, radarInfo.boundUpY_,
	                    radarInfo.boundDownX_, radarInfo.boundDownY_,
	                    radarInfo.preferredLockTarget_.getFloatPosX(), radarInfo.preferredLockTarget_.getFloatPosY()
	                    );
                if( ptInTriangle ) {
                	lockOnUnitCandidate = radarInfo.preferredLockTarget_;
                }
            }
            	
            //
            // otherwise find the closest enemy unit that does not have radar tracker
            //
	    	UnitCollisionUtil.getAllUnitsInFrontOfHeli( heliState, radarInfo.maxDist_, heliState.getOpponentRace(), gameState );
	    	
	    	Set<Integer> dist_set = UnitCollisionUtil.distUnitMap_.keySet();
        	
    		if( lockOnUnitCandidate == null ) {
	            for( int distIndex : dist_set ) {
	
	                UnitStateBase unit = UnitCollisionUtil.distUnitMap_.get( distIndex );
					
	                ptInTriangle = MathUtil.isPointInTriangle( 
	                        heliState.getFloatPosX(), heliState.getFloatPosY(), 
	                        radarInfo.boundUpX_, radarInfo.boundUpY_,
	                        radarInfo.boundDownX_, radarInfo.boundDownY_,
	                        unit.getFloatPosX(), unit.getFloatPosY()
	                        );
					
	                RadarTrackerBase radarTracker;
	                if( radarTrackType == RadarTrackType.HELI_ACTOR ) {
	                	radarTracker = unit.radarTrackerActor_;
	                } else {
	                	radarTracker = unit.radarTrackerAi_;
	                }
	                
	                // we don't want to override an existing radar tracker
	                if( 
	                		radarTracker == null &&
	                		(
	                			unit.getUnitSupply() > 0 
	                		)
	                		) {
	                	
	                	if( ptInTriangle ) {
		                    lockOnUnitCandidate = unit;
		                    break;
	                	}
	                	
	                }
	    
	            }
        	}
        	
        	boolean hasExistingLock = false;
    		boolean tryingToLockOn = false;
    		
			if( lockOnUnitCandidate != null ) {
				if( 
	                	radarInfo.targetUnit_ != null &&
	                	lockOnUnitCandidate == radarInfo.targetUnit_
	                	) {
					// the candidate is the already locked target
					hasExistingLock = true;
					
	    		} else if( 
	                	radarInfo.targetUnitTryingToLock_ != null &&
	                	lockOnUnitCandidate == radarInfo.targetUnitTryingToLock_
	                	) {
					// the candidate is the target we've been trying to lock on
					tryingToLockOn = true;
					
				}
			}
	        
			if( hasExistingLock ) {
				// already locked on
				if( Config.getSingleton().showRadarDebugInfo ) {
					StatRenderer.setMiscStatMsg( 
							"frameUpdateRadar",  
							"target locked: "+radarInfo.targetUnit_.unitName_
							);
				}
				
			} else if( tryingToLockOn ) {
				if( Config.getSingleton().showRadarDebugInfo ) {
					StatRenderer.setMiscStatMsg( 
							"frameUpdateRadar",  
							"tryingToLock: "+radarInfo.targetUnitTryingToLock_.unitName_
							+" time tried: "+radarInfo.timeTriedToLockTarget_
							);
				}
				// The lock completes on the first frame where the accumulated time exceeds
				// timeToLockTarget_. At 0.05 s frames and 1.5 s, that takes just over 30 frames.
				radarInfo.timeTriedToLockTarget_ += frameLengthSec;
				if( radarInfo.timeTriedToLockTarget_ > radarInfo.timeToLockTarget_ ) {
					// lock on completed
					radarInfo.targetUnit_ = radarInfo.targetUnitTryingToLock_;
					radarInfo.targetUnitTryingToLock_ = null;
					radarInfo.timeTriedToLockTarget_ = 0.0f;
				}
				
			} else if( lockOnUnitCandidate != null ) {
				if( Config.getSingleton().showRadarDebugInfo ) {
					StatRenderer.setMiscStatMsg( 
							"frameUpdateRadar",  
							"untrackedClosestTarget: "+lockOnUnitCandidate.unitName_
							);
				}
				// A new candidate restarts the lock timer and drops any completed lock on a
				// different unit.
				radarInfo.targetUnitTryingToLock_ = lockOnUnitCandidate;
				radarInfo.timeTriedToLockTarget_ = 0.0f;
				radarInfo.targetUnit_ = null;
				
        	} else {
        		// couldn't find a target in view, clear the trying-to-track objects
				if( Config.getSingleton().showRadarDebugInfo ) {
					StatRenderer.setMiscStatMsg( 
							"frameUpdateRadar",  
							"NO locked/trying target, radar maxDist: "+radarInfo.maxDist_
							+", untrackedClosestTarget: "+(lockOnUnitCandidate == null ? "NONE" : lockOnUnitCandidate.unitName_)
							);
				}
				// With nothing in view, the lock, the pending lock and the timer are all cleared.
				radarInfo.targetUnitTryingToLock_ = null;
				radarInfo.timeTriedToLockTarget_ = 0.0f;
				radarInfo.targetUnit_ = null;
			}
                    
	    } // if( radarInfo.isScanning_ ) {

	}
	
	
	private void frameUpdateGunPitch( 
			HeliState heliState,
			float frameLengthSec			
			) {
		
        // update gun pitch
        if( heliState.gunPitchRate_ != 0.0f ) {
        	
            // gradually tilt gun toward position of target 
        	
        	RadarInfo radarInfo = heliState.radarInfo_;
        	
        	float desiredAbsGunAngle;
        	UnitStateBase targetUnit = null;
        	if( radarInfo.isScanning_ ) {
        		
        		// target trying to lock takes a preference over target being locked
        		if( heliState.radarInfo_.targetUnitTryingToLock_ != null ) {
        			targetUnit = heliState.radarInfo_.targetUnitTryingToLock_;
        		} else if( heliState.radarInfo_.targetUnit_ != null ) {
        			targetUnit = heliState.radarInfo_.targetUnit_;
        		}
        		
        	}
        	
        	if( targetUnit == null ) {
            	
        		desiredAbsGunAngle = 0.0f; // level off, when there's no target
        		
        	} else {
        		
                float horzDiff = Math.abs( targetUnit.getCenterX() - heliState.getFloatPosX() );
            	// A positive difference means the target is below. The angle is taken relative to
            	// the body pitch. For example, a target 40 ahead and 30 below with pitch -5 gives
            	// 36.87 + 5 = 41.87 degrees.
            	float actualVertDiff = heliState.getFloatPosY() - targetUnit.getCenterY();
            	
            	// gun angle relative to the heli's pitch
        		desiredAbsGunAngle = (float)Math.toDegrees( Math.atan2( actualVertDiff, horzDiff ) ) - heliState.pitchDeg_;
        		
                if( targetUnit.getMovingType() == UnitStateBase.MovingType.AIR ) {
                	// lead air targets by a random share of this heli's vertical speed
                	float pitchVertSpeedLead = heliState.vertSpeed_ * -1.0f * GUN_PITCH_LEAD_VERT_SPEED_RATIO_MAX 
                		* MathUtil.getRandomFloat( 0.5f, 1.0f );
                	desiredAbsGunAngle += pitchVertSpeedLead;
                }
        		
        	}
            
    		// The gun turns at most gunPitchRate_ per second and stops exactly on the target
    		// angle.
    		float gunPitchDiffAbs = heliState.gunPitchRate_ * frameLengthSec;
    		if( heliState.gunPitch_ > desiredAbsGunAngle ) {
    			heliState.gunPitch_ -= gunPitchDiffAbs;
    			heliState.gunPitch_ = Math.max( desiredAbsGunAngle, heliState.gunPitch_ );
    			
    		} else if( heliState.gunPitch_ < desiredAbsGunAngle ) {
    			heliState.gunPitch_ += gunPitchDiffAbs;
    			heliState.gunPitch_ = Math.min( desiredAbsGunAngle, heliState.gunPitch_ );
    		}
        }
		
	}
	
	
	private void updateRotorRenderingEffect( 
			HeliState heliState, 
			HeliRenderer heliRenderer,
			float frameLengthSec 
			) {
        // The angle is truncated each frame, so a step under one degree adds nothing. For example,
        // vertSpeed_ 0, maxVertSpeed_ 10 and 0.02 s give 6 degrees per frame.
        heliRenderer.mainRotorAngle_ = (int)( heliRenderer.mainRotorAngle_ 
        	+ ( heliState.vertSpeed_ + heliState.maxVertSpeed_ * 2.0f ) * frameLengthSec * 15.0f );
        if( heliRenderer.mainRotorAngle_ > 360 ) {
        	heliRenderer.mainRotorAngle_ -= 360;
        }

	}
	
	
	
	// this function determines whether heli will convert horizontal speed into vertical speed
	private boolean convert_horz_speed_to_vert_speed( HeliState heliState ) {
		// Conversion applies only while climbing with the pitch above maxPitchDownDeg_ - 15.
		if( 
				moveVertCommand_ == CommandMove.MOVE_UP && 
				heliState.pitchDeg_ > heliState.maxPitchDownDeg_ - 15.0f
				) {
			return true;
			
		} else {
			return false;
		}
	}
	
	
	
	// collision detection
	
	protected void checkCollUsingAabb(
			HeliState heliState,
			GameState gameState,
			float frameLengthSec
			) {
		// This is cleared on every call. It stays null, and avoidance stays off, when the renderer
		// has no entity or its box is empty.
		collDetOtherUnit_ = null;
		
		collDetPredictAabb_.setEmpty();
		collDetProxAabb_.setEmpty();
		
		HeliRenderer heliRenderer = (HeliRenderer)heliState.getUnitRenderer( null );
		if( heliRenderer.entity_ != null ) {
	        Rect actorPreviousAabb = heliRenderer.entity_.getAabb();
	        
	    	if( !actorPreviousAabb.isEmpty() ) {

				// predicted bounding box: grown and moved to where the heli will be
	    		int predictPosDiffX = (int)( ( heliState.turnedAround_ ? -1 : 1 ) * heliState.getHorizontalSpeed() * COLL_DET_PREDICT_LEAD_SEC );
	    		int predictPosDiffY = (int)( heliState.vertSpeed_ * COLL_DET_PREDICT_LEAD_SEC );
	    		collDetPredictAabb_.set( actorPreviousAabb );
	    		collDetPredictAabb_.inset(
	    				(int)( actorPreviousAabb.width() * COLL_DET_PREDICT_INSET_RATIO_X ) * -1, 
	    				(int)( actorPreviousAabb.height() * COLL_DET_PREDICT_INSET_RATIO_Y ) * -1
	    				);
	    		collDetPredictAabb_.offset( predictPosDiffX, predictPosDiffY );
	    		GameState.UnitList unitsInCollPred = 
	    			UnitCollisionUtil.getUnitsIntersectingBbox( 
	    					collDetPredictAabb_, 
	    					gameState, 
	    					heliState.getOpponentRace(),
	    					UnitStateBase.MovingType.invalid_max,
	    					1 
	    					);
	    		
	    		// A predicted hit takes precedence, and the proximity box is only filled and
	    		// tested when nothing lies on the predicted path.
	    		if( unitsInCollPred.size() > 0 ) {
	    			collDetOtherUnit_ = unitsInCollPred.getFirst();
	    			
	    		} else {
	    			// no predicted collision, check for units close to the heli
	    			collDetProxAabb_.set( actorPreviousAabb );
	    			collDetProxAabb_.inset(
		    				(int)( actorPreviousAabb.width() * COLL_DET_PROX_INSET_RATIO_X ) * -1, 
		    				(int)( actorPreviousAabb.height() * COLL_DET_PROX_INSET_RATIO_Y ) * -1
		    				);
	    			GameState.UnitList unitsInCollProx = 
		    			UnitCollisionUtil.getUnitsIntersectingBbox( 
		    					collDetProxAabb_, 
		    					gameState, 
		    					heliState.getOpponentRace(),
		    					UnitStateBase.MovingType.invalid_max,
		    					1 
		    					);
		    		
		    		if( unitsInCollProx.size() > 0 ) {
		    			collDetOtherUnit_ = unitsInCollProx.getFirst();
		    		}
					
	    		}
	    	}
		}
	}
	
	
	// smoking
	private void handleSmoking( HeliState heliState, GameState gameState ) {
		
		int smokeIntervalFrames = SMOKE_MIN_INTERVAL_FRAMES; // default smoke interval
		// This uses integer percent and needs a nonzero hitPointMax_. For example, 30 of 120 gives
		// 25, which already falls in the lighter smoke band.
		int hpPercent = heliState.hitPoint_ * 100 / heliState.hitPointMax_; 
		
		// first for performance requirements
		if( gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD ) {
			smokeIntervalFrames *= 0;
		} else if( gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_OKAY ) {
			smokeIntervalFrames *= 0;
		}

		// then for hp status
		int smokingFrameInterval;
		float timeToLive;
		int smokeColor;
		if( hpPercent < 25 ) {
			smokingFrameInterval = smokeIntervalFrames;
			timeToLive = 0.7f;
			smokeColor = Color.argb( 40, 100, 100, 100 );
			
		} else if( hpPercent < 50 ) {
			smokingFrameInterval = smokeIntervalFrames * 3;
			timeToLive = 0.3f;
			smokeColor = Color.argb( 20, 100, 100, 100 );

		} else {
			// no smoke
			return;
		}
		
		heliState.smokeElapsedFrames_ += 1;
		// Because the test is strictly greater, an interval of N emits every N+1 frames.
		if( heliState.smokeElapsedFrames_ > smokingFrameInterval ) {
			heliState.smokeElapsedFrames_ = 0;
			{
				gameState.particleStates_.addParticle( 
	    				ParticleStates.ParticleType.PRIMITIVE_OVAL, 
	    				heliState.getIntPosX() + MathUtil.getRandomInt( -1, 1 ),
	    				heliState.getIntPosY(),
	    				4.0f, // width
	    				3.0f, // height
	    				0.0f,
	    				-3.0f,
	    				smokeColor,
	    				timeToLive,
	    				0.4f,
	    				3.0f
    					);
			}
		}
	}
	
	
} // public class HeliBrainBase extends BrainBase
