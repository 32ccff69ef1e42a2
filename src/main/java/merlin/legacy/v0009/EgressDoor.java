package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;

/** Legacy door read from older files and converted to the current door by {@link #fromLegacy()}. */
public class EgressDoor extends AEgressComp implements Serializable,ILegacyMerlinObjStub {

	static final long serialVersionUID = 1L;
		
	private boolean d_forceAsExit;

	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	private double d_tloc;
	private double d_width;
	
	@Override
	public merlin.data.egress.geom.EgressDoor fromLegacy() {
		merlin.data.egress.geom.EgressDoor door = new merlin.data.egress.geom.EgressDoor(
				getStoredName(), null, null, d_attachedEdge1, d_attachedEdge2, getBoundary() );
		return super.fromLegacy(door);
	}

	protected Point3d[] getBoundary() {
		return merlin.legacy.v0121.geom.StrutUtil.calcStrutBoundary( convert(d_attachedEdge1), convert(d_attachedEdge2), d_tloc, d_width );
	}
	

	/** This method converts from a 3D LineSeg to a 2D LineSeg object. */
	private static LineSeg convert( LineSeg3D ls ) { return new LineSeg( ls.p1, ls.p2 ); }
	
	// files prior to VER_0005 store the edges and t location in the opposite direction
	private void readObject( ObjectInputStream ois )
			throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		if( MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0005) ) {
			if( d_attachedEdge1 != d_attachedEdge2 ) {
				d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
				d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.reverse();
			}
			else {
				d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
				d_attachedEdge2 = d_attachedEdge1;
			}
			d_tloc = 1 - d_tloc;
		}
	}
}
