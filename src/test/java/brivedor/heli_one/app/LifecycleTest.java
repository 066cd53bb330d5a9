package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import brivedor.heli_one.app.SimThread.SimThreadState;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.host.Host;

/** Pause, Back, save and load: the game's life across the activity's and window's events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest {
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	private boolean simIs(SimThreadState state) {
		return host_.simThread() != null && host_.simThread().getSimThreadState() == state;
	}

	private boolean pausedShown() {
		return host_.isShown(R.id.PauseLayout) && host_.text(R.id.PauseStatusText).startsWith("Paused");
	}

	/** Starts the tutorial from the menu and answers the first-frame tilt calibration, as a player does. */
	private void startTutorialRunning() {
		host_.click(R.id.ButtonTutorialBasics);
		host_.okTiltCalibration();
		host_.waitFor(() -> simIs(SimThreadState.RUNNING), 5000);
		host_.run(500);
	}

	/** Checks the sim clock stood still through a pause that the given action ends. */
	private void assertClockHeldWhilePaused(Runnable resume) {
		long atPause = SimThread.getElapsedSimClockTime();
		host_.run(1500);
		assertTrue(simIs(SimThreadState.PAUSED));
		resume.run();
		host_.waitFor(() -> simIs(SimThreadState.RUNNING), 2000);
		long afterResume = SimThread.getElapsedSimClockTime();
		assertTrue("sim clock moved by " + (afterResume - atPause) + " ms while paused",
				afterResume - atPause < 700);
		host_.waitFor(() -> !host_.isShown(R.id.PauseLayout), 2000);
	}

	@Test
	public void focusLossOrActivityPauseShowPausedUntilTapOrBack() {
		host_ = Host.startToMenu();
		startTutorialRunning();

		host_.controller_.windowFocusChanged(false);
		host_.waitFor(this::pausedShown, 2000);
		assertClockHeldWhilePaused(() -> host_.tap(400, 240));

		host_.controller_.pause();
		host_.waitFor(this::pausedShown, 2000);
		host_.controller_.resume();
		host_.controller_.windowFocusChanged(true);
		assertClockHeldWhilePaused(() -> host_.key(KeyEvent.KEYCODE_BACK));

		// Paused by the focus, then by the activity, before the tap: the whole span stays out.
		host_.controller_.windowFocusChanged(false);
		host_.waitFor(this::pausedShown, 2000);
		assertClockHeldWhilePaused(() -> {
			host_.controller_.pause();
			host_.controller_.resume();
			host_.controller_.windowFocusChanged(true);
			host_.tap(400, 240);
		});
	}

	/** Answers the exit dialog; the window loses focus while the dialog shows and gets it back after, as on Android. */
	private void answerExitDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Leave this mission without saving?", shadowOf(dialog).getTitle().toString());
		host_.controller_.windowFocusChanged(false);
		dialog.getButton(button).performClick();
		host_.idle();
		host_.controller_.windowFocusChanged(true);
	}

	@Test
	public void backInGameAsksBeforeLeavingWithoutSaving() {
		host_ = Host.startToMenu();
		startTutorialRunning();

		host_.key(KeyEvent.KEYCODE_BACK);
		answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
		host_.waitFor(() -> simIs(SimThreadState.RUNNING) && !host_.isShown(R.id.PauseLayout), 2000);
		assertFalse(host_.isShown(R.id.ButtonStartGame));

		host_.key(KeyEvent.KEYCODE_BACK);
		answerExitDialog(DialogInterface.BUTTON_POSITIVE);
		host_.waitFor(() -> host_.isShown(R.id.ButtonStartGame), 2000);
		assertTrue(simIs(SimThreadState.PAUSED));
		assertFalse(host_.isShown(R.id.PauseLayout));
		assertEquals("Load (no saved game)", host_.text(R.id.ButtonLoadGame));

		// At the menu a tap resumes nothing, and Back leaves the program.
		host_.tap(400, 240);
		host_.run(300);
		assertTrue(simIs(SimThreadState.PAUSED) && host_.isShown(R.id.ButtonStartGame));
		assertFalse(host_.activity_.isFinishing());
		host_.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host_.activity_.isFinishing());
	}

	/** Chooses options menu item 1 (quit), with the id the activity gives it. */
	private void chooseQuit() {
		host_.activity_.onOptionsItemSelected(
				new RoboMenuItem(MainActivityBase.SubMenuItemId.SUBMENU1.ordinal()));
		host_.idle();
	}

	private File saveFile() {
		return host_.activity_.getFileStreamPath(SimThread.STATE_SAVE_FILE_NAME);
	}

	@Test
	public void quitSavesTheGameToTheMenuAndQuitAtTheMenuFinishes() {
		host_ = Host.startToMenu();
		startTutorialRunning();

		chooseQuit();
		host_.waitFor(() -> host_.isShown(R.id.ButtonStartGame), 3000);
		assertTrue(saveFile().length() > 0);
		assertTrue(MainActivityBase.button_load_game_.isEnabled());
		assertTrue(host_.text(R.id.ButtonLoadGame).startsWith("Load (Tutorial "));
		assertFalse("the saving dialog is gone", ShadowDialog.getLatestDialog().isShowing());
		assertFalse(host_.activity_.isFinishing());

		chooseQuit();
		assertTrue(host_.activity_.isFinishing());
	}

	@Test
	public void loadBringsTheSavedLevelBackPausedAndATapResumes() {
		host_ = Host.startToMenu();
		startTutorialRunning();
		int savedUnits = host_.gameState().getConstUnitList().size();
		chooseQuit();
		host_.waitFor(() -> host_.isShown(R.id.ButtonStartGame), 3000);
		assertEquals(0, host_.gameState().getConstUnitList().size());

		host_.click(R.id.ButtonLoadGame);
		host_.waitFor(this::pausedShown, 3000);
		assertFalse(host_.isShown(R.id.MainMenu));
		assertTrue(simIs(SimThreadState.PAUSED));
		assertTrue(host_.gameState().getShortDescription().startsWith("Tutorial "));
		assertEquals(savedUnits, host_.gameState().getConstUnitList().size());

		host_.tap(400, 240);
		host_.waitFor(() -> simIs(SimThreadState.RUNNING) && !host_.isShown(R.id.PauseLayout), 2000);
		host_.run(500);
		assertTrue("the loaded level plays on", host_.simThread().isAlive() && simIs(SimThreadState.RUNNING));
	}

	/**
	 * Leaves as Android does, with the main looper running between the steps: pause, save the
	 * instance state, stop (Android before 3.0, which the manifest's minSdkVersion 8 allows, saves
	 * before the pause); then the window hides and its surface goes, which ends the sim thread.
	 */
	private Bundle leave(boolean saveBeforePause) {
		Bundle state = new Bundle();
		if (saveBeforePause)
			host_.controller_.saveInstanceState(state);
		host_.controller_.pause();
		host_.idle();
		if (!saveBeforePause)
			host_.controller_.saveInstanceState(state);
		host_.idle();
		host_.controller_.stop();
		host_.idle();
		host_.destroySurface();
		assertTrue(saveFile().length() > 0);
		return state;
	}

	@Test
	public void leavingSavesTheGameAndTheReturnOffersIt() {
		host_ = Host.startToMenu();
		startTutorialRunning();

		leave(false);

		// The return: restart, start, resume; the window shows again with a new surface and the focus.
		host_.controller_.restart().resume();
		host_.createSurface();
		host_.controller_.windowFocusChanged(true);
		host_.waitFor(() -> host_.isShown(R.id.ButtonStartGame), 20000);
		assertTrue(host_.text(R.id.ButtonLoadGame).startsWith("Load (Tutorial "));
		assertFalse(host_.isShown(R.id.PauseLayout));
	}

	@Test
	public void anActivityRecreatedFromTheBundleOfARunningGameResumesIt() {
		host_ = Host.startToMenu();
		startTutorialRunning();
		int savedUnits = host_.gameState().getConstUnitList().size();

		Bundle state = leave(true);
		assertTrue(state.getBoolean("wasSimRunning"));
		host_.controller_.destroy();
		host_ = Host.start(state);
		host_.waitFor(this::pausedShown, 20000);
		assertFalse(host_.isShown(R.id.MainMenu));
		assertEquals(savedUnits, host_.gameState().getConstUnitList().size());

		host_.tap(400, 240);
		host_.waitFor(() -> simIs(SimThreadState.RUNNING) && !host_.isShown(R.id.PauseLayout), 2000);
	}

	@Test
	public void anUnreadableSaveIsNotOffered() throws Exception {
		try (FileOutputStream out = RuntimeEnvironment.getApplication()
				.openFileOutput(SimThread.STATE_SAVE_FILE_NAME, Context.MODE_PRIVATE)) {
			out.write("not a saved game".getBytes());
		}
		host_ = Host.startToMenu();
		assertFalse(MainActivityBase.button_load_game_.isEnabled());
		assertEquals("Load (no saved game)", host_.text(R.id.ButtonLoadGame));
	}
}
