/*
 * Plays the Start Game missions end to end through Host. Each test starts the app at the main
 * menu, opens a mission card and buys units with the buy panel buttons. It then polls the sim's
 * live GameState and the shown views until the expected money, unit or dialog appears. Some tests
 * write GameState fields directly (hit points, history wins) to force a loss, a victory or an
 * unlocked card. Every test assigns host_ itself, and the @After method stops it, so each test
 * begins with a fresh activity. A wait that never comes true fails with the texts shown on screen.
 */
package brivedor.heli_one.gamelogic.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.AllyCampState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.host.Host;

/** Start Game missions (AirAssist levels) and the buy panel, played from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirAssistTest {
	/**
	 * Card indexes in the Start Game mission list, counted from 0. Host.startMission and
	 * historyText both use the container's child at card + 1.
	 */
	private static final int PROTECT_CAMP = 0;
	private static final int ESCORT_CIVILIAN = 1;
	private static final int DESTROY_CAMP = 2;

	/**
	 * Each test assigns this first thing, and stop() relies on it.
	 */
	private Host host_;

	@After
	public void stop() {
		// Pauses, destroys the surface (which ends the sim thread) and destroys the activity, so
		// no sim thread runs on into the next test.
		host_.stop();
	}

	@Test
	public void startGameMissionIsPlayedUntilItIsLost() {
		host_ = Host.startToMenu();
		startMission(PROTECT_CAMP);
		GameState gameState = host_.gameState();

		// money shown, no heli yet: the heli panel opens at the heliporter
		assertEquals("3500", host_.text(R.id.RaceStatMoney));
		assertEquals("Protect Camp / Easy", host_.text(R.id.LevelInfoText));
		assertEquals(HeliState.UnitClass.INVALID, gameState.heliStateCache_.getUnitClass());
		// Right after the level starts, only the heli panel is offered; the humvee button stays
		// hidden until a heli exists.
		host_.waitFor(() -> host_.isShown(R.id.BuyButtonHeliAttackAdv), 3000);
		assertFalse(host_.isShown(R.id.BuyButtonHumveeGun));

		host_.click(R.id.BuyButtonHeliAttackAdv); // $3500
		// The sim applies the purchase on its own thread, so the test polls for the class change
		// instead of checking right after the click.
		host_.waitFor(() -> gameState.heliStateCache_.getUnitClass() == HeliState.UnitClass.AH1, 3000);
		HeliState heli = gameState.heliStateCache_;
		// The bought heli appears at the heliporter's landing spot, within 2 units either way.
		assertEquals(gameState.heliporterStateCache_.getHeliLandingPosX(), heli.getIntPosX(), 2);
		// 3500 - 3500 leaves 0, and the buy panel is closed afterwards.
		host_.waitFor(() -> host_.text(R.id.RaceStatMoney).equals("0"), 3000);
		assertFalse(host_.isShown(R.id.BuyButtonsLayout));

		// it flies
		int y = heli.getIntPosY();
		// Holding W for 1500 ms of host time is about 15 sim frames at Host.STEP_MSEC of 100.
		holdKey(KeyEvent.KEYCODE_W, 1500);
		// A larger Y means higher here, so a climb of more than 5 units is required.
		assertTrue("heli climbs", heli.getIntPosY() > y + 5);

		// the enemies come from the right on their timer
		host_.waitFor(() -> gameState.getTotalUnitSupply(UnitStateBase.Race.ENEMY) > 0, 5000);
		// Which enemy type arrives first is not fixed, so any of the three name prefixes passes.
		assertTrue(gameState.getFirstUnitWithNameStartingWith("enemyJeep_") != null
				|| gameState.getFirstUnitWithNameStartingWith("enemy_LAV_") != null
				|| gameState.getFirstUnitWithNameStartingWith("misstrk_") != null);

		// shot down with no money left for another heli: the mission is lost
		heli.hitPoint_ = 0;
		// Zero hit points let the sim's own damage handling destroy the heli. With 0 money no new
		// heli can be bought, so the level ends in the summary dialog.
		host_.waitFor(() -> Host.summaryDialog() != null, 5000);
		assertEquals("Mission failed", title(Host.summaryDialog()));

		// the loss is stored: Back to the menu, the card shows it
		Host.summaryDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host_.waitFor(() -> host_.isShown(R.id.ButtonStartGame), 3000);
		host_.click(R.id.ButtonStartGame);
		// Difficulty 0 is Easy, the difficulty named in the level info above.
		assertEquals("Won 0, Lost 1", historyText(PROTECT_CAMP, 0));
	}

	@Test
	public void buyPanelBuysReinforcementsWithTheMoney() {
		host_ = Host.startToMenu();
		startMission(PROTECT_CAMP);
		GameState gameState = host_.gameState();
		// The practice heli costs 1000, so 3500 becomes 2500.
		buyPracticeHeli(gameState); // money 2500

		openReinforcePanel();
		assertEquals("$500", host_.text(R.id.BuyPriceHumveeGun));
		assertFalse("no advanced units in this mission", host_.isShown(R.id.BuyButtonMobart));
		// 2500 - 500 leaves 2000.
		host_.click(R.id.BuyButtonHumveeGun);
		// The first bought gun humvee gets the suffix _0.
		host_.waitFor(() -> gameState.getFirstUnitWithNameStartingWith("humvee_gunShooter_0") != null, 3000);
		host_.waitFor(() -> host_.text(R.id.RaceStatMoney).equals("2000"), 3000);
		// Reinforcements enter at the left edge of the world, below x 50.
		assertTrue(gameState.getFirstUnitWithNameStartingWith("humvee_gunShooter_0").getIntPosX() < 50);

		// The panel closes after each purchase, so it is opened again.
		openReinforcePanel();
		host_.click(R.id.BuyButtonHeliAiAttackMissile);
		host_.waitFor(() -> gameState.getFirstUnitWithNameStartingWith("HeliAssist_0") != null, 3000);
		// The missile assist heli takes the remaining 2000, leaving 0.
		host_.waitFor(() -> host_.text(R.id.RaceStatMoney).equals("0"), 3000);
		HeliState assist = (HeliState) gameState.getFirstUnitWithNameStartingWith("HeliAssist_0");
		assertEquals(HeliState.UnitClass.AH64AI_MISSILE, assist.getUnitClass());
		// The assist is a separate ALLY unit; the player's heli stays in heliStateCache_.
		assertEquals(UnitStateBase.Race.ALLY, assist.getRace());
	}

	@Test
	public void destroyedHeliGoesBackToInvalidAndTheHeliPanelOffersWhatTheMoneyBuys() {
		host_ = Host.startToMenu();
		startMission(PROTECT_CAMP);
		GameState gameState = host_.gameState();
		buyPracticeHeli(gameState); // money 2500
		HeliState heli = gameState.heliStateCache_;
		// Lets the heli run about five frames before it is destroyed.
		host_.run(500);

		heli.hitPoint_ = 0; // shot down
		// The destroyed heli's state object is kept and reset to INVALID, so this same reference
		// is polled.
		host_.waitFor(() -> heli.getUnitClass() == HeliState.UnitClass.INVALID, 5000);
		host_.waitFor(() -> host_.isShown(R.id.BuyButtonHeliPractice), 3000);
		// Unlike the first test, 2500 is still left for another heli, so the level keeps running.
		assertEquals(LevelStateBase.LevelRunningState.RUNNING, gameState.currentLevelState_.levelRunningState_);
		assertTrue(host_.isShown(R.id.BuyButtonHeliAttack));
		assertEquals("$3500", host_.text(R.id.BuyPriceHeliAttackAdv));

		// the AH-1 is greyed out now (it was not at the start): touching it buys nothing
		host_.click(R.id.BuyButtonHeliAttackAdv);
		host_.run(500);
		assertEquals(HeliState.UnitClass.INVALID, heli.getUnitClass());
		assertEquals("2500", host_.text(R.id.RaceStatMoney));

		// The practice heli costs 1000, so 2500 becomes 1500.
		host_.click(R.id.BuyButtonHeliPractice);
		host_.waitFor(() -> heli.getUnitClass() == HeliState.UnitClass.UH72, 3000);
		host_.waitFor(() -> host_.text(R.id.RaceStatMoney).equals("1500"), 3000);
		assertEquals(gameState.heliporterStateCache_.getHeliLandingPosX(), heli.getIntPosX(), 2);
		// The new heli has its hit points back and stands on the landing spot.
		assertTrue(heli.hitPoint_ > 0);
	}

	@Test
	public void supplyLimitStopsTheReinforcements() {
		host_ = Host.startToMenu();
		startMission(PROTECT_CAMP, () -> {
			// while the tilt dialog holds the sim: ally camps up to a supply of 98
			GameState gameState = host_.gameState();
			// Seventeen camps placed at x 120, 130 and so on up to 280.
			for (int i = 0; i < 17; ++i)
				gameState.addUnit(new AllyCampState(120 + 10 * i, 0, 1000));
		});
		GameState gameState = host_.gameState();
		buyPracticeHeli(gameState); // supply 98 + 3
		// The practice heli adds 3, which puts the total 1 over the limit of 100.
		assertEquals(101, gameState.getTotalUnitSupply(UnitStateBase.Race.ALLY));

		openReinforcePanel();
		assertTrue(host_.isShown(R.id.BuyMsgSupplyLimit));
		assertTrue(host_.text(R.id.BuyMsgSupplyLimit).endsWith(" (100)"));
		// Over the limit the click buys nothing, so no humvee_ unit appears and the money stays at
		// 2500.
		host_.click(R.id.BuyButtonHumveeGun);
		host_.run(500);
		assertNull(gameState.getFirstUnitWithNameStartingWith("humvee_"));
		assertEquals("2500", host_.text(R.id.RaceStatMoney));
	}

	@Test
	public void destroyCampOffersAdvancedUnitsAndItsVictoryIsStored() {
		host_ = Host.startToMenu();
		// a player who has won the escort mission on Easy: the destroy camp card is open
		host_.simThread().getGameStateManager().getHistoryInfo(R.id.ButtonStartGame, ESCORT_CIVILIAN, 0).numWins_ = 1;
		startMission(DESTROY_CAMP);
		GameState gameState = host_.gameState();
		// This mission starts with 4000 rather than 3500.
		assertEquals("4000", host_.text(R.id.RaceStatMoney));
		buyPracticeHeli(gameState); // money 3000

		openReinforcePanel();
		// The rocket humvee and the mobile artillery are offered here, unlike in Protect Camp.
		assertTrue(host_.isShown(R.id.BuyButtonHumveeRocket));
		// 3000 - 2500 leaves 500.
		host_.click(R.id.BuyButtonMobart); // $2500
		host_.waitFor(() -> gameState.getFirstUnitWithNameStartingWith("mobart_0") != null, 3000);
		host_.waitFor(() -> host_.text(R.id.RaceStatMoney).equals("500"), 3000);
		assertTrue(gameState.getFirstUnitWithNameStartingWith("mobart_0").getIntPosX() < 50);

		gameState.getUnitWithName("enemy_camp").hitPoint_ = 0; // destroyed
		// Destroying the enemy camp ends the mission in victory; the wait is longer than for a
		// loss.
		host_.waitFor(() -> Host.summaryDialog() != null, 8000);
		assertEquals("Victory", title(Host.summaryDialog()));
		TextView lordCaption = Host.summaryDialog().findViewById(R.id.dialogSummaryLordCaption);
		assertEquals(host_.activity_.getString(R.string.lord_cap_1), lordCaption.getText().toString());

		// OK goes back to the mission list, which shows the stored win
		Host.summaryDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK reopens the mission list dialog rather than the main menu, so the history can be read
		// without clicking Start Game again.
		host_.waitFor(() -> LevelConfigMenu.dialog_.isShowing(), 3000);
		assertEquals("Won 1, Lost 0", historyText(DESTROY_CAMP, 0));
	}

	// ---------------------------------------------------------------------------------------
	// helpers

	private void startMission(int card) {
		// Starts the mission with nothing to do while the sim is held.
		startMission(card, () -> { });
	}

	/** Starts a mission card; whileHeld runs while the tilt calibration dialog holds the sim. */
	private void startMission(int card, Runnable whileHeld) {
		host_.startMission(R.id.ButtonStartGame, card);
		// the first frame with tilt on asks for the tilt calibration; the player says OK
		host_.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		// Runs 300 ms with the dialog up, so the level has started and is waiting when whileHeld
		// changes its state.
		host_.run(300);
		whileHeld.run();
		host_.okTiltCalibration();
		host_.controller_.windowFocusChanged(true); // the dialog has gone
		// The money stat shows once the level's status bar is up after the dialog.
		host_.waitFor(() -> host_.isShown(R.id.RaceStatMoney), 3000);
	}

	/**
	 * Leaves money lowered by 1000, a UH72 as the player's heli, and the reinforce button shown
	 * for openReinforcePanel.
	 */
	private void buyPracticeHeli(GameState gameState) {
		host_.waitFor(() -> host_.isShown(R.id.BuyButtonHeliPractice), 3000);
		host_.click(R.id.BuyButtonHeliPractice);
		host_.waitFor(() -> gameState.heliStateCache_.getUnitClass() == HeliState.UnitClass.UH72, 3000);
		host_.waitFor(() -> host_.isShown(R.id.ButtonBuyReinforce), 3000);
	}

	private void openReinforcePanel() {
		// The panel from a previous purchase must be closed before the button is touched again.
		host_.waitFor(() -> !host_.isShown(R.id.BuyButtonsLayout), 3000);
		View button = host_.activity_.findViewById(R.id.ButtonBuyReinforce);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10, 10) in the button's own coordinates; the panel is expected
		// to show after it without an up event.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
		button.dispatchTouchEvent(down);
		down.recycle();
		host_.idle();
		host_.waitFor(() -> host_.isShown(R.id.BuyButtonHumveeGun), 3000);
	}

	/**
	 * Key down, host time advanced by msec so the sim sees the key held, then key up.
	 */
	private void holdKey(int keyCode, int msec) {
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		host_.run(msec);
		host_.activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		host_.idle();
	}

	private static String title(AlertDialog dialog) {
		// Reads the title the dialog was given, through Robolectric's shadow of it.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	private String historyText(int card, int difficulty) {
		LinearLayout cards = LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigContainerLinear);
		// The history text of a difficulty is found by adding the difficulty to a fixed view id
		// inside the card.
		return ((TextView) cards.getChildAt(card + 1).findViewById(2131296296 + difficulty)).getText().toString();
	}
}
