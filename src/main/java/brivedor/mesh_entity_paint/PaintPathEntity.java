package brivedor.mesh_entity_paint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import brivedor.heli_one.Config;
import brivedor.heli_one.renderer.Camera;
import brivedor.util.ColorScheme;
import brivedor.util.Logger;

import java.util.Arrays;
import java.util.HashMap;

/**
 * One drawn instance of a shared mesh, holding all per-instance state: position, scale, angle,
 * applied effects, animation pose and bounding boxes. The world is y-up; the mesh data decides
 * where the origin sits (bottom-centre for units, centre for missiles and explosions).
 */
public class PaintPathEntity
{
	public static final int DEFAULT_AABB_COLOR = 0xFF50C850;

	// per-frame statistics, reset by the renderer manager
	public static int numSubentitiesDrawCalls_ = 0;
	public static int numSubentitiesDrawFilteredLOD_ = 0;

	// the world box in screen pixels, as of the last draw
	public RectF aabbScreenCoord_ = new RectF();
	public int aabbColor_ = DEFAULT_AABB_COLOR;
	public float aabbLineWidth_ = 1.0f;
	public float cameraEffectAlphaMul_ = 1.0f;

	// an element unit is a tenth of a world unit
	private static final float ELEMENT_SCALE = 0.1f;

	/**
	 * Colour multipliers of one applied effect, kept until re-applied or reset; its key holds its
	 * type and submesh names.
	 */
	private static class AppliedEffect
	{
		int percent_;
		String argbMultipliers_;
		final float[] mul_ = new float[4];
		int[] submeshIndices_;
	}

	private final PaintPathMesh mesh_;
	private boolean positionSet_ = false;
	private float posX_ = 0.0f;
	private float posY_ = 0.0f;
	// clockwise in the y-up world, as Camera.getViewportTransform takes it
	private float angleDeg_ = 0.0f;
	private float scaleX_ = 1.0f;
	private float scaleY_ = 1.0f;

	// animation scale x, y per submesh
	private final float[] animScale_;
	// A R G B multipliers of the whole entity and of each submesh
	private final float[] entityColorMul_ = { 1.0f, 1.0f, 1.0f, 1.0f };
	private final float[] submeshColorMul_;
	private final HashMap<String, AppliedEffect> appliedEffects_ = new HashMap<String, AppliedEffect>();

	private final Rect aabb_ = new Rect();
	private boolean aabbDirty_ = true;

	// created on first draw, so entities used only for their box need no graphics objects
	private Matrix entityTransform_ = null;
	private Matrix submeshTransform_ = null;
	private Path transformedPath_ = null;

	public PaintPathEntity(PaintPathMesh mesh)
	{
		mesh_ = mesh;
		int numSubmeshes = mesh.submeshes_.size();
		animScale_ = new float[2 * numSubmeshes];
		submeshColorMul_ = new float[4 * numSubmeshes];
		resetAllAnimTransform();
		updateColorMul();
	}

	public boolean isPositionSet()
	{
		return positionSet_;
	}

	public void setPosition(float posX, float posY)
	{
		if (!positionSet_ || posX != posX_ || posY != posY_)
		{
			posX_ = posX;
			posY_ = posY;
			positionSet_ = true;
			aabbDirty_ = true;
		}
	}

	// missiles: 0 points along +x, 90 along +y
	public void setOrientation(float deg)
	{
		setAngle(-deg);
	}

	// helis: nose down is positive
	public void setPitchDown(float deg)
	{
		setAngle(deg);
	}

	public void setScale(float scaleX, float scaleY)
	{
		if (scaleX != scaleX_ || scaleY != scaleY_)
		{
			scaleX_ = scaleX;
			scaleY_ = scaleY;
			aabbDirty_ = true;
		}
	}

	/**
	 * Makes the entity unplaced: isPositionSet() is false and both boxes are empty.
	 */
	public void resetPosAndAabb()
	{
		positionSet_ = false;
		aabb_.setEmpty();
		aabbDirty_ = false;
		aabbScreenCoord_.setEmpty();
	}

