package merlin.io.inferno;

import merlin.data.egress.IEgressObj;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * This class holds a geometry together with the egress object it comes from,
 * its type and its display properties.
 */
public class InfernoGeom {
	public final IEgressObj source;
	
	// Referenced geometry
	public final IGeom geom;
	
	// Type of geometry
	public final InfernoType type;
	
	// Display properties to apply to objects
	public final IPrimProps displayProps;

	public InfernoGeom( IEgressObj source, InfernoType type, IGeom geom, IPrimProps displayProps ) {
		this.source = source;
		this.geom = geom;
		this.type = type;
		this.displayProps = displayProps;
	}
	
	public String toString() {
		return type.toString() + ": " + (source != null ? source.getName() : "");
	}
}
