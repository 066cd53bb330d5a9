package brivedor.heli_one.renderer;

import android.graphics.Matrix;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.GameView;
import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.gamestate.BulletStates;
import brivedor.heli_one.gamestate.CameraState;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.MissileStates;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.world.WorldState;
import brivedor.heli_one.renderer.world.WorldRenderer;
import brivedor.mesh_entity_paint.PaintPathMeshes;

import java.util.Iterator;
import java.util.ListIterator;

public class Camera
{
	/**
	 * Row-major 3x3 matrix that negates y, turning world y-up into screen y-down.
	 */
	static final float vertMirrorValues_[] = { 1.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 1.0f };

    //
    // Private data members
    //
    public CameraState cameraState_;
   	/**
   	 * One shared matrix: every getViewportTransform* call resets and returns it, so use each
   	 * result before the next call.
   	 */
   	Matrix viewportTransform_;
   	/** getInverseViewportTransform's own matrix: touches read it on the UI thread while the sim thread renders. */
   	private Matrix inverseViewportTransform_;
   	private Matrix overlayCameraTransform_;
   	private Matrix vertMirrorMatrix_;
   	private int max_allowed_zoom_percent_;
   	/**
   	 * Stays 0 until adjustZoomToShowHeliAndGround runs, so the lower bound accepts any zoom until
   	 * then.
   	 */
   	private int min_allowed_zoom_percent_;

    //
    // Public functions
    //
    public Camera(GameState gameState)
    {
    	cameraState_ = gameState.cameraState_;
    	
    	vertMirrorMatrix_ = new Matrix();
    	vertMirrorMatrix_.setValues(vertMirrorValues_);
    	
    	viewportTransform_ = new Matrix();
    	inverseViewportTransform_ = new Matrix();
    	overlayCameraTransform_ = new Matrix(); 
    	
    	max_allowed_zoom_percent_ = Config.getSingleton().maxZoomPercent_;
    }
    
    /**
     * Example: surface height 800 and maxZoomToHeliHeightRatio 90 give 720, minus 35 is 685;
     * heliMaxHeight 500 then allows up to 137%. The minimum is that uncapped value integer-divided
     * by minZoomToHeliHeightRatio.
     */
    public void adjustZoomToShowHeliAndGround(int heliMaxHeight)
    {
    	// heliMaxHeight below 1 would divide by zero in the max zoom calculation.
    	if (heliMaxHeight < 1 || Config.getSingleton().runningPaintPathEditor_)
    	{
    		return;
    	}
    	
    	int visibleScreenHeight = GameView.surfaceHeight_ * Config.getSingleton().maxZoomToHeliHeightRatio / 100;

    	// Leave room for the dash buttons
    	visibleScreenHeight -= 35;
    	max_allowed_zoom_percent_ = 100 * visibleScreenHeight / heliMaxHeight;
    	min_allowed_zoom_percent_ = max_allowed_zoom_percent_ / Config.getSingleton().minZoomToHeliHeightRatio;
    	    	
        // Cap the max zoom percent so the heli and the ground fit on screen,
    	// and then clamp the current zoom into the allowed range
    	if (max_allowed_zoom_percent_ > Config.getSingleton().maxZoomPercent_)
    	{
    		max_allowed_zoom_percent_ = Config.getSingleton().maxZoomPercent_;
    	}
    	if (cameraState_.zoomPercent_ > max_allowed_zoom_percent_)
    	{
    		cameraState_.setZoom(max_allowed_zoom_percent_);
    		// Keep the seek bar in step with the clamped zoom.
    		MainActivityBase.zoom_SeekBar_.setProgress(Camera.getSeekBarProgressFromZoomPercent(cameraState_.zoomPercent_));
    	}
    	else if (cameraState_.zoomPercent_ < min_allowed_zoom_percent_)
    	{
    		cameraState_.setZoom(min_allowed_zoom_percent_);
    		MainActivityBase.zoom_SeekBar_.setProgress(Camera.getSeekBarProgressFromZoomPercent(cameraState_.zoomPercent_));
    	}    	
    }