	/**
	 * A copy of the world box Rect(minX, minY, maxX, maxY) of the current pose; empty while no
	 * position is set.
	 */
	public Rect getAabb()
	{
		return new Rect(updateAabb());
	}

	// ---- effects

	/**
	 * Applies the mesh's named effect with value as its percent; an unknown name does nothing.
	 */
	public void applyEffect(String name, int value)
	{
		PaintPathMesh.Effect effect = mesh_.effects_.get(name);
		if (effect != null)
		{
			applyEffect("#" + name, effect.type_, value, effect.param1_, effect.param2_);
		}
	}

	/**
	 * Each multiplier m of "A R G B" counts as 1 + (m - 1) * percent / 100. Re-applying the same
	 * type to the same submesh names replaces the earlier multipliers.
	 */
	public void applyEffect(PaintPathMesh.EffectType type, int percent, String argbMultipliers, String submeshNames)
	{
		applyEffect(type + ":" + submeshNames, type, percent, argbMultipliers, submeshNames);
	}

	public void resetAllEffect()
	{
		appliedEffects_.clear();
		updateColorMul();
	}

	// ---- animation

	public PaintPathMesh.AnimTrack getAnimTrackFromMesh(String name)
	{
		return mesh_.getAnimTrack(name);
	}

	public boolean hasAnimTrack(String name)
	{
		return mesh_.getAnimTrack(name) != null;
	}

	/**
	 * Poses the submeshes of the track at time (clamped to the track), interpolating linearly
	 * between the surrounding item lists; a submesh missing from a list is at identity there.
	 * With reset the earlier pose is cleared first, otherwise the track's scales multiply it.
	 */
	public void applyAnimTrackFromMesh(String name, float time, boolean reset)
	{
		PaintPathMesh.AnimTrack track = mesh_.getAnimTrack(name);
		if (track == null)
			return;
		if (reset)
			resetAllAnimTransform();
		int numLists = track.itemLists_.size();
		if (numLists == 0)
			return;

		// find the lists before and after time
		int after = 0;
		while (after < numLists && track.itemLists_.get(after).time_ < time)
			after++;
		int before = Math.max(after - 1, 0);
		after = Math.min(after, numLists - 1);
		PaintPathMesh.AnimTrackItemList listBefore = track.itemLists_.get(before);
		PaintPathMesh.AnimTrackItemList listAfter = track.itemLists_.get(after);
		float timeSpan = listAfter.time_ - listBefore.time_;
		float ratio = timeSpan > 0.0f ? (time - listBefore.time_) / timeSpan : 0.0f;
		ratio = Math.max(0.0f, Math.min(1.0f, ratio));

		for (int i = 0; i < mesh_.submeshes_.size(); i++)
		{
			PaintPathSubmesh.AnimKey keyBefore = findKey(listBefore, i);
			PaintPathSubmesh.AnimKey keyAfter = findKey(listAfter, i);
			if (keyBefore == null && keyAfter == null)
				continue;
			float scaleXBefore = keyBefore == null ? 1.0f : keyBefore.scaleX_;
			float scaleYBefore = keyBefore == null ? 1.0f : keyBefore.scaleY_;
			float scaleXAfter = keyAfter == null ? 1.0f : keyAfter.scaleX_;
			float scaleYAfter = keyAfter == null ? 1.0f : keyAfter.scaleY_;
			animScale_[2 * i] *= scaleXBefore + (scaleXAfter - scaleXBefore) * ratio;
			animScale_[2 * i + 1] *= scaleYBefore + (scaleYAfter - scaleYBefore) * ratio;
		}
		aabbDirty_ = true;
	}

	public void resetAllAnimTransform()
	{
		for (int i = 0; i < animScale_.length; i++)
			animScale_[i] = 1.0f;
		aabbDirty_ = true;
	}

	// ---- drawing

