/*
 * Holds the state of the ally camp, an ALLY unit of BUILDING moving type whose collision race is
 * ENEMY, placed at a given position with given hit points. Only its IDLE/BLOWING_UP state is
 * serialized. The renderer is created lazily and receives only the meshes, not this state.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.AllyCampBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.AllyCampRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class AllyCampState
  extends brivedor.heli_one.gamestate.UnitStateBase
{
  private static final long serialVersionUID = 1;
  
  public static enum State
  {
    IDLE,  BLOWING_UP;
    
    private State() {}
  }
  
  public static final String UNIT_NAME_PREFIX = "ally_camp";
  public State state_;
  public int smokeElapsedFrames_;
  
  public AllyCampState(float a_xPos, float a_yPos, int a_hitPoint)
  {
    // Every camp gets the same instance name "ally_camp" rather than a numbered one.
    super("ally_camp");
    this.brain_ = new AllyCampBrain(this);
    this.race_ = UnitStateBase.Race.ALLY;
    this.movingType_ = UnitStateBase.MovingType.BUILDING;
    // Max and current hit points start equal: a_hitPoint 800 sets both to 800.
    this.hitPointMax_ = (this.hitPoint_ = a_hitPoint);
    this.unitSupply_ = Economy.UNIT_SUPPLY_ALLY_CAMP;
    setFloatPosX(a_xPos);
    setFloatPosY(a_yPos);
    this.raceToDetectColl_ = UnitStateBase.Race.ENEMY;
    this.weight_ = 50000;
    this.hitPointReductionPerImpactSec_ = 5;
    
    this.smokeElapsedFrames_ = 0;
    this.state_ = State.IDLE;
  }
  
  private void writeObject(ObjectOutputStream a_os)
    throws IOException
  {
    // smokeElapsedFrames_ is not written, so after loading it is 0, the same value the constructor
    // gives it.
    a_os.writeObject(this.state_);
  }
  
  private void readObject(ObjectInputStream a_is)
    throws OptionalDataException, ClassNotFoundException, IOException
  {
    this.state_ = ((State)a_is.readObject());
  }
  
  public UnitRendererBase getUnitRenderer(PaintPathMeshes a_meshes)
  {
    if ((this.unitRenderer_ == null) && (a_meshes != null)) {
      this.unitRenderer_ = new AllyCampRenderer(a_meshes);
    }
    return this.unitRenderer_;
  }
}
