/*
 * Draws the world backdrop onto a Canvas through a Camera: horizontal sky patches with a border
 * line, a ground line in combat worlds, and doodads drawn either as vector mesh entities or as
 * decoded cloud bitmaps. The constructor resolves one mesh entity per doodad type by name and
 * loads the bitmaps. onSurfaceChanged builds the ground path from the current surface width, so it
 * must run before drawGround and again whenever that width changes. isDoodadVisible and drawDoodad
 * both branch on getDoodadBitmap: types with a bitmap take the bitmap route, and all others the
 * mesh route.
 */
package brivedor.heli_one.renderer.world;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.GameView;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.world.WorldState;
import brivedor.heli_one.renderer.Camera;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.ColorScheme;

// --- MODULE FUNCTION -----------------------------------------------------------------------
// The functionality of this class is to render the world background: ground, sky and doodads.
//

public class WorldRenderer 
{
	/**
	 * Indexed by DoodadType ordinal; an entry stays null when no mesh named "doodad_" plus the
	 * type's name exists, and drawDoodad then draws nothing for that type.
	 */
	private PaintPathEntity[] doodadEntityArray_;

// --- PRIVATE MEMBERS -----------------------------------------------------------------------	
	private static final int   COLOR_CLOUD = Color.WHITE;
	
	private static final int   SKY_NUM_VERT_PATCHES = 1;
	/**
	 * Brightness multiplier approached by the last patch; with a single patch its index is 0, so
	 * the ratio works out to 1.0 and this has no visible effect.
	 */
	private static final float SKY_PATCH_BRIGHTNESS_RATIO = 1.5f;
	
	private static final String doodadNamePrefix_ = "doodad_";
	
	/**
	 * Untransformed ground line, rebuilt only in onSurfaceChanged; each frame transforms it into
	 * transformedPath_ so the original is never altered.
	 */
	private Path originalGroundPath_ = new Path();
	/**
	 * Scratch path shared by drawSky and drawGround, rewound before each use so no Path is
	 * allocated per frame.
	 */
	private Path transformedPath_    = new Path();
	
	private Path bucketPath_; 
	private float[] hsvTemp_;
	
	private Bitmap doodadBitmap_cloud_1_;
	private Bitmap doodadBitmap_cloud_2_;
	
// =============================================================================================
	public WorldRenderer(PaintPathMeshes ppmContainer, Resources resources)
	{
		WorldState.DoodadType[] doodadTypeValues = WorldState.DoodadType.values();
		doodadEntityArray_ = new PaintPathEntity[doodadTypeValues.length];
		for (int i = 0; i < doodadTypeValues.length; i++) {
			WorldState.DoodadType doodadType = doodadTypeValues[i];
			PaintPathMesh doodadMesh = ppmContainer.getMesh(doodadNamePrefix_ + doodadType.toString());
			// Types without a matching mesh are left null instead of failing, which drawDoodad
			// checks for.
			if (doodadMesh != null) doodadEntityArray_[i] = new PaintPathEntity(doodadMesh);
		}
		generateAllDoodadBitmaps(resources);
		hsvTemp_ = new float[3];
	}
	
	
	public boolean isVisible(int posX, int posScrLeft) 
	{
		return true;
	}
	
	public void onSurfaceChanged()
	{
		originalGroundPath_.reset();
		// The line runs from x 0 to the surface width, so a stale width would leave the ground
		// short of or past the right edge.
		originalGroundPath_.moveTo(0.0f,                   -17);
		originalGroundPath_.lineTo(GameView.surfaceWidth_, -17);

	}

