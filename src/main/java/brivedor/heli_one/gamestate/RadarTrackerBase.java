/*
 * Records where a radar tracker should aim. It takes the centre of the unit's rendered bounding
 * box when one exists, and the unit's integer position otherwise.
 */
package brivedor.heli_one.gamestate;

import android.graphics.Rect;

import brivedor.heli_one.Config;
import brivedor.heli_one.renderer.StatRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;

public class RadarTrackerBase
{
	/**
	 * Only targetPosX_ is compared with this marker; targetPosY_ starts at 0.
	 */
	private static final int INVALID_TARGET_POS_ = -9999;
	
	public float posX_;
	public float posY_;
	public int targetPosX_;
	public int targetPosY_;
	public String radarTrackerName_;
	public boolean firedByActor_;
	
	public RadarTrackerBase(String radarTrackerName)
	{
		radarTrackerName_ = radarTrackerName;
		targetPosX_ = INVALID_TARGET_POS_;
		firedByActor_ = false;
	}
	
	public boolean isTargetPosSet()
	{
		return (targetPosX_ != INVALID_TARGET_POS_);
	}
	
	public void setTargetPos(UnitStateBase unitBase)
	{
		if (Config.getSingleton().showRadarDebugInfo)
		{
			StatRenderer.setMiscStatMsg("Radar", "setTargetPos of " + unitBase.unitName_ + " for " + radarTrackerName_ + unitBase.getIntPosX() + ", " + unitBase.getIntPosY());
		}
		
		UnitRendererBase unitRenderer = unitBase.getUnitRenderer(null);
		
		// Prefers the on-screen box centre, so an AABB spanning 100 to 140 in X gives 120.
		if (unitRenderer != null && unitRenderer.entity_ != null)
		{
			Rect entityAabb = unitRenderer.entity_.getAabb();
			targetPosX_ = entityAabb.centerX();
			targetPosY_ = entityAabb.centerY();
		}
		else // no rendered entity, use the unit position
		{
			targetPosX_ = unitBase.getIntPosX();
			targetPosY_ = unitBase.getIntPosY();
		}
	}
}
