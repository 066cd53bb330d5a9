/*
 * Tracks the camera's world position and zoom, and derives the visible world span from them.
 * moveToChaseHeli follows the player's helicopter with a horizontal lead that grows with its speed
 * at a capped rate, and clamps the vertical position to the 0–100 world height. When there is no
 * valid helicopter, the camera follows the heliporter at ground level instead. Every position or
 * zoom change runs onPosOrZoomChanged to recompute the visible edges. Only position, lead and zoom
 * are serialized; after loading, the zoom is clamped again, the edges are recomputed and the zoom
 * seek bar is resynced.
 */
package brivedor.heli_one.gamestate;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.GameView;
import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HeliporterState;
import brivedor.heli_one.renderer.Camera;
import brivedor.util.Economy;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class CameraState implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Integer division; with a maximum zoom of 250 this gives 100.
     */
    public static final int INITIAL_ZOOM_PERCENT = (Config.getSingleton().maxZoomPercent_ + 50) / 3;

    public float posX_;
    public float posY_;
    private float leadFromHeliSpeed_;
    public float visibleScreenLeft_;
    /**
     * Not serialized; moveToChaseHeli converts it to world units by multiplying by 100 and
     * dividing by zoomPercent_.
     */
    public int visibleScreenHeight_;
    public int zoomPercent_;
    public int visibleWorldLeftWithMargin_;
    public int visibleWorldRightWithMargin_;

    /**
     * The target lead is this factor times the heli's horizontal speed; CAM_LEAD_MAX_SPEED caps
     * how fast the lead may change per second.
     */
    private final float CAM_LEAD_PER_HELI_SPEED = 0.3f; // X pixels lead per pixels-per-second horizontal heli speed.
    private final float CAM_LEAD_MAX_SPEED = 20.0f;

    /**
     * resetCameraState runs first so that zoomPercent_ is set before initCameraState clamps it and
     * computes the visible edges around the given x.
     */
    public CameraState(int initialPosX) {
        resetCameraState();
        posX_ = initialPosX;
        posY_ = 0;
        initCameraState();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        Logger.logInfo("  CameraState, writeObject CameraState  posX_: " + posX_ + " posY_: " + posY_);
        // Field order here must match readObject exactly.
        oos.writeFloat(posX_);
        oos.writeFloat(posY_);
        oos.writeFloat(leadFromHeliSpeed_);
        oos.writeInt(zoomPercent_);
    }

    private void readObject(ObjectInputStream ois) throws OptionalDataException,
            ClassNotFoundException, IOException {
        posX_ = ois.readFloat();
        posY_ = ois.readFloat();
        leadFromHeliSpeed_ = ois.readFloat();
        zoomPercent_ = ois.readInt();
        Logger.logInfo("  CameraState, readObject CameraState  posX_: " + posX_ + " posY_: " + posY_);
        // Derived fields are not stored, so the zoom is clamped again and the visible edges and
        // seek bar are rebuilt from the four restored values.
        initCameraState();
    }

    private void initCameraState() {
        this.setZoom(zoomPercent_);
        onSetInitialZoomY();
    }

    public void resetCameraState() {
        posX_ = 0;
        posY_ = 0;
        leadFromHeliSpeed_ = 0f;
        zoomPercent_ = INITIAL_ZOOM_PERCENT;
        onSetInitialZoomY();
    }

    private void onSetInitialZoomY() {
        int seekBarProgress = Camera.getSeekBarProgressFromZoomPercent(zoomPercent_);
        // Pushes the current zoom to the static zoom seek bar, using Camera's conversion to a
        // progress value.
        MainActivityBase.zoom_SeekBar_.setProgress(seekBarProgress);
    }

    public void moveToChaseHeli(GameState gameState, int frameLengthMsec) {
        HeliState heliState = gameState.heliStateCache_;
        HeliporterState heliporterState = gameState.heliporterStateCache_;
        if (heliState != null && heliState.getUnitClass() != HeliState.UnitClass.INVALID) {
            float keepLeadPerSpeed = CAM_LEAD_PER_HELI_SPEED * heliState.getHorizontalSpeed()
                    * (heliState.turnedAround_ ? -1.0f : 1.0f);
            // Example: a 50 ms frame allows 1.0 unit of lead change. A heli at speed 100 wants a
            // lead of 30, so starting from 0 the lead needs 30 frames (1.5 s) to catch up; turning
            // around flips the sign of the target.
            float maxLeadChange = (CAM_LEAD_MAX_SPEED * frameLengthMsec) / 1000.0f;
            float newLeadMinusCurrentLead = keepLeadPerSpeed - leadFromHeliSpeed_;
            if (newLeadMinusCurrentLead > 0.0f) {
                newLeadMinusCurrentLead = Math.min(maxLeadChange, newLeadMinusCurrentLead);
            } else if (newLeadMinusCurrentLead < 0.0f) {
                newLeadMinusCurrentLead = Math.max(-1.0f * maxLeadChange, newLeadMinusCurrentLead);
            }
            leadFromHeliSpeed_ += newLeadMinusCurrentLead;

            this.posX_ = heliState.getFloatPosX() + leadFromHeliSpeed_;
            if (Config.getSingleton().getOptionsItemBoolean("camera_always_show_ground")) {
                posY_ = 0.0f;
            } else {
                // Puts the heli's upper edge (its y plus its AABB height) half a visible screen
                // height above posY_, with that height converted to world units.
                posY_ = heliState.getFloatPosY() + heliState.getAabbHeight() - (((visibleScreenHeight_ / 2.0f) * 100) / zoomPercent_);

                // clip hi and low vertical camera in order to prevent showing sky or ground background.
                posY_ = Math.min(100.0f - ((visibleScreenHeight_ * 100.0f) / zoomPercent_), posY_);
                // The upper bound is applied first, so when the view spans more than 100 units the
                // result is 0. Example: height 80 at zoom 200 spans 40 units, so posY_ stays
                // between 0 and 60.
                posY_ = Math.max(0.0f, posY_);
            }

            onPosOrZoomChanged();
        } else if (heliporterState != null) {
            // When the allies cannot afford to continue, the camera stays where it is.
            if (Economy.isAllyMoneyEnoughToContinuePlaying(gameState)) {
                this.posX_ = heliporterState.getFloatPosX();
                this.posY_ = 0.0f;
                onPosOrZoomChanged();
            }
        }
    }

    public void setZoom(int zoomPercent) {
        zoomPercent_ = zoomPercent;
        // Clamps to [MIN_ZOOM_PERCENT, maxZoomPercent_], lower bound first.
        zoomPercent_ = (zoomPercent_ < Config.getSingleton().MIN_ZOOM_PERCENT ? Config.getSingleton().MIN_ZOOM_PERCENT
                : zoomPercent_);
        zoomPercent_ = (zoomPercent_ > Config.getSingleton().maxZoomPercent_ ? Config.getSingleton().maxZoomPercent_
                : zoomPercent_);
        onPosOrZoomChanged();
    }

    public void moveToAbsPos(float posX) {
        this.posX_ = posX;
        onPosOrZoomChanged();
    }

    private void onPosOrZoomChanged() {
        // visibleScreenLeft_ subtracts half the surface width without scaling. The margin edges
        // instead convert (half width minus margin) to world units with integer math: width 800,
        // margin 40 and zoom 200 give 180, so posX_ 1000 yields edges at 820 and 1180.
        visibleScreenLeft_ = posX_ - GameView.surfaceWidth_ / 2.0f;
        visibleWorldLeftWithMargin_ = (int) posX_
                - ((GameView.surfaceWidth_ / 2 - Config.getSingleton().screenMarginPixelsX_) * 100) / zoomPercent_;
        visibleWorldRightWithMargin_ = (int) posX_
                + ((GameView.surfaceWidth_ / 2 - Config.getSingleton().screenMarginPixelsX_) * 100) / zoomPercent_;
    }
}
