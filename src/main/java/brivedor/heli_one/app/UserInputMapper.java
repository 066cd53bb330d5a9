/*
 * Turns player input into commands for the helicopter's brain actor and the camera. The input
 * covers device tilt, touches on the on-screen controls and on the game view, hardware keys, and
 * the zoom and reinforcement widgets. The constructor attaches listeners to the activity's static
 * widgets. The zoom button listeners only raise flags, which onFrameUpdate turns into camera zoom
 * steps each frame after applying any new tilt reading from the activity's shared sensor listener.
 * Touch events are walked pointer by pointer, and at most one pointer at a time owns the on-screen
 * move button through controlMovePid_, which also makes tilt input stand aside while it is held.
 * Each helicopter input path returns early when the game state has no cached helicopter, and
 * onPaused ends movement and clears all held state.
 */
package brivedor.heli_one.app;

import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.BrainBase;
import brivedor.heli_one.gamelogic.brain.HeliBrainActor;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.CtaManager;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.RendererManager;
import brivedor.util.Logger;

/**
 * This class maps all user input to heli actor's commands, if the user input is not
 * handled by view widget, and the heli actor exists in game.
 */
public class UserInputMapper {

    /**
     * Fractions of the move button's width or height, measured from the button's centre in
     * getMoveButtonControlNorm. Offsets inside ±MOVE_BUTTON_CENTER_DEAD_ZONE give no movement, and
     * the band MOVE_BUTTON_EDGE_MARGIN either side of the button edge gives a flat full-strength
     * signal.
     */
    private static final float MOVE_BUTTON_EDGE_MARGIN = 0.1F;
    private static final float MOVE_BUTTON_CENTER_DEAD_ZONE = 0.1F;

    /**
     * Serves two roles: the cap applied to every normalised move signal sent to the brain, and the
     * tilt strength at or above which tilt replaces a running move-to target.
     */
    private static final float MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO = 0.5F;
    
    /**
     * Marks that no pointer owns the move button; pointer indices are never negative, so this
     * value cannot collide with a real one.
     */
    private static final int INVALID_PID = Integer.MIN_VALUE;
    
    /**
     * Compile-time switches that gate debug logging only; while they are false the logging blocks
     * do nothing.
     */
    private static final boolean LOG_TILT_SENSOR_DEBUG_INFO = false;
    private static final boolean SHOW_TILT_SENSOR_DEBUG_INFO = false;
    private static final boolean SHOW_CONTROL_MOVE_BUTTON_DEBUG_INFO = false;

    private GameStateManager gameStateManager_;
    private RendererManager rendererManager_;
    private GameViewWidgetWrapper gameViewWidgetWrapper_;
    private CtaManager ctaManager_;
    
    private OnZoomSeekBarChangedHandler onZoomSeekBarChangedHandler_;
    private OnZoomInButtonTouchHandler onZoomInButtonTouchHandler_;
    private OnZoomOutButtonTouchHandler onZoomOutButtonTouchHandler_;
    private OnBuyReinforceButtonTouchHandler onBuyReinforceButtonTouchHandler_;

    /**
     * Held state of the zoom buttons, set on touch down and cleared on touch up by the button
     * handlers, and read once per frame by checkAndHandleZoomInOrOutButton, so zooming continues
     * for as long as a button is held.
     */
    private boolean zoomInTouched_;
    private boolean zoomOutTouched_;

    /**
     * Index, within the current MotionEvent, of the pointer that started on the move button, or
     * INVALID_PID when none does.
     */
    private int controlMovePid_;

    /**
     * Remember whether A or D is held, so that pressing the opposite key while one is down starts
     * the new direction at 0.9 instead of 1.0.
     */
    private boolean heliMoveLeftKeyDown_;
    private boolean heliMoveRightKeyDown_;

