// Replacement for the outside framework's thunderheadeng.util.stat.IDistributedVal, holding only the members the program calls.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

/** A value drawn from a distribution; models store these, so they are serializable and compare by value. */
public interface IDistributedVal<T> extends Serializable {
	/** One value drawn with the given generator; the same seed gives the same value. */
	T getValue(Random rand);
}
