package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.CameraState;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomTest {
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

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

		touch(zoomIn, MotionEvent.ACTION_DOWN, 1);
		host_.waitFor(() -> camera.zoomPercent_ > start + 20, 3000);
		touch(zoomIn, MotionEvent.ACTION_UP, 1);
		host_.run(300);
		int zoomedIn = camera.zoomPercent_;
		host_.run(500);
		assertEquals("zooming stops on release", zoomedIn, camera.zoomPercent_);
		touch(zoomOut, MotionEvent.ACTION_DOWN, 1);
		host_.waitFor(() -> camera.zoomPercent_ < zoomedIn - 40, 3000);
		touch(zoomOut, MotionEvent.ACTION_UP, 1);

		View seekBar = host_.activity_.findViewById(R.id.ZoomSeekBar);
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 2);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() - 2);
		host_.run(300);
		assertTrue("seek bar end: " + camera.zoomPercent_, camera.zoomPercent_ > zoomedIn);
	}
}
