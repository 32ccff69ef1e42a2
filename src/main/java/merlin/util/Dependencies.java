package merlin.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

/** The kinds of dependency a property's value makes on other objects of the model. */
public final class Dependencies {
	private Dependencies() {
	}

	/** The value is an object the holder cannot live without (a proxy's object): no replacement. */
	public static <SrcT, RefT> DepCallback<MerlinData, SrcT, RefT, RefT> newDependencyNoReplace(Class<RefT> refType) {
		return new DepCallback<>(DLink.STRONG, refType, (md, src, val) -> Stream.of(val), Predicates.alwaysTrue(), null);
	}

	/** The value is a set of objects; a replaced object is swapped in the set (or dropped for none). */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<MerlinData, SrcT, Set<RefT>, RefT> newDependencyInSet(TypedProp<Set<RefT>> prop,
			DLink link, Class<RefT> refType, Predicate<? super RefT> filter) {
		return new DepCallback<>(link, refType, (md, src, set) -> set.stream(), filter,
				new DepCallback.ReplaceDep<MerlinData, SrcT, Set<RefT>, RefT>((md, src) -> src.get(prop),
						(md, src, old) -> Undo.insertUndoEntry_propRestore(md, src, prop), (md, src, set) -> src.set(prop, set),
						(md, src, set, old, replacement) -> replaceSetValue(set, old, replacement)));
	}

	/** The value is an object; a replaced object is replaced by the new one (or by none). */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<MerlinData, SrcT, RefT, RefT> newDependencyAsValue(TypedProp<RefT> prop, DLink link,
			Class<RefT> refType, Predicate<? super RefT> filter) {
		return new DepCallback<>(link, refType, (md, src, val) -> Stream.of(val), filter,
				new DepCallback.ReplaceDep<MerlinData, SrcT, RefT, RefT>((md, src) -> src.get(prop),
						(md, src, old) -> Undo.insertUndoEntry_propRestore(md, src, prop), (md, src, val) -> src.set(prop, val),
						(md, src, val, old, replacement) -> val == old ? replacement : val));
	}

	/** The set with old replaced by the replacement (removed when it is null); the same set when old is not in it. */
	public static <T> Set<T> replaceSetValue(Set<T> set, T old, T replacement) {
		if (set == null || !set.contains(old))
			return set;
		Set<T> result = new LinkedHashSet<>();
		for (T t : set)
			if (t != old)
				result.add(t);
			else if (replacement != null)
				result.add(replacement);
		return result;
	}
}
