// Stand-in for the outside framework's thunderheadeng.scene3d.picking.DefaultFilter (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

/** Accepts primitives of the given kind whose source is of the given type. */
public class DefaultFilter implements IIsectFilter {
	private final Class<?> d_type;
	private final GeomType d_geomType;

	public DefaultFilter(Class<?> type, GeomType geomType) {
		d_type = type;
		d_geomType = geomType;
	}

	@Override
	public boolean accept(Object source, byte primType) {
		return d_type.isInstance(source) && (d_geomType.types & primType) != 0;
	}
}
