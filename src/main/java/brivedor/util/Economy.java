/*
 * Holds the fixed price, supply and money constants, and maps unit states or class names to buy
 * prices, trade-in values and kill rewards. It also checks the ally's money against a threshold
 * price. Lookups use instanceof chains or a switch on the helicopter class, where the first
 * matching branch wins and unknown units fall to a default. Money is read from the passed game
 * state only; no method here changes it.
 */
package brivedor.util;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.unit.EnemyAirshipState;
import brivedor.heli_one.gamestate.unit.EnemyCampState;
import brivedor.heli_one.gamestate.unit.EnemyJeepState;
import brivedor.heli_one.gamestate.unit.EnemyLavState;
import brivedor.heli_one.gamestate.unit.EnemyMisstrkState;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HeliporterState;
import brivedor.heli_one.gamestate.unit.HumveeState;
import brivedor.heli_one.gamestate.unit.MobartState;

public class Economy
{
	public final static int PRICE_HELI_ATTACK = 2500;
	public final static int PRICE_HELI_ATTACK_ADV = 3500;
	public final static int PRICE_HELI_AI_ATTACK_GUN = 1000;
	public final static int PRICE_HELI_AI_ATTACK_MISSILE = 2000;
	public final static int PRICE_HELI_CH46 = 3000;
	public final static int PRICE_HELI_PRACTICE = 1000;

	public final static int PRICE_HUMVEE_GUN = 500; 
	public final static int PRICE_HUMVEE_MISSILE = 1000;
	public final static int PRICE_MOBART = 2500;
	
	public final static int PRICE_HELIPORTER = 5000;
	public final static int PRICE_ENEMY_JEEP = 200;
	public final static int PRICE_ENEMY_LAV = 1000;
	public final static int PRICE_ENEMY_MISSTRK = 1000;
	
	public final static int MAX_TOTAL_UNIT_SUPPLY = 100;
	public final static int MAX_MONEY = 15000;
	public final static int MIN_MONEY = 0;
	
	public final static int UNIT_SUPPLY_ALLY_HELI_AH1 = 5;	
	public final static int UNIT_SUPPLY_ALLY_HELI_AH64 = 4;
	public final static int UNIT_SUPPLY_ALLY_HELI_AH64_AI = 4;
	public final static int UNIT_SUPPLY_ALLY_HELI_UH72 = 3;
	public final static int UNIT_SUPPLY_ALLY_HELI_CH46 = 5;
	public final static int UNIT_SUPPLY_ALLY_HUMVEE_GUN = 2; 
	public final static int UNIT_SUPPLY_ALLY_HUMVEE_MISSILE = 3;
	public final static int UNIT_SUPPLY_ALLY_MOBART = 5;
	public final static int UNIT_SUPPLY_ALLY_CAMP = 5;
	
	public final static int UNIT_SUPPLY_ENEMY_CAMP = 10;
	public final static int UNIT_SUPPLY_ENEMY_JEEP = 3;
	public final static int UNIT_SUPPLY_ENEMY_LAV = 5;
	public final static int UNIT_SUPPLY_ENEMY_MISSTRK = 5;
	
	public final static int UNIT_SUPPLY_ALLY_HELIPORTER = 8;
	
	public final static int UNIT_SUPPLY_ALLY_AUDI = 0;
	
	public final static int UNIT_SUPPLY_ENEMY_AIRSHIP = 7;
	
