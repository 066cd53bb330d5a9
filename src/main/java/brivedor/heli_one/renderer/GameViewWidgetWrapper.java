/*
 * Drives the game's on-screen widgets by packing each request into a Bundle whose "type" entry
 * names a WidgetMessageHandler.MessageType, then posting it through
 * GameView.widgetMessageHandler_, so the views change only when that handler later processes the
 * message on its looper thread. Most public methods send exactly one such message or combine a few
 * in a fixed order. The visibility queries and writeToStream instead read views directly from
 * MainActivityBase.resourceIdViewMap_, so they see current view state and not requests still
 * queued. State kept here is a countdown for the timed game-status text and cached race statistics
 * that suppress messages for unchanged values.
 */
package brivedor.heli_one.renderer;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import brivedor.heli_one.app.GameView;
import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.WidgetMessageHandler;
import brivedor.heli_one.app.ground_combat.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GameViewWidgetWrapper
{
   private static final long serialVersionUID = 1L;

   /**
    * showSummaryDialog sends these values by ordinal, so inserting or reordering constants,
    * including the __GAME_OVER_LORD_BEGIN entry, shifts the numbers the receiving side gets.
    */
   public enum SummaryDialogMessageType
   {
      GAME_OVER_FAIL,
      GAME_OVER_SUCCESS_NOT_INSANE_DIFFICULTY,
      GAME_OVER_SUCCESS_INSANE_DIFFICULTY,
      GAME_OVER_SUCCESS_LAST_MISSION_INSANE_DIFFICULTY,

      __GAME_OVER_LORD_BEGIN,

      GAME_OVER_LORD_1,
      GAME_OVER_LORD_2,
   }

   /**
    * Also sent by ordinal in showSummaryDialog, so constant order is part of the message contract.
    */
   public enum SummaryDialogBackgroundType
   {
      GAME_OVER_BACKGROUND_FAIL,
      GAME_OVER_BACKGROUND_WIN,
      GAME_OVER_BACKGROUND_FINAL_WIN,
      GAME_OVER_BACKGROUND_BELIEVE,
   }

   /**
    * Filled by readFromStream and consumed by init, which reapplies the message and then zeroes
    * the timer.
    */
   private String deserializedGameStatusMsg_;
   private int deserializedGameStatusMsgTimer_ = 0;

   /**
    * Mirrors the text last sent by setTutorialMsg so getLastTutorialMsg can return it without
    * reading the view.
    */
   private String lastTutorialMsg_ = new String();
   /**
    * Seconds left before the game-status text is hidden; 0 means no countdown is running, so a
    * message set with 0 seconds stays until cleared.
    */
   private int gameStatusMsgTimer_ = 0;

   /**
    * Cached race stats start at -1 so the first onFrameUpdateRaceStats call with any non-negative
    * value counts as a change and fills the widgets.
    */
   private int heliHp_ = -1;
   private int totalUnitSupplyHeli_ = -1;
   private int totalUnitSupplyEnemy_ = -1;
   private int moneyHeli_ = -1;
   private int moneyEnemy_ = -1;

   /**
    * Read only when money changes, so toggling it through setMoneyVisibility does not redraw the
    * money text until the next change.
    */
   private boolean showEnemyMoneyAlso_ = false;

   /**
    * Writes the remaining countdown and then the status text read straight from the view;
    * readFromStream must read them back in the same int-then-UTF order.
    */
   public void writeToStream(ObjectOutputStream oos) throws IOException
   {
      oos.writeInt(gameStatusMsgTimer_);
      TextView tv = (TextView) MainActivityBase.resourceIdViewMap_.get(R.id.GameStatusText);
      oos.writeUTF(tv.getText().toString());
   }

   /**
    * Restores the countdown and text written by writeToStream, then lets init decide whether to
    * show them again.
    */
   public void readFromStream(ObjectInputStream ois) throws IOException
   {
      deserializedGameStatusMsgTimer_ = ois.readInt();
      deserializedGameStatusMsg_ = ois.readUTF();

      init();
   }

   private void init()
   {
      // Text is reapplied only when a countdown was running; with a saved timer of 0 the text is
      // read from the stream but not shown.
      if (deserializedGameStatusMsgTimer_ != 0)
      {
         setTimedGameStatusMsg(deserializedGameStatusMsg_,
                               deserializedGameStatusMsgTimer_);

         deserializedGameStatusMsgTimer_ = 0;
      }
   }

   /**
    * Hides the view without sending any text, so the old text stays in the view while it is
    * invisible.
    */
   public void clearMessage(int resourceId)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SET_TEXT_VIEW_FROM_RES_ID.toString());
      b.putInt("resId", resourceId);
      b.putInt("viz", TextView.INVISIBLE);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);

      // Clearing the status text also stops its countdown, so a later onOneSecondElapsed call
      // cannot clear a newer message early.
      if (resourceId == R.id.GameStatusText)
      {
         gameStatusMsgTimer_ = 0;
      }
   }

   /**
    * The countdown is set before the message is sent; for example sec = 3 hides the text on the
    * third following onOneSecondElapsed call.
    */
   public void setTimedGameStatusMsg(String msg, int sec)
   {
      gameStatusMsgTimer_ = sec;
      setMessage(R.id.GameStatusText, msg, R.color.text_game_status);
   }

   public void setMessage(int resourceId, String msg, int baseColorResId)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SET_TEXT_VIEW_FROM_RES_ID.toString());
      b.putInt("resId", resourceId);
      b.putString("text", msg);
      b.putInt("viz", View.VISIBLE);
      b.putInt("colorResId", baseColorResId);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void setVisibility(int resourceId, int vis, boolean bringToFront)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SET_VISIBILITY_VIEW_FROM_RES_ID.toString());
      b.putInt("resId", resourceId);
      b.putInt("viz", vis);
      b.putBoolean("bringToFront", bringToFront);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void setMessage(int resourceId, String msg)
   {
      setMessage(resourceId, msg, R.color.white_text);
   }

   /**
    * Counts the status text down by one per call and hides it when the counter reaches 0; a
    * counter already at 0 is left alone, which keeps untimed messages visible.
    */
   public void onOneSecondElapsed()
   {
      if (gameStatusMsgTimer_ > 0)
      {
         --gameStatusMsgTimer_;
         if (gameStatusMsgTimer_ == 0)
         {
            clearMessage(R.id.GameStatusText);
         }
      }
   }

   /**
    * The pause overlay is hidden after the menu request is queued; both messages are handled in
    * the order sent.
    */
   public void showMainMenu()
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_MAIN_MENU.toString());
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);

      hidePauseStatusMsg();
   }

   public void showPreviousLevelConfigMenu()
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_PREVIOUS_LEVEL_CONFIG_MENU.toString());
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);

      hidePauseStatusMsg();
   }

   public void setDialogScrollBarViz(int viz)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_HIDE_PATH_EDITOR_SCROLLBAR.toString());
      b.putInt("viz", viz);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   /**
    * Unlike notifyLoadedMeshOnly, this adds the "loadedSavedState" flag so the receiver can tell
    * whether saved state was also loaded.
    */
   public void notifyLoadedMeshAndState(boolean loadSavedStateFromFileSuccess)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.LOADING_FINISHED.toString());
      b.putBoolean("success", true);
      b.putBoolean("loadedSavedState", loadSavedStateFromFileSuccess);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void notifyShowingRating()
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOWING_RATING.toString());
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void notifyHideRating()
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.HIDE_RATING.toString());
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void notifyLoadedMeshOnly()
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.LOADING_FINISHED.toString());
      b.putBoolean("success", true);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   /**
    * Sends the same LOADING_FINISHED type as the success notifications, with success false and the
    * string resource to explain why.
    */
   public void notifyLoadingFailed(int reasonStrId)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.LOADING_FINISHED.toString());
      b.putBoolean("success", false);
      b.putInt("reasonStrId", reasonStrId);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void setEnemySupplyLabelImage(int resourceId)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SET_ENEMY_SUPPLY_LABEL_IMAGE.toString());
      b.putInt("resId", resourceId);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void notifyStartSaving()
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.START_SAVING_SOMETHING.toString());
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void notifyFinishedSaving()
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.FINISHED_SAVING_SOMETHING.toString());
      b.putBoolean("success", true);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   /**
    * Both enum arguments are dereferenced for their ordinals, so neither may be null.
    */
   public void showSummaryDialog(String result,
                                 int numKills,
                                 int numLost,
                                 int numBulletsFired,
                                 int numMissilesFired,
                                 int numBulletsHit,
                                 int numMissilesHit,
                                 SummaryDialogMessageType messageType,
                                 SummaryDialogBackgroundType backgroundType,
                                 boolean commitPlayHistory)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_SUMMARY_DIALOG.toString());
      b.putString("result", result);
      b.putInt("numKills", numKills);
      b.putInt("numLost", numLost);
      b.putInt("numBulletsFired", numBulletsFired);
      b.putInt("numMissilesFired", numMissilesFired);
      b.putInt("numBulletsHit", numBulletsHit);
      b.putInt("numMissilesHit", numMissilesHit);
      b.putInt("messageType", messageType.ordinal());
      b.putInt("backgroundType", backgroundType.ordinal());
      b.putBoolean("commitPlayHistory", commitPlayHistory);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }


   public void showMainMenuWarning(int msgStrId)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_MAIN_MENU_WARNING.toString());
      b.putInt("msgStrId", msgStrId);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void showBuyReinforceButton(boolean show)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_REINFORCE_MENU_BUTTON.toString());
      b.putBoolean("show", show);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void showAllyUnitBuyButtons(boolean show,
                                      String where)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_ALLY_UNIT_BUY_BUTTONS.toString());
      b.putBoolean("show", show);
      b.putString("where", where);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void toggleBuyReinforceButtons()
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.TOGGLE_ALLY_UNIT_BUY_BUTTONS.toString());
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void refreshBuyReinforceButtons(int coolingResId)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.REFRESH_ALLY_UNIT_BUY_BUTTONS.toString());
      b.putInt("coolingResId", coolingResId);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   /**
    * Reads the view's visibility directly, so a SHOW_ALLY_UNIT_BUY_BUTTONS request still waiting
    * in the handler queue is not yet reflected.
    */
   public boolean isBuyHeliButtonsShown()
   {
      return MainActivityBase.resourceIdViewMap_.get(R.id.BuyButtonsLayout).getVisibility() == View.VISIBLE;
   }

   public void showCalibrateTiltSensorDialog(boolean pauseAndResumeSim)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_CALIBRATE_TILT_DIALOG.toString());
      b.putBoolean("pauseAndResumeSim", pauseAndResumeSim);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   public void showBuyReinforcementCta(boolean show)
   {
      Message handlerMsg = GameView.widgetMessageHandler_.obtainMessage();
      Bundle b = new Bundle();
      b.putString("type", WidgetMessageHandler.MessageType.SHOW_BUY_REINFORCEMENT_CTA.toString());
      b.putBoolean("show", show);
      handlerMsg.setData(b);
      GameView.widgetMessageHandler_.sendMessage(handlerMsg);
   }

   /**
    * Hides the unit-buy buttons first, then shows the pause layout brought to the front, then sets
    * its text; all three are queued in that order.
    */
   public void showPauseStatusMsg(String msg)
   {
      showAllyUnitBuyButtons(false, "");

      setVisibility(R.id.PauseLayout, View.VISIBLE, true);
      setMessage(R.id.PauseStatusText, msg, R.color.text_game_status);
   }

   public boolean isPauseStatusMsgShown()
   {
      // Like isBuyHeliButtonsShown, this sees only visibility changes the handler has already
      // applied.
      return MainActivityBase.resourceIdViewMap_.get(R.id.PauseLayout).getVisibility() == View.VISIBLE;
   }

   public void hidePauseStatusMsg()
   {
      setVisibility(R.id.PauseLayout, View.INVISIBLE, false);
   }

   /**
    * Same as setTimedGameStatusMsg, including resetting the countdown to sec.
    */
   public void setGameStatusMsg(String msg, int sec)
   {
      setTimedGameStatusMsg(msg, sec);
   }

   public void setLevelInfoText(String info)
   {
      setVisibility(R.id.LevelInfoText, View.VISIBLE, false);
      setMessage(R.id.LevelInfoText, info, R.color.level_info);
   }

   /**
    * Reads heliHp_, so onFrameUpdateRaceStats must store the new value before calling this.
    */
   protected void onHeliHpChanged()
   {
      setMessage(R.id.RaceStatHeliHP, Integer.toString(heliHp_), R.color.text_hit_point);
   }

   public void setMoneyVisibility(int vis,
                                  boolean showEnemyMoney)
   {
      showEnemyMoneyAlso_ = showEnemyMoney;
      setVisibility(R.id.RaceStatMoneyLayout, vis, false);
   }

   /**
    * With enemy money shown the text is built from both values, for example 120 and 80 give "120 /
    * 80" in the money colour; otherwise only the heli amount is shown in the default white.
    */
   protected void onMoneyChanged(int moneyHeli, int moneyEnemy)
   {
      if (showEnemyMoneyAlso_)
      {
         setMessage(R.id.RaceStatMoney,
                    Integer.toString(moneyHeli) + " / " + moneyEnemy,
                    R.color.text_money);
      }
      else
      {
         setMessage(R.id.RaceStatMoney, Integer.toString(moneyHeli));
      }
   }

   protected void onTotalUnitSupplyHeliChanged(int supply)
   {
      setMessage(R.id.RaceStatTotalUnitSupplyHeli, Integer.toString(supply), R.color.text_unit_supply);
   }

   protected void onTotalUnitSupplyEnemyChanged(int supply)
   {
      setMessage(R.id.RaceStatTotalUnitSupplyEnemy, Integer.toString(supply), R.color.text_unit_supply);
   }

   public void setTutorialMsg(String msg)
   {
      setMessage(R.id.GameTutorialText, msg, R.color.text_tutorial);
      lastTutorialMsg_ = msg;
   }

   /**
    * Resets the cached tutorial text together with hiding the view, so getLastTutorialMsg reflects
    * the clear.
    */
   public void clearTutorialMsg()
   {
      clearMessage(R.id.GameTutorialText);
      lastTutorialMsg_ = "";
   }

   public String getLastTutorialMsg()
   {
      return lastTutorialMsg_;
   }

   /**
    * Compares each incoming stat with its cached value and sends a widget message only on a
    * change, so a per-frame call does not flood the handler; frameLengthMsec is not read.
    */
   public void onFrameUpdateRaceStats(int frameLengthMsec,
                                      int heliHp,
                                      int totalUnitSupplyHeli,
                                      int totalUnitSupplyEnemy,
                                      int moneyHeli,
                                      int moneyEnemy)
   {
      if (heliHp != heliHp_)
      {
         // Assigned before the callback because onHeliHpChanged reads the field rather than taking
         // the value as an argument.
         heliHp_ = heliHp;
         onHeliHpChanged();
      }

      if (totalUnitSupplyHeli != totalUnitSupplyHeli_)
      {
         onTotalUnitSupplyHeliChanged(totalUnitSupplyHeli);
         totalUnitSupplyHeli_ = totalUnitSupplyHeli;
      }

      if (totalUnitSupplyEnemy != totalUnitSupplyEnemy_)
      {
         onTotalUnitSupplyEnemyChanged(totalUnitSupplyEnemy);
         totalUnitSupplyEnemy_ = totalUnitSupplyEnemy;
      }

      // Money for both sides is treated as one widget, so a change to either value redraws the
      // combined text and updates both caches.
      if (moneyHeli != moneyHeli_ ||
          moneyEnemy != moneyEnemy_)
      {
         onMoneyChanged(moneyHeli, moneyEnemy);
         moneyHeli_ = moneyHeli;
         moneyEnemy_ = moneyEnemy;
      }
   }
}
