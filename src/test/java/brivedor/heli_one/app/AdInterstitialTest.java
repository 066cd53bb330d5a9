package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdInterstitialTest {
	private Host host_;

	/** Each start is a new process on Android: the options singleton is read again from the preferences. */
	@Before
	public void newProcess() throws Exception {
		Field instance = Config.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stop() {
		host_.stop();
	}

	@Test
	public void afterFiveFinishedMissionsTheAdServiceHasNoAdAndTheMenuAppears() {
		Host.storedPreferences().edit().putInt("num_total_play", 5).commit();
		host_ = Host.startToMenu();

		assertFalse(host_.isShown(R.id.LoadingStatusText));
		assertEquals("Combat Sim", host_.text(R.id.ButtonCombatSim));
		host_.click(R.id.ButtonCombatSim);
		assertTrue(LevelConfigMenu.dialog_.isShowing());
	}

	@Test
	public void aFinishedMissionIsCountedAndStored() {
		// Four missions finished before, tilt centre stored (no calibration dialog).
		Host.storedPreferences().edit().putInt("num_total_play", 4).putFloat("control_tilt_center_value", 0f).commit();
		host_ = Host.startToMenu();
		host_.startMission(R.id.ButtonCombatSim, 0); // Hunt, Easy
		host_.controller_.windowFocusChanged(true); // the dialog has gone

		// Left alone, the transporter gets through: the mission is lost.
		host_.waitFor(() -> Host.storedPreferences().getInt("num_total_play", 0) == 5, 40000);
		assertEquals("0_1", Host.storedPreferences().getString("PlayResult_" + R.id.ButtonCombatSim + "_0_0", null));
	}
}
