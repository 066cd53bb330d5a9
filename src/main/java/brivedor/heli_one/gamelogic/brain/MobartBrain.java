/*
 * Runs a mobile artillery unit as a state machine: it advances, raises its gun, fires a lobbed
 * projectile, reloads and lowers the gun again. Every 0.3 seconds a scan for the closest
 * qualifying target to its right drives the transitions. Every frame, the pitch, reload and flame
 * timers that those transitions read are advanced. Pitch and reload progress are stored in
 * MobartState, and animatePitchArtBody turns them into animation-track positions each frame. At
 * zero hit points it explodes, is torn apart over about half a second and is then removed. Nothing
 * runs until the unit has a renderer with an entity.
 */
package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.ProjectileStates;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.MobartState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.MobartRenderer;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.OptionalDataException;

public class MobartBrain extends BrainBase
{
	private static final long serialVersionUID = 1L;

	public enum State
	{
		INACTIVE,
		MOVING_FORWARD,
		GET_READY_TO_FIRE,
		RELOADING,
		UNREADY_FIRE_TO_MOVE,
		BLOWING_UP,
	}
	/**
	 * Only this field is serialized; readObject resets the timers below through initMobartBrain.
	 */
	public State state_;
	
	private enum ElapsedTimes
	{
		checkAndChangeMovingState, // called at 0.3 sec period 
	}
	
	private static final float BLOW_UP_100_PERCENT_TIME = 0.5f;
	private int blowUpPercent_;
	/**
	 * Seconds since the last shot's flame appeared. Starting at FLAME_RED_TIME means no flame fade
	 * runs before the first shot.
	 */
	private float fadeRedFlameTime_;
	private static final float FLAME_RED_TIME = 1.5f;
	
	private static final boolean SHOW_DEBUG_INFO = false;
	
	private static final float PITCH_UP_ANIM_TIME_LENGTH = 1.0f;
	/**
	 * Seconds the gun takes to reach full elevation. Firing needs the pitch timer to equal this
	 * exactly, which the Math.min clamp in the GET_READY_TO_FIRE branch makes reachable.
	 */
	private static final float PITCH_UP_TIME = 2.0f;
	private static final float FIRE_ANIM_TIME_LENGTH = 1.0f;
	/**
	 * Seconds from a shot back to GET_READY_TO_FIRE. The gun stays raised meanwhile, so the next
	 * shot can come at the next 0.3 s check.
	 */
	private static final float RELOAD_TIME = 3.0f;
	
	/**
	 * Assumed ground speed, in position units per second, used to lead ground targets.
	 */
	private static final float TYPICAL_GROUND_UNIT_SPEED = 10.0f;

	private void writeObject(java.io.ObjectOutputStream out)
			throws IOException
	{
		out.writeObject(state_);
	}

	private void readObject(java.io.ObjectInputStream in)
			throws OptionalDataException, ClassNotFoundException, IOException		
	{
		state_ = (State) in.readObject();
		initMobartBrain();
	}

	public MobartBrain(State initialState)
	{
		super(ElapsedTimes.values().length);
		
		initMobartBrain();
		
		state_ = initialState;
	}
	
	private void initMobartBrain()
	{
		blowUpPercent_ = 0;
		fadeRedFlameTime_ = FLAME_RED_TIME;
	}

