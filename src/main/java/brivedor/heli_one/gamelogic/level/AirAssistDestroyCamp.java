/*
 * Runs a mission that is won when no enemy camp is left and lost when no ally camp is left. init
 * picks a world width and unit difficulties per difficulty, and for a new game places the ally
 * camp near the left edge and the enemy camp near the right before adding the player heli and
 * starting money. onFrameUpdate updates the base level and checks both camps every 500 ms while
 * the level runs. On each frame it also advances a forward-only progress message, stored in
 * enemyCampHitMessage_, as the enemy camp's hit points fall.
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.AirAssistStateDestroyCamp;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.EnemyCampState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;

public class AirAssistDestroyCamp extends AirAssistTactics {
	public static final int INITIAL_MONEY_ALLY = 4000;
	private static final int BASE_X_MARGIN = 20;

	private static enum ElapsedTimes {
		CHECK_ENEMY_CAMP_AND_VICTORY
	}
	
	AirAssistTactics.Tactics tactics_;
	
	public AirAssistDestroyCamp(GameStateManager gameStateManager, GameViewWidgetWrapper gameViewWidgetWrapper) {
		super(gameStateManager, gameViewWidgetWrapper);
	}

	@Override
	public void init(boolean createNewGameState, int levelDifficulty) {
		if (createNewGameState) {
			// One frame timer slot, used to throttle the camp check; no clock timers are needed,
			// hence 0.
			AirAssistStateDestroyCamp airAssistState = new AirAssistStateDestroyCamp(ElapsedTimes.values().length, 0);
			this.levelState_ = airAssistState;
		}

		int worldSizeX;
		LevelConfigMenu.LevelDifficulty groundEnemyUnitsDifficulty;
		LevelConfigMenu.LevelDifficulty airEnemyUnitsDifficulty;
		LevelConfigMenu.LevelDifficulty allyGroundUnitsDifficulty;
		// World width grows with difficulty, from 600 on EASY to 900 on INSANE; every case picks
		// TIMER_BASED_RANDOM_UNIT and sets all three unit difficulties to the chosen level.
		switch (LevelConfigMenu.LevelDifficulty.values()[levelDifficulty]) {
			case INSANE:
				this.tactics_ = AirAssistTactics.Tactics.TIMER_BASED_RANDOM_UNIT;
				worldSizeX = 900;
				groundEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.INSANE;
				airEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.INSANE;
				allyGroundUnitsDifficulty = LevelConfigMenu.LevelDifficulty.INSANE;
				break;
			case HARD:
				this.tactics_ = AirAssistTactics.Tactics.TIMER_BASED_RANDOM_UNIT;
				worldSizeX = 800;
				groundEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.HARD;
				airEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.HARD;
				allyGroundUnitsDifficulty = LevelConfigMenu.LevelDifficulty.HARD;
				break;
			case MEDIUM:
				this.tactics_ = AirAssistTactics.Tactics.TIMER_BASED_RANDOM_UNIT;
				worldSizeX = 700;
				groundEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.MEDIUM;
				airEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.MEDIUM;
				allyGroundUnitsDifficulty = LevelConfigMenu.LevelDifficulty.MEDIUM;
				break;
			case EASY:
				this.tactics_ = AirAssistTactics.Tactics.TIMER_BASED_RANDOM_UNIT;
				worldSizeX = 600;
				groundEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.EASY;
				airEnemyUnitsDifficulty = LevelConfigMenu.LevelDifficulty.EASY;
				allyGroundUnitsDifficulty = LevelConfigMenu.LevelDifficulty.EASY;
				break;
			default:
				throw new RuntimeException();
		}

		super.init(createNewGameState, levelDifficulty, worldSizeX, GameLevelBase.SHOW_LORD_TYPE.EVERYONE_WHO,
				this.tactics_, groundEnemyUnitsDifficulty, this.tactics_, airEnemyUnitsDifficulty, allyGroundUnitsDifficulty);

		if (createNewGameState) {
			GameState gameState = this.gameStateManager_.getGameState();
	
			// create ally/enemy camps
			this.createAllyCamp(BASE_X_MARGIN, 1000);
			// Camps sit BASE_X_MARGIN in from each edge, e.g. x 20 and x 880 on INSANE.
			this.createEnemyCamp(worldSizeX  - BASE_X_MARGIN, 5000);
	
			// create the initial HELI
			this.createInitialHeli(HeliState.UnitClass.INVALID);
			
			this.createHeliporter(true, false, 10.0f, 30);
		
			// change the fire controls
			gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
			gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
			
			// set ally initial money
			gameState.setInitialMoney(UnitStateBase.Race.ALLY, INITIAL_MONEY_ALLY);
		}

		// Set outside the new-game block, so a resumed level gets it too.
		this.levelState_.allowAdvancedReinforce_ = true;
	}

	@Override
	public String getShortDescription() {
		// difficulty label strings follow each other starting at this resource id
		return this.gameStateManager_.resources_.getString(R.string.mission_assist_destroy_camp_start_button) + " / " +
				this.gameStateManager_.resources_.getString(2131165283 + this.levelDifficulty_.ordinal());
	}
	
	@Override
	public void onFrameUpdate(int frameElapsedTimeMsec) {
		GameState gameState = this.gameStateManager_.getGameState();

		// update the base
		super.onFrameUpdate(frameElapsedTimeMsec);

		AirAssistStateDestroyCamp airAssistState = (AirAssistStateDestroyCamp) this.levelState_;
		
		if (this.levelState_.levelRunningState_ != LevelStateBase.LevelRunningState.ENDED) {
			// check for termination conditions (enemy camp/ally camp destroyed)
			if (airAssistState.elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CHECK_ENEMY_CAMP_AND_VICTORY.ordinal(), 500)) {
				// Victory and defeat are tested as two separate ifs rather than else-if, each on a
				// name-prefix count of camps.
				if (gameState.getNumUnitsWithNameStartingWith("enemy_camp") == 0) {
					// enemy camp is gone...
					this.onVictory("enemy camp destroyed");
				}
				if (gameState.getNumUnitsWithNameStartingWith("ally_camp") == 0) {
					// ally camp is gone...
					this.onDefeat("ally camp is destroyed");
				}
			}
		}

		// update enemy camp hit message
		EnemyCampState enemyCamp = (EnemyCampState) gameState.getUnitWithName("enemy_camp");
		// This part runs on every frame, outside the ENDED check, and looks the camp up by its
		// exact name rather than by prefix.
		if (enemyCamp != null) {
			// Integer percentage, e.g. 4450 of 5000 hit points gives 89, which is below 90.
			int percentLifeRemaining = enemyCamp.hitPoint_ * 100 / enemyCamp.hitPointMax_;
			// Stages only move forward, at most one per frame: a camp falling from full to 5% at
			// once shows the 90%, 50% and 10% messages on three successive frames.
			if (airAssistState.enemyCampHitMessage_ == AirAssistStateDestroyCamp.EnemyCampHitMessage.SHOWN_NOTHING &&
					percentLifeRemaining < 90) {
	    		gameViewWidgetWrapper_.setGameStatusMsg("90%...", 3);
				airAssistState.enemyCampHitMessage_ = AirAssistStateDestroyCamp.EnemyCampHitMessage.SHOWN_90_PERCENT;
			}
			else if (airAssistState.enemyCampHitMessage_ == AirAssistStateDestroyCamp.EnemyCampHitMessage.SHOWN_90_PERCENT &&
					percentLifeRemaining < 50) {
	    		gameViewWidgetWrapper_.setGameStatusMsg("** 50%... **", 3);
				airAssistState.enemyCampHitMessage_ = AirAssistStateDestroyCamp.EnemyCampHitMessage.SHOWN_50_PERCENT;
			}
			else if (airAssistState.enemyCampHitMessage_ == AirAssistStateDestroyCamp.EnemyCampHitMessage.SHOWN_50_PERCENT &&
					percentLifeRemaining < 10) {
	    		gameViewWidgetWrapper_.setGameStatusMsg("**** 10%... ****", 3);
				airAssistState.enemyCampHitMessage_ = AirAssistStateDestroyCamp.EnemyCampHitMessage.SHOWN_10_PERCENT;
			}
		}
	}
}
