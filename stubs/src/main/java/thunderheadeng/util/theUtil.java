// Replacement for the outside framework's thunderheadeng.util.theUtil, holding only the members the program calls.
package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Predicate;

/** Small helpers shared by the program. */
public final class theUtil {

	private theUtil() {
	}

	/** a < b by more than eps. */
	public static boolean lt(double a, double b, double eps) {
		return a < b - eps;
	}

	/** a <= b within eps. */
	public static boolean le(double a, double b, double eps) {
		return a <= b + eps;
	}

	/** a == b within eps. */
	public static boolean eq(double a, double b, double eps) {
		return Math.abs(a - b) <= eps;
	}

	/** a == 0 within eps. */
	public static boolean eq0(double a, double eps) {
		return Math.abs(a) <= eps;
	}

	/** a < 0 by more than eps. */
	public static boolean lt0(double a, double eps) {
		return a < -eps;
	}

	/** A live view of the members of the collection that are instances of the type. */
	public static <T> IFilteredCollection<T> filter(Collection<?> src, Class<T> type) {
		return new FilteredCollection<>(src, type::isInstance);
	}

	/** A live view of the members of the collection that pass the test. */
	@SuppressWarnings("unchecked")
	public static <T> IFilteredCollection<T> filter(Collection<? extends T> src, Predicate<? super T> test) {
		return new FilteredCollection<>(src, o -> test.test((T) o));
	}

	/** A live view of the members of the collection that are instances of the type and pass the test. */
	@SuppressWarnings("unchecked")
	public static <T> IFilteredCollection<T> filter(Collection<?> src, Class<T> type, Predicate<? super T> test) {
		return new FilteredCollection<>(src, o -> type.isInstance(o) && test.test((T) o));
	}

	/** The values of the enum that pass the test. */
	public static <E extends Enum<E>> EnumSet<E> filterEnum(Class<E> type, Predicate<? super E> test) {
		EnumSet<E> set = EnumSet.noneOf(type);
		for (E e : type.getEnumConstants())
			if (test.test(e))
				set.add(e);
		return set;
	}

	/** The function applied to each member, in order. */
	/** The set of the values f gives, in the order of the set. */
	public static <T, R> Set<R> map(Set<? extends T> src, Function<? super T, ? extends R> f) {
		Set<R> set = new LinkedHashSet<>();
		for (T t : src)
			set.add(f.apply(t));
		return set;
	}

	public static <T, R> List<R> map(Collection<? extends T> src, Function<? super T, ? extends R> f) {
		List<R> list = new ArrayList<>(src.size());
		for (T t : src)
			list.add(f.apply(t));
		return list;
	}

	/** Views a class as a class of a generic type. */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> makeGeneric(Class<?> type) {
		return (Class<T>) type;
	}

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object obj) {
		return (T) obj;
	}

	public static <T> Set<T> emptySet() {
		return Collections.emptySet();
	}

	public static <T> Set<T> emptySet(Class<T> type) {
		return Collections.emptySet();
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> src, Class<T> type) {
		return src.toArray((T[]) Array.newInstance(type, src.size()));
	}

	/** The last member; empty for an empty collection. */
	public static <T> Optional<T> getLast(Collection<? extends T> src) {
		T last = null;
		for (T t : src)
			last = t;
		return Optional.ofNullable(last);
	}

	/** True when the object equals one of the array's members. */
	public static boolean contains(Object obj, Object[] arr) {
		for (Object o : arr)
			if (Objects.equals(obj, o))
				return true;
		return false;
	}

	/** True when all members are equal (and for an empty collection). */
	public static boolean isUniform(Collection<?> src) {
		Iterator<?> it = src.iterator();
		if (!it.hasNext())
			return true;
		Object first = it.next();
		while (it.hasNext())
			if (!Objects.equals(first, it.next()))
				return false;
		return true;
	}

	public static int hashCode(Object obj) {
		return Objects.hashCode(obj);
	}

	/** True when both sets hold equal members, or both are null. */
	/** True when the two hold the same elements (each taken once). */
	public static boolean setsEqual(Collection<?> a, Collection<?> b) {
		return a == null ? b == null : b != null && new HashSet<>(a).equals(new HashSet<>(b));
	}

	/** Equality of two objects by their contents: cyclic surrogates, surrogates, then equals. */
	public static boolean surrogateEquals(Object a, Object b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a instanceof ICyclicSurrogate cs) {
			UnorderedPair<Object, Object> pair = new UnorderedPair<>(a, b);
			if (comparedSet.contains(pair))
				return true;
			comparedSet.add(pair);
			return cs.cyclicEquals(b, comparedSet);
		}
		if (a instanceof ISurrogate s)
			return s.surrogateEquals(b);
		return a.equals(b);
	}

	/** True when the lists hold surrogate-equal members in the same order. */
	public static boolean surrogateListsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (a.size() != b.size())
			return false;
		Iterator<?> ib = b.iterator();
		for (Object o : a)
			if (!surrogateEquals(o, ib.next(), comparedSet))
				return false;
		return true;
	}

	/** True when each member of one set has a surrogate-equal member in the other. */
	public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (a.size() != b.size())
			return false;
		List<Object> left = new ArrayList<>(b);
		outer: for (Object o : a) {
			for (Iterator<Object> it = left.iterator(); it.hasNext();)
				if (surrogateEquals(o, it.next(), comparedSet)) {
					it.remove();
					continue outer;
				}
			return false;
		}
		return true;
	}

	/** Cuts the text to maxLen characters, ending it with "..." when cut. */
	public static String truncate(String text, int maxLen) {
		if (text.length() <= maxLen)
			return text;
		return maxLen <= 3 ? text.substring(0, maxLen) : text.substring(0, maxLen - 3) + "...";
	}

	/** A random light colour. */
	public static Color newRandomLightColor() {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		return Color.getHSBColor(r.nextFloat(), 0.3f + 0.4f * r.nextFloat(), 0.85f + 0.15f * r.nextFloat());
	}

	/**
	 * Reads the text as a number, blanks around it ignored and a comma read as a decimal point;
	 * NumberFormatException when it is not one (callers try other readings then).
	 */
	public static double parseDoubleRobust(String text) {
		return Double.parseDouble(text.trim().replace(',', '.'));
	}

	/** Sets a final field by reflection, as readObject methods do for fields missing from old files. */
	public static void assignFinalField(Object obj, Class<?> type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(obj, value);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
