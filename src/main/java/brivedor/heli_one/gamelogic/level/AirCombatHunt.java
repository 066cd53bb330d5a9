/*
 * Runs a hunt mission in which enemy transport helicopters spawn one at a time and fly towards a
 * low X destination, and the player must destroy them first. init sets the per-difficulty enemy
 * count, class, spawn interval and world size, and on a fresh start creates the heliporter and the
 * player helicopter. onFrameUpdate calls the superclass update first and then, until the level has
 * ended, runs only the first of three timed branches that reports elapsed: spawn, defeat check,
 * victory check. Each enemy's name is the prefix plus its creation index, and the defeat check
 * rebuilds those names to find the enemies.
 */
package brivedor.heli_one.gamelogic.level;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.HeliBrainTrans;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.app.AirCombatStateHunt;
import brivedor.heli_one.gamestate.app.LevelStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.util.MathUtil;

public class AirCombatHunt extends AirCombat 
{	
	/**
	 * The ordinals index the frame timers held in the level state, so the constant count is passed
	 * when that state is created.
	 */
	private enum ElapsedTimes
	{
		CREATE_ENEMY_HELI,
		CHECK_DEFEAT_CONDITION,
		CHECK_VICTORY_CONDITION,
		;
	}
	
	private static final int ENEMY_HELI_DEST_X = 10;
	private static final String ENEMY_HELI_NAME_PREFIX = "HeliTrans_";
	
	/**
	 * These three fields are set only in init, from the difficulty, so init must run before
	 * onFrameUpdate, including after a saved level state is reused.
	 */
	private int maxNumEnemyHelis_;
	private HeliState.UnitClass enemyHeliClass_;
	private int enemyHeliCreationTimerInterval_;
		
	public AirCombatHunt( GameStateManager gameStateManager_, GameViewWidgetWrapper viewWrapper ) 
	{
		super(gameStateManager_, viewWrapper);
	}

	@Override
	public void init( boolean createNewState, int levelDifficulty ) 
	{
		// When createNewState is false the existing level state and units are kept, and only the
		// difficulty settings are recomputed.
		if( createNewState )
		{
			// called for level start, create a new LevelState
			levelState_ = new AirCombatStateHunt(ElapsedTimes.values().length, 0);
		}
	
		int worldSizeForBmp;
		// levelDifficulty is used as an ordinal of LevelDifficulty, so a value outside its range
		// throws before any field is set.
		switch( LevelConfigMenu.LevelDifficulty.values()[levelDifficulty] )
		{
			case EASY:
				maxNumEnemyHelis_ = 1;
				enemyHeliClass_ = HeliState.UnitClass.MI38;
				enemyHeliCreationTimerInterval_ = 5;
				worldSizeForBmp = 700;
				break;
			case MEDIUM:
				maxNumEnemyHelis_ = 2;
				enemyHeliClass_ = HeliState.UnitClass.MI38;
				enemyHeliCreationTimerInterval_ = 5;
				worldSizeForBmp = 700;
				break;
			case HARD:
				maxNumEnemyHelis_ = 1;
				enemyHeliClass_ = HeliState.UnitClass.MI38b;
				enemyHeliCreationTimerInterval_ = 5;
				worldSizeForBmp = 700;
				break;
			case INSANE:
				maxNumEnemyHelis_ = 2;
				enemyHeliClass_ = HeliState.UnitClass.MI38b;
				enemyHeliCreationTimerInterval_ = 15;
				worldSizeForBmp = 700;
				break;
			default:
				throw new RuntimeException();
		}
		
		heliporterInitialPosX_ = 350;
		// The player helicopter starts 30 units to the right of the heliporter, at 380.
		heliInitialPosX_ = heliporterInitialPosX_ + 30;
		
		super.init( createNewState, levelDifficulty, worldSizeForBmp, false );
		if( createNewState )
		{
			GameState gameState = gameStateManager_.getGameState();
			
			createHeliporter(gameState, false, false, 0.0f);
			
			// create the player heli
			HeliState player = new HeliState( "HeliActor" );
			setInitialHeliState( player, HeliState.UnitClass.UH72 );							
			gameState.addUnit(player);
			
			gameState.controlFireOneType_ = GameState.ControlFireOneType.GUN_AUTO;
			gameState.controlFireTwoType_ = GameState.ControlFireTwoType.MISSILE;
		}
	}

