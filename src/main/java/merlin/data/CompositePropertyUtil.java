package merlin.data;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/**
 * utility method to help composite object to implement property methods
 *
 */
public class CompositePropertyUtil {


	/**
	 * For INTERSECTION the result is the properties every non-empty member supports, plus the
	 * local properties of every composite member. Other modes return the plain union over all
	 * members. An empty collection gives an empty set in every mode.
	 */
	public static Set<TypedProp<?>> getSupportedProps(IMerlinObj.SupportMode mode, Collection<? extends IMerlinObj> objs) {
		switch (mode) {
		case INTERSECTION:
			if (objs.isEmpty())
				return Collections.emptySet();

			Set<TypedProp<?>> groupTypes = new LinkedHashSet<>();
			for (IMerlinObj group : theUtil.filter(objs, IMerlinObj.class, IMerlinObj::isComposite)) {
				groupTypes.addAll(group.getSupportedProps(IMerlinObj.SupportMode.LOCAL_ONLY));
			}

			Set<TypedProp<?>> types = null;
			for (IMerlinObj obj : objs) {
				// A group with no children is skipped so it does not narrow the intersection. Its
				// own local properties still come in through groupTypes.
				if (obj.isComposite() && obj.getChildren().isEmpty())
					continue;

				if (types == null)
					types = new LinkedHashSet<>(obj.getSupportedProps(mode));
				else
					types.retainAll(obj.getSupportedProps(mode));

				// Once the intersection is empty, later members cannot add to it, so only the
				// group properties remain.
				if (types.isEmpty())
					return groupTypes;
			}

			if (types == null)
				// when all entries are empty groups we have no children and no direct properties
				return groupTypes;

			// Group properties are added after intersecting, so members that lack them cannot
			// remove them.
			types.addAll(groupTypes);
			return types;
		default:
			types = new LinkedHashSet<>();
			for (IMerlinObj member : objs)
				types.addAll(member.getSupportedProps(mode));
			return types;
		}
	}


	public static <T> void setValue(TypedProp<T> property, T value, Collection<? extends IMerlinObj> objs) {
		for (IMerlinObj member : objs)
			member.set(property, value);
	}


	public static <T> PropValue<T> getValue(TypedProp<T> property, Collection<? extends IMerlinObj> objs) {
		return getValue(objs, obj -> obj.getWithDetails(property), Objects::equals);
	}


	public static <ObjT, T> PropValue<T> getValue(Collection<? extends ObjT> objs, Function<? super ObjT, PropValue<T>> getValue) {
		return getValue(objs, getValue, Objects::equals);
	}

	/**
	 * get a value from a collection of objects.  Unsupported values are skipped; if any value is non-uniform or two supported
	 * values differ, the result is non-uniform
	 * @param objs the objects
	 * @param getValue reads the value of one object
	 * @param compare tests whether two values are the same
	 * @return the common value, non-uniform, or unsupported
	 */
	public static <ObjT, T> PropValue<T> getValue(Collection<? extends ObjT> objs, Function<? super ObjT, PropValue<T>> getValue, BiPredicate<? super T, ? super T> compare) {
		if (objs.isEmpty()) {
			return PropValue.unsupported();
		}

		// This stays unsupported until the first supported value arrives. If every object is
		// unsupported, the result is unsupported.
		PropValue<T> val = PropValue.unsupported();

		for (ObjT obj : objs) {
			PropValue<T> val2 = getValue.apply(obj);

			if (val2.isNonUniform()) {
				return PropValue.nonUniform();
			}

			if (val2.isUnsupported()) {
				continue;
			}

			if (val.isUnsupported()) {
				val = val2;
				continue;
			}

			// Each value is compared with the first supported value. For example, 2, 2, 3 gives
			// non-uniform.
			if (!compare.test(val.get(), val2.get())) {
				return PropValue.nonUniform();
			}
		}

		return val;
	}

}
