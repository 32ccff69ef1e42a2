// Stand-in for the outside framework's thunderheadeng.scene3d.nativebuffered.CameraRecord (the renderer is not rebuilt).
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A saved camera: eye location, reference (look-at) point, up vector, zoom and zoom centre, near
 * and far clip distances, and the projection.
 */
public record CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far,
		IFrustumRecord frustum) implements Serializable {
	/** The projection of a saved camera. */
	public interface IFrustumRecord extends Serializable {
	}
}
