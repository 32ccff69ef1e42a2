// Replacement for the outside framework's thunderheadeng.geometry.objs.EmptyGeom, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.io.ObjectStreamException;
import java.util.List;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The geometry without primitives. */
public final class EmptyGeom extends AComposite {
	private static final long serialVersionUID = 1L;
	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom() {
	}

	@Override
	List<? extends IGeom> parts() {
		return List.of();
	}

	@Override
	public EmptyGeom optimize(IPointOptimizer pointOptimizer) {
		return this;
	}

	@Override
	public EmptyGeom transform(TransformInfo ti, int options) {
		return this;
	}

	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
}
