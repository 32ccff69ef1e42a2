// Replacement for the outside framework's thunderheadeng.geometry.objs.GeomGroup, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Several geometries taken as one; their primitives follow each other in order. */
public class GeomGroup extends AComposite {
	private static final long serialVersionUID = 1L;
	public final List<IGeom> children;

	public GeomGroup(List<? extends IGeom> children) {
		this.children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	@Override
	List<? extends IGeom> parts() {
		return children;
	}

	@Override
	public GeomGroup optimize(IPointOptimizer pointOptimizer) {
		List<IGeom> opt = new ArrayList<>(children.size());
		boolean changed = false;
		for (IGeom g : children) {
			IGeom o = g.optimize(pointOptimizer);
			changed |= o != g;
			opt.add(o);
		}
		return changed ? new GeomGroup(opt) : this;
	}

	@Override
	public GeomGroup transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		List<IGeom> res = new ArrayList<>(children.size());
		for (IGeom g : children)
			res.add(g.transform(ti, options));
		return new GeomGroup(res);
	}
}
