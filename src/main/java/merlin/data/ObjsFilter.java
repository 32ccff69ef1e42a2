package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/** Specifies desired and undesired objects, and provides a predicate (filter). */
public class ObjsFilter<T> implements Serializable, ICyclicSurrogate {

	static final long serialVersionUID = 1L;

	public static final Logger LOGGER = Logger.getLogger(ObjsFilter.class.getSimpleName());

	/** Modes of operation, i.e. accepting all objects, or a list of objects. */
	public enum Mode {
	    /**
	     * ALL and NONE ignore both objects and rejected. Only FROM_LIST uses rejected to choose
	     * between rejecting and accepting the listed objects.
	     */
	    ALL(Intl.intl("Accept All"), Intl.intl("Allow all to be used."),
	        ar -> Filters.acceptAll()),
	    NONE(Intl.intl("Reject All"), Intl.intl("Allow none to be used."),
		 ar -> Filters.rejectAll()),
	    FROM_LIST(Intl.intl("From List..."), Intl.intl("Choose allowed objects from a list."),
			      ar -> (ar.rejected) ? Filters.reject(ar.objects) : Filters.accept(ar.objects),
			      (ar, maxLen) -> (ar.rejected) ? String.format(Intl.intl("Reject: %s"), formatObjNames(ar.objects, maxLen, Intl.intl("None"))) : String.format(Intl.intl("Accept: %s"), formatObjNames(ar.objects, maxLen, Intl.intl("None"))));

		/** Human-readable name to use. */
		public final String name;

		/** Tool tip description. */
		public final String desc;

		/** Getter for the filter to use. */
		public final Function<ObjsFilter, Predicate> getFilter;

		/** Getter for a string representing the filter, clipped to a maximum length. */
		public final BiFunction<ObjsFilter, Integer, String> format;

		// 3 parameter, format is the same as the name
		<T> Mode(String name, String desc, Function<ObjsFilter<T>, Predicate<T>> getFilter) {
			// The formatted text is just the mode name, regardless of maxLen.
			this(name, desc, getFilter, (ar, maxLen) -> name);
		}

		// 4 parameter, format is set to the format lambda
		@SuppressWarnings("unchecked")
		<T> Mode(String name, String desc, Function<ObjsFilter<T>, Predicate<T>> getFilter, BiFunction<ObjsFilter<T>, Integer, String> format) {
			this.name = name;
			this.desc = desc;
			// Raw casts let the generic constructor arguments be stored in the enum's raw-typed
			// fields.
			this.getFilter = (Function<ObjsFilter, Predicate>) (Function) getFilter;
			this.format = (BiFunction<ObjsFilter, Integer, String>) (BiFunction) format;
		}

