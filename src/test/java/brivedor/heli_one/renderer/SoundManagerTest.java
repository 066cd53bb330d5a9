package brivedor.heli_one.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import brivedor.heli_one.app.SimThread;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundManagerTest {
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	/** The sim thread's sound manager (no public way to it). */
	private SoundManager soundManager() {
		return (SoundManager) Host.field(host_.simThread(), "soundManager_");
	}

	private int played(int rawId) {
		ShadowSoundPool pool = shadowOf((SoundPool) Host.field(soundManager(), "soundPool_"));
		return pool.getResourcePlaybacks(rawId).size();
	}

	@Test
	public void menuAndLevelMusicAndEffectsOnFireEmptyRocketsAndExplosion() throws Exception {
		// A returning player: tilt centre stored (no calibration dialog); the device's media volume
		// at 7 of 15 (the host's audio service starts at 0).
		Host.storedPreferences().edit().putFloat("control_tilt_center_value", 0f).commit();
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		host_ = Host.startToMenu();
		ShadowMediaPlayer menuMusic = shadowOf(soundManager().mPlayer_DEAR_GENERAL);
		ShadowMediaPlayer levelMusic = shadowOf(soundManager().mPlayer_START_PLAY);
		assertEquals(ShadowMediaPlayer.State.STARTED, menuMusic.getState());
		assertEquals(ShadowMediaPlayer.State.PREPARED, levelMusic.getState());

		host_.startMission(R.id.ButtonCombatSim, 0); // Hunt, Easy
		host_.controller_.windowFocusChanged(true); // the dialog has gone
		host_.waitFor(() -> levelMusic.getState() != ShadowMediaPlayer.State.PREPARED, 2000);
		assertEquals(ShadowMediaPlayer.State.PAUSED, menuMusic.getState());

		// Climb, then fire the gun and every rocket, and once more with none left.
		HeliState heli = host_.gameState().heliStateCache_;
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
		host_.run(1500);
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		host_.waitFor(() -> heli.ammoBullet_ < heli.ammoBulletMax_, 2000);
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
		int rockets = heli.ammoRocket_;
		while (heli.ammoRocket_ > 0 && heli.ammoRocket_ > rockets - 10) {
			host_.key(KeyEvent.KEYCODE_M);
			host_.run(300);
		}
		host_.key(KeyEvent.KEYCODE_M);
		host_.run(300);
		heli.hitPoint_ = 0; // shot down: the heli blows up
		host_.waitFor(() -> played(R.raw.xplosion) > 0, 3000);
		host_.controller_.windowFocusChanged(false); // pause the level
		SimThread simThread = host_.simThread();
		host_.waitFor(() -> "PAUSED".equals(String.valueOf(simThread.getSimThreadState())), 1000);

		assertTrue(played(R.raw.gun_fire) > 0);
		assertEquals(rockets, played(R.raw.rocketblastoff));
		assertTrue("empty rockets click", played(R.raw.reload) > 0);
		// Scaled by the effect's level, the device volume and the sound volume option: 0.5 * 7/15 * 0.5
		ShadowSoundPool pool = shadowOf((SoundPool) Host.field(soundManager(), "soundPool_"));
		assertEquals(0.5f * 7 / 15 * 0.5f, pool.getResourcePlaybacks(R.raw.gun_fire).get(0).leftVolume, 1e-4f);
	}
}
