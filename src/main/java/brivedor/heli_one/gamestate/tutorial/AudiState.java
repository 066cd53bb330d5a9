/*
 * Holds the state of one ALLY ground unit whose collision race is ENEMY, with a forward speed and
 * a target position, and builds an AudiBrain around itself. The constructor fixes its stats.
 * Custom serialization stores only the two fields this class adds. The renderer is created lazily
 * on the first request that supplies meshes.
 */
package brivedor.heli_one.gamestate.tutorial;

import brivedor.heli_one.gamelogic.brain.AudiBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.AudiRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class AudiState
  extends brivedor.heli_one.gamestate.UnitStateBase
{
  private static final long serialVersionUID = 1;
  
  public static final String UNIT_NAME_PREFIX = "audi_";
  
  
  public float moveForwardSpeed_;
  
  
  
  public int targetMovePos_;
  
  public AudiState(int a_unitId, float a_forwardMoveSpeed, int a_targetMovePos, AudiBrain.State a_initialState)
  {
    // The literal matches UNIT_NAME_PREFIX, so unit id 3 gives the instance name "audi_3".
    super("audi_" + a_unitId);
    this.brain_ = new AudiBrain(this, a_initialState);
    this.race_ = UnitStateBase.Race.ALLY;
    this.raceToDetectColl_ = UnitStateBase.Race.ENEMY;
    this.movingType_ = UnitStateBase.MovingType.GROUND;
    
    this.weight_ = 1200;
    this.hitPoint_ = 300;
    this.unitSupply_ = Economy.UNIT_SUPPLY_ALLY_AUDI;
    this.hitPointReductionPerImpactSec_ = 150;
    
    this.moveForwardSpeed_ = a_forwardMoveSpeed;
    this.targetMovePos_ = a_targetMovePos;
  }
  
  private void writeObject(ObjectOutputStream a_os)
    throws IOException
  {
    // readObject must read the fields back in this same order. No constructor runs when an object
    // is deserialized, so these two writes are the only way this class's own values survive a
    // save.
    a_os.writeFloat(this.moveForwardSpeed_);
    a_os.writeInt(this.targetMovePos_);
  }
  
  private void readObject(ObjectInputStream a_is)
    throws OptionalDataException, ClassNotFoundException, IOException
  {
    this.moveForwardSpeed_ = a_is.readFloat();
    this.targetMovePos_ = a_is.readInt();
  }
  
  public UnitRendererBase getUnitRenderer(PaintPathMeshes a_meshes)
  {
    // Builds the renderer once and caches it. If nothing is cached and meshes is null, it returns
    // null, and later calls ignore a different meshes argument.
    if ((this.unitRenderer_ == null) && (a_meshes != null)) {
      this.unitRenderer_ = new AudiRenderer(this, a_meshes);
    }
    return this.unitRenderer_;
  }
}
