package brivedor.heli_one.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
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
	private Sensor accl_;
	private Sensor magn_;

	@After
	public void stop() {
		host_.stop();
	}

	/** Combat Sim → first card (Hunt) → Start; the tilt calibration dialog of the first frame is OK'd. */
	private HeliState startHunt() {
		host_ = Host.startToMenu();
		// host capability: the window gets focus once shown, and the game view takes it
		host_.controller_.windowFocusChanged(true);
		host_.click(R.id.ButtonCombatSim);
		host_.waitFor(() -> LevelConfigMenu.dialog_ != null && LevelConfigMenu.dialog_.isShowing(), 5000);
		LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigStartButton).performClick();
		host_.idle();
		host_.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host_.idle();
		host_.waitFor(() -> simThread().getSimThreadState() == SimThread.SimThreadState.RUNNING, 3000);
		return gameState().heliStateCache_;
	}

	private SimThread simThread() {
		try {
			java.lang.reflect.Field field = GameView.class.getDeclaredField("simThread_");
			field.setAccessible(true);
			return (SimThread) field.get(host_.gameView_);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Camera camera() {
		try {
			java.lang.reflect.Field field = SimThread.class.getDeclaredField("rendererManager_");
			field.setAccessible(true);
			return ((RendererManager) field.get(simThread())).getCamera();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private GameState gameState() {
		return simThread().getGameStateManager().getGameState();
	}

	/** The first enemy unit, read while the sim thread may change the list. */
	private UnitStateBase enemy() {
		while (true) {
			try {
				for (UnitStateBase unit : new java.util.ArrayList<>(gameState().getConstUnitList()))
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
		int rockets = heli.ammoRocket_;
		keyDown(KeyEvent.KEYCODE_M);
		host_.waitFor(() -> heli.ammoRocket_ == rockets - 1, 3000);
		assertTrue(gameState().currentLevelState_.numBulletsFired_ > 2);
		assertEquals(1, gameState().currentLevelState_.numMissilesFired_);
	}

	@Test
	public void touchesFlyTheHeliThereAndItsGunAndMissilesHitTheEnemy() {
		HeliState heli = startHunt();
		GameState gameState = gameState();
		host_.waitFor(() -> enemy() != null, 5000);
		UnitStateBase enemy = enemy();
		int enemyHp = enemy.hitPoint_;

		// a tap on the screen point a little ahead of the heli at the enemy's height: the heli
		// flies there, facing the enemy
		float[] point = { heli.getFloatPosX() + 40, enemy.getFloatPosY() };
		Matrix worldToScreen = new Matrix();
		camera().getInverseViewportTransform().invert(worldToScreen);
		worldToScreen.mapPoints(point);
		host_.tap(point[0], point[1]);
		assertTrue(heli.moveLinearToInfo_.isValid_);
		assertEquals(enemy.getFloatPosY(), heli.moveLinearToInfo_.posY_, 2);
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
}
