/*
 * Draws one helicopter unit and its screen overlays on an Android Canvas. The constructor builds a
 * PaintPathEntity for each of eight base classes from named meshes, and setUnitEntity picks one
 * into the inherited entity_. drawUnit then applies pitch, rotor, turn-around and tint effects,
 * draws the entity, and can add a radar boundary triangle. Separate entry points draw radar lock
 * markers around the actor heli, arrow and percent overlays for move control, and debug collision
 * rectangles. The control overlays pass positions and colors through the shared
 * tx/ty/bx/by/br_/ba_ fields, so each caller must set them right before calling the helper that
 * reads them.
 */
package brivedor.heli_one.renderer.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import brivedor.heli_one.Config;
import brivedor.heli_one.gamelogic.brain.BrainBase;
import brivedor.heli_one.gamelogic.brain.HeliBrainActor;
import brivedor.heli_one.gamelogic.brain.HeliBrainBase;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.RadarInfo;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.renderer.Camera;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.StatRenderer;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.ColorScheme;

import java.util.ListIterator;

/**
 * Helicopter renderer.
 * Contain various heli entities and animation states.
 */
public class HeliRenderer extends UnitRendererBase {
    // Paint entities
    private PaintPathEntity entityUH72_;
    /**
     * Each entity is built once in the constructor, and setUnitEntity only switches which one
     * entity_ refers to.
     */
    private PaintPathEntity entityAH64_;
    private PaintPathEntity entityAH1_;
    private PaintPathEntity entityCH46_;
    private PaintPathEntity entityMi38_;
    private PaintPathEntity entityMi38b_;
    private PaintPathEntity entityMi24_;
    private PaintPathEntity entityMi28_;

    // Animation states
    public int mainRotorAngle_ = 0;
    /**
     * drawUnit sets this on every frame that has a turn in progress, so the first frame after the
     * turn knows to reset the anim transforms, and does so only once.
     */
    private boolean wasUsingTurnAroundAnim_ = false;    // last usage of turn around anim track
    /**
     * Scratch HSV triple for getConfigFeedbackBrightnessAdjusted, allocated once in the
     * constructor and overwritten on each call.
     */
    private float[] hsv_;

    //// feedback for arrow position and dimension
    private float tx1_, ty1_, tx2_, ty2_, tx3_, ty3_;               // triangle for arrow like
    private float bx1_, by1_, bx2_, by2_;                           // body for arrow tail
    /**
     * Red channel (br_) and alpha (ba_) of the arrow tail color, recomputed for each direction
     * before renderControlMoveVisualFeedbackTB runs; renderControlMoveFeedbackPercentMsg reuses
     * ba_ as the text alpha.
     */
    private int br_, ba_;
    // feedback visual aesthetic and width/length
    private static final int CONTROL_MOVE_FEEDBACK_BASE_COLOR_BR = 100;
    private static final int CONTROL_MOVE_FEEDBACK_BASE_COLOR_BG_B = 100;
    private static final int CONTROL_MOVE_FEEDBACK_BASE_COLOR_BA = 120;
    /**
     * The tail sits this many screen pixels from the arrow base, and the percent text is offset by
     * the same amount.
     */
    public static final float controlMoveVisualFeedbackWidgetLength_ = 30;
    private static final float controlMoveVisualFeedbackWidgetWidth_ = 10;
    // overlay screen space feedback assets, reused between frames
    private Path controlVisualFeedbackPath_ = new Path();

    /**
     * Every color below is ARGB and is passed through ColorScheme.getBrightnessAdjustedColor
     * before it is set on the paint.
     */
    private static final int RADAR_BOUNDARY_COLOR = Color.argb(100, 120, 100, 100);
    private static final int RADAR_TARGET_LOCKING_COLOR_1 = Color.argb(120, 150, 120, 140);
    private static final int RADAR_TARGET_LOCKING_COLOR_2 = Color.argb(30, 150, 120, 140);
    private static final int RADAR_TARGET_LOCKED_COLOR_ACTOR = Color.argb(250, 200, 120, 100);
    private static final int RADAR_TARGET_LOCKED_COLOR_OTHERS = Color.argb(100, 130, 120, 100);
    private static final int RADAR_TARGET_MISSILE_LOCKED_COLOR = Color.argb(80, 150, 100, 150);
    private static final int RADAR_TARGET_AI_MISSILE_LOCKED_COLOR = Color.argb(150, 90, 130, 130);
    private static final int CONTROL_MOVE_FEEDBACK_BASE_COLOR = Color.argb(120, 100, 100, 100);
    private static final int CONTROL_MOVE_FEEDBACK_OVER_BASE_COLOR = Color.argb(240, 250, 150, 150);
    private static final int COLL_DET_PREDICT_RECT_COLOR_SAFE = Color.argb(100, 100, 100, 150);
    private static final int COLL_DET_PREDICT_RECT_COLOR_DANGER = Color.argb(150, 250, 100, 150);
    // path for overlay
    private Path radarBoundaryPath_ = null;
    private Path collDetPredictPath_ = null;                        // for rendering rect outlines

