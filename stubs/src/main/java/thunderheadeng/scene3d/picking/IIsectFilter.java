// Stand-in for the outside framework's thunderheadeng.scene3d.picking.IIsectFilter (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

/** Chooses which primitives of which sources picking may hit. */
public interface IIsectFilter {
	/** primType is one of the IPrimitive type bits (face, edge, vertex). */
	public boolean accept(Object source, byte primType);
}
