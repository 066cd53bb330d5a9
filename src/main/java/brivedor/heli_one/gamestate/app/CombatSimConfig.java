/*
 * Builds the list of missions offered by the combat simulator menu. populateAllItems replaces
 * items_ with a fresh list and appends six ConfigItems in a fixed order: Hunt, Engage, Escort,
 * Attack Airship, Horde and Survive. Each item pairs localized text from gsm.resources_ with a
 * newly built level object, and getItems then hands out that list. getItems returns null until
 * populateAllItems has run once.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.level.AirCombatAirship;
import brivedor.heli_one.gamelogic.level.AirCombatEngage;
import brivedor.heli_one.gamelogic.level.AirCombatEscort;
import brivedor.heli_one.gamelogic.level.AirCombatHorde;
import brivedor.heli_one.gamelogic.level.AirCombatHunt;
import brivedor.heli_one.gamelogic.level.AirCombatSurvive;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.util.Logger;

public class  CombatSimConfig extends LevelConfigBase {

    /**
     * Throws a bare RuntimeException when gsm is null, before any resource lookup or level object
     * is created. Calling it again discards the previous list and builds new level objects for
     * every mission.
     */
    @Override
    public void populateAllItems(GameStateManager gsm, GameViewWidgetWrapper gameViewWidgetWrapper) {
    	
        if (gsm == null) {
            throw new RuntimeException();
        }
        
        // A new ItemList is made on each call, so repeated calls never stack duplicate entries.
        items_ = new ItemList();
        Logger.logInfo("CombatSimConfig, populateAllItems");
        
        // Hunt
        ConfigItem item = new ConfigItem(
                gsm.resources_.getString(R.string.mission_start_button) +
                " (" + gsm.resources_.getString(R.string.mission_hunt_start_button) + ")",
                new AirCombatHunt(gsm, gameViewWidgetWrapper),
                gsm.resources_.getString(R.string.mission_hunt_objective),
                gsm.resources_.getString(R.string.mission_hunt_friendly),
                gsm.resources_.getString(R.string.mission_hunt_hostile),
                0);
        // Each button label joins the generic start text with the mission name in parentheses, so
        // start text "Start" and mission text "Hunt" give "Start (Hunt)". The last argument, 0, is
        // the levelType_ for every mission in this list.
        items_.add(item);
        
        // Engage
        item = new ConfigItem(
                gsm.resources_.getString(R.string.mission_start_button) +
                " (" + gsm.resources_.getString(R.string.mission_engage_start_button) + ")",
                new AirCombatEngage(gsm, gameViewWidgetWrapper),
                gsm.resources_.getString(R.string.mission_engage_objective),
                gsm.resources_.getString(R.string.mission_engage_friendly),
                gsm.resources_.getString(R.string.mission_engage_hostile),
                0);
        items_.add(item);
        
        // Escort
        item = new ConfigItem(
                gsm.resources_.getString(R.string.mission_start_button) +
                " (" + gsm.resources_.getString(R.string.mission_escort_start_button) + ")",
                new AirCombatEscort(gsm, gameViewWidgetWrapper),
                gsm.resources_.getString(R.string.mission_escort_objective),
                gsm.resources_.getString(R.string.mission_escort_friendly),
                gsm.resources_.getString(R.string.mission_escort_hostile),
                0);
        items_.add(item);
        
        // Attack Airship
   	    item = new ConfigItem(
    			gsm.resources_.getString(R.string.mission_start_button) +
    			" (" + gsm.resources_.getString(R.string.mission_attack_airship_start_button) + ")",
    		  new AirCombatAirship(gsm, gameViewWidgetWrapper),
    			gsm.resources_.getString(R.string.mission_attack_airship_objective),
    			gsm.resources_.getString(R.string.mission_attack_airship_friendly),
    			gsm.resources_.getString(R.string.mission_attack_airship_hostile),
    			0);
   	    items_.add(item);
   	 
        // Horde
	    item = new ConfigItem(
			gsm.resources_.getString(R.string.mission_start_button) +
			" (" + gsm.resources_.getString(R.string.mission_horde_start_button) + ")",
			new AirCombatHorde(gsm, gameViewWidgetWrapper),
			gsm.resources_.getString(R.string.mission_horde_objective),
			gsm.resources_.getString(R.string.mission_horde_friendly),
			gsm.resources_.getString(R.string.mission_horde_hostile),
			0);
	    items_.add(item);
        
	   // Survive
	    item = new ConfigItem(
			gsm.resources_.getString(R.string.mission_start_button) +
			" (" + gsm.resources_.getString(R.string.mission_survive_start_button) + ")",
			new AirCombatSurvive(gsm, gameViewWidgetWrapper),
			gsm.resources_.getString(R.string.mission_survive_objective_before_sec) +
				" " + 60 + " " +
				gsm.resources_.getString(R.string.mission_survive_objective_after_sec),
			gsm.resources_.getString(R.string.mission_survive_friendly),
			gsm.resources_.getString(R.string.mission_survive_hostile),
			0);
	    // The Survive item's objective is built from two strings with the literal 60 between them
	    // and one space on each side, so "Survive for" and "seconds" read "Survive for 60
	    // seconds".
	    items_.add(item);
	    
        // Logs the list size, which is 6 after a complete run.
        Logger.logInfo("CombatSimConfig, created " + items_.size() + " items");
    }

    /**
     * Returns the very list populateAllItems built, not a copy, so changes made by a caller show
     * up here too. It is null before the first populate.
     */
    @Override
    public ItemList getItems() {
        return items_;
    }
}
