/*
 * Tracks projectiles in flight and resolves each one when its flight time runs out. addProjectile
 * queues a projectile with its target, spread and damage values. onFrameUpdate advances every
 * flight by the frame time. On landing, it picks a landing X near the target, damages ground-level
 * units in three distance bands through UnitCollisionUtil, adds an explosion and drops the
 * projectile. Deserialization restores no projectiles: readObject rebuilds an empty list.
 */
package brivedor.heli_one.gamestate;

import brivedor.util.Logger;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class ProjectileStates implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final boolean SHOW_PROJECTILE_DEBUG_INFO = false;
	
	public enum ProjectileType
	{
		MOBART,
	}
	
	public class ProjectileInfo
	{
		public ProjectileType type_; // set by creator
		public float flightMaxTime_; // set by creator
		public int targetPosErrorRadiusX_; // set by creator
		public int impact_; // set by creator
		public int impactRadiusX_; // set by creator
		
		protected float flightElapsedTime_ = 0;
		public int targetPosX_ = 0; // set by creator
	}
	
	private class ProjectileInfos extends LinkedList<ProjectileInfo>
	{
		private static final long serialVersionUID = 1L;
	}
	
	private ProjectileInfos projectileInfos_;
	private int projectileSerialNum_;	
	
	public ProjectileStates()
	{
		// The list must exist before resetState clears it, hence this order.
		initProjectileStates();
		resetState();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		Logger.logInfo("    ProjectileStates, DO NOT write " + projectileInfos_.size() + " info (to do)"); 
	}
	
	private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException
	{
		initProjectileStates();
	}
	
	private void initProjectileStates()
	{
		projectileInfos_ = new ProjectileInfos();
	}
	
	public void resetState()
	{
		projectileInfos_.clear();
		projectileSerialNum_ = 0;
	}
	
	public void addProjectile(ProjectileType projectileType, float flightMaxTime, int targetPosX, int targetPosErrorRadiusX, int impact, int impactRadiusX)
	{
		ProjectileInfo projectileInfo = new ProjectileInfo();
	
		projectileInfo.type_ = projectileType;
		projectileInfo.flightMaxTime_ = flightMaxTime;
		projectileInfo.targetPosX_ = targetPosX;
		projectileInfo.targetPosErrorRadiusX_ = targetPosErrorRadiusX;
		projectileInfo.impact_ = impact;
		projectileInfo.impactRadiusX_ = impactRadiusX; 
		
		projectileSerialNum_++;
		
		projectileInfos_.add(projectileInfo);
	}
	
	public void onFrameUpdate(int deltaTime, GameState gameState)
	{
		// Converts milliseconds to seconds, so a 16 ms frame adds 0.016 to each flight time.
		float flightTimeDelta = (float)deltaTime / 1000.0f;
		
		ListIterator<ProjectileInfo> iterProj = projectileInfos_.listIterator(); 
		 
		for (;iterProj.hasNext();)
		{
			ProjectileInfo projectileInfo = iterProj.next();
			
			projectileInfo.flightElapsedTime_ = projectileInfo.flightElapsedTime_ + flightTimeDelta;
			 
			// The comparison is strict: with a 1.0 s flight, the projectile lands on the first
			// frame whose accumulated time passes 1.0.
			if (projectileInfo.flightElapsedTime_ > projectileInfo.flightMaxTime_) 
			{
				// The offset is a random value from MathUtil.getRandomInt between minus and plus
				// the error radius, so a zero radius lands exactly on the target.
				int landingPosX = projectileInfo.targetPosX_ + MathUtil.getRandomInt(-1 * projectileInfo.targetPosErrorRadiusX_, projectileInfo.targetPosErrorRadiusX_);
				
				GameState.UnitList unitList = gameState.getConstUnitList();
				
				for (ListIterator<UnitStateBase> iterUnit = unitList.listIterator(); iterUnit.hasNext(); )
				{
					UnitStateBase unitState = iterUnit.next();
					// Uses the integer Y, so a unit above 3 is untouched however close it is in X.
					if (unitState.getIntPosY() <= 3) // only units near the ground are hit
					{
						// Damage falls with distance. With radius 10 and impact 30, a unit 5 away
						// takes 30, one 15 away takes 10, and one 25 away takes 6 by integer
						// division. A unit 40 or more away takes nothing.
						if (Math.abs(landingPosX - unitState.getIntPosX()) < projectileInfo.impactRadiusX_)
						{
							UnitCollisionUtil.handleCollisionWithProjectile(unitState, projectileInfo.impact_, gameState);
						}
						else if (Math.abs(landingPosX - unitState.getIntPosX()) < projectileInfo.impactRadiusX_ * 2)
						{
							UnitCollisionUtil.handleCollisionWithProjectile(unitState, projectileInfo.impact_ / 3, gameState);
						}
						else if (Math.abs(landingPosX - unitState.getIntPosX()) < projectileInfo.impactRadiusX_ * 4)
						{
							UnitCollisionUtil.handleCollisionWithProjectile(unitState, projectileInfo.impact_ / 5, gameState);
						}
					}
				}
				
				// The explosion is placed at ground height 0 at the landing X, whether or not any
				// unit was hit.
				gameState.xplosionStates_.addXplosion(landingPosX, 0, XplosionStates.XplosionType.MESH_BASED_MEDIUM);
				
				// Removing through the iterator keeps the loop valid, and each projectile lands
				// only once.
				iterProj.remove();
			}
		}
	}
}
