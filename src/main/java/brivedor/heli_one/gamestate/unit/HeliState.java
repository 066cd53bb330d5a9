/*
 * Holds the flight, weapon and class data of one helicopter unit and loads its per-class tuning.
 * resetHeliState is the main entry point. It sets race, brain, control mode and pitch, and resets
 * any existing renderer. It then picks weight, hit points, ammo limits, speed and pitch limits,
 * fire cool times and radar settings from the unit class, and finally derives the bullet type. The
 * custom writeObject and readObject stream class, mode, motion, ammo and tuning fields in one
 * fixed order, and both the constructor and readObject end with initHeliState to rebuild the
 * fields left out of the stream. getHorizontalSpeed turns the current pitch into a speed using the
 * per-class limits.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.HeliBrainActor;
import brivedor.heli_one.gamelogic.brain.HeliBrainBase;
import brivedor.heli_one.gamestate.BulletStates.BulletType;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.MissileStates.MissileType;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.HeliRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Logger;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

//////////////////////////////////////////////////////////////////////////////
// HeliState
// 
// motion and health of a heli
//////////////////////////////////////////////////////////////////////////////
public class HeliState extends UnitStateBase
{
    /////////////////////////////////////////////////////////////////////////
    // constants
    /////////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1L;

    /**
     * Base limits that resetHeliState scales by a per-class factor, so these are never used
     * directly as a heli's limits; e.g. UH72 gets maxHorzSpeed_ = 60 * 0.5 = 30 and AH1 keeps the
     * full 60.
     */
    public final static float MAX_HORZ_SPEED = 60.0f;
    public final static float MAX_VERT_SPEED = 30.0f;
    public final static int MAX_HIT_POINT = 100;
    public final static float CONVERT_HORZ_SPEED_TO_VERT_PITCH_DEC = 15.0f; // pitch deg decrease rate (per second) when vert speed = 0
    public final static float CONVERT_HORZ_SPEED_TO_VERT_VSPEED_INC = 15;
    /**
     * Private because it is only read by the per-class scaling in resetHeliState, e.g. CH46 gets
     * 70 * 0.3 = 21.
     */
    private final static float MAX_VERT_ACCELL = 70;

    public final static float PITCH_DEG_PER_SEC = 30.0f;
    /**
     * Negative because it is the nose-up limit; per-class scaling keeps the sign, e.g. UH72 gets
     * -5 * 0.5 = -2.5 degrees.
     */
    public final static float MIN_PITCH_UP_DEG = -5.0f;
    private final static float MAX_PITCH_DOWN_DEG = 20.0f;


    public final static float HORZ_VERT_RATIO_TO_SUPPRESS_TURN_AROUND = 1.5f;
    public final static float MIN_HORZ_SIGNAL_TO_START_TURN_AROUND = 0.9f;

    public final static float PITCH_SLOWDOWN_NEAR_GROUND = 0.8f; // pitch rate when dest altitude > current = min pitch * this factor
    public final static float MIN_ALTITUDE_PER_PITCH = 0.2f; // a minimum altitude that heli should maintain when its pitch = min

    /////////////////////////////////////////////////////////////////////////
    // UnitClass
    /////////////////////////////////////////////////////////////////////////
    public static enum UnitClass    
    {
        /**
         * Marks a heli with no class yet or one that is completely gone; setBulletType throws for
         * it, so each caller checks for INVALID first.
         */
        INVALID,
        UH72,
        AH64,
        AH1,
        AH64AI_GUN,
        AH64AI_MISSILE,
        CH46, 
        MI38,        
        MI38b,
        MI24,
        MI28,
    }

    /////////////////////////////////////////////////////////////////////////
    // ControlMode
    /////////////////////////////////////////////////////////////////////////
    public static enum ControlMode    
    {
        USER_OR_AI,
        TURNING_AROUND,
        LANDING_TO_HELIPORT,
        LANDED_ON_HELIPORT,
        TAKING_OFF_FROM_HELIPORT,
        BLOWING_UP,
    }

    /////////////////////////////////////////////////////////////////////////
    // public state 
    /////////////////////////////////////////////////////////////////////////
    public ControlMode controlMode_;
    public float pitchDeg_; // 0 = horizontal, 90 = vertical
    public float pitchRate_; // pitch changing rate in deg/sec
    public float vertSpeed_;
    public boolean turnedAround_;
    public float turnAroundDeg_; // for turning aroung animation only
    /**
     * Speed reached at pitch = maxPitchDownDeg_; with 60 and 20 degrees, getHorizontalSpeed gives
     * 7.5 at pitch 5, 20 at pitch 10, 60 at pitch 20, and -30 at pitch = minPitchUpDeg_, the three
     * forward segments meeting at 10 and 30.
     */
    public float maxHorzSpeed_;
    /**
     * This and the following limits are written into the stream, so a loaded heli keeps its saved
     * tuning rather than being rescaled from the constants.
     */
    public float maxPitchDownDeg_;
    public float minPitchUpDeg_;
    public float maxVertAccell_;
    public float maxVertSpeed_;
    public int smokeElapsedFrames_;

    public int ammoBulletMax_;
    public int ammoBullet_;
    /**
     * Not serialized; always derived from unitClass_ by setBulletType, both after reset and after
     * load.
     */
    public BulletType bulletType_;
    public float bulletFireMinCoolTime_; // min time (sec) since last fire that another bullet can be fired
    /**
     * Not written by writeObject and not set by initHeliState, so after deserialization it starts
     * at Java's default of 0; resetHeliState also zeroes it.
     */
    public float gunPitch_; 
    public float gunPitchRate_;

    public int ammoRocketMax_;
    public int ammoRocket_;
    public MissileType missileType_;
    public float rocketFireMinCoolTime_; // min time (sec) since last fire that another missile can be fired

    /////////////////////////////////////////////////////////////////////////
    // private states
    /////////////////////////////////////////////////////////////////////////
    private UnitClass unitClass_;

    /////////////////////////////////////////////////////////////////////////
    // init
    /////////////////////////////////////////////////////////////////////////
    public HeliState(String unitName)
    {
        // The base constructor receives the name, which writeObject logs through unitName_.
        super(unitName);

        // Must be set before initHeliState so that the INVALID check there skips setBulletType,
        // whose default case would throw.
        unitClass_ = UnitClass.INVALID;

        initHeliState();
    }

    /////////////////////////////////////////////////////////////////////////
    // writeObject, readObject for Serializable
    /////////////////////////////////////////////////////////////////////////
    private void writeObject(java.io.ObjectOutputStream oos) throws IOException
    {
        // Logs name, class, mode and integer position so that saved units can be traced when
        // debugging.
        Logger.logInfo("  HeliState, writeObject " + unitName_ + " class: " + unitClass_ + " controlMode: " + controlMode_ + " pos: " + getIntPosX() + ", " + getIntPosY());

        // Fields are written positionally, so this order and type sequence must match readObject
        // exactly; a new field must be added at the same place in both methods or every later
        // value is misread.
        oos.writeObject(unitClass_);
        oos.writeObject(controlMode_);
        oos.writeFloat(pitchDeg_);
        oos.writeFloat(vertSpeed_);
        oos.writeBoolean(turnedAround_);
        oos.writeInt(ammoBulletMax_);
        oos.writeInt(ammoBullet_);
        oos.writeFloat(gunPitchRate_);
        oos.writeInt(ammoRocketMax_);
        oos.writeInt(ammoRocket_);
        oos.writeObject(missileType_);
        
        // The per-class tuning values are stored too, so a loaded heli does not need its class
        // switch to run again.
        oos.writeFloat(maxHorzSpeed_);
        oos.writeFloat(pitchRate_);
        oos.writeFloat(maxPitchDownDeg_);
        oos.writeFloat(minPitchUpDeg_);
        oos.writeFloat(maxVertAccell_);
        oos.writeFloat(maxVertSpeed_);
        oos.writeFloat(bulletFireMinCoolTime_);
        oos.writeFloat(rocketFireMinCoolTime_);
    }
    private void readObject(java.io.ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException
    {
        // The enum casts fail with ClassCastException if the stream order is out of step with
        // writeObject.
        unitClass_ = (UnitClass)ois.readObject();
        controlMode_ = (ControlMode)ois.readObject();
        pitchDeg_ = ois.readFloat();
        vertSpeed_ = ois.readFloat();
        turnedAround_ = ois.readBoolean();
        ammoBulletMax_ = ois.readInt();
        ammoBullet_ = ois.readInt();
        gunPitchRate_ = ois.readFloat();
        ammoRocketMax_ = ois.readInt();
        ammoRocket_ = ois.readInt();
        missileType_ = (MissileType)ois.readObject();
        
        maxHorzSpeed_ = ois.readFloat();
        pitchRate_ = ois.readFloat();
        maxPitchDownDeg_ = ois.readFloat();
        minPitchUpDeg_ = ois.readFloat();
        maxVertAccell_ = ois.readFloat();
        maxVertSpeed_ = ois.readFloat();
        bulletFireMinCoolTime_ = ois.readFloat();
        rocketFireMinCoolTime_ = ois.readFloat();

        // Logged after all fields are read so that the restored class and mode appear in the
        // message.
        Logger.logInfo("  HeliState, readObject  unitClass: " + unitClass_ + " controlMode: " + controlMode_ + " pos: " + getIntPosX() + ", " + getIntPosY());

        // redo all non-serialized stuff
        initHeliState();
    }

    /////////////////////////////////////////////////////////////////////////
    // initHeliState
    /////////////////////////////////////////////////////////////////////////
    private void initHeliState()
    {
        // init non-serialized states        
        turnAroundDeg_ = 0;
        // Set here because every construction and every load passes through this method.
        movingType_ = MovingType.AIR;

        // An INVALID class has no bullet type, and setBulletType throws for it.
        if(unitClass_ != UnitClass.INVALID)
            setBulletType();
    }

    private void setBulletType()
    {
        // Gun type depends only on class; UH72, CH46 and MI38 get the practice gun and all other
        // valid classes get the attack gun.
        switch(unitClass_)
        {
            case UH72:  bulletType_ = BulletType.HELI_PRACTICE_GUN; break;
            case AH64:  bulletType_ = BulletType.HELI_ATTACK_GUN; break;
            case AH1:   bulletType_ = BulletType.HELI_ATTACK_GUN; break;
            case AH64AI_GUN:  bulletType_ = BulletType.HELI_ATTACK_GUN; break;
            case AH64AI_MISSILE:  bulletType_ = BulletType.HELI_ATTACK_GUN; break;
            case CH46:  bulletType_ = BulletType.HELI_PRACTICE_GUN; break;
            case MI38:  bulletType_ = BulletType.HELI_PRACTICE_GUN; break;
            case MI38b:  bulletType_ = BulletType.HELI_ATTACK_GUN; break;
            case MI24:  bulletType_ = BulletType.HELI_ATTACK_GUN; break;
            case MI28:  bulletType_ = BulletType.HELI_ATTACK_GUN; break;

            // Reached for INVALID, and for any new enum constant that is not yet given a case
            // here.
            default: throw new RuntimeException("setBulletType: unhandled unit class " + unitClass_);
        }        
    }

    /////////////////////////////////////////////////////////////////////////
    // resetHeliState
    /////////////////////////////////////////////////////////////////////////
    public void resetHeliState(Race race, HeliBrainBase heliBrain, UnitClass unitClass, ControlMode controlMode, int giveAmmoPercent)
    {
        Logger.logInfo("HeliState: resetHeliState");
        // race_ must be assigned first because the opponent race for collision detection is
        // derived from it.
        race_ = race;
        raceToDetectColl_ = getOpponentRace();
        // The same brain object is reset in place; a different brain is only stored, without
        // calling resetHeliBrain on it.
        if(brain_ == heliBrain)
            heliBrain.resetHeliBrain();
        else
            brain_ = heliBrain;
        controlMode_ = controlMode;
        pitchDeg_ = 0;
        vertSpeed_ = 0;
        // Allies start facing one way and every other race starts turned around.
        if(race_ == Race.ALLY)
            turnedAround_ = false;
        else
            turnedAround_ = true;
        turnAroundDeg_ = 0;
        gunPitch_ = 0;

        minPosChangeToDetectColl_ = 1;

        // Only an already-created renderer is reset; this method never creates one.
        if(unitRenderer_ != null)
        {
            HeliRenderer heliRenderer = (HeliRenderer)unitRenderer_;
            heliRenderer.resetHeliRenderer();
        }

        // unitClass_ is only null if it was never assigned or was read back as null from a stream,
        // so the current class is logged only when one exists.
        if(unitClass_ == null)
            Logger.logInfo("  setClass to " + unitClass);
        else
            Logger.logInfo("  setClass to " + unitClass + " current class: " + unitClass_);
        // Stored before the class switch; the switch reads the parameter, not this field.
        unitClass_ = unitClass;
        // Passing null meshes means getUnitRenderer only returns an existing renderer and never
        // builds a new one, so the cast and setUnitEntity run only when a renderer already exists.
        if(getUnitRenderer(null) != null)
        {
            HeliRenderer heliRenderer = (HeliRenderer)getUnitRenderer(null);
            heliRenderer.setUnitEntity(unitClass);
        }

        // Each case fills the whole per-class table; speed and pitch limits are base constants
        // times a factor, e.g. AH64 gets pitchRate_ = 30 * 0.8 = 24 degrees per second.
        switch(unitClass)
        {
            // INVALID leaves ammo maxima, missile type, hitPointMax_, speeds and cool times
            // unchanged, so the ammo refill below still uses the previous class's maxima.
            case INVALID:
            {
                unitSupply_ = 0;                
                weight_ = 0;
                hitPointReductionPerImpactSec_ = 50;
                hitPoint_ = 0;
                radarInfo_.reset(false);
                break;
            }
            // Light class with no gun pitching (gunPitchRate_ 0) and half speed and pitch limits,
            // e.g. maxPitchDownDeg_ = 20 * 0.5 = 10.
            case UH72:
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ALLY_HELI_UH72;                
                weight_ = 1000;
                hitPointReductionPerImpactSec_ = 75;          
                ammoBulletMax_ = 100;
                gunPitchRate_ = 0;
                ammoRocketMax_ = 4;
                missileType_ = MissileType.HELI_SMALL;
                hitPointMax_ = 500;
                hitPoint_ = hitPointMax_;                
                
                maxVertAccell_ = MAX_VERT_ACCELL * 0.7f;
                maxVertSpeed_ = MAX_VERT_SPEED * 0.6f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 0.5f;
                pitchRate_ = PITCH_DEG_PER_SEC * 0.5f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 0.5f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 0.5f;
                bulletFireMinCoolTime_ = 0.25f;
                rocketFireMinCoolTime_ = 0f;
                
                radarInfo_.reset(false);                
                break;
            }
            case AH64:
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ALLY_HELI_AH64;                
                weight_ = 2500;
                hitPointReductionPerImpactSec_ = 50;
                ammoBulletMax_ = 200;
                gunPitchRate_ = 40.0f;
                ammoRocketMax_ = 6;
                missileType_ = MissileType.HELI_MEDIUM;
                hitPointMax_ = 800;
                hitPoint_ = hitPointMax_;

                maxVertAccell_ = MAX_VERT_ACCELL * 0.9f;
                maxVertSpeed_ = MAX_VERT_SPEED * 1.0f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 0.9f;
                pitchRate_ = PITCH_DEG_PER_SEC * 0.8f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 1.0f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 1.0f;
                bulletFireMinCoolTime_ = 0.2f;
                rocketFireMinCoolTime_ = 1.0f;
                
                radarInfo_.reset(true);
                radarInfo_.maxDist_ = 150;
                radarInfo_.maxAngleUpDeg_ = 5;
                radarInfo_.maxAngleDownDeg_ = 30;
                radarInfo_.timeToLockTarget_ = 1f;
                
                break;
            }
            case AH1:
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ALLY_HELI_AH1;                
                weight_ = 3000;
                hitPointReductionPerImpactSec_ = 50;
                ammoBulletMax_ = 300;
                gunPitchRate_ = 50.0f;
                ammoRocketMax_ = 8;
                missileType_ = MissileType.HELI_HIGH_TURN;
                hitPointMax_ = 1000;
                hitPoint_ = hitPointMax_;

                maxVertAccell_ = MAX_VERT_ACCELL * 1.0f;
                maxVertSpeed_ = MAX_VERT_SPEED * 1.0f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 1.0f;
                pitchRate_ = PITCH_DEG_PER_SEC * 1.0f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 1.0f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 1.0f;
                bulletFireMinCoolTime_ = 0.15f;
                rocketFireMinCoolTime_ = 0.5f;
                
                radarInfo_.reset(true);
                radarInfo_.maxDist_ = 180;
                radarInfo_.maxAngleUpDeg_ = 10;
                radarInfo_.maxAngleDownDeg_ = 35;
                radarInfo_.timeToLockTarget_ = 0.7f;

                break;
            }
            // Both AI variants share one table, so they differ only in the bullet type
            // setBulletType picks and in whatever reads the class elsewhere.
            case AH64AI_GUN:                
            case AH64AI_MISSILE:      
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ALLY_HELI_AH64_AI;                
                weight_ = 2000;
                hitPointReductionPerImpactSec_ = 50;
                ammoBulletMax_ = 1000;
                gunPitchRate_ = 40.0f;
                ammoRocketMax_ = 10;
                missileType_ = MissileType.HELI_MEDIUM;
                hitPointMax_ = 800;
                hitPoint_ = hitPointMax_;

                maxVertAccell_ = MAX_VERT_ACCELL * 0.9f;
                maxVertSpeed_ = MAX_VERT_SPEED * 1.0f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 0.9f;
                pitchRate_ = PITCH_DEG_PER_SEC * 0.7f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 1.0f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 1.0f;
                bulletFireMinCoolTime_ = 0.2f;
                // A 10 second rocket cool time, compared with 1 second for the player AH64 with
                // the same missile type.
                rocketFireMinCoolTime_ = 10.0f;
                
                radarInfo_.reset(true);
                radarInfo_.maxDist_ = 180;
                radarInfo_.maxAngleUpDeg_ = 10;
                radarInfo_.maxAngleDownDeg_ = 30;
                radarInfo_.timeToLockTarget_ = 3;
                break;
            }
            // Heaviest-handling ally class: 70 * 0.3 = 21 vertical acceleration and 60 * 0.3 = 18
            // horizontal speed.
            case CH46:  // Boeing Vertol CH-46 Sea Knight
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ALLY_HELI_CH46;                
                weight_ = 5000;
                hitPointReductionPerImpactSec_ = 40;
                ammoBulletMax_ = 400;
                gunPitchRate_ = 0;
                ammoRocketMax_ = 8;
                missileType_ = MissileType.HELI_SMALL;
                hitPointMax_ = 1000;
                hitPoint_ = hitPointMax_;
                
                maxVertAccell_ = MAX_VERT_ACCELL * 0.3f;
                maxVertSpeed_ = MAX_VERT_SPEED * 0.4f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 0.3f;
                pitchRate_ = PITCH_DEG_PER_SEC * 0.3f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 0.2f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 0.2f;
                bulletFireMinCoolTime_ = 0f;
                rocketFireMinCoolTime_ = 0f;

                // Radar range and angles are still assigned after reset(false), so they hold
                // whatever that reset leaves plus these values.
                radarInfo_.reset(false);
                radarInfo_.maxDist_ = 200;
                radarInfo_.maxAngleUpDeg_ = 10;
                radarInfo_.maxAngleDownDeg_ = 20;
                radarInfo_.timeToLockTarget_ = 0.7f;
                               
                break;
            }
            case MI38:  // Mil' Mi-38
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ENEMY_HELI_MI38;                
                weight_ = 5000;
                hitPointReductionPerImpactSec_ = 30;
                ammoBulletMax_ = 400;
                gunPitchRate_ = 0;
                ammoRocketMax_ = 8;
                missileType_ = MissileType.HELI_SMALL;
                hitPointMax_ = 1200;
                hitPoint_ = hitPointMax_;
                
                maxVertAccell_ = MAX_VERT_ACCELL * 0.5f;
                maxVertSpeed_ = MAX_VERT_SPEED * 0.5f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 0.5f;
                pitchRate_ = PITCH_DEG_PER_SEC * 0.3f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 0.2f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 0.2f;
                bulletFireMinCoolTime_ = 0f;
                rocketFireMinCoolTime_ = 0f;

                radarInfo_.reset(false);
                radarInfo_.maxDist_ = 200;
                radarInfo_.maxAngleUpDeg_ = 10;
                radarInfo_.maxAngleDownDeg_ = 20;
                radarInfo_.timeToLockTarget_ = 0.7f;

                break;
            }
            // Heavier than MI38 (7000 vs 5000) and the only Mi-38 case with an attack gun, with
            // 0.4 limits on speed and acceleration.
            case MI38b:  // Mil' Mi-38
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ENEMY_HELI_MI38b;                
                weight_ = 7000;
                hitPointReductionPerImpactSec_ = 35;
                ammoBulletMax_ = 400;
                gunPitchRate_ = 0;
                ammoRocketMax_ = 8;
                missileType_ = MissileType.HELI_SMALL;
                hitPointMax_ = 1000;
                hitPoint_ = hitPointMax_;
                
                maxVertAccell_ = MAX_VERT_ACCELL * 0.4f;
                maxVertSpeed_ = MAX_VERT_SPEED * 0.4f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 0.4f;
                pitchRate_ = PITCH_DEG_PER_SEC * 0.5f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 0.2f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 0.2f;
                bulletFireMinCoolTime_ = 0f;
                rocketFireMinCoolTime_ = 0f;

                radarInfo_.reset(false);
                radarInfo_.maxDist_ = 200;
                radarInfo_.maxAngleUpDeg_ = 10;
                radarInfo_.maxAngleDownDeg_ = 20;
                radarInfo_.timeToLockTarget_ = 0.7f;

                break;
            }
            case MI24:  // Mil' Mi-24
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ENEMY_HELI_MI24;                
                weight_ = 2000;
                hitPointReductionPerImpactSec_ = 50;
                ammoBulletMax_ = 200;
                gunPitchRate_ = 0;
                ammoRocketMax_ = 6;
                missileType_ = MissileType.HELI_SMALL;
                hitPointMax_ = 800;
                hitPoint_ = hitPointMax_;

                maxVertAccell_ = MAX_VERT_ACCELL * 0.9f;
                maxVertSpeed_ = MAX_VERT_SPEED * 1.0f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 0.9f;
                pitchRate_ = PITCH_DEG_PER_SEC * 0.7f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 1.0f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 1.0f;
                bulletFireMinCoolTime_ = 0.2f;
                rocketFireMinCoolTime_ = 1.0f;
                
                // timeToLockTarget_ is not assigned in this case, so it keeps whatever
                // radarInfo_.reset(false) leaves.
                radarInfo_.reset(false);
                radarInfo_.maxDist_ = 150;
                radarInfo_.maxAngleUpDeg_ = 5;
                radarInfo_.maxAngleDownDeg_ = 5;
                break;
            }
            case MI28:  // Mil' Mi-28
            {
                unitSupply_ = Economy.UNIT_SUPPLY_ENEMY_HELI_MI28;                
                weight_ = 3000;
                hitPointReductionPerImpactSec_ = 50;
                ammoBulletMax_ = 200;
                gunPitchRate_ = 40.0f;
                ammoRocketMax_ = 6;
                missileType_ = MissileType.HELI_MEDIUM;
                hitPointMax_ = 800;
                hitPoint_ = hitPointMax_;

                maxVertAccell_ = MAX_VERT_ACCELL * 0.9f;
                maxVertSpeed_ = MAX_VERT_SPEED * 1.0f;
                maxHorzSpeed_ = MAX_HORZ_SPEED * 0.9f;
                pitchRate_ = PITCH_DEG_PER_SEC * 0.8f;
                maxPitchDownDeg_ = MAX_PITCH_DOWN_DEG * 1.0f;
                minPitchUpDeg_ = MIN_PITCH_UP_DEG * 1.0f;
                bulletFireMinCoolTime_ = 0.2f;
                rocketFireMinCoolTime_ = 1.0f;
                
                radarInfo_.reset(true);
                radarInfo_.maxDist_ = 150;
                radarInfo_.maxAngleUpDeg_ = 5;
                radarInfo_.maxAngleDownDeg_ = 30;
                radarInfo_.timeToLockTarget_ = 2;
                break;
            }
            // Reached only by an enum constant added without a case here; it throws before ammo or
            // bullet type are touched.
            default: throw new RuntimeException("resetHeliState: unhandled unit class " + unitClass);
        }

        // Integer math truncates toward zero: AH64 with 50 gets 200 * 50 / 100 = 100 bullets and 6
        // * 50 / 100 = 3 rockets, while 30 gives 6 * 30 / 100 = 1 rocket; 100 fills to the maximum
        // and 0 leaves both empty.
        ammoBullet_ = ammoBulletMax_ * giveAmmoPercent / 100;
        ammoRocket_ = ammoRocketMax_ * giveAmmoPercent / 100;
        
        // Runs after the switch, so the class stored in unitClass_ above is the one setBulletType
        // reads.
        if(unitClass != UnitClass.INVALID)
            setBulletType();
    }
    
    /////////////////////////////////////////////////////////////////////////
    // getUnitClass
    /////////////////////////////////////////////////////////////////////////
    public UnitClass getUnitClass()
    {
        return unitClass_;
    }

    /////////////////////////////////////////////////////////////////////////
    // setCompletelyGone
    /////////////////////////////////////////////////////////////////////////
    public void setCompletelyGone(GameState gameState)
    {
        // The class is marked INVALID before the game state is notified, so onUnitRemoved already
        // sees the removed class.
        unitClass_ = UnitClass.INVALID;

        // Only the heli state held in gameState.heliStateCache_ triggers onUnitRemoved; any other
        // instance is just marked INVALID.
        if(this == gameState.heliStateCache_)
            gameState.onUnitRemoved(this);
    }
    
    /////////////////////////////////////////////////////////////////////////
    // getHorizontalSpeed
    /////////////////////////////////////////////////////////////////////////
    public float getHorizontalSpeed()
    {
        // piecewise linear in pitch; a negative pitch gives a backward speed
        if(pitchDeg_ < 0)
            return maxHorzSpeed_ * pitchDeg_/minPitchUpDeg_ / -2;
        else if(pitchDeg_ < maxPitchDownDeg_/3)
            return maxHorzSpeed_ * pitchDeg_/2/maxPitchDownDeg_;        
        else if(pitchDeg_ < maxPitchDownDeg_*2 /3)
            return maxHorzSpeed_ * pitchDeg_/maxPitchDownDeg_ - maxHorzSpeed_*maxPitchDownDeg_/3/maxPitchDownDeg_/2;        
        else
            return maxHorzSpeed_ * pitchDeg_*3/2/maxPitchDownDeg_ - maxHorzSpeed_*maxPitchDownDeg_/maxPitchDownDeg_/2;
    }



    /////////////////////////////////////////////////////////////////////////
    // getUnitRenderer
    /////////////////////////////////////////////////////////////////////////
    @Override
    public UnitRendererBase getUnitRenderer(PaintPathMeshes paintMeshes)
    {
        // Built lazily on the first call that supplies paint meshes and reused afterwards; a call
        // with null meshes before that returns null.
        if(unitRenderer_ == null && paintMeshes != null)
            unitRenderer_ = new HeliRenderer(this, paintMeshes);
        return unitRenderer_;
    }

    /////////////////////////////////////////////////////////////////////////
    // needRepairOrReload
    /////////////////////////////////////////////////////////////////////////
    public boolean needRepairOrReload()
    {
        // True if any one of hit points, bullets or rockets is below its maximum; e.g. full health
        // and full bullets with 5 of 6 rockets still returns true.
        return hitPoint_ < hitPointMax_ || ammoBullet_ < ammoBulletMax_ || ammoRocket_ < ammoRocketMax_ ;
    }
    
    /////////////////////////////////////////////////////////////////////////
    // isActorHeli
    /////////////////////////////////////////////////////////////////////////
    public boolean isActorHeli()
    {
        // True only when a brain is set and it is a HeliBrainActor.
        return brain_ == null ? false : (brain_ instanceof HeliBrainActor);
    }
    
    /////////////////////////////////////////////////////////////////////////
    // stopAllMoveAndFire
    /////////////////////////////////////////////////////////////////////////
    public void stopAllMoveAndFire()
    {
        // The linear move target is cleared first, then the brain stops its own move and fire
        // orders.
        moveLinearToInfo_.isValid_ = false;
        
        // The cast expects a HeliBrainBase, as resetHeliState stores; another brain type throws
        // ClassCastException, and no brain at all fails on the stopMove call.
        HeliBrainBase heliBrain = (HeliBrainBase)getBrain();
        heliBrain.stopMove();
        heliBrain.stopFire();        
    }
}
