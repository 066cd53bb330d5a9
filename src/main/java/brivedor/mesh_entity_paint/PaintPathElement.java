package brivedor.mesh_entity_paint;

/**
 * One point of a submesh path, in tenths of a world unit: MOVE_TO starts a new contour and
 * LINE_TO joins the point to the previous one.
 */
public class PaintPathElement
{
	public enum PathType { MOVE_TO, LINE_TO }

	final PathType type_;
	final int x_;
	final int y_;

	PaintPathElement(PathType type, int x, int y)
	{
		type_ = type;
		x_ = x;
		y_ = y;
	}
}
