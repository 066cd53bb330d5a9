/*
 * Draws a heliporter unit from its mesh and recolours its landing surface and four tool
 * sub-entities every frame from the state kept by the unit's HeliporterBrain. Because the tint is
 * chosen from enemyNearby_ on each draw, it follows that flag as it changes without the renderer
 * keeping any state of its own.
 */
package brivedor.heli_one.renderer.unit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import brivedor.heli_one.gamelogic.brain.HeliporterBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.Camera;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;

public class HeliporterRenderer extends UnitRendererBase
{
	private static final String meshName_ = "heliporter";

	public HeliporterRenderer(PaintPathMeshes meshes)
	{
		PaintPathMesh mesh = meshes.getMesh(meshName_);
		if (mesh != null)
		{
			this.entity_ = new PaintPathEntity(mesh);
		}
		else
		{
			Log.e("H", "HeliporterRenderer: could not find mesh "+meshName_);
		}
	}
	
	@Override
	public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unit, Camera camera)
	{
		if (entity_!=null)
		{
			// tint the landing area red while enemies are close, green otherwise
			HeliporterBrain brain = (HeliporterBrain) unit.getBrain();
			// The cast requires the unit's brain to be a HeliporterBrain; a null brain makes this
			// field read throw a NullPointerException.
			if (brain.enemyNearby_ == true)
			{
				entity_.applyEffect(PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL, 100, "1. 1.5 0.5 0.5", "landing_surface tool_1 tool_2 tool_3 tool_4");
			}
			else
			{
				entity_.applyEffect(PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL, 100, "1. 0.8 1.2 1.0", "landing_surface tool_1 tool_2 tool_3 tool_4");
			}
			
			
			// Both branches target the same five sub-entities, so one of the two tints is always
			// in effect when the mesh is painted, and the base drawing follows on top.
			entity_.draw(canvas, paint, camera);
			super.drawUnit(canvas, paint, unit, camera);
		}
	}
	
	@Override
	public boolean isUnitVisible(UnitStateBase unit, int area_x_min, int area_x_max)
	{
		return isUnitVisibleFixedWidth(unit, area_x_min, area_x_max, 20, unit.getIntPosX());
	}
}
