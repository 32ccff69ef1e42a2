package merlin.util;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Which objects of the model refer to which: taken from the dependencies each object's
 * properties declare. Answers who depends on an object, and how.
 */
public class MerlinDepSnapshot {
	/** Take the references held in every scenario. */
	public static final int ALL_SCENARIOS = 0;
	/** Take the references held in the active scenario only. */
	public static final int ACTIVE_SCENARIO = 1;

	/** One reference of a source to a target. */
	public static final class Dependent {
		@SuppressWarnings("rawtypes")
		public final IDirectDependent source;
		public final DepCallback<MerlinData, Object, Object, Object> callback;
		public final Object target;

		Dependent(IDirectDependent<MerlinData> source, DepCallback<MerlinData, Object, Object, Object> callback, Object target) {
			this.source = source;
			this.callback = callback;
			this.target = target;
		}

		public DLink link() {
			return callback.link;
		}

		public boolean supportsReplacement() {
			return callback.replDep() != null;
		}
	}

	/** Receives a reference: its source, link and target. */
	@FunctionalInterface
	public interface IRefConsumer {
		public void accept(Object source, DLink link, Object target);
	}

	private final MerlinData d_md;
	private final Collection<?> d_targets;
	private final Map<Object, List<Dependent>> d_byTarget = new IdentityHashMap<>();
	private final List<Dependent> d_all = new ArrayList<>();

	/**
	 * A snapshot of references to the targets (to any object when targets is null). Values are
	 * read through the property definitions, so they are those of the active scenario whichever
	 * scenario mode is given.
	 */
	public MerlinDepSnapshot(MerlinData md, int scenarios, Collection<?> targets) {
		d_md = md;
		d_targets = targets;
	}

	/** A snapshot of all references of the model's objects. */
	public MerlinDepSnapshot(MerlinData md) {
		this(md, ALL_SCENARIOS, null);
		takeSnapshot();
	}

	/** Takes the references of every object of the model. */
	public void takeSnapshot() {
		Deque<Object> open = new ArrayDeque<>(d_md.hierarchy.getChildren(d_md));
		Set<Object> seen = new LinkedIdentityHashSet<>();
		while (!open.isEmpty()) {
			Object o = open.pop();
			if (!seen.add(o))
				continue;
			if (o instanceof IDirectDependent<?> dep)
				takeSnapshot(castDep(dep));
			else if (o instanceof AMerlinObj mobj)
				collect(deps -> mobj.takeDepSnapshot(deps));
			open.addAll(d_md.hierarchy.getChildren(o));
		}
	}

	@SuppressWarnings("unchecked")
	private static IDirectDependent<MerlinData> castDep(IDirectDependent<?> dep) {
		return (IDirectDependent<MerlinData>) dep;
	}

	/** Takes the references of the dependent. */
	public void takeSnapshot(IDirectDependent<MerlinData> dependent) {
		collect(dependent::takeDepSnapshot);
	}

	private void collect(java.util.function.Consumer<DepList<MerlinData>> take) {
		DepList<MerlinData> deps = new DepList<>();
		take.accept(deps);
		for (DepList.Entry<MerlinData> e : deps.getEntries())
			e.callback().getRefs(d_md, e.source(), e.value()).forEach(ref -> {
				if (d_targets != null && !containsIdentity(d_targets, ref))
					return;
				Dependent d = new Dependent(e.source(), e.callback(), ref);
				d_all.add(d);
				d_byTarget.computeIfAbsent(ref, k -> new ArrayList<>()).add(d);
			});
	}

	private static boolean containsIdentity(Collection<?> c, Object o) {
		for (Object x : c)
			if (x == o)
				return true;
		return false;
	}

	/** The references to the object. */
	public List<Dependent> getDependents(Object target) {
		return d_byTarget.getOrDefault(target, List.of());
	}

	/** Gives each reference from a source of srcType to a target of refType that passes refFilter. */
	public <S, R> void getObjReferences(Class<S> srcType, Class<R> refType, Predicate<? super R> refFilter, IRefConsumer consumer) {
		for (Dependent d : d_all)
			if (srcType.isInstance(d.source) && refType.isInstance(d.target) && refFilter.test(refType.cast(d.target)))
				consumer.accept(d.source, d.link(), d.target);
	}

	/** The objects of the type that refer to the object, directly or through others. */
	public <T> Set<T> getAncestors(Class<T> type, Object target) {
		Set<T> result = new LinkedIdentityHashSet<>();
		Set<Object> seen = new LinkedIdentityHashSet<>();
		Deque<Object> open = new ArrayDeque<>();
		open.add(target);
		while (!open.isEmpty()) {
			Object t = open.pop();
			if (!seen.add(t))
				continue;
			for (Dependent d : getDependents(t)) {
				if (type.isInstance(d.source))
					result.add(type.cast(d.source));
				open.add(d.source);
			}
		}
		return result;
	}

	/** The objects that must go with the targets: those that refer to one of them strongly, and so on. */
	public Set<IMerlinObj> getStrongDependents(Collection<? extends IMerlinObj> targets) {
		Set<IMerlinObj> result = new LinkedIdentityHashSet<>();
		Deque<Object> open = new ArrayDeque<>(targets);
		while (!open.isEmpty())
			for (Dependent d : getDependents(open.pop()))
				if (d.link() == DLink.STRONG && d.source instanceof IMerlinObj src && !containsIdentity(targets, src) && result.add(src))
					open.add(src);
		return result;
	}
}
