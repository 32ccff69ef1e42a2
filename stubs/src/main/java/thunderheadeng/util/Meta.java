// Replacement for the outside framework's thunderheadeng.util.Meta, holding only the members the program calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;

/** Display metadata of old stored geometry: values found by key. */
public class Meta implements Serializable {
	private static final long serialVersionUID = 1L;
	private HashMap<Object, Object> d_values = new HashMap<>();

	/** The value under key, null when there is none. */
	public Object get(Object key) {
		return d_values == null ? null : d_values.get(key);
	}
}
