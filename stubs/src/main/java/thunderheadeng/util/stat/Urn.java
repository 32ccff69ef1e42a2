// Replacement for the outside framework's thunderheadeng.util.stat.Urn, holding only the members the program calls.
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An urn of items, each with a weight: an item given n times weighs n. Items may be null (such as a hidden
 * avatar). Two urns are equal when they are of the same class and give each item the same share.
 */
public class Urn<T> implements IUrn<T> {
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<T, Double> d_weights = new LinkedHashMap<>();

	public Urn() {
	}

	@SafeVarargs
	public Urn(T... items) {
		for (T t : items)
			d_weights.merge(t, 1.0, Double::sum);
	}

	public Urn(Collection<? extends T> items) {
		for (T t : items)
			d_weights.merge(t, 1.0, Double::sum);
	}

	/** Items with the given weights; weights need not sum to 1. */
	public Urn(Map<? extends T, ? extends Number> weights) {
		weights.forEach((t, w) -> d_weights.merge(t, w.doubleValue(), Double::sum));
	}

	private double total() {
		double sum = 0;
		for (double w : d_weights.values())
			sum += w;
		return sum;
	}

	/** An item drawn by weight; null from an empty urn. */
	@Override
	public T getValue(Random rand) {
		double total = total();
		if (!(total > 0))
			return null;
		double x = rand.nextDouble() * total;
		T last = null;
		for (Map.Entry<T, Double> e : d_weights.entrySet()) {
			if (e.getValue() <= 0)
				continue;
			last = e.getKey();
			x -= e.getValue();
			if (x < 0)
				return last;
		}
		return last;
	}

	@Override
	public Map<T, Double> getWeights() {
		double total = total();
		LinkedHashMap<T, Double> shares = new LinkedHashMap<>();
		d_weights.forEach((t, w) -> shares.put(t, total > 0 ? w / total : 0.0));
		return Collections.unmodifiableMap(shares);
	}

	@Override
	public Stream<T> stream() {
		return d_weights.keySet().stream();
	}

	@Override
	public <C extends Collection<? super T>> C getUnique(C into) {
		into.addAll(d_weights.keySet());
		return into;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public <C extends Collection<T>> C getUnique(Class<? extends Collection> type) {
		try {
			Collection c = type.getDeclaredConstructor().newInstance();
			c.addAll(d_weights.keySet());
			return (C) c;
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type + " cannot be created", e);
		}
	}

	@Override
	public String format2(Function<? super T, String> format) {
		Map<T, Double> shares = getWeights();
		if (shares.size() == 1)
			return format.apply(shares.keySet().iterator().next());
		return shares.entrySet().stream()
				.map(e -> format.apply(e.getKey()) + " (" + percent(e.getValue()) + ")")
				.collect(Collectors.joining(", "));
	}

	private static String percent(double share) {
		return new java.math.BigDecimal(share * 100).setScale(1, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%";
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && getWeights().equals(((Urn<?>) obj).getWeights());
	}

	@Override
	public int hashCode() {
		return getWeights().hashCode();
	}

	@Override
	public String toString() {
		return format2(String::valueOf);
	}
}
