/*
 * Draws missiles by mapping each missile type to one of two shared mesh entities, loaded once by
 * name from PaintPathMeshes when the renderer is built. Each drawMissile call repositions,
 * reorients and possibly rescales the chosen entity before drawing it, so the entities carry no
 * per-missile state between calls. isMissileVisible offers a horizontal bounds test for callers to
 * skip off-screen missiles.
 */
package brivedor.heli_one.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import brivedor.heli_one.gamestate.MissileStates;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;

public class MissileRenderer
{
   private static final String meshNameSmall_ = "rocket_SMALL";
   private static final String meshNameEnemySam_ = "missile_enemy_sam";

   public PaintPathEntity entitySmall_;
   public PaintPathEntity entitySam_;

   /**
    * A mesh that cannot be found is only logged, leaving its entity field null.
    */
   public MissileRenderer(MissileStates missileStates, PaintPathMeshes meshes)
   {
      PaintPathMesh mesh;

      mesh = meshes.getMesh(meshNameSmall_);
      if (mesh != null)
      {
         entitySmall_ = new PaintPathEntity(mesh);
      }
      else
      {
         Log.e("H", "MissileRenderer: could not find mesh " + meshNameSmall_);
      }

      mesh = meshes.getMesh(meshNameEnemySam_);
      if (mesh != null)
      {
         entitySam_ = new PaintPathEntity(mesh);
      }
      else
      {
         Log.e("H", "MissileRenderer: could not find mesh " + meshNameEnemySam_);
      }
   }

   public void drawMissile(Canvas canvas, Paint paint,
                           MissileStates.MissileInfo missileInfo,
                           Camera camera)
   {
      PaintPathEntity entityToDraw;

      // Several missile types share one entity, so the settings applied below overwrite whatever
      // the previous call left on it.
      switch (missileInfo.getType())
      {
         case HELI_SMALL:
         case HELI_MEDIUM:
         case HELI_HIGH_TURN:
            entityToDraw = entitySmall_;
            break;

         case ENEMY_SAM:
            entityToDraw = entitySam_;
            break;

         case ENEMY_AIRSHIP:
            entityToDraw = entitySmall_;
            break;

         case HUMVEE:
            entityToDraw = entitySam_;
            break;

         default:
         {
            throw new RuntimeException("unhandled draw missile type " + missileInfo.getType());
         }
      }

      entityToDraw.setPosition(missileInfo.posX_, missileInfo.posY_);
      entityToDraw.setOrientation(missileInfo.oriDeg_);

      // Only heli missile types set a scale; ENEMY_AIRSHIP uses the same entitySmall_, so it is
      // drawn with the scale that entity already holds, which is 1.5 by 1.3 once any heli missile
      // has been drawn.
      if (missileInfo.getType() == MissileStates.MissileType.HELI_SMALL ||
          missileInfo.getType() == MissileStates.MissileType.HELI_MEDIUM ||
          missileInfo.getType() == MissileStates.MissileType.HELI_HIGH_TURN)
      {
         entityToDraw.setScale(1.5f, 1.3f);
      }
      else if (missileInfo.getType() == MissileStates.MissileType.ENEMY_SAM)
      {

      }

      entityToDraw.draw(canvas, paint, camera);
   }

   public boolean isMissileVisible(MissileStates.MissileInfo missileInfo,
                                   int visibleAreaLeft,
                                   int visibleAreaRight)
   {
      // Checks only the x axis with inclusive bounds; for example with left 0 and right 800, posX_
      // 800 counts as visible and 801 does not.
      return !(missileInfo.posX_ < visibleAreaLeft) &&
             !(missileInfo.posX_ > visibleAreaRight);
   }
}
