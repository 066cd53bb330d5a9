/*
 * Defines the shared shape of a level menu configuration: a list of ConfigItems, each tying
 * display text to a level object, filled by populateAllItems and read through getItems.
 * getLevelConfigObj maps one of two menu button ids to a config object held statically by
 * MainActivityBase.
 */
package brivedor.heli_one.gamestate.app;

import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.GameLevelBase;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;

import java.util.LinkedList;

public abstract class LevelConfigBase {

    /**
     * An inner, non-static class, so each ConfigItem needs an enclosing LevelConfigBase instance,
     * which a subclass's populateAllItems supplies implicitly.
     */
    public class ConfigItem {
        public ConfigItem(String name, GameLevelBase gameLevelObj,
                String objective, String friendlyForces, String hostileForces,
                int levelType) {
            name_ = name;
            gameLevelObj_ = gameLevelObj;
            objective_ = objective;
            friendlyForces_ = friendlyForces;
            hostileForces_ = hostileForces;
            levelType_ = levelType;
            // lockedOrHistory_ is not a constructor argument and starts as an empty string rather
            // than null.
            lockedOrHistory_ = "";
        }
        public String name_;
        public GameLevelBase gameLevelObj_;
        public String objective_;
        public String friendlyForces_;
        public String hostileForces_;
        public int levelType_;
        public String lockedOrHistory_;
    }
    
    public static int[] levelConfigButtonResIdArray_ = {
        R.id.ButtonCombatSim, R.id.ButtonStartGame,
    };
    
    /**
     * Any id other than the two in levelConfigButtonResIdArray_ throws a RuntimeException. The
     * result is the static object itself, so all callers share one config.
     */
    public static LevelConfigBase getLevelConfigObj(int levelConfigButtonResId) {
        LevelConfigBase obj;
        
        if (levelConfigButtonResId == R.id.ButtonCombatSim) {
            obj = MainActivityBase.combatConfig1_;
        } else if (levelConfigButtonResId == R.id.ButtonStartGame) {
            obj = MainActivityBase.combatConfig2_;
        } else {
            throw new RuntimeException();
        }
        
        return obj;
    }
    
    public class ItemList extends LinkedList<ConfigItem> {
        private static final long serialVersionUID = 1L;
    }
    
    protected ItemList items_ = null;
    
    public abstract void populateAllItems(GameStateManager gsm, GameViewWidgetWrapper gameViewWidgetWrapper);
    public abstract ItemList getItems();
}