	public void drawSky(Canvas canvas, Paint paint, WorldState worldState, Camera camera)
	{
		// The sky covers 100 world units split evenly: 100 / 1 gives one 100-unit patch.
		int skyPatchHeight = 100 / SKY_NUM_VERT_PATCHES;
		
		int camVisibleScreenCoordY0 = 0;
		int camVisibleScreenCoordY1 = 0;
		if (Config.getSingleton().getOptionsItemBoolean("camera_always_show_ground")) {
			camVisibleScreenCoordY0 = 0;
			// The visible band starts at world y 0 and covers 100 units scaled by zoom, capped at
			// the visible height; zoom 150 gives 150 screen pixels unless the screen is shorter.
			camVisibleScreenCoordY1 = (100*camera.cameraState_.zoomPercent_) / 100;
			camVisibleScreenCoordY1 = Math.min(camera.cameraState_.visibleScreenHeight_, camVisibleScreenCoordY1);
		} else {
			// Otherwise the band follows the camera: posY_ 40 at zoom 50 starts at 20 and extends
			// one visible screen height down.
			camVisibleScreenCoordY0 = ((int)camera.cameraState_.posY_ * camera.cameraState_.zoomPercent_) / 100;
			camVisibleScreenCoordY1 = camVisibleScreenCoordY0 + camera.cameraState_.visibleScreenHeight_;
		}

		int skyPatchScreenCoordY0 = 0;
		int skyPatchScreenCoordY1 = 0;
		int drawCoordLeft  = Config.getSingleton().screenMarginPixelsX_;
		int drawCoordRight = GameView.surfaceWidth_ - Config.getSingleton().screenMarginPixelsX_;
		
		// Draw the different horizontal sky colors.
		// NOTE: Using a scheme where each color patch is drawn from its top to the next patch top, we can draw
		// with no borders (but possibly a "staircase" effect).
		//
		for(int skyPatchIndex = 0; skyPatchIndex < SKY_NUM_VERT_PATCHES; skyPatchIndex++)
		{
			int skyPatchWorldCoordY0 = skyPatchIndex * skyPatchHeight;
			int skyPatchWorldCoordY1 = skyPatchWorldCoordY0 + skyPatchHeight;
			
			skyPatchScreenCoordY0 = (camera.cameraState_.zoomPercent_ * skyPatchWorldCoordY0) / 100;
			skyPatchScreenCoordY1 = (camera.cameraState_.zoomPercent_ * skyPatchWorldCoordY1) / 100;
			
			// Inclusive overlap test; patches wholly outside the visible band are skipped, and
			// partly visible ones are clipped to it next.
			if ((skyPatchScreenCoordY0 <= camVisibleScreenCoordY1) && 
				(skyPatchScreenCoordY1 >= camVisibleScreenCoordY0))
			{
				skyPatchScreenCoordY0 = Math.max(skyPatchScreenCoordY0, camVisibleScreenCoordY0);
				skyPatchScreenCoordY1 = Math.min(skyPatchScreenCoordY1, camVisibleScreenCoordY1);
				
				transformedPath_.rewind();			
				// Y is made relative to the band's top, so the camera's top edge maps to 0 before
				// the overlay transform.
				transformedPath_.moveTo(drawCoordLeft,  skyPatchScreenCoordY0 - camVisibleScreenCoordY0);
				transformedPath_.lineTo(drawCoordRight, skyPatchScreenCoordY0 - camVisibleScreenCoordY0);
				transformedPath_.lineTo(drawCoordRight, skyPatchScreenCoordY1 - camVisibleScreenCoordY0);
				transformedPath_.lineTo(drawCoordLeft,  skyPatchScreenCoordY1 - camVisibleScreenCoordY0);
				transformedPath_.lineTo(drawCoordLeft,  skyPatchScreenCoordY0 - camVisibleScreenCoordY0);
				
				transformedPath_.transform(camera.getOverlayCameraTransform(), transformedPath_);
				
				// Patches with a larger index have higher brightness.
				float brightnessRatio = 1.0f + (SKY_PATCH_BRIGHTNESS_RATIO-1.0f)*((float)skyPatchIndex/(float)SKY_NUM_VERT_PATCHES);
				final int skyBaseColor = ColorScheme.getBrightnessAdjustedColor(255, 10, 10, 20, true);
				Color.colorToHSV(skyBaseColor, hsvTemp_);
				hsvTemp_[2] *= brightnessRatio;  // Modify the lightness.
				// HSV value must stay within 0..1, so any brightening beyond full value is
				// clamped.
				hsvTemp_[2] = Math.min(1.0f, hsvTemp_[2]);
				int skyPatchColor = Color.HSVToColor(Color.alpha(skyBaseColor), hsvTemp_);

				paint.setColor(skyPatchColor);
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(1.0f);
				
				canvas.drawPath(transformedPath_, paint);	
			}
		}
		
		// Draw the sky border.
		{
			transformedPath_.rewind();			
			// skyPatchScreenCoordY1 still holds the last patch's bottom, clipped only if that
			// patch passed the overlap test, so the border sits at the sky's lower edge.
			transformedPath_.moveTo(drawCoordLeft,  skyPatchScreenCoordY1 - camVisibleScreenCoordY0);
			transformedPath_.lineTo(drawCoordRight, skyPatchScreenCoordY1 - camVisibleScreenCoordY0);
			
			transformedPath_.transform(camera.getOverlayCameraTransform(), transformedPath_);
			
			int skyBorderColor = ColorScheme.getBrightnessAdjustedColor(Config.getSingleton().SKY_BORDER_COLOR, true);
			paint.setColor(skyBorderColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Config.getSingleton().SKY_BORDER_THICKNESS);
			
			canvas.drawPath(transformedPath_, paint);
		}
	}
	
