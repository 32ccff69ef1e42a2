package merlin.util;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import merlin.MerlinApp;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.Proxy;
import merlin.data.egress.IEgressObj;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/** Helpers shared by the program's code. */
public final class MerlinUtil {
	private MerlinUtil() {
	}

	/** A new seed for the random values of a new object (such as the occupants of a source). */
	public static long newSeed() {
		return ThreadLocalRandom.current().nextLong();
	}

	/** The name of an object as the user sees it. */
	public static String getName(Object obj) {
		if (obj == null)
			return "";
		if (obj instanceof IMerlinObj mobj) {
			String name = mobj.getName();
			return name == null ? "" : name;
		}
		return obj.toString();
	}

	/** The display unit of each unit type, in the application's unit system. */
	/**
	 * The name of the object within the root: brief, its own name; else the names of the groups
	 * between the root and it, then its own, joined by "/".
	 */
	public static String getName(Object root, Object obj, boolean brief) {
		if (brief || !(obj instanceof IMerlinObj mo) || !(mo.getDomain() instanceof MerlinData md))
			return getName(obj);
		Object[] path = md.hierarchy.getPath(obj, root, false);
		List<String> names = new ArrayList<>();
		for (Object o : path)
			if (o != md)
				names.add(getName(o));
		return names.isEmpty() ? getName(obj) : String.join("/", names);
	}

	/** The tags joined by the separator, cut short with "..." past maxLen characters. */
	public static String formatStrTags(Set<String> tags, String separator, int maxLen) {
		String text = String.join(separator, tags);
		return text.length() <= maxLen ? text : text.substring(0, Math.max(0, maxLen - 3)) + "...";
	}

	/** Orders objects by name, ignoring case. */
	public static <T extends IMerlinObj> Comparator<T> sortByName() {
		return sortByName(MerlinUtil::getName);
	}

	/** Orders objects by the names the function gives, ignoring case. */
	public static <T> Comparator<T> sortByName(Function<? super T, String> name) {
		return (o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(name.apply(o1), name.apply(o2));
	}

	/** Orders the values as the navigation tree shows them. */
	public static <T extends IMerlinObj> Comparator<T> getSorter(MerlinData md, Collection<? extends T> values) {
		return new MerlinHierarchy.FlattenedComparator<>(md.hierarchy, MerlinUtil::getName);
	}

	public static IntFunction<Unit<?>> getDisplayUnitSupplier() {
		return type -> unitSystem().getUnit(type);
	}

	/** Gives the display unit of the unit type, whatever unit it is given. */
	public static Function<Unit<?>, Unit<?>> getDisplayUnitSupplier(int type) {
		return unit -> unitSystem().getUnit(type);
	}

	private static UnitSystem unitSystem() {
		return MerlinApp.getAppOpt().map(MerlinApp::getUnitSystem).orElse(UnitSystem.SI_SYSTEM);
	}

	/** True when the object is not one of the model's root groups. */
	public static boolean isNonRoot(IMerlinObj obj) {
		MerlinData md = obj.getDomain();
		return md == null || md.hierarchy.getParent(obj) != md;
	}

	/** True when the change is one of visibility. */
	public static boolean isVisibilityEvent(Object change) {
		return change instanceof TypedProp<?> p ? p.equals(MerlinData.VISIBILITY) || p.testMarker(MerlinData.VISIBILITY_MARKER)
				: change == MerlinData.VISIBILITY_MARKER;
	}

	/** The objects, with groups replaced by their descendants (through subgroups and proxies). */
	public static Collection<Object> flatten(Collection<?> objs) {
		return flatten(objs, Object.class);
	}

	/**
	 * The objects of the type among the objects and the descendants of the groups among them; a
	 * group of a kind asked for by name (a queue) counts itself, as in {@link Composite#flatten(Class)}.
	 */
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type) {
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object o : objs) {
			Object obj = o instanceof Proxy<?> p ? p.getObj() : o;
			if (obj instanceof Composite<?> && type.isInstance(obj) && !type.isAssignableFrom(Composite.class))
				result.add(type.cast(obj));
			if (obj instanceof Composite<?> comp)
				result.addAll(comp.flatten(type));
			else if (type.isInstance(obj))
				result.add(type.cast(obj));
		}
		return result;
	}

	/** The objects of the type among the objects and the descendants of the groups among them that pass the filter. */
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter) {
		Collection<T> result = flatten(objs, type);
		result.removeIf(filter.negate());
		return result;
	}

	/** The members of the collection that are of the type. */
	public static <T> IFilteredCollection<T> filter(Collection<?> objs, Class<T> type) {
		return theUtil.filter(objs, type);
	}

	/** The names of the objects, joined; emptyStr for none. */
	public static String formatNamedSet(Collection<?> objs, String emptyStr) {
		if (objs == null || objs.isEmpty())
			return emptyStr;
		List<String> names = theUtil.map(objs, MerlinUtil::getName);
		return String.join(", ", names);
	}

	/**
	 * True when the target can be reached from the source through the connections of egress
	 * objects (rooms to doors to rooms, rooms to the waypoints in them, ...); the source itself
	 * counts as reached.
	 */
	public static boolean isConnected(IEgressObj source, IEgressObj target) {
		return isConnected(source, List.of(target));
	}

	/**
	 * True when one of the targets can be reached from the source through the connections of
	 * egress objects; the source itself counts as reached, and a target is reached through the
	 * objects it is joined to (a waypoint through its room, which need not list it).
	 */
	public static boolean isConnected(IEgressObj source, Collection<? extends IEgressObj> targets) {
		if (source == null || targets.isEmpty())
			return false;
		Set<IEgressObj> goals = new LinkedIdentityHashSet<>(targets);
		for (IEgressObj target : targets)
			goals.addAll(target.getConnections());
		Set<IEgressObj> visited = new LinkedIdentityHashSet<>();
		Deque<IEgressObj> open = new ArrayDeque<>();
		visited.add(source);
		open.add(source);
		while (!open.isEmpty()) {
			IEgressObj obj = open.poll();
			if (goals.contains(obj))
				return true;
			for (IEgressObj next : obj.getConnections())
				if (next != null && visited.add(next))
					open.add(next);
		}
		return false;
	}

	private static final Random s_occColorRand = new Random();

	/** A new random color to tell occupants (or their profiles and behaviors) apart by: a clear, bright hue. */
	public static Color newRandomOccColor() {
		synchronized (s_occColorRand) {
			return newRandomOccColor(s_occColorRand);
		}
	}

	/** A random color to tell occupants apart by, drawn from rand: a clear, bright hue. */
	public static Color newRandomOccColor(Random rand) {
		float hue = rand.nextFloat();
		float saturation = 0.6f + 0.4f * rand.nextFloat();
		float brightness = 0.7f + 0.3f * rand.nextFloat();
		return Color.getHSBColor(hue, saturation, brightness);
	}
}
