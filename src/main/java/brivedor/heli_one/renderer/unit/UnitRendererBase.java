/*
 * Draws per-unit overlays on top of a unit's painted entity: hit-point or collision debug text,
 * move-target crosshairs, radar target brackets, shooter debug text, and extra drawing from a
 * plugin renderer. drawUnit is the per-frame entry point. It reads the unit state and Config
 * flags, calls the text and crosshair helpers, and then hands off to a plugin renderer, which it
 * creates lazily when the unit's brain carries a missile launcher plugin. Text is anchored to
 * entity_'s screen-space bounding box. Shapes are built from world positions and mapped to the
 * screen through the camera's viewport transform. The Path fields are scratch state that every
 * call rewinds and refills, and subclasses supply the visibility test.
 */
package brivedor.heli_one.renderer.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import brivedor.heli_one.Config;
import brivedor.heli_one.gamelogic.brain.BrainBase;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginGunShooter;
import brivedor.heli_one.gamelogic.brain_plugin.BrainPluginMissLauncher;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.renderer.Camera;
import brivedor.heli_one.renderer.StatRenderer;
import brivedor.heli_one.renderer.unitPlugin.UnitRendererPluginBase;
import brivedor.heli_one.renderer.unitPlugin.UnitRendererPluginMissLauncher;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.util.ColorScheme;

public abstract class UnitRendererBase {

    /**
     * Painted entity for this unit. The text helpers read its aabbScreenCoord_ without a null
     * check, so it must be set before drawUnit runs.
     */
    public PaintPathEntity entity_;

    public abstract boolean isUnitVisible(UnitStateBase unitState, int visibleAreaLeft, int visibleAreaRight);

    // override to controls rendering of HP
    protected boolean doNotRenderHitPointWhenDamaged_ = false;

    protected UnitRendererBase() {}

    /**
     * Horizontal-only overlap test that treats width as a half-extent on both sides of posX. For
     * example, posX=100 and width=20 against left=110 gives 120 >= 110, so the unit counts as
     * visible as long as 80 <= right.
     */
    protected boolean isUnitVisibleFixedWidth(UnitStateBase unitState, int visibleAreaLeft, int visibleAreaRight,
            int width, int posX) {

        return posX + width >= visibleAreaLeft && posX - width <= visibleAreaRight;
    }

    public void drawUnit(Canvas canvas, Paint paint, UnitStateBase unitState, Camera camera) {
        // Debug mode replaces the plain HP text with one line of name, HP, collision partner,
        // bucket, race and moving type.
        if (Config.getSingleton().showCollDebugInfo_)
        {
            String msg = unitState.unitName_ + ", HP " + unitState.hitPoint_;
            if (unitState.inCollision()) {
                msg += ", coll: " + unitState.otherUnitInCollision_.unitName_;
            }

            // A bucket id of -1 marks a unit that has no collision-detection bucket assigned.
            if (unitState.assignedCollDetBucketId_ == -1) {
                msg += ", bucket: INVALID";
            }
            else {
                msg += ", bucket: " + unitState.assignedCollDetBucketId_;
            }

            msg += ", " + unitState.getRace();

            msg += ", " + unitState.getMovingType();
            renderHitPoint(canvas, paint, msg);
        }
        else if (unitState.renderHitPoint_ && !doNotRenderHitPointWhenDamaged_) {
            renderHitPoint(canvas, paint, "HP " + unitState.hitPoint_);
        }

        if (unitState.radarTrackerActor_ != null
            && Config.getSingleton().showRadarDebugInfo) {
            StatRenderer.setMiscStatMsg("renderRadarTarget " + unitState.unitName_,
                " radarTrackerName_: " + unitState.radarTrackerActor_.radarTrackerName_
                    + " hp: " + unitState.hitPoint_);
        }

        // The move target is marked only while timeToShow_ is positive. When collision avoidance
        // is active, both the user target and the avoidance target get crosshairs, each in its own
        // tint.
        if (unitState.moveLinearToInfo_.isValid_
            && unitState.moveLinearToInfo_.timeToShow_ > 0) {
            if (unitState.collAvoidanceMoveInfo_.isValid_) {
                renderUserInputMoveTo(unitState.moveLinearToInfo_.posX_, unitState.moveLinearToInfo_.posY_,
                    MOVE_TO_USER_COLOR_COLL, canvas, paint, camera);

                renderUserInputMoveTo(unitState.collAvoidanceMoveInfo_.posX_, unitState.collAvoidanceMoveInfo_.posY_,
                    MOVE_TO_AVOID_COLOR_COLL, canvas, paint, camera);
            }
            else {
                renderUserInputMoveTo(unitState.moveLinearToInfo_.posX_, unitState.moveLinearToInfo_.posY_,
                    MOVE_TO_USER_COLOR_SAFE, canvas, paint, camera);
            }
        }

        // The null checks here are required because renderBrainPluginShooterDebugInfo dereferences
        // brain.plugin_ directly.
        if ((BrainPluginMissLauncher.SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO
            || BrainPluginGunShooter.SHOW_BRAIN_PLUGIN_SHOOTER_DEBUG_INFO)
            && unitState.getBrain() != null && unitState.getBrain().plugin_ != null) {
            renderBrainPluginShooterDebugInfo(canvas, paint, unitState.getBrain());
        }

        // The plugin renderer runs last, so its work happens after all the overlays above.
        createAndDrawPluginRenderer(canvas, paint, unitState, camera);
    }

