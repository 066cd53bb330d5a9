/*
 * Boots the app to the main menu under Robolectric with native graphics and checks the state a
 * first launch leaves there: the loading status is hidden, the Tutorial, Combat Sim and Start Game
 * buttons carry their labels and show, and Load stays disabled because nothing has been saved yet.
 */
package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	@Test
	public void launcherLoadsTheMeshesAndShowsTheMainMenu() {
		host_ = Host.startToMenu();

		assertFalse(host_.isShown(R.id.LoadingStatusText));
		assertEquals("Tutorial", host_.text(R.id.ButtonTutorialBasics));
		assertEquals("Combat Sim", host_.text(R.id.ButtonCombatSim));
		assertEquals("Start Game", host_.text(R.id.ButtonStartGame));
		assertTrue(host_.isShown(R.id.ButtonCombatSim) && host_.isShown(R.id.ButtonTutorialBasics));
		assertFalse("no save yet", MainActivityBase.button_load_game_.isEnabled());
	}
}