    /**
     * Check class type and set heli entity.
     * @param heliUnitState heli unit state.
     * @param meshes meshes to build the heli entities from.
     */
    public HeliRenderer(HeliState heliUnitState, PaintPathMeshes meshes) {
        // init entities
        entityUH72_ = getEntity(HeliState.UnitClass.UH72, meshes);
        entityAH64_ = getEntity(HeliState.UnitClass.AH64, meshes);
        entityAH1_ = getEntity(HeliState.UnitClass.AH1, meshes);
        entityCH46_ = getEntity(HeliState.UnitClass.CH46, meshes);
        entityMi38_ = getEntity(HeliState.UnitClass.MI38, meshes);
        entityMi38b_ = getEntity(HeliState.UnitClass.MI38b, meshes);
        entityMi24_ = getEntity(HeliState.UnitClass.MI24, meshes);
        entityMi28_ = getEntity(HeliState.UnitClass.MI28, meshes);

        // set entity
        setUnitEntity(heliUnitState.getUnitClass());

        // Must exist before getConfigFeedbackBrightnessAdjusted is first called.
        hsv_ = new float[3];
    }

    // get entity
    private PaintPathEntity getEntity(HeliState.UnitClass heliClass, PaintPathMeshes meshes) {
        // Maps a base class to its mesh id. INVALID and the AH64 AI variants reach the default
        // branch and throw, so this accepts only the eight classes the constructor passes.
        String heliMeshIdName;
        switch (heliClass) {
            case UH72:
                heliMeshIdName = "heli_UH72";
                break;
            case AH64:
                heliMeshIdName = "heli_AH64";
                break;
            case AH1:
                heliMeshIdName = "heli_AH1";
                break;
            case CH46:
                heliMeshIdName = "heli_CH46";
                break;
            case MI38:
                heliMeshIdName = "heli_Mi38";
                break;
            case MI38b:
                heliMeshIdName = "heli_Mi38b";
                break;
            case MI24:
                heliMeshIdName = "heli_Mi24";
                break;
            case MI28:
                heliMeshIdName = "heli_Mi28";
                break;
            default:
                throw new RuntimeException("getEntity: unhandled heli class");
        }

        // A lookup that returns null is turned into an exception naming the mesh id.
        PaintPathMesh heliMesh = meshes.getMesh(heliMeshIdName);
        if(heliMesh == null)
            throw new RuntimeException("HeliRenderer: could not find mesh "+heliMeshIdName);
        // Each call wraps the mesh in a new entity, so every renderer has its own effect and
        // animation state.
        return new PaintPathEntity(heliMesh);
    }

    /**
     * INVALID leaves entity_ null, and drawUnit and the control overlays then draw nothing. The
     * AH64 gun and missile AI variants share the AH64 entity and are told apart only by the tint
     * in drawUnit. Any class not listed here throws.
     */
    public void setUnitEntity(HeliState.UnitClass heliClass) {
        switch (heliClass) {
            case INVALID:
                entity_ = null;
                break;
            case UH72:
                entity_ = entityUH72_;
                break;
            case AH64:
            case AH64AI_GUN:
            case AH64AI_MISSILE:
                entity_ = entityAH64_;
                break;
            case AH1:
                entity_ = entityAH1_;
                break;
            case CH46:
                entity_ = entityCH46_;
                break;
            case MI38:
                entity_ = entityMi38_;
                break;
            case MI38b:
                entity_ = entityMi38b_;
                break;
            case MI24:
                entity_ = entityMi24_;
                break;
            case MI28:
                entity_ = entityMi28_;
                break;
            default:
                throw new RuntimeException("heli class is invalid");
        }
    }

    @Override
    public boolean isUnitVisible(UnitStateBase unitState, int visibleAreaLeft, int visibleAreaRight) {
        // Only the horizontal extent is tested, and the y position is never checked. The margin is
        // half the width of the entity held by the renderer attached to the state, or 3 pixels
        // when there is none. Example: aabb width 40 gives radius 20, so posX 1015 against
        // visibleAreaRight 1000 is still visible, because 1015 <= 1020.
        HeliState heliState = (HeliState)unitState;
        if(heliState.getUnitClass() == HeliState.UnitClass.INVALID)
            return false;

        int horzRadius = 3;     // 3 pixel fallback
        PaintPathEntity entity;
        // The renderer is read from the state rather than from this object, and getUnitRenderer is
        // called twice: once for the null check, once to read entity_.
        if(heliState.getUnitRenderer(null) != null && (entity = heliState.getUnitRenderer(null).entity_) != null) {
            Rect aabb = entity.getAabb();
            if(aabb != null)
                horzRadius = aabb.width()/2;
        }
        return (heliState.getIntPosX() >= visibleAreaLeft - horzRadius && heliState.getIntPosX() <= visibleAreaRight + horzRadius);
    }

