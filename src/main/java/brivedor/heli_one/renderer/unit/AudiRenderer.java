/*
 * Draws the audi unit from the mesh of that name, creating its PaintPathEntity once in the
 * constructor and repainting it on every drawUnit call through the given camera, with a
 * fixed-width visibility test.
 */
package brivedor.heli_one.renderer.unit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.Camera;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;

public class AudiRenderer extends UnitRendererBase
{
	private static final String meshName_ = "audi";
	
	public AudiRenderer(UnitStateBase unit, PaintPathMeshes meshes)
	{
		PaintPathMesh mesh = meshes.getMesh(meshName_);
		// Without the mesh the error is logged and entity_ is left unset, which makes drawUnit do
		// nothing for this unit.
		if (mesh != null)
		{
			this.entity_ = new PaintPathEntity(mesh);
		}
		else
		{
			Log.e("H", "AudiRenderer: could not find mesh "+meshName_);
		}
	}
	
	@Override
	public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unit, Camera camera)
	{
		if (entity_!=null)
		{
			// Unlike most sibling renderers, the base drawUnit runs first here, so the mesh is
			// painted over whatever the base puts on the canvas.
			super.drawUnit(canvas, paint, unit, camera);
			entity_.draw(canvas, paint, camera);
		}
	}
	
	@Override
	public boolean isUnitVisible(UnitStateBase unit, int area_x_min, int area_x_max)
	{
		// Visibility uses a width of 20 around the unit's integer x position.
		return isUnitVisibleFixedWidth(unit, area_x_min, area_x_max, 20, unit.getIntPosX());
	}
}
