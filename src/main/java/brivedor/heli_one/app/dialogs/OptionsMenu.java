/*
 * Builds the game's options dialog, plus a small debug dialog of toggle buttons, and binds each
 * seek bar and check box to a named float or boolean item in the Config singleton. showOptionsMenu
 * loads the current values into the widgets through processSeekBarFloatOption and
 * processCheckBoxBooleanOption. Those helpers also attach listeners that write user changes back
 * under the same key and set anyOptionChanged_. Rows get alternating backgrounds from the shared
 * layoutColorUsed toggle, so the order of the setAlternateLayoutColor calls decides each row's
 * color. resources_ and audioManager_ are assigned in showOptionsMenu before its first
 * updateSoundVolumeInfo call, which reads both.
 */
package brivedor.heli_one.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.SimThread;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;

public class OptionsMenu
{ //----------------------------------------------------------------------------------------------
  /**
   * Brightness range handed to processSeekBarFloatOption, which maps it linearly onto the seek
   * bar's 0..100 progress scale.
   */
  public static final float COLOR_GLOBAL_MIN       = 0.80f;
  public static final float COLOR_GLOBAL_MAX       = 2.00f;
  public static final float COLOR_GLOBAL_MUL_INIT  = 1.60f;
  /**
   * Sound volume range, mapped onto 0..100 progress in the same way as brightness.
   */
  public static final float SOUND_VOLUME_MIN       = 0.10f;
  public static final float SOUND_VOLUME_MAX       = 1.00f;
  public static final float SOUND_VOLUME_INIT      = 0.50f;
  //----------------------------------------------------------------------------------------------
  private static final  int    layoutColor1 = Color.rgb( 10,  40,  50 );
  private static final  int    layoutColor2 = Color.rgb( 10,  50,  40 );
  /**
   * Remembers which background was applied last. Starting at 2 makes the first row that gets
   * colored use layoutColor1.
   */
  private               int    layoutColorUsed = 2;
  //----------------------------------------------------------------------------------------------
  public                boolean anyOptionChanged_;
  