	@Override
	public void onFrameUpdate(
			int elapsedMsec,
			UnitStateBase unitState,
			GameState gameState)
	{
		MobartState mobartState = (MobartState)unitState;
		float elapsedSec = elapsedMsec / 1000.0f;
		
		super.onFrameUpdate(elapsedMsec, unitState, gameState);
		
		// update state if it is not inactive
		if (state_ != State.INACTIVE)
		{
			MobartRenderer mobartRenderer =
				(MobartRenderer) mobartState.getUnitRenderer(null);
			// Returning here also skips the hit-point check, so a unit without a renderer entity
			// cannot blow up.
			if (mobartRenderer == null)
				return;
			if (mobartRenderer.entity_ == null)
				return;
			
			// update moving state every 0.3 sec
			if (elapsedFrameTimes_.didTimeElapseMsec(
					ElapsedTimes.checkAndChangeMovingState.ordinal(), 300))
			{
				// get closest target unit ahead
				UnitStateBase.UnitDistanceInfo targetDistInfo =
						UnitCollisionUtil.getClosestUnit(
								unitState,
								gameState,
								mobartState.getRaceToDetectColl(),
								UnitStateBase.MovingType.invalid_max,
								mobartState.minTargetUnitWeightToStop_,
								mobartState.targetDetectDistMax_,
								5,
								UnitCollisionUtil.UnitRelDirection.RIGHT,
								false);

				// The pitch timer is reset on each check while moving, so the gun always starts
				// rising from level.
				if (state_ == State.MOVING_FORWARD)
				{
					// reset art body up pitched time
					mobartState.artBodyPitchUpElapsedTime_ = 0.0f;
					
					// if any target is found
					if (targetDistInfo.isValid())
					{
						// switch to get-ready-to-fire state
						state_ = State.GET_READY_TO_FIRE;
					}
				}
				else if (state_ == State.GET_READY_TO_FIRE)
				{
					// if any enemy unit is detected and it is beyond the
					// minimum target detect distance
					if (targetDistInfo.isValid() &&
						(targetDistInfo.horzAabbDistAbs_ >
							mobartState.targetDetectDistMin_))
					{
						// if art body pitch up time is completely up
						if (mobartState.artBodyPitchUpElapsedTime_
								== PITCH_UP_TIME)
						{
							// fire projectile
							float flightTime =
									mobartState.projectileFlightTime_
									* targetDistInfo.horzAabbDistAbs_
									/ mobartState.targetDetectDistMax_;
							
							// flightTime scales the configured time by the distance fraction; a 2
							// s flight time, a range of 100 and a target at 50 give 1 s. Ground
							// targets are then led by 10 units per second of flight toward smaller
							// x, so here the aim falls 10 left of the target.
							int targetPosX;
							if (targetDistInfo.otherUnit_.getMovingType()
									== UnitStateBase.MovingType.GROUND)
								targetPosX =
										targetDistInfo.otherUnit_.getIntPosX()
										- (int)(TYPICAL_GROUND_UNIT_SPEED
												* flightTime);
							else
								targetPosX =
								targetDistInfo.otherUnit_.getIntPosX();
							
							// The aim error radius scales with distance the same way, so closer
							// shots land tighter.
							gameState.projectileStates_.addProjectile(
									ProjectileStates.ProjectileType.MOBART,
									flightTime,
									targetPosX,
									mobartState.targetPosMaxErrorRadiusX_
									* targetDistInfo.horzAabbDistAbs_
									/ mobartState.targetDetectDistMax_,
									mobartState.projectileImpact_,
									mobartState.projectileImpactRadiusX_);
							
							// set up flame effect
							fadeRedFlameTime_ = 0.0f;
							// Showing the flame and setting the fade to 0 restarts the fade that
							// the end-of-frame flame update advances.
							mobartRenderer.entity_.applyEffect(
									"show_fire_flame", 1);
							mobartRenderer.entity_.applyEffect(
									"fade_fire_flame", 0);
							
							// play cannon firing sound
							gameState.soundStates_.playSound(
									SoundManager.SOUND_NAME.CANNON_FIRE,
									0,
									0.5f,
									1.0f);
							
							// switch to reloading state
							state_ = State.RELOADING;
							// Restarting the reload timer lets the RELOADING branch count up to
							// RELOAD_TIME.
							mobartState.reloadingElapsedTime_ = 0.0f;
						}
					}
					else
					{
						// switch to unready-fire-to-move state
						state_ = State.UNREADY_FIRE_TO_MOVE;
					}
				}
				else if (state_ == State.UNREADY_FIRE_TO_MOVE)
				{
					// if any target is found	
					if (targetDistInfo.isValid())
					{
						// switch to get ready to fire state
						state_ = State.GET_READY_TO_FIRE;
					}
					else
					{
						// unpitch art body before moving again
						if (mobartState.artBodyPitchUpElapsedTime_ <= 0.0f)
						{
							// A target at or inside targetDetectDistMin_ also sends
							// GET_READY_TO_FIRE here. Movement resumes only after the per-frame
							// branch has fully lowered the gun.
							state_ = State.MOVING_FORWARD;
						}
					}
				}

			}
			
			// if state is still not blowing up and hit point is zero
			if ((state_ != State.BLOWING_UP) && (mobartState.hitPoint_ == 0))
			{
				// switch state to blowing up
				state_ = State.BLOWING_UP;
				// There is no return after this, so the flame update still runs this frame.
				// Because this check follows the scan, a state the scan just set is replaced by
				// BLOWING_UP.
				blowUpPercent_ = 0;
				
				// create blow up xplosion
				gameState.xplosionStates_.addXplosion(
						mobartState.getIntPosX(),
						mobartState.getIntPosY(),
						XplosionStates.XplosionType.MESH_BASED_MEDIUM);
				
				// play sound
				gameState.soundStates_.playSound(
						SoundManager.SOUND_NAME.XPLOSION,
						0,
						0.6f,
						0.9f);
				
				// blow up particles
				int numParticles;
				if (gameState.frameRateHealth_
						== GameState.FrameRateHealth.FRAME_RATE_GOOD)
					numParticles = 3;
				else if (gameState.frameRateHealth_
						== GameState.FrameRateHealth.FRAME_RATE_GOOD)
					numParticles = 2;
				else
					numParticles = 1;
				// Each particle gets a small random offset around the unit and a random size of 4
				// or 5.
				for (int si = 0; si < numParticles; ++si)
					gameState.particleStates_.addParticle(
							ParticleStates.ParticleType.PRIMITIVE_OVAL,
							unitState.getFloatPosX()
								+ MathUtil.getRandomInt(-2, 2),
							unitState.getFloatPosY()
								+ MathUtil.getRandomInt(0, 2),
							MathUtil.getRandomInt(4, 5),
							MathUtil.getRandomInt(4, 5),
							0.0f,
							1.0f,
							Color.argb(50, 100, 100, 90),
							2.0f,
							0.5f,
							1.0f);

				// notify unit destruction
				gameState.onUnitDestroyed(unitState);

				// The plugin is inactivated so it stops acting for the dying unit.
				if (plugin_ != null)
					plugin_.inactivatePlugin();
			}
			// mobart brain state specific handling
			//-----------------------------------------------------------------
			else if (state_  == State.MOVING_FORWARD)
			{
				// move forward
				float moveFwdDist =
						elapsedSec * mobartState.moveForwardSpeed_;
				// If another unit whose name starts with "mobart_" is too close, the step is
				// undone below.
				unitState.setFloatPosX(unitState.getFloatPosX()
						+ moveFwdDist);
				
				// if same unit with same brain is too close, step back
				if (gameState.checkIfSameUnitTooClose(
						"mobart_",
						unitState))
					unitState.setFloatPosX(unitState.getFloatPosX()
							- moveFwdDist);

				// if it's reaching the end of the world, remove it
				if (unitState.getIntPosX()
						> (gameState.worldState_.getWorldSize() - 10))
				{
					gameState.removeUnit(unitState);
					// Returning after removal skips the pitch and flame updates for a unit that is
					// gone.
					return;
				}
			}
			else if (state_ == State.BLOWING_UP)
			{
				if (blowUpPercent_ < 100)
				{
					blowUpPercent_ +=
							(int)(elapsedSec / BLOW_UP_100_PERCENT_TIME
							* 100.0f);
					// Progress uses the same truncating arithmetic as the humvee: a 33 ms frame
					// adds 6.
					if (blowUpPercent_ >= 100)
					{
						gameState.removeUnit(mobartState);
						return;
					}
					else
					{
						mobartRenderer.entity_.applyEffect(
								"tornApart", blowUpPercent_);
					}
				}				
			}
			else if (state_ == State.GET_READY_TO_FIRE)
			{
				// The gun rises by the frame time, clamped to exactly PITCH_UP_TIME so the scan's
				// equality test can succeed.
				if (mobartState.artBodyPitchUpElapsedTime_ < PITCH_UP_TIME)
				{
					mobartState.artBodyPitchUpElapsedTime_ += elapsedSec;
					mobartState.artBodyPitchUpElapsedTime_ = 
							Math.min(
									mobartState.artBodyPitchUpElapsedTime_,
									PITCH_UP_TIME);
				}
			}
			else if (state_ == State.RELOADING)
			{
				// At RELOAD_TIME the gun, still raised, goes straight back to GET_READY_TO_FIRE.
				if (mobartState.reloadingElapsedTime_ >= RELOAD_TIME)
					state_ = State.GET_READY_TO_FIRE;
				else
				{
					mobartState.reloadingElapsedTime_ += elapsedSec;
					mobartState.reloadingElapsedTime_ = 
							Math.min(
									mobartState.reloadingElapsedTime_,
									RELOAD_TIME);
				}
			}
			else if (state_ == State.UNREADY_FIRE_TO_MOVE)
			{
				// lower the art body back towards its rest position
				if (mobartState.artBodyPitchUpElapsedTime_ > 0.0f)
				{
					// The gun lowers at the rate it rose, clamped at 0 so the scan's <= 0 test
					// ends the wait.
					mobartState.artBodyPitchUpElapsedTime_ -= elapsedSec;
					mobartState.artBodyPitchUpElapsedTime_ = 
							Math.max(
									mobartState.artBodyPitchUpElapsedTime_,
									0.0f);
				}
			}
			
			// processing in all non-blow-up states
			//-----------------------------------------------------------------
			if (state_ != State.BLOWING_UP)
			{
				// Skipped while blowing up, so the gun's pose stays fixed during the torn-apart
				// effect.
				animatePitchArtBody(mobartState, mobartRenderer);
			}				
			
			// update flame effect
			if (fadeRedFlameTime_ < FLAME_RED_TIME)
			{
				// Fade percent is time / 1.5 * 100, so 0.75 s gives 50. Once 1.5 s has passed the
				// flame is hidden and this block stops running until the next shot.
				fadeRedFlameTime_ += elapsedSec;
				if (fadeRedFlameTime_ < FLAME_RED_TIME)
				{
					 mobartRenderer.entity_.applyEffect(
							 "fade_fire_flame",
							 (int)(fadeRedFlameTime_ / FLAME_RED_TIME * 100.0f));
				}
				else
				{
					mobartRenderer.entity_.applyEffect("show_fire_flame", 0);
				}
			}
		}	
	}