		// Generates a comma separated list of the given objects' names, truncated once it
		// exceeds the given maximum length. emptyName is used if there are no objects.
		private static <T> String formatObjNames(Set<T> objs, int maxLen,
							 String emptyName) {
			if (objs.isEmpty()) {
				return emptyName;
			}
			StringBuilder sb = new StringBuilder();
			for (T obj : objs) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(MerlinUtil.getName(obj));
				// Length is checked after each name, so at most the last name pushes past maxLen
				// before truncation. With maxLen 10, "alpha, beta" (11 characters) is truncated.
				if (sb.length() > maxLen) {
					return theUtil.truncate(sb.toString(), maxLen);
				}
			}
			return sb.toString();
		}
	}

	public final Mode mode;
	public final boolean rejected;
	public final Set<T> objects;

	public ObjsFilter(Mode mode, boolean rejected, Set<T> attractors) {
		this.mode = mode;
		this.rejected = rejected;
		objects = attractors;
	}

	// NOTE: All rejectAll and acceptAll functions ignore the argument.
	// They are only there to reduce verbosity.

	/** Create default object set with nothing accepted. This should only be called
	    from UI logic, as otherwise the type information is missing. */
	public static <T> ObjsFilter<T> rejectAll() {
		return new ObjsFilter<T>(Mode.NONE, true, Collections.<T>emptySet());
	}

	/** Don't use this, use the no-argument version instead. This exists for the
	 * convenience of UI logic that is fed out of a getter specifying the default
	 * directly. */
	public static <T> ObjsFilter<T> rejectAll(T unused) {
		return rejectAll();
	}

	/** Don't use this, use the no-argument version instead. This is meant to be used
	 with Class objects rather than object objects for strong type checking. */
	public static <T> ObjsFilter<T> rejectAll(Class<T> unused) {
		return rejectAll();
	}

	/** Create default object set with everything accepted. This should only be called
	    from UI logic, as otherwise the type information is missing. */
	public static <T> ObjsFilter<T> acceptAll() {
		// Built with rejected true. It does not change the predicate, but it does affect equals.
		return new ObjsFilter<T>(Mode.ALL, true, Collections.<T>emptySet());
	}

	/** Don't use this, use the no-argument version instead. This exists for the
	 * convenience of UI logic that is fed out of a getter specifying the default
	 * directly. */
	public static <T> ObjsFilter<T> acceptAll(T unused) {
		return acceptAll();
	}

	/** Don't use this, use the no-argument version instead. This is meant to be used
	 with Class objects rather than object objects for strong type checking. */
	public static <T> ObjsFilter<T> acceptAll(Class<T> unused) {
		return acceptAll();
	}

	@Override
        public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// Exact class match, so a subclass instance never equals a base instance.
		if (obj == null || !this.getClass().equals(obj.getClass())) {
			return false;
		}

		@SuppressWarnings("unchecked")
		ObjsFilter<T> ar = (ObjsFilter<T>)obj;

		return (ar.mode == mode && ar.rejected == rejected && ar.objects.equals(objects));
	}

        @Override
        public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj == this) {
			return true;
		}

		if (obj == null || !this.getClass().equals(obj.getClass())) {
			return false;
		}

		@SuppressWarnings("unchecked")
		ObjsFilter<T> ar = (ObjsFilter<T>)obj;
		// Uses surrogateSetsEqual with the already-compared pairs so cyclic references do not
		// recurse forever.
		return (ar.mode == mode &&
			ar.rejected == rejected &&
			theUtil.surrogateSetsEqual(ar.objects, objects, comparedSet));
	}

	@Override
        public int hashCode() {
		// Mixes the same fields that equals compares.
		int hash = 0x9af73832;

		hash ^= Objects.hash(mode, rejected, objects);

		return hash;
	}

	/** Returns a predicate implementing the filter configured by the properties. */
	public Predicate<T> getFilter() {
		return mode.getFilter.apply(this);
	}

	/** Test the predicate of the filter. */
	public boolean test(T obj) {
		// Builds a new predicate on every call. For repeated tests, obtain getFilter() once.
		return mode.getFilter.apply(this).test(obj);
	}

	/** Generate a dependency traversal callback to be used in a propagator. */
	public static <SrcT extends IMerlinObj, RefT extends IMerlinObj> DepCallback<MerlinData, SrcT, ObjsFilter<RefT>, RefT> newDepCallback(
		TypedProp<ObjsFilter<RefT>> prop,
		Class<RefT> refType) {
		// Each object in the filter is a weak reference. On replacement, the filter is read from
		// the source, an undo entry is recorded, and a non-null result is written back.
		return new DepCallback<>(
			DLink.WEAK,
			refType,
			(md, src, val) -> val.objects.stream(),
			Predicates.alwaysTrue(),
			new DepCallback.ReplaceDep<MerlinData, SrcT, ObjsFilter<RefT>, RefT>(
				(md, src) -> src.<ObjsFilter<RefT>>getWithDetails(prop).orElse(null),
				(md, src, ref) -> Undo.insertUndoEntry_propRestore(md, src, prop),
				(md, src, val) -> { if (val != null) src.set(prop, val); },
				(md, src, rawFilter, rawOld, rawReplacement) -> {
					@SuppressWarnings("unchecked")
					ObjsFilter<IMerlinObj> filter = (ObjsFilter<IMerlinObj>)rawFilter;

					IMerlinObj old = rawOld;

					IMerlinObj replacement = rawReplacement;

					if (filter == null) {
						assert false : "Unexpected null ObjsFilter.";

						return null;
					}

					// If the old object is not referenced, the same filter instance is returned
					// unchanged.
					if (!filter.objects.contains(old)) {
						return (ObjsFilter<RefT>)(ObjsFilter<?>)filter;
					}

					// Copy objects and replace any members which match remove with
					// replace.
					Set<IMerlinObj> objects = new LinkedIdentityHashSet<>(filter.objects);

					// A null replacement means the old object is only removed.
					objects.remove(old);

					if (replacement != null) {
						objects.add(replacement);
					}

					ObjsFilter.Mode mode = filter.mode;

					// Pick a better mode if the object set is too small.
					if (objects.size() == 1) {
						objects = Collections.singleton(objects.iterator().next());
					} else if (objects.isEmpty()) {
						objects = Collections.emptySet();

						// An empty list that rejected everything now accepts all (ALL); an empty
						// list that accepted some now accepts none (NONE). The rejected flag is
						// kept.
						if (filter.rejected) {
							mode = ObjsFilter.Mode.ALL;
						} else {
							mode = ObjsFilter.Mode.NONE;
						}
					}

					return (ObjsFilter<RefT>)(Object)new ObjsFilter<IMerlinObj>(mode, filter.rejected, objects);
				}));
	}

	/** Generate a human-readable version of this filter object, clipped to the specified
	    maximum number of characters. */
	public String format(int maxLen) {
		return mode.format.apply(this, maxLen);
	}

	@Override
        public String toString() {
		// Unclipped, since maxLen is Integer.MAX_VALUE.
		return format(Integer.MAX_VALUE);
	}

	/** Map all of the objects referenced by this filter, producing a new filter. */
	public <T2> ObjsFilter<T2> mapTo(Function<T, T2> mapper) {
	    // Mode and rejected are kept. The identity set collapses objects the mapper sends to the
	    // same instance, so the result may be smaller.
	    Set<T2> mappedObjs =
		objects.stream()
		.map(mapper)
		.collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<T2>()));
	    return new ObjsFilter<>(mode, rejected, mappedObjs);
	}
}
