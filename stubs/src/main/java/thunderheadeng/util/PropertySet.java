// Replacement for the outside framework's thunderheadeng.util.PropertySet, holding only the members the program calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** A serializable map of values by the keys of their props; a prop that is not set gives its default. */
public class PropertySet implements IPropertySet, Serializable {
	private static final long serialVersionUID = 1L;
	private final HashMap<Object, Object> d_map = new HashMap<>();

	public PropertySet() {
	}

	public PropertySet(PropertySet other) {
		d_map.putAll(other.d_map);
	}

	/** A set of the values of the map, by their keys. */
	public PropertySet(Map<?, ?> values) {
		d_map.putAll(values);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		return d_map.containsKey(prop.key) ? (T) d_map.get(prop.key) : prop.defVal;
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_map.put(prop.key, val);
	}

	/** Sets the value, or removes it when it equals the prop's default. */
	public <T> void setIfNotDefault(Prop<T> prop, T val) {
		if (Objects.equals(val, prop.defVal))
			d_map.remove(prop.key);
		else
			d_map.put(prop.key, val);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_map.remove(prop.key);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_map.containsKey(prop.key);
	}

	/** The values by key; changes write through. */
	public Map<Object, Object> getMap() {
		return d_map;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PropertySet p && d_map.equals(p.d_map);
	}

	@Override
	public int hashCode() {
		return d_map.hashCode();
	}
}
