/*
 * Holds the state of a humvee unit whose race, collision-target race, starting brain mode and
 * targeting distances are chosen by the caller, so one class serves several humvee variants. The
 * three name prefixes can be combined with a serial number to form the unit name. The constructor
 * creates a HumveeBrain and sets fixed ground-unit stats. Custom serialization saves the four
 * tuning values. A renderer is created on demand.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.HumveeBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.HumveeRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

/* generic Humvee state */
public class HumveeState extends UnitStateBase {
	private static final long serialVersionUID = 1L;

	public static final String UNIT_NAME_PREFIX = "humvee_";
	public static final String UNIT_NAME_PREFIX_MISSILE = "humvee_missLauncher_";
	public static final String UNIT_NAME_PREFIX_GUN = "humvee_gunShooter_";
	
	public float moveForwardSpeed_;
	public int minDistFromAnyTargetUnit_;
	public int minEnemyUnitWeightToStop_;
	public int targetDetectDist_;
	
	public HumveeState(
			String UnitNamePrefix, int SerialNum, Race TheRace, Race RaceToDetectColl,
			HumveeBrain.State InitialBrainMode,
			float MoveForwardSpeed, int MinDistFromAnyTargetUnit,
			int MinEnemyUnitWeightToStop, int TargetDetectDist ) 
	{
		// The unit name is the prefix followed by the serial number, e.g. UNIT_NAME_PREFIX_GUN
		// with 3 gives "humvee_gunShooter_3".
		super( UnitNamePrefix + SerialNum );
		
		race_ = TheRace;
		raceToDetectColl_ = RaceToDetectColl;
		// Only the initial mode reaches the brain; the distance and weight thresholds stay on this
		// state as public fields.
		brain_ = new HumveeBrain( InitialBrainMode );
		moveForwardSpeed_ = MoveForwardSpeed;
		minDistFromAnyTargetUnit_ = MinDistFromAnyTargetUnit;
		minEnemyUnitWeightToStop_ = MinEnemyUnitWeightToStop;
		targetDetectDist_ = TargetDetectDist;
		
		movingType_ = UnitStateBase.MovingType.GROUND;
		weight_ = 3000;
		hitPoint_ = 1000;
		unitSupply_ = 2;
		hitPointReductionPerImpactSec_ = 50;		
	}
	
	/**
	 * The four fields are written as float, int, int, int; readObject must use the same order and
	 * types to keep the stream aligned.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeFloat( moveForwardSpeed_ );
		oos.writeInt( minDistFromAnyTargetUnit_ );
		oos.writeInt( minEnemyUnitWeightToStop_ );
		oos.writeInt( targetDetectDist_ );
	}	
	
	private void readObject(ObjectInputStream ois) 
			throws OptionalDataException, ClassNotFoundException, IOException {
		moveForwardSpeed_ = ois.readFloat();
		minDistFromAnyTargetUnit_ = ois.readInt();
		minEnemyUnitWeightToStop_ = ois.readInt();
		targetDetectDist_ = ois.readInt();
	}	
	
	@Override
	public UnitRendererBase getUnitRenderer( PaintPathMeshes FileMeshMap ) {
		// The renderer is created lazily and receives this state. A null map before the first
		// creation returns null.
		if ( unitRenderer_ == null && FileMeshMap != null ) {
			unitRenderer_ = new HumveeRenderer( this, FileMeshMap );
		}
		return unitRenderer_;
	}
		
}
