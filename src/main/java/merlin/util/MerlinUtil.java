package merlin.util;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import merlin.MerlinApp;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.Proxy;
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
	public static Collection<IMerlinObj> flatten(Collection<?> objs) {
		return flatten(objs, IMerlinObj.class);
	}

	/** The objects of the type among the objects and the descendants of the groups among them. */
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type) {
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object o : objs) {
			Object obj = o instanceof Proxy<?> p ? p.getObj() : o;
			if (obj instanceof Composite<?> comp)
				result.addAll(comp.flatten(type));
			else if (type.isInstance(obj))
				result.add(type.cast(obj));
		}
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
}
