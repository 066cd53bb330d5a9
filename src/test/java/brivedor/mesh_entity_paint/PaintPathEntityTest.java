/*
 * Tests that run on the meshes the running game loaded. Each test calls start() first, which opens
 * the host at the menu and reads the sim thread and its renderer manager through field access; the
 * @After stop needs host_ to be set by then. The tests build PaintPathEntity objects from named
 * meshes and check mesh parsing, the bounding box, colour effects, animation tracks and one drawn
 * frame. colours() records the colour of each path as it is drawn, and expected() works out the
 * colour the renderers should give, so both sides go through the same brightness adjustment.
 */
package brivedor.mesh_entity_paint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.app.SimThread;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.host.Host;
import brivedor.heli_one.renderer.RendererManager;
import brivedor.util.ColorScheme;

/** The mesh rules the game rests on, on the meshes the running program loaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintPathEntityTest {
	private Host host_;
	private SimThread sim_;
	private RendererManager rendererManager_;

	@After
	public void stop() {
		host_.stop();
	}

	@Test
	public void createFromResourceReturnsNullOnAParseErrorOrNoMesh() throws Exception {
		start();
		Resources res = host_.activity_.getResources();
		assertNotNull(rendererManager_.meshes_);
		assertNull("a sound is no mesh text", PaintPathMeshes.createFromResource(res, R.raw.xplosion));
		// text() returns the same string for any id, so the id 1 passed here and below has no
		// effect on the result.
		assertNull(PaintPathMeshes.createFromResource(text("mesh box\nsub body FF00 F 0  0 0  10 0\n"), 1));
		assertNull(PaintPathMeshes.createFromResource(text("mesh box\nat 0.5\n"), 1));
		assertNull(PaintPathMeshes.createFromResource(text("# comments only\n\n"), 1));
		assertNull(PaintPathMeshes.createFromResource(res, 0));
		// This is the smallest input that parses: one mesh with one three-point submesh, so the
		// count is one.
		PaintPathMeshes one = PaintPathMeshes.createFromResource(text("mesh box\nsub body FF102030 F 0  0 0  10 0  10 10\n"), 1);
		assertEquals(1, one.getNumMeshes());
	}

	@Test
	public void aabbIsEmptyUntilPlacedAndFollowsPositionScaleAndOrientation() throws Exception {
		start();
		PaintPathEntity heli = new PaintPathEntity(rendererManager_.meshes_.getMesh("heli_AH64"));
		assertTrue(heli.getAabb().isEmpty());
		heli.setPosition(100, 50); // bottom-centre, y up; the mesh is 20 wide and 8 tall
		// The mesh is 20 wide, so x is 100 ± 10, giving 90..110. Because y is up and the position
		// is the base, top is 50 and bottom is 50 + 8.
		assertEquals(new Rect(90, 50, 110, 58), heli.getAabb());
		// Moving the returned Rect must not move the entity; if getAabb handed out its own field,
		// the next check would be off by 1000.
		heli.getAabb().offset(1000, 0); // a copy
		heli.setScale(2, 1);
		// Scale 2 on x doubles the half-width from 10 to 20 about x = 100, giving 80..120. The
		// height stays 8.
		assertEquals(new Rect(80, 50, 120, 58), heli.getAabb());
		heli.setPosition(0, 0);
		assertEquals(new Rect(-20, 0, 20, 8), heli.getAabb());
		heli.setPitchDown(90); // nose (+x) down: the body stands on its nose, its top to +x
		Rect pitched = heli.getAabb();
		// Only top, right and bottom are checked here; left is not.
		assertEquals("-20 8 20", pitched.top + " " + pitched.right + " " + pitched.bottom);
		heli.resetPosAndAabb();
		assertFalse(heli.isPositionSet());
		assertTrue(heli.getAabb().isEmpty());

		PaintPathEntity rocket = new PaintPathEntity(rendererManager_.meshes_.getMesh("rocket_SMALL"));
		rocket.setPosition(0, 0);
		// The rocket is centred on its position rather than standing on it, so y runs from -1 to
		// 1.
		assertEquals(new Rect(-3, -1, 2, 1), rocket.getAabb()); // centred, pointing +x
		rocket.setOrientation(90); // pointing +y
		assertEquals(new Rect(-1, -3, 1, 2), rocket.getAabb());
	}

	@Test
	public void effectsReplaceRatherThanCompoundAndResetRestores() throws Exception {
		start();
		PaintPathMesh mesh = rendererManager_.meshes_.getMesh("heliporter");
		int body = mesh.submeshes_.get(1).color_, landing = mesh.submeshes_.get(2).color_;
		PaintPathEntity porter = new PaintPathEntity(mesh);
		porter.setPosition(0, 0);
		int[] plain = colours(porter); // launcher, body, landing_surface, tool_1..tool_4
		assertEquals(expected(landing, 1, 1, 1, 1), plain[2]);
		String tinted = "landing_surface tool_1 tool_2 tool_3 tool_4";
		// The four numbers are multipliers in the order a r g b, matching expected(). The unknown
		// part name is expected to change nothing.
		porter.applyEffect(PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL, 100, "1. 1.5 0.5 0.5", tinted + " no_such_part");
		porter.applyEffect(PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL, 100, "1. 0.5 1 0.8", tinted + " no_such_part");
		porter.applyEffect(PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL, 100, "1. 0.5 1 0.8", tinted + " no_such_part");
		int[] tint = colours(porter);
		assertEquals(plain[1], tint[1]);
		// The first tint (1.5 0.5 0.5) is gone; only the last multipliers apply.
		assertEquals("the same effect again replaces", expected(landing, 1, 0.5f, 1, 0.8f), tint[2]);
		porter.applyEffect(PaintPathMesh.EffectType.ENTITY_COLOR_MUL, 50, "1 0 1 1", "");
		porter.applyEffect("tornApart", 100); // ENTITY_COLOR_MUL 0.2 1.4 0.6 0.4 in the mesh data
		porter.applyEffect("tornApart", 50);
		porter.applyEffect("noSuchEffect", 100);
		int[] all = colours(porter);
		// Worked example: ENTITY 1 0 1 1 at 50 gives 1, 0.5, 1, 1. tornApart at 50 replaces the
		// one at 100 and gives 0.6, 1.2, 0.8, 0.7, halfway to 1. Their product is a 0.6, r 0.5 *
		// 1.2, g 0.8, b 0.7.
		assertEquals(expected(body, 0.6f, 0.5f * 1.2f, 0.8f, 0.7f), all[1]);
		// The landing surface also keeps its part tint of 0.5 on r and 0.8 on b, multiplied in on
		// top.
		assertEquals(expected(landing, 0.6f, 0.5f * 0.5f * 1.2f, 0.8f, 0.8f * 0.7f), all[2]);
		porter.resetAllEffect();
		assertArrayEquals(plain, colours(porter));
	}

	@Test
	public void animationInterpolatesBetweenItemListsAndTheResetFlagDecidesCombining() throws Exception {
		start();
		PaintPathEntity xplosion = new PaintPathEntity(rendererManager_.meshes_.getMesh("xplosion_small"));
		xplosion.setPosition(0, 0);
		xplosion.setScale(10, 10); // radius 2.5 becomes 25
		// A radius of 2.5 scaled by 10 gives 25, so the width is 50.
		assertEquals(50, xplosion.getAabb().width());
		xplosion.applyAnimTrackFromMesh("xplosionExpand", 0.25f, true);
		assertEquals(100, xplosion.getAabb().width());
		xplosion.applyAnimTrackFromMesh("xplosionExpand", 0.5f, true);
		// At 0.25 the width doubles, and at 0.5, the end of the track, it triples.
		assertEquals(150, xplosion.getAabb().width());
		xplosion.applyAnimTrackFromMesh("xplosionExpand", 9f, true); // clamped to the end
		assertEquals(150, xplosion.getAabb().width());
		xplosion.applyAnimTrackFromMesh("noSuchTrack", 0.25f, true);
		// An unknown track leaves the current transform as it was.
		assertEquals(150, xplosion.getAabb().width());
		xplosion.applyAnimTrackFromMesh("xplosionExpand", 0.25f, false); // combines: 3 * 2
		// Without reset, the 3x from the end of the track is kept and multiplied by the 2x at
		// 0.25: 50 * 6 = 300.
		assertEquals(300, xplosion.getAabb().width());
		xplosion.resetAllAnimTransform();
		assertEquals(50, xplosion.getAabb().width());
		assertEquals(0.5f, xplosion.getAnimTrackFromMesh("xplosionExpand").getTimeLength(), 0);
	}

	@Test
	public void aDrawnFrameShowsTheUnits() throws Exception {
		start();
		GameState gameState = sim_.getGameStateManager().getGameState();
		host_.startMission(R.id.ButtonCombatSim, 0);
		host_.okTiltCalibration(); // the first frame asks to calibrate the tilt, pausing the level until OK
		// This waits until the heliporter exists and the fade-in has reached full brightness.
		// Before that, pixels would not match the full-brightness colour from expected().
		host_.waitFor(() -> gameState.heliporterStateCache_ != null && ColorScheme.gameFadeInOutBrightness_ == 1f, 5000);
		host_.run(300);

		// the heliporter's body and the player's heli (a UH72 in Hunt), untinted, at full alpha
		Bitmap frame = host_.holder().lastFrame();
		for (String unit : new String[] { "heliporter", "heli_UH72" }) {
			PaintPathMesh mesh = rendererManager_.meshes_.getMesh(unit);
			// The body is submesh 1 when the mesh has more than one submesh, otherwise submesh 0.
			int colour = expected(mesh.submeshes_.get(mesh.submeshes_.size() > 1 ? 1 : 0).color_, 1, 1, 1, 1);
			int count = 0;
			for (int y = 0; y < frame.getHeight(); ++y)
				for (int x = 0; x < frame.getWidth(); ++x)
					if (frame.getPixel(x, y) == colour)
						++count;
			// More than 200 exactly matching pixels counts as the unit having been drawn.
			assertTrue(unit + " pixels: " + count, count > 200);
		}
	}

	private void start() {
		host_ = Host.startToMenu();
		sim_ = host_.simThread();
		rendererManager_ = (RendererManager) Host.field(sim_, "rendererManager_");
	}

	/** The colour of each drawn submesh, with the running program's camera. */
	private int[] colours(PaintPathEntity entity) {
		List<Integer> colours = new ArrayList<>();
		// The colours are recorded in the order the entity draws its paths, which is why index 1
		// is the body in the effects test.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Host.WIDTH, Host.HEIGHT, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPath(Path path, Paint paint) {
				colours.add(paint.getColor());
				super.drawPath(path, paint);
			}
		};
		entity.draw(canvas, new Paint(), rendererManager_.getCamera());
		int[] result = new int[colours.size()];
		for (int i = 0; i < result.length; ++i)
			result[i] = colours.get(i);
		return result;
	}

	/** A mesh colour times the multipliers, as the renderers adjust colours. */
	private static int expected(int color, float a, float r, float g, float b) {
		// Alpha is scaled as well, and each channel is cut to an int before the adjustment.
		return ColorScheme.getBrightnessAdjustedColor((int) (Color.alpha(color) * a), (int) (Color.red(color) * r),
				(int) (Color.green(color) * g), (int) (Color.blue(color) * b), true);
	}

	private Resources text(String content) {
		Resources res = host_.activity_.getResources();
		// openRawResource ignores the id and serves content, so any id reads the given text.
		return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
			}
		};
	}
}
