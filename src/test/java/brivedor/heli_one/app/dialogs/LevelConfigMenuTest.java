/*
 * Checks the mission list dialog that a menu button opens: how stored results, kept as "won_lost"
 * strings under one key per group button, mission and difficulty, become row text, which rows and
 * Start buttons unlock, and how the chosen difficulty is kept. Each test seeds SharedPreferences
 * before the host starts, so the dialog reads them on opening, and then reads the mission cards
 * through the helpers.
 */
package brivedor.heli_one.app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelConfigMenuTest {
	private static final int SIM = R.id.ButtonCombatSim;
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	/**
	 * Mission and difficulty count from 0, so key(0, 0) is the Easy result of the first Combat Sim
	 * mission.
	 */
	private static String key(int mission, int difficulty) {
		return "PlayResult_" + SIM + "_" + mission + "_" + difficulty;
	}

	/**
	 * Mission 0 is child 1 of the container; child 0 is skipped.
	 */
	private View card(int mission) {
		LinearLayout cards = LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigContainerLinear);
		return cards.getChildAt(mission + 1);
	}

	private String row(int mission, int difficulty) {
		// The row ids are taken as consecutive from LevelConfigLockedOrHistory_0, so adding 0, 1
		// or 2 picks the Easy, Medium or Hard row.
		return ((TextView) card(mission).findViewById(R.id.LevelConfigLockedOrHistory_0 + difficulty)).getText().toString();
	}

	private boolean startEnabled(int mission) {
		return card(mission).findViewById(R.id.LevelConfigStartButton).isEnabled();
	}

	@Test
	public void wonMissionUnlocksNextRowAndHarderDifficulty() {
		// Mission 1 won once and lost twice on Easy; nothing else played yet.
		Host.storedPreferences().edit().putString(key(0, 0), "1_2").commit();
		host_ = Host.startToMenu();

		host_.click(SIM);
		assertTrue(LevelConfigMenu.dialog_.isShowing());
		assertEquals("Won 1, Lost 2", row(0, 0));
		assertEquals("Won 0, Lost 0", row(0, 1)); // Medium: Easy won
		assertEquals("Locked", row(0, 2));        // Hard: Medium not won
		assertEquals("Won 0, Lost 0", row(1, 0)); // next mission: mission 1 won on Easy
		assertEquals("Locked", row(1, 1));
		assertEquals("Locked", row(2, 0));
		assertTrue(startEnabled(0) && startEnabled(1));
		assertFalse(startEnabled(2));

		// With Medium chosen, each card's Start button follows that card's Medium row: mission 1
		// opens because Easy was won, mission 2 stays locked.
		LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigDifficultyMedium).performClick();
		assertTrue(startEnabled(0));
		assertFalse(startEnabled(1));

		LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigDifficultyEasy).performClick();
		assertTrue(startEnabled(1));
		((Button) card(1).findViewById(R.id.LevelConfigStartButton)).performClick();
		host_.idle();
		assertFalse(LevelConfigMenu.dialog_.isShowing());
		host_.waitFor(() -> host_.isShown(R.id.LevelInfoText) && host_.text(R.id.LevelInfoText).startsWith("Engage"), 5000);
		assertFalse(MainActivityBase.mainMenu_Layout_.isShown());
	}

	@Test
	public void storedValueOfAnotherTypeReadsAsUnplayedAndIsRewritten() {
		// An int stored under a key the menu reads as a string must not break the dialog: the row
		// shows no play and the key is rewritten as "0_0".
		Host.storedPreferences().edit().putInt(key(0, 0), 3).commit();
		host_ = Host.startToMenu();

		host_.click(SIM);
		assertEquals("Won 0, Lost 0", row(0, 0));
		assertEquals("0_0", Host.storedPreferences().getString(key(0, 0), null));
	}

	@Test
	public void difficultyIsKeptForTheSameGroupOnlyAndBackReturnsToTheMenu() {
		host_ = Host.startToMenu();
		host_.click(SIM);
		LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigDifficultyMedium).performClick();
		LevelConfigMenu.dialog_.onBackPressed();
		host_.idle();
		assertFalse(LevelConfigMenu.dialog_.isShowing());
		assertTrue(host_.isShown(R.id.ButtonCombatSim));

		host_.click(SIM);
		assertTrue(((RadioButton) LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigDifficultyMedium)).isChecked());
		assertFalse("mission 1 on Medium needs a win on Easy", startEnabled(0));
		LevelConfigMenu.dialog_.onBackPressed();
		host_.idle();

		// A different group button opens the list with Easy chosen again, so the kept difficulty
		// belongs to one group.
		host_.click(R.id.ButtonStartGame);
		assertTrue(((RadioButton) LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigDifficultyEasy)).isChecked());
		assertTrue(startEnabled(0));
	}
}
