package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.HeliBrainActor;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.host.Host;
import brivedor.heli_one.renderer.Camera;
import brivedor.heli_one.renderer.RendererManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlyTest {
	private Host host_;
	private Sensor[] sensors_;

	@After
	public void stop() {
		host_.stop();
	}

	/** Combat Sim → first card (Hunt) → Start; the tilt calibration dialog of the first frame is OK'd. */
	private HeliState startHunt() {
		host_ = Host.startToMenu();
		host_.startMission(R.id.ButtonCombatSim, 0);
		// the tests of this class share the program's statics: the centre stays once taken
		if (Float.isNaN(Config.getSingleton().getOptionsItemFloat("control_tilt_center_value")))
			host_.okTiltCalibration();
		host_.waitFor(() -> host_.simThread().getSimThreadState() == SimThread.SimThreadState.RUNNING, 3000);
		return host_.gameState().heliStateCache_;
	}

	private Camera camera() {
		return ((RendererManager) Host.field(host_.simThread(), "rendererManager_")).getCamera();
	}

	/** The first enemy unit, read while the sim thread may change the list. */
	private UnitStateBase enemy() {
		while (true) {
			try {
				for (UnitStateBase unit : new java.util.ArrayList<>(host_.gameState().getConstUnitList()))
					if (unit.getRace() == UnitStateBase.Race.ENEMY)
						return unit;
				return null;
			} catch (java.util.ConcurrentModificationException e) {
				// read again
			}
		}
	}

	private void keyDown(int keyCode) {
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		host_.idle();
	}

	private void keyUp(int keyCode) {
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		host_.idle();
	}

	@Test
	public void keysMoveTurnAndFireTheHeli() {
		HeliState heli = startHunt();
		assertEquals(0f, heli.getFloatPosY(), 0.01f);

		keyDown(KeyEvent.KEYCODE_W);
		host_.waitFor(() -> heli.getFloatPosY() > 20, 3000);
		keyUp(KeyEvent.KEYCODE_W);
		float x = heli.getFloatPosX();
		keyDown(KeyEvent.KEYCODE_D);
		host_.waitFor(() -> heli.getFloatPosX() > x + 10, 3000);
		keyUp(KeyEvent.KEYCODE_D);
		keyDown(KeyEvent.KEYCODE_A);
		host_.waitFor(() -> heli.turnedAround_, 3000);
		keyUp(KeyEvent.KEYCODE_A);

		int bullets = heli.ammoBullet_;
		keyDown(KeyEvent.KEYCODE_SPACE);
		host_.waitFor(() -> heli.ammoBullet_ < bullets - 2, 3000);
		keyUp(KeyEvent.KEYCODE_SPACE);
		host_.run(100);
		int bulletsLeft = heli.ammoBullet_;
		host_.run(1000);
		assertEquals("the gun stops with the space key", bulletsLeft, heli.ammoBullet_);
		int rockets = heli.ammoRocket_;
		keyDown(KeyEvent.KEYCODE_M);
		host_.waitFor(() -> heli.ammoRocket_ == rockets - 1, 3000);
		assertTrue(host_.gameState().currentLevelState_.numBulletsFired_ > 2);
		assertEquals(1, host_.gameState().currentLevelState_.numMissilesFired_);
	}

	@Test
	public void touchesFlyTheHeliThereAndItsGunAndMissilesHitTheEnemy() {
		HeliState heli = startHunt();
		GameState gameState = host_.gameState();
		host_.waitFor(() -> enemy() != null, 5000);
		UnitStateBase enemy = enemy();
		int enemyHp = enemy.hitPoint_;

		// a tap on the screen point a little ahead of the heli at the enemy's height: the heli
		// flies there, facing the enemy
		float aimY = enemy.getFloatPosY();
		float[] point = { heli.getFloatPosX() + 40, aimY };
		Matrix screenToWorld = camera().getInverseViewportTransform();
		camera().getViewportTransformBitmap(0, 0, 1, 1); // as the sim thread's drawing does meanwhile
		Matrix worldToScreen = new Matrix();
		screenToWorld.invert(worldToScreen);
		worldToScreen.mapPoints(point);
		host_.tap(point[0], point[1]);
		assertTrue(heli.moveLinearToInfo_.isValid_);
		assertEquals(aimY, heli.moveLinearToInfo_.posY_, 2);
		host_.waitFor(() -> Math.abs(heli.getFloatPosY() - enemy.getFloatPosY()) < 3, 5000);

		Rect fireOne = gameState.controlFireOneRect_;
		int bullets = heli.ammoBullet_;
		host_.touch(MotionEvent.ACTION_DOWN, fireOne.centerX(), fireOne.centerY());
		host_.waitFor(() -> heli.ammoBullet_ < bullets - 2, 3000);
		host_.touch(MotionEvent.ACTION_UP, fireOne.centerX(), fireOne.centerY());
		Rect fireTwo = gameState.controlFireTwoRect_;
		int rockets = heli.ammoRocket_;
		host_.touch(MotionEvent.ACTION_DOWN, fireTwo.centerX(), fireTwo.centerY());
		host_.waitFor(() -> heli.ammoRocket_ == rockets - 1, 3000);
		host_.touch(MotionEvent.ACTION_UP, fireTwo.centerX(), fireTwo.centerY());
		host_.waitFor(() -> enemy.hitPoint_ < enemyHp && !gameState.xplosionStates_.xplosions_.isEmpty(), 8000);
	}

	@Test
	public void tiltFliesTheHeliUpForwardAndTurnsIt() {
		sensors_ = Host.addTiltSensors(); // before the activity registers for them
		HeliState heli = startHunt();
		host_.tilt(sensors_, 0, 0); // the first reading after OK is the centre, if not taken before
		assertEquals(SensorOriEventListener.State.CENTERED, MainActivityBase.sensorOriEventListener_.state_);

		host_.tilt(sensors_, 0.3, 0); // top away: up
		host_.waitFor(() -> heli.getFloatPosY() > 20, 3000);
		float x = heli.getFloatPosX();
		host_.tilt(sensors_, 0, 0.3); // right side down: forward
		host_.waitFor(() -> heli.getFloatPosX() > x + 10, 3000);
		host_.tilt(sensors_, 0, 0); // level again: the move ends
		host_.waitFor(() -> ((HeliBrainActor) heli.getBrain()).getMoveHorzCommand() == HeliBrainActor.CommandMove.MOVE_NONE, 1000);
		host_.tilt(sensors_, 0, -0.3); // left side down, strong: the heli turns
		host_.waitFor(() -> heli.turnedAround_, 3000);
	}
}
