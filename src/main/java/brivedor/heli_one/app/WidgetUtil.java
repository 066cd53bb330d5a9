/*
 * Shows and tracks the game's modal dialogs and sets the main menu's initial loading state, all
 * through static methods and static fields. showExitWithoutSaveDialog, showSummaryDialog and
 * showCenterSensorDialog each call closeAnyVisibleDialog before building a dialog, so an earlier
 * tracked dialog is dismissed first. Their button and key handlers pass control to
 * GameStateManager and SimThread to resume the sim, restart a level, or return to a menu, and then
 * clear the stored reference. The summary backgrounds are decoded once and kept in static fields
 * for later dialogs.
 */
package brivedor.heli_one.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.renderer.GameViewWidgetWrapper.SummaryDialogBackgroundType;
import brivedor.heli_one.renderer.GameViewWidgetWrapper.SummaryDialogMessageType;
import brivedor.util.Logger;

/**
 * Utility class to show dialogs and other form elements.  All pub methods are static.
 **/
public class WidgetUtil
{
	/**
	 * Decoded summary backgrounds kept across calls; showSummaryDialog loads all four together
	 * when the fail bitmap is null, so that one field serves as the load flag.
	 */
	private static Bitmap summaryDialogBackgroundBitmapFail_             = null;
	private static Bitmap summaryDialogBackgroundBitmapWin_              = null;
	private static Bitmap summaryDialogBackgroundBitmapBelieve_          = null;
	private static Bitmap summaryDialogBackgroundBitmapFinalWin_         = null;
	/**
	 * Drawables set as the summary layout background; each wraps the bitmap of the same kind
	 * above.
	 */
	private static BitmapDrawable summaryDialogBackgroundBitmapFailDrawable_    = null;
	private static BitmapDrawable summaryDialogBackgroundBitmapWinDrawable_     = null;
	private static BitmapDrawable summaryDialogBackgroundBitmapBelieveDrawable_ = null;
	private static BitmapDrawable summaryDialogBackgroundBitmapFinalWinDrawable_= null;
	
	/**
	 * Non-null while a progress dialog is tracked; showProgressDialog does nothing while it is
	 * set.
	 */
	private static ProgressDialog progressDialog_      = null;
	/**
	 * References to the shown dialogs, held so closeAnyVisibleDialog can dismiss them; button
	 * handlers set them back to null.
	 */
	private static AlertDialog exitWithoutSaveDialog_  = null;
	private static AlertDialog summaryDialog_          = null;
	private static AlertDialog centerSensorDialog_     = null;
	
	/**
	 * Puts the main menu into its loading state: the layout and status text become visible with
	 * the given message, and the four start and load buttons, the game status text, the pause
	 * layout and the tutorial header are hidden. All views come from MainActivityBase fields and
	 * resourceIdViewMap_ and are used without null checks.
	 */
	public static void setInitialViewVisibility(String loadingStatusMsg)
	{
		MainActivityBase.mainMenu_Layout_.setVisibility(View.VISIBLE);
		MainActivityBase.loading_status_textView_.setVisibility(View.VISIBLE);
        MainActivityBase.loading_status_textView_.setText(loadingStatusMsg);
        MainActivityBase.button_start_tutorial_.setVisibility(View.INVISIBLE);
        MainActivityBase.button_combat_sim_.setVisibility(View.INVISIBLE);
        MainActivityBase.button_start_game_.setVisibility(View.INVISIBLE);
        MainActivityBase.button_load_game_.setVisibility(View.INVISIBLE);
		
        // The map yields plain views, so each one is cast to the type its id is expected to hold.
        final TextView textView = (TextView)  MainActivityBase.resourceIdViewMap_.get(R.id.GameStatusText);
		textView.setVisibility(View.INVISIBLE);
		
		final RelativeLayout pauseLayout = (RelativeLayout) MainActivityBase.resourceIdViewMap_.get(R.id.PauseLayout);
		pauseLayout.setVisibility(View.INVISIBLE);

		final ImageView iv = (ImageView) MainActivityBase.resourceIdViewMap_.get(R.id.GameTutorialScrollHeader);
        iv.setVisibility(View.INVISIBLE);	
	}
	