	public final static int UNIT_SUPPLY_ENEMY_HELI_MI24 = 4;
	public final static int UNIT_SUPPLY_ENEMY_HELI_MI38 = 5;
	public final static int UNIT_SUPPLY_ENEMY_HELI_MI38b = 5;
	public final static int UNIT_SUPPLY_ENEMY_HELI_MI28 = 6;


	
	/**
	 * The heliporter check comes before the general helicopter check, so a state matching both
	 * gets PRICE_HELIPORTER. Any other unit type, ground units included, is priced 0 here.
	 */
	static public int getBuyPrice(UnitStateBase unitState)
	{
		if (unitState instanceof HeliporterState)
		{
			return PRICE_HELIPORTER;
		}
		else if (unitState instanceof HeliState)
		{
			HeliState heliState = (HeliState)unitState;
			return getBuyHeliPrice(heliState.getUnitClass());
		}
		else
		{
			return 0;
		}
	}
	static public int getBuyHeliPrice(HeliState.UnitClass unitClass)
	{
		switch (unitClass)
		{
			case AH1: return Economy.PRICE_HELI_ATTACK_ADV; 
			case AH64: return Economy.PRICE_HELI_ATTACK;
			case AH64AI_MISSILE: return Economy.PRICE_HELI_AI_ATTACK_MISSILE;
			case AH64AI_GUN: return Economy.PRICE_HELI_AI_ATTACK_GUN;
			// UH72 costs the same 1000 as the gun AI attack helicopter; unlisted classes, enemy
			// types among them, cost 0.
			case UH72: return Economy.PRICE_HELI_AI_ATTACK_GUN;
			case CH46: return Economy.PRICE_HELI_CH46;
			default: return 0; 
		}	
	}

		
	/**
	 * Matches exact class-name strings, trailing underscore included. unitClass must be non-null,
	 * and an unknown name yields 99999, which is above MAX_MONEY.
	 */
	static public int getBuyGroundUnitPrice(String unitClass)
	{
		if (unitClass.equals("humvee_gunShooter_"))
			return Economy.PRICE_HUMVEE_GUN;
		else if (unitClass.equals("humvee_missLauncher_"))
			return Economy.PRICE_HUMVEE_MISSILE;
		else if (unitClass.equals("mobart_"))
			return Economy.PRICE_MOBART;
		else
			return 99999;
	}

	/**
	 * Half the buy price with integer division; for example, an AH1 at 3500 trades in for 1750,
	 * and units without a buy price trade in for 0.
	 */
	static public int getTradeInPrice(UnitStateBase unitState)
	{
		return getBuyPrice(unitState) / 2;
	}

	
	/**
	 * Branches are tried in order and the first matching type wins, so HeliState is reached only
	 * by states that no earlier check matched. Helicopter rewards then depend on the unit class,
	 * and anything unmatched pays 0.
	 */
	static public int getKillReward(UnitStateBase unitState)
	{
		if (unitState instanceof MobartState)
			return 500;
		else if (unitState instanceof HeliporterState)
			return 1000;
		else if (unitState instanceof HumveeState)
			return 250;
		else if (unitState instanceof EnemyJeepState)
			return 250;
		else if (unitState instanceof EnemyLavState)
			return 750;
		else if (unitState instanceof EnemyMisstrkState)
			return 500;
		else if (unitState instanceof EnemyCampState)
			return 1000;
		else if (unitState instanceof EnemyAirshipState)
			return 2000;
		else if (unitState instanceof HeliState)
		{
			HeliState heliState = (HeliState)unitState;
			
			switch (heliState.getUnitClass())
			{
				case MI24: return 500;								
				case MI28: return 750;
				case MI38: return 1000;
				case MI38b: return 1500;			
				case UH72: return 100;
				case AH1: return 300;
				case AH64: return 250;
				case AH64AI_MISSILE: return 750;					
				case AH64AI_GUN: return 500;
				case CH46: return 150;
				default: return 0;						
			}
		}
		
		return 0;
	}

	/**
	 * True while ally money is at least the UH72 price of 1000; for example, 999 returns false.
	 */
	static public boolean isAllyMoneyEnoughToContinuePlaying(GameState gameState)
	{
		return (gameState.getMoney(UnitStateBase.Race.ALLY) >= Economy.getBuyHeliPrice(HeliState.UnitClass.UH72));
	}
	/**
	 * The threshold is the gun humvee price of 500, the lowest price in getBuyGroundUnitPrice.
	 */
	static public boolean isAllyMoneyEnoughToBuyAnyReinforce(GameState gameState)
	{
		return (gameState.getMoney(UnitStateBase.Race.ALLY) >= Economy.PRICE_HUMVEE_GUN);
	}

	
}
