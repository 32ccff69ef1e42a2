// Replacement for the outside framework's thunderheadeng.util.ICyclicSurrogate, holding only the members the program calls.
package thunderheadeng.util;

import java.util.HashSet;

/** A surrogate whose contents may refer back to itself; pairs already being compared count as equal. */
public interface ICyclicSurrogate {
	public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> comparedSet);
}
