/*
 * Startup activity for the ground combat package. It requires the app_name string resource and
 * logs it, assigns two combat configurations, then hands off to MainActivityBase.onCreate.
 */
package brivedor.heli_one.app.ground_combat;

import android.os.Bundle;

import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.gamestate.app.AirCombatConfig;
import brivedor.heli_one.gamestate.app.CombatSimConfig;
import brivedor.util.Logger;

public class MainActivityPackage extends MainActivityBase
{
  @Override
  public void onCreate ( Bundle savedInstanceState )
  { //--------------------------------------------------------------------------------------------
    final String app_name = getResources().getString( R.string.app_name );

    if ( app_name == null )
    {
      throw new RuntimeException( "string resource app_name is null" );
    }
    
    Logger.logInfo( "MainActivityPackage, onCreate, app_name: " + app_name );

    // Assigned before super.onCreate, so both configurations are already set while the base class
    // initializes.
    combatConfig1_ = new CombatSimConfig();
    combatConfig2_ = new AirCombatConfig();
    
    super.onCreate( savedInstanceState );
  }
}
