/*
 * Runs a ground unit as a small state machine with four states: inactive, stopped, moving forward
 * and blowing up. Every 0.3 seconds it looks for the closest qualifying unit to its right, then
 * stops or moves again depending on the horizontal gap. When hit points reach zero it adds an
 * explosion, particles and a sound, reports the destruction and inactivates any plugin. It then
 * plays a torn-apart effect for about half a second before removing the unit. Forward movement
 * slows while an attached missile launcher reloads, and the step is undone when a unit with the
 * same name prefix is too close.
 */
package brivedor.heli_one.gamelogic.brain;

import android.graphics.Color;

import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginMissLauncher;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.HumveeState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.HumveeRenderer;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.OptionalDataException;

public class HumveeBrain extends BrainBase
{
	private static final long serialVersionUID = 1L;

	public enum State
	{
		INACTIVE,
		STOPPED_MOVING,
		MOVING_FORWARD,
		BLOWING_UP,
	}
	/**
	 * The only field written by writeObject; blowUpPercent_ is rebuilt rather than saved.
	 */
	public State state_;
	
	/**
	 * Each constant indexes one timer slot in elapsedFrameTimes_, and the constructor sizes the
	 * base class by the number of constants.
	 */
	private enum ElapsedTimes
	{
		checkAndChangeMovingState, // called at 0.3 sec period 
	}
	
	private static final float BLOW_UP_100_PERCENT_TIME = 0.5f;
	/**
	 * Torn-apart progress, counted up from 0; the unit is removed once it reaches 100.
	 */
	private int blowUpPercent_;

	
	private void writeObject(java.io.ObjectOutputStream out)
			throws IOException
	{
		out.writeObject(state_);
	}

	private void readObject(java.io.ObjectInputStream in)
			throws OptionalDataException, ClassNotFoundException, IOException		
	{
		// Only state_ was written, so a humvee saved mid-explosion restarts its torn-apart effect
		// from 0.
		state_ = (State) in.readObject();
		initHumveeBrain();
	}

	public HumveeBrain(State initialBrainState)
	{
		super(ElapsedTimes.values().length);
		state_ = initialBrainState;
		initHumveeBrain();
	}
	
	private void initHumveeBrain()
	{
		blowUpPercent_ = 0;
	}

