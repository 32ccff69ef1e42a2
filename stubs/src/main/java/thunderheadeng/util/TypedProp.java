// Replacement for the outside framework's thunderheadeng.util.TypedProp, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

/** A property key with its value type, default and markers; props with equal keys are equal. */
public class TypedProp<T> extends IPropertySet.Prop<T> {
	private static final long serialVersionUID = 1L;
	public final Class<T> type;
	public final Set<Object> markers;

	public TypedProp(Object key, Class<T> type, T defVal, Set<Object> markers) {
		super(key, defVal);
		this.type = type;
		this.markers = markers == null ? Collections.emptySet() : markers;
	}

	public Object getKey() {
		return key;
	}

	public Class<T> getType() {
		return type;
	}

	public boolean testMarker(Object marker) {
		return markers.contains(marker);
	}

	public Stream<?> streamMarkers() {
		return markers.stream();
	}

	@Override
	public String toString() {
		return "[" + key + "]";
	}
}