	public void draw(Canvas canvas, Paint paint, Camera camera)
	{
		if (!positionSet_)
			return;
		if (entityTransform_ == null)
		{
			entityTransform_ = new Matrix();
			submeshTransform_ = new Matrix();
			transformedPath_ = new Path();
		}
		// the camera reuses its matrix, so keep a copy
		entityTransform_.set(camera.getViewportTransform(angleDeg_, posX_, posY_, scaleX_, scaleY_));
		int minLodSize = camera.getMinAabbCartSizeToDrawLOD();

		for (int i = 0; i < mesh_.submeshes_.size(); i++)
		{
			PaintPathSubmesh submesh = mesh_.submeshes_.get(i);
			if (submesh.elements_.isEmpty())
				continue;
			float submeshScaleX = ELEMENT_SCALE * animScale_[2 * i];
			float submeshScaleY = ELEMENT_SCALE * animScale_[2 * i + 1];

			// Details smaller than the camera's LOD size (in element units, after scaling) in both
			// directions are skipped.
			float lodSize = Math.max((submesh.maxX_ - submesh.minX_) * Math.abs(animScale_[2 * i] * scaleX_),
			                         (submesh.maxY_ - submesh.minY_) * Math.abs(animScale_[2 * i + 1] * scaleY_));
			if (lodSize < minLodSize)
			{
				numSubentitiesDrawFilteredLOD_++;
				continue;
			}

			int color = getSubmeshColor(i, submesh.color_);
			if (Color.alpha(color) == 0)
				continue;

			submeshTransform_.set(entityTransform_);
			submeshTransform_.preScale(submeshScaleX, submeshScaleY);
			transformedPath_.rewind();
			submesh.getPath().transform(submeshTransform_, transformedPath_);

			paint.setColor(color);
			paint.setStyle(submesh.paintStyle_);
			paint.setStrokeWidth(submesh.strokeWidth_);
			canvas.drawPath(transformedPath_, paint);
			numSubentitiesDrawCalls_++;
		}

		Rect aabb = updateAabb();
		if (aabb.isEmpty())
		{
			aabbScreenCoord_.setEmpty();
		}
		else
		{
			aabbScreenCoord_.set(aabb);
			camera.getViewportTransform(0.0f, 0.0f).mapRect(aabbScreenCoord_);
		}

		if (Config.getSingleton().showCollDebugInfo_ && !aabbScreenCoord_.isEmpty())
		{
			paint.setColor(aabbColor_);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(aabbLineWidth_);
			canvas.drawRect(aabbScreenCoord_, paint);
		}
	}

	// ---- private

	private void setAngle(float angleDeg)
	{
		if (angleDeg != angleDeg_)
		{
			angleDeg_ = angleDeg;
			aabbDirty_ = true;
		}
	}

