/*
 * Holds the state of one ENEMY ground unit, a jeep, with a forward speed and three integer
 * settings for target distance, target weight and detection distance, which this class only stores
 * and serializes. The constructor also creates EnemyJeepBrain from the initial brain state and
 * fixes weight, hit points, supply and impact reduction. The renderer is created lazily and
 * cached.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.EnemyJeepBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.EnemyJeepRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class EnemyJeepState
  extends brivedor.heli_one.gamestate.UnitStateBase
{
  private static final long serialVersionUID = 1;
  
  public static final String UNIT_NAME_PREFIX = "enemyJeep_";
  
  public float moveForwardSpeed_;
  
  
  public int minDistFromAnyTargetUnit_;
  
  public int minTargetUnitWeightToStop_;
  public int targetDetectDist_;
  
  public EnemyJeepState(int a_unitId, EnemyJeepBrain.State a_initialState, float a_forwardMoveSpeed, int a_minDistFromAnyTargetUnit, int a_minTargetUnitWeightToStop, int a_targetDetectDist)
  {
    // Id 12 gives the instance name "enemyJeep_12", matching UNIT_NAME_PREFIX.
    super("enemyJeep_" + a_unitId);
    // Unlike AudiBrain, this brain is given only its initial state, not this unit state.
    this.brain_ = new EnemyJeepBrain(a_initialState);
    this.moveForwardSpeed_ = a_forwardMoveSpeed;
    this.minDistFromAnyTargetUnit_ = a_minDistFromAnyTargetUnit;
    this.minTargetUnitWeightToStop_ = a_minTargetUnitWeightToStop;
    this.targetDetectDist_ = a_targetDetectDist;
    this.race_ = UnitStateBase.Race.ENEMY;
    this.raceToDetectColl_ = UnitStateBase.Race.ALLY;
    this.movingType_ = UnitStateBase.MovingType.GROUND;
    
    this.weight_ = 1500;
    this.hitPoint_ = 500;
    this.unitSupply_ = Economy.UNIT_SUPPLY_ENEMY_JEEP;
    this.hitPointReductionPerImpactSec_ = 50;
  }
  
  private void writeObject(ObjectOutputStream a_os)
    throws IOException
  {
    // readObject reads these four values back by position, not by name. Reordering either method
    // misaligns the float and int reads.
    a_os.writeFloat(this.moveForwardSpeed_);
    a_os.writeInt(this.minDistFromAnyTargetUnit_);
    a_os.writeInt(this.minTargetUnitWeightToStop_);
    a_os.writeInt(this.targetDetectDist_);
  }
  
  private void readObject(ObjectInputStream a_is)
    throws OptionalDataException, ClassNotFoundException, IOException
  {
    this.moveForwardSpeed_ = a_is.readFloat();
    this.minDistFromAnyTargetUnit_ = a_is.readInt();
    this.minTargetUnitWeightToStop_ = a_is.readInt();
    this.targetDetectDist_ = a_is.readInt();
  }
  
  public UnitRendererBase getUnitRenderer(PaintPathMeshes a_meshes)
  {
    if ((this.unitRenderer_ == null) && (a_meshes != null)) {
      this.unitRenderer_ = new EnemyJeepRenderer(this, a_meshes);
    }
    return this.unitRenderer_;
  }
}
