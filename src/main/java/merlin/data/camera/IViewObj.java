package merlin.data.camera;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * An object holding a view: where a camera stands, what it looks at and how it projects. Its
 * geometry is the vertex at the camera's eye.
 */
public interface IViewObj extends IMerlinGeomSrc {
	public void setCameraState(CameraRecord cs);

	/** The view, or null when none is set. */
	public CameraRecord getCameraState();

	public boolean isVisible();

	public void setVisible(boolean visible);

	/** The vertex at the camera's eye; empty while no view is set. */
	public default IGeomNode getGeom() {
		CameraRecord cs = getCameraState();
		if (cs == null)
			return GeomNodeUtil.EMPTY_NODE;
		return GeomNodeUtil.newNode(new Point(new Point3d(cs.loc())));
	}

	/**
	 * Moves the camera's eye to the vertex of the geometry; the point it looks at moves with it,
	 * so the view keeps its direction. Other geometry, or no view, changes nothing.
	 */
	public default void setGeom(IGeomNode geom) {
		CameraRecord cs = getCameraState();
		IGeom g = geom.flatten().getLocalGeom();
		if (cs == null || !(g instanceof Point p))
			return;
		Vector3d move = new Vector3d();
		move.sub(p.loc, cs.loc());
		Point3d ref = new Point3d(cs.ref());
		ref.add(move);
		setCameraState(new CameraRecord(new Point3d(p.loc), ref, cs.up(), cs.zoom(), cs.zoomLoc(), cs.near(), cs.far(), cs.frustum()));
	}
}
