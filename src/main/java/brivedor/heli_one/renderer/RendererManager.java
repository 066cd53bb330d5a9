package brivedor.heli_one.renderer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.GameView;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamelogic.brain.HeliBrainActor;
import brivedor.heli_one.gamelogic.brain.HeliporterBrain;
import brivedor.heli_one.gamestate.BulletStates;
import brivedor.heli_one.gamestate.CollDetBucket;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.MissileStates;
import brivedor.heli_one.gamestate.ParticleStates;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.world.WorldState;
import brivedor.heli_one.renderer.unit.HeliRenderer;
import brivedor.heli_one.renderer.unit.UnitRendererBase;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.ColorScheme;
import brivedor.util.Logger;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Owns the per-frame drawing: the camera, stat overlay, reusable render queues, paint and matrix,
 * and the bitmaps for the on-screen controls. renderFrameToCanvas() needs a successful init()
 * first, because camera_, statRenderer_ and gameState_ stay null until then.
 */
public class RendererManager 
{
	/**
	 * A custom frame renderer replaces all world and control drawing for the frame. The stat
	 * overlay is still drawn on top of it by renderFrameToCanvas().
	 */
	public interface FrameRendererInterface 
	{
		public void renderFrame(Canvas canvas, Paint paint);
	}
	
	/**
	 * Stays null until deserializeMeshes() succeeds. Every renderer getter in this class receives
	 * it as is.
	 */
	public PaintPathMeshes	meshes_	= null;

	// camera is responsible for visible range, scrolling, etc.
	private Camera			camera_;

	// stat (fps, frame time, etc) display rendering utility
	private StatRenderer	statRenderer_;

	// a reference to game state
	private GameState		gameState_;

	private Resources		resources_;

	// wrapper of the game view widget
	private GameViewWidgetWrapper	gameViewWidgetWrapper_;

	// reusable paint
	private Paint			paint_;

	// rendering the whole frame like drawing background, and invoking the renderers for units, etc
	// present during default rendering. can be replaced for custom rendering
	FrameRendererInterface		frameRenderer_;

	// the default frame renderer
	StandardFrameRenderer		standardFrameRenderer_;

	// reusable render queue, each item will be checked for visibility
	public class UnitVector extends Vector<UnitStateBase> {
		private static final long serialVersionUID = 1L;	
	};

	/**
	 * Refilled by the camera every frame and reused to avoid allocation. The collision debug
	 * marking and its reset also walk this same queue, so they see only the units visible this
	 * frame.
	 */
	private UnitVector							unitRenderQueue_;

	public class BulletInfoVector extends Vector<BulletStates.BulletInfo> {
		private static final long serialVersionUID = 1L;	
	};

	public BulletInfoVector						bulletsRenderQueue_;

	public class RocketInfoVector extends Vector<MissileStates.MissileInfo> {
		private static final long serialVersionUID = 1L;	
	};

	public RocketInfoVector						rocketsRenderQueue_;

	/**
	 * Starts true so the first rendered frame passes the surface size to the camera and world
	 * renderer before anything is drawn.
	 */
	private boolean								surfaceChangeNotified_;

	// reusable matrix for drawing the control widgets
	Matrix										controlTransformMatrix_;

	private Bitmap								controlMoveBitmap_;				// the left (or, right) joy stick to move the actor heli
	private Bitmap								controlTurnByButtonBitmap_;		// button for turning the actor heli, to control the direction when on the flip control scheme

	private Bitmap								controlFireOneManualBitmap_;	// fire one button, when the gun is manually controlled
	private Bitmap								controlFireOneAutoBitmap_;		// fire one button, when the gun is auto controlled
	private Bitmap								controlFireTwoRocketBitmap_;	// fire two button, as of now, it will always be rocket fire

	private Bitmap								controlFireThreeTutorialNextBitmap_;	// fire three button, when it is to move the tutorial to 'next'

	// the font size for the text to show ammo when actor heli is controlled via buttons
	private int									AMMO_TEXT_SIZE				= 13;

	// when control buttons are rendered, prev rect is saved for when frame is rendered after 1 game tick without any button state changing
	// if config values change, the new rect should be calculated
	private int									prevButtonsVertPos_								= -1;
	/**
	 * The -1 start value never equals a computed position or margin, so the first
	 * renderControlWidgets() call always lays out every button rect.
	 */
	private int									prevFireButtonsMargin_							= -1;

