package brivedor.mesh_entity_paint;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A coloured path of a mesh, with its named animation keys. Coordinates are in tenths of a world
 * unit; the entity scales them by 0.1 when drawing.
 */
public class PaintPathSubmesh
{
	/**
	 * A pose of the submesh that animation tracks blend between, scaling about the mesh origin.
	 */
	public static class AnimKey
	{
		public float scaleX_ = 1.0f;
		public float scaleY_ = 1.0f;
	}

	public int color_ = 0xFFFFFFFF;
	public Paint.Style paintStyle_ = Paint.Style.FILL;
	public float strokeWidth_ = 0.0f;

	final ArrayList<PaintPathElement> elements_ = new ArrayList<PaintPathElement>();
	final LinkedHashMap<String, AnimKey> animKeys_ = new LinkedHashMap<String, AnimKey>();

	// local bounds in tenths, valid while elements_ is not empty
	int minX_, minY_, maxX_, maxY_;

	/**
	 * Built on first draw from elements_, so meshes can be parsed and measured without any
	 * native graphics object.
	 */
	private Path path_ = null;

	public PaintPathSubmesh()
	{
	}

	public void appendElement(PaintPathElement.PathType type, int x, int y)
	{
		if (elements_.isEmpty())
		{
			minX_ = maxX_ = x;
			minY_ = maxY_ = y;
		}
		else
		{
			minX_ = Math.min(minX_, x);
			maxX_ = Math.max(maxX_, x);
			minY_ = Math.min(minY_, y);
			maxY_ = Math.max(maxY_, y);
		}
		elements_.add(new PaintPathElement(type, x, y));
		path_ = null;
	}

	/**
	 * Adding a key under an existing name replaces that key.
	 */
	public AnimKey addNewAnimKey(String name)
	{
		AnimKey newKey = new AnimKey();
		animKeys_.put(name, newKey);
		return newKey;
	}

	Path getPath()
	{
		if (path_ == null)
		{
			path_ = new Path();
			for (PaintPathElement element : elements_)
			{
				if (element.type_ == PaintPathElement.PathType.MOVE_TO)
					path_.moveTo(element.x_, element.y_);
				else
					path_.lineTo(element.x_, element.y_);
			}
		}
		return path_;
	}
}