    /**
     * Requires MainActivityBase's static zoom buttons, zoom seek bar and view map to be populated
     * before construction, since each is dereferenced here to attach a listener.
     */
    public UserInputMapper(GameStateManager gameStateManager,
    		RendererManager rendererManager, GameViewWidgetWrapper gameViewWidgetWrapper,
    		CtaManager ctaManager) {

        gameStateManager_ = gameStateManager;
        rendererManager_ = rendererManager;
        gameViewWidgetWrapper_ = gameViewWidgetWrapper;
        ctaManager_ = ctaManager;
       
        
        onZoomInButtonTouchHandler_ = new OnZoomInButtonTouchHandler();
        MainActivityBase.zoom_in_button_.setOnTouchListener(onZoomInButtonTouchHandler_);
        onZoomOutButtonTouchHandler_ = new OnZoomOutButtonTouchHandler();
        MainActivityBase.zoom_out_button_.setOnTouchListener(onZoomOutButtonTouchHandler_);
        onZoomSeekBarChangedHandler_ = new OnZoomSeekBarChangedHandler();
        MainActivityBase.zoom_SeekBar_.setOnSeekBarChangeListener(onZoomSeekBarChangedHandler_);
        
        onBuyReinforceButtonTouchHandler_ = new OnBuyReinforceButtonTouchHandler();
        // The reinforcement button is looked up by its resource id in the activity's view map
        // rather than held as a static field.
        MainActivityBase.resourceIdViewMap_.get(R.id.ButtonBuyReinforce).
        	setOnTouchListener(onBuyReinforceButtonTouchHandler_);
        
        // Done last so a new mapper begins with no pointer owning the move button and no key or
        // zoom flag set.
        resetState();
    }

    
    /**
     * Clears every piece of held input state. It is called at construction and from onPaused, so a
     * gesture or key press in progress at pause time is not treated as still held afterwards.
     */
    private void resetState() {
        this.controlMovePid_ = INVALID_PID;

        this.heliMoveLeftKeyDown_ = false;
        this.heliMoveRightKeyDown_ = false;
        
        this.zoomInTouched_ = false;
        this.zoomOutTouched_ = false;
    }
    
    
    /**
     * Per-frame entry point. A NaN stored tilt center means no calibration has been saved; while
     * the sensor listener is still INITIAL, this calls calibrateTiltSensor and skips the rest of
     * the frame, including zoom. Once a center value exists, the listener is forced into CENTERED
     * so that checkAndHandleHeliControlEvent will accept its readings.
     */
    public void onFrameUpdate(int frameLengthMsec) {
 
        float centerValueInPref = Config.getSingleton().getOptionsItemFloat("control_tilt_center_value");
    	// With NaN and a listener that has left INITIAL, neither branch acts and the frame
    	// continues; the tilt handler then still needs the listener to report CENTERED before it
    	// uses any reading.
    	if (Float.isNaN(centerValueInPref)) {
    		if (MainActivityBase.sensorOriEventListener_.state_ == SensorOriEventListener.State.INITIAL) {
    			// no stored center value yet, calibrate the tilt sensor first
    	    	gameStateManager_.calibrateTiltSensor(true);                    
    	        return;
    		}
    	}
    	else {
    		if (MainActivityBase.sensorOriEventListener_.state_ != SensorOriEventListener.State.CENTERED) {
    			Logger.logInfo("UserInputMapper onFrameUpdate, set sensorOriEventListener_.state_ = State.CENTERED");    			
    			MainActivityBase.sensorOriEventListener_.state_ = SensorOriEventListener.State.CENTERED;
    		}
    	}
    	// Tilt is applied before zoom; both are skipped on frames that returned from the
    	// calibration branch.
    	checkAndHandleHeliControlEvent();
    	checkAndHandleZoomInOrOutButton(frameLengthMsec);
 }
    
