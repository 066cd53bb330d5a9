/*
 * Holds the state of the enemy camp, an ENEMY unit of BUILDING moving type whose collision race is
 * ALLY, placed at a given position with given hit points. Only its IDLE/BLOWING_UP state is
 * serialized. The renderer is created lazily from the meshes alone.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.EnemyCampBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.EnemyCampRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class EnemyCampState
  extends brivedor.heli_one.gamestate.UnitStateBase
{
  private static final long serialVersionUID = 1;
  
  public static enum State
  {
    IDLE,  BLOWING_UP;
    
    private State() {}
  }
  
  public static final String UNIT_NAME_PREFIX = "enemy_camp";
  public State state_;
  public int smokeElapsedFrames_;
  
  public EnemyCampState(float a_xPos, float a_yPos, int a_hitPoint)
  {
    // All enemy camps share the instance name "enemy_camp", equal to UNIT_NAME_PREFIX.
    super("enemy_camp");
    this.brain_ = new EnemyCampBrain(this);
    this.race_ = UnitStateBase.Race.ENEMY;
    this.movingType_ = UnitStateBase.MovingType.BUILDING;
    // a_hitPoint 1500 sets both max and current hit points to 1500.
    this.hitPointMax_ = (this.hitPoint_ = a_hitPoint);
    this.unitSupply_ = Economy.UNIT_SUPPLY_ENEMY_CAMP;
    setFloatPosX(a_xPos);
    setFloatPosY(a_yPos);
    this.raceToDetectColl_ = UnitStateBase.Race.ALLY;
    this.weight_ = 50000;
    this.hitPointReductionPerImpactSec_ = 5;
    
    this.smokeElapsedFrames_ = 0;
    this.state_ = State.IDLE;
  }
  
  private void writeObject(ObjectOutputStream a_os)
    throws IOException
  {
    // smokeElapsedFrames_ is not written and comes back as 0, as the constructor sets it.
    a_os.writeObject(this.state_);
  }
  
  private void readObject(ObjectInputStream a_is)
    throws OptionalDataException, ClassNotFoundException, IOException
  {
    this.state_ = ((State)a_is.readObject());
  }
  
  public UnitRendererBase getUnitRenderer(PaintPathMeshes a_meshes)
  {
    // Creates the renderer once; with null meshes and nothing cached, it returns null.
    if ((this.unitRenderer_ == null) && (a_meshes != null)) {
      this.unitRenderer_ = new EnemyCampRenderer(a_meshes);
    }
    return this.unitRenderer_;
  }
}