    public void addVisibleDoodadsToRenderQueue(
    		GameState gameState,
    		WorldState.DoodadInfoVector doodadRenderQueue,
    		PaintPathMeshes pathMeshes)
    {
    	doodadRenderQueue.clear();
    	// Don't waste time rendering doodads at low zoom percent
    	if (cameraState_.zoomPercent_ >= Config.getSingleton().ZOOM_PERCENT_TO_HIDE_DOODADS)
    	{  		
    		Iterator<WorldState.DoodadInfo> iter = gameState.worldState_.getDoodadInfoIter();
    		while (iter.hasNext())
    		{
    			WorldState.DoodadInfo doodadInfo = iter.next();
    			// A null renderer skips the doodad instead of failing.
    			WorldRenderer worldRenderer = gameState.worldState_.getWorldRenderer(null, null);
    			if (worldRenderer != null && worldRenderer.isDoodadVisible(
    					doodadInfo, cameraState_.visibleWorldLeftWithMargin_, cameraState_.visibleWorldRightWithMargin_))
    			{
    				doodadRenderQueue.add(doodadInfo);
    			}   
    		}
    	}
    }

	public void addVisibleUnitsToRenderQueue(
			GameState gameState,
			RendererManager.UnitVector unitRenderQueue,
			PaintPathMeshes pathMeshes)
	{
 		unitRenderQueue.clear();

 		// Loop through the units
		GameState.UnitList unitList = gameState.lockAndGetUnitList("Camera addVisibleUnitsToRenderQueue");
		// When null, unlockUnitList is not called.
		if (unitList == null)
		{
			return;
		}
		ListIterator<UnitStateBase> iter = unitList.listIterator();
		while(iter.hasNext()) {
			UnitStateBase unitState = iter.next();
			if (unitState.getUnitRenderer(pathMeshes).isUnitVisible(
					unitState, cameraState_.visibleWorldLeftWithMargin_, cameraState_.visibleWorldRightWithMargin_))
			{
				unitRenderQueue.add(unitState);
			}
		}
		// Must run after the loop; an early return or exception inside it would leave the unit
		// list locked.
		gameState.unlockUnitList();
    }
	
	public void addVisibleBulletsToRenderQueue(
			GameState gameState,
			RendererManager.BulletInfoVector bulletsRenderQueue,
			PaintPathMeshes pathMeshes)
	{
 		bulletsRenderQueue.clear();
 		
 		// Loop through the bullets
 		for (int bulletIndex = 0; bulletIndex < BulletStates.MAX_NUM_BULLETS; ++bulletIndex)
 		{
	 		BulletStates.BulletInfo bulletInfo = gameState.bulletStates_.bulletInfos_[bulletIndex];
 			if (bulletInfo.isAllocated())
 			{
	 			if (gameState.bulletStates_.getBulletsRenderer(pathMeshes).isBulletVisible(
	 					bulletInfo,	cameraState_.visibleWorldLeftWithMargin_, cameraState_.visibleWorldRightWithMargin_))
	 			{	
	 				bulletsRenderQueue.add(bulletInfo);
	 			}
 			}
 		}
	}	
	
	public void addVisibleRocketsToRenderQueue(
			GameState gameState,
			RendererManager.RocketInfoVector rocketsRenderQueue,
			PaintPathMeshes pathMeshes)
	{
 		rocketsRenderQueue.clear();
 		
 		// Loop through the rockets
 		ListIterator<MissileStates.MissileInfo> iter = gameState.missileStates_.getMissileInfoIter();
		while(iter.hasNext()) {
	 		MissileStates.MissileInfo rocketInfo = iter.next();
	 		if (gameState.missileStates_.getMissileRenderer(pathMeshes).isMissileVisible(
	 				rocketInfo, cameraState_.visibleWorldLeftWithMargin_, cameraState_.visibleWorldRightWithMargin_))
	 		{	
	 			rocketsRenderQueue.add(rocketInfo);
	 		}
 		}
	}

	// Get transform from 3D world coordinates to viewport (screen pixel) coordinates 
	// These transforms need to be done in the reverse order they are created!
	private void preViewportTransform()
	{
		viewportTransform_.reset();
	}
	
	/**
	 * Android post* calls apply after what is already in the matrix, so the caller's object scale,
	 * rotate and translate come first, then mirror, zoom and camera offset.
	 */
	private void postViewportTransform()
	{
		// Create the viewport transform, done in sequential order from bottom to top
		viewportTransform_.postConcat(vertMirrorMatrix_);
		float scaleFactor = (float)cameraState_.zoomPercent_/100.0f;
		viewportTransform_.postScale(scaleFactor, scaleFactor);
		// The x offset keeps the screen centre fixed while zooming. Example: zoom 200%, width 800,
		// visibleScreenLeft_ 0 gives x' = 2x - 400, so x = 400 stays at 400.
		viewportTransform_.postTranslate(
				(-1.0f*cameraState_.visibleScreenLeft_*scaleFactor)+(GameView.surfaceWidth_/2.0f)*(1-scaleFactor), 
				(cameraState_.visibleScreenHeight_ + cameraState_.posY_*scaleFactor)); 
	}	
	
