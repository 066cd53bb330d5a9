/*
 * Wraps SoundManager to throttle repeated sound effects and to track started streams until they
 * should have finished. playSound refuses a sound whose same name started within its minimum gap,
 * and records each started stream with an estimated length. onFrameUpdate stops and forgets
 * streams past that length, and stopSound ends one early. Times come from
 * SystemClock.elapsedRealtime in milliseconds. As a result, isSoundPlaying reports any tracked
 * stream of that name that has not yet expired or been stopped.
 */
package brivedor.heli_one.gamestate;

import android.os.SystemClock;

import brivedor.heli_one.renderer.SoundManager;

import java.util.LinkedList;
import java.util.ListIterator;

public class SoundStates
{
	public class StreamInfo
	{
		public SoundManager.SOUND_NAME soundName_;
		public int streamId_;
		public long startTimeMsec_;
		public long duration_;
	}
	
	private class StreamInfoList extends LinkedList<StreamInfo>
	{
		private static final long serialVersionUID = 1L;
	}
	
	private SoundManager soundManager_;
	private StreamInfoList streamInfoList_;
	
	public SoundStates(SoundManager soundManager)
	{
		soundManager_ = soundManager;
		streamInfoList_ = new StreamInfoList();
	}
	
	public int playSound(SoundManager.SOUND_NAME soundName, int loop, float rightVolume, float rate)
	{
		long currentTime = SystemClock.elapsedRealtime();
		
		SoundManager.SoundInfo soundInfo = soundManager_.getSoundInfo(soundName);
		
		// Zero is returned when the sound is throttled or the manager gives no positive stream id.
		int streamId = 0;
		
		if (canStartPlayNow(soundName, soundInfo, currentTime))
		{
			streamId = soundManager_.playSound(soundName, loop, rightVolume, soundInfo.priority_, rate);
			
			if (streamId > 0)
			{
				StreamInfo streamInfo = new StreamInfo();
				streamInfo.soundName_ = soundName;
				streamInfo.streamId_ = streamId;
				streamInfo.startTimeMsec_ = currentTime;
				// This is the estimated play time: a 1000 ms sound at rate 2 with loop 1 lasts
				// 1000 / 2 * 2 = 1000 ms.
				streamInfo.duration_ = (long)(soundInfo.duration_ / rate * (loop + 1));
				
				streamInfoList_.add(streamInfo);
			}
			else
			{
				streamId = 0;
			}
		}
		
		return streamId;
	}
	
	public void playMusic(SoundManager.MUSIC_NAME name, boolean isFromStart)
	{
		soundManager_.playMusic(name, isFromStart);
	}
	
	public boolean isSoundPlaying(SoundManager.SOUND_NAME name)
	{
		boolean ret = false;
		
		for (ListIterator<StreamInfo> iter = streamInfoList_.listIterator(); iter.hasNext(); )
		{
			StreamInfo streamInfo = iter.next();
			
			if (streamInfo.soundName_ == name)
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	private boolean canStartPlayNow(SoundManager.SOUND_NAME soundNameToPlay, SoundManager.SoundInfo soundInfoToPlay, long currentTime)
	{
		boolean ret = true;
		
		for (ListIterator<StreamInfo> iter = streamInfoList_.listIterator(); iter.hasNext(); )
		{
			StreamInfo streamInfo = iter.next();
			
			if (streamInfo.soundName_ == soundNameToPlay)
			{
				long timeDiff = currentTime - streamInfo.startTimeMsec_;
				
				// Any tracked stream of the same name younger than the minimum gap blocks the new
				// one; with a 200 ms gap, a copy started 150 ms ago blocks it.
				if (timeDiff < soundInfoToPlay.minTimeDiffToPlayNewMsec_)
				{
					ret = false;
					break;
				}
			}
		}
		
		return ret;
	}
	
	public void stopSound(int streamId)
	{
		// Zero is the value playSound returns for no stream, so it is ignored, as is an id that is
		// no longer tracked.
		if (streamId != 0)
		{
			StreamInfo streamInfo = getStreamInfo(streamId);
			
			if (streamInfo != null)
			{
				soundManager_.stopSound(streamInfo.streamId_);
				streamInfoList_.remove(streamInfo);
			}
		}
	}
	
	private StreamInfo getStreamInfo(int streamId)
	{
		StreamInfo ret = null;
		
		for (ListIterator<StreamInfo> iter = streamInfoList_.listIterator(); iter.hasNext(); )
		{
			StreamInfo streamInfo = iter.next();
			
			if (streamInfo.streamId_ == streamId)
			{
				ret = streamInfo;
				break;
			}
		}
		
		return ret;
	}
	
	public void onFrameUpdate(int deltaTimeMsec)
	{
		long currentTime = SystemClock.elapsedRealtime();
		
		for (ListIterator<StreamInfo> iter = streamInfoList_.listIterator(); iter.hasNext(); )
		{
			StreamInfo streamInfo = iter.next();
			
			long elapsedTime = currentTime - streamInfo.startTimeMsec_;
			
			// Expiry is measured against the clock, not deltaTimeMsec; removing through the
			// iterator keeps the loop valid.
			if (elapsedTime > streamInfo.duration_)
			{
				soundManager_.stopSound(streamInfo.streamId_);
				iter.remove();
			}
		}
	}
}
