/*
 * Plays the basics tutorial from the main menu to its end, one lesson at a time. For each lesson
 * it waits for the lesson's first text and does what the lesson asks: zoom, tilt, move, turn,
 * shoot balloons, fire both weapons, destroy the humvee, land and buy a humvee. It then waits for
 * the lesson's second text and presses NEXT. Input reaches the game as tilt sensor readings,
 * touches on the game view and touches on on-screen views. Control rectangles are read from
 * GameState at each use, and loops that chase targets are bounded by counts, so a miss ends in a
 * waitFor failure.
 */
package brivedor.heli_one.gamelogic.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.tutorial.BalloonState;
import brivedor.heli_one.gamestate.tutorial.TutorialState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HumveeState;
import brivedor.heli_one.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {
	private Host host_;

	@After
	public void stop() {
		host_.stop();
	}

	/**
	 * The cast holds only while the tutorial level is the current level.
	 */
	private TutorialState ts() { return (TutorialState) host_.gameState().currentLevelState_; }
	private HeliState heli() { return host_.gameState().heliStateCache_; }

	/**
	 * Taps the centre of a rectangle given in game view coordinates.
	 */
	private void tapRect(Rect r) { host_.tap(r.centerX(), r.centerY()); }

	/** Holds a touch on an on-screen control for a while, as a finger does. */
	private void press(Rect r, int ms) {
		host_.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		host_.run(ms);
		host_.touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}

	/**
	 * Touches at (5, 5) in the given view's own coordinates, not through the game view.
	 */
	private void touchView(int id, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 5, 5, 0);
		host_.activity_.findViewById(id).dispatchTouchEvent(e);
		e.recycle();
		host_.idle();
	}

	private String tutorialText() { return host_.text(R.id.GameTutorialText); }

	/**
	 * The string is looked up from resources and must appear as a substring of the shown tutorial
	 * text.
	 */
	private void waitText(int strId, int ms) {
		String s = host_.activity_.getString(strId);
		host_.waitFor(() -> tutorialText().contains(s), ms);
	}

	private void next(int nextStrId) {
		// the fire button sits where NEXT shows up, so a held fire touch may already have pressed it
		host_.waitFor(() -> host_.gameState().fireThreeTouched_ || host_.gameState().controlFireThreeType_ == GameState.ControlFireThreeType.TUTORIAL_NEXT
				&& !host_.gameState().controlFireThreeRect_.isEmpty(), 3000);
		if (!host_.gameState().fireThreeTouched_)
			tapRect(host_.gameState().controlFireThreeRect_);
		waitText(nextStrId, 6000);
	}


	/**
	 * isInstance matches subclasses of c as well.
	 */
	private List<UnitStateBase> units(Class<?> c) {
		List<UnitStateBase> l = new ArrayList<>();
		for (UnitStateBase u : host_.gameState().getConstUnitList())
			if (c.isInstance(u)) l.add(u);
		return l;
	}

	@Test
	public void tutorialFromTheMenuToTheBoughtHumveeAndBack() {
		// The sensors must exist before the activity starts and registers for them.
		Sensor[] sensors = Host.addTiltSensors();
		host_ = Host.startToMenu();
		host_.click(R.id.ButtonTutorialBasics);
		host_.okTiltCalibration();
		// Pitch and roll of 0 is the phone held level.
		host_.tilt(sensors, 0, 0);
		waitText(R.string.tutorial_1a, 6000);
		touchView(R.id.ZoomInButton, MotionEvent.ACTION_DOWN);
		// The zoom button is held until zoom passes 400 percent, then the zoom-out button until it
		// drops below 150.
		host_.waitFor(() -> host_.gameState().cameraState_.zoomPercent_ > 400, 3000);
		touchView(R.id.ZoomInButton, MotionEvent.ACTION_UP);
		touchView(R.id.ZoomOutButton, MotionEvent.ACTION_DOWN);
		host_.waitFor(() -> host_.gameState().cameraState_.zoomPercent_ < 150, 5000);
		touchView(R.id.ZoomOutButton, MotionEvent.ACTION_UP);
		waitText(R.string.tutorial_1b, 2000);
		next(R.string.tutorial_2a);
		// A tilt of about 26 degrees of pitch and 24 of roll, then back to level.
		host_.tilt(sensors, 0.46, 0.42);
		waitText(R.string.tutorial_2b, 5000);
		host_.tilt(sensors, 0, 0);
		next(R.string.tutorial_3a);
		int x0 = heli().getIntPosX();
		// Taps up to 10 times at 40 units right of the start, stopping once the good job message
		// has been shown.
		for (int i = 0; i < 10 && !ts().goodJobShown_; i++) {
			host_.tapWorld(x0 + 40, 40);
			host_.run(500);
		}
		waitText(R.string.tutorial_3b, 5000);
		next(R.string.tutorial_4a);
		host_.run(300);
		tapRect(host_.gameState().controlTurnByButtonRect_);
		host_.run(1000);
		host_.tapWorld(heli().getIntPosX() - 40, 40);
		waitText(R.string.tutorial_4b, 5000);
		next(R.string.tutorial_5a);
		for (int i = 0; i < 40 && !units(BalloonState.class).isEmpty(); i++) {
			UnitStateBase b = units(BalloonState.class).get(0);
			// Farther than 12 units from the balloon, the heli flies over at height 70 first;
			// otherwise it taps the balloon's own point.
			if (Math.abs(heli().getIntPosX() - b.getIntPosX()) > 12) host_.tapWorld(b.getIntPosX(), 70); else host_.tapWorld(b.getIntPosX(), b.getIntPosY());
			host_.run(500);
		}
		waitText(R.string.tutorial_5b, 5000);
		next(R.string.tutorial_6a);
		host_.run(300);
		// The fire touch is held until lesson 6's second text shows, and released only after that.
		host_.touch(MotionEvent.ACTION_DOWN, host_.gameState().controlFireOneRect_.centerX(), host_.gameState().controlFireOneRect_.centerY());
		waitText(R.string.tutorial_6b, 5000);
		host_.touch(MotionEvent.ACTION_UP, host_.gameState().controlFireOneRect_.centerX(), host_.gameState().controlFireOneRect_.centerY());
		next(R.string.tutorial_7a);
		for (int i = 0; i < 60 && !units(BalloonState.class).isEmpty(); i++) {
			UnitStateBase b = units(BalloonState.class).get(0);
			// Approaches a point 28 units left of the balloon and holds fire each round, for up to
			// 60 rounds.
			if (heli().getIntPosX() < b.getIntPosX() - 40) host_.tapWorld(b.getIntPosX() - 28, 65);
			else host_.tapWorld(b.getIntPosX() - 28, b.getIntPosY());
			host_.run(300);
			host_.touch(MotionEvent.ACTION_DOWN, host_.gameState().controlFireOneRect_.centerX(), host_.gameState().controlFireOneRect_.centerY());
			host_.run(500);
		}
		host_.touch(MotionEvent.ACTION_UP, 5, 5);
		waitText(R.string.tutorial_7b, 5000);
		next(R.string.tutorial_8a);
		host_.run(300);
		// The first weapon is held for 300 ms, then the second for 200 ms.
		press(host_.gameState().controlFireOneRect_, 300);
		press(host_.gameState().controlFireTwoRect_, 200);
		waitText(R.string.tutorial_8b, 5000);
		host_.touch(MotionEvent.ACTION_UP, 5, 5);
		next(R.string.tutorial_9a);
		for (int i = 0; i < 60 && !units(HumveeState.class).isEmpty(); i++) {
			UnitStateBase b = units(HumveeState.class).get(0);
			// Keeps 90 units left of the humvee at height 50. The second weapon fires only while
			// the radar holds a target.
			if (Math.abs(heli().getIntPosX() - (b.getIntPosX() - 90)) > 12) host_.tapWorld(b.getIntPosX() - 90, 50);
			press(host_.gameState().controlFireOneRect_, 600);
			if (heli().radarInfo_.targetUnit_ != null) press(host_.gameState().controlFireTwoRect_, 200);
		}
		host_.touch(MotionEvent.ACTION_UP, 5, 5);
		waitText(R.string.tutorial_9b, 5000);
		next(R.string.tutorial_10a);
		// Taps the landing spot for up to 30 rounds until the heli reports landing on the
		// heliport.
		for (int i = 0; i < 30 && heli().controlMode_ != HeliState.ControlMode.LANDED_ON_HELIPORT; i++) {
			host_.tapWorld(host_.gameState().heliporterStateCache_.getHeliLandingPosX(), host_.gameState().heliporterStateCache_.getHeliLandingPosY());
			host_.run(500);
		}
		waitText(R.string.tutorial_10b, 5000);
		next(R.string.tutorial_11a);
		// Down and up on the reinforce button open the buy panel here.
		touchView(R.id.ButtonBuyReinforce, MotionEvent.ACTION_DOWN);
		touchView(R.id.ButtonBuyReinforce, MotionEvent.ACTION_UP);
		host_.run(200);
		host_.click(R.id.BuyButtonHumveeGun);
		waitText(R.string.tutorial_11b, 3000);
		// The tutorial's bought humvee is named humvee_100 and fights on the ALLY side.
		assertEquals(UnitStateBase.Race.ALLY, host_.gameState().getUnitWithName("humvee_100").getRace());
		host_.waitFor(() -> host_.text(R.id.RaceStatMoney).equals("0"), 1000);
		// After its last lesson the tutorial returns to the main menu on its own, within 15 s.
		host_.waitFor(() -> host_.isShown(R.id.ButtonTutorialBasics), 15000);
		assertTrue(host_.isShown(R.id.ButtonCombatSim) && !host_.isShown(R.id.GameTutorialText));
	}
}
