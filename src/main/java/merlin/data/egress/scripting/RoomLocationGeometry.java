package merlin.data.egress.scripting;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;

/**
 * A location on the face of a room with the radius around it at which an occupant has arrived,
 * drawn as a filled circle. Moving it finds the room under the new location.
 */
public class RoomLocationGeometry extends GeomUtil.ACircleGeometry {
	private static final long serialVersionUID = 1L;

	/**
	 * @param room the room the location lies in, or null when it lies in none
	 * @param normal the normal of the room face at the location
	 * @param location the location
	 * @param radius the arrival radius, in {@link merlin.geom.Geometry#LENGTH_UNIT}
	 */
	public RoomLocationGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
		super(room, normal, location, radius, true);
	}

	/**
	 * A location moved into no room is kept without a room and faces +Z.
	 */
	@Override
	protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double newRadius) {
		if (find == null)
			return new RoomLocationGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, newRadius);
		return new RoomLocationGeometry(find.room, find.faceNormal, newLoc, newRadius);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		handles.accept(new GeomUtil.LocationHandle(this));
	}

	@Override
	public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
		return new RoomLocationGeometry(room, normal, location, radius);
	}
}