    @Override
    public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unitState, Camera camera) {
        HeliState heliState = (HeliState) unitState;
        // Every step below, including the radar boundary, is skipped when entity_ is null.
        if (entity_ != null) {      // invalid class has no entity, so skip if null
            // set pitch
            if (heliState.turnedAround_)
                entity_.setPitchDown(heliState.pitchDeg_ * -1f);
            else
                entity_.setPitchDown(heliState.pitchDeg_);

            // show info
            if(Config.getSingleton().showHeliInfo_) {
                // The pitch is printed as its integer part plus one decimal digit, taken from
                // abs((int)(pitch*10) % 10). Example: -12.37 gives (int) -12 and (int) -123.7 % 10
                // = -3, so the text is "-12.3deg".
                String msg = "hp: "+heliState.hitPoint_+", pos: "+heliState.getPosStringX()+",  "+heliState.getPosStringY()+
                        ", pitch: "+(int)heliState.pitchDeg_+"."+Math.abs((int)(heliState.pitchDeg_*10)%10)+"deg, "+
                        "vertSpeed: "+(int)heliState.vertSpeed_+" control: "+heliState.controlMode_;
                StatRenderer.setMiscStatMsg("heli "+unitState.unitName_, msg);
            }

            // render coll collision detection area
            if(Config.getSingleton().showCollDebugInfo_)
                renderCollDebugInfo(canvas, paint, camera, heliState);

            // set anim drawables
            int angleInc = (mainRotorAngle_ / 90) % 2;      // step at every 90 degrees
            angleInc = angleInc * 20;
            entity_.applyEffect("mainRotorTip", angleInc);
            // turned around
            if(heliState.turnedAround_)
                entity_.applyEffect("turnedAround", 1);
            else
                entity_.applyEffect("turnedAround", 0);

            // set turn around anim track
            if(heliState.turnAroundDeg_ > 0) {
                // Maps turnAroundDeg_ from 0 to 180 onto a there-and-back trip through the track.
                // Example: 45 deg gives 45/90 = 0.5 of the track length, and 135 deg gives
                // (180-135)/90 = 0.5 as well, so the second half of the turn plays the track in
                // reverse. The mesh must have a "turnAround" track whenever a turn is in progress;
                // hasTurnAroundAnimTrack lets callers check for it.
                PaintPathMesh.AnimTrack animTrack = entity_.getAnimTrackFromMesh("turnAround");
                float anim_t;
                if(heliState.turnAroundDeg_ > 90f)
                    anim_t = ((180f - heliState.turnAroundDeg_) / 90f) * animTrack.getTimeLength();
                else
                    anim_t = (heliState.turnAroundDeg_ / 90f) * animTrack.getTimeLength();
                entity_.applyAnimTrackFromMesh("turnAround", anim_t, true);

                wasUsingTurnAroundAnim_ = true;
            }
            else if(wasUsingTurnAroundAnim_) {
                // Runs once after the turn ends, so the last partial turn-around pose does not
                // stay on the entity.
                entity_.resetAllAnimTransform();
                wasUsingTurnAroundAnim_ = false;
            }


            // tint allied AI helis
            BrainBase brain = heliState.getBrain();
            // Only allied helis that are not driven by the actor brain get tinted, and only the
            // two AH64 AI variants. Each variant gets its own color multiplier, so they look
            // different while sharing one entity.
            if(heliState.getRace() == UnitStateBase.Race.ALLY && !(brain instanceof HeliBrainActor)) {
                // exclude actor
                // AH-64 AI variants (gun, missile)
                if(heliState.getUnitClass() == HeliState.UnitClass.AH64AI_GUN)
                    entity_.applyEffect(PaintPathMesh.EffectType.ENTITY_COLOR_MUL, 100, "1. 0.55 0.6 0.55", "");
                else if(heliState.getUnitClass() == HeliState.UnitClass.AH64AI_MISSILE)
                    entity_.applyEffect(PaintPathMesh.EffectType.ENTITY_COLOR_MUL, 100, "1. 0.6 0.55 0.6", "");
            }

            // render entity
            entity_.draw(canvas, paint, camera);

            // call base class unit draw routine
            super.drawUnit(canvas, paint, unitState, camera);

            // ---------- render radarBoundaryPath_
            RadarInfo radarInfo = heliState.radarInfo_;
            // The triangle runs from the heli position to the two radar bound points in world
            // coordinates. It is then transformed in place into screen space with the viewport
            // matrix.
            Matrix vpTransform = camera.getViewportTransform(0, 0);
            // Drawn only for USER_OR_AI control and valid bounds, and only when the radar asks for
            // it or heli info is enabled.
            if((radarInfo.showRadarBoundary_ || Config.getSingleton().showHeliInfo_) && radarInfo.isBoundValid_ &&
                    heliState.controlMode_ == HeliState.ControlMode.USER_OR_AI) {    // for AI too
                if(radarBoundaryPath_ == null)
                    radarBoundaryPath_ = new Path();
                // Rewind clears the previous frame's points but keeps the path's allocation.
                radarBoundaryPath_.rewind();
                radarBoundaryPath_.moveTo(heliState.getFloatPosX(), heliState.getFloatPosY());
                radarBoundaryPath_.lineTo(radarInfo.boundUpX_, radarInfo.boundUpY_);
                radarBoundaryPath_.lineTo(radarInfo.boundDownX_, radarInfo.boundDownY_);
                radarBoundaryPath_.lineTo(heliState.getFloatPosX(), heliState.getFloatPosY());
                radarBoundaryPath_.transform(vpTransform, radarBoundaryPath_);

                // render
                paint.setColor(ColorScheme.getBrightnessAdjustedColor(RADAR_BOUNDARY_COLOR, true));
                // The stroke style is set here because the entity and base-class draws may leave
                // the shared paint in another state.
                paint.setStrokeWidth(1.0f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(radarBoundaryPath_, paint);
            }
        }
    }

    /**
     * Render radar scanning of the actor heli, radar locks of other units against it, and missile locks
     * on opponent units. Plays a warning bell when the heli is locked by another radar.
     * @param heliState heli state.
     * @param gameState game state.
     * @param canvas canvas.
     * @param paint paint.
     * @param camera camera.
     */
    public void renderActorHeliRadarScanning(HeliState heliState, GameState gameState,
                                             Canvas canvas, Paint paint, Camera camera) {
        // An invalid heli has no entity and draws no radar overlay.
        if(heliState.getUnitClass() == HeliState.UnitClass.INVALID)
            return;

        // only render actor
        RadarInfo radarInfo = heliState.radarInfo_;
        // For the actor's own radar, a lock in progress takes priority, and an established lock is
        // drawn only when no lock attempt is running.
        if (radarInfo.targetUnitTryingToLock_ != null) {
            renderRadarTryingToLock(radarInfo, canvas, paint, camera);
        }
        else if (radarInfo.targetUnit_ != null) {
            renderRadarLock(radarInfo.targetUnit_, canvas, paint, camera, true);
        }

        // player also can see radar tries of AI units
        final GameState.UnitList unitList = gameState.getConstUnitList();
        // Scans every unit for radars aimed at the actor heli and for opponents tracked by
        // missiles.
        ListIterator<UnitStateBase> iter = unitList.listIterator();
        while (iter.hasNext()) {
            final UnitStateBase unitState = iter.next();

            // first check radar target tries and lock
            RadarInfo aiRadarInfo = unitState.radarInfo_;
            // Only radars that are scanning count. A radar that is still trying to lock onto the
            // actor blinks through renderRadarTryingToLock. One that has locked gets the lock
            // marker and the warning bell.
            if (aiRadarInfo != null && aiRadarInfo.isScanning_) {
                // render target trying to lock
                if (aiRadarInfo.targetUnitTryingToLock_ == heliState) {
                    renderRadarTryingToLock(aiRadarInfo, canvas, paint, camera);
                }
                // render locked target
                else if (aiRadarInfo.targetUnit_ == heliState) {
                    // The bell starts only when it is not already playing, so a lock that lasts
                    // over many frames does not stack copies of the sound.
                    renderRadarLock(heliState, canvas, paint, camera, false);   // show for heli
                    // play warning bell (if not already playing)
                    if(!gameState.soundStates_.isSoundPlaying(SoundManager.SOUND_NAME.WARNING_BELL))
                        gameState.soundStates_.playSound(SoundManager.SOUND_NAME.WARNING_BELL, 0, 0.5f, 1f);
                }
            }

            // highlight opponent units tracked by missiles
            if (unitState.getRace() == heliState.getOpponentRace()) {
                // missiles fired by actor
                if (unitState.radarTrackerActor_ != null && unitState.radarTrackerActor_.firedByActor_) {
                    // render target on screen
                    UnitRendererBase renderer = unitState.getUnitRenderer(null);
                    if (renderer != null)
                        renderer.renderRadarTarget(canvas, paint, camera, 2,
                                ColorScheme.getBrightnessAdjustedColor(RADAR_TARGET_MISSILE_LOCKED_COLOR, true));
                }
                // ai fired missiles
                else if (unitState.radarTrackerAi_ != null) {
                    // render target on screen
                    UnitRendererBase renderer = unitState.getUnitRenderer(null);
                    if (renderer != null)
                        renderer.renderRadarTarget(canvas, paint, camera, 1,
                                ColorScheme.getBrightnessAdjustedColor(RADAR_TARGET_AI_MISSILE_LOCKED_COLOR, true));
                }
            }
        }

        // self view of radar was locked by an AI radar tracker
        if(heliState.radarTrackerAi_ != null && gameState.isRadarTrackerValid(heliState.radarTrackerAi_))
            renderRadarLock(heliState, canvas, paint, camera, false);   // show for heli
    }

    // render blinking target marker while a radar tries to lock
    private void renderRadarTryingToLock(RadarInfo radarInfo, Canvas canvas, Paint paint, Camera camera) {
        // The blink splits timeToLockTarget_ into three segments and folds the elapsed time into
        // one segment by repeated subtraction. The first half of a segment uses the faint color
        // and the second half the strong one. Example: lock time 3.0 gives segment 1.0, and 2.7
        // elapsed folds to 0.7, which is above 0.5, so COLOR_1 is used.
        UnitRendererBase renderer = radarInfo.targetUnitTryingToLock_.getUnitRenderer(null);
        if (renderer != null) {
            if(Config.getSingleton().showRadarDebugInfo)
                StatRenderer.setMiscStatMsg("renderRadarTryingToLock", "target: "+radarInfo.targetUnitTryingToLock_.unitName_);

            // main effect
            float segmentTime = radarInfo.timeToLockTarget_ / 3f;
            float nowTime = radarInfo.timeTriedToLockTarget_;
            while (nowTime > segmentTime)
                nowTime -= segmentTime;
            if (nowTime > segmentTime / 2f)
                renderer.renderRadarTarget(canvas, paint, camera, 2,
                        ColorScheme.getBrightnessAdjustedColor(RADAR_TARGET_LOCKING_COLOR_1, true));
            else
                renderer.renderRadarTarget(canvas, paint, camera, 2,
                        ColorScheme.getBrightnessAdjustedColor(RADAR_TARGET_LOCKING_COLOR_2, true));
        }
    }

    /**
     * The actor's own lock is drawn with 3 and the bright actor color. A lock from other units is
     * drawn with 2 and the dimmer color.
     */
    private void renderRadarLock(UnitStateBase targetUnitState, Canvas canvas, Paint paint, Camera camera, boolean actor) {
        UnitRendererBase renderer = targetUnitState.getUnitRenderer(null);
        if (renderer != null)
            renderer.renderRadarTarget(canvas, paint, camera, actor ? 3 : 2,
                    ColorScheme.getBrightnessAdjustedColor(actor ? RADAR_TARGET_LOCKED_COLOR_ACTOR :
                            RADAR_TARGET_LOCKED_COLOR_OTHERS, true));
    }

    /**
     * Reads entity_ directly, so it must only be called when a class other than INVALID is set.
     */
    public boolean hasTurnAroundAnimTrack() {
        PaintPathMesh.AnimTrack animTrack = entity_.getAnimTrackFromMesh("turnAround");
        return animTrack != null;
    }

    /**
     * Returns 0 when the mesh has no "turnAround" track. Like hasTurnAroundAnimTrack, it needs
     * entity_ to be non-null.
     */
    public float getTurnAroundAnimTrackLength() {
        PaintPathMesh.AnimTrack animTrack = entity_.getAnimTrackFromMesh("turnAround");
        if(animTrack != null)
            return animTrack.getTimeLength();
        else
            return 0f;
    }

    /**
     * Draws one arrow per active horizontal and vertical command next to the entity's screen box.
     * renderType 2 uses the bounded signal getters; any other value uses twice the unbounded
     * signal. Only renderType 2 or higher adds the percent text.
     */
    public void renderControlMoveVisualFeedback(HeliBrainActor heliActorBrain, Canvas canvas, Paint paint, Camera camera,
                                                int renderType) {
        if(entity_ == null)
            return;

        // The box is already in screen coordinates, so the arrows are placed in pixels without
        // using the camera.
        RectF aabb = entity_.aabbScreenCoord_;
        if(aabb.isEmpty())
            return;

        float margin = 1f;
        float vMargin = 2f;
        // for horz
        float s;
        if(renderType == 2)
            s = heliActorBrain.getMoveHorzSignal();
        else
            s = heliActorBrain.moveHorzSignalUnbounded_ * 2;
        // Tail alpha is 120 x |s|, capped at 255, and red brightens by 50 per unit of |s| above 1.
        // Example: s 0.5 gives alpha 60 and red 100; s 1.5 gives alpha 180 and red 125; s 3 gives
        // alpha 255 and red 200.
        ba_ = Math.min(255, (int)(CONTROL_MOVE_FEEDBACK_BASE_COLOR_BA * Math.abs(s)));
        br_ = CONTROL_MOVE_FEEDBACK_BASE_COLOR_BR;
        if(Math.abs(s) > 1f)
            br_ = Math.min(255, br_ + (int)(50f * (Math.abs(s) - 1f)));     // brightening when s>1f
        // The triangle base is 10 px tall, 1 px outside the box edge, and its tip lies 30 x |s| px
        // further out. The tail line sits a fixed 30 px out, so the tip passes the tail once |s|
        // exceeds 1. Example: left 100 gives a base at 99, a tail at 69, and a tip at 54 for s
        // 1.5.
        if(heliActorBrain.getMoveHorzCommand() == HeliBrainBase.CommandMove.MOVE_LEFT) {
            tx1_ = aabb.left - margin;
            ty1_ = aabb.centerY() + (controlMoveVisualFeedbackWidgetWidth_ / 2f);
            tx2_ = tx1_;
            ty2_ = aabb.centerY() - (controlMoveVisualFeedbackWidgetWidth_ / 2f);
            tx3_ = (tx1_ - (controlMoveVisualFeedbackWidgetLength_ * Math.abs(s)));
            ty3_ = aabb.centerY();

            bx1_ = tx1_ - controlMoveVisualFeedbackWidgetLength_;
            by1_ = ty1_;
            bx2_ = bx1_;
            by2_ = ty2_;
            renderControlMoveVisualFeedbackTB(canvas, paint, camera);
        }
        else if(heliActorBrain.getMoveHorzCommand() == HeliBrainBase.CommandMove.MOVE_RIGHT) {
            tx1_ = aabb.right + margin;
            ty1_ = aabb.centerY() + (controlMoveVisualFeedbackWidgetWidth_ / 2f);
            tx2_ = tx1_;
            ty2_ = aabb.centerY() - (controlMoveVisualFeedbackWidgetWidth_ / 2f);
            tx3_ = (tx1_ + (controlMoveVisualFeedbackWidgetLength_ * Math.abs(s)));
            ty3_ = aabb.centerY();

            bx1_ = tx1_ + controlMoveVisualFeedbackWidgetLength_;
            by1_ = ty1_;
            bx2_ = bx1_;
            by2_ = ty2_;
            renderControlMoveVisualFeedbackTB(canvas, paint, camera);
        }

        // for vert
        if(renderType == 2)
            s = heliActorBrain.getMoveVertSignal();
        else
            s = heliActorBrain.moveVertSignalUnbounded_ * 2;
        // The vertical arrow recomputes the same alpha and red values from its own signal,
        // overwriting the horizontal ones, which have already been drawn.
        ba_ = Math.min(255, (int)(CONTROL_MOVE_FEEDBACK_BASE_COLOR_BA * Math.abs(s)));
        br_ = CONTROL_MOVE_FEEDBACK_BASE_COLOR_BR;
        if(Math.abs(s) > 1f)
            br_ = Math.min(255, br_ + (int)(50f * (Math.abs(s) - 1f)));
        // Screen y grows downward, so the up arrow starts 2 px above the box top and extends by
        // subtracting. The down arrow mirrors it below the bottom.
        if(heliActorBrain.getMoveVertCommand() == HeliBrainBase.CommandMove.MOVE_UP) {
            tx1_ = aabb.centerX() + (controlMoveVisualFeedbackWidgetWidth_ / 2f);
            ty1_ = aabb.top - vMargin;
            tx2_ = aabb.centerX() - (controlMoveVisualFeedbackWidgetWidth_ / 2f);
            ty2_ = ty1_;
            tx3_ = aabb.centerX();
            ty3_ = (ty1_ - (controlMoveVisualFeedbackWidgetLength_ * Math.abs(s)));

            bx1_ = tx1_;
            by1_ = ty1_ - controlMoveVisualFeedbackWidgetLength_;
            bx2_ = tx2_;
            by2_ = by1_;
            renderControlMoveVisualFeedbackTB(canvas, paint, camera);
        }
        else if(heliActorBrain.getMoveVertCommand() == HeliBrainBase.CommandMove.MOVE_DOWN) {
            tx1_ = aabb.centerX() + (controlMoveVisualFeedbackWidgetWidth_ / 2f);
            ty1_ = aabb.bottom + vMargin;
            tx2_ = aabb.centerX() - (controlMoveVisualFeedbackWidgetWidth_ / 2f);
            ty2_ = ty1_;
            tx3_ = aabb.centerX();
            ty3_ = (ty1_ + (controlMoveVisualFeedbackWidgetLength_ * Math.abs(s)));

            bx1_ = tx1_;
            by1_ = ty1_ + controlMoveVisualFeedbackWidgetLength_;
            bx2_ = tx2_;
            by2_ = by1_;
            renderControlMoveVisualFeedbackTB(canvas, paint, camera);
        }

        // percent feedback of the move signals
        if(renderType >= 2)
            renderControlMoveFeedbackPercent(heliActorBrain, canvas, paint, camera);
    }

    /**
     * Reads only the tx/ty/bx/by/br_/ba_ fields, so the caller must set all of them just before
     * this call. The triangle is filled with the fixed base color, and the tail is a 2 px stroke
     * whose alpha and red follow the signal. Both pass through the feedback brightness option.
     */
    public void renderControlMoveVisualFeedbackTB(Canvas canvas, Paint paint, Camera camera) {
        // 1st part: triangle tip
        controlVisualFeedbackPath_.rewind();
        controlVisualFeedbackPath_.moveTo(tx1_, ty1_);
        controlVisualFeedbackPath_.lineTo(tx2_, ty2_);
        controlVisualFeedbackPath_.lineTo(tx3_, ty3_);
        controlVisualFeedbackPath_.lineTo(tx1_, ty1_);
        // set color and render
        paint.setColor(ColorScheme.getBrightnessAdjustedColor(
                            getConfigFeedbackBrightnessAdjusted(CONTROL_MOVE_FEEDBACK_BASE_COLOR), true));
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(controlVisualFeedbackPath_, paint);

        // 2nd part: tail body
        controlVisualFeedbackPath_.rewind();
        controlVisualFeedbackPath_.moveTo(bx1_, by1_);
        controlVisualFeedbackPath_.lineTo(bx2_, by2_);
        // set color and render
        paint.setColor(ColorScheme.getBrightnessAdjustedColor(
                getConfigFeedbackBrightnessAdjusted(Color.argb(ba_, br_, CONTROL_MOVE_FEEDBACK_BASE_COLOR_BG_B, CONTROL_MOVE_FEEDBACK_BASE_COLOR_BG_B)), true));
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(controlVisualFeedbackPath_, paint);
    }

    /**
     * Overwrites tx1_/ty1_ with text anchors. It is therefore called after the arrows are drawn,
     * which renderControlMoveVisualFeedback does at its end. Example: MOVE_RIGHT anchors the text
     * at right + 30, centerY - 20.
     */
    public void renderControlMoveFeedbackPercent(HeliBrainActor heliActorBrain, Canvas canvas, Paint paint, Camera camera) {
        if(entity_ == null)
            return;

        RectF aabb = entity_.aabbScreenCoord_;
        if(aabb.isEmpty())
            return;

        // for horz
        if(heliActorBrain.getMoveHorzCommand() == HeliBrainBase.CommandMove.MOVE_LEFT) {
            tx1_ = aabb.left - controlMoveVisualFeedbackWidgetLength_ - 30;
            ty1_ = aabb.centerY() - 10f - controlMoveVisualFeedbackWidgetWidth_;
            renderControlMoveFeedbackPercentMsg(heliActorBrain.moveHorzSignalUnbounded_, canvas, paint);
        }
        else if(heliActorBrain.getMoveHorzCommand() == HeliBrainBase.CommandMove.MOVE_RIGHT) {
            tx1_ = aabb.right + controlMoveVisualFeedbackWidgetLength_;
            ty1_ = aabb.centerY() - 10f - controlMoveVisualFeedbackWidgetWidth_;
            renderControlMoveFeedbackPercentMsg(heliActorBrain.moveHorzSignalUnbounded_, canvas, paint);
        }

        // for vert
        if(heliActorBrain.getMoveVertCommand() == HeliBrainBase.CommandMove.MOVE_UP) {
            tx1_ = aabb.centerX() + 10f + controlMoveVisualFeedbackWidgetWidth_;
            ty1_ = aabb.centerY() - controlMoveVisualFeedbackWidgetLength_ - 20;
            renderControlMoveFeedbackPercentMsg(heliActorBrain.moveVertSignalUnbounded_, canvas, paint);
        }
        else if(heliActorBrain.getMoveVertCommand() == HeliBrainBase.CommandMove.MOVE_DOWN) {
            tx1_ = aabb.centerX() + 10f + controlMoveVisualFeedbackWidgetWidth_;
            ty1_ = aabb.centerY() + controlMoveVisualFeedbackWidgetLength_ + 20;
            renderControlMoveFeedbackPercentMsg(heliActorBrain.moveVertSignalUnbounded_, canvas, paint);
        }
    }

    private void renderControlMoveFeedbackPercentMsg(float percentSignal, Canvas canvas, Paint paint) {
        // Alpha is 90 + 200 x |signal|, capped at 255. Example: signal 0.3 gives alpha 150 and the
        // text "60%".
        ba_ = (int) (Math.abs(percentSignal) * 200f) + 90;
        ba_ = Math.min(255, ba_);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ColorScheme.getBrightnessAdjustedColor(Color.argb(ba_, CONTROL_MOVE_FEEDBACK_BASE_COLOR_BG_B, CONTROL_MOVE_FEEDBACK_BASE_COLOR_BG_B, CONTROL_MOVE_FEEDBACK_BASE_COLOR_BG_B), true));
        paint.setTextSize(14f);
        // The percent is |signal| x 200 capped at 100, so a signal of 0.5 already shows 100%.
        // Above 0.5, the excess is added 38 px to the right in the over color. Example: signal 0.8
        // shows "100%" and "60% over".
        String msg = Math.min((int) (Math.abs(percentSignal) * 200f), 100) + "%";
        canvas.drawText(msg, tx1_, ty1_, paint);

        // extra info
        if (Math.abs(percentSignal) > 0.5f) {
            msg = ((int) (Math.abs(percentSignal) * 200f) - 100) + "% over";
            paint.setColor(ColorScheme.getBrightnessAdjustedColor(CONTROL_MOVE_FEEDBACK_OVER_BASE_COLOR, true));
            paint.setTextSize(15f);
            canvas.drawText(msg, tx1_ + 38, ty1_, paint);
        }
    }

    /**
     * Scales the HSV value channel by the "control_move_feedback_brightness" option and clamps it
     * at 1. Example: option 1.5 turns V 0.5 into 0.75, and V 0.8 into 1.2, which is clamped to
     * 1.0. The alpha is taken from the input color, not from the brightness-adjusted one.
     */
    private int getConfigFeedbackBrightnessAdjusted(int color) {
        Color.colorToHSV(ColorScheme.getBrightnessAdjustedColor(color, true), hsv_);
        hsv_[2] = hsv_[2] * Config.getSingleton().getOptionsItemFloat("control_move_feedback_brightness");
        hsv_[2] = Math.min(1f, hsv_[2]);
        return Color.HSVToColor(Color.alpha(color), hsv_);
    }

    /**
     * Clears animation transforms, effects, position and box on the current entity only. The other
     * class entities keep their state.
     */
    public void resetHeliRenderer() {
        if(entity_ != null) {
            entity_.resetAllAnimTransform();
            entity_.resetAllEffect();
            entity_.resetPosAndAabb();
        }
    }

    /**
     * Casts the brain to HeliBrainBase, so it only works for helis run by a heli brain. The
     * predicted and proximity boxes share one path, and each is drawn as a closed world-space
     * rectangle transformed to screen space. Both use the danger color whenever the brain has
     * another unit recorded in collDetOtherUnit_.
     */
    private void renderCollDebugInfo(Canvas canvas, Paint paint, Camera camera, HeliState heliState) {
        HeliBrainBase heliBrain = (HeliBrainBase) heliState.getBrain();

        if(collDetPredictPath_ == null)
            collDetPredictPath_ = new Path();
        Matrix vpTransform = camera.getViewportTransform(0, 0);
        // predicting rect
        if(!heliBrain.collDetPredictAabb_.isEmpty()) {
            collDetPredictPath_.rewind();
            collDetPredictPath_.moveTo(heliBrain.collDetPredictAabb_.left, heliBrain.collDetPredictAabb_.bottom);
            collDetPredictPath_.lineTo(heliBrain.collDetPredictAabb_.left, heliBrain.collDetPredictAabb_.top);
            collDetPredictPath_.lineTo(heliBrain.collDetPredictAabb_.right, heliBrain.collDetPredictAabb_.top);
            collDetPredictPath_.lineTo(heliBrain.collDetPredictAabb_.right, heliBrain.collDetPredictAabb_.bottom);
            collDetPredictPath_.lineTo(heliBrain.collDetPredictAabb_.left, heliBrain.collDetPredictAabb_.bottom);
            collDetPredictPath_.transform(vpTransform, collDetPredictPath_);

            // render
            paint.setColor(ColorScheme.getBrightnessAdjustedColor(
                    (heliBrain.collDetOtherUnit_ != null)? COLL_DET_PREDICT_RECT_COLOR_DANGER : COLL_DET_PREDICT_RECT_COLOR_SAFE, true));
            paint.setStrokeWidth(1.0f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(collDetPredictPath_, paint);
        }

        // proximity rect
        if(!heliBrain.collDetProxAabb_.isEmpty()) {
            // The path is rewound again here, so the proximity box does not add to the predicted
            // one already drawn.
            collDetPredictPath_.rewind();
            collDetPredictPath_.moveTo(heliBrain.collDetProxAabb_.left, heliBrain.collDetProxAabb_.bottom);
            collDetPredictPath_.lineTo(heliBrain.collDetProxAabb_.left, heliBrain.collDetProxAabb_.top);
            collDetPredictPath_.lineTo(heliBrain.collDetProxAabb_.right, heliBrain.collDetProxAabb_.top);
            collDetPredictPath_.lineTo(heliBrain.collDetProxAabb_.right, heliBrain.collDetProxAabb_.bottom);
            collDetPredictPath_.lineTo(heliBrain.collDetProxAabb_.left, heliBrain.collDetProxAabb_.bottom);
            collDetPredictPath_.transform(vpTransform, collDetPredictPath_);

            // render
            paint.setColor(ColorScheme.getBrightnessAdjustedColor(
                    (heliBrain.collDetOtherUnit_ != null)? COLL_DET_PREDICT_RECT_COLOR_DANGER : COLL_DET_PREDICT_RECT_COLOR_SAFE, true));
            paint.setStrokeWidth(1.0f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(collDetPredictPath_, paint);
        }
    }
}
