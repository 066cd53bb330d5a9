/*
 * Poses the entity's "miss_pitch" animation track from the launcher plugin's aim pitch, so the
 * drawn launcher follows its aimed angle. Entities without that track are left untouched.
 */
package brivedor.heli_one.renderer.unitPlugin;

import android.graphics.Canvas;
import android.graphics.Paint;

import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginMissLauncher;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.Camera;
import brivedor.mesh_entity_paint.PaintPathEntity;

public class UnitRendererPluginMissLauncher extends UnitRendererPluginBase {

    private static final String animTrackName_ = "miss_pitch";

    @Override
    public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unitState, Camera camera, PaintPathEntity entity)
    {
        if (entity.hasAnimTrack(animTrackName_)) {
            // The cast relies on the plugin being a BrainPluginMissLauncher, and UnitRendererBase
            // creates this renderer only in that case.
            BrainPluginMissLauncher brainPluginMissLauncher =
                (BrainPluginMissLauncher) unitState.getBrain().plugin_;

            float pitchDeg = (float)Math.toDegrees(brainPluginMissLauncher.pitchRadian_);

            // Left launches mirror the angle about the vertical, so 30° becomes 150°.
            if (brainPluginMissLauncher.launchDirection_ == UnitCollisionUtil.UnitRelDirection.LEFT) {
                pitchDeg = 180 - pitchDeg;
            }

            // convert 270 to -90.
            if (pitchDeg > 180) {
                pitchDeg -= 360;
            }

            // map pitch 20..80 degrees to anim time 0..1
            float timePos = 0.5f;
            // Pitch is clamped into the animation range. For example, 50° gives (50 - 20) / 60 =
            // 0.5, anything below 20° gives 0, and 80° or more gives 1.
            if (pitchDeg < 20) {
                timePos = 0.0f;
            }
            else if (pitchDeg < 80) {
                timePos = (pitchDeg - 20) / 60;
            }
            else {
                timePos = 1.0f;
            }

            entity.applyAnimTrackFromMesh(animTrackName_, timePos, true);
        }
    }
}
