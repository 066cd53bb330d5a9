/*
 * Describes a fixed ENEMY obstacle whose collision race is ALLY. It uses the BUILDING moving type,
 * costs no supply, has weight and hit points of 10000, and sets no brain. Its serialization hooks
 * write and read nothing of their own. Its renderer is created lazily on the first request that
 * supplies meshes.
 */
package brivedor.heli_one.gamestate.tutorial;

import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.ObstacleBoxRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class ObstacleBoxState
  extends brivedor.heli_one.gamestate.UnitStateBase
{
  private static final long serialVersionUID = 1;
  

  /**
   * Differs from the instance-name prefix used in the constructor, which gives names such as
   * "obstacle_7".
   */
  public static final String stateKey_ = "obstacle_box";
  







  public ObstacleBoxState(int a_unitId)
  {
    super("obstacle_" + a_unitId);
    this.race_ = UnitStateBase.Race.ENEMY;
    this.unitSupply_ = 0;
    this.movingType_ = UnitStateBase.MovingType.BUILDING;
    this.raceToDetectColl_ = UnitStateBase.Race.ALLY;
    
    this.weight_ = 10000;
    this.hitPoint_ = 10000;
    this.hitPointReductionPerImpactSec_ = 1;
  }
  
  private void writeObject(ObjectOutputStream a_os)
    throws IOException
  {}
  
  private void readObject(ObjectInputStream a_is)
    throws OptionalDataException, ClassNotFoundException, IOException
  {}
  
  public UnitRendererBase getUnitRenderer(PaintPathMeshes a_meshes)
  {
    if ((this.unitRenderer_ == null) && (a_meshes != null)) {
      this.unitRenderer_ = new ObstacleBoxRenderer(this, a_meshes);
    }
    return this.unitRenderer_;
  }
}
