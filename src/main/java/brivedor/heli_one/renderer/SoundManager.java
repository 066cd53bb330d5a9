/*
 * Plays short sound effects through an Android SoundPool and two background music tracks through
 * separate MediaPlayer instances. The constructor looks up the AudioManager and, if there is one,
 * builds the pool, loads every effect into a map keyed by SOUND_NAME, and creates both players
 * with error listeners that set a shared flag. playSound scales its volume by the current
 * music-stream level and the configured "sound_volume", then returns a stream id that stopSound
 * accepts. playMusic pauses all tracks before it starts the chosen one. cleanUp releases the pool
 * and both players, and the instance is not reused after that.
 */
package brivedor.heli_one.renderer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.util.Logger;

import java.util.TreeMap;

public class SoundManager {

	/**
	 * Each value maps to one MediaPlayer field through getMediaPlayer. A new value needs a case
	 * there, or pauseAllMusic and cleanUp reach its RuntimeException.
	 */
	public enum MUSIC_NAME {
		DEAR_GENERAL, START_PLAY
	};

	/**
	 * Per-effect settings recorded at load time. soundId_ is the SoundPool handle passed to play.
	 * minTimeDiffToPlayNewMsec_, duration_ and priority_ are only stored here and returned by
	 * getSoundInfo; playSound does not read them.
	 */
	public class SoundInfo {
		public int resId_;
		public int soundId_;
		public long minTimeDiffToPlayNewMsec_;
		public long duration_;
		public int priority_;
	}

	/**
	 * A named TreeMap type keyed by SOUND_NAME, so entries are ordered by enum declaration order.
	 */
	private class SoundInfoMap extends TreeMap<SOUND_NAME, SoundInfo> {

		private static final long serialVersionUID = 1L;
	}

	// ------------------------------------------------------------------------

	public static enum SOUND_NAME {
		WARNING_BELL, XPLOSION, RELOAD, GUN_FIRE, ROCKET_FIRE, WOBBLE, CANNON_FIRE, CAMP_EXPLO, START_HELI, START_VEHICLE
	};

	/**
	 * Caps the pool at 8 streams playing at once. When a new play exceeds this, SoundPool uses the
	 * stream priorities to choose which stream to drop.
	 */
	private static final int MAX_NUM_STREAMS = 8;
	private static final boolean LOG_DEBUG_INFO = true;

	private SoundPool soundPool_;
	private AudioManager audioManager_;
	public MediaPlayer mPlayer_DEAR_GENERAL;
	public MediaPlayer mPlayer_START_PLAY;
	/**
	 * Either player's error listener sets this flag and nothing here clears it, so one error
	 * disables playMusic for both tracks.
	 */
	boolean mediaPlayerError_;

	private SoundInfoMap soundInfoMap_;

	// ------------------------------------------------------------------------