	/**
	 * Recomputes the world box from the pose when it changed: every point is scaled (element,
	 * animation, entity), rotated as the camera rotates it, then moved to the position.
	 */
	private Rect updateAabb()
	{
		if (!aabbDirty_)
			return aabb_;
		aabbDirty_ = false;
		aabb_.setEmpty();
		if (!positionSet_)
			return aabb_;

		double angleRad = Math.toRadians(-angleDeg_);
		float cos = (float) Math.cos(angleRad);
		float sin = (float) Math.sin(angleRad);
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < mesh_.submeshes_.size(); i++)
		{
			float pointScaleX = ELEMENT_SCALE * animScale_[2 * i] * scaleX_;
			float pointScaleY = ELEMENT_SCALE * animScale_[2 * i + 1] * scaleY_;
			for (PaintPathElement element : mesh_.submeshes_.get(i).elements_)
			{
				float x = element.x_ * pointScaleX;
				float y = element.y_ * pointScaleY;
				float worldX = x * cos - y * sin;
				float worldY = x * sin + y * cos;
				minX = Math.min(minX, worldX);
				maxX = Math.max(maxX, worldX);
				minY = Math.min(minY, worldY);
				maxY = Math.max(maxY, worldY);
			}
		}
		if (minX <= maxX)
		{
			aabb_.set((int) Math.floor(posX_ + minX), (int) Math.floor(posY_ + minY),
			          (int) Math.ceil(posX_ + maxX), (int) Math.ceil(posY_ + maxY));
		}
		return aabb_;
	}

	private PaintPathSubmesh.AnimKey findKey(PaintPathMesh.AnimTrackItemList itemList, int submeshIndex)
	{
		String submeshName = mesh_.submeshNames_.get(submeshIndex);
		for (int i = 0; i < itemList.submeshNames_.size(); i++)
		{
			if (itemList.submeshNames_.get(i).equals(submeshName))
				return mesh_.submeshes_.get(submeshIndex).animKeys_.get(itemList.animKeyNames_.get(i));
		}
		return null;
	}

	private void applyEffect(String effectKey, PaintPathMesh.EffectType type, int percent,
			String argbMultipliers, String submeshNames)
	{
		AppliedEffect applied = appliedEffects_.get(effectKey);
		if (applied != null && applied.percent_ == percent && applied.argbMultipliers_.equals(argbMultipliers))
			return;

		String[] multipliers = argbMultipliers.trim().split("\\s+");
		if (multipliers.length != 4)
		{
			Logger.logInfo("PaintPathEntity: effect needs four multipliers: " + argbMultipliers);
			return;
		}
		if (applied == null)
		{
			applied = new AppliedEffect();
			appliedEffects_.put(effectKey, applied);
		}
		applied.percent_ = percent;
		applied.argbMultipliers_ = argbMultipliers;
		try
		{
			for (int c = 0; c < 4; c++)
			{
				float mul = 1.0f + (Float.parseFloat(multipliers[c]) - 1.0f) * percent / 100.0f;
				applied.mul_[c] = Math.max(mul, 0.0f);
			}
		}
		catch (NumberFormatException e)
		{
			Logger.logInfo("PaintPathEntity: bad effect multipliers: " + argbMultipliers);
			appliedEffects_.remove(effectKey);
			updateColorMul();
			return;
		}

		applied.submeshIndices_ = null;
		if (type == PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL)
		{
			String[] names = submeshNames.trim().split("\\s+");
			int[] indices = new int[names.length];
			int numIndices = 0;
			for (String name : names)
			{
				int index = mesh_.getSubmeshIndex(name);
				if (index >= 0)
					indices[numIndices++] = index;
			}
			applied.submeshIndices_ = Arrays.copyOf(indices, numIndices);
		}
		updateColorMul();
	}

	// combines all applied effects into the entity and submesh multipliers
	private void updateColorMul()
	{
		for (int c = 0; c < 4; c++)
			entityColorMul_[c] = 1.0f;
		for (int i = 0; i < submeshColorMul_.length; i++)
			submeshColorMul_[i] = 1.0f;
		for (AppliedEffect applied : appliedEffects_.values())
		{
			for (int c = 0; c < 4; c++)
			{
				if (applied.submeshIndices_ == null)
					entityColorMul_[c] *= applied.mul_[c];
				else
					for (int index : applied.submeshIndices_)
						submeshColorMul_[4 * index + c] *= applied.mul_[c];
			}
		}
	}

	private int getSubmeshColor(int submeshIndex, int color)
	{
		int mulIndex = 4 * submeshIndex;
		int a = clampChannel(Color.alpha(color) * entityColorMul_[0] * submeshColorMul_[mulIndex] * cameraEffectAlphaMul_);
		int r = clampChannel(Color.red(color) * entityColorMul_[1] * submeshColorMul_[mulIndex + 1]);
		int g = clampChannel(Color.green(color) * entityColorMul_[2] * submeshColorMul_[mulIndex + 2]);
		int b = clampChannel(Color.blue(color) * entityColorMul_[3] * submeshColorMul_[mulIndex + 3]);
		return ColorScheme.getBrightnessAdjustedColor(a, r, g, b, true);
	}

	private static int clampChannel(float value)
	{
		return (int) Math.max(0.0f, Math.min(255.0f, value));
	}
}