	/**
	 * Shows an indeterminate progress dialog with an empty title; a second call while one is
	 * tracked only logs, so the first message stays on screen.
	 */
	public static void showProgressDialog(Context context, String msg)
	{
		if (progressDialog_ == null)
		{
	    	Logger.logInfo("WidgetUtil - showProgressDialog now");
	    	progressDialog_ = ProgressDialog.show(context, "", msg, true);
		}
		else
		{
			Logger.logInfo("WidgetUtil - NOT showProgressDialog");
		}
	}

	/**
	 * Does nothing when no progress dialog is tracked.
	 */
	public static void hideProgressDialog()
	{
		if (progressDialog_!= null)
		{
			// The dialog is cancelled only when it is showing, but the reference is always
			// cleared, so a later showProgressDialog call can show a new one.
			if (progressDialog_.isShowing())
			{
				progressDialog_.cancel();
			}
			progressDialog_ = null;
		}
	}

	/**
	 * Each reference held here is dismissed and then forgotten, so a later show call builds a new
	 * dialog. LevelConfigMenu keeps its own reference; it is only dismissed here.
	 */
	public static void closeAnyVisibleDialog()
	{
		Logger.logInfo("WidgetUtil closeAnyVisibleDialog");
		// The progress dialog is not touched here; only hideProgressDialog removes it.
		if (exitWithoutSaveDialog_ != null)
		{
			Logger.logInfo("  hide exitWithoutSaveDialog_");
			exitWithoutSaveDialog_.dismiss();
			exitWithoutSaveDialog_ = null;
		}
		if (summaryDialog_ != null)
		{
			Logger.logInfo("  hide summaryDialog_");
			summaryDialog_.dismiss();
			summaryDialog_ = null;
		}
		if (LevelConfigMenu.dialog_ != null && LevelConfigMenu.dialog_.isShowing())
		{
			Logger.logInfo("  dismiss LevelConfigMenu");
			LevelConfigMenu.dialog_.dismiss();
		}
		if (centerSensorDialog_ != null)
		{
			Logger.logInfo("  hide centerSensorDialog_");
			centerSensorDialog_.dismiss();
			centerSensorDialog_ = null;
		}
		
	}

	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	///////////// EXIT BUT DO NOT SAVE DIALOG!!! ///////////////////////////////////////////
	/**
	 * Shows a confirmation dialog for the back button in (mostly) active game.
	 * @param context:  Activity.this
	 * @param msg  dialog title
	 * @param gameStateManager  Used to call stopPlayingAndShowMainMenu() when "Yes" is clicked
	 * @param simThread  resumeSim() when "No" is clicked and the sim is paused.
	 */
	public static void showExitWithoutSaveDialog(final Context context, String msg, 
			                                     final GameStateManager gameStateManager,
			                                     final SimThread simThread)
	{
		// Dismisses any tracked dialog so this one replaces it rather than stacking on top.
		closeAnyVisibleDialog();
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    	dialogBuilder.setTitle(msg);
    	dialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	// Yes leaves the game for the main menu; the button press also dismisses
                    	// the dialog, so only the reference needs clearing.
                    	gameStateManager.stopPlayingAndShowMainMenu();
                    	exitWithoutSaveDialog_ = null;
                    }
                });
    	dialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener()
                {
        			public void onClick(DialogInterface dialog, int whichButton)
        			{	
        				// The sim is resumed only if it is PAUSED; otherwise the reference stays
        				// set until closeAnyVisibleDialog clears it.
        				dialog.cancel();
        				if (simThread.getSimThreadState() == SimThread.SimThreadState.PAUSED)
        				{
        					simThread.resumeSim("back menu cancel");
        					exitWithoutSaveDialog_ = null;
        				}
        			}
        		});
		// Kept so closeAnyVisibleDialog can dismiss this dialog later.
		exitWithoutSaveDialog_ = dialogBuilder.show();
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	///////////// SUMMARY DIALOG!!! ///////////////////////////////////////////
	/**
	 * Shows a summary dialog after the game ends, or a level completed.
	 * @param result dialog title; the fail title restarts the current level on OK
	 * @param numKills
	 * @param numLost
	 * @param numBulletsFired
	 * @param numMissilesFired
	 * @param numBulletsHit
	 * @param numMissilesHit
	 * @param messageType
	 * @param backgroundType
	 */
	public static void showSummaryDialog(final Context context, final Resources resources,
			                             final SimThread simThread, final String result,
			                             int numKills, int numLost,
			                             int numBulletsFired, int numMissilesFired,
			                             int numBulletsHit, int numMissilesHit,
			                             SummaryDialogMessageType messageType,
			                             SummaryDialogBackgroundType backgroundType)
	{
		// Initialize background bitmaps if needed
		if (summaryDialogBackgroundBitmapFail_ == null)
		{
			// The Resources passed on the first call decode all four backgrounds, and every later
			// summary dialog reuses them.
			summaryDialogBackgroundBitmapFail_      = BitmapFactory.decodeResource(resources, R.drawable.summary_crash);
			summaryDialogBackgroundBitmapFailDrawable_ = new BitmapDrawable(summaryDialogBackgroundBitmapFail_);
			
			summaryDialogBackgroundBitmapWin_       = BitmapFactory.decodeResource(resources, R.drawable.summary_win);
			summaryDialogBackgroundBitmapWinDrawable_  = new BitmapDrawable(summaryDialogBackgroundBitmapWin_);
			
			summaryDialogBackgroundBitmapBelieve_   = BitmapFactory.decodeResource(resources, R.drawable.summary_believe);
			summaryDialogBackgroundBitmapBelieveDrawable_ = new BitmapDrawable(summaryDialogBackgroundBitmapBelieve_);
			
			summaryDialogBackgroundBitmapFinalWin_   = BitmapFactory.decodeResource(resources, R.drawable.summary_final);
			summaryDialogBackgroundBitmapFinalWinDrawable_ = new BitmapDrawable(summaryDialogBackgroundBitmapFinalWin_);
		}
	
		// Runs after the bitmaps are ready and before the new dialog is built, so an earlier
		// summary or exit dialog is gone first.
		closeAnyVisibleDialog();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(result);
		LayoutInflater factory = LayoutInflater.from(context);
		// Inflated without a parent because setView attaches it to the dialog further down.
		final View dialogView  = factory.inflate(R.layout.alert_dialog_summary, null);
		
		TextView textView      = (TextView) dialogView.findViewById(R.id.dialogSummaryNumKills);
		// Each line is a label, a space and the count, for example the kills label followed by "
		// 12".
		textView.setText(resources.getString(R.string.game_over_dialog_units_killed) + " " + numKills);
		
		textView      = (TextView) dialogView.findViewById(R.id.dialogSummaryNumLost);
		textView.setText(resources.getString(R.string.game_over_dialog_units_lost) + " " + numLost);
		
		// Shows hits over fired, then the hit rate with integer division: 7 hits of 20 shots give
		// 700 / 20, shown as "(35%)", and 2 of 3 give 200 / 3, shown as "(66%)". The percentage is
		// left out when either count is zero, which also keeps the division from seeing a zero
		// divisor.
		textView      = (TextView) dialogView.findViewById(R.id.dialogSummaryBullets);
		textView.setText(   resources.getString(R.string.game_over_dialog_bullets_fired) + " " 
				          + numBulletsHit + "/" + numBulletsFired + " "
				          + resources.getString(R.string.game_over_dialog_hit) + " " 
				          + ((numBulletsHit>0 && numBulletsFired>0)
				        	 ? "(" + numBulletsHit*100 / numBulletsFired + "%)" : ""));
		
		textView      = (TextView) dialogView.findViewById(R.id.dialogSummaryMissiles);
		textView.setText(   resources.getString(R.string.game_over_dialog_missiles_fired) + " " 
		                  + numMissilesHit + "/" + numMissilesFired + " "
				          + resources.getString(R.string.game_over_dialog_hit) + " "  
				          + ((numMissilesHit>0 && numMissilesFired>0)
				        	 ? "(" + numMissilesHit*100 / numMissilesFired + "%)" : ""));
		
		// The lord layout's visibility depends on messageType below, while backgroundLayout gets
		// the drawable chosen by backgroundType.
		View lordLayoutView   = (View)    dialogView.findViewById(R.id.dialogSummaryLordLayout);
		View backgroundLayout = (View)    dialogView.findViewById(R.id.dialogSummaryLayout);
		// Compared with ==, so a null or unlisted type reaches the throw after earlier dialogs
		// were already closed, and no summary dialog is shown.
		if (backgroundType == SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_FAIL)
		{
	        backgroundLayout.setBackgroundDrawable(summaryDialogBackgroundBitmapFailDrawable_);
		}
		else if (backgroundType == SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_WIN)
		{
	        backgroundLayout.setBackgroundDrawable(summaryDialogBackgroundBitmapWinDrawable_);
		}
		else if (backgroundType == SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_FINAL_WIN)
		{
	        backgroundLayout.setBackgroundDrawable(summaryDialogBackgroundBitmapFinalWinDrawable_);
		}
		else if (backgroundType == SummaryDialogBackgroundType.GAME_OVER_BACKGROUND_BELIEVE)
		{
	        backgroundLayout.setBackgroundDrawable(summaryDialogBackgroundBitmapBelieveDrawable_);
		}
		else
		{
			// must exactly name a background type, no default allowed here
			throw new RuntimeException();
		}
		
		// The two pairs of lookups use the same two ids, so each pair refers to the same caption
		// view and the same text view.
		TextView lordCaptionTextView = (TextView) dialogView.findViewById(R.id.dialogSummaryLordCaption);
		TextView lordTextView     = (TextView) dialogView.findViewById(R.id.dialogSummaryLordText);
		TextView lordCapTextView  = (TextView) dialogView.findViewById(R.id.dialogSummaryLordCaption);
		TextView lordText2TextView   = (TextView) dialogView.findViewById(R.id.dialogSummaryLordText);		
		// The first four message types show the lord layout with a caption and body pair.
		// GAME_OVER_LORD_2 hides the caption and sets only the body, leaving the layout as
		// inflated. Any other type hides the whole layout.
		if (messageType==SummaryDialogMessageType.GAME_OVER_FAIL)
		{
			lordLayoutView.setVisibility(View.VISIBLE);
			lordCaptionTextView.setText(resources.getString(R.string.game_over_dialog_message_label_1));
			lordTextView.setText(   resources.getString(R.string.game_over_dialog_message_body_1));
		}
		else if (messageType == SummaryDialogMessageType.GAME_OVER_SUCCESS_NOT_INSANE_DIFFICULTY)
		{
			lordLayoutView.setVisibility(View.VISIBLE);
			lordCaptionTextView.setText(resources.getString(R.string.game_over_dialog_message_label_2a));
			lordTextView.setText(resources.getString(R.string.game_over_dialog_message_body_2a));
		}
		else if (messageType ==SummaryDialogMessageType.GAME_OVER_SUCCESS_INSANE_DIFFICULTY)
		{
			lordLayoutView.setVisibility(View.VISIBLE);
			lordCaptionTextView.setText(resources.getString(R.string.game_over_dialog_message_label_2b));
			lordTextView.setText(resources.getString(R.string.game_over_dialog_message_body_2b));
		}
		else if (messageType ==SummaryDialogMessageType.GAME_OVER_SUCCESS_LAST_MISSION_INSANE_DIFFICULTY)
		{
			lordLayoutView.setVisibility(View.VISIBLE);
			lordCaptionTextView.setText(resources.getString(R.string.game_over_dialog_message_label_3));
			lordTextView.setText(resources.getString(R.string.game_over_dialog_message_body_3));
		}
		else if (messageType ==SummaryDialogMessageType.GAME_OVER_LORD_1)
		{
			lordLayoutView.setVisibility(View.VISIBLE);
			lordCapTextView.setText(resources.getString(R.string.lord_cap_1));
			lordTextView.setText(resources.getString(R.string.lord_text_1));
		}
		else if (messageType ==SummaryDialogMessageType.GAME_OVER_LORD_2)
		{
			lordCapTextView.setVisibility(View.GONE);
			lordText2TextView.setText(resources.getString(R.string.lord_text_2));
		}
		else
		{  
			lordLayoutView.setVisibility(View.GONE); // no Lord text
		}
		
		// OK picks its action by comparing the dialog title with the fail title string: a match
		// restarts the current level, and any other title opens the level config menu.
		dialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Logger.logInfo("WidgetUtil showSummaryDialog OK button clicked. simThread status: " + simThread.simThreadState_);
						if (result.equals(resources.getString(R.string.game_over_dialog_title_fail)))
						{
							// When restartCurrentLevel returns false the sim is not resumed, and
							// the reference is still cleared below.
							boolean success = simThread.getGameStateManager().restartCurrentLevel();
							if (success)
							{
								// Only resume the simThread if the mission restarted successfully
								simThread.resumeSim("restart current level");
							}
						}
						else
						{
							simThread.getGameStateManager().stopPlayingAndShowLevelConfigMenu();
						}
						summaryDialog_ = null;
					}
				});
		// Only the back key is consumed: it returns to the main menu and dismisses the dialog;
		// other keys return false so default handling still applies.
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Logger.logInfo("WidgetUtil showSummaryDialog back button clicked. simThread status: " + simThread.simThreadState_);
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					simThread.getGameStateManager().stopPlayingAndShowMainMenu();
					dialog.dismiss();
					summaryDialog_ = null;
					result = true;
				}
				return result;
			}
		});
		// Not cancelable, so back does not simply cancel the dialog and only the key listener
		// above responds to it.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setView(dialogView);
		// show() builds and displays the dialog; the returned dialog is stored for
		// closeAnyVisibleDialog.
		summaryDialog_ = dialogBuilder.show();	
	}
	

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	///////////// CENTER PHONE TILT SENSOR DIALOG!!! ///////////////////////////////////////////
	/**
	 * Shows a popup dialog box with a "remember" checkbox, which calls centerSensorValues() when the user
     * clicks the OK button.
	 * Only ONE can be shown at a time.
	 * @param context
	 * @param resources
	 * @param simThread
	 * @param pauseAndResumeSim
	 */
	public static void showCenterSensorDialog(final Context context, final Resources resources,
			                                  final SimThread simThread,
			                                  final boolean pauseAndResumeSim)
	{
		// If one is already tracked the call does nothing, so the listener state below is also
		// left unchanged.
		if (centerSensorDialog_ == null)
		{
			closeAnyVisibleDialog();
			Logger.logInfo("WidgetUtil showCenterSensorDialog, pauseAndResumeSim: " + 
		                   pauseAndResumeSim);
			// The listener state is set before the dialog appears, while the sensor is being
			// calibrated.
			MainActivityBase.sensorOriEventListener_.state_ = 
					SensorOriEventListener.State.CALIBRATE_DIALOG_SHOWN;
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setTitle(resources.getString(R.string.sensor_calibrate_dialog_title));
			LayoutInflater factory = LayoutInflater.from(context);
			final View dialogView  = factory.inflate(R.layout.alert_dialog_calibrate_tilt, null);			
			final CheckBox checkRemember = (CheckBox) dialogView.findViewById(R.id.dialog_phone_tilt_remember);			
			dialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Logger.logInfo("WidgetUtil centerSensorDialog, OK button clicked");
							// The checkbox value goes to centerSensorValues as its first argument;
							// the sim is resumed only when the caller passed pauseAndResumeSim as
							// true.
							MainActivityBase.sensorOriEventListener_.centerSensorValues(checkRemember.isChecked(), simThread);
							if (pauseAndResumeSim)
							{
								simThread.resumeSim("sensor calibrate dialog OK clicked");
							}
							centerSensorDialog_ = null;
						}
					});
			// Not cancelable and with no negative button, so the dialog closes only through OK or
			// closeAnyVisibleDialog.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setView(dialogView);
			centerSensorDialog_ = dialogBuilder.show();
		}
	}

	
}
