package brivedor.util;

import brivedor.heli_one.app.SimThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

/**
 * CLASS DESCRIPTION:
 * Tracks elapsed sim clock time for a number of independent clocks
 * 
 * CONSTRUCTOR:
 * aNumClocks - the number of different times you want this to keep track
 */

public class ElapsedClockTimes implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private long[] initialClockTimes_; // time in msec
	private int numElapsedClockTimes_;
	
	/**
	 * Every clock starts at the current sim time. With aNumClocks of 0 or less, the array stays
	 * null, and any later access throws. Valid indices are 0 to aNumClocks - 1.
	 */
	public ElapsedClockTimes(int aNumClocks)
	{
		super();
		
		if (aNumClocks > 0)
		{
			long curTime = SimThread.getElapsedSimClockTime();
			initialClockTimes_ = new long[aNumClocks];
			for (int i = 0; i < aNumClocks; i++)
				initialClockTimes_[i] = curTime;
		}
		numElapsedClockTimes_ = aNumClocks;
	}
	

	public int getElapsedTimeMsec(int whichClock)
	{
		long curTime = SimThread.getElapsedSimClockTime();
		// The int cast wraps once a difference passes Integer.MAX_VALUE msec, about 24.8 days.
		return (int)(curTime - initialClockTimes_[whichClock]);
	}

	public int getElapsedTimeSec(int whichClock)
	{
		return getElapsedTimeMsec(whichClock) / 1000;
	}

	public void resetElapsedTime(int whichClock)
	{
		long curTime = SimThread.getElapsedSimClockTime();
		initialClockTimes_[whichClock] = curTime;
	}
	

	// returns true when enough time has elapsed between last check
	
	public boolean didTimeElapse(int whichClock, int deltaTimeMsec)
	{
		long curTime = SimThread.getElapsedSimClockTime();
		// The test is strict, and a reset to now drops any overshoot. For example, with delta 100
		// checked at 130, the next period counts from 130, not 100.
		if ((int)(curTime - initialClockTimes_[whichClock]) > deltaTimeMsec)
		{
			initialClockTimes_[whichClock] = curTime;
			return true;
		}
		else
		{
			return false;
		}
	}

	// stores elapsed times rather than absolute clock times
	private void writeObject(ObjectOutputStream aObjectOutputStream) throws IOException 
	{
		// Writes the count first, then each elapsed value, in the order readObject expects.
		aObjectOutputStream.writeInt(numElapsedClockTimes_);
		for (int i = 0; i < numElapsedClockTimes_; i++)
			aObjectOutputStream.writeInt(getElapsedTimeMsec(i));
	}
	  
	// restores the clocks relative to the current sim clock time
	private void readObject(ObjectInputStream aObjectInputStream) throws OptionalDataException, ClassNotFoundException, IOException 
	{
		numElapsedClockTimes_ = aObjectInputStream.readInt();
		initialClockTimes_ = new long[numElapsedClockTimes_];
		long curTime = SimThread.getElapsedSimClockTime();
		for (int i = 0; i < numElapsedClockTimes_; i++)
			initialClockTimes_[i] = curTime - aObjectInputStream.readInt();
	}
	  
}