	/**
	 * Maps the pitch timer's 0 to 2 s onto the pitch track's 0 to 1 s, so 1.0 s of rising shows
	 * track time 0.5; values outside that range are pinned to the ends.
	 */
	private void animatePitchArtBody(
			MobartState mobartState,
			MobartRenderer mobartRenderer)
	{
		if (mobartState.artBodyPitchUpElapsedTime_ < 0)
		{
			mobartRenderer.entity_.applyAnimTrackFromMesh(
					"pitch",
					0.0f,
					true);
		}
		else if (mobartState.artBodyPitchUpElapsedTime_ >= PITCH_UP_TIME)
		{
			mobartRenderer.entity_.applyAnimTrackFromMesh(
					"pitch",
					PITCH_UP_ANIM_TIME_LENGTH,
					true);
		}
		else
		{
			mobartRenderer.entity_.applyAnimTrackFromMesh(
					"pitch",
					mobartState.artBodyPitchUpElapsedTime_
						* PITCH_UP_ANIM_TIME_LENGTH / PITCH_UP_TIME,
					true);
		}
		
		// if it's in reloading state, rewind art body recoil animation
		if (state_ == State.RELOADING)
		{
			// Plays the recoil track backwards as reloading progresses. A reload time of 0 shows
			// track time 1.0, 1.5 s shows 0.5 and 3 s shows 0.
			mobartRenderer.entity_.applyAnimTrackFromMesh(
					"fire_art_body",
					(RELOAD_TIME - mobartState.reloadingElapsedTime_)
					* (FIRE_ANIM_TIME_LENGTH / RELOAD_TIME), 
					false);
		}
	}

}
