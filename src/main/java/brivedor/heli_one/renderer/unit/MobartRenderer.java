/*
 * Draws the mobart unit from the mesh of that name, wrapped once in a PaintPathEntity; each frame
 * paints the mesh through the camera, then the base renderer, and visibility uses a width of 20 at
 * the unit's integer x position.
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

public class MobartRenderer extends UnitRendererBase
{
	private static final String meshName_ = "mobart";

	public MobartRenderer(UnitStateBase unit, PaintPathMeshes meshes)
	{
		PaintPathMesh mesh = meshes.getMesh(meshName_);
		// A lookup miss is logged and entity_ is left unassigned, after which drawUnit draws
		// nothing for this unit, the base layer included.
		if (mesh != null)
		{
			this.entity_ = new PaintPathEntity(mesh);
		}
		else
		{
			Log.e("H", "MobartRenderer: could not find mesh "+meshName_);
		}
	}
	
	@Override
	public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unit, Camera camera)
	{
		if (entity_!=null)
		{
			entity_.draw(canvas, paint, camera);
			// The base renderer runs second so its drawing sits over the mesh.
			super.drawUnit(canvas, paint, unit, camera);
		}
	}
	
	@Override
	public boolean isUnitVisible(UnitStateBase unit, int area_x_min, int area_x_max)
	{
		return isUnitVisibleFixedWidth(unit, area_x_min, area_x_max, 20, unit.getIntPosX());
	}
}