	/**
	 * Layout check only, at 600 pixels wide. init() rejects surfaces narrower than 470 outright.
	 */
	public static boolean isScreenNotWideEnough()
	{
		// 600 pixels measured on the horizontal side
		return GameView.surfaceWidth_ < 600;
	}

	/**
	 * Control bitmaps are decoded here, before init(). renderControlWidgets() reads the fire-one
	 * bitmap height to place all buttons, so it must already be loaded.
	 */
	public RendererManager(Resources resources, GameViewWidgetWrapper gameViewWidgetWrapper) 
	{
		resources_ = resources;
		gameViewWidgetWrapper_ = gameViewWidgetWrapper;

		// create reusable paint
		paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);

		if( meshes_ != null )
			Log.e( "H", "RendererManager ctor, meshes_ is not null");
		meshes_ = null;

		frameRenderer_ = null;
		standardFrameRenderer_ = new StandardFrameRenderer();

		unitRenderQueue_ = new UnitVector();
		bulletsRenderQueue_ = new BulletInfoVector();
		rocketsRenderQueue_ = new RocketInfoVector();

		// force change notify once on init
		surfaceChangeNotified_ = true;

		// create reusable matrix
		controlTransformMatrix_ = new Matrix();

		// load bitmaps for heli control
		controlMoveBitmap_ = BitmapFactory.decodeResource(resources_, R.drawable.button_move);

		controlTurnByButtonBitmap_ = BitmapFactory.decodeResource(resources_, R.drawable.button_turn);

