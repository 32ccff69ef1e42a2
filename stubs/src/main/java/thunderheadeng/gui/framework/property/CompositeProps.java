// Replacement for the outside framework's thunderheadeng.gui.framework.property.CompositeProps, holding only the members the program calls.
package thunderheadeng.gui.framework.property;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import thunderheadeng.gui.framework.property.PropertyDefsFramework.Kind;

/** Builds composite properties. */
public final class CompositeProps {
	private CompositeProps() {
	}

	/** A builder of a composite of the given properties. */
	public static <MedT> Builder build(IDisplayProp<?>... props) {
		return new Builder(Arrays.asList(props));
	}

	public static class Builder {
		private final List<IDisplayProp<?>> d_props;
		private Set<Object> d_markers = new LinkedHashSet<>();
		private CompositeProp d_prop;

		Builder(List<IDisplayProp<?>> props) {
			d_props = props;
		}

		public Builder attrMarkers(Object... markers) {
			d_markers = new LinkedHashSet<>(Arrays.asList(markers));
			return this;
		}

		public Builder attrAddMarkers(Object... markers) {
			d_markers.addAll(Arrays.asList(markers));
			return this;
		}

		/** Stores the composite in the definitions, which show it in place of its members' own rows. */
		public Builder attrStoreAsComposite(PropertyDefsFramework<?, ?> defs) {
			d_prop = new CompositeProp(d_props, d_markers);
			PropertyDefsFramework.registerBuilt(defs, d_prop, Kind.COMPOSITE);
			return this;
		}

		public CompositeProp attrFinish() {
			return d_prop;
		}
	}
}
