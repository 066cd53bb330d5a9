/*
 * Plays the first Combat Sim mission on Easy to a loss and then to a win, checking the summary
 * dialog each ends with, the result stored for it and where OK leads. playUntilSummary repeats a
 * scripted move every 300 ms of host time until Host reports a summary dialog, failing with the
 * visible texts once its time is up. The enemy transport is found by unit name and aimed at
 * through tapWorld, which taps the screen point showing a world position.
 */
package brivedor.heli_one.gamelogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameOverTest {
	/**
	 * getUnitWithName gives null while no unit has this name, so every use checks for null first.
	 */
	private static final String TRANSPORT = "HeliTrans_0";
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	private UnitStateBase transport() {
		return host_.gameState().getUnitWithName(TRANSPORT);
	}

	/** Taps the game view where the world point dx beside the transport is shown: the heli flies there. */
	private void flyToTransport(int dx) {
		UnitStateBase transport = transport();
		// With no transport the round only lets time pass.
		if (transport != null)
			host_.tapWorld(transport.getIntPosX() + dx, transport.getIntPosY());
	}

	/** Plays the move every 300 ms until the summary dialog shows. */
	private AlertDialog playUntilSummary(Runnable move, int maxMsec) {
		long end = SystemClock.uptimeMillis() + maxMsec;
		while (Host.summaryDialog() == null) {
			// The check runs before each move, so a failure reports what the screen held when time
			// ran out.
			assertTrue("no summary dialog; screen: " + host_.visibleTexts(), SystemClock.uptimeMillis() < end);
			move.run();
			host_.run(300);
		}
		return Host.summaryDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void aLostMissionRestartsOnOkAndAWonOneReturnsToTheMissionListWithItsResult() {
		Host.storedPreferences().edit().putFloat("control_tilt_center_value", 0f).commit(); // a returning player
		// The result for group button, mission 0, difficulty 0, stored as "won_lost": "0_1" after
		// the loss, "1_1" after the win.
		String huntEasy = "PlayResult_" + R.id.ButtonCombatSim + "_0_0";
		host_ = Host.startToMenu();
		host_.startMission(R.id.ButtonCombatSim, 0); // Hunt, Easy
		host_.waitFor(() -> transport() != null, 3000);

		// Lost: ramming the enemy transport brings the player's heli down.
		AlertDialog lost = playUntilSummary(() -> flyToTransport(0), 20000);
		assertEquals("Mission failed", shadowOf(lost).getTitle());
		assertEquals("Enemies destroyed: " + host_.gameState().numUnitsKilled_, text(lost, R.id.dialogSummaryNumKills));
		assertEquals("Units lost: 1", text(lost, R.id.dialogSummaryNumLost));
		assertEquals("Bullets: 0/0 hit ", text(lost, R.id.dialogSummaryBullets));
		assertEquals("Missiles: 0/0 hit ", text(lost, R.id.dialogSummaryMissiles));
		assertEquals("We lost this one. Press OK to fly the mission again.", text(lost, R.id.dialogSummaryLordText));
		host_.waitFor(() -> "0_1".equals(Host.storedPreferences().getString(huntEasy, null)), 2000);
		// Only the summary may still be up: the wait ends when exactly one shown dialog is
		// showing.
		host_.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() == 1, 2000);
		assertEquals("the game waits behind the summary", "PAUSED", String.valueOf((Object) host_.simThread().getSimThreadState()));
		// An ACTION_OUTSIDE touch stands for a tap beside the dialog, which must not close it.
		lost.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0)); // beside the dialog
		host_.idle();
		assertTrue("the summary waits for OK or back", lost.isShowing());

		// OK restarts the mission: a new transport, the player's heli whole again.
		UnitStateBase rammed = transport();
		lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host_.idle();
		host_.waitFor(() -> transport() != null && transport() != rammed, 3000);
		assertEquals("RUNNING", String.valueOf((Object) host_.simThread().getSimThreadState()));
		assertEquals(500, host_.gameState().heliStateCache_.hitPoint_);
		assertEquals("Hunt / Easy", host_.text(R.id.LevelInfoText));

		// Won: the transport, worn down (a test shortcut), is finished with the gun.
		transport().hitPoint_ = 30;
		AlertDialog won = playUntilSummary(() -> {
			// Holding 50 world units left of the transport keeps the heli from ramming it while
			// the Space press, sent each round and never released, keeps the gun firing.
			flyToTransport(-50);
			host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)); // held
		}, 20000);
		assertNotSame(lost, won);
		assertEquals("Victory", shadowOf(won).getTitle());
		assertEquals("Enemies destroyed: 1", text(won, R.id.dialogSummaryNumKills));
		assertEquals("Units lost: 0", text(won, R.id.dialogSummaryNumLost));
		// Both counts must be non-zero with no leading zero, followed by a whole percentage in
		// brackets.
		assertTrue(text(won, R.id.dialogSummaryBullets), text(won, R.id.dialogSummaryBullets).matches("Bullets: [1-9]\\d*/[1-9]\\d* hit \\(\\d+%\\)"));
		assertEquals("Well done, pilot. Try the next mission or a harder level.", text(won, R.id.dialogSummaryLordText));
		host_.waitFor(() -> "1_1".equals(Host.storedPreferences().getString(huntEasy, null)), 2000);

		// OK returns to the mission list, whose Hunt row shows the stored results.
		won.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host_.idle();
		assertTrue(LevelConfigMenu.dialog_.isShowing());
		LinearLayout huntCard = (LinearLayout) ((LinearLayout) LevelConfigMenu.dialog_
				.findViewById(R.id.LevelConfigContainerLinear)).getChildAt(1);
		assertEquals("Won 1, Lost 1", ((TextView) huntCard.findViewById(R.id.LevelConfigLockedOrHistory_0)).getText().toString());
		// Two plays in all: the loss and the win.
		assertEquals(2, Host.storedPreferences().getInt("num_total_play", 0));
	}
}