    /**
     * Applies at most one new tilt reading per call, turning roll into a horizontal and pitch into
     * a vertical move signal for the helicopter brain. Each signal is passed twice: once capped at
     * ±MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO and once unbounded.
     */
    private void checkAndHandleHeliControlEvent() {    	

    	// Every guard below returns without touching the brain. The sensor-changed flag is cleared
    	// only once the preference and listener checks have passed.
    	if (!Config.getSingleton().getOptionsItemBoolean("control_tilt_enabled"))
    		return;
    	
    	if (!MainActivityBase.sensorOriEventListener_.acclListenerRegistered_)
    		return;
    	if (MainActivityBase.sensorOriEventListener_.state_ != SensorOriEventListener.State.CENTERED)
    		return;
    	
    	// Pitch is measured against the calibrated center from preferences, while roll is always
    	// measured against zero.
    	float tiltSensorPitch = MainActivityBase.sensorOriEventListener_.tiltSensorPitch_;    	
    	float tiltSensorPitchCenter = Config.getSingleton().getOptionsItemFloat("control_tilt_center_value");
    	float tiltSensorRoll = MainActivityBase.sensorOriEventListener_.tiltSensorRoll_;    	
    	float tiltSensorRollCenter = 0.0F;
    	
    	if (Float.isNaN(tiltSensorRollCenter))
    		return;
    	
    	if (LOG_TILT_SENSOR_DEBUG_INFO) {
    		Logger.logInfo("tiltSensorPitch_ = " + tiltSensorPitch + ", tiltSensorRoll = " + tiltSensorRoll);
    	}
    	// Consuming the changed flag here means each reading is acted on once. It is cleared
    	// before the helicopter and move-button checks, so a reading dropped by those checks is
    	// not retried on the next frame.
    	if (!MainActivityBase.sensorOriEventListener_.sensorValueChanged_) {
    		return;
    	}
    	MainActivityBase.sensorOriEventListener_.sensorValueChanged_ = false;

    	GameState gameState = gameStateManager_.getGameState();
    	
    	// Tilt is ignored when there is no helicopter or when the game state forces tilt movement
    	// off.
    	if (gameState.heliStateCache_ == null)
    		return;
    	if (gameState.forceTiltControlMove_ == GameState.ControlMoveForceType.FORCE_DISABLE)
    		return;    	
    	// the move button takes precedence while it is being touched
    	if (gameState.isButtonControlMoveEnabled()) {
    		// A pointer holding the on-screen move button wins over tilt for as long as it owns
    		// it.
    		if (controlMovePid_ != INVALID_PID) {
    			return;
    		}
    	}
    	
    	HeliState heliState = gameState.heliStateCache_;
        HeliBrainActor heliBrain = (HeliBrainActor)heliState.getBrain();
    	
    	// Sensitivity multiplies the tilt that lies beyond the dead zone; the dead zone is the
    	// tilt on either side of the center that produces no signal.
    	float horzSensi = Config.getSingleton().getOptionsItemFloat("control_tilt_sensi_horz");    	
    	float horzDeadZone = Config.getSingleton().getOptionsItemFloat("control_tilt_deadzone_horz");
    	float vertSensi = Config.getSingleton().getOptionsItemFloat("control_tilt_sensi_vert");
    	float vertDeadZone = Config.getSingleton().getOptionsItemFloat("control_tilt_deadzone_vert");
    	
    	float horzSignalUnbounded;
    	float horzSignalNorm;
    	
    	// The dead zone is subtracted so that the output starts from 0 at its edge. For example,
    	// roll 0.3 with dead zone 0.1 and sensitivity 2 gives an unbounded signal of 0.4 and a norm of 0.4.
    	// Roll 0.5 gives 0.8, and the norm is capped at 0.5.
    	if (tiltSensorRoll > tiltSensorRollCenter + horzDeadZone) {
    		horzSignalUnbounded = (tiltSensorRoll - tiltSensorRollCenter - horzDeadZone) * horzSensi;
    		// limit max horizontal signal norm
    		if (horzSignalUnbounded > MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO)
    			horzSignalNorm = MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO;
    		else
    			horzSignalNorm = horzSignalUnbounded;
    	}
    	else if (tiltSensorRoll < tiltSensorRollCenter - horzDeadZone) {
    		// Mirror of the branch above: roll -0.3 with dead zone 0.1 and sensitivity 2 gives
    		// (-0.3 + 0.1) * 2 = -0.4. Roll -0.5 gives -0.8, with the norm capped at -0.5.
    		horzSignalUnbounded = (tiltSensorRoll - tiltSensorRollCenter + horzDeadZone) * horzSensi;
    		// limit max horizontal signal norm
    		if (horzSignalUnbounded < -MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO)
    			horzSignalNorm = -MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO;
    		else
    			horzSignalNorm = horzSignalUnbounded;
    	}
    	else {
    		horzSignalUnbounded = 0;
    		horzSignalNorm = 0;
    	}
    	
    	float vertSignalUnbounded;
    	float vertSignalNorm;
    	
    	// Example with pitch center 0.2, dead zone 0.1 and sensitivity 2: pitch 0.6 gives -(0.6 -
    	// 0.2 - 0.1) * 2 = -0.6, so the norm is capped at -0.5.
    	if (tiltSensorPitch > tiltSensorPitchCenter + vertDeadZone) {
    		// The sign is inverted, so tilting the pitch above the centre gives a negative
    		// vertical signal.
    		vertSignalUnbounded = -1 * (tiltSensorPitch - tiltSensorPitchCenter - vertDeadZone) * vertSensi;
    		// limit max vertical signal norm
    		if (vertSignalUnbounded < -MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO)
    			vertSignalNorm = -MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO;
    		else
    			vertSignalNorm = vertSignalUnbounded;
    	}
    	else if (tiltSensorPitch < tiltSensorPitchCenter - vertDeadZone) {
    		// With the same settings, pitch -0.1 gives -(-0.1 - 0.2 + 0.1) * 2 = 0.4, which is
    		// below the cap and is used as the norm.
    		vertSignalUnbounded = -1 * (tiltSensorPitch - tiltSensorPitchCenter + vertDeadZone) * vertSensi;
    		// limit max vertical signal norm
    		if (vertSignalUnbounded > MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO)
    			vertSignalNorm = MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO;
    		else
    			vertSignalNorm = vertSignalUnbounded;
    	}
    	else {
    		vertSignalUnbounded = 0;
    		vertSignalNorm = 0;
    	}
    	
    	if (SHOW_TILT_SENSOR_DEBUG_INFO) {
    		Logger.logInfo("userInputMoveHorzStart horzSignalNorm = " + horzSignalNorm +
    			", horzSignalUnbounded = " + horzSignalUnbounded +
    			", userInputMoveVertStart vertSignalNorm = " + vertSignalNorm +
    			", vertSignalUnbounded = " + vertSignalUnbounded +
    			", tiltSensorRoll = " + tiltSensorRoll +
    			", tiltSensorRollCenter = " + tiltSensorRollCenter +
    			", tiltSensorPitch = " + tiltSensorPitch +
    			", tiltSensorPitchCenter = " + tiltSensorPitchCenter);
    	}
    	// Only when both axes are inside their dead zones does user movement end; a single idle
    	// axis still goes through the start calls below with a zero signal.
    	if (horzSignalUnbounded == 0 && vertSignalUnbounded == 0) {
    		heliBrain.userInputMoveEnd();
    	}
    	else {
    		// a weak tilt does not override a running move-to
	    	if (!(heliState.moveLinearToInfo_.isValid_ && Math.abs(horzSignalUnbounded) < MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO &&
	    		Math.abs(vertSignalUnbounded) < MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO)) {
		    	// Horizontal and vertical are always started together, so an idle axis is sent a
		    	// zero signal rather than being skipped.
		    	heliBrain.userInputMoveHorzStart(horzSignalNorm, horzSignalUnbounded, heliState);
		    	heliBrain.userInputMoveVertStart(vertSignalNorm, vertSignalUnbounded, heliState);
	    	}
    	}
    }

