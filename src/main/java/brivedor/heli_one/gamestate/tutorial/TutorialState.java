/*
 * Keeps tutorial progress for a level: which tutorial step has been shown, whether the good-job
 * flag is set, an int user action value and the last tutorial message. It passes zeros to the
 * LevelStateBase constructor. Its own fields are saved through custom serialization, and the step
 * is logged on both save and load.
 */
package brivedor.heli_one.gamestate.tutorial;

import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class TutorialState
  extends brivedor.heli_one.gamestate.app.LevelStateBase
{
  private static final long serialVersionUID = 1;
  
  public static enum TutorialShown
  {
    None,  ZOOM_IN_OUT,  HELI_LIGHT_MOVE_TILT,  HELI_LIGHT_MOVE_TOUCH,  HELI_LIGHT_MOVE_ANY_WITH_TURN_BUTTON,  
    POP_ALL_BALLOONS_COLL,  FIRE_ENABLED,  POP_ALL_BALLONS_FIRE,  HOW_ABOUT_AUDI,  PRACTICE_HELI_COMBAT,  
    HELI_MEDIUM_AUTO_GUN,  DESTROY_HUMVEES,  LAND_ON_HELIPORTER,  BUY_REINFORCEMENT,  ENDED;
    
    private TutorialShown() {}
  }
  
  public TutorialShown tutorialShown_;
  public boolean goodJobShown_;
  public float timeSinceModeChanged_;
  public int userActionValue_;
  
  public TutorialState()
  {
    super(0, 0);
    // Starts non-null because writeUTF throws NullPointerException on a null string.
    this.lastTutorialMsg_ = new String();
  }
  
  private void writeObject(ObjectOutputStream a_out)
    throws IOException
  {
    // readObject must match this order: step, flag, int, message. timeSinceModeChanged_ is not
    // written and comes back as 0.
    a_out.writeObject(this.tutorialShown_);
    a_out.writeBoolean(this.goodJobShown_);
    Logger.logInfo("  TutorialState, writeObject tutorialShown_: " + this.tutorialShown_);
    a_out.writeInt(this.userActionValue_);
    a_out.writeUTF(this.lastTutorialMsg_);
  }
  
  private void readObject(ObjectInputStream a_in)
    throws OptionalDataException, ClassNotFoundException, IOException
  {
    this.tutorialShown_ = ((TutorialShown)a_in.readObject());
    this.goodJobShown_ = a_in.readBoolean();
    this.userActionValue_ = a_in.readInt();
    this.lastTutorialMsg_ = a_in.readUTF();
    
    Logger.logInfo("  TutorialState, readObject tutorialShown_: " + this.tutorialShown_ + "\n" + "    lastTutorialMsg: " + this.lastTutorialMsg_);
  }
}
