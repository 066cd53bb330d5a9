/*
 * Checks the in-game zoom controls against the camera state, then checks that a tap made while
 * zoomed in lands on the world point drawn under it. Both tests start the first Combat Sim mission
 * and answer the tilt calibration before acting. Touches go straight to a view as single
 * MotionEvents, and the host idles after each so the posted work runs.
 */
package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.CameraState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.host.Host;
import brivedor.heli_one.renderer.RendererManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomTest {
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	/**
	 * Builds a one-pointer event at x, halfway down the view, with down time and event time both
	 * set to now; it is recycled after dispatch because obtain takes it from a pool.
	 */
	private void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		host_.idle();
	}

	@Test
	public void zoomButtonsAndSeekBarZoomTheCamera() {
		host_ = Host.startToMenu();
		host_.startMission(R.id.ButtonCombatSim, 0);
		host_.okTiltCalibration();
		CameraState camera = host_.gameState().cameraState_;
		View zoomIn = host_.activity_.findViewById(R.id.ZoomInButton);
		View zoomOut = host_.activity_.findViewById(R.id.ZoomOutButton);
		int start = camera.zoomPercent_;

		// A held button keeps zooming, so the test waits for a rise of more than 20 percent rather
		// than for a fixed value.
		touch(zoomIn, MotionEvent.ACTION_DOWN, 1);
		host_.waitFor(() -> camera.zoomPercent_ > start + 20, 3000);
		touch(zoomIn, MotionEvent.ACTION_UP, 1);
		host_.run(300);
		// This reading must still match 500 ms later, which shows the zoom repeat ended with
		// ACTION_UP.
		int zoomedIn = camera.zoomPercent_;
		host_.run(500);
		assertEquals("zooming stops on release", zoomedIn, camera.zoomPercent_);
		touch(zoomOut, MotionEvent.ACTION_DOWN, 1);
		host_.waitFor(() -> camera.zoomPercent_ < zoomedIn - 40, 3000);
		touch(zoomOut, MotionEvent.ACTION_UP, 1);

		View seekBar = host_.activity_.findViewById(R.id.ZoomSeekBar);
		// A press and release two pixels from the seek bar's right end sets it near its maximum,
		// which must zoom further in than the buttons did.
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 2);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() - 2);
		host_.run(300);
		assertTrue("seek bar end: " + camera.zoomPercent_, camera.zoomPercent_ > zoomedIn);
	}

	@Test
	public void aTapWhileZoomedInOnAHighHeliFliesItToThePointShown() {
		host_ = Host.startToMenu();
		host_.startMission(R.id.ButtonCombatSim, 0);
		host_.okTiltCalibration();
		HeliState heli = host_.gameState().heliStateCache_;
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
		host_.waitFor(() -> heli.getFloatPosY() > 60, 5000);
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
		// zoomed in far, the camera follows the heli up
		View zoomIn = host_.activity_.findViewById(R.id.ZoomInButton);
		touch(zoomIn, MotionEvent.ACTION_DOWN, 1);
		host_.waitFor(() -> host_.gameState().cameraState_.posY_ > 10, 5000);
		touch(zoomIn, MotionEvent.ACTION_UP, 1);

		// The aim point is 20 world units right of the heli and 3 below it; mapPoints overwrites
		// the array with screen pixels, and the asserts allow 2 units of error.
		float aimX = heli.getFloatPosX() + 20, aimY = heli.getFloatPosY() - 3;
		float[] point = { aimX, aimY };
		synchronized (host_.holder()) { // the renderer draws with the camera's matrix under this lock
			((RendererManager) Host.field(host_.simThread(), "rendererManager_")).getCamera()
					.getViewportTransform(0, 0).mapPoints(point);
		}
		host_.tap(point[0], point[1]);
		assertEquals(aimX, heli.moveLinearToInfo_.posX_, 2);
		assertEquals(aimY, heli.moveLinearToInfo_.posY_, 2);
	}
}