	// Get transform from 3D world coordinates to viewport (screen pixel) coordinates 
	public Matrix getViewportTransform(float posX, float posY)
	{
		preViewportTransform();
		viewportTransform_.postTranslate(posX, posY);
		postViewportTransform();
		return viewportTransform_;
	}	
	
	// Get transform from 3D world coordinates to viewport (screen pixel) coordinates 
	public Matrix getViewportTransform(float angleDeg, float posX, float posY)
	{
		preViewportTransform();
		viewportTransform_.postRotate(-1.0f * angleDeg);
		viewportTransform_.postTranslate(posX, posY);
		postViewportTransform();
		return viewportTransform_;
	}

	// Get transform from 3D world coordinates to viewport (screen pixel) coordinates 
	public Matrix getViewportTransform(float posX, float posY, float scaleX, float scaleY)
	{
		preViewportTransform();
		viewportTransform_.postScale(scaleX, scaleY);
		viewportTransform_.postTranslate(posX, posY);
		postViewportTransform();
		return viewportTransform_;
	}	
	
	// Get transform from 3D world coordinates to viewport (screen pixel) coordinates 
	public Matrix getViewportTransform(float angleDeg, float posX, float posY, float scaleX, float scaleY)
	{
		preViewportTransform();
		// Scaling before rotating keeps non-uniform scale along the object's own axes.
		viewportTransform_.postScale(scaleX, scaleY);
		viewportTransform_.postRotate(-1.0f * angleDeg);
		viewportTransform_.postTranslate(posX, posY);
		postViewportTransform();
		return viewportTransform_;
	}
	
	// Get transform needed for BITMAPS from 3D world coordinates to viewport (screen pixel) coordinates 
	// These transforms need to be done in the reverse order they are created!
	private void postViewportTransformBitmap()
	{
		// Create the viewport transform, done in sequential order from bottom to top
		// --- No mirror, since y-axis for bitmap is pointing down
		float scaleFactor = (float)cameraState_.zoomPercent_/100.0f;
		viewportTransform_.postScale(scaleFactor, scaleFactor);
		viewportTransform_.postTranslate(
				(-1.0f*cameraState_.visibleScreenLeft_*scaleFactor)+(GameView.surfaceWidth_/2.0f)*(1-scaleFactor), 
				(cameraState_.visibleScreenHeight_ + cameraState_.posY_*scaleFactor)); 
	}
	
	// Get transform needed for BITMAPS from 3D world coordinates to viewport (screen pixel) coordinates 
	public Matrix getViewportTransformBitmap(float posX, float posY, float scaleX, float scaleY)
	{
		preViewportTransform();
		viewportTransform_.postScale(scaleX, scaleY);
		// For the bitmap graphics, must flip on y-axis since bitmaps are constructed pointing down, 
		viewportTransform_.postTranslate(posX, -1.0f * posY);
		postViewportTransformBitmap();
		return viewportTransform_;
	}	
	
	/**
	 * Screen-to-world: undoes the camera offset, then the zoom, then the mirror, in reverse of the
	 * forward order. zoomPercent_ must not be 0.
	 */
	public Matrix getInverseViewportTransform()
	{	
		inverseViewportTransform_.reset();
		float scaleFactor = (float)cameraState_.zoomPercent_/100.0f;
		inverseViewportTransform_.postTranslate(
				(cameraState_.visibleScreenLeft_*scaleFactor)-(GameView.surfaceWidth_/2.0f)*(1-scaleFactor), 
				(cameraState_.visibleScreenHeight_ + cameraState_.posY_*scaleFactor)*-1); 
		scaleFactor = 1.0f/((float)cameraState_.zoomPercent_/100.0f);
		inverseViewportTransform_.postScale(scaleFactor, scaleFactor);
		inverseViewportTransform_.postConcat(vertMirrorMatrix_);
		return inverseViewportTransform_;
	}
	
	public void onSurfaceChanged()
	{
    	// 35 pixels are kept for the dash buttons, the same margin as in
    	// adjustZoomToShowHeliAndGround.
    	cameraState_.visibleScreenHeight_ = GameView.surfaceHeight_ - 35;
    	
    	overlayCameraTransform_.reset();
    	// Mirror y, then shift down so overlay y = 0 sits at the bottom of the visible area and y
    	// grows upward.
    	overlayCameraTransform_.setValues(vertMirrorValues_);
    	overlayCameraTransform_.postTranslate(
    			0.0f, 
    			GameView.surfaceHeight_ - 35);
	}
	
