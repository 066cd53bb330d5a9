/*
 * Turns accelerometer and magnetometer readings into scaled pitch and roll tilt values that follow
 * the screen rotation, and records a one-shot pitch center for calibration. onResume registers
 * this listener for both sensors, and onPause unregisters only the ones whose registration
 * succeeded. Each onSensorChanged keeps the latest reading per sensor type and, once both are
 * known, derives the orientation angles. For calibration, state_ must be set to
 * CALIBRATE_DIALOG_SHOWN from outside this class; centerSensorValues then moves it to
 * USER_REQUESTED_CENTER, and the next successful reading stores the center in Config and moves it
 * to CENTERED.
 */
package brivedor.heli_one.app;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import brivedor.heli_one.Config;
import brivedor.util.Logger;

public class SensorOriEventListener implements SensorEventListener {
    
    /**
     * Only ever set to true here, when pitch or roll differs from the previous reading; nothing in
     * this class clears it.
     */
    public boolean sensorValueChanged_;
    
    /**
     * CALIBRATE_DIALOG_SHOWN is never assigned in this class, yet centerSensorValues acts only in
     * that state.
     */
    public enum State {
        INITIAL,
        CALIBRATE_DIALOG_SHOWN,
        USER_REQUESTED_CENTER,
        CENTERED
    }

    //----------------------------------------------

    // Scale factor applied to the pitch/roll values (in radians).
    private static final float MAX_TILT = 8.0f;
    private static final boolean SHOW_DEBUG_INFO = false; 
    
    private SensorManager sensorManager_;
    private WindowManager windowManager_;
    private Sensor acclSensor_;
    private Sensor magnSensor_;
    
    /**
     * Latest raw readings, each replaced on its own sensor's events; both stay null until that
     * sensor reports once.
     */
    private float[] gravity_;
    private float[] geoMagnetic_;
    
    public boolean acclListenerRegistered_;
    public boolean magnListenerRegistered_;
    
    // current value. not the same as TILT_SENSOR_CENTER_VALUE
    public float tiltSensorPitch_; 
    public float tiltSensorRoll_; 
    
    // the tilt value after "tilt-sensor-center" was pressed
    public float tiltSensorPitchCenter_;  
    
    // commit the center value to the settings once it has been set
    private boolean rememberCenterWhenSet_;

    SimThread simThread_;
    
    // remember and inner state between various "calibrate tilt sensor" methods.
    public State state_;
    
    /**
     * Only stores the services; no sensor is registered until onResume.
     */
    public SensorOriEventListener(SensorManager sensorManager, WindowManager windowManager) {
        Logger.logInfo("SensorOriEventListener ctor");
        windowManager_ = windowManager;
        sensorManager_ = sensorManager;
        acclListenerRegistered_ = false;
        magnListenerRegistered_ = false;
        simThread_ = null;
        state_ = State.INITIAL;
    }
    
    /**
     * Each flag records the registerListener result, so onPause unregisters only what actually
     * registered.
     */
    public void onResume() {
        acclSensor_ = sensorManager_.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        acclListenerRegistered_ = sensorManager_.registerListener(
                this, acclSensor_, SensorManager.SENSOR_DELAY_NORMAL);
        
        magnSensor_ = sensorManager_.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        magnListenerRegistered_ = sensorManager_.registerListener(
                this, magnSensor_, SensorManager.SENSOR_DELAY_NORMAL);

        Logger.logInfo("SensorOriEventListener: register listener, " + 
                "result accl: " + acclListenerRegistered_ + 
                ", magn: " + magnListenerRegistered_);
    }
    
    public void onPause() {
        if (acclListenerRegistered_) {
            Logger.logInfo("SensorOriEventListener : unregister accl listener");
            sensorManager_.unregisterListener(this, acclSensor_);
            acclListenerRegistered_ = false;
        }
        if (magnListenerRegistered_) {
            Logger.logInfo("SensorOriEventListener : unregister magn listener");
            sensorManager_.unregisterListener(this, magnSensor_);
            magnListenerRegistered_ = false;
        }
    }
    
