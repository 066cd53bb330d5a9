/*
 * Draws a balloon unit from the balloon mesh, tinted once at construction according to the
 * BalloonState colour and animated every frame with the mesh's idle track. The animation time is
 * stored in the unit's state, not in the renderer, so drawUnit reads it, wraps it and hands it to
 * the entity before painting.
 */
package brivedor.heli_one.renderer.unit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.tutorial.BalloonState;
import brivedor.heli_one.renderer.Camera;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;

public class BalloonRenderer extends UnitRendererBase
{
	private static final String meshName_ = "balloon";
	
	public BalloonRenderer(UnitStateBase unit, PaintPathMeshes meshes)
	{
		PaintPathMesh mesh = meshes.getMesh(meshName_);
		if (mesh != null)
		{
			this.entity_ = new PaintPathEntity(mesh);
		}
		else
		{
			Log.e("H", "BalloonRenderer: could not find mesh "+meshName_);
		}
		
		// The cast assumes this renderer is only built for BalloonState units; any other unit type
		// fails here with a ClassCastException. Colours other than GREEN and YELLOW get no effect
		// and keep the mesh's own colours.
		BalloonState balloonState = (BalloonState)unit;
		if (this.entity_ != null && balloonState.balloonColor_ == BalloonState.Color.GREEN)
		{
			// The effect targets only the four named sub-entities, so the other parts of the
			// balloon stay untinted.
			this.entity_.applyEffect(PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL, 100, "1 1.0 1.2 1.0", "part_ll part_lr part_ul part_ur");
		}
		else if (this.entity_ != null && balloonState.balloonColor_ == BalloonState.Color.YELLOW)
		{
			this.entity_.applyEffect(PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL, 100, "1 1.3 1.1 .4", "part_ll part_lr part_ul part_ur");
		}
	}
	
	@Override
	public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unit, Camera camera)
	{
		if (entity_!=null)
		{
			super.drawUnit(canvas, paint, unit, camera);
			
			BalloonState balloonState = (BalloonState)unit;
			
			// loop the idle animation once it has run past its end
			PaintPathMesh.AnimTrack track = this.entity_.getAnimTrackFromMesh("idle");
			// The test is strictly greater, so a time exactly equal to the track length is still
			// applied; with a length of 2.0, a stored 2.1 resets to 0 while 2.0 is drawn as is.
			if (balloonState.idleAnimTimePos_ > track.getTimeLength())
			{
				balloonState.idleAnimTimePos_ = 0.f;
			}
			
			// The pose is set from the stored time after any reset, and the entity is painted only
			// after this, so the frame shows the updated pose on top of what the base drew.
			this.entity_.applyAnimTrackFromMesh("idle", balloonState.idleAnimTimePos_, true);
			
			entity_.draw(canvas, paint, camera);
		}
	}
	
	@Override
	public boolean isUnitVisible(UnitStateBase unit, int area_x_min, int area_x_max)
	{
		return isUnitVisibleFixedWidth(unit, area_x_min, area_x_max, 20, unit.getIntPosX());
	}
}