	public Matrix getOverlayCameraTransform()
	{
		return overlayCameraTransform_;
	}
	
	public static int getSeekBarProgressFromZoomPercent(int zoomPercent)
	{
		// Maps 50% to progress 0 and maxZoomPercent_ to 100. Example: max 250 gives 2% per step,
		// so 150% is progress 50. Zoom below 50 gives negative progress; maxZoomPercent_ must
		// differ from 50. The int cast truncates, so a round trip can lose a step.
		int seekBarProgress = (int)((zoomPercent - Config.getSingleton().MIN_ZOOM_PERCENT)/
							  ((Config.getSingleton().maxZoomPercent_ - Config.getSingleton().MIN_ZOOM_PERCENT)/100.0f));
		return seekBarProgress;
	}
	
	public static int getZoomPercentFromSeekBarProgress(int seekBarProgress)
	{
		int zoomPercent = (int)(Config.getSingleton().MIN_ZOOM_PERCENT +
					 	 seekBarProgress*((Config.getSingleton().maxZoomPercent_ - Config.getSingleton().MIN_ZOOM_PERCENT)/100.0f));
		return zoomPercent;
	}
	
	// Is called when the user moves the zoom seekbar GUI widget
	public void onZoomSeekBarChanged(int seekBarProgress)
	{
		int zoomPercent = getZoomPercentFromSeekBarProgress(seekBarProgress);
		onZoomChanged(zoomPercent);
	}
	
	// This is called by onZoomSeekBarChanged(), as well as by onZoomInOrOut()
	public void onZoomChanged(int newZoomPercent)
	{
		// If running paintPathEditor, don't constrain zoom changes
		if (Config.getSingleton().runningPaintPathEditor_)
		{
			cameraState_.setZoom(newZoomPercent);
		}
		else if (Config.getSingleton().getOptionsItemBoolean("camera_always_show_ground"))
		{
			// Out-of-range requests are rejected, not clamped; the seek bar snaps back to the
			// current zoom.
			if (newZoomPercent > max_allowed_zoom_percent_)
			{	// Above the allowed maximum: keep the zoom and reset the seek bar
				MainActivityBase.zoom_SeekBar_.setProgress(
						Camera.getSeekBarProgressFromZoomPercent(cameraState_.zoomPercent_));
			}
			else if (newZoomPercent < min_allowed_zoom_percent_)
			{	// Below the allowed minimum: keep the zoom and reset the seek bar
				MainActivityBase.zoom_SeekBar_.setProgress(
						Camera.getSeekBarProgressFromZoomPercent(cameraState_.zoomPercent_));
			}
			else
			{
				cameraState_.setZoom(newZoomPercent);
			}
		}
		else
		{
			cameraState_.setZoom(newZoomPercent);				
		}
	}
	
	public void onZoomInOrOut(int zoomPercentChange)
	{
		// The seek bar is refreshed even when onZoomChanged rejected the change.
		int newZoomPercent = cameraState_.zoomPercent_ + zoomPercentChange;
		onZoomChanged(newZoomPercent);
		// Update the GUI seek bar to have new setting, based on cameraState_.zoomPercent_
		MainActivityBase.zoom_SeekBar_.setProgress(
				Camera.getSeekBarProgressFromZoomPercent(cameraState_.zoomPercent_));
	}
	
	/* Zoom     vertAabbSize to draw LOD
		 68      8
		100      8
		110      6
		120      6
		123      6
		130      6
		150      5
		200      5
		250      4
		260      0
	*/
	public int getMinAabbCartSizeToDrawLOD()
	{
		// Zoom above 250% returns 0, matching the table above.
		int minVertAabbSizeToDrawLOD = 0;
		if (cameraState_.zoomPercent_ <= 100)
		{
			minVertAabbSizeToDrawLOD = 8;
		}
		else if (cameraState_.zoomPercent_ < 150)
		{
			minVertAabbSizeToDrawLOD = 6;
		}
		else if (cameraState_.zoomPercent_ <= 200)
		{
			minVertAabbSizeToDrawLOD = 5;
		}
		else if (cameraState_.zoomPercent_ <= 250)
		{
			minVertAabbSizeToDrawLOD = 4;
		}
		return minVertAabbSizeToDrawLOD;
	}
}
