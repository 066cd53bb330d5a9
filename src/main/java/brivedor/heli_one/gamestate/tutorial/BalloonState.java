/*
 * Holds the state of one ENEMY air unit, a balloon: its type, colour, IDLE/BLOWING_UP state and a
 * bounding rectangle for moving around, all used by BalloonBrain and BalloonRenderer. The
 * constructor sets fixed stats and starts the balloon IDLE. Serialization writes the three enum
 * values and the rectangle. The renderer is created lazily.
 */
package brivedor.heli_one.gamestate.tutorial;

import android.graphics.Rect;

import brivedor.heli_one.gamelogic.brain.BalloonBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.BalloonRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class BalloonState
  extends brivedor.heli_one.gamestate.UnitStateBase
{
  private static final long serialVersionUID = 1;
  public State state_;
  
  public static enum Type
  {
    STATIONARY,  MOVING_AROUND_RANDOM;
    
    private Type() {}
  }
  
  /**
   * The constructor does not set this, so it stays null until assigned elsewhere. A null value is
   * written and read back as null.
   */
  public Type balloonType_;
  
  public static enum Color
  {
    GREEN,  YELLOW;
    
    private Color() {}
  }
  
  public Color balloonColor_;
  public static enum State
  {
    IDLE,  BLOWING_UP;
    
    private State() {}
  }
  
  public Rect movingAroundBbox_;
  
  public float idleAnimTimePos_;
  

  public BalloonState(int a_unitId)
  {
    super("balloon_" + a_unitId);
    this.brain_ = new BalloonBrain(this);
    this.race_ = UnitStateBase.Race.ENEMY;
    this.raceToDetectColl_ = UnitStateBase.Race.ALLY;
    this.movingType_ = UnitStateBase.MovingType.AIR;
    
    this.weight_ = 1;
    this.hitPoint_ = 1;
    this.unitSupply_ = 1;
    this.hitPointReductionPerImpactSec_ = 1000;
    


    // Starts as an empty Rect so that writeObject can call flattenToString on it. A null rectangle
    // there would throw.
    this.movingAroundBbox_ = new Rect();
    
    this.state_ = State.IDLE;
  }
  
  private void writeObject(ObjectOutputStream a_os)
    throws IOException
  {
    a_os.writeObject(this.state_);
    a_os.writeObject(this.balloonType_);
    a_os.writeObject(this.balloonColor_);
    // The rectangle is stored as its flattened string and rebuilt with Rect.unflattenFromString,
    // which returns null if the text does not parse. idleAnimTimePos_ is not saved, so it reads
    // back as 0 because no constructor runs on deserialization.
    a_os.writeUTF(this.movingAroundBbox_.flattenToString());
  }
  
  private void readObject(ObjectInputStream a_is)
    throws OptionalDataException, ClassNotFoundException, IOException
  {
    this.state_ = ((State)a_is.readObject());
    this.balloonType_ = ((Type)a_is.readObject());
    this.balloonColor_ = ((Color)a_is.readObject());
    
    this.movingAroundBbox_ = Rect.unflattenFromString(a_is.readUTF());
  }
  
  public UnitRendererBase getUnitRenderer(PaintPathMeshes a_meshes)
  {
    if ((this.unitRenderer_ == null) && (a_meshes != null)) {
      this.unitRenderer_ = new BalloonRenderer(this, a_meshes);
    }
    return this.unitRenderer_;
  }
}
