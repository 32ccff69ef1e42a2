package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

/** Legacy stair read from older files and converted to the current stair by {@link #fromLegacy()}. */
public class EgressStair extends AEgressComp implements Serializable,ILegacyMerlinObjStub {

	static final long serialVersionUID = 1L;

	/** The edge that a stair object first connects to. */
	private LineSeg3D d_attachedEdge1;

	/** The edge that a stair object second connects to. */
	private LineSeg3D d_attachedEdge2;

	/** The t location on the edge at which the stair starts in range of 0.0-1.0, 0% - 100% */
	private double d_tloc;

	/** The width of the stair. */
	private UnitDouble d_width;

	/** The width of the stair door on attachedEdge1. */
	private UnitDouble d_door1Width;

	/** The width of the stair door on attachedEdge2. */
	private UnitDouble d_door2Width;

	/** The vertical rise of the stair. */
	private UnitDouble d_rise;

	/** The horizontal run of the stair. */
	private UnitDouble d_run;

	@Override
	public merlin.data.egress.geom.EgressStair fromLegacy() {
    	merlin.data.egress.geom.EgressStair stair =
    			new merlin.data.egress.geom.EgressStair( getStoredName(), null, null,
    					convert(d_attachedEdge1), convert(d_attachedEdge2), d_rise, d_run,
    					getBoundary() );
    	stair.getDoor1().setWidth( d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width );
    	stair.getDoor2().setWidth( d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width );
    	return super.fromLegacy(stair);
    }
	
	/** This method converts from a 3D LineSeg to a 2D LineSeg object. */
	private static LineSeg convert( LineSeg3D ls ) { return new LineSeg( ls.p1, ls.p2 ); }
	
	/** Generates the boundary of this stair from its attached edges, t location and width,
	 * or null if no valid boundary results. */
	private Point3d[] getBoundary() {
		return getBoundary(convert(d_attachedEdge1), d_tloc,
				convert(d_attachedEdge2), d_width.getValue(Geometry.LENGTH_UNIT));
	}

    /** Calculates the boundary geometry for the specified edges.  Generated boundaries have 4 sides. */
    private static Point3d[] getBoundary( LineSeg edge1, double edgeT, LineSeg edge2, double width ) {
    	Point3d[] points = merlin.legacy.v0121.geom.StrutUtil.calcStrutBoundary(edge1,edge2,edgeT,width);
    	if( points == null || points.length != 4 )
    		return null;
    	// else
    	return points;
    }

	// files prior to VER_0005 store the edges and t location in the opposite direction
	private void readObject( ObjectInputStream in )
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if( MerlinOIS.isPrior(in, MerlinIO.Version.VER_0005) ) {
			d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
			d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.reverse();
			d_tloc = 1.0 - d_tloc;
		}
	}
}
