package merlin.geom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** A model object with geometry shown in the views and found by the spatial index. */
public interface IMerlinGeomSrc extends IDisplayableGeomSrc {
	/** The bounds of the object's display geometry. */
	@Override
	public default AABox getBounds() {
		DisplayGeom dg = getDisplayGeom(null);
		return dg == null ? null : dg.node.flatten().getLocalGeom().getBoundingBox(new AABox());
	}
}