	public SoundManager(Context context) {
		Logger.logInfo("SoundManager constructor");

		// Set up the audio manager which will take care of volume control
		// events
		audioManager_ = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Without the audio service, the pool, the map and both players stay null. playSound and
		// stopSound check the pool and do nothing.
		if (audioManager_ == null) {
			Logger.logInfo("  ERROR: getSystemService(Context.AUDIO_SERVICE) returned NULL");
			soundPool_ = null;
		} else {
			// The pool plays on the music stream, which is the same stream whose volume playSound
			// reads. A srcQuality of 0 is the default.
			soundPool_ = new SoundPool(MAX_NUM_STREAMS,
					AudioManager.STREAM_MUSIC, 0);
			soundInfoMap_ = new SoundInfoMap();

			// The pool and the map must already exist, because loadSound writes into both.
			loadAllSounds(context);

			// ------

			mediaPlayerError_ = false;

			Logger.logInfo("SoundManager: create MediaPlayer for resource music_dear_general");
			mPlayer_DEAR_GENERAL = MediaPlayer.create(context,
					R.raw.music_dear_general);
			// Returning true marks the error as handled, so MediaPlayer does not go on to call a
			// completion listener.
			mPlayer_DEAR_GENERAL
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Logger.logInfo("SoundManager: media player ERROR for music_dear_general");
							mediaPlayerError_ = true;
							return true;
						}
					});

			// ------

			Logger.logInfo("SoundManager: create MediaPlayer for resource music_start_play");
			mPlayer_START_PLAY = MediaPlayer.create(context,
					R.raw.music_start_play);
			mPlayer_START_PLAY
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Logger.logInfo("SoundManager: media player ERROR for music_start_play");
							mediaPlayerError_ = true;
							return true;
						}
					});
		}
	}

	// ------------------------------------------------------------------------

	private void loadAllSounds(Context context) {
		// Arguments after the resource are priority, minimum gap in ms, and duration in ms. Every
		// effect here gets priority 1.
		loadSound(SOUND_NAME.WARNING_BELL, R.raw.warning_bell, 1, 0, 1000,
				context);
		loadSound(SOUND_NAME.XPLOSION, R.raw.xplosion, 1, 300, 1500, context);
		loadSound(SOUND_NAME.RELOAD, R.raw.reload, 1, 0, 700, context);
		loadSound(SOUND_NAME.GUN_FIRE, R.raw.gun_fire, 1, 150, 150, context);
		loadSound(SOUND_NAME.ROCKET_FIRE, R.raw.rocketblastoff, 1, 0, 1300,
				context);
		loadSound(SOUND_NAME.WOBBLE, R.raw.wobble, 1, 0, 130, context);
		loadSound(SOUND_NAME.CANNON_FIRE, R.raw.cannonfire, 1, 500, 2000,
				context);
		loadSound(SOUND_NAME.CAMP_EXPLO, R.raw.explocrash, 1, 500, 2500,
				context);
		loadSound(SOUND_NAME.START_HELI, R.raw.start_heli, 1, 500, 2000,
				context);
		loadSound(SOUND_NAME.START_VEHICLE, R.raw.start_vehicle, 1, 500, 2000,
				context);
	}

	// ------------------------------------------------------------------------

	private void loadSound(SOUND_NAME name, int resourceId, int priority,
			long minTimeDiffToPlayNewMsec, long duration, Context context) {

		SoundInfo info = new SoundInfo();
		info.resId_ = resourceId;
		// SoundPool loads asynchronously, so the id comes back at once, but playing it before
		// decoding finishes may give no sound. The pool priority is fixed at 1 and does not come
		// from the priority argument.
		info.soundId_ = soundPool_.load(context, resourceId, 1);
		info.minTimeDiffToPlayNewMsec_ = minTimeDiffToPlayNewMsec;
		info.duration_ = duration;
		info.priority_ = priority;

		Logger.logInfo("  load sound " + name.toString() + " sound id: "
				+ info.soundId_);

		// Loading the same name twice replaces the earlier entry.
		soundInfoMap_.put(name, info);
	}

	// ------------------------------------------------------------------------

	public SoundInfo getSoundInfo(SOUND_NAME name) {
		// Returns null for a name that was never loaded, and for every name after cleanUp clears
		// the map.
		return soundInfoMap_.get(name);
	}

	// ------------------------------------------------------------------------

	public int playSound(final SOUND_NAME name, int loop, float rateScalar,
			int priority, float rate) {
		// 0 means no stream. It is returned when the pool is absent or the volume is too low, and
		// SoundPool also returns 0 when play fails.
		int streamId = 0;

		if (soundPool_ != null) {
			// Scale by the current stream volume and the configured sound volume
			int curVolume = audioManager_
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audioManager_
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// rateScalar acts as a volume factor, while rate is the playback speed. For example,
			// rateScalar 1, stream volume 5 of 15 and sound_volume 0.6 give 1*5/15*0.6 = 0.2.
			float volume = rateScalar * (float) curVolume / (float) maxVolume
					* Config.getSingleton().getOptionsItemFloat("sound_volume");
			// A muted stream (curVolume 0) or a zero setting makes the volume fall below this
			// threshold, so nothing plays and 0 is returned.
			if (volume >= 0.001f) {
				SoundInfo soundInfo = soundInfoMap_.get(name);

				// The same volume is used for the left and right channels. SoundPool treats loop 0
				// as play once and -1 as loop forever.
				streamId = soundPool_.play(soundInfo.soundId_, volume,
						volume, priority, loop, rate);
				if (LOG_DEBUG_INFO) {
					Logger.logInfo("SoundManager: play " + name.toString()
							+ " volume: " + rateScalar + " rate: " + rate
							+ " loop: " + loop + " --> NEW streamId: "
							+ streamId);
				}
			}
		}

		return streamId;

	}

	// ------------------------------------------------------------------------

	public void stopSound(int streamId) {
		if (soundPool_ != null) {
			Logger.logInfo("SoundManager: stop " + streamId);
			soundPool_.stop(streamId);
		}
	}

	// ------------------------------------------------------------------------

	private MediaPlayer getMediaPlayer(MUSIC_NAME musicName) {
		MediaPlayer mp = null;
		// The default branch cannot be reached with the current two values.
		switch (musicName) {
		case DEAR_GENERAL:
			mp = mPlayer_DEAR_GENERAL;
			break;
		case START_PLAY:
			mp = mPlayer_START_PLAY;
			break;
		default:
			throw new RuntimeException();
		}

		return mp;
	}

	// ------------------------------------------------------------------------

	public void pauseAllMusic() {
		// Only players that are actually playing are paused. pause keeps the position, so a later
		// playMusic with fromStart false resumes from there.
		for (int i = 0; i < MUSIC_NAME.values().length; ++i) {
			MediaPlayer mPlayer = getMediaPlayer(MUSIC_NAME.values()[i]);
			if (mPlayer.isPlaying()) {
				Logger.logInfo("SoundManager: stop " + MUSIC_NAME.values()[i]);
				mPlayer.pause();
			}
		}
	}

	// ------------------------------------------------------------------------

	public void playMusic(MUSIC_NAME musicName, boolean fromStart) {
		// Once a player has reported an error, every call returns without doing anything.
		if (!mediaPlayerError_) {
			MediaPlayer mPlayer = getMediaPlayer(musicName);
			try {
				// If the requested track is already playing it is paused too, and start below
				// resumes it from the same position.
				pauseAllMusic();

				float volumeScalar = Config.getSingleton().getOptionsItemFloat(
						"sound_volume");
				// The music volume uses only the sound_volume option, while playSound also scales
				// by the stream level.
				mPlayer.setVolume(volumeScalar, volumeScalar);

				Logger.logInfo("SoundManager: play " + musicName
						+ ", volumeScalar: " + volumeScalar);
				Config.getSingleton().getOptionsItemFloat("sound_volume");

				if (fromStart) {
					mPlayer.seekTo(0);
				}

				mPlayer.start();

			} catch (IllegalStateException e) {
				Logger.logInfo("playMusic: ignore ---- " + e.toString());
			}

		}
	}

	// ------------------------------------------------------------------------

	public void cleanUp() {
		// The pool is released and set to null first, so later playSound and stopSound calls
		// become no-ops. The music is then paused and both players are released, after which they
		// cannot be restarted.
		Logger.logInfo("SoundManager: clean up");

		soundPool_.release();
		soundPool_ = null;
		soundInfoMap_.clear();
		audioManager_.unloadSoundEffects();

		pauseAllMusic();

		for (int i = 0; i < MUSIC_NAME.values().length; ++i) {
			MediaPlayer mPlayer = getMediaPlayer(MUSIC_NAME.values()[i]);
			Logger.logInfo("SoundManager: release " + MUSIC_NAME.values()[i]);
			mPlayer.release();
		}

	}

}
