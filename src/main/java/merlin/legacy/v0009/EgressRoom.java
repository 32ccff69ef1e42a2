package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.data.ImportedGeom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;

public class EgressRoom extends AEgressComp implements Serializable,ILegacyMerlinObjStub {

	static final long serialVersionUID = 1L;
	
	//  Only read from older files; converted into d_geometry
    @Deprecated
    private ImportedGeom d_area;
    
    //  Geometry model of the room's area
    private Model d_geometry;
    
    @Override
	public merlin.data.egress.geom.EgressRoom fromLegacy() {
    	merlin.data.egress.geom.EgressRoom room =
    			new merlin.data.egress.geom.EgressRoom( getStoredName(), d_geometry );
    	return super.fromLegacy(room);
    }
    
	// files prior to VER_0006 store the area as imported geometry, which is converted into the model
	private void readObject( ObjectInputStream in )
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if( MerlinOIS.isPrior(in, MerlinIO.Version.VER_0006) ) {
			d_geometry = new Model();
			IGeom geom = d_area.getGeom().flatten().getLocalGeom();
			for( IFace face : GeomUtil.explode(geom, new Class[] { IFace.class }) )
				merlin.geom.GeomUtil.addFaceToModel( face, d_geometry, 0, 0.1, 0.10 );
			// mark all edges with the room boundary group
			int[] boundaryId = new int[] { 1 };
			for( Edge edge : d_geometry.getEdges() )
				edge.groups = boundaryId;
            // we're done with the old geometry
            d_area = null;
		}
	}
}
