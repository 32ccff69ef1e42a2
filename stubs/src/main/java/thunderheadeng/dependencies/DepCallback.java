// Replacement for the outside framework's thunderheadeng.dependencies.DepCallback, holding only the members the program calls.
package thunderheadeng.dependencies;

import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * How a value held by a source object refers to other objects: the objects it refers to, their
 * link, and (when replacement is supported) how to replace one of them in the value.
 */
public class DepCallback<MedT, SrcT, ValT, RefT> {
	@FunctionalInterface
	public interface IGetRefs<MedT, SrcT, ValT, RefT> {
		public Stream<? extends RefT> get(MedT md, SrcT src, ValT val);
	}

	/** Replaces a referred object in a source's value; a null replacement removes the reference. */
	public interface IReplaceDep<MedT, SrcT, RefT> {
		public void replaceDependency(MedT md, SrcT src, RefT old, RefT replacement);
	}

	@FunctionalInterface
	public interface IGetVal<MedT, SrcT, ValT> {
		public ValT get(MedT md, SrcT src);
	}

	@FunctionalInterface
	public interface IRecordUndo<MedT, SrcT, RefT> {
		public void record(MedT md, SrcT src, RefT old);
	}

	@FunctionalInterface
	public interface ISetVal<MedT, SrcT, ValT> {
		public void set(MedT md, SrcT src, ValT val);
	}

	@FunctionalInterface
	public interface IReplaceVal<MedT, SrcT, ValT, RefT> {
		public ValT replace(MedT md, SrcT src, ValT val, RefT old, RefT replacement);
	}

	/** Replacement by reading the value, recording undo, computing the new value and setting it. */
	public static class ReplaceDep<MedT, SrcT, ValT, RefT> implements IReplaceDep<MedT, SrcT, RefT> {
		private final IGetVal<MedT, SrcT, ValT> d_get;
		private final IRecordUndo<MedT, SrcT, RefT> d_undo;
		private final ISetVal<MedT, SrcT, ValT> d_set;
		private final IReplaceVal<MedT, SrcT, ValT, RefT> d_replace;

		public ReplaceDep(IGetVal<MedT, SrcT, ValT> get, IRecordUndo<MedT, SrcT, RefT> undo, ISetVal<MedT, SrcT, ValT> set,
				IReplaceVal<MedT, SrcT, ValT, RefT> replace) {
			d_get = get;
			d_undo = undo;
			d_set = set;
			d_replace = replace;
		}

		@Override
		public void replaceDependency(MedT md, SrcT src, RefT old, RefT replacement) {
			ValT val = d_get.get(md, src);
			ValT newVal = d_replace.replace(md, src, val, old, replacement);
			if (newVal != val) {
				d_undo.record(md, src, old);
				d_set.set(md, src, newVal);
			}
		}
	}

	public final DLink link;
	public final Class<RefT> refType;
	private final IGetRefs<MedT, SrcT, ValT, RefT> d_getRefs;
	private final Predicate<? super RefT> d_filter;
	private final IReplaceDep<MedT, SrcT, RefT> d_replace;

	public DepCallback(DLink link, Class<RefT> refType, IGetRefs<MedT, SrcT, ValT, RefT> getRefs, Predicate<? super RefT> filter,
			IReplaceDep<MedT, SrcT, RefT> replace) {
		this.link = link;
		this.refType = refType;
		d_getRefs = getRefs;
		d_filter = filter;
		d_replace = replace;
	}

	/** The objects of the value that this callback counts as dependencies. */
	public Stream<RefT> getRefs(MedT md, SrcT src, ValT val) {
		if (val == null)
			return Stream.empty();
		return d_getRefs.get(md, src, val).filter(r -> r != null && refType.isInstance(r) && d_filter.test(r)).map(refType::cast);
	}

	/** How to replace a reference, or null when it cannot be replaced. */
	public IReplaceDep<MedT, SrcT, RefT> replDep() {
		return d_replace;
	}
}
