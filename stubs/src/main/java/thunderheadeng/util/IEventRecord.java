// Replacement for the outside framework's thunderheadeng.util.IEventRecord, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Set;

/** What happened to objects of some type in one batch of changes. */
public interface IEventRecord<T> {
	public boolean hasAddedObjs();

	public boolean hasRemovedObjs();

	public Set<T> getRemovedObjs();

	/** True when some object had one of the changes. */
	public boolean hasChangedObjs(Object... changes);

	/** True when some object had the change. */
	public boolean containsChange(Object change);
}
