/*
 * Starts each of the six Combat Sim missions in turn for a returning player whose preferences are
 * written before the activity starts. On Medium it checks that only the first card's Start button
 * is enabled. It then starts each mission, plays it briefly with the player's heli flying, and
 * quits to the main menu through the options menu.
 */
package brivedor.heli_one.gamelogic.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CombatSimTest {
	/**
	 * The mission names in card order; the Start button and the level info text both repeat them.
	 */
	private static final String[] MISSIONS = { "Hunt", "Engage", "Escort", "Airship", "Horde", "Survive" };
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	private Button startButton(int card) {
		LinearLayout cards = LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigContainerLinear);
		// Child card + 1 of the container is the card at index card.
		return cards.getChildAt(card + 1).findViewById(R.id.LevelConfigStartButton);
	}

	@Test
	public void everyCombatSimCardStartsItsMissionWithItsLevelInfo() {
		// a returning player: tilt calibrated and remembered, the first five missions won on Easy
		SharedPreferences.Editor prefs = Host.storedPreferences().edit();
		prefs.putFloat("control_tilt_center_value", 0f);
		for (int i = 0; i < 5; i++)
			prefs.putString("PlayResult_" + R.id.ButtonCombatSim + "_" + i + "_0", "1_0");
		prefs.commit();
		host_ = Host.startToMenu();

		for (int m = 0; m < MISSIONS.length; m++) {
			host_.click(R.id.ButtonCombatSim);
			assertTrue(LevelConfigMenu.dialog_.isShowing());
			LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigDifficultyMedium).performClick();
			assertEquals("only Hunt is won on Easy and has no mission before it", m == 0, startButton(m).isEnabled());
			// Card 0 is started on Medium, and every later card on Easy, which the won card before
			// it unlocks.
			LevelConfigMenu.dialog_.findViewById(m == 0 ? R.id.LevelConfigDifficultyMedium : R.id.LevelConfigDifficultyEasy).performClick();
			String difficulty = m == 0 ? "Medium" : "Easy";
			assertEquals("Start (" + MISSIONS[m] + ")", startButton(m).getText().toString());
			assertTrue(startButton(m).isEnabled());
			startButton(m).performClick();
			host_.idle();
			// More than one unit in the list shows the mission's units have been placed, not just
			// an empty level.
			host_.waitFor(() -> host_.isShown(R.id.LevelInfoText) && host_.gameState().getConstUnitList().size() > 1, 3000);
			assertEquals(MISSIONS[m] + " / " + difficulty, host_.text(R.id.LevelInfoText));
			host_.run(1500);
			// A nonzero bounding box width shows the player's heli exists as a real unit.
			assertTrue("the player's heli is flying its mission", host_.gameState().heliStateCache_.getAabbWidth() > 0);
			// back to the menu through the options menu's quit item
			host_.activity_.onOptionsItemSelected(new RoboMenuItem(0));
			host_.waitFor(() -> host_.isShown(R.id.ButtonCombatSim), 3000);
		}
	}
}
