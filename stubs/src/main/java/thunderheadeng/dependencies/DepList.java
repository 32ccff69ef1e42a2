// Replacement for the outside framework's thunderheadeng.dependencies.DepList, holding only the members the program calls.
package thunderheadeng.dependencies;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the dependencies of objects while a snapshot is taken: each entry is a source, a
 * callback that reads its references, and the value that holds them.
 */
public class DepList<MedT> {
	/** One value of a source with the callback that reads its references. */
	public record Entry<MedT>(IDirectDependent<MedT> source, DepCallback<MedT, Object, Object, Object> callback, Object value) {
	}

	private final List<Entry<MedT>> d_entries = new ArrayList<>();

	/** Records that the source's value refers to objects, as the callback reads them. */
	@SuppressWarnings("unchecked")
	public void add(IDirectDependent<MedT> source, DepCallback<MedT, ?, ?, ?> callback, Object value) {
		d_entries.add(new Entry<>(source, (DepCallback<MedT, Object, Object, Object>) callback, value));
	}

	public List<Entry<MedT>> getEntries() {
		return d_entries;
	}
}