  private Resources       resources_;
  /**
   * The value picked during the current drag. It is shared by every seek bar listener, which works
   * because only one bar is dragged at a time. Float.MIN_VALUE means nothing has been picked yet.
   */
  private float           seekBarTempValueFloat_;
  private AudioManager    audioManager_;
  //----------------------------------------------------------------------------------------------
  public OptionsMenu ( )
  { //--------------------------------------------------------------------------------------------
  }
  //-----------------------------------------------------------------------------------------------
  public void showOptionsMenu ( Context context, final SimThread simThread )
  { //--------------------------------------------------------------------------------------------
    // Kept so that updateSoundVolumeInfo can look up its label strings later from listener
    // callbacks.
    resources_ = simThread.resources_;
    
    final OptionsDialog dialog = new OptionsDialog( context, this, simThread );
    dialog.setContentView( R.layout.dialog_options );
    dialog.setTitle(simThread.resources_.getString(brivedor.heli_one.app.ground_combat.R.string.option_dialog_title));
    // While the dialog has focus, the hardware volume keys adjust the music stream, which is the
    // stream whose level updateSoundVolumeInfo reports.
    dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Must be assigned before the updateSoundVolumeInfo call below, which queries it.
    audioManager_ = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    
    processSeekBarFloatOption(
      dialog, 
      R.id.OptionsBrightnessSeekbar, "color_global_mul", 
      COLOR_GLOBAL_MIN, 
      COLOR_GLOBAL_MAX );
    setAlternateLayoutColor( dialog, R.id.OptionsBrightnessLayout );
    
    processSeekBarFloatOption(
      dialog, 
      R.id.OptionsSoundVolumeSeekbar, "sound_volume", 
      SOUND_VOLUME_MIN, 
      SOUND_VOLUME_MAX );
    setAlternateLayoutColor( dialog, R.id.OptionsSoundVolumeLayout );

    TextView soundInfoTextView = (TextView)dialog.findViewById( R.id.OptionsSoundInfoText );
    // Fills in the initial sound text. This relies on the volume seek bar already having been
    // positioned by the processSeekBarFloatOption call above.
    updateSoundVolumeInfo( soundInfoTextView, (SeekBar)dialog.findViewById( R.id.OptionsSoundVolumeSeekbar )  );
    
    GameState gameState = simThread.getGameStateManager().getGameState();
    
    // Tilt settings are editable only when the game state does not force a tilt mode. Otherwise
    // the whole tilt block is hidden.
    if ( gameState.forceTiltControlMove_ == GameState.ControlMoveForceType.FORCE_NONE )
    { //------------------------------------------------------------------------------------------
      setAlternateLayoutColor( dialog, R.id.OptionsControlTiltLayout );
      
      processCheckBoxBooleanOption( dialog, R.id.OptionsControlTiltEnable, "control_tilt_enabled" );
      
      processSeekBarFloatOption(
        dialog, 
        R.id.OptionsControlTiltSensiHorz, "control_tilt_sensi_horz", 
        Config.getSingleton().controlTiltSensiHorzMin_, 
        Config.getSingleton().controlTiltSensiHorzMax_ );
  
      processSeekBarFloatOption(
        dialog, 
        R.id.OptionsControlTiltDeadHorz, "control_tilt_deadzone_horz", 
        Config.getSingleton().controlTiltDeadzoneHorzMin_, 
        Config.getSingleton().controlTiltDeadzoneHorzMax_ );
      
      processSeekBarFloatOption(
        dialog, 
        R.id.OptionsControlTiltSensiVert, "control_tilt_sensi_vert", 
        Config.getSingleton().controlTiltSensiVertMin_, 
        Config.getSingleton().controlTiltSensiVertMax_ );
      
      processSeekBarFloatOption(
        dialog, 
        R.id.OptionsControlTiltDeadVert, "control_tilt_deadzone_vert", 
        Config.getSingleton().controlTiltDeadzoneVertMin_, 
        Config.getSingleton().controlTiltDeadzoneVertMax_ );
      
      // The move-by-button box is looked up here, although its own binding happens further down,
      // because the turn listener below has to clear and lock it.
      final CheckBox turnByButtonCheckBox = (CheckBox)dialog.findViewById( R.id.OptionsControlTiltTurnButton );
      final CheckBox moveByButtonCheckBox = (CheckBox)dialog.findViewById( R.id.OptionsControlMoveButtonEnable );
      
      turnByButtonCheckBox.setChecked( 
        Config.getSingleton().getOptionsItemBoolean( "control_tilt_turn_by_button" ) );
      
      // A custom listener is used instead of processCheckBoxBooleanOption because the two boxes
      // interact. For example, if move is checked and the user checks turn, move is unchecked and
      // saved as false, then made unclickable. Unchecking turn makes move clickable again.
      turnByButtonCheckBox.setOnClickListener
      (
        new View.OnClickListener()
        {
          @Override
          public void onClick( final View view )
          {
            anyOptionChanged_ = true;
            
            Config.getSingleton().setOptionsItemBoolean( 
              "control_tilt_turn_by_button",
              turnByButtonCheckBox.isChecked() );
            
            // turning by button and moving by button exclude each other
            if ( moveByButtonCheckBox.isChecked() && turnByButtonCheckBox.isChecked() )
            {
              moveByButtonCheckBox.setChecked( false );
              Config.getSingleton().setOptionsItemBoolean( "control_move_button_enabled", false );
            }
            
            moveByButtonCheckBox.setClickable( turnByButtonCheckBox.isChecked() == false );
          }
        }
      );
    } //-----------------------------------------------------------------------------------------
    else
    {
      dialog.findViewById( R.id.OptionsControlTiltLayout ).setVisibility( View.GONE );
    }
    
    // Fixed ranges for the on-screen button options. For example, a brightness of 0.7 gives
    // progress (0.7-0.4)/0.59*100 ≈ 50.8, which is truncated to 50.
    processSeekBarFloatOption(
      dialog, 
      R.id.OptionsControlButtonsVertPosSeekBar, "control_buttons_vert_pos", 
      0.0f, 
      0.9f );
      
    processSeekBarFloatOption(
      dialog, 
      R.id.OptionsControlButtonsBrightnessSeekBar, "control_buttons_brightness", 
      0.4f, 
      0.99f );
    
    processSeekBarFloatOption(
      dialog, 
      R.id.OptionsControlButtonsMarginSeekbar, "control_buttons_additional_margin", 
      0.0f, 
      30.0f );
    
    // A single background covers the whole row holding the three button seek bars above.
    setAlternateLayoutColor( dialog, R.id.OptionsControlButtonsLayout );
    
    if ( gameState.forceButtonControlMove_ == GameState.ControlMoveForceType.FORCE_NONE )
    {
      setAlternateLayoutColor( dialog, R.id.OptionsControlMoveButtonLayout );
      
      processCheckBoxBooleanOption( dialog, R.id.OptionsControlMoveButtonEnable, "control_move_button_enabled" );
      
      // Moving by button starts unclickable when turning by button is already on.
      if ( gameState.forceTiltControlMove_ == GameState.ControlMoveForceType.FORCE_NONE )
      {
        // Reads the turn box state loaded in the tilt block, so this must run after that block. It
        // mirrors the rule enforced by the turn listener.
        dialog.findViewById( R.id.OptionsControlMoveButtonEnable ).setClickable(
          ( (CheckBox)dialog.findViewById( R.id.OptionsControlTiltTurnButton ) ).isChecked() == false );
      }
    }
    else
    {
      dialog.findViewById( R.id.OptionsControlMoveButtonLayout ).setVisibility( View.GONE );
    }
    
    processCheckBoxBooleanOption( dialog, R.id.OptionsCameraShowGround, "camera_always_show_ground" );
    setAlternateLayoutColor( dialog, R.id.OptionsCameraShowGroundLayout );
      
    processCheckBoxBooleanOption( dialog, R.id.OptionsShowStatFps, "show_fps" );
    setAlternateLayoutColor( dialog, R.id.OptionsShowFpsLayout );
    
    processCheckBoxBooleanOption( dialog, R.id.OptionsMoveFeedbackEnable, "control_move_feedback_enabled" );
    processSeekBarFloatOption( 
      dialog,
      R.id.OptionsMoveFeedbackBrightness,
      "control_move_feedback_brightness",
      Config.getSingleton().controlMoveFeedbackBrightnessMin_,
      Config.getSingleton().controlMoveFeedbackBrightnessMax_ );
    setAlternateLayoutColor( dialog, R.id.OptionsControlMoveFeedbackLayout );
    
    processCheckBoxBooleanOption( dialog, R.id.OptionsAutoCollAvoidance, "auto_coll_prevention" );
    setAlternateLayoutColor( dialog, R.id.OptionsAutoCollPrevLayout );
             
    // Cancelable, so the back key closes the dialog.
    dialog.setCancelable( true );
    dialog.show();
    
    // show() returns without waiting for the user, so this runs before any edit. Loading values
    // above never sets the flag anyway, since onProgressChanged checks fromUser and setChecked
    // does not fire click listeners.
    anyOptionChanged_ = false;
  }
  //----------------------------------------------------------------------------------------------
  public void showDebugOptionsMenu ( Context context, final SimThread simThread )
  { //--------------------------------------------------------------------------------------------
    // Buttons are created in code and appended to the DebugOptionsDialog layout. Each click
    // inverts one Config flag, and nothing is persisted through the options items.
    final OptionsDialog dialog = new OptionsDialog( context, this, simThread );
    dialog.setContentView( R.layout.dialog_debug_options );
    dialog.setTitle("__DEBUG Options");
    
    LinearLayout linearLayout = (LinearLayout)dialog.findViewById( R.id.DebugOptionsDialog );
    
    Button button;
    
    button = new Button( context );
    button.setText( "collision info" );
    button.setOnClickListener( new View.OnClickListener()
    { 
      @Override
      public void onClick(View v)
      {
        // Each press flips the flag, so pressing twice restores the previous state.
        Config.getSingleton().showCollDebugInfo_ = ( Config.getSingleton().showCollDebugInfo_ == false );
      }
    } ); 
    linearLayout.addView( button );
    
    button = new Button( context );
    button.setText( "heli info" );
    button.setOnClickListener( new View.OnClickListener()
    { 
      @Override
      public void onClick(View v)
      {
        Config.getSingleton().showHeliInfo_ = ( Config.getSingleton().showHeliInfo_ == false );
      }
    } ); 
    linearLayout.addView( button );
    
    dialog.setCancelable( true );
    dialog.show();
  }
  //----------------------------------------------------------------------------------------------
  private void processSeekBarFloatOption 
  (  
    final Dialog          dialog, 
    final int             seekBarResId, 
    final String          prefKeyName, 
    final float           minValue, 
    final float           maxValue )
  { //--------------------------------------------------------------------------------------------
    // Precondition: seekBarResId must name a SeekBar in the dialog's current layout.
    final SeekBar seekbar = (SeekBar)dialog.findViewById( seekBarResId );
    
    float value = Config.getSingleton().getOptionsItemFloat( prefKeyName );
    
    // Maps the stored value to 0..100. For example, sound_volume 0.5 in the range 0.1..1.0 gives
    // (0.4/0.9)*100 = 44.4, which the int cast truncates to progress 44.
    float percent = ( ( value - minValue ) / ( maxValue - minValue ) ) * (float)100;
    
    seekbar.setProgress( (int)percent );
    
    // The listener is attached after setProgress, so the initial positioning does not trigger it.
    seekbar.setOnSeekBarChangeListener
    ( 
      new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged( final SeekBar seekBar, final int progress, final boolean fromUser )
        {
          if ( fromUser )
          {
            // Inverse of the mapping above. For example, progress 44 gives 44*0.9/100+0.1 = 0.496,
            // so a round trip can shift the stored value slightly.
            seekBarTempValueFloat_ = (float)progress * ( maxValue - minValue ) / (float)100 + minValue;
            anyOptionChanged_ = true;
          }
          
          // The sound text is refreshed on every progress change of the volume bar, whether or not
          // the user caused it. The stored value only changes on release.
          if ( seekBar == dialog.findViewById( R.id.OptionsSoundVolumeSeekbar ) )
          {
            TextView soundInfoTextView = (TextView)dialog.findViewById( R.id.OptionsSoundInfoText );
            updateSoundVolumeInfo( soundInfoTextView, seekBar );
          }
        }
  
        @Override
        public void onStartTrackingTouch( final SeekBar seekBar )
        {
          // Float.MIN_VALUE marks "no value changed by the user yet"
          seekBarTempValueFloat_ = Float.MIN_VALUE;
        }
  
        @Override
        public void onStopTrackingTouch( final SeekBar seekBar )
        {
          // The value is written once, when the drag ends, and only if the user actually moved the
          // bar during it. A bare touch leaves the config unchanged.
          if ( seekBarTempValueFloat_ != Float.MIN_VALUE )
          {
            Config.getSingleton().setOptionsItemFloat( prefKeyName, seekBarTempValueFloat_ );
          }
        }
      }
    );
  }
  //----------------------------------------------------------------------------------------------
  private void processCheckBoxBooleanOption 
  (
    final Dialog          dialog, 
    final int             checkBoxResId, 
    final String          prefKeyName )
  { //--------------------------------------------------------------------------------------------
    // Precondition: checkBoxResId must name a CheckBox in the dialog's current layout.
    final CheckBox checkBox = (CheckBox)dialog.findViewById( checkBoxResId );
    checkBox.setChecked( Config.getSingleton().getOptionsItemBoolean( prefKeyName ) );
    checkBox.setOnClickListener( new View.OnClickListener()
    { 
      @Override
      public void onClick(View v)
      {
        anyOptionChanged_ = true;
        // By the time onClick runs, the box has already toggled, so isChecked() is the new state
        // to store.
        Config.getSingleton().setOptionsItemBoolean( prefKeyName, checkBox.isChecked() );
      }
    } );  
  }
  //----------------------------------------------------------------------------------------------
  private void setAlternateLayoutColor ( final Dialog dialog, final int layoutResId )
  { //--------------------------------------------------------------------------------------------
    View layout = dialog.findViewById( layoutResId );
    
    setAlternateLayoutColor( layout );
  }
  //----------------------------------------------------------------------------------------------
  private void setAlternateLayoutColor ( final View layout )
  { //--------------------------------------------------------------------------------------------
    // Alternates on each call. The first call paints layoutColor1 and stores 1, the second paints
    // layoutColor2 and stores 2, and so on.
    if ( layoutColorUsed == 2 )
    {
      layout.setBackgroundColor( layoutColor1 );
      layoutColorUsed = 1;
    }
    else
    {
      layout.setBackgroundColor( layoutColor2 );
      layoutColorUsed = 2;
    }
  }
  //-----------------------------------------------------------------------------------------------
  protected void updateSoundVolumeInfo( TextView soundInfoTextView, SeekBar volumeSeekBar )
  { //--------------------------------------------------------------------------------------------
    int streamVolume    = audioManager_.getStreamVolume( AudioManager.STREAM_MUSIC );
    int streamMaxVolume = audioManager_.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
    int seekbarValue    = volumeSeekBar.getProgress();
    int seekbarMax      = volumeSeekBar.getMax();
    
    // The effective percentage is the stream level scaled by the seek bar position, using integer
    // math that truncates at each step. For example, stream 10/15 with seek bar 50/100 gives
    // 10*100*50 = 50000, then /15 = 3333, then /100 = 33%.
    final int actualVolume = ( streamVolume * 100 * seekbarValue ) / streamMaxVolume / seekbarMax;
    
    soundInfoTextView.setText 
    (
      resources_.getString( R.string.option_dialog_sound_volume_1 ) + " " + streamVolume + "/" + streamMaxVolume 
        + ", " + resources_.getString( R.string.option_dialog_sound_volume_2 ) + " " + actualVolume + "%"
    );
  }
}