    /**
     * Forwards seek bar progress to the camera only when the user moved the bar; progress set from
     * code reports fromUser as false and is ignored. The start and stop tracking callbacks do
     * nothing.
     */
    private class OnZoomSeekBarChangedHandler implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				rendererManager_.getCamera().onZoomSeekBarChanged(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
		}
    }
    
	/**
	 * Tracks whether the zoom-in button is held; only ACTION_DOWN and ACTION_UP change the flag,
	 * and other actions leave it as it was.
	 */
	private class OnZoomInButtonTouchHandler implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) ==
					MotionEvent.ACTION_DOWN) {
				zoomInTouched_ = true;
			}
			else if (MotionEvent.ACTION_UP == ((event.getAction() & MotionEvent.ACTION_MASK))) {
				zoomInTouched_ = false;				
			}
			// Returning true consumes the ACTION_DOWN, which Android requires for the view to keep
			// delivering the later events of the same gesture, including the ACTION_UP that clears
			// the flag.
			return true;
		}
	}

	/**
	 * Same press-and-hold tracking as the zoom-in handler, for zooming out.
	 */
	private class OnZoomOutButtonTouchHandler implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) ==
					MotionEvent.ACTION_DOWN) {
				zoomOutTouched_ = true;
			}
			else if (MotionEvent.ACTION_UP == ((event.getAction() & MotionEvent.ACTION_MASK))) {
				zoomOutTouched_ = false;				
			}
			return true;
		}
	}
	
	/**
	 * Acts once per press, on ACTION_DOWN only: it notifies ctaManager_ first, then toggles the
	 * reinforcement buttons in the view wrapper.
	 */
	private class OnBuyReinforceButtonTouchHandler implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) ==
					MotionEvent.ACTION_DOWN) {
				ctaManager_.onBuyReinforceButtonTouch();
				Logger.logInfo("OnBuyReinforceButtonTouchHandler, onTouch, ACTION_DOWN");		
				gameViewWidgetWrapper_.toggleBuyReinforceButtons();
			}
			return true;
		}		
	}

    /**
     * Maps keys to brain commands and returns whether the key was consumed, so unhandled keys are
     * reported back to the caller as unhandled. With no helicopter every key is reported
     * unhandled, and the search key is consumed without any action.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean handled = false;
        GameState gameState = gameStateManager_.getGameState();
        if (gameState.heliStateCache_ == null) {
            return handled;
        }

    	HeliBrainActor heliBrain = (HeliBrainActor)gameState.heliStateCache_.getBrain();

        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            handled = true;
        }
        else if (KeyEvent.KEYCODE_A == keyCode) {
            if (heliMoveRightKeyDown_) {
            	heliBrain.moveLeftStart(0.9F);
            }
            else {
            	heliBrain.moveLeftStart(1.0F);
            }
            handled = true;
            heliMoveLeftKeyDown_ = true;
        }
        else if (KeyEvent.KEYCODE_D == keyCode) {
            if (heliMoveLeftKeyDown_) {
                heliBrain.moveRightStart(0.9F);
            }
            else {
                heliBrain.moveRightStart(1.0F);
            }
            heliMoveRightKeyDown_ = true;
            handled = true;
        }
        else if (KeyEvent.KEYCODE_W == keyCode) {
            heliBrain.moveUpStart(1.0F);
            handled = true;
        }
        else if (KeyEvent.KEYCODE_S == keyCode) {
            heliBrain.moveDownStart(1.0F);
            handled = true;
        }
        else if (KeyEvent.KEYCODE_SPACE == keyCode) {
        	// Fire keys work only when the matching on-screen fire control type is not NONE;
        	// otherwise they are reported unhandled.
        	if (gameState.controlFireOneType_ != GameState.ControlFireOneType.NONE) {
        		heliBrain.startFirePrimaryWeapon();
        		handled = true;
        	}
        }
        else if (KeyEvent.KEYCODE_M == keyCode) {
        	if (gameState.controlFireTwoType_ != GameState.ControlFireTwoType.NONE) {
        		// Secondary fire is a single shot per key press; onKeyUp has no matching stop for
        		// M.
        		heliBrain.fireSecondaryWeapon();
        		handled = true;
        	}
        }
        else if (KeyEvent.KEYCODE_3 == keyCode && msg.isShiftPressed()) {
        	Config.getSingleton().showCollDebugInfo_ =
        		!Config.getSingleton().showCollDebugInfo_;
        	handled = true;
        }

        return handled;
    }

    /**
     * Ends the movement or firing started by onKeyDown and clears the A/D held flags. Releasing
     * Space calls stopFire even when no firing was started.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        boolean handled = false;
        GameState gameState = gameStateManager_.getGameState();
        if (gameState.heliStateCache_ == null) {
            return handled;
        }
    	HeliBrainActor heliBrain = (HeliBrainActor)gameStateManager_.getGameState().heliStateCache_.getBrain();

        if (KeyEvent.KEYCODE_A == keyCode) {
            heliBrain.moveLeftEnd();
            heliMoveLeftKeyDown_ = false;
            handled = true;
        }
        else if (KeyEvent.KEYCODE_D == keyCode) {
            heliBrain.moveRightEnd();
            heliMoveRightKeyDown_ = false;
            handled = true;
        }
        else if (KeyEvent.KEYCODE_W == keyCode) {
            heliBrain.moveUpEnd();
            handled = true;
        }
        else if (KeyEvent.KEYCODE_S == keyCode) {
            heliBrain.moveDownEnd();
            handled = true;
        }
        else if (KeyEvent.KEYCODE_SPACE == keyCode) {
            heliBrain.stopFire();
            handled = true;
        }
        return handled;
    }

    /**
     * Steps the camera zoom on every frame a zoom button is held, with a step count proportional
     * to the frame length; if both flags are set, zoom in wins.
     */
    public void checkAndHandleZoomInOrOutButton(int frameLengthMsec) {
		// Integer division by 4: a 33 ms frame gives 8 steps, while a frame shorter than 4 ms
		// gives 0 and no zoom that frame.
		int cnt = frameLengthMsec / 4;
		if (zoomInTouched_) {
			rendererManager_.getCamera().onZoomInOrOut(cnt);
		}
		else if (zoomOutTouched_) {
			rendererManager_.getCamera().onZoomInOrOut(-1 * cnt);
		}
    }

    /**
     * Entry point for game-view touches; the result is always true, so every touch on the game
     * view is reported as consumed.
     */
    public boolean onGameViewTouchEvent(MotionEvent event) {

        return checkAndHandleHeliControlEvent(event);
    }

    /**
     * Walks every pointer in the event and offers each one, in order, to the move button, the tilt
     * turn button, the fire controls and finally touch-to-move. The action flags come from the
     * event-wide action, so on ACTION_DOWN and ACTION_UP they apply to every pointer, while a
     * pointer-up is matched only to the pointer at the action index.
     */
    private boolean checkAndHandleHeliControlEvent(MotionEvent event) {
        boolean handled = false;

        GameState gameState = gameStateManager_.getGameState();
        if (gameState.heliStateCache_ == null) {
            return handled;
        }
        HeliState heliState = gameState.heliStateCache_;
        HeliBrainActor heliBrain = (HeliBrainActor)heliState.getBrain();

        // pid here is a pointer index passed to getX and getY, so controlMovePid_ also stores an
        // index.
        for (int pid = 0; pid < event.getPointerCount(); ++pid) {
            boolean actionDown = false;
            if (KeyEvent.ACTION_DOWN ==
                ((event.getAction() & MotionEvent.ACTION_MASK))) {
            	actionDown = true;
            }
            boolean actionDownOrPointerDown = false;
            if (KeyEvent.ACTION_DOWN ==
                    ((event.getAction() & MotionEvent.ACTION_MASK)) ||
                MotionEvent.ACTION_POINTER_DOWN == (event.getAction() & MotionEvent.ACTION_MASK)) {
            	actionDownOrPointerDown = true;
            }
            boolean actionUp = false;
            if (KeyEvent.ACTION_UP ==
                ((event.getAction() & MotionEvent.ACTION_MASK))) {
            	actionUp = true;
            }
            boolean actionCancel = MotionEvent.ACTION_CANCEL == (event.getAction() & MotionEvent.ACTION_MASK);
            // pointerUpNotMove is computed before the move branch runs, so it reflects which
            // pointer owned the move button when the event arrived.
            boolean pointerUp = MotionEvent.ACTION_POINTER_UP == (event.getAction() & MotionEvent.ACTION_MASK) &&
                event.getActionIndex() == pid;
            boolean pointerUpNotMove = pointerUp && controlMovePid_ != pid;
        	
            // Reset for each pointer so that only the controls hit by this pointer decide whether
            // it falls through to touch-to-move.
            handled = false;
            
            if (gameState.isButtonControlMoveEnabled()) {
            	// "control move" is button on texture
            	
            	float horzControlMoveNorm = getMoveButtonControlNorm(
            			event.getX(pid), gameState.controlMoveRect_.left, gameState.controlMoveRect_.width());
            	// Each axis is mapped on its own, relative to the move button's own edge and size.
            	float vertControlMoveNorm = getMoveButtonControlNorm(
            			event.getY(pid), gameState.controlMoveRect_.top, gameState.controlMoveRect_.height());
            	
            	// Touches outside the rect are still mapped above; once a pointer owns the button,
            	// dragging it beyond the edge keeps steering with a growing unbounded value.
            	boolean eventInControlRect = gameState.controlMoveRect_.contains(
            			(int)event.getX(pid), (int)event.getY(pid));

            	if (SHOW_CONTROL_MOVE_BUTTON_DEBUG_INFO) {
            		Logger.logInfo("checkAndHandleHeliControlEvent, eventInControlRect = " + eventInControlRect);
            		Logger.logInfo("checkAndHandleHeliControlEvent, pid = " + pid +
            			", event.getX() = " + event.getX() + ", event.getY() = " + event.getY());
            		Logger.logInfo("checkAndHandleHeliControlEvent, controlMovePid_ = " + controlMovePid_ +
            			", pid = " + pid);
            	}
                
                // The norm is clamped to ±0.5, while the unclamped value is passed as the unbounded
                // argument. The brain therefore sees the full strength past the image edge.
                float horzSignalNorm = horzControlMoveNorm;
                horzSignalNorm = Math.min(horzSignalNorm, MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO);
                horzSignalNorm = Math.max(horzSignalNorm, -MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO);
                
                float vertSignalNorm = vertControlMoveNorm;
                vertSignalNorm = Math.min(vertSignalNorm, MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO);
                vertSignalNorm = Math.max(vertSignalNorm, -MIN_TILT_SIGNAL_TO_OVERRIDE_MOVE_TO);
                
                // Only the first pointer of a gesture (ACTION_DOWN, not POINTER_DOWN) can take the
                // move button. It takes it only when no pointer already owns it. The owning
                // pointer index is stored until that pointer lifts or the gesture is cancelled.
                if (actionDown && eventInControlRect && controlMovePid_ == INVALID_PID) {
                	if (SHOW_CONTROL_MOVE_BUTTON_DEBUG_INFO) {
                		Logger.logInfo("checkAndHandleHeliControlEvent, ACTION_DOWN userInputMoveHorzStart(" + 
                			horzControlMoveNorm + ")");
                	}

                	// The capped value is the norm argument and the raw mapping is the unbounded
                	// one, in the same argument order as the tilt path.
                	heliBrain.userInputMoveHorzStart(horzSignalNorm, horzControlMoveNorm, heliState);
                	if (SHOW_CONTROL_MOVE_BUTTON_DEBUG_INFO) {
                		Logger.logInfo("checkAndHandleHeliControlEvent, ACTION_DOWN userInputMoveVertStart(" + 
                			vertControlMoveNorm + ")");
                	}

                	heliBrain.userInputMoveVertStart(vertSignalNorm, vertControlMoveNorm, heliState);                	
                	controlMovePid_ = pid;
                	handled = true;
                }
                else if (MotionEvent.ACTION_MOVE == event.getAction() && controlMovePid_ == pid) {
                	if (SHOW_CONTROL_MOVE_BUTTON_DEBUG_INFO) {
                		Logger.logInfo("checkAndHandleHeliControlEvent, ACTION_MOVE");
                	}
                	heliBrain.userInputMoveHorzStart(horzSignalNorm, horzControlMoveNorm, heliState);
                    heliBrain.userInputMoveVertStart(vertSignalNorm, vertControlMoveNorm, heliState); 
                	handled = true;
                }
                else if ((actionUp || actionCancel || pointerUp) && controlMovePid_ == pid) {
                	if (SHOW_CONTROL_MOVE_BUTTON_DEBUG_INFO) {
                		Logger.logInfo("checkAndHandleHeliControlEvent, ACTION_UP");
                	}
                	controlMovePid_ = INVALID_PID;
                    heliBrain.userInputMoveEnd();
                }
            }
        	// Applies only when tilt steers the helicopter and turning by button is enabled in
        	// preferences or forced by the game state. A new finger landing inside the turn rect
        	// triggers one turn.
        	if (gameState.isTiltControlMoveEnabled() && (
        			Config.getSingleton().getOptionsItemBoolean("control_tilt_turn_by_button") ||
        			gameState.forceButtonControlTurn_ == GameState.ControlMoveForceType.FORCE_ENABLE)) {
        		// with tilt control, turning is done by touching the turn button rect
        		if (actionDownOrPointerDown && gameState.controlTurnByButtonRect_.contains(
        				(int)event.getX(pid), (int)event.getY(pid))) {
        	         heliBrain.userInputTurn();
        	         handled = true;        
        		}
        	}

            // While a third fire control is active it replaces the first and second, whose rects
            // are not checked at all. A TUTORIAL_NEXT control clears itself after one touch, so it
            // acts as a single tap.
            if (gameState.controlFireThreeType_ != GameState.ControlFireThreeType.NONE) {
                if (actionDownOrPointerDown && gameState.controlFireThreeRect_.contains(
                		(int)event.getX(pid), (int)event.getY(pid))) {
                	gameState.fireThreeTouched_ = true;
                	if (gameState.controlFireThreeType_ == GameState.ControlFireThreeType.TUTORIAL_NEXT) {
                		gameState.controlFireThreeType_ = GameState.ControlFireThreeType.NONE;
                	} 
                    handled = true;
                }
            }
            else {
                // Primary fire starts when a new finger lands in its rect, and stops on any lift
                // that does not come from the move button's pointer, wherever that lift happens.
                if (gameState.controlFireOneType_ != GameState.ControlFireOneType.NONE) {
                    if (actionDownOrPointerDown && gameState.controlFireOneRect_.contains(
                    		(int)event.getX(pid), (int)event.getY(pid))) {
                        heliBrain.startFirePrimaryWeapon();
                        handled = true;
                    }
                    else if ((actionUp || pointerUpNotMove) && controlMovePid_ != pid) {
                        heliBrain.stopFire();
                        handled = true;
                    }                	
                }

                // Secondary fire is one shot per touch; no stop is sent on release.
                if (gameState.controlFireTwoType_ != GameState.ControlFireTwoType.NONE) {
                    if (actionDownOrPointerDown && gameState.controlFireTwoRect_.contains(
                    		(int)event.getX(pid), (int)event.getY(pid))) {
                        heliBrain.fireSecondaryWeapon();
                        handled = true;
                    }
                }
            }

            // Touch-to-move is tried only for the first finger of a gesture, and only when no
            // control claimed it.
            if (!handled) {
                if (actionDown && gameState.isTouchControlMoveEnabled()) {
                    // The inverse viewport transform turns screen pixels into world coordinates;
                    // the closeness checks below still use the raw screen position.
                    Matrix m = rendererManager_.getCamera().getInverseViewportTransform();
                    float[] ptsCoord  = new float[2];
                    ptsCoord[0] = event.getX(pid);
                    ptsCoord[1] = event.getY(pid);
                    m.mapPoints(ptsCoord);                    
                    
                    // make sure we don't touch on the move control rect or the fire control
                    // rect(s)
                    
                    float distHorzFromMoveControlCenter = Math.abs(
                    		gameState.controlMoveRect_.centerX() - (int)event.getX(pid));
                    float distVertFromMoveControlCenter = Math.abs(
                    		gameState.controlMoveRect_.centerY() - (int)event.getY(pid));
                    // A point counts as too close when it is within one full width and one full
                    // height of a control's center, which is a box twice the control's size. For a
                    // move rect 100 wide centered at x 200, any x strictly between 100 and 300 is
                    // horizontally too close.
                    boolean tooCloseToMoveControl = (distHorzFromMoveControlCenter < 
                    		gameState.controlMoveRect_.width()) && 
                    	(distVertFromMoveControlCenter < gameState.controlMoveRect_.height());
                    boolean tooCloseToFireOne = false;
                    if (gameState.controlFireOneType_ != GameState.ControlFireOneType.NONE) {
	                    float distHorzFromFireOneCenter = Math.abs(
	                    		gameState.controlFireOneRect_.centerX() - (int)event.getX(pid));
	                    float distVertFromFireOneCenter = Math.abs(
	                    		gameState.controlFireOneRect_.centerY() - (int)event.getY(pid));
	                    tooCloseToFireOne = (distHorzFromFireOneCenter < 
	                    		gameState.controlFireOneRect_.width()) && 
	                    		(distVertFromFireOneCenter < gameState.controlFireOneRect_.height());
                    }
                    boolean tooCloseToFireTwo = false;
                    if (gameState.controlFireTwoType_ != GameState.ControlFireTwoType.NONE) {
	                    float distHorzFromFireTwoCenter = Math.abs(
	                    		gameState.controlFireTwoRect_.centerX() - (int)event.getX(pid));
	                    float distVertFromFireTwoCenter = Math.abs(
	                    		gameState.controlFireTwoRect_.centerY() - (int)event.getY(pid));
	                    tooCloseToFireTwo = (distHorzFromFireTwoCenter < 
	                    		gameState.controlFireTwoRect_.width()) && 
	                    		(distVertFromFireTwoCenter < gameState.controlFireTwoRect_.height());
                    }
                    // only accept target points with a positive world y coordinate
                	if (ptsCoord[1] > 0 && !tooCloseToMoveControl && !tooCloseToFireOne && !tooCloseToFireTwo) {
                		// The world point is truncated to int before it is passed as the move-to
                		// target.
                		heliBrain.userInputMoveToPoint((int)ptsCoord[0], (int)ptsCoord[1], heliState);
                	}
                }
            }            
        }                
        // Always true, even when no control or move-to used the event.
        return true;
    }

    /**
     * Maps a touch coordinate on one axis of the move button to a signal. The curve has a dead
     * zone around the center, linear ramps from 0 to ±0.5 between offsets ±0.1 and ±0.4, and a
     * flat ±0.5 band across the edge. Outside the button it keeps growing past ±0.5 with the same
     * slope.
     */
    private float getMoveButtonControlNorm(float eventCoord, float imageEdgeCoord, float imageLen) {
    	float norm = 0;
    	// Offset from the button center as a fraction of its length, so -0.5 and 0.5 are its
    	// edges. Example: left edge 100, width 200, touch at x 250 gives 150 / 200 - 0.5 = 0.25. A
    	// zero imageLen with a touch on the edge gives 0/0, which is NaN.
    	float normLinear = (eventCoord - imageEdgeCoord) / imageLen - 0.5F;
        if (normLinear < MOVE_BUTTON_CENTER_DEAD_ZONE && normLinear > -MOVE_BUTTON_CENTER_DEAD_ZONE) {
            // in center dead zone
        	norm = 0;
        }
        else if (normLinear >= MOVE_BUTTON_CENTER_DEAD_ZONE && normLinear < 0.5F - MOVE_BUTTON_EDGE_MARGIN) {
            // in first segment, linear to norm, y = x * slope + b, (normLinear 0.1, norm 0) and (normLinear 0.4, norm 0.5)
            float slope = 0.5F / (0.5F - MOVE_BUTTON_EDGE_MARGIN - MOVE_BUTTON_CENTER_DEAD_ZONE);
            // slope = 0.5 / 0.3 ≈ 1.667 and b ≈ -0.167, so 0.1 maps to 0 and 0.4 to 0.5; the
            // example value 0.25 maps to 0.25.
            float b = 0.5F - slope * (0.5F - MOVE_BUTTON_EDGE_MARGIN);
            norm = normLinear * slope + b;
        }
        else if (normLinear >= 0.5F - MOVE_BUTTON_EDGE_MARGIN && normLinear < 0.5F + MOVE_BUTTON_EDGE_MARGIN) {
            // in second segment
        	norm = 0.5F;
        }
        else if (normLinear >= 0.5F + MOVE_BUTTON_EDGE_MARGIN) {
            // in third segment, linear to norm, y = x * slope + b, starting at (normLinear 0.6, norm 0.5)
            float slope = 0.5F / (0.5F - MOVE_BUTTON_EDGE_MARGIN - MOVE_BUTTON_CENTER_DEAD_ZONE);
            // Same slope with b = 0.5 - 1.667 * 0.6 = -0.5, so 0.6 maps to 0.5 and 0.7, a touch
            // dragged 0.2 of the length past the edge, maps to about 0.667.
            float b = 0.5F - slope * (0.5F + MOVE_BUTTON_EDGE_MARGIN);
            norm = normLinear * slope + b;
        }
        // negative part
        else if (normLinear <= -MOVE_BUTTON_CENTER_DEAD_ZONE && normLinear > -(0.5F - MOVE_BUTTON_EDGE_MARGIN)) {
            // in fourth segment, linear to norm, y = x * slope + b, (normLinear -0.1, norm 0) and (normLinear -0.4, norm -0.5)
            float slope = 0.5F / (0.5F - MOVE_BUTTON_EDGE_MARGIN - MOVE_BUTTON_CENTER_DEAD_ZONE);
            // Mirror of the first ramp with b ≈ 0.167, so -0.1 maps to 0, -0.4 maps to -0.5 and
            // -0.25 maps to -0.25.
            float b = -0.5F - slope * -(0.5F - MOVE_BUTTON_EDGE_MARGIN);
            norm = normLinear * slope + b;
        }
        else if (normLinear <= -(0.5F - MOVE_BUTTON_EDGE_MARGIN) && normLinear > -(0.5F + MOVE_BUTTON_EDGE_MARGIN)) {
            // in fifth segment
        	norm = -0.5F;
        }
        else if (normLinear <= -(0.5F + MOVE_BUTTON_EDGE_MARGIN)) {
            // in sixth segment, linear to norm, y = x * slope + b, starting at (normLinear -0.6, norm -0.5)
            float slope = 0.5F / (0.5F - MOVE_BUTTON_EDGE_MARGIN - MOVE_BUTTON_CENTER_DEAD_ZONE);
            // Mirror of the outer ramp with b = -0.5 + 1.667 * 0.6 = 0.5, so -0.6 maps to -0.5 and
            // -0.7 to about -0.667.
            float b = -0.5F - slope * -(0.5F + MOVE_BUTTON_EDGE_MARGIN);
            norm = normLinear * slope + b;
        }
        else {
            // The ranges above cover every number, infinities included, so only a NaN normLinear
            // reaches this throw.
            throw new RuntimeException("unhandled linearNorm " + normLinear + " in getMoveControlNorm");
        }    
        return norm;
    }

    /**
     * If both the helicopter and its brain exist, this ends any user-input movement on the brain.
     * It then clears the held pointer, key and zoom state.
     */
    public void onPaused(SensorManager sensorManager) {
        if (gameStateManager_.getGameState().heliStateCache_ != null) {
            BrainBase brain = gameStateManager_.getGameState().heliStateCache_.getBrain();
            if (brain != null) {
                HeliBrainActor heliBrain = (HeliBrainActor)brain;
                heliBrain.userInputMoveEnd();
            }
        }
        resetState();
    }

    
}
