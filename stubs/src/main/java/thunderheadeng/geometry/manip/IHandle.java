// Replacement for the outside framework's thunderheadeng.geometry.manip.IHandle, holding only the members the program calls.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/**
 * A grip that edits a geometry by dragging: begin, then modify for each new location (answering
 * the edited geometry), then end (answering the final geometry).
 */
public interface IHandle {
	/** The geometry drawn for the grip. */
	public IGeomNode getGeom();

	/** How the drag snaps, and to what; null for free dragging. */
	public Pair<SnapMode, IIsectFilter> getPickFilter();

	/** Where the grip may move when started at handleLoc; null for anywhere. */
	public ISnapConstraint getConstraint(Point3d handleLoc);

	public void begin(Point3d handleLoc, ISnapConstraint constraint);

	public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException;

	public Object end();
}