	@Override
	public String getShortDescription() 
	{
		// the difficulty names are consecutive string resources starting at 2131165283
		return new StringBuilder(gameStateManager_.resources_.getString(R.string.mission_hunt_start_button))
		.append(" / ")
		.append(gameStateManager_.resources_.getString(2131165283+levelDifficulty_.ordinal()))
		.toString();
	}

	@Override
	public void onFrameUpdate(int frameLengthMsec) 
	{
		super.onFrameUpdate(frameLengthMsec);
		
		GameState gameState = gameStateManager_.getGameState();
		AirCombatStateHunt levelState = (AirCombatStateHunt)levelState_;

		
		// first create timer is set to 1 to add a little wait time from the
		// start of a level start
		int thisCreationTimerInterval;
		// The first spawn waits 1 second, and later spawns wait the difficulty interval, for
		// example 15 seconds on INSANE.
		if( ((AirCombatStateHunt)levelState_).numEnemyHelisCreated_ == 0 )
			thisCreationTimerInterval = 1;
		else
			thisCreationTimerInterval = enemyHeliCreationTimerInterval_;
		
		if( levelState_.levelRunningState_ == LevelStateBase.LevelRunningState.ENDED )
		{
			// do nothing
		} else if( levelState.elapsedFrameTimes_.didTimeElapseMsec( ElapsedTimes.CREATE_ENEMY_HELI.ordinal(), thisCreationTimerInterval*1000) )
		{
			if( levelState.numEnemyHelisCreated_ < maxNumEnemyHelis_ )
			{
				HeliState heli = new HeliState( ENEMY_HELI_NAME_PREFIX+levelState.numEnemyHelisCreated_);
				
				// random starting height
				int initPosY = MathUtil.getRandomInt(1, 3)*100/5 + 33;
				heli.resetUnitStateBase(gameStateManager_.getGameState().worldState_.getWorldSize(), initPosY);

				HeliBrainTrans.PLANNER plannerType;
				switch(levelDifficulty_){
				case EASY:
				case MEDIUM:
					plannerType = HeliBrainTrans.PLANNER.STOP_AND_GO;
					break;
				case HARD:
					plannerType = HeliBrainTrans.PLANNER.LOCAL_DETECT_EVADE_SLOW;
					break;
				case INSANE:
					plannerType = HeliBrainTrans.PLANNER.LOCAL_DETECT_EVADE_FAST;
					break;
				default:
					throw new RuntimeException("AirCombatHunt.onFrameUpdate() unhandled level difficulty");
				}
				
				// The brain steers towards X 10 at the same height the helicopter spawned at.
				HeliBrainTrans brain = new HeliBrainTrans(ENEMY_HELI_DEST_X, initPosY, plannerType);
				heli.resetHeliState(UnitStateBase.Race.ENEMY,
										brain, 
										enemyHeliClass_, 
										HeliState.ControlMode.USER_OR_AI,
										100);
				gameState.addUnit(heli);		
				
				// The count is raised only after the unit is added, so the next enemy's name
				// suffix and the spawn interval both follow from it.
				levelState.numEnemyHelisCreated_++;
			}
		} else if( levelState.elapsedFrameTimes_.didTimeElapseMsec( ElapsedTimes.CHECK_DEFEAT_CONDITION.ordinal(), 1000 ) )
		{
			// defeat when an enemy transporter gets close to its destination
			for( int i=0; i<maxNumEnemyHelis_; i++ )			
			{
				UnitStateBase enemyTransporter = gameState.getUnitWithName(ENEMY_HELI_NAME_PREFIX+i);					
				// Defeat triggers below X 20, before the enemy reaches its X 10 destination.
				if( enemyTransporter != null && 
						enemyTransporter.getIntPosX() < 20 )
				{					
					onDefeat("enemy transporter reached destination");
				}
			}
		} else if( levelState.elapsedFrameTimes_.didTimeElapseMsec( ElapsedTimes.CHECK_VICTORY_CONDITION.ordinal(), 1000 ) )
		{
			// Both conditions are needed: with two enemies, destroying the first before the second
			// spawns leaves enemy supply at 0 but must not count as victory.
			if( levelState.numEnemyHelisCreated_ == maxNumEnemyHelis_
					&& 
					gameState.getTotalUnitSupply(UnitStateBase.Race.ENEMY) == 0 )
			{
				onVictory("destroyed all enemy");
			}				
		}
	}
	
	
}
