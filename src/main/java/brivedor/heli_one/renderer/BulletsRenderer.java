/*
 * Draws each bullet as a short stroked line on a Canvas, and checks whether a bullet lies inside a
 * horizontal visible range. The bullet's impact factor selects one of three preallocated
 * BulletPath sizes and its color. Each BulletPath reuses one output Path, so a draw overwrites the
 * previous result for that size. The camera's shared viewport matrix is used at once by
 * getTransformedPath, before any other camera call can reset it.
 */
package brivedor.heli_one.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import brivedor.heli_one.gamestate.BulletStates;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.ColorScheme;

public class BulletsRenderer
{
	//
	// Private data members
	//
	BulletPath smallBulletPath_ = new BulletPath(0.5f, 1.0f);
	BulletPath mediumBulletPath_ = new BulletPath(1.0f, 1.3f);
	BulletPath largeBulletPath_ = new BulletPath(2.0f, 1.5f);
	
	//
	// Public functions
	//
    public BulletsRenderer(BulletStates bulletState, PaintPathMeshes pathMeshes)
	{
	}
    
	public void drawBullet(Canvas canvas, Paint paint, BulletStates.BulletInfo bulletInfo, Camera camera)
	{
		// The pitch is negated here and negated again inside getViewportTransform, so the segment
		// is rotated by +pitchDeg_ before it is moved to the bullet position.
		Matrix viewportTransform =
			camera.getViewportTransform(-1.0f * bulletInfo.pitchDeg_, bulletInfo.posX_, bulletInfo.posY_);

		int color;
		BulletPath bulletPath;
		// Bounds are inclusive: an impact factor of 1.5 picks the small path, 1.8 the medium one,
		// and 2.5 the large one.
		if (bulletInfo.impactFactor_ <= 1.5f)
		{
			bulletPath = smallBulletPath_;
			color = ColorScheme.getBrightnessAdjustedColor(Color.argb(230, 180, 140, 135), true);
		}
		else if (bulletInfo.impactFactor_ <= 2.0f)
		{
			bulletPath = mediumBulletPath_;
			color = ColorScheme.getBrightnessAdjustedColor(Color.argb(170, 160, 150, 150), true);
		}
		else
		{
			bulletPath = largeBulletPath_;			
			color = ColorScheme.getBrightnessAdjustedColor(Color.argb(180, 160, 150, 240), true);
		}

		Path path = bulletPath.getTransformedPath(viewportTransform);

		// Base thickness is scaled by the particle thickness factor; the medium path, for example,
		// uses 1.3 times that factor.
		float pathThickness = bulletPath.thickness_ * ColorScheme.getBrightnessAdjustedParticleThickness();

		paint.setColor(color);
		paint.setStyle(android.graphics.Paint.Style.STROKE);
		paint.setStrokeWidth(pathThickness);
		canvas.drawPath(path, paint);
	}	

	public boolean isBulletVisible(
			BulletStates.BulletInfo bulletInfo,
			int leftWorldScreenBorderVisible,
			int rightWorldScreenBorderVisible)
	{
		// Only the x position is tested, and both borders count as visible.
		if (bulletInfo.posX_ < leftWorldScreenBorderVisible ||
			bulletInfo.posX_ > rightWorldScreenBorderVisible)
		{
			return false;
		}
		
		return true;
	}	
	//
	// Private classes
	//

	// Horizontal line path of a given half-length and stroke thickness for one bullet size.
	private class BulletPath
	{
		private Path originalBulletPath_;
		private Path transformedBulletPath_;
		public float thickness_;

		public BulletPath(float size, float thickness)
		{
			// The segment is centred on the origin, so rotation turns it about the bullet's own
			// position.
			originalBulletPath_ = new Path();
			originalBulletPath_.moveTo(-size, 0.0f);
			originalBulletPath_.lineTo(+size, 0.0f);
			transformedBulletPath_ = new Path();
			thickness_ = thickness;
		}
		
		public Path getTransformedPath(Matrix viewportTransform)
		{
			// rewind empties the previous result while keeping its storage, so drawing allocates
			// no new Path.
			transformedBulletPath_.rewind();
			originalBulletPath_.transform(viewportTransform, transformedBulletPath_);
			return transformedBulletPath_;
		}
	}
}
