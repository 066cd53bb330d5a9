/*
 * Draws an enemy camp from the enemy_base mesh, built once into a PaintPathEntity and painted each
 * frame through the camera before the base renderer adds its own drawing, with a width of 20 for
 * visibility checks.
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

public class EnemyCampRenderer extends UnitRendererBase
{
	private static final String meshName_ = "enemy_base";

	public EnemyCampRenderer(PaintPathMeshes meshes)
	{
		PaintPathMesh mesh = meshes.getMesh(meshName_);
		// If the lookup returns null the failure is only logged; entity_ stays unassigned and
		// drawUnit then skips both the mesh and the base drawing.
		if (mesh != null)
		{
			this.entity_ = new PaintPathEntity(mesh);
		}
		else
		{
			Log.e("H", "EnemyCampRenderer: could not find mesh "+meshName_);
		}
	}
	
	@Override
	public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unit, Camera camera)
	{
		if (entity_!=null)
		{
			entity_.draw(canvas, paint, camera);
			// Running the base after the mesh puts anything it paints on top of the camp.
			super.drawUnit(canvas, paint, unit, camera);
		}
	}
	
	@Override
	public boolean isUnitVisible(UnitStateBase unit, int area_x_min, int area_x_max)
	{
		return isUnitVisibleFixedWidth(unit, area_x_min, area_x_max, 20, unit.getIntPosX());
	}
}
