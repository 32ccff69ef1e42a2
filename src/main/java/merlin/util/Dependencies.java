package merlin.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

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

	/**
	 * The object lies in the referred object (a room it stands in) and cannot be without it: no
	 * replacement.
	 */
	public static <SrcT, RefT> DepCallback<MerlinData, SrcT, RefT, RefT> newDependencyContainedBy(Class<RefT> refType) {
		return new DepCallback<>(DLink.STRONG, refType, (md, src, val) -> Stream.of(val), Predicates.alwaysTrue(), null);
	}

	/** The value is an urn of objects; a replaced object takes the weight of the old one (dropped for none). */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<MerlinData, SrcT, IUrn<RefT>, RefT> newDependencyInUrn(TypedProp<IUrn<RefT>> prop,
			DLink link, Class<RefT> refType, Predicate<? super RefT> filter) {
		return newDependency(prop, link, refType, (md, src, urn) -> urn.stream(), filter,
				(md, src, urn, old, replacement) -> replaceUrnValue(urn, old, replacement));
	}

	/**
	 * The value refers to the objects getRefs gives; a replaced object makes the value replace
	 * gives.
	 */
	public static <SrcT extends IMerlinObj, ValT, RefT> DepCallback<MerlinData, SrcT, ValT, RefT> newDependency(TypedProp<ValT> prop, DLink link,
			Class<RefT> refType, DepCallback.IGetRefs<MerlinData, SrcT, ValT, RefT> getRefs, Predicate<? super RefT> filter,
			DepCallback.IReplaceVal<MerlinData, SrcT, ValT, RefT> replace) {
		return new DepCallback<>(link, refType, getRefs, filter,
				new DepCallback.ReplaceDep<MerlinData, SrcT, ValT, RefT>((md, src) -> src.get(prop),
						(md, src, old) -> Undo.insertUndoEntry_propRestore(md, src, prop), (md, src, val) -> src.set(prop, val), replace));
	}

	/** As the other newDependency, for a set of objects, with a filter that depends on the model and the source. */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<MerlinData, SrcT, Set<RefT>, RefT> newDependency(TypedProp<Set<RefT>> prop,
			DLink link, Class<RefT> refType, DepCallback.IGetRefs<MerlinData, SrcT, Set<RefT>, RefT> getRefs,
			BiFunction<MerlinData, SrcT, Predicate<? super RefT>> filter, DepCallback.IReplaceVal<MerlinData, SrcT, Set<RefT>, RefT> replace) {
		return newDependency(prop, link, refType, (md, src, val) -> getRefs.get(md, src, val).filter(filter.apply(md, src)),
				Predicates.alwaysTrue(), replace);
	}

	/** The urn with the weight of old moved to the replacement (dropped when it is null); the same urn when old is not in it. */
	public static <T> IUrn<T> replaceUrnValue(IUrn<T> urn, T old, T replacement) {
		if (urn == null || !urn.getWeights().containsKey(old))
			return urn;
		Map<T, Double> weights = new LinkedHashMap<>();
		for (Map.Entry<T, Double> e : urn.getWeights().entrySet()) {
			T key = e.getKey() == old ? replacement : e.getKey();
			if (key != null)
				weights.merge(key, e.getValue(), Double::sum);
		}
		return new Urn<>(weights);
	}

	/** Gives each reference of the model's objects (in the scenarios given) to an object the filter accepts. */
	public static void getObjReferences(MerlinData md, int scenarios, Predicate<Object> refFilter, MerlinDepSnapshot.IRefConsumer consumer) {
		MerlinDepSnapshot deps = new MerlinDepSnapshot(md, scenarios, null);
		deps.takeSnapshot();
		deps.getObjReferences(Object.class, Object.class, refFilter, consumer);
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