	@Override
	public void onFrameUpdate(
			int elapsedMsec,
			UnitStateBase unitState,
			GameState gameState)
	{
		HumveeState humveeState = (HumveeState)unitState;
		float elapsedSec = elapsedMsec / 1000.0f;
		
		super.onFrameUpdate(elapsedMsec, unitState, gameState);
		
		// update state if it is neither inactive nor blowing up
		if ((state_ != State.INACTIVE) && (state_ != State.BLOWING_UP))
		{
			// update moving state every 0.3 sec
			if (elapsedFrameTimes_.didTimeElapseMsec(
					ElapsedTimes.checkAndChangeMovingState.ordinal(), 300))
			{
				// get closest unit ahead
				UnitStateBase.UnitDistanceInfo unitDistInfo =
						UnitCollisionUtil.getClosestUnit(
								unitState,
								gameState,
								humveeState.getRaceToDetectColl(),
								UnitStateBase.MovingType.invalid_max,
								humveeState.minEnemyUnitWeightToStop_,
								humveeState.targetDetectDist_,
								5,
								UnitCollisionUtil.UnitRelDirection.RIGHT,
								false);

				// Equal distances keep the current state: with a stop distance of 20, a gap of
				// exactly 20 neither restarts a stopped humvee nor stops a moving one.
				if (state_ == State.STOPPED_MOVING)
				{
					// if no enemy unit is detected or the detected enemy unit
					// is outside of stop distance range
					if (!unitDistInfo.isValid() ||
							(unitDistInfo.isValid() &&
									(unitDistInfo.horzAabbDistAbs_ >
										humveeState.minDistFromAnyTargetUnit_)))
					{
						// switch to moving forward state
						state_ = State.MOVING_FORWARD;
					}
				}
				else if (state_ == State.MOVING_FORWARD)
				{
					// if any unit is detected and it is within stop distance
					// range
					if (unitDistInfo.isValid() &&
						(unitDistInfo.horzAabbDistAbs_ <
								humveeState.minDistFromAnyTargetUnit_))
					{
						// switch to stopped moving state
						state_ = State.STOPPED_MOVING;
					}
				}

			}
		}
			
		// if state is still not blowing up and hit point is zero
		if ((state_ != State.BLOWING_UP) && (humveeState.hitPoint_ == 0))
		{
			// switch state to blowing up
			state_ = State.BLOWING_UP;
			// The hit-point check runs in every state except BLOWING_UP, INACTIVE included, so an
			// inactivated humvee can still explode; resetting here starts the effect from zero.
			blowUpPercent_ = 0;
			
			// create blow up xplosion
			gameState.xplosionStates_.addXplosion(
					humveeState.getIntPosX(),
					humveeState.getIntPosY(),
					XplosionStates.XplosionType.MESH_BASED_SMALL);
			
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
			// Each particle gets a small random offset around the unit's position and a random
			// size of 3 or 4.
			for (int si = 0; si < numParticles; ++si)
				gameState.particleStates_.addParticle(
						ParticleStates.ParticleType.PRIMITIVE_OVAL,
						unitState.getFloatPosX()
							+ MathUtil.getRandomInt(-2, 2),
						unitState.getFloatPosY()
							+ MathUtil.getRandomInt(0, 2),
						MathUtil.getRandomInt(3, 4),
						MathUtil.getRandomInt(3, 4),
						0.0f,
						1.0f,
						Color.argb(50, 100, 100, 90),
						0.9f,
						0.8f,
						2.0f);
			
			// notify unit destruction
			gameState.onUnitDestroyed(unitState);

			// play sound
			gameState.soundStates_.playSound(
					SoundManager.SOUND_NAME.XPLOSION,
					0,
					0.4f,
					1.4f);
			
			// Because of the return below, the torn-apart effect starts on the next frame, not
			// this one.
			if (plugin_ != null)
				plugin_.inactivatePlugin();
			
			// return immediately
			return;
		}

		// humvee brain state specific handling
		//-----------------------------------------------------------------
		if (state_  == State.MOVING_FORWARD)
		{
			// move forward
			float moveFwdDist =
					elapsedSec * humveeState.moveForwardSpeed_;
			// While the launcher reloads the step shrinks to a tenth; speed 10 over 0.05 s gives
			// 0.5, cut to 0.05.
			if (plugin_ instanceof BrainPluginMissLauncher)
			{
				BrainPluginMissLauncher missLauncherPlugin =
						(BrainPluginMissLauncher) plugin_;
				if (missLauncherPlugin.isReloading())
					moveFwdDist *= 0.1f;
			}
			unitState.setFloatPosX(unitState.getFloatPosX()
					+ moveFwdDist);
			
			if (plugin_ != null)
			{
				// The prefix is built from the plugin's name, so only humvees carrying the same
				// kind of plugin block each other; a humvee without a plugin skips this check.
				String unitNamePrefixWithBrain =
						new StringBuffer()
						.append("humvee_")
						.append(plugin_.getPluginName())
						.toString();
				
				if (gameState.checkIfSameUnitTooClose(
						unitNamePrefixWithBrain,
						unitState))
				{
					// This undoes the frame's whole step, so the humvee holds still until the gap
					// opens. Units past the world size minus 10 are then removed.
					unitState.setFloatPosX(unitState.getFloatPosX()
							- moveFwdDist);
				}
			}

			// if it's reaching the end of the world, remove it
			if (unitState.getIntPosX()
					> (gameState.worldState_.getWorldSize() - 10))
				gameState.removeUnit(unitState);
		}
		else if (state_ == State.BLOWING_UP)
		{
			if (blowUpPercent_ < 100)
			{
				// Progress grows by the frame's share of 0.5 s, truncated to an int. A 33 ms frame
				// adds 6, so removal takes about 17 such frames; a 4 ms frame adds 0.
				blowUpPercent_ +=
						(int)(elapsedSec / BLOW_UP_100_PERCENT_TIME
						* 100.0f);
				if (blowUpPercent_ >= 100)
				{
					gameState.removeUnit(humveeState);
					return;
				}
				else
				{
					HumveeRenderer humveeRenderer =
							(HumveeRenderer)humveeState
								.getUnitRenderer(null);
					// If the renderer or its entity is absent, only the progress counter advances.
					if ((humveeRenderer != null)
							&& (humveeRenderer.entity_ != null))
						humveeRenderer.entity_.applyEffect(
								"tornApart", blowUpPercent_);
				}
			}				
		}
	}

	@Override
	public void inactivateBrain(UnitStateBase unitState)
	{
		// State is set before calling the base class, so the move and stop logic stops at once;
		// the hit-point check still applies.
		state_ = State.INACTIVE;
		
		super.inactivateBrain(unitState);
	}

}
