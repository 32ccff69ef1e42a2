/*
 * Holds the fields of an old serialized stair so that, on deserialization, readResolve can replace
 * it with a current merlin.data.egress.geom.EgressStair. The stored attached edges become LineSeg
 * objects. Together with the edge parameter and width, they go to StrutUtil to compute the stair
 * boundary, which is passed with rise and run to the new stair's constructor. Door widths,
 * visibility, color and opacity are then copied over. The remaining overrides only satisfy the
 * abstract type and return fixed placeholder values.
 */
package merlin.legacy.v0015.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.tag.Tag;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class EgressStair extends AEgressComp implements Serializable {
	static final long serialVersionUID = 1L;

	/* fields stuff */
	
	@SuppressWarnings("unused")
	private LineSeg3D
		d_attachedEdge1,
		d_attachedEdge2;
	/**
	 * Position along the attached edges, passed to StrutUtil as the edge parameter when the
	 * boundary is computed.
	 */
	private double d_tloc;
	/**
	 * Width is converted to Geometry.LENGTH_UNIT before use, rise and run go to the constructor as
	 * stored, and a null door width falls back to EgressCorridor.DOOR_STAIR_WIDTH.
	 */
	private UnitDouble
		d_width,
		d_door1Width,
		d_door2Width,
		d_rise,
		d_run;
	
	/* serializable stuff */
	
	private EgressStair() { super(""); /* not instantiable */ }

	@Override public boolean updateTopo() { return false; /* not instantiable */ }

	@Override public Point3d astarGetTestPoint() { return new Point3d(); /* not instantiable */ }

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return null;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return null;
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return null;
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return null;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return false;
	}
	
	/**
	 * Deserialization hands out this method's result in place of the legacy object, so readers
	 * receive the current stair type. The stored name and edges feed the constructor, and the two
	 * null arguments are passed as given.
	 */
	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(getName(), null, null,
				convert(d_attachedEdge1), convert(d_attachedEdge2), d_rise, d_run, getBoundary());
		// A stair saved without a door width gets the standard stair door width, so both doors end
		// up with a width set.
		if(d_door1Width != null) {
			stair.getDoor1().setWidth(d_door1Width);
		} else {
			stair.getDoor1().setWidth(EgressCorridor.DOOR_STAIR_WIDTH);
		}
		if(d_door2Width != null) {
			stair.getDoor2().setWidth(d_door2Width);
		} else {
			stair.getDoor2().setWidth(EgressCorridor.DOOR_STAIR_WIDTH);
		}
		// Display state is copied only after the stair and its doors are fully set up.
		stair.setVisible(isVisible());
		stair.setColor(getColor());
		stair.setOpacity(getOpacity());
		return stair;
	}
	
	/**
	 * Copies just the two endpoints, and dereferences the segment directly, so a null attached
	 * edge throws NullPointerException here.
	 */
	private static LineSeg convert(LineSeg3D ls) {
		return new LineSeg(ls.p1, ls.p2);
	}
	
	private Point3d[] getBoundary() {
		return getBoundary(convert(d_attachedEdge1), d_tloc, convert(d_attachedEdge2), d_width.getValue(Geometry.LENGTH_UNIT));
	}
	
	/**
	 * Returns null rather than a partial shape when StrutUtil yields nothing or any count other
	 * than four points, and that null is passed straight into the stair constructor.
	 */
	private static Point3d[] getBoundary(LineSeg edge1, double edgeT, LineSeg edge2, double width) {
		Point3d[] pts = StrutUtil.calcStrutBoundary(edge1, edge2, edgeT, width);
		if(pts == null || pts.length != 4) return null;
		return pts;
	}

	@Override public void getConnectors(Collection<? super IEgressConnector> newGeoms) { 
		/* not instantiable */ }

	@Override public void getInfernoGeom(List<InfernoGeom> newGeoms, IMerlinDispProps dprops) { 
		/* not instantiable */ }

	@Override public void connectTo(IEgressObj conn) { /* not instantiable */ }
	@Override public void disconnectFrom(IEgressObj conn) { /* not instantiable */ }

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
	}

	@Override public DisplayGeom getDisplayGeom(IDisplayProps props) { /* not instantiable */ return null; }
	@Override public IGeomNode getGeom() { /* not instantiable */ return null;	}
	@Override public void setGeom(IGeomNode geom) { /* not instantiable */ }
	/**
	 * The empty conflict list and empty tag sets let callers iterate without null checks, while
	 * the tag setters discard what they are given.
	 */
	@Override public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() { return Collections.emptyList(); }

	@Override public Set<String> getPredefinedOccTags() { return Set.of(); }
	@Override public void setPredefinedOccTags(Set<String> tags) { }
	@Override public Set<Tag> getCustomOccTags() { return Set.of(); }
	@Override public void setCustomOccTags(Set<Tag> tags) { }


}
