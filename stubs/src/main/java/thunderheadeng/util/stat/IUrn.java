// Replacement for the outside framework's thunderheadeng.util.stat.IUrn, holding only the members the program calls.
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/** A weighted choice among items: a draw gives an item with a chance in proportion to its weight. */
public interface IUrn<T> extends IDistributedVal<T> {
	/** Each item with its share of the total weight (shares sum to 1), in the order the items were added. */
	Map<T, Double> getWeights();

	/** The items, each once. */
	Stream<T> stream();

	/** Adds each item once to the given collection, and returns it. */
	<C extends Collection<? super T>> C getUnique(C into);

	/** A new collection of the given class (which must have a public no-argument constructor) holding each item once. */
	@SuppressWarnings("rawtypes")
	<C extends Collection<T>> C getUnique(Class<? extends Collection> type);

	/** The items named by format; with more than one item, each followed by its share in percent. */
	String format2(Function<? super T, String> format);
}
