// Stand-in for the outside framework's thunderheadeng.scene3d.geom.MatAttrs (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** An unchangeable set of material attributes. */
public class MatAttrs implements IMatAttrs {
	private static final long serialVersionUID = 1L;
	/** The texture ({@link Texture}) drawn on the surface. */
	public static final String DIFFUSE_TEXTURE = "diffuseTexture";
	/** The colour (java.awt.Color) of the surface. */
	public static final String DIFFUSE_COLOR = "diffuseColor";
	private static final Set<String> SETTABLE = Set.of(DIFFUSE_TEXTURE, DIFFUSE_COLOR);
	private final Map<String, Object> d_values;

	public MatAttrs(Map<String, ?> values) {
		Map<String, Object> map = new LinkedHashMap<>(values);
		map.values().removeIf(v -> v == null);
		d_values = Collections.unmodifiableMap(map);
	}

	@Override
	public Object get(String name) {
		return d_values.get(name);
	}

	/** The attributes a user may set in the material dialog. */
	public static Set<String> getSettableProps() {
		return SETTABLE;
	}

	/** These attributes with the named ones taken from other (removed where other lacks them). */
	public MatAttrs mergeWith(IMatAttrs other, Set<String> names) {
		Map<String, Object> map = new LinkedHashMap<>(d_values);
		for (String name : names)
			map.put(name, other == null ? null : other.get(name));
		return new MatAttrs(map);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MatAttrs m && d_values.equals(m.d_values);
	}

	@Override
	public int hashCode() {
		return d_values.hashCode();
	}

	@Override
	public String toString() {
		return "MatAttrs" + d_values;
	}
}
