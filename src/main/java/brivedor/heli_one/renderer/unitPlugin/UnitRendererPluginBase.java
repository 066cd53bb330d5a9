/*
 * Abstract hook for extra drawing tied to a unit's brain plugin, which UnitRendererBase calls
 * every frame with the unit's entity.
 */
package brivedor.heli_one.renderer.unitPlugin;

import android.graphics.Canvas;
import android.graphics.Paint;

import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.Camera;
import brivedor.mesh_entity_paint.PaintPathEntity;

public abstract class UnitRendererPluginBase {
    public abstract void drawUnit(Canvas canvas, Paint paint, UnitStateBase unitState, Camera camera, PaintPathEntity entity);
}
