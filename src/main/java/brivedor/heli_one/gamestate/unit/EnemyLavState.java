/*
 * Holds the state of one ENEMY ground unit with the enemy_LAV_ prefix, storing a forward speed and
 * three integer target settings that are serialized with it. It has weight 5000 and 2000 hit
 * points, more than EnemyJeepState or EnemyMisstrkState. The constructor builds EnemyLavBrain from
 * an initial state, and the renderer is created lazily on the first request that supplies meshes.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.EnemyLavBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.EnemyLavRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.MathUtil;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class EnemyLavState
  extends brivedor.heli_one.gamestate.UnitStateBase
{
  private static final long serialVersionUID = 1;
  
  public static final String UNIT_NAME_PREFIX = "enemy_LAV_";
  
  public float moveForwardSpeed_;
  
  
  public int minDistFromAnyTargetUnit_;
  
  public int minTargetUnitWeightToStop_;
  public int targetDetectDist_;
  
  public EnemyLavState(int a_unitId, EnemyLavBrain.State a_initialState, float a_forwardMoveSpeed, int a_minDistFromAnyTargetUnit, int a_minTargetUnitWeightToStop, int a_targetDetectDist)
  {
    // Id 4 gives "enemy_LAV_4", matching UNIT_NAME_PREFIX.
    super("enemy_LAV_" + a_unitId);
    this.brain_ = new EnemyLavBrain(a_initialState);
    this.moveForwardSpeed_ = a_forwardMoveSpeed;
    this.minDistFromAnyTargetUnit_ = a_minDistFromAnyTargetUnit;
    this.minTargetUnitWeightToStop_ = a_minTargetUnitWeightToStop;
    // Adds a random offset from MathUtil.getRandomInt(-10, 10), so a passed value of 100 is stored
    // as 100 plus that offset, e.g. 93 if the call returns -7.
    this.targetDetectDist_ = (a_targetDetectDist + MathUtil.getRandomInt(-10, 10));
    this.race_ = UnitStateBase.Race.ENEMY;
    this.raceToDetectColl_ = UnitStateBase.Race.ALLY;
    this.movingType_ = UnitStateBase.MovingType.GROUND;
    
    this.weight_ = 5000;
    this.hitPoint_ = 2000;
    this.unitSupply_ = Economy.UNIT_SUPPLY_ENEMY_LAV;
    this.hitPointReductionPerImpactSec_ = 20;
  }
  
  private void writeObject(ObjectOutputStream a_os)
    throws IOException
  {
    a_os.writeFloat(this.moveForwardSpeed_);
    a_os.writeInt(this.minDistFromAnyTargetUnit_);
    a_os.writeInt(this.minTargetUnitWeightToStop_);
    // The stored distance already includes the random offset. readObject restores it as saved, so
    // loading a game does not draw a new offset.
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
      this.unitRenderer_ = new EnemyLavRenderer(this, a_meshes);
    }
    return this.unitRenderer_;
  }
}
