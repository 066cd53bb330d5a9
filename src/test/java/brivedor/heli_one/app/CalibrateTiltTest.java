/*
 * Drives the game through its test host with faked accelerometer and magnetic sensors to check
 * tilt calibration. One test lets the first frame of a Hunt mission show the calibration dialog,
 * confirms it with the remember box checked, and checks that the next tilt reading becomes the
 * stored centre and then steers the heli relative to it. The other opens the calibration from the
 * options menu without remembering, and checks that the centre is taken but not written to the
 * shared preferences. Each test adds the sensors before starting the host to the menu and then the
 * mission.
 */
package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrateTiltTest {
	/**
	 * Options key of the tilt centre; a NaN value from getOptionsItemFloat means no centre is held
	 * yet.
	 */
	private static final String CENTER = "control_tilt_center_value";
	private Host host_;
	private Sensor[] sensors_;

	@After
	public void stop() {
		host_.stop();
	}

	/** The phone's accelerometer and magnetic sensor, present before the activity registers for them. */
	private void startWithSensors() {
		sensors_ = Host.addTiltSensors();
		host_ = Host.startToMenu();
	}

	private HeliState startHunt() {
		host_.startMission(R.id.ButtonCombatSim, 0);
		return host_.gameState().heliStateCache_;
	}

	/**
	 * Polls for up to 5000 ms for the latest dialog to be a showing AlertDialog, then returns it.
	 */
	private AlertDialog calibrateDialog() {
		host_.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void firstFrameCalibratesAndRemembersTheCentreWhichThenSteers() {
		startWithSensors();
		HeliState heli = startHunt();
		assertTrue("no centre stored yet", Float.isNaN(Config.getSingleton().getOptionsItemFloat(CENTER)));
		AlertDialog dialog = calibrateDialog(); // shown on the first frame, the sim paused
		assertEquals(SimThread.SimThreadState.PAUSED, host_.simThread().getSimThreadState());
		dialog.onBackPressed();
		host_.idle();
		assertTrue("back leaves the dialog for OK", dialog.isShowing());
		((CheckBox) dialog.findViewById(R.id.dialog_phone_tilt_remember)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host_.idle();

		// The first reading after OK is taken as the centre: a tilt of 0.2 reads as a pitch of
		// 1.6, as asserted next.
		host_.tilt(sensors_, 0.2, 0); // the phone as the player holds it
		float center = MainActivityBase.sensorOriEventListener_.tiltSensorPitch_;
		assertEquals(1.6f, center, 0.01f);
		assertEquals(center, Config.getSingleton().getOptionsItemFloat(CENTER), 0);
		// Polled rather than read at once, since the stored preference may appear later than the
		// options value.
		host_.waitFor(() -> MainActivityBase.sharedPreferences_.getFloat(CENTER, Float.NaN) == center, 2000);

		// After calibration the sim is expected to be paused again until the tap below resumes it.
		host_.waitFor(() -> host_.simThread().getSimThreadState() == SimThread.SimThreadState.PAUSED, 2000);
		host_.tap(Host.WIDTH / 2, Host.HEIGHT / 2); // resumes
		host_.tilt(sensors_, 0.25, 0); // near the centre: the heli stays on the ground
		host_.run(1000);
		assertEquals(0f, heli.getFloatPosY(), 0.01f);
		host_.tilt(sensors_, 0.5, 0); // well above the centre: up
		host_.waitFor(() -> heli.getFloatPosY() > 10, 3000);
		host_.tilt(sensors_, 0.5, 0.4); // and to the side
		host_.run(1000);
		host_.tilt(sensors_, 0.5, 0); // the side back to the centre, still up
		host_.run(1500);
		// Sampled after 1500 ms of settling, then compared one second later within 2 units.
		float x = heli.getFloatPosX();
		host_.run(1000);
		assertEquals("no drift once the side is centred", x, heli.getFloatPosX(), 2f);
	}

	@Test
	public void optionsMenuItemThreeCalibratesWithoutStoringUnlessRemembered() {
		startWithSensors();
		startHunt();
		// The dialog shows on the first frame only when no centre is held; otherwise the menu
		// route starts right away.
		if (Float.isNaN(Config.getSingleton().getOptionsItemFloat(CENTER))) { // the first frame's dialog
			host_.okTiltCalibration();
			host_.tilt(sensors_, 0, 0);
		}
		host_.waitFor(() -> host_.simThread().getSimThreadState() == SimThread.SimThreadState.RUNNING, 2000);

		// host capability: the options menu panel takes the window focus (the game pauses)
		host_.controller_.windowFocusChanged(true);
		host_.controller_.windowFocusChanged(false);
		host_.run(300); // the player picks the item
		assertEquals(SimThread.SimThreadState.PAUSED, host_.simThread().getSimThreadState());
		// SUBMENU3's ordinal as the item id selects the calibration entry.
		host_.activity_.onOptionsItemSelected(new RoboMenuItem(MainActivityBase.SubMenuItemId.SUBMENU3.ordinal()));
		host_.idle();
		AlertDialog dialog = calibrateDialog();
		assertEquals(SensorOriEventListener.State.CALIBRATE_DIALOG_SHOWN, MainActivityBase.sensorOriEventListener_.state_);
		// Opened from the menu, the remember box starts unchecked.
		assertFalse(((CheckBox) dialog.findViewById(R.id.dialog_phone_tilt_remember)).isChecked());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host_.idle();
		// A tilt of -0.1 reads as a pitch of -0.8, which becomes the new centre.
		host_.tilt(sensors_, -0.1, 0);
		assertEquals(SensorOriEventListener.State.CENTERED, MainActivityBase.sensorOriEventListener_.state_);
		assertEquals(-0.8f, Config.getSingleton().getOptionsItemFloat(CENTER), 0.01f);
		host_.tap(Host.WIDTH / 2, Host.HEIGHT / 2); // resumes
		host_.run(500);
		assertEquals(SimThread.SimThreadState.RUNNING, host_.simThread().getSimThreadState());
		assertEquals(-0.8f, Config.getSingleton().getOptionsItemFloat(CENTER), 0.01f);
		// Without remember, the centre is held in Config only and never reaches the shared
		// preferences.
		assertFalse("not stored", MainActivityBase.sharedPreferences_.contains(CENTER));
	}
}
