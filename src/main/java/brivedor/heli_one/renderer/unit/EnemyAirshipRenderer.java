/*
 * Draws the small enemy airship mesh for an EnemyAirshipState unit, giving the BIG_BOY boss
 * variant a whole-entity colour multiply before painting. The entity is created once from the
 * airship_small mesh and reused for every frame, with the base renderer drawing after it.
 */
package brivedor.heli_one.renderer.unit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.unit.EnemyAirshipState;
import brivedor.heli_one.renderer.Camera;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;

public class EnemyAirshipRenderer extends UnitRendererBase
{
	private static final String meshName_ = "airship_small";

	public EnemyAirshipRenderer(PaintPathMeshes meshes)
	{
		PaintPathMesh mesh = meshes.getMesh(meshName_);
		if (mesh != null)
		{
			this.entity_ = new PaintPathEntity(mesh);
		}
		else
		{
			Log.e("H", "EnemyAirshipRenderer: could not find mesh "+meshName_);
		}
	}
	
	@Override
	public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unit, Camera camera)
	{
		if (entity_!=null)
		{
			EnemyAirshipState airshipState = (EnemyAirshipState)unit;
			// The effect is reapplied on each draw while the unit is the BIG_BOY boss; it uses
			// ENTITY_COLOR_MUL with an empty sub-entity list, so it covers the whole entity rather
			// than named parts.
			if (airshipState.boss_ == EnemyAirshipState.BOSS.BIG_BOY)
			{
				entity_.applyEffect(PaintPathMesh.EffectType.ENTITY_COLOR_MUL, 100, "1 1.1 0.8 0.9", "");
			}
			
			entity_.draw(canvas, paint, camera);
			super.drawUnit(canvas, paint, unit, camera);
		}
	}
	
	@Override
	public boolean isUnitVisible(UnitStateBase unit, int area_x_min, int area_x_max)
	{
		// Uses a width of 40, double the 20 used by most sibling renderers, for the visibility
		// test around the unit's x position.
		return isUnitVisibleFixedWidth(unit, area_x_min, area_x_max, 40, unit.getIntPosX());
	}
}
