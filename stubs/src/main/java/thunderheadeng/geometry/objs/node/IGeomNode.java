// Replacement for the outside framework's thunderheadeng.geometry.objs.node.IGeomNode, holding only the members the program calls.
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.List;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IGeom;

/**
 * A geometry together with its named per-primitive element sets (such as texture coordinates).
 * Nodes are immutable; the editing methods answer new nodes.
 */
public interface IGeomNode extends Serializable {
	/** The node with all of its geometry in one local geometry. */
	public IGeomNode flatten();

	public IGeom getLocalGeom();

	/** The node without empty parts: an empty geometry gives {@link GeomNodeUtil#EMPTY_NODE}. */
	public IGeomNode prune();

	/**
	 * The node to pick against. The whole geometry is pickable whether or not it is shown as a
	 * wireframe; validateProgress (when given) is run once, and may throw to cancel.
	 */
	public IGeomNode getPickable(Runnable validateProgress, boolean wireframe);

	/**
	 * A node whose texture coordinates of the given set are, for each primitive number, what uvs
	 * answers for that number and the current coordinates (null when none).
	 */
	public IGeomNode applyUVElements(String set, BiFunction<Integer, List<Point2d>, List<Point2d>> uvs);
}
