/*
 * Opens the options dialog through the activity's menu and checks that each control writes to
 * Config at once, while SharedPreferences gets the values only after Back closes the dialog. The
 * drag and back helpers replay the framework's callback and key sequences so the dialog's own
 * listeners run. One test follows the stored volume into the music player; the other checks that
 * turning by button locks out moving by button, both at once and after the dialog opens again.
 */
package brivedor.heli_one.app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.host.Host;
import brivedor.heli_one.renderer.SoundManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsMenuTest {
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	/** Options menu item 2, as the activity adds it. */
	private Dialog openOptions() {
		// clickMenuItem hands the item to the activity's menu handling; idling then lets the
		// dialog show before it is fetched.
		shadowOf(host_.activity_).clickMenuItem(MainActivityBase.SubMenuItemId.SUBMENU2.ordinal());
		host_.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof OptionsDialog && dialog.isShowing());
		return dialog;
	}

	/** A drag of the seek bar's thumb to progress, as the framework reports it. */
	private static void drag(SeekBar seekBar, int progress) {
		// Start, set, change with fromUser true, then stop is the order a finger drag reports, so
		// a listener that acts only on user changes or on stop tracking still sees it.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(progress);
		listener.onProgressChanged(seekBar, progress, true);
		listener.onStopTrackingTouch(seekBar);
	}

	private static void back(Dialog dialog) {
		// A dialog handles Back on the key's release after a tracked press, so both events are
		// sent.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The sim thread's sound manager (no public way to it). */
	private SoundManager soundManager() {
		// Host.field reads the private field by its name, so renaming soundManager_ breaks this
		// test at run time.
		return (SoundManager) Host.field(host_.simThread(), "soundManager_");
	}

	@Test
	public void settingsChangeTheGameAndAreStoredWhenTheDialogIsClosed() throws Exception {
		host_ = Host.startToMenu();
		Dialog dialog = openOptions();

		CheckBox showGround = dialog.findViewById(R.id.OptionsCameraShowGround);
		assertFalse(showGround.isChecked());
		showGround.performClick();
		// A progress of 100 reads back below as a volume of 1.0.
		drag(dialog.findViewById(R.id.OptionsSoundVolumeSeekbar), 100);
		assertTrue(Config.getSingleton().getOptionsItemBoolean("camera_always_show_ground"));
		assertEquals(1.0f, Config.getSingleton().getOptionsItemFloat("sound_volume"), 1e-4f);
		assertFalse("not stored while the dialog is open", Host.storedPreferences().contains("sound_volume"));

		back(dialog);
		host_.idle();
		assertFalse(dialog.isShowing());
		// The key is polled for rather than checked at once, since it may be stored some time
		// after the dialog closes.
		host_.waitFor(() -> Host.storedPreferences().contains("sound_volume"), 3000);
		assertEquals(1.0f, Host.storedPreferences().getFloat("sound_volume", 0), 1e-4f);
		assertTrue(Host.storedPreferences().getBoolean("camera_always_show_ground", false));

		// The mission list's music plays at the new volume.
		host_.click(R.id.ButtonCombatSim);
		// The shadow MediaPlayer reports the last volume set, so the left channel must read the
		// stored 1.0.
		assertEquals(1.0f, shadowOf(soundManager().mPlayer_DEAR_GENERAL).getLeftVolume(), 1e-4f);
	}

	@Test
	public void turningByButtonSwitchesMovingByButtonOff() {
		host_ = Host.startToMenu();
		Dialog dialog = openOptions();
		CheckBox turn = dialog.findViewById(R.id.OptionsControlTiltTurnButton);
		CheckBox move = dialog.findViewById(R.id.OptionsControlMoveButtonEnable);

		move.performClick();
		assertTrue(Config.getSingleton().getOptionsItemBoolean("control_move_button_enabled"));
		turn.performClick();
		assertTrue(Config.getSingleton().getOptionsItemBoolean("control_tilt_turn_by_button"));
		// One click on the turn box clears and disables the move box and turns its Config value
		// off.
		assertFalse(move.isChecked() || move.isClickable());
		assertFalse(Config.getSingleton().getOptionsItemBoolean("control_move_button_enabled"));

		back(dialog);
		host_.waitFor(() -> Host.storedPreferences().contains("control_tilt_turn_by_button"), 3000);
		assertFalse(Host.storedPreferences().getBoolean("control_move_button_enabled", true));
		host_.run(300); // the saving notice comes and goes
		move = openOptions().findViewById(R.id.OptionsControlMoveButtonEnable);
		assertFalse("still off limits when the dialog opens again", move.isClickable());
	}
}