    protected void renderHitPoint(Canvas canvas, Paint paint, String debugStr) {
        // An empty screen box gives no anchor, so no text is drawn.
        if (!entity_.aabbScreenCoord_.isEmpty()) {
            paint.setColor(Color.argb(200, 200, 200, 200));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1.0f);
            paint.setTextSize(10);
            // HP text sits 12 px above the box top and shooter debug text sits 22 px above it, so
            // the two lines stack instead of overlapping.
            canvas.drawText(debugStr,
                entity_.aabbScreenCoord_.left,
                entity_.aabbScreenCoord_.top - 12.0f,
                paint);
        }
    }

    public void renderBrainPluginShooterDebugInfo(Canvas canvas, Paint paint, BrainBase brain) {
        if (!entity_.aabbScreenCoord_.isEmpty() && brain.plugin_.getDebugMsg() != null) {
            paint.setColor(Color.argb(200, 200, 200, 200));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1.0f);
            paint.setTextSize(13);
            canvas.drawText(brain.plugin_.getDebugMsg(),
                entity_.aabbScreenCoord_.left,
                entity_.aabbScreenCoord_.top - 22.0f,
                paint);
        }
    }

    /**
     * Draws a pair of bracket shapes around the entity's bounding box, widened by the margins.
     * Nothing is drawn when entity_ is null or its box is empty.
     */
    public void renderRadarTarget(Canvas canvas, Paint paint, Camera camera, float lineWidth, int lineColor) {
        if (entity_ != null) {
            Rect aabb = entity_.getAabb();
            if (aabb.isEmpty()) {
                return;
            }

            paint.setStrokeWidth(lineWidth);
            paint.setColor(lineColor);
            paint.setStyle(Paint.Style.STROKE);

            radarTargetPath_.rewind();
            // The arm tip sits 20% of the box width inside the left edge. For example, left=10 and
            // width=50 gives 10 - 2 + 10 = 18, so the bracket runs from x=18 to the vertical at
            // x=8 and back to x=18.
            float horzBracket = aabb.left - radarTargetHorzMargin + aabb.width() * radarTargetBracketWidthRatio;

            // 1st bracket
            radarTargetPath_.moveTo(horzBracket, aabb.top - radarTargetVertMargin);
            radarTargetPath_.lineTo(aabb.left - radarTargetHorzMargin, aabb.top - radarTargetVertMargin);
            radarTargetPath_.lineTo(aabb.left - radarTargetHorzMargin, aabb.bottom + radarTargetVertMargin);
            radarTargetPath_.lineTo(horzBracket, aabb.bottom + radarTargetVertMargin);

            // The points are built in getAabb()'s coordinates and mapped to the screen here. The
            // transform is fetched once and reused for the second bracket.
            Matrix screenTransform = camera.getViewportTransform(0, 0);
            radarTargetPath_.transform(screenTransform, radarTargetPath_);
            canvas.drawPath(radarTargetPath_, paint);

            // 2nd bracket
            radarTargetPath_.rewind();
            // Mirror of the first bracket. With right=60 and width=50, the tip is at 60 + 2 - 10 =
            // 52 and the vertical is at x=62.
            horzBracket = aabb.right + radarTargetHorzMargin - aabb.width() * radarTargetBracketWidthRatio;
            radarTargetPath_.moveTo(horzBracket, aabb.top - radarTargetVertMargin);
            radarTargetPath_.lineTo(aabb.right + radarTargetHorzMargin, aabb.top - radarTargetVertMargin);
            radarTargetPath_.lineTo(aabb.right + radarTargetHorzMargin, aabb.bottom + radarTargetVertMargin);
            radarTargetPath_.lineTo(horzBracket, aabb.bottom + radarTargetVertMargin);

            radarTargetPath_.transform(screenTransform, radarTargetPath_);
            canvas.drawPath(radarTargetPath_, paint);
        }
    }

    /**
     * Half-length of each crosshair arm, so a crosshair spans 10 units in each direction.
     */
    private static final float moveToIndicatorRadius = 5;
    private Path radarTargetPath_ = new Path();
    private static final float radarTargetHorzMargin = 2;
    private static final float radarTargetVertMargin = 1;
    private static final float radarTargetBracketWidthRatio = 0.2f;

    /**
     * Colour for a move target that needs no collision avoidance. The two tints below are used for
     * the user target and the avoidance target when avoidance is active.
     */
    private static final int MOVE_TO_USER_COLOR_SAFE = Color.argb(200, 200, 200, 200);
    private static final int MOVE_TO_USER_COLOR_COLL = Color.argb(100, 200, 150, 150);
    private static final int MOVE_TO_AVOID_COLOR_COLL = Color.argb(100, 150, 200, 150);

    private Path moveToPath_ = new Path();

    /**
     * Draws a plus-shaped crosshair centred on a world position. For example, posX=100 gives a
     * horizontal stroke from 95 to 105. The colour is first passed through ColorScheme's
     * brightness adjustment.
     */
    public void renderUserInputMoveTo(int posX, int posY, int color, Canvas canvas, Paint paint, Camera camera) {
        paint.setStrokeWidth(2.0f);
        paint.setColor(ColorScheme.getBrightnessAdjustedColor(color, true));
        paint.setStyle(Paint.Style.STROKE);
        moveToPath_.rewind();
        moveToPath_.moveTo(posX - moveToIndicatorRadius, posY);
        moveToPath_.lineTo(posX + moveToIndicatorRadius, posY);
        Matrix screenTransform = camera.getViewportTransform(0, 0);
        moveToPath_.transform(screenTransform, moveToPath_);
        canvas.drawPath(moveToPath_, paint);

        // rewind discards the horizontal stroke already drawn, so the vertical stroke needs its
        // own transform before it is drawn.
        moveToPath_.rewind();
        moveToPath_.moveTo(posX, posY - moveToIndicatorRadius);
        moveToPath_.lineTo(posX, posY + moveToIndicatorRadius);
        moveToPath_.transform(screenTransform, moveToPath_);

        canvas.drawPath(moveToPath_, paint);
    }

    /**
     * Created at most once and kept for this renderer's lifetime. While the brain has no launcher
     * plugin it stays null and the check repeats every frame.
     */
    private UnitRendererPluginBase unitRendererPluginBase_ = null;

    private void createAndDrawPluginRenderer(Canvas canvas, Paint paint, UnitStateBase unitState, Camera camera)
    {
        if (unitRendererPluginBase_ == null
            && unitState.getBrain() != null && unitState.getBrain().plugin_ != null) {
            if (unitState.getBrain().plugin_ instanceof BrainPluginMissLauncher) {
                unitRendererPluginBase_ = new UnitRendererPluginMissLauncher();
            }
        }

        if (unitRendererPluginBase_ != null)
        {
            // The entity is passed along so the plugin can drive its animation.
            unitRendererPluginBase_.drawUnit(canvas, paint, unitState, camera, entity_);
        }
    }

}
