/*
 * Holds the configuration of the allied heliporter unit: repair and reload rates for a helicopter,
 * an auto-landing distance from enemies, and an advance-distance percentage. The constructor
 * builds a HeliporterBrain around this state and fills in the UnitStateBase fields. Custom
 * serialization saves only the five tuning values. A renderer is created lazily from a mesh map.
 * The landing spot is derived from the unit's own X position.
 */
package brivedor.heli_one.gamestate.unit;

import brivedor.heli_one.gamelogic.brain.HeliporterBrain;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.unit.HeliporterRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Logger;
import brivedor.util.Economy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class HeliporterState extends UnitStateBase{
	private static final long serialVersionUID = 1L;

	public float heliRepairRate_;
	public float heliReloadBulletsRate_;
	public float heliReloadRocketsRate_;
	public int minDistFromAnyEnemyUnitToAutoLand_;
	public int maxAdvanceDistPercent_;
	
	public HeliporterState( float PosX, float PosY, int HitPoint, 
							HeliporterBrain.MoveType MoveType, 
							float MoveForwardSpeed, float MoveBackwardSpeed,
							float HeliRepairRate, float HeliReloadBulletsRate,
							float HeliReloadRocketsRate, 
							int MinDistFromAnyEnemyUnitToAutoLand,
							int MaxAdvanceDistPercent ) 
	{
		super("heliporter");
		
		// a heliporter with no forward speed starts stopped
		HeliporterBrain.State state = 
			MoveForwardSpeed == 0.0f ? HeliporterBrain.State.STOPPED : HeliporterBrain.State.MOVING_FORWARD;
		// The brain gets STOPPED only when the speed is exactly 0.0f; any other value, negative
		// ones included, starts it in MOVING_FORWARD.
		brain_ = new HeliporterBrain( this, state, MoveForwardSpeed, MoveType, MoveBackwardSpeed );
		
		heliRepairRate_ = HeliRepairRate;
		heliReloadBulletsRate_ = HeliReloadBulletsRate;
		heliReloadRocketsRate_ = HeliReloadRocketsRate;
		minDistFromAnyEnemyUnitToAutoLand_ = MinDistFromAnyEnemyUnitToAutoLand;
		maxAdvanceDistPercent_ = MaxAdvanceDistPercent;
		
		race_ = UnitStateBase.Race.ALLY;
		movingType_ = UnitStateBase.MovingType.GROUND;
		hitPoint_ = HitPoint;
		// The maximum is set to the starting hit points, so the unit begins at full health.
		hitPointMax_ = HitPoint;
		unitSupply_ = Economy.UNIT_SUPPLY_ALLY_HELIPORTER;
		setFloatPosX( PosX );
		setFloatPosY( PosY );
		raceToDetectColl_ = UnitStateBase.Race.ENEMY;
		weight_ = 5000;
		hitPointReductionPerImpactSec_ = 50;
	}
	
	/**
	 * Writes only this class's five tuning values; readObject must read them back in exactly this
	 * order and with these types, or every later value in the stream will be misread.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		Logger.logInfo( "  HeliporterState writeObject" );
		oos.writeFloat( heliRepairRate_ );
		oos.writeFloat( heliReloadBulletsRate_ );
		oos.writeFloat( heliReloadRocketsRate_ );
		oos.writeInt( minDistFromAnyEnemyUnitToAutoLand_ );
		oos.writeInt( maxAdvanceDistPercent_ );
	}	
	
	private void readObject(ObjectInputStream ois) throws OptionalDataException,
			ClassNotFoundException, IOException {
		heliRepairRate_ = ois.readFloat();
		heliReloadBulletsRate_ = ois.readFloat();
		heliReloadRocketsRate_ = ois.readFloat();
		minDistFromAnyEnemyUnitToAutoLand_ = ois.readInt();
		maxAdvanceDistPercent_ = ois.readInt();
		Logger.logInfo( "  HeliporterState readObject, heliRepairRate_: " + heliRepairRate_ );
	}	
	
	@Override
	public UnitRendererBase getUnitRenderer( PaintPathMeshes FileMeshMap ) {
		// The renderer is built on the first call that passes a non-null map; before that, a null
		// map returns null. Later calls return the cached renderer whatever map is passed.
		if ( unitRenderer_ == null && FileMeshMap != null ) {
			unitRenderer_ = new HeliporterRenderer( FileMeshMap );
		}
		return unitRenderer_;
	}

	public float getHeliLandingPosX()
	{
		// The helicopter lands 8 world units left of the heliporter, e.g. a heliporter at x 120
		// gives a landing x of 112.
		return getFloatPosX() - 8.0f;
	}
	
	public float getHeliLandingPosY()
	{
		// The landing height is a constant and does not follow the heliporter's Y position.
		return 4.5f;
	}
}