    /**
     * Ignored in any state other than CALIBRATE_DIALOG_SHOWN, so repeated calls after the first
     * have no effect until the state is reset.
     */
    public void centerSensorValues(boolean remember, SimThread simThread) {
        Logger.logInfo("SensorOriEventListener: centerSensorValues, state: " + 
                state_ + ", remember: " + remember);
        
        // center values on the next onSensorChanged() call
        if (state_ == State.CALIBRATE_DIALOG_SHOWN) {
            state_ = State.USER_REQUESTED_CENTER;
            rememberCenterWhenSet_ = remember;
            // Needed only when remember is true; onSensorChanged calls it only in that case.
            simThread_ = simThread;
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing.
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        
        // Saved before any update so the change check below compares against the previous event's
        // values.
        float old_tiltSensorPitch_ = tiltSensorPitch_;
        float old_tiltSensorRoll_ = tiltSensorRoll_;

        // The rotation matrix needs both the accelerometer and the magnetic values,
        // so we need to store the last accelerometer and magnetic values (separately)
        
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the framework may reuse the values array of the event.
            gravity_ = event.values.clone();
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geoMagnetic_ = event.values.clone();
        }
        
        // Until each sensor has reported at least once there is nothing to combine, so early
        // events are dropped.
        if ((gravity_ == null) || (geoMagnetic_ == null)) {
            return;
        }
        
        float[] rotMat = new float[9];
        float[] I = new float[9];
        // getRotationMatrix returns false when no usable matrix can be built, and the tilt values
        // then keep their old values.
        boolean success = SensorManager.getRotationMatrix(rotMat, I, gravity_, geoMagnetic_);
        
        if (success) {
            float[] rotMat2 = new float[9];
            SensorManager.getRotationMatrix(rotMat, I, gravity_, geoMagnetic_);

            // Flip the axes if the phone is not in upright position (portrait)
            Display display = windowManager_.getDefaultDisplay();
            // Rotation is one of Surface.ROTATION_0..3, so 1 (90 degrees) falls into the final
            // else branch.
            int rotation = display.getRotation();
            // Only the natural rotation keeps the axes; 90, 180 and 270 each get their own remap.
            if (rotation == 0) { // 0 for portrait
                SensorManager.remapCoordinateSystem(
                        rotMat, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotMat2);
            }
            else if (rotation == 2) { // 2 for 180 degrees
                SensorManager.remapCoordinateSystem(
                        rotMat, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, rotMat2);
            }
            else if (rotation == 3) { // 3 for 270 degrees
                SensorManager.remapCoordinateSystem(
                        rotMat, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, rotMat2);
            }
            else {
                SensorManager.remapCoordinateSystem(
                        rotMat, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotMat2);
            }
            
            float[] orientation = new float[3]; 
            SensorManager.getOrientation(rotMat2, orientation);

            // orientation holds azimuth, pitch, roll in radians;
            // pitch and roll are scaled by MAX_TILT.
            tiltSensorPitch_ = orientation[1] * (180.0f * MAX_TILT / 360.0f) * 2;
            // The factor reduces to MAX_TILT, so an angle of 0.1 rad gives 0.1 × 8 = 0.8; pitch
            // spans about ±π/2 (±12.57) and roll about ±π (±25.13).
            tiltSensorRoll_ = orientation[2] * (180.0f * MAX_TILT / 360.0f) * 2;

            if ((old_tiltSensorPitch_ != tiltSensorPitch_) ||
                (old_tiltSensorRoll_ != tiltSensorRoll_)) {
                sensorValueChanged_ = true;
            }
            
            // The center is taken from the first successful reading after the request, so an event
            // that lacks both readings or fails the matrix step leaves the request pending.
            if (state_ == State.USER_REQUESTED_CENTER) {
                Logger.logDebug("SensorOriEventListener: set TILT_SENSOR_CENTER_VALUE: " + 
                        tiltSensorPitch_ + " and not setting center value for roll " +
                        tiltSensorRoll_);
                tiltSensorPitchCenter_ = tiltSensorPitch_;
                state_ = State.CENTERED;
                
                // Only pitch is centered and stored; roll has no center value.
                Config.getSingleton().setOptionsItemFloat(
                        "control_tilt_center_value",
                        tiltSensorPitch_);
                // simThread_ is set only when the state became USER_REQUESTED_CENTER, which also
                // set this flag.
                if (rememberCenterWhenSet_) {
                    simThread_.scheduleToCommitPreferencesAndPause(
                            "calibrate tilt sensor");
                }
            }
        }
    }
}
