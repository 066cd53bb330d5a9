/*
 * Draws a humvee whose mesh depends on the weapon plugin attached to the unit's brain: the gun
 * mesh for a BrainPluginGunShooter or when no brain or plugin exists, the rocket mesh for a
 * BrainPluginMissLauncher. The choice is made once in the constructor, so a plugin changed later
 * does not change the mesh.
 */
package brivedor.heli_one.renderer.unit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginGunShooter;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginMissLauncher;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.Camera;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;

public class HumveeRenderer extends UnitRendererBase
{
	private static final String meshNameGun_ = "humvee_gun";
	private static final String meshNameRocket_ = "humvee_rocket";
	
	public HumveeRenderer(UnitStateBase unit, PaintPathMeshes meshes)
	{
		PaintPathMesh mesh = null;
		
		// pick the mesh from the weapon plugin, the gun variant is the default
		if (unit.getBrain()==null || (unit.getBrain().plugin_)==null)
		{
			mesh = meshes.getMesh(meshNameGun_);
		}
		else if ((unit.getBrain().plugin_) instanceof BrainPluginGunShooter)
		{
			mesh = meshes.getMesh(meshNameGun_);
		}
		else if ((unit.getBrain().plugin_) instanceof BrainPluginMissLauncher)
		{
			mesh = meshes.getMesh(meshNameRocket_);
		}
		else
		{
			// Any other plugin type aborts construction with a RuntimeException that carries no
			// message, so a new weapon plugin needs its own branch here.
			throw new RuntimeException();
		}
		
		// Null here means the chosen mesh name is absent from the collection; the log line names
		// the humvee, not which of the two meshes was missing.
		if (mesh != null)
		{
			this.entity_ = new PaintPathEntity(mesh);
		}
		else
		{
			Log.e("H", "HumveeRenderer: could not find mesh for humvee");
		}
	}
	
	@Override
	public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unit, Camera camera)
	{
		if (entity_!=null)
		{
			entity_.draw(canvas, paint, camera);
			// The base drawing follows the mesh, so it lands over the vehicle on the canvas.
			super.drawUnit(canvas, paint, unit, camera);
		}
	}

	@Override
	public boolean isUnitVisible(UnitStateBase unit, int area_x_min, int area_x_max)
	{
		return isUnitVisibleFixedWidth(unit, area_x_min, area_x_max, 20, unit.getIntPosX());
	}
}
