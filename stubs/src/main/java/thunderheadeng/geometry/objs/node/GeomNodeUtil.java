// Replacement for the outside framework's thunderheadeng.geometry.objs.node.GeomNodeUtil, holding only the members the program calls.
package thunderheadeng.geometry.objs.node;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;

/** Makes geometry nodes. */
public final class GeomNodeUtil {
	/** The name under which {@link #newNode(IGeom, IElemSource)} keeps its elements. */
	private static final String DEFAULT_ELEMENTS = "";
	/** The shared node of the empty geometry. */
	public static final IGeomNode EMPTY_NODE = new GeomNode(EmptyGeom.INSTANCE, Map.of());

	private GeomNodeUtil() {
	}

	public static IGeomNode newNode(IGeom geom) {
		return new GeomNode(geom, Map.of());
	}

	/** A node holding elems (unless it is Elements.NONE) under {@link #DEFAULT_ELEMENTS}. */
	public static IGeomNode newNode(IGeom geom, IElemSource<?> elems) {
		if (elems == null || elems == Elements.NONE)
			return newNode(geom);
		return new GeomNode(geom, Map.of(DEFAULT_ELEMENTS, elems));
	}

	private static final class GeomNode implements IGeomNode {
		private static final long serialVersionUID = 1L;
		private final IGeom d_geom;
		private final Map<String, IElemSource<?>> d_elems;

		GeomNode(IGeom geom, Map<String, IElemSource<?>> elems) {
			d_geom = geom;
			d_elems = Collections.unmodifiableMap(new LinkedHashMap<>(elems));
		}

		@Override
		public IGeomNode flatten() {
			return this;
		}

		@Override
		public IGeom getLocalGeom() {
			return d_geom;
		}

		@Override
		public IGeomNode prune() {
			if (GeomUtil.isEmpty(d_geom))
				return EMPTY_NODE;
			Map<String, IElemSource<?>> elems = new LinkedHashMap<>(d_elems);
			elems.values().removeIf(e -> e == Elements.NONE || e == Elements.NO_UV);
			return elems.size() == d_elems.size() ? this : new GeomNode(d_geom, elems);
		}

		@Override
		public IGeomNode getPickable(Runnable validateProgress, boolean wireframe) {
			if (validateProgress != null)
				validateProgress.run();
			return this;
		}

		@Override
		@SuppressWarnings("unchecked")
		public IGeomNode applyUVElements(String set, BiFunction<Integer, List<Point2d>, List<Point2d>> uvs) {
			IElemSource<Point2d> old = (IElemSource<Point2d>) d_elems.get(set);
			int n = d_geom.getNumPrims(7);
			List<List<Point2d>> prims = new ArrayList<>(n);
			for (int i = 0; i < n; i++)
				prims.add(uvs.apply(i, old == null ? null : old.getPrimSource(i)));
			Map<String, IElemSource<?>> elems = new LinkedHashMap<>(d_elems);
			elems.put(set, new ListElems<>(prims));
			return new GeomNode(d_geom, elems);
		}

		/** Keeps the empty node unique, so it can be compared by identity after reading. */
		private Object readResolve() throws ObjectStreamException {
			return d_geom == EmptyGeom.INSTANCE && d_elems.isEmpty() ? EMPTY_NODE : this;
		}
	}

	/** Elements held as one list per primitive. */
	private static final class ListElems<T> implements IElemSource<T> {
		private static final long serialVersionUID = 1L;
		private final ArrayList<List<T>> d_prims;

		ListElems(List<List<T>> prims) {
			d_prims = new ArrayList<>(prims);
		}

		@Override
		public List<T> getPrimSource(int primIx) {
			return primIx >= 0 && primIx < d_prims.size() ? d_prims.get(primIx) : null;
		}
	}
}
