/*
 * Draws a box obstacle from the obstacle_box_20_20 mesh and sets the base flag
 * doNotRenderHitPointWhenDamaged_ for this renderer. Each frame paints the mesh, then the base
 * drawing, and visibility uses a width of 20 at the unit's x position.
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

public class ObstacleBoxRenderer extends UnitRendererBase
{
	private static final String meshName_ = "obstacle_box_20_20";

	public ObstacleBoxRenderer(UnitStateBase unit, PaintPathMeshes meshes)
	{
		// The flag is set before the mesh lookup, so it is in place even when the mesh is missing
		// and entity_ stays unassigned.
		this.doNotRenderHitPointWhenDamaged_ = true;
		
		PaintPathMesh mesh = meshes.getMesh(meshName_);
		// Without the mesh the error is logged and drawUnit later does nothing, so the box and the
		// base drawing are both left out.
		if (mesh != null)
		{
			this.entity_ = new PaintPathEntity(mesh);
		}
		else
		{
			Log.e("H", "ObstacleBoxRenderer: could not find mesh "+meshName_);
		}
	}
	
	@Override
	public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unit, Camera camera)
	{
		if (entity_!=null)
		{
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