		controlFireOneManualBitmap_ = BitmapFactory.decodeResource(resources_, R.drawable.button_gun_manual);
		controlFireOneAutoBitmap_ = BitmapFactory.decodeResource(resources_, R.drawable.button_gun_auto);
		controlFireTwoRocketBitmap_ = BitmapFactory.decodeResource(resources_, R.drawable.button_rocket);
		controlFireThreeTutorialNextBitmap_ = BitmapFactory.decodeResource(resources_, R.drawable.button_next);
	}

	/**
	 * Returns 0 on success, or a string resource id describing the failure. On failure gameState_,
	 * camera_ and statRenderer_ are left unchanged, which is still null on a first call.
	 */
	public int init(GameState gameState)
	{
		Logger.logInfo( "RendererManager init, GameView.surfaceWidth_: " + GameView.surfaceWidth_);

		int result = 0;

		if( GameView.surfaceWidth_ < 470 ) {
			// screen way too small to play this game.
			// make the loading fail with a message about the small screen
			result = R.string.mainMenu_loading_fail_small_screen;
		} else {
			// game state tracked by the renderer
			gameState_ = gameState;	

			// force surface change handling on the next frame
			surfaceChangeNotified_ = true;

			// camera, which handles scrolling, zoom, etc.
			camera_ = new Camera(gameState_);

			// create renderer for game stats
			statRenderer_ = new StatRenderer(gameState_);
		}

		return result;
	}

	public void onSurfaceChanged() 
	{
		surfaceChangeNotified_ = true;
	}

	/**
	 * Meshes are loaded only once. A second call logs, keeps the existing meshes and returns
	 * false. It also returns false when the resource yields no meshes.
	 */
	public boolean deserializeMeshes()
	{
		boolean bResult = false;

		if( meshes_ != null )
			Log.e( "H", "deserializeMeshes() was called but meshes_ is not null");
		else {

			meshes_ = PaintPathMeshes.createFromResource(resources_, R.raw.meshes_anim_data);

			if( meshes_ != null ) {
				Logger.logInfo( "deserialized " + meshes_.getNumMeshes() + " mesh(es)" );		
				bResult = true;
			}
		}

		return bResult;
	}

	/**
	 * Passing null restores the standard renderer. The change applies from the next
	 * renderFrameToCanvas().
	 */
	public void setCustomFrameRenderer( FrameRendererInterface customRenderer )
	{
		// set the custom renderer so that it can be used on the next renderFrameToCanvas()
		if( customRenderer != null )
			frameRenderer_ = customRenderer;
		else
			frameRenderer_ = standardFrameRenderer_;
	}

	public void renderFrameToCanvas(Canvas canvas)
	{
		// Surface changes are applied before drawing so that this frame already uses the new size.
		// The flag is cleared only after both the camera and the world renderer have been told.
		if( surfaceChangeNotified_ ) {
			camera_.onSurfaceChanged();

			gameState_.worldState_.getWorldRenderer(meshes_, resources_).onSurfaceChanged();

			surfaceChangeNotified_ = false;
		}

		// No renderer has been chosen yet, so fall back to the default one.
		if( frameRenderer_ == null )
			frameRenderer_ = standardFrameRenderer_;

		frameRenderer_.renderFrame( canvas, paint_);

		// draw stat stuff on top of everything
		statRenderer_.drawAllStats(canvas, paint_);		
	}

	public void onOneSecondElapsed()
	{
		gameViewWidgetWrapper_.onOneSecondElapsed();
	}

	public Camera getCamera()
	{
		// null until init() succeeds
		return camera_;
	}

	/**
	 * Draw order is the layering order: sky, doodads, units, bullets, missiles, explosions,
	 * particles, ground, then debug info and controls. Anything drawn later covers what came
	 * before it.
	 */
	private class StandardFrameRenderer implements FrameRendererInterface 
	{
		@Override
		public void renderFrame(Canvas canvas, Paint paint)
		{
			// clear the screen
			canvas.drawColor(Color.BLACK);

			// only render stuff when a world is created
			if( gameState_.worldState_.isValid() ) {
				// get the height of actor heli
				if( Config.getSingleton().getOptionsItemBoolean("camera_always_show_ground")
					&& gameState_.heliStateCache_ != null) {
					// Example: heli at posY 200 with an AABB height of 40 asks the camera to keep
					// 200 + 40 + 30 = 270 in view. A height of 0 or less means no usable AABB, so
					// the zoom is left alone.
					int heliHeight = gameState_.heliStateCache_.getAabbHeight();
					if( heliHeight > 0 ) {
						// adjust the zoom so that both the heli (with a margin) and the ground stay visible
						camera_.adjustZoomToShowHeliAndGround( gameState_.heliStateCache_.getIntPosY() + heliHeight + 30 );
					}
				}

				// Entities are moved to their units' current positions before any of them are
				// drawn this frame.
				setAllEntityPosition();

				// draw parallaxed background layers
				gameState_.worldState_.getWorldRenderer(meshes_, resources_).drawSky( canvas, paint_, gameState_.worldState_, camera_);

				// Both draw counters are zeroed before the first entity draw, so they only count
				// this frame.
				PaintPathEntity.numSubentitiesDrawCalls_ = PaintPathEntity.numSubentitiesDrawFilteredLOD_ = 0;
				
				// add everything to the render queue that is somewhat overlapped with the camera. (not rendered on screen yet)
				camera_.addVisibleDoodadsToRenderQueue( gameState_, gameState_.worldState_.visibleDoodadInfos_, meshes_);
	
				// render all visible doodads
				Iterator<WorldState.DoodadInfo> iterDd =  gameState_.worldState_.visibleDoodadInfos_.iterator();
				while( iterDd.hasNext() ) {
					WorldState.DoodadInfo doodadInfo = iterDd.next();
					gameState_.worldState_.getWorldRenderer(meshes_,resources_).drawDoodad(canvas, paint, doodadInfo, camera_);
				}

				// add everything to the render queue that is somewhat overlapped with the camera. (not rendered on screen yet)
				camera_.addVisibleUnitsToRenderQueue( gameState_, unitRenderQueue_, meshes_);

				// render all visible units
				for( int i=0; i < unitRenderQueue_.size(); ++i) {
					UnitStateBase unitState = unitRenderQueue_.get(i);
					unitState.getUnitRenderer(meshes_).drawUnit(canvas, paint_, unitState, camera_);
				}

				// add everything to the render queue that is somewhat overlapped with the camera. (not rendered on screen yet)
				camera_.addVisibleBulletsToRenderQueue( gameState_ ,bulletsRenderQueue_, meshes_ );

				Iterator<BulletStates.BulletInfo> iter = bulletsRenderQueue_.iterator();
				while( iter.hasNext() ) {
					BulletStates.BulletInfo bulletInfo = iter.next();
					gameState_.bulletStates_.getBulletsRenderer(meshes_).drawBullet( canvas, paint, bulletInfo, camera_);
				}

				// add everything to the render queue that is somewhat overlapped with the camera. (not rendered on screen yet)
				camera_.addVisibleRocketsToRenderQueue( gameState_, rocketsRenderQueue_, meshes_ );

				Iterator<MissileStates.MissileInfo> iter1 = rocketsRenderQueue_.iterator();
				while( iter1.hasNext() ) {
					MissileStates.MissileInfo missileInfo = iter1.next();
					gameState_.missileStates_.getMissileRenderer(meshes_).drawMissile( canvas, paint, missileInfo, camera_);
				}

				// draw visible xplosions
				ListIterator<XplosionStates.XplosionInfo> iterXp = gameState_.xplosionStates_.xplosions_.listIterator();
				while( iterXp.hasNext() ) {
					XplosionStates.XplosionInfo info = iterXp.next();
					// Uses the margin-extended bounds, so an explosion that is partly off screen
					// is still drawn.
					if( info.isVisible( camera_.cameraState_.visibleWorldLeftWithMargin_, camera_.cameraState_.visibleWorldRightWithMargin_)) {
						info.getEntity( meshes_, gameState_ ).setPosition( info.posX_ , info.posY_ );
						info.getEntity( meshes_, gameState_ ).draw( canvas, paint, camera_);
					}
				}

				// draw particles
				ListIterator<ParticleStates.ParticleInfo> iterPt = gameState_.particleStates_.particles_.listIterator();
				while( iterPt.hasNext() ) {
					ParticleStates.ParticleInfo info = iterPt.next();
					// Inactive particles are skipped and never reach the visibility test.
					if( info.active_ ) {
						if( info.isVisible( camera_.cameraState_.visibleWorldLeftWithMargin_, camera_.cameraState_.visibleWorldRightWithMargin_)) {
							info.render( canvas, camera_);
						}
					}
				}

				// render the ground after the units (part of the ground can be on top of the units)
				if( gameState_.worldState_.isValid() ) {

					// Drawn after the units on purpose, so parts of the ground can overlap them.
					gameState_.worldState_.getWorldRenderer(meshes_,resources_).drawGround( canvas, paint_, gameState_.worldState_, camera_ );

					if( Config.getSingleton().showCollDebugInfo_ ) {
						// The debug marks are applied through unitRenderQueue_ and cleared through
						// it right afterwards. Both steps must see the same queue contents.
						renderCollisionDebugInfo(canvas, paint);

						resetRenderingAllCollDebugInfo();
					}

					// Control widgets, move feedback and radar all depend on the actor heli, so
					// none are drawn without it.
					if( gameState_.heliStateCache_ != null ) {
						// render control widgets and the move feedback on top of the world
						renderControlWidgets( canvas, paint);

						renderControlMoveVisualFeedback( gameState_.forceControlMoveFeedbackType_, canvas, paint, camera_ );

						renderActorHeliRadarScanning( canvas, paint, camera_ );
					}
				}
			}
		}
	}

	/**
	 * Takes the unit list lock for the whole loop and unlocks it only if the lock was obtained. A
	 * null list skips positioning for this frame. Renderers are looked up without creating
	 * entities, so units that have no entity yet are skipped.
	 */
	private void setAllEntityPosition()
    {
        // position all entities of the units before they are drawn
		GameState.UnitList unitList = gameState_.lockAndGetUnitList( "RendererManager.setAllEntityPosition" );

		if( unitList != null ) {

			ListIterator<UnitStateBase> iter = unitList.listIterator();

			while( iter.hasNext() ) {
				UnitStateBase unitState = iter.next();

				UnitRendererBase rend = unitState.getUnitRenderer( null ); // null: do not create the entity here

				if( rend != null && rend.entity_ != null ) {
					rend.entity_.setPosition( unitState.getFloatPosX(), unitState.getFloatPosY() );
				}
			}

			gameState_.unlockUnitList();
		}
    }

	private void renderCollisionDebugInfo(Canvas canvas, Paint paint)
	{
		HeliRenderer rendActorHeli = (HeliRenderer) gameState_.heliStateCache_.getUnitRenderer(null);
		// A bucket id of -1 means the heli is in no collision bucket. Any other id is used
		// directly as an index into collDetBuckets_.
		if( (rendActorHeli != null) && (gameState_.heliStateCache_.assignedCollDetBucketId_ != -1) ) {
			// render the bucket boundary for actor heli unit.

			CollDetBucket heliBucket = gameState_.collDetBuckets_[gameState_.heliStateCache_.assignedCollDetBucketId_];
			gameState_.worldState_.getWorldRenderer(meshes_,resources_).drawHeliCollDetBucket(heliBucket.boundLeft_, canvas, paint, camera_, Color.rgb(50, 50, 200));

			heliBucket.markAllUnitsAabb( unitRenderQueue_, Color.rgb(50, 50, 200) );

			// mark the closest ground unit in the direction the actor heli faces with a different color
			UnitCollisionUtil.UnitRelDirection heliScanDir = (gameState_.heliStateCache_.turnedAround_ ? UnitCollisionUtil.UnitRelDirection.LEFT : UnitCollisionUtil.UnitRelDirection.RIGHT );
			UnitStateBase.UnitDistanceInfo closestUnitInfo = 
				UnitCollisionUtil.getClosestUnit(gameState_.heliStateCache_, gameState_, UnitStateBase.Race.invalid_max, UnitStateBase.MovingType.GROUND, 0, 1000, 1000, heliScanDir, false);

			if( closestUnitInfo.isValid() && ( closestUnitInfo.otherUnit_.getUnitRenderer(null) != null ) && closestUnitInfo.otherUnit_.getUnitRenderer(null).entity_ != null ) {
				closestUnitInfo.otherUnit_.getUnitRenderer(null).entity_.aabbColor_ = Color.rgb(150, 100, 50);
				closestUnitInfo.otherUnit_.getUnitRenderer(null).entity_.aabbLineWidth_ = 3;
			}

			// render heli unit with different color when actor heli is in collision
			if( gameState_.heliStateCache_.hitPoint_ == 0 ) {
				// actor heli is dead. render with different color
				gameState_.heliStateCache_.getUnitRenderer(null).entity_.aabbColor_ = Color.rgb(130, 10, 10);
				gameState_.heliStateCache_.getUnitRenderer(null).entity_.aabbLineWidth_ = 1;
			}
			else if( gameState_.heliStateCache_.inCollision() ) {
				gameState_.heliStateCache_.getUnitRenderer(null).entity_.aabbColor_ = Color.rgb(230, 100, 100) ;

				gameState_.heliStateCache_.otherUnitInCollision_.getUnitRenderer(null).entity_.aabbColor_ = Color.rgb(230, 100, 100);
				gameState_.heliStateCache_.otherUnitInCollision_.getUnitRenderer(null).entity_.aabbLineWidth_ = 1;
			} 
		}
	}

	private void resetRenderingAllCollDebugInfo()
	{
		// reset coll rendering flags for all units in actor heli bucket
        if( gameState_.heliStateCache_.assignedCollDetBucketId_ != -1 ) {
        	CollDetBucket heliBucket = gameState_.collDetBuckets_[gameState_.heliStateCache_.assignedCollDetBucketId_];
        	heliBucket.resetMarkAllUnitsAabb(unitRenderQueue_);
        }
	}

	/**
	 * Lays out the move/turn button and the fire buttons and draws them. The computed rects are
	 * stored in gameState_ and kept across frames. A rect is recomputed only when it is empty or
	 * when the vertical position or margin has changed since the previous call.
	 */
	private void renderControlWidgets(Canvas canvas, Paint paint)
	{
		int color;
		Bitmap bitmap;
		HeliState heliState = gameState_.heliStateCache_;

		if( heliState == null )
			return;

		if( heliState.getUnitClass() == HeliState.UnitClass.INVALID )
			return;

		if( heliState.controlMode_ == HeliState.ControlMode.LANDING_TO_HELIPORT )
			// do not show control buttons or anything if the actor heli is landing to a heliport
			return;

		// check if the heli is being reloaded/repaired on the heliport, so that the buttons are not shown
		boolean heliReloadingOrRepairing = false;
		if( (heliState.controlMode_ == HeliState.ControlMode.LANDED_ON_HELIPORT) && (gameState_.heliporterStateCache_ != null)) {
			HeliporterBrain heliporterBrain = (HeliporterBrain) gameState_.heliporterStateCache_.getBrain();
			if( (heliporterBrain != null) && (heliporterBrain.reloadRepairComplete_ == false) )
				heliReloadingOrRepairing = true;
		}

		// note: prev margin values are for detecting when config values have changed.
		int currentButtonsVertPos = (int) ( Config.getSingleton().getOptionsItemFloat("control_buttons_vert_pos") * 
				( GameView.surfaceHeight_ - 35 - controlFireOneManualBitmap_.getHeight() ) );
		// Both margins come from the same option, differing only by a fixed offset. Example:
		// option 10 gives a move margin of 25 and a fire margin of 15.
		int currentMargin = (int) Config.getSingleton().getOptionsItemFloat("control_buttons_additional_margin") + 15;	// for the move button, 15 is plus
		int currentAdditionalMarginForFireButton = (int) Config.getSingleton().getOptionsItemFloat("control_buttons_additional_margin") + 5;		// plus 5 for fire buttons

		// prepare color filter
		float brightness = Config.getSingleton().getOptionsItemFloat("control_buttons_brightness");
		color = resources_.getColor( R.color.control_button );

		int alpha = Color.alpha( color );
		// The alpha is scaled by brightness and truncated to an int. Example: alpha 200 at
		// brightness 0.5 gives 100.
		alpha *= brightness;

		// create ARGB color for all components
		color = Color.argb(alpha,
				Color.red( color ),
				Color.green( color ),
				Color.blue( color ) );

		// brighten it if so desired
		color = ColorScheme.getBrightnessAdjustedColor( color, true);

		// Only the fire margin is tracked. Because the move margin comes from the same option, any
		// change to it also shows up here.
		boolean movePositionInvalidated = (prevButtonsVertPos_ != currentButtonsVertPos ||
				prevFireButtonsMargin_ != currentAdditionalMarginForFireButton );

		// draw the proper left side controls - either button-based or tilt-based
		if( gameState_.isButtonControlMoveEnabled() && heliReloadingOrRepairing == false) {

			// The rect is updated in place rather than replaced, so other code holding it sees the
			// new bounds.
			if( gameState_.controlMoveRect_.isEmpty() || movePositionInvalidated ) {
				// calculate the rect for the first time. params may change, so don't create object
				gameState_.controlMoveRect_.left = currentMargin;
				gameState_.controlMoveRect_.top = currentMargin + currentButtonsVertPos;

				gameState_.controlMoveRect_.right = gameState_.controlMoveRect_.left + controlMoveBitmap_.getWidth();
				gameState_.controlMoveRect_.bottom = gameState_.controlMoveRect_.top + controlMoveBitmap_.getHeight();
			}

			controlTransformMatrix_.reset();
			controlTransformMatrix_.setTranslate( gameState_.controlMoveRect_.left, gameState_.controlMoveRect_.top);
			paint.setColor( color );
			canvas.drawBitmap( controlMoveBitmap_, controlTransformMatrix_, paint);

		} else if( gameState_.isTiltControlMoveEnabled() &&
				( 
						( gameState_.forceButtonControlTurn_ == GameState.ControlMoveForceType.FORCE_ENABLE ) ||
						( Config.getSingleton().getOptionsItemBoolean("control_tilt_turn_by_button") && (gameState_.forceButtonControlTurn_ == GameState.ControlMoveForceType.FORCE_NONE))
				) && heliReloadingOrRepairing == false ) {
			// draw button to turn the heli if turning is by button

			if( gameState_.controlTurnByButtonRect_.isEmpty() || movePositionInvalidated ) { 
				gameState_.controlTurnByButtonRect_.left = currentMargin;
				gameState_.controlTurnByButtonRect_.top = currentMargin + currentButtonsVertPos;
				gameState_.controlTurnByButtonRect_.right = gameState_.controlTurnByButtonRect_.left + controlTurnByButtonBitmap_.getWidth();
				gameState_.controlTurnByButtonRect_.bottom = gameState_.controlTurnByButtonRect_.top + controlTurnByButtonBitmap_.getHeight();
			}

			controlTransformMatrix_.reset();
			controlTransformMatrix_.setTranslate( gameState_.controlTurnByButtonRect_.left, gameState_.controlTurnByButtonRect_.top);            
			paint.setColor( color );
			canvas.drawBitmap( controlTurnByButtonBitmap_, controlTransformMatrix_, paint);

		}

		boolean fireButtonPositionInvalidated = (prevButtonsVertPos_ != currentButtonsVertPos ||
				prevFireButtonsMargin_ != currentAdditionalMarginForFireButton );

		// draw fire three control, which replaces the other fire controls
		if( gameState_.controlFireThreeType_ != GameState.ControlFireThreeType.NONE ) {
			// fire three control is displayed when the tutorial can move to next
			if( gameState_.controlFireThreeType_ == GameState.ControlFireThreeType.TUTORIAL_NEXT )
				bitmap = controlFireThreeTutorialNextBitmap_;
			else
				throw new RuntimeException( "unhandled control fire three type" );

			if( gameState_.controlFireThreeRect_.isEmpty() || fireButtonPositionInvalidated ) {
				// right align the fire control buttons
				gameState_.controlFireThreeRect_.right = GameView.surfaceWidth_ - currentAdditionalMarginForFireButton;
				gameState_.controlFireThreeRect_.left = gameState_.controlFireThreeRect_.right - bitmap.getWidth();
				gameState_.controlFireThreeRect_.top = currentAdditionalMarginForFireButton + currentButtonsVertPos;
				gameState_.controlFireThreeRect_.bottom = gameState_.controlFireThreeRect_.top + bitmap.getHeight();
			}

			controlTransformMatrix_.reset();
			controlTransformMatrix_.setTranslate( gameState_.controlFireThreeRect_.left, gameState_.controlFireThreeRect_.top);            
			paint.setColor( color );
			canvas.drawBitmap( bitmap, controlTransformMatrix_, paint);

		} else {
			// draw fire one control

			if( gameState_.controlFireOneType_ != GameState.ControlFireOneType.NONE ) {

				if( gameState_.controlFireOneType_ == GameState.ControlFireOneType.GUN_MANUAL )
					bitmap = controlFireOneManualBitmap_;
				else
					bitmap = controlFireOneAutoBitmap_;

				// The rect is laid out even while reloading or repairing, when the button itself
				// is not drawn. The ammo text below it is still drawn.
				if( gameState_.controlFireOneRect_.isEmpty() || fireButtonPositionInvalidated ) {
					// right align the fire control buttons
					gameState_.controlFireOneRect_.right = GameView.surfaceWidth_ - currentAdditionalMarginForFireButton;
					gameState_.controlFireOneRect_.left = gameState_.controlFireOneRect_.right - bitmap.getWidth();
					gameState_.controlFireOneRect_.top = currentAdditionalMarginForFireButton + currentButtonsVertPos;
					gameState_.controlFireOneRect_.bottom = gameState_.controlFireOneRect_.top + bitmap.getHeight();
				}

				if( heliReloadingOrRepairing == false ) {
					controlTransformMatrix_.reset();
					controlTransformMatrix_.setTranslate( gameState_.controlFireOneRect_.left, gameState_.controlFireOneRect_.top);            
					paint.setColor( color );
					canvas.drawBitmap( bitmap, controlTransformMatrix_, paint);
				}

				// draw ammo left below the fire one button
				if( (heliState != null) && (heliState.ammoBullet_ == 0) )
					paint.setColor( ColorScheme.getBrightnessAdjustedColor( resources_.getColor( R.color.control_ammo_empty_text ), true) );
				else
					paint.setColor( ColorScheme.getBrightnessAdjustedColor( resources_.getColor( R.color.control_ammo_text ), true) );
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth( 1.0f );
				paint.setTextSize( AMMO_TEXT_SIZE );
				// The text is left-aligned with the button and placed 15 pixels below its bottom
				// edge.
				canvas.drawText( (Integer.toString( gameState_.heliStateCache_.ammoBullet_) + " / " + gameState_.heliStateCache_.ammoBulletMax_ ),
						gameState_.controlFireOneRect_.left, gameState_.controlFireOneRect_.bottom + 15, paint );
			}

			if( gameState_.controlFireTwoType_ != GameState.ControlFireTwoType.NONE ) {
				// calculate fire two control position rect, even if it's not rendered this frame

				if( gameState_.controlFireTwoType_ == GameState.ControlFireTwoType.MISSILE )
					bitmap = controlFireTwoRocketBitmap_;
				else
					throw new RuntimeException( "unhandled control fire two type" );

				if( gameState_.controlFireTwoRect_.isEmpty() || fireButtonPositionInvalidated ) {
					// right align the fire control buttons
					gameState_.controlFireTwoRect_.right = GameView.surfaceWidth_ - currentAdditionalMarginForFireButton * 2 - bitmap.getWidth();
					gameState_.controlFireTwoRect_.left = gameState_.controlFireTwoRect_.right - bitmap.getWidth();
					gameState_.controlFireTwoRect_.top = currentAdditionalMarginForFireButton + currentButtonsVertPos;
					gameState_.controlFireTwoRect_.bottom = gameState_.controlFireTwoRect_.top + bitmap.getHeight();
				}

				if( heliReloadingOrRepairing == false ) {
					controlTransformMatrix_.reset();
					controlTransformMatrix_.setTranslate( gameState_.controlFireTwoRect_.left, gameState_.controlFireTwoRect_.top);            
					paint.setColor( color );
					canvas.drawBitmap( bitmap, controlTransformMatrix_, paint);
				}

				// draw ammo left below the fire two button
				if( (heliState != null) && (heliState.ammoRocket_ == 0) )
					paint.setColor( ColorScheme.getBrightnessAdjustedColor( resources_.getColor( R.color.control_ammo_empty_text ), true) );
				else
					paint.setColor( ColorScheme.getBrightnessAdjustedColor( resources_.getColor( R.color.control_ammo_text ), true) );
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth( 1.0f );
				paint.setTextSize( AMMO_TEXT_SIZE );
				canvas.drawText( (Integer.toString( gameState_.heliStateCache_.ammoRocket_) + " / " + gameState_.heliStateCache_.ammoRocketMax_ ),
						gameState_.controlFireTwoRect_.left, gameState_.controlFireTwoRect_.bottom + 15, paint );
			}
		}

		// save the margin values so that if it has not been changed on next game tick, dynamic recalculation of rects are not done.
		prevButtonsVertPos_ = currentButtonsVertPos;
		prevFireButtonsMargin_ = currentAdditionalMarginForFireButton;
	}

	/**
	 * A forcedMoveFeedbackType of 0 means the user preference decides, and 1 is move-position
	 * feedback. Any non-zero value is used as is and skips the preference check.
	 */
	private void renderControlMoveVisualFeedback( int forcedMoveFeedbackType, Canvas canvas, Paint paint, Camera camera)
	{  
		// NO NEED TO RENDER CONTROL FEEDBACK WHEN:
		// 1) MOVE FEEDBACK IS DISABLED AND IS NOT FORCED
		// 2) IF CONTROL MOVEMENT BUTTONS OR TILT CONTROL AREN'T ENABLED
		// 3) if actor heli does not exist, or heli is out of game
		// 4) MOVE TO POSITION IS ON
		// 5) ACTOR HELI IS LANDING OR AUTOMATICALLY AVOIDING COLLISION

		int visualFeedbackType = forcedMoveFeedbackType;

		if( forcedMoveFeedbackType == 0 ) {
			// get user preference and use move pos feedback only if the preference is on
			if( Config.getSingleton().getOptionsItemBoolean("control_move_feedback_enabled") )
				visualFeedbackType = 1;	// move pos
			else
				// when none is enabled, the feedback will not be rendered
				return;
		}

		if( !gameState_.isButtonControlMoveEnabled() && !gameState_.isTiltControlMoveEnabled() )
			// buttons or tilts move are both disabled, so there is no move feedback
			return;

		HeliState heliState = gameState_.heliStateCache_;
		// A dead heli (hit points of 0) gets no move feedback.
		if( heliState == null || heliState.hitPoint_ == 0 )
			return;

		if( heliState.moveLinearToInfo_.isValid_ ) {
			// moving indicator is on. disable move visual
			return;
		}

		if( heliState.controlMode_ == HeliState.ControlMode.LANDING_TO_HELIPORT ) {
			// actor heli is landing. visualization not necessary
			return;
		}

		if( heliState.collAvoidanceMoveInfo_.isValid_ == true ) {
			// collision avoidance is automatically moving the actor heli around.
			// the feedback would not match the heli direction.
			return;
		}

		// The actor heli's brain is expected to be a HeliBrainActor, and its renderer a
		// HeliRenderer.
		HeliBrainActor heliBrain = (HeliBrainActor) heliState.getBrain();
		HeliRenderer heliRenderer = (HeliRenderer) heliState.getUnitRenderer(null);		// null: do not create the entity here
		if( heliBrain == null || heliRenderer == null )
			// heli not inited yet
			return;

		heliRenderer.renderControlMoveVisualFeedback( heliBrain, canvas, paint, camera, visualFeedbackType );
	}   

	/**
	 * Draws the actor heli's radar scan. It does nothing when there is no actor heli or its
	 * renderer has not been created yet.
	 */
	private void renderActorHeliRadarScanning(Canvas canvas, Paint paint, Camera camera)
	{

		HeliState heliState = gameState_.heliStateCache_;
		if( heliState == null )
			return;

		HeliRenderer heliRenderer = (HeliRenderer) heliState.getUnitRenderer(null);		// null: do not create the entity here

		if( heliRenderer == null )
			// heli not inited yet
			return;

		heliRenderer.renderActorHeliRadarScanning( heliState, gameState_, canvas, paint, camera );
	}      
}