	public void drawGround(Canvas canvas, Paint paint, WorldState worldState, Camera camera)
	{
		// Ground is drawn only in the combat and combat tutorial worlds.
		if ((worldState.worldType_ != WorldState.WorldType.COMBAT_TUTORIAL) && (worldState.worldType_ != WorldState.WorldType.COMBAT)) 
		{ 
			return; 
		}
		
		transformedPath_.rewind();
		
		// Writes into transformedPath_ as destination, keeping originalGroundPath_ in its
		// untransformed form for the next frame.
		originalGroundPath_.transform(camera.getOverlayCameraTransform(), transformedPath_);
		
		paint.setColor(ColorScheme.getBrightnessAdjustedColor(Config.getSingleton().GROUND_COLOR, true));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Config.getSingleton().GROUND_THICKNESS);
		
		canvas.drawPath(transformedPath_, paint);				
	}
	
	public boolean isDoodadVisible(WorldState.DoodadInfo doodadInfo, int drawCoordLeft, int drawCoordRight)
	{
		boolean visible;
		Bitmap  doodadBitmap = getDoodadBitmap(doodadInfo.type_);
		// Mesh doodads are centred on posX_: posX_ 500 with width_ 100 spans 450..550 and is
		// visible if that overlaps the draw range.
		if (doodadBitmap == null) { // Use mesh
			visible = (doodadInfo.posX_ + doodadInfo.width_/2 >= drawCoordLeft)  &&
					  (doodadInfo.posX_ - doodadInfo.width_/2 <= drawCoordRight);
		}
		else { // Use bitmap
			
			// Bitmap doodads are anchored at their left edge and counted as twice the bitmap
			// width: a 64-pixel cloud at posX_ 0 stays visible while drawCoordLeft is at most 128.
			visible = (doodadInfo.posX_ + 2*doodadBitmap.getWidth() >= drawCoordLeft)  &&
					  (doodadInfo.posX_                             <= drawCoordRight);
		}
		return visible;
	}
	
    public void drawDoodad(Canvas canvas, Paint paint, WorldState.DoodadInfo doodadInfo, Camera camera)
    {
		// Fade mesh doodads out as the camera zooms out.
		float cameraEffectAlphaMul;
    	// Above the dim threshold doodads are fully opaque; below it alpha falls linearly,
    	// reaching 0 at the hide threshold.
    	if (camera.cameraState_.zoomPercent_ > Config.getSingleton().ZOOM_PERCENT_TO_DIM_DOODADS) {
    		cameraEffectAlphaMul = 1.0f;
    	}
    	else {
    		int fadeRange = Config.getSingleton().ZOOM_PERCENT_TO_DIM_DOODADS - Config.getSingleton().ZOOM_PERCENT_TO_HIDE_DOODADS;
    		int fadePos   = camera.cameraState_.zoomPercent_ - Config.getSingleton().ZOOM_PERCENT_TO_HIDE_DOODADS;
    		// With dim 60, hide 40 and zoom 50: range 20, position 10, giving 0.5.
    		cameraEffectAlphaMul = (1.0f / fadeRange) * fadePos;
    	}
    		
		Bitmap doodadBitmap = getDoodadBitmap(doodadInfo.type_);
		if (doodadBitmap == null) {
			int doodadTypeOrd = doodadInfo.type_.ordinal();
			// Ordinals match the order used to fill doodadEntityArray_ in the constructor, since
			// both come from DoodadType.values().
			PaintPathEntity doodadEntity = doodadEntityArray_[doodadTypeOrd];
			if (doodadEntity != null) {
				// Mesh doodads sit at y 0; posY_ is used only by the bitmap route.
				doodadEntity.setPosition(doodadInfo.posX_, 0.0f);
				doodadEntity.setScale(doodadInfo.scaleX_, doodadInfo.scaleY_);
				doodadEntity.cameraEffectAlphaMul_ = cameraEffectAlphaMul;
				doodadEntity.draw(canvas, paint, camera);
			}
		}
		else {
			// TODO: Scaling or rendering optimizations.
			Matrix entityCamTransform = camera.getViewportTransformBitmap(doodadInfo.posX_, doodadInfo.posY_, 
					                                                      doodadInfo.scaleX_, doodadInfo.scaleY_);
			// The zoom fade factor is not applied here, so bitmap doodads do not fade with zoom.
			paint.setColor(ColorScheme.getBrightnessAdjustedColor(COLOR_CLOUD, true));
			canvas.drawBitmap(doodadBitmap, entityCamTransform, paint);
		}
    }
	
