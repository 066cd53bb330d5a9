package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.host.Host;
import brivedor.heli_one.renderer.RendererManager;
import brivedor.mesh_entity_paint.PaintPathMeshes;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshEditorTest {
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	/** The editor pauses the level and frees the zoom; finishing writes the meshes. */
	@Test
	public void togglePaintPathEditorPausesTheLevelFreesZoomAndSavesTheMeshes() throws Exception {
		host_ = Host.startToMenu();
		SimThread sim = host_.simThread();
		GameState gameState = sim.getGameStateManager().getGameState();
		startFirstCombatSimMission(sim, gameState);
		File saved = new File(host_.activity_.getFilesDir(), "meshes_anim_data");

		// a directory where the file goes makes the write fail: the status line shows the error
		assertTrue(saved.mkdir());
		sim.togglePaintPathEditor();
		assertTrue(Config.getSingleton().runningPaintPathEditor_);
		sim.togglePaintPathEditor();
		host_.waitFor(() -> host_.text(R.id.GameStatusText).startsWith("Error: "), 3000);
		assertTrue(host_.isShown(R.id.GameStatusText));
		host_.waitFor(() -> !Config.getSingleton().runningPaintPathEditor_, 2000);
		assertTrue(saved.delete());

		// editing: the level logic stands still (Hunt sends its first enemy heli after 1 s of
		// level time) and the zoom is free (a drag to the seek bar's start gives 50 %)
		int enemies = gameState.getNumUnitsWithNameStartingWith("HeliTrans_");
		sim.togglePaintPathEditor();
		assertTrue(Config.getSingleton().runningPaintPathEditor_);
		shadowOf(MainActivityBase.zoom_SeekBar_).getOnSeekBarChangeListener()
				.onProgressChanged(MainActivityBase.zoom_SeekBar_, 0, true);
		host_.run(2000);
		assertEquals(50, gameState.cameraState_.zoomPercent_);
		assertEquals(enemies, gameState.getNumUnitsWithNameStartingWith("HeliTrans_"));

		sim.togglePaintPathEditor();
		host_.waitFor(() -> saved.isFile() && !host_.isShown(R.id.GameStatusText), 3000);
		host_.waitFor(() -> !Config.getSingleton().runningPaintPathEditor_, 2000);
		PaintPathMeshes meshes = ((RendererManager) Host.field(sim, "rendererManager_")).meshes_;
		PaintPathMeshes readBack = PaintPathMeshes.createFromResource(fileResources(saved), R.raw.meshes_anim_data);
		assertNotNull(readBack);
		assertEquals(meshes.getNumMeshes(), readBack.getNumMeshes());
		assertNotNull(readBack.getMesh("heli_AH64").getAnimTrack("turnAround"));

		// the level goes on
		host_.waitFor(() -> gameState.getNumUnitsWithNameStartingWith("HeliTrans_") > enemies, 3000);
	}

	private void startFirstCombatSimMission(SimThread sim, GameState gameState) {
		host_.startMission(R.id.ButtonCombatSim, 0);
		host_.okTiltCalibration(); // the first frame asks to calibrate the tilt, pausing the level until OK
		host_.waitFor(() -> gameState.heliStateCache_ != null
				&& sim.getSimThreadState() == SimThread.SimThreadState.RUNNING, 3000);
	}

	/** Resources whose raw resources all read the given file. */
	private Resources fileResources(File file) {
		Resources res = host_.activity_.getResources();
		return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new Resources.NotFoundException(e.getMessage());
				}
			}
		};
	}
}
