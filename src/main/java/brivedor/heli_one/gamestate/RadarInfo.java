/*
 * Holds a radar's targeting state and limits. Its custom serialization saves only the range, angle
 * limits, lock time and two flags, while target references, lock progress and bounds are reset on
 * load.
 */
package brivedor.heli_one.gamestate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class RadarInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public UnitStateBase targetUnit_;
	public UnitStateBase preferredLockTarget_;
	public UnitStateBase targetUnitTryingToLock_;
	public float timeTriedToLockTarget_;
	public float timeToLockTarget_;
	
	public float boundDownX_;
	public float boundUpX_;
	public float boundDownY_;
	public float boundUpY_;
	public int maxAngleDownDeg_;
	public int maxAngleUpDeg_;
	public int maxDist_;
	public boolean isBoundValid_;
	public boolean isScanning_;
	
	public boolean showRadarBoundary_; // debug
	
	public RadarInfo()
	{
		showRadarBoundary_ = false;

		init();
	}
	
	private void init()
	{
		// Clears targets and lock progress and marks the bounds invalid; limits, lock time and
		// flags are left as they are, so reset keeps them.
		targetUnit_ = null;
		preferredLockTarget_ = null;
		targetUnitTryingToLock_ = null;
		timeTriedToLockTarget_ = 0;
		
		isBoundValid_ = false;
	}
	
	public void reset(boolean isScanning)
	{
		init();
		
		isScanning_ = isScanning;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// readObject reads these fields in this same order, so changing one side alone breaks
		// loading.
		out.writeInt(maxDist_);
		out.writeInt(maxAngleUpDeg_);
		out.writeInt(maxAngleDownDeg_);
		out.writeFloat(timeToLockTarget_);
		
		out.writeBoolean(showRadarBoundary_); // debug
		out.writeBoolean(isScanning_);
	}
	
	private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException
	{
		maxDist_ = in.readInt();
		maxAngleUpDeg_ = in.readInt();
		maxAngleDownDeg_ = in.readInt();
		timeToLockTarget_ = in.readFloat();
		
		showRadarBoundary_ = in.readBoolean(); // debug
		isScanning_ = in.readBoolean();
		
		// Unit references are not saved, so they start null after loading.
		init();
	}
}