// --- PRIVATE FUNCTIONS ---------------------------------------------------------------------	
	private void generateAllDoodadBitmaps(Resources resources)
	{
		// Decoded once at construction and reused for every draw.
		doodadBitmap_cloud_1_ = BitmapFactory.decodeResource(resources, R.drawable.doodad_cloud_1);
		doodadBitmap_cloud_2_ = BitmapFactory.decodeResource(resources, R.drawable.doodad_cloud_2);
	}
	
	private Bitmap getDoodadBitmap(WorldState.DoodadType doodadType)
	{
		Bitmap result;
		 switch(doodadType)
		 {
			 case CLOUD_1: result = doodadBitmap_cloud_1_; break;			
			 case CLOUD_2: result = doodadBitmap_cloud_2_; break;
			 
			 // Any type without a bitmap yields null, sending callers to the mesh route.
			 default: result = null;
		 }
		 return result;
	}
	
// --- TEST STUFF ----------------------------------------------------------------------------
// TODO: Move coll detection stuff to a more fitting renderer. 
	
	public void drawHeliCollDetBucket(int drawCoordY, Canvas canvas, Paint paint, Camera camera, int color)
	{
		// Created on first use and reset on every call so the segment is rebuilt from scratch.
		if (bucketPath_ == null) bucketPath_ = new Path();
		bucketPath_.reset();
		
		float BUCKET_LENGTH = 100.0f;
		
		bucketPath_.moveTo(0.0f, 0);
		bucketPath_.lineTo(BUCKET_LENGTH, 0);
		
		// The 100-unit horizontal segment is placed at drawCoordY by the camera's viewport
		// transform, applied in place.
		bucketPath_.transform(camera.getViewportTransform(drawCoordY, -1.0f), bucketPath_);
		
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.0f);
		canvas.drawPath(bucketPath_, paint);
	}
}
