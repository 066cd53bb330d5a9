package brivedor.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

/**
 * CLASS DESCRIPTION:
 * Tracks elapsed time by summing up the frame lengths passed to onFrameUpdate.
 * Since the time only advances in whole frames, a check may fire later than
 * the requested interval when frames are long.
 * CONSTRUCTOR:
 * howMany - the number of different times you want this to keep track
 */

public class ElapsedFrameTimes implements Serializable
{
		
	// used to automatically keep track of when updating functions can run (uses elapsed time between frames)

	private static final long serialVersionUID = 1L;
	
	private int[] elapsedFrameTimes_; // time in msec
	private int numElapsedFrameTimes_;
	
	/**
	 * Counters start at zero as Java int defaults. With howMany of 0 or less, the array stays
	 * null, and any access other than onFrameUpdate throws.
	 */
	public ElapsedFrameTimes(int howMany)
	{
		super();
		if (howMany > 0)
		{
			elapsedFrameTimes_ = new int[howMany];
			for (int i = 0; i < numElapsedFrameTimes_; i++)
				elapsedFrameTimes_[i] = 0;
		}
		numElapsedFrameTimes_ = howMany;
	}
	

	public int getElapsedTimeMsec(int whichElapsedFrame)
	{
		return elapsedFrameTimes_[whichElapsedFrame];
	}

	public int getElapsedTimeSec(int whichElapsedFrame)
	{
		return getElapsedTimeMsec(whichElapsedFrame) / 1000;
	}

	public void resetElapsedTime(int whichElapsedFrame)
	{
		elapsedFrameTimes_[whichElapsedFrame] = 0;
	}
	

	// returns true when enough time has elapsed between last check
	
	public boolean didTimeElapseMsec(int whichElapsedFrame, int deltaTimeMsec)
	{
		// The test is strict, and the reset drops overshoot. For example, with delta 100 and 40
		// msec frames, it fires at 120 and the extra 20 is lost.
		if (elapsedFrameTimes_[whichElapsedFrame] > deltaTimeMsec)
		{
			elapsedFrameTimes_[whichElapsedFrame] = 0;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Same as didTimeElapseMsec, plus a log line per call.
	 */
	public boolean didTimeElapseDebug(int whichElapsedFrame, int deltaTimeMsec)
	{
		Logger.logInfo("onFrameUpdate, update time " + elapsedFrameTimes_[whichElapsedFrame] + " ? msec " + deltaTimeMsec);
		return didTimeElapseMsec(whichElapsedFrame, deltaTimeMsec);
	}

	
	/**
	 * Every counter gains the same frame length with no cap. A counter never reset wraps past
	 * Integer.MAX_VALUE msec.
	 */
	public void onFrameUpdate(int frameLengthMsec)
	{
		for (int i = 0; i < numElapsedFrameTimes_; i++)
			elapsedFrameTimes_[i] += frameLengthMsec;
	}

	private void writeObject(ObjectOutputStream aObjectOutputStream) throws IOException 
	{
		// Count first, then values, matching readObject.
		aObjectOutputStream.writeInt(numElapsedFrameTimes_);
		for (int i = 0; i < numElapsedFrameTimes_; i++)
			aObjectOutputStream.writeInt(elapsedFrameTimes_[i]);
	}
	  
	// custom deserialization matching writeObject
	private void readObject(ObjectInputStream aObjectInputStream) throws OptionalDataException, ClassNotFoundException, IOException 
	{
		numElapsedFrameTimes_ = aObjectInputStream.readInt();
		elapsedFrameTimes_ = new int[numElapsedFrameTimes_];
		for (int i = 0; i < numElapsedFrameTimes_; i++)
			elapsedFrameTimes_[i] = aObjectInputStream.readInt();
	}


}
