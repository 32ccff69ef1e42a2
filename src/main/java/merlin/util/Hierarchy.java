package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Walks a hierarchy given by a function from a child to its parent. */
public final class Hierarchy {
	private Hierarchy() {
	}

	/** The ancestors of the child that are of the type, nearest first. */
	public static <T> Iterator<T> iterateParents(Class<T> type, Object child, Function<Object, Object> getParent) {
		List<T> list = new ArrayList<>();
		for (Object p = getParent.apply(child); p != null; p = getParent.apply(p))
			if (type.isInstance(p))
				list.add(type.cast(p));
		Iterator<T> it = list.iterator();
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public T next() {
				if (!it.hasNext())
					throw new NoSuchElementException();
				return it.next();
			}
		};
	}

	/** The parents of the objects (objects without a parent add none). */
	public static Set<Object> getParents(Collection<?> objs, Function<Object, Object> getParent) {
		Set<Object> set = new LinkedIdentityHashSet<>();
		for (Object o : objs) {
			Object p = getParent.apply(o);
			if (p != null)
				set.add(p);
		}
		return set;
	}

	/** True when child is below parent. */
	public static boolean isDescendent(Object parent, Object child, Function<Object, Object> getParent) {
		for (Object p = getParent.apply(child); p != null; p = getParent.apply(p))
			if (p == parent)
				return true;
		return false;
	}

	/** The nearest object that is an ancestor of (or is) every one of the objects, or null. */
	public static Object getCommonParent(Collection<?> objs, Function<Object, Object> getParent) {
		Object[] common = null;
		for (Object o : objs) {
			Object[] path = getPath(o, getParent);
			if (common == null) {
				common = path;
				continue;
			}
			int n = 0;
			while (n < common.length && n < path.length && common[n] == path[n])
				n++;
			Object[] shorter = new Object[n];
			System.arraycopy(common, 0, shorter, 0, n);
			common = shorter;
		}
		return common == null || common.length == 0 ? null : common[common.length - 1];
	}

	/** The path from the top of the hierarchy down to the child, the child last. */
	public static Object[] getPath(Object child, Function<Object, Object> getParent) {
		return getPath(child, null, false, getParent);
	}

	/** The path from stopParent (included when asked) down to the child. */
	public static Object[] getPath(Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> getParent) {
		List<Object> path = new ArrayList<>();
		getPath(path, child, stopParent, includeStopParent, getParent);
		return path.toArray();
	}

	public static void getPath(List<Object> path, Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> getParent) {
		List<Object> up = new ArrayList<>();
		for (Object o = child; o != null; o = getParent.apply(o)) {
			if (o == stopParent) {
				if (includeStopParent)
					up.add(o);
				break;
			}
			up.add(o);
		}
		Collections.reverse(up);
		path.addAll(up);
	}
}
