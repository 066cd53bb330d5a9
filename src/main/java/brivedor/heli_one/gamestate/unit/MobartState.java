/*
 * Holds the state of an allied mobile artillery unit: movement speed, a target-detection band
 * between a minimum and a slightly randomized maximum distance, projectile flight time, aim error,
 * impact strength and radius, and two running timers. The constructor creates a MobartBrain with
 * the given initial state and sets fixed ground-unit stats. Custom serialization saves every field
 * listed here, including both timers, so a reloaded unit resumes mid-reload or mid-pitch. A
 * renderer is created lazily and receives this state.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.MobartBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.MobartRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.MathUtil;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

/* generic Mobile Artillery state */
public class MobartState extends UnitStateBase{
	private static final long serialVersionUID = 1L;

	public static final String UNIT_NAME_PREFIX = "mobart_";
	
    public float reloadingElapsedTime_;
    public float moveForwardSpeed_;
    public int minTargetUnitWeightToStop_;
    public int targetDetectDistMax_;
    public int targetDetectDistMin_;
    public float projectileFlightTime_;
    public int targetPosMaxErrorRadiusX_;
    public int projectileImpact_;
    public int projectileImpactRadiusX_;
    public float artBodyPitchUpElapsedTime_;
	
	public MobartState( 
			int SerialNum, MobartBrain.State InitialState, float MoveForwardSpeed, 
			int MinTargetUnitWeightToStop, int TargetDetectDistMax, int TargetDetectDistMin,
			float ProjectileFlightTime, int TargetPosMaxErrorRadiusX, 
			int ProjectileImpact, int ProjectileImpactRadiusX ) {
		// The literal prefix matches UNIT_NAME_PREFIX, so a serial number of 7 gives "mobart_7".
		super("mobart_" + SerialNum);

		brain_ = new MobartBrain( InitialState );
		moveForwardSpeed_ = MoveForwardSpeed;
		minTargetUnitWeightToStop_ = MinTargetUnitWeightToStop;
		// randomize max detect distance a little per unit
		targetDetectDistMax_ = TargetDetectDistMax + MathUtil.getRandomInt(-10, 10);
		targetDetectDistMin_ = TargetDetectDistMin;
		projectileFlightTime_ = ProjectileFlightTime;
		targetPosMaxErrorRadiusX_ = TargetPosMaxErrorRadiusX;
		projectileImpact_ = ProjectileImpact;
		projectileImpactRadiusX_ = ProjectileImpactRadiusX;
	
		race_ = UnitStateBase.Race.ALLY;
		raceToDetectColl_ = UnitStateBase.Race.ENEMY;
		movingType_ = UnitStateBase.MovingType.GROUND;
		weight_ = 2000;
		hitPoint_ = 500;
		unitSupply_ = Economy.UNIT_SUPPLY_ALLY_MOBART;
		hitPointReductionPerImpactSec_ = 50;

		// Both timers start at zero, so a new unit has not begun pitching its body up or
		// reloading.
		artBodyPitchUpElapsedTime_ = 0.0f;
		reloadingElapsedTime_ = 0.0f;
	}
	
	/**
	 * The write order differs from the field declaration order, because artBodyPitchUpElapsedTime_
	 * comes between the aim error and the impact. readObject mirrors this exact sequence, and both
	 * methods must be changed together.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeFloat( moveForwardSpeed_ );
		oos.writeInt( minTargetUnitWeightToStop_ );
		oos.writeInt( targetDetectDistMax_ );
		oos.writeInt( targetDetectDistMin_ );
		oos.writeFloat( projectileFlightTime_ );
		oos.writeInt( targetPosMaxErrorRadiusX_ );
		oos.writeFloat( artBodyPitchUpElapsedTime_ );
		oos.writeInt( projectileImpact_ );
		oos.writeInt( projectileImpactRadiusX_ );
		oos.writeFloat( reloadingElapsedTime_ );
	}	
	
	private void readObject(ObjectInputStream ois) throws OptionalDataException,
			ClassNotFoundException, IOException {
		moveForwardSpeed_ = ois.readFloat();
		minTargetUnitWeightToStop_ = ois.readInt();
		targetDetectDistMax_ = ois.readInt();
		targetDetectDistMin_ = ois.readInt();
		projectileFlightTime_ = ois.readFloat();
		targetPosMaxErrorRadiusX_ = ois.readInt();
		artBodyPitchUpElapsedTime_ = ois.readFloat();
		projectileImpact_ = ois.readInt();
		projectileImpactRadiusX_ = ois.readInt();
		reloadingElapsedTime_ = ois.readFloat();
	}	
	
	@Override
	public UnitRendererBase getUnitRenderer( PaintPathMeshes FileMeshMap ) {
		if ( unitRenderer_ == null && FileMeshMap != null ) {
			// The renderer is built once, on the first call with a non-null map. After that the
			// cached instance is returned.
			unitRenderer_ = new MobartRenderer( this, FileMeshMap );
		}
		return unitRenderer_;
	}
		
}
