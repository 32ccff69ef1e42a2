// Stand-in for the outside framework's thunderheadeng.scene3d.geom.PropsBuilder (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds per-primitive properties: each add gives properties to the next primitives in order. */
public class PropsBuilder implements IPropsSrc {
	private static final long serialVersionUID = 1L;
	private final ArrayList<IPrimProps> d_props = new ArrayList<>();

	public PropsBuilder() {
	}

	/** Gives props to the next primitive. */
	public void add(IPrimProps props) {
		d_props.add(props);
	}

	/** Gives props to the next count primitives. */
	public void add(IPrimProps props, int count) {
		for (int i = 0; i < count; i++)
			d_props.add(props);
	}

	@Override
	public IPrimProps getProps(int primIx) {
		return primIx >= 0 && primIx < d_props.size() ? d_props.get(primIx) : null;
	}

	/** An unchangeable copy of the properties added so far. */
	public IPropsSrc finalizeProps() {
		return new Fixed(d_props.toArray(new IPrimProps[0]));
	}

	private record Fixed(IPrimProps[] props) implements IPropsSrc {
		@Override
		public IPrimProps getProps(int primIx) {
			return primIx >= 0 && primIx < props.length ? props[primIx] : null;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Fixed f && Arrays.equals(props, f.props);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(props);
		}

		@Override
		public String toString() {
			return List.of(props).toString();
		}
	}
}
