package merlin.geom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** A model object with geometry shown in the views and found by the spatial index. */
public interface IMerlinGeomSrc extends IDisplayableGeomSrc {
	/** The object's geometry, as edited by moving or turning it. */
	public IGeomNode getGeom();

	/** Takes the geometry (moved or turned) as the object's own. */
	public void setGeom(IGeomNode geom);

	/** True when the object is shown. */
	public boolean isVisible();

	/** Shows or hides the object. */
	public void setVisible(boolean visible);

	/** Moves, turns or scales the object's geometry by the transform. */
	public default void transform(TransformInfo ti) {
		IGeomNode geom = getGeom();
		if (geom != null)
			setGeom(GeomNodeUtil.newNode(geom.flatten().getLocalGeom().transform(ti, 0)));
	}

	/** The bounds of the object's geometry. */
	@Override
	public default AABox getBounds() {
		IGeomNode geom = getGeom();
		return geom == null ? null : geom.flatten().getLocalGeom().getBoundingBox(new AABox());
	}
}
