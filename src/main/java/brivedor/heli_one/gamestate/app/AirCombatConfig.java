/*
 * Builds the menu items for the air-combat missions. populateAllItems creates a fresh item list
 * with three missions (protect camp, escort civilian and destroy camp), each pairing localized
 * label and description texts with a new level object. getItems hands back that list. Every text
 * is assembled from string resources held by the GameStateManager, so the manager is required.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.level.AirAssistAudi;
import brivedor.heli_one.gamelogic.level.AirAssistDestroyCamp;
import brivedor.heli_one.gamelogic.level.AirAssistProtectCamp;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.util.Logger;

public class AirCombatConfig  extends LevelConfigBase {
	public AirCombatConfig() {
	}

	@Override
	public void populateAllItems(GameStateManager gameStateManager,
			                        GameViewWidgetWrapper gameViewWidgetWrapper) {
		// This check runs before items_ is replaced, so a null manager throws and leaves any
		// earlier list in place.
		if (gameStateManager == null) {
			throw new RuntimeException();
		}

		// Each call discards the previous list and creates new level objects, so nothing from an
		// earlier call is reused.
		items_ = new ItemList();

		// AIR_ASSIST_PROTECT_CAMP
		{
		Logger.logInfo("AirCombatConfig, populateAllItems");
  		// The button label is the start text with the mission name in brackets, like "<start>
  		// (<protect camp>)". The objective embeds 120 between its before and after texts, and the
  		// friendly text embeds the $3500 amount.
  		ConfigItem newItem = new ConfigItem(gameStateManager.resources_.getString(R.string.mission_start_button) +
				                            " (" + gameStateManager.resources_.getString(R.string.mission_assist_protect_camp_start_button) + ")",
				                            new AirAssistProtectCamp(gameStateManager, gameViewWidgetWrapper),
                                            gameStateManager.resources_.getString(R.string.mission_assist_protect_camp_objective_before_sec) +
                                            " " +
                                            120 +
                                            " " + gameStateManager.resources_.getString(R.string.mission_assist_protect_camp_objective_after_sec),
                                            gameStateManager.resources_.getString(R.string.mission_assist_protect_camp_friendly_before) +
                                            " $" + 3500 +
                                            gameStateManager.resources_.getString(R.string.mission_assist_protect_camp_friendly_after),
                                            gameStateManager.resources_.getString(R.string.mission_assist_protect_camp_hostile),
                                            2);
        items_.add(newItem);
		}

		// AIR_ASSIST_AUDI
		{
  		// Escort mission; its objective is a single resource string, and its friendly text embeds
  		// $4000.
  		ConfigItem newItem = new ConfigItem(gameStateManager.resources_.getString(R.string.mission_start_button) +
				                            " (" + gameStateManager.resources_.getString(R.string.mission_assist_escort_civilian_start_button) + ")",
				                            new AirAssistAudi(gameStateManager, gameViewWidgetWrapper),
                                            gameStateManager.resources_.getString(R.string.mission_assist_escort_civilian_objective),
                                            gameStateManager.resources_.getString(R.string.mission_assist_escort_civilian_friendly_before) +
                                            " $" + 4000 +
                                            gameStateManager.resources_.getString(R.string.mission_assist_escort_civilian_friendly_after),
                                            gameStateManager.resources_.getString(R.string.mission_assist_escort_civilian_hostile),
                                            2);
        items_.add(newItem);
		}

		// AIR_ASSIST_DESTROY_CAMP_A0
		{
  		// Destroy-camp mission, added last, with the same $4000 amount.
  		ConfigItem newItem = new ConfigItem(gameStateManager.resources_.getString(R.string.mission_start_button) +
				                            " (" + gameStateManager.resources_.getString(R.string.mission_assist_destroy_camp_start_button) + ")",
				                            new AirAssistDestroyCamp(gameStateManager, gameViewWidgetWrapper),
                                            gameStateManager.resources_.getString(R.string.mission_assist_destroy_camp_objective),
                                            gameStateManager.resources_.getString(R.string.mission_assist_destroy_camp_friendly_before) +
                                            " $" + 4000 +
                                            gameStateManager.resources_.getString(R.string.mission_assist_destroy_camp_friendly_after),
                                            gameStateManager.resources_.getString(R.string.mission_assist_destroy_camp_hostile),
                                            2);
        items_.add(newItem);
        // Only this last item is marked as the final level; its level object is reached through
        // the item after the item has been added.
        newItem.gameLevelObj_.setAsFinalLevel();
		}

		// Reports 3 on every call that gets this far.
		Logger.logInfo("AirCombatConfig, created " + items_.size() + " items");
	}

	// retrieve the level items
	@Override
	public ItemList getItems() {
		// Returns the list object itself, not a copy, so any change a caller makes affects this
		// config.
		return this.items_;
	}

}
