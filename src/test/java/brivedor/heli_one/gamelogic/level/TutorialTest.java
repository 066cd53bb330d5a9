package brivedor.heli_one.gamelogic.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.tutorial.BalloonState;
import brivedor.heli_one.gamestate.tutorial.TutorialState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HumveeState;
import brivedor.heli_one.host.Host;
import brivedor.heli_one.renderer.RendererManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {
	private Host host_;
	private Sensor accel_, magn_;

	@After
	public void stop() {
		host_.stop();
	}

	private GameState gs() { return host_.simThread().getGameStateManager().getGameState(); }
	private TutorialState ts() { return (TutorialState) gs().currentLevelState_; }
	private HeliState heli() { return gs().heliStateCache_; }

	private void tilt(float gx, float gy, float gz) {
		ShadowSensorManager sm = shadowOf(host_.activity_.getSystemService(SensorManager.class));
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel_).setValues(new float[] {gx, gy, gz}).build());
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magn_).setValues(new float[] {0, 20, -40}).build());
	}

	private void tapRect(Rect r) { host_.tap(r.centerX(), r.centerY()); }

	/** Holds a touch on an on-screen control for a while, as a finger does. */
	private void press(Rect r, int ms) {
		host_.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		host_.run(ms);
		host_.touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}

	private void touchView(int id, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 5, 5, 0);
		host_.activity_.findViewById(id).dispatchTouchEvent(e);
		e.recycle();
		host_.idle();
	}

	/** Taps the game view where the world point (x, y) is shown. */
	private void flyTo(float x, float y) {
		RendererManager rm = (RendererManager) Host.field(host_.simThread(), "rendererManager_");
		Matrix fwd = new Matrix();
		synchronized (host_.holder()) { // the renderer shares the camera's matrix while drawing
			rm.getCamera().getInverseViewportTransform().invert(fwd);
		}
		float[] p = { x, y };
		fwd.mapPoints(p);
		host_.tap(p[0], p[1]);
	}

	private String tutorialText() { return host_.text(R.id.GameTutorialText); }

	private void waitText(int strId, int ms) {
		String s = host_.activity_.getString(strId);
		host_.waitFor(() -> tutorialText().contains(s), ms);
	}

	private void next(int nextStrId) {
		// the fire button sits where NEXT shows up, so a held fire touch may already have pressed it
		host_.waitFor(() -> gs().fireThreeTouched_ || gs().controlFireThreeType_ == GameState.ControlFireThreeType.TUTORIAL_NEXT
				&& !gs().controlFireThreeRect_.isEmpty(), 3000);
		if (!gs().fireThreeTouched_)
			tapRect(gs().controlFireThreeRect_);
		waitText(nextStrId, 6000);
	}


	private List<UnitStateBase> units(Class<?> c) {
		List<UnitStateBase> l = new ArrayList<>();
		for (UnitStateBase u : gs().getConstUnitList())
			if (c.isInstance(u)) l.add(u);
		return l;
	}

	@Test
	public void tutorialFromTheMenuToTheBoughtHumveeAndBack() {
		Sensor[] sensors = Host.addTiltSensors();
		accel_ = sensors[0];
		magn_ = sensors[1];
		host_ = Host.startToMenu();
		host_.click(R.id.ButtonTutorialBasics);
		host_.okTiltCalibration();
		tilt(0, 0, 9.8f);
		waitText(R.string.tutorial_1a, 6000);
		touchView(R.id.ZoomInButton, MotionEvent.ACTION_DOWN);
		host_.waitFor(() -> gs().cameraState_.zoomPercent_ > 400, 3000);
		touchView(R.id.ZoomInButton, MotionEvent.ACTION_UP);
		touchView(R.id.ZoomOutButton, MotionEvent.ACTION_DOWN);
		host_.waitFor(() -> gs().cameraState_.zoomPercent_ < 150, 5000);
		touchView(R.id.ZoomOutButton, MotionEvent.ACTION_UP);
		waitText(R.string.tutorial_1b, 2000);
		next(R.string.tutorial_2a);
		tilt(-4, 4, 8f);
		waitText(R.string.tutorial_2b, 5000);
		tilt(0, 0, 9.8f);
		next(R.string.tutorial_3a);
		int x0 = heli().getIntPosX();
		for (int i = 0; i < 10 && !ts().goodJobShown_; i++) {
			flyTo(x0 + 40, 40);
			host_.run(500);
		}
		waitText(R.string.tutorial_3b, 5000);
		next(R.string.tutorial_4a);
		host_.run(300);
		tapRect(gs().controlTurnByButtonRect_);
		host_.run(1000);
		flyTo(heli().getIntPosX() - 40, 40);
		waitText(R.string.tutorial_4b, 5000);
		next(R.string.tutorial_5a);
		for (int i = 0; i < 40 && !units(BalloonState.class).isEmpty(); i++) {
			UnitStateBase b = units(BalloonState.class).get(0);
			if (Math.abs(heli().getIntPosX() - b.getIntPosX()) > 12) flyTo(b.getIntPosX(), 70); else flyTo(b.getIntPosX(), b.getIntPosY());
			host_.run(500);
		}
		waitText(R.string.tutorial_5b, 5000);
		next(R.string.tutorial_6a);
		host_.run(300);
		host_.touch(MotionEvent.ACTION_DOWN, gs().controlFireOneRect_.centerX(), gs().controlFireOneRect_.centerY());
		waitText(R.string.tutorial_6b, 5000);
		host_.touch(MotionEvent.ACTION_UP, gs().controlFireOneRect_.centerX(), gs().controlFireOneRect_.centerY());
		next(R.string.tutorial_7a);
		for (int i = 0; i < 60 && !units(BalloonState.class).isEmpty(); i++) {
			UnitStateBase b = units(BalloonState.class).get(0);
			if (heli().getIntPosX() < b.getIntPosX() - 40) flyTo(b.getIntPosX() - 28, 65);
			else flyTo(b.getIntPosX() - 28, b.getIntPosY());
			host_.run(300);
			host_.touch(MotionEvent.ACTION_DOWN, gs().controlFireOneRect_.centerX(), gs().controlFireOneRect_.centerY());
			host_.run(500);
		}
		host_.touch(MotionEvent.ACTION_UP, 5, 5);
		waitText(R.string.tutorial_7b, 5000);
		next(R.string.tutorial_8a);
		host_.run(300);
		press(gs().controlFireOneRect_, 300);
		press(gs().controlFireTwoRect_, 200);
		waitText(R.string.tutorial_8b, 5000);
		host_.touch(MotionEvent.ACTION_UP, 5, 5);
		next(R.string.tutorial_9a);
		for (int i = 0; i < 60 && !units(HumveeState.class).isEmpty(); i++) {
			UnitStateBase b = units(HumveeState.class).get(0);
			if (Math.abs(heli().getIntPosX() - (b.getIntPosX() - 90)) > 12) flyTo(b.getIntPosX() - 90, 50);
			press(gs().controlFireOneRect_, 600);
			if (heli().radarInfo_.targetUnit_ != null) press(gs().controlFireTwoRect_, 200);
		}
		host_.touch(MotionEvent.ACTION_UP, 5, 5);
		waitText(R.string.tutorial_9b, 5000);
		next(R.string.tutorial_10a);
		for (int i = 0; i < 30 && heli().controlMode_ != HeliState.ControlMode.LANDED_ON_HELIPORT; i++) {
			flyTo(gs().heliporterStateCache_.getHeliLandingPosX(), gs().heliporterStateCache_.getHeliLandingPosY());
			host_.run(500);
		}
		waitText(R.string.tutorial_10b, 5000);
		next(R.string.tutorial_11a);
		touchView(R.id.ButtonBuyReinforce, MotionEvent.ACTION_DOWN);
		touchView(R.id.ButtonBuyReinforce, MotionEvent.ACTION_UP);
		host_.run(200);
		host_.click(R.id.BuyButtonHumveeGun);
		waitText(R.string.tutorial_11b, 3000);
		assertEquals(UnitStateBase.Race.ALLY, gs().getUnitWithName("humvee_100").getRace());
		host_.waitFor(() -> host_.text(R.id.RaceStatMoney).equals("0"), 1000);
		host_.waitFor(() -> host_.isShown(R.id.ButtonTutorialBasics), 15000);
		assertTrue(host_.isShown(R.id.ButtonCombatSim) && !host_.isShown(R.id.GameTutorialText));
	}
}
