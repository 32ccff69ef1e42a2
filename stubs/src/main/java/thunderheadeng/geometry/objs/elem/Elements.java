// Replacement for the outside framework's thunderheadeng.geometry.objs.elem.Elements, holding only the members the program calls.
package thunderheadeng.geometry.objs.elem;

import java.io.ObjectStreamException;
import java.util.List;

import javax.vecmath.Point2d;

/** The shared element sources that hold no elements. */
public final class Elements {
	/** No elements of any kind. */
	public static final IElemSource<Object> NONE = new Empty<>(false);
	/** No texture coordinates. */
	public static final IElemSource<Point2d> NO_UV = new Empty<>(true);

	private Elements() {
	}

	private static final class Empty<T> implements IElemSource<T> {
		private static final long serialVersionUID = 1L;
		private final boolean d_uv;

		Empty(boolean uv) {
			d_uv = uv;
		}

		@Override
		public List<T> getPrimSource(int primIx) {
			return null;
		}

		/** Keeps the constants unique, so they can be compared by identity after reading. */
		private Object readResolve() throws ObjectStreamException {
			return d_uv ? NO_UV : NONE;
		}
	}
}
