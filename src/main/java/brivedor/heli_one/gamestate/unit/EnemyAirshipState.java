/*
 * Holds the state of one ENEMY air unit, an airship, which is either COMMON or the BIG_BOY boss.
 * It is placed at a position with given hit points and a caller-chosen instance name. It starts
 * STOPPED and switches to MOVING_FORWARD with a speed through startMovingForward. State, speed and
 * boss kind are serialized, while init resets the smoke frame counter both at construction and
 * after loading.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.EnemyAirshipBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.EnemyAirshipRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Logger;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class EnemyAirshipState
  extends brivedor.heli_one.gamestate.UnitStateBase
{
  private static final long serialVersionUID = 1;
  
  public static enum State
  {
    STOPPED,  MOVING_FORWARD,  BLOWING_UP;
    
    private State() {}
  }
  
  public static enum BOSS
  {
    COMMON,  BIG_BOY;
    
    private BOSS() {}
  }
  
  public State state_;
  
  /**
   * Stays 0 until startMovingForward sets it, so an airship saved while still STOPPED reads back
   * with speed 0.
   */
  public float speed_;
  
  public BOSS boss_;
  
  public int smokeElapsedFrames_;
  

  public EnemyAirshipState(float a_xPos, float a_yPos, BOSS a_boss, int a_hitPoint, String a_instanceName)
  {
    super(a_instanceName);
    this.brain_ = new EnemyAirshipBrain(this);
    this.race_ = UnitStateBase.Race.ENEMY;
    this.movingType_ = UnitStateBase.MovingType.AIR;
    // Max and current hit points both take a_hitPoint, e.g. 3000 and 3000.
    this.hitPointMax_ = (this.hitPoint_ = a_hitPoint);
    this.unitSupply_ = Economy.UNIT_SUPPLY_ENEMY_AIRSHIP;
    
    setFloatPosX(a_xPos);
    setFloatPosY(a_yPos);
    
    this.boss_ = a_boss;
    
    this.raceToDetectColl_ = UnitStateBase.Race.ALLY;
    this.weight_ = 10000;
    this.hitPointReductionPerImpactSec_ = 5;
    
    this.state_ = State.STOPPED;
    
    init();
  }
  
  private void init()
  {
    this.smokeElapsedFrames_ = 0;
  }
  
  /**
   * Sets state and speed together; calling it again only replaces the speed.
   */
  public void startMovingForward(float a_speed)
  {
    this.state_ = State.MOVING_FORWARD;
    this.speed_ = a_speed;
  }
  
  private void writeObject(ObjectOutputStream a_os)
    throws IOException
  {
    a_os.writeObject(this.state_);
    a_os.writeFloat(this.speed_);
    
    a_os.writeObject(this.boss_);
  }
  
  private void readObject(ObjectInputStream a_is)
    throws OptionalDataException, ClassNotFoundException, IOException
  {
    this.state_ = ((State)a_is.readObject());
    this.speed_ = a_is.readFloat();
    this.boss_ = ((BOSS)a_is.readObject());
    
    // No constructor runs on deserialization, so this call is what puts the smoke counter back to
    // its starting value of 0.
    init();
    
    Logger.logInfo("  EnemyAirshipState readObject, state: " + this.state_ + " boss: " + this.boss_);
  }
  
  public UnitRendererBase getUnitRenderer(PaintPathMeshes a_meshes)
  {
    if ((this.unitRenderer_ == null) && (a_meshes != null)) {
      this.unitRenderer_ = new EnemyAirshipRenderer(a_meshes);
    }
    return this.unitRenderer_;
  }
}
