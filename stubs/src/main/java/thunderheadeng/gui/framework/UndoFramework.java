// Replacement for the outside framework's thunderheadeng.gui.framework.UndoFramework, holding only the members the program calls.
package thunderheadeng.gui.framework;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import thunderheadeng.Intl;
import thunderheadeng.gui.Mediator;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * Undo and redo of a domain's edits. Edits between {@link #beginUndo} and {@link #endUndo} make
 * one step; each pushed entry is the operation that undoes one change, recorded before the change.
 */
public class UndoFramework<MedT extends Mediator, ObjT, GroupT> {
	/** An operation that undoes a change; performing it answers the operation that redoes it. */
	public interface UndoOp {
		public UndoOp perform();

		/** Minor operations (such as selection changes) are skipped by "undo through last major step". */
		public default boolean isMajor() {
			return true;
		}
	}

	/** The event channel type of changes to the undo stacks. */
	public static final class UndoStatus {
		private UndoStatus() {
		}
	}

	/** Releases the domain's write lock. */
	public interface IWriteLock extends AutoCloseable {
		@Override
		public void close();
	}

	/** What the framework needs to know of the domain's objects and groups. */
	public interface ICallback<MedT, ObjT, GroupT> {
		public IWriteLock lockWrites(MedT mediator);

		public Class<GroupT> getGroupType();

		public Class<ObjT> getObjType();

		public Object getParent(MedT md, Object child);

		public int indexOf(MedT md, GroupT parent, ObjT child);

		public void removeAll(GroupT parent, Collection<? extends ObjT> children);

		public void addAll(GroupT parent, Collection<? extends ObjT> children, OptionalInt where);

		public boolean contains(GroupT parent, ObjT child);

		public boolean canAdd(GroupT group, ObjT obj);

		public String getName(ObjT obj);

		public Object getRestoreObj(ObjT obj);

		public void restoreFrom(ObjT obj, Object memento);

		public Optional<UndoOp> getUndoOpPropRestore(ObjT obj, Collection<? extends TypedProp<?>> props);

		public <T> PropValue<T> getWithDetails(ObjT obj, TypedProp<T> prop);

		public <T> void set(ObjT obj, TypedProp<T> prop, T value);

		public ObjT getSelection(MedT md);
	}

	/** An operation that does nothing and is minor. */
	public static final UndoOp MINOR_EMPTY_OP = new UndoOp() {
		@Override
		public UndoOp perform() {
			return this;
		}

		@Override
		public boolean isMajor() {
			return false;
		}
	};

	private static final UndoStatus STATUS = new UndoStatus();

	/** A stack of steps with limits on its size. */
	public static class UndoStack {
		private final Deque<CompositeUndo> d_steps = new ArrayDeque<>();
		private int d_majorLimit = Integer.MAX_VALUE, d_totalLimit = Integer.MAX_VALUE;

		/** Keeps at most majorLimit major steps and totalLimit steps; the oldest go first. */
		public void setLimit(int majorLimit, int totalLimit) {
			d_majorLimit = majorLimit;
			d_totalLimit = totalLimit;
			trim();
		}

		void push(CompositeUndo step) {
			d_steps.addLast(step);
			trim();
		}

		private void trim() {
			while (d_steps.size() > Math.max(0, d_totalLimit) || countMajor() > Math.max(0, d_majorLimit))
				d_steps.removeFirst();
		}

		private int countMajor() {
			int n = 0;
			for (CompositeUndo s : d_steps)
				if (s.isMajor())
					n++;
			return n;
		}

		CompositeUndo pop() {
			return d_steps.pollLast();
		}

		CompositeUndo peek() {
			return d_steps.peekLast();
		}

		void clear() {
			d_steps.clear();
		}

		boolean contains(UndoOp op) {
			return d_steps.contains(op);
		}

		/** The steps, oldest first. */
		public List<CompositeUndo> toList() {
			return new ArrayList<>(d_steps);
		}
	}

	private final ICallback<MedT, ObjT, GroupT> d_callback;
	private final UndoStack d_undo = new UndoStack(), d_redo = new UndoStack();
	private CompositeUndo d_current;
	private int d_depth;
	private boolean d_record = true;

	public UndoFramework(ICallback<MedT, ObjT, GroupT> callback) {
		d_callback = callback;
	}

	public UndoStack getUndoStack() {
		return d_undo;
	}

	public UndoStack getRedoStack() {
		return d_redo;
	}

	/** Tells observers of the domain that the undo stacks changed. */
	public void fireChangeEvt(MedT md) {
		md.getEvents().changed(STATUS);
	}

	public void beginUndo(String name) {
		beginUndo(name, true);
	}

	/** Starts a step; nested calls join the outer step. record false discards the step's entries. */
	public void beginUndo(String name, boolean record) {
		if (d_depth++ == 0) {
			d_current = new CompositeUndo(name);
			d_record = record;
		}
	}

	public void endUndo(MedT md) {
		endUndo(md, false);
	}

	/** Ends a step. keepLast adds it to the previous step when that one has the same name. */
	public void endUndo(MedT md, boolean keepLast) {
		if (d_depth == 0 || --d_depth > 0)
			return;
		CompositeUndo step = d_current;
		d_current = null;
		if (!d_record || step.isEmpty())
			return;
		CompositeUndo last = d_undo.peek();
		if (keepLast && last != null && last.getName().equals(step.getName()))
			last.d_ops.addAll(step.d_ops);
		else
			d_undo.push(step);
		d_redo.clear();
		fireChangeEvt(md);
	}

	/** True while entries are recorded. */
	public boolean accepting() {
		return d_depth == 0 || d_record;
	}

	/** Adds an entry to the current step; outside a step it makes a step of its own. */
	public void pushEntry(MedT md, UndoOp op) {
		if (op == null || !accepting())
			return;
		if (d_depth > 0)
			d_current.d_ops.add(op);
		else {
			beginUndo("");
			d_current.d_ops.add(op);
			endUndo(md);
		}
	}

	/** Forgets the history: what was done before cannot be undone past this point. */
	public void breakChain(MedT md) {
		d_undo.clear();
		d_redo.clear();
		fireChangeEvt(md);
	}

	public boolean canUndo() {
		return d_undo.peek() != null;
	}

	public boolean canRedo() {
		return d_redo.peek() != null;
	}

	/** The label of the undo command; desc gives the longer description. */
	public String getUndoName(boolean desc) {
		return label(d_undo.peek(), Intl.intl("Undo"), desc);
	}

	public String getRedoName(boolean desc) {
		return label(d_redo.peek(), Intl.intl("Redo"), desc);
	}

	private static String label(CompositeUndo step, String verb, boolean desc) {
		if (step == null || step.getName().isEmpty())
			return desc ? verb : "&" + verb;
		return (desc ? verb : "&" + verb) + " " + step.getName();
	}

	/** The newest major step that can be undone, or null. */
	public CompositeUndo lastMajorUndo() {
		return lastMajor(d_undo);
	}

	public CompositeUndo lastMajorRedo() {
		return lastMajor(d_redo);
	}

	private static CompositeUndo lastMajor(UndoStack stack) {
		List<CompositeUndo> list = stack.toList();
		for (int i = list.size() - 1; i >= 0; --i)
			if (list.get(i).isMajor())
				return list.get(i);
		return null;
	}

	public void undo(MedT md) {
		move(md, d_undo, d_redo, null);
	}

	public void redo(MedT md) {
		move(md, d_redo, d_undo, null);
	}

	/** Undoes steps until the given one has been undone. */
	public void undoThrough(MedT md, UndoOp op) {
		move(md, d_undo, d_redo, op);
	}

	public void redoThrough(MedT md, UndoOp op) {
		move(md, d_redo, d_undo, op);
	}

	private void move(MedT md, UndoStack from, UndoStack to, UndoOp through) {
		if (from.peek() == null || (through != null && !from.contains(through)))
			return;
		try (IWriteLock lock = d_callback.lockWrites(md)) {
			while (true) {
				CompositeUndo step = from.pop();
				to.push(step.perform());
				if (through == null || step == through || from.peek() == null)
					break;
			}
		}
		fireChangeEvt(md);
	}

	// ---- entries

	public void pushEntry_add(MedT md, ObjT... objs) {
		pushEntry_add(md, Arrays.asList(objs));
	}

	/** The objects were (or are about to be) added to their groups; undo removes them. */
	public void pushEntry_add(MedT md, Collection<? extends ObjT> objs) {
		if (accepting())
			pushEntry(md, new RemoveOp(md, new ArrayList<>(objs)));
	}

	/** The object was inserted; undo removes it. */
	public void pushEntry_insert(MedT md, ObjT obj) {
		pushEntry_add(md, List.of(obj));
	}

	public void pushEntry_delete(MedT md, Object parent, ObjT... objs) {
		pushEntry_delete(md, parent, Arrays.asList(objs));
	}

	/** The objects are removed from the group; undo adds them back at their places. */
	@SuppressWarnings("unchecked")
	public void pushEntry_delete(MedT md, Object parent, Collection<? extends ObjT> objs) {
		if (!accepting())
			return;
		Map<ObjT, Integer> where = new LinkedHashMap<>();
		for (ObjT o : objs)
			where.put(o, d_callback.indexOf(md, (GroupT) parent, o));
		pushEntry(md, new AddOp(md, (GroupT) parent, where));
	}

	/** The object is removed from the group at index ix; undo inserts it there again. */
	public void pushEntry_deletePreserveIx(MedT md, Object parent, ObjT obj, int ix) {
		if (!accepting())
			return;
		Map<ObjT, Integer> where = new LinkedHashMap<>();
		where.put(obj, ix);
		pushEntry(md, new AddOp(md, d_callback.getGroupType().cast(parent), where));
	}

	public void pushEntry_restore(MedT md, ObjT obj) {
		pushEntry(md, getRestoreAll(md, obj));
	}

	public void pushEntry_restore(MedT md, ObjT obj, Object memento) {
		pushEntry(md, getRestoreAll(md, obj, memento));
	}

	public void pushEntry_restore(MedT md, Collection<? extends ObjT> objs) {
		for (ObjT o : objs)
			pushEntry_restore(md, o);
	}

	/** Undo restores the selection as it is now; a minor entry. */
	public void pushEntry_restoreSelection(MedT md) {
		if (!accepting())
			return;
		UndoOp op = getRestoreAll(md, d_callback.getSelection(md));
		pushEntry(md, new UndoOp() {
			@Override
			public UndoOp perform() {
				UndoOp inv = op.perform();
				return new UndoOp() {
					@Override
					public UndoOp perform() {
						return inv.perform();
					}

					@Override
					public boolean isMajor() {
						return false;
					}
				};
			}

			@Override
			public boolean isMajor() {
				return false;
			}
		});
	}

	public void pushEntry_propRestore(MedT md, ObjT obj, TypedProp<?> prop) {
		pushEntry_propRestore(md, obj, List.of(prop));
	}

	public void pushEntry_propRestore(MedT md, ObjT obj, Collection<? extends TypedProp<?>> props) {
		if (accepting())
			pushEntry(md, getRestoreProp(md, obj, props));
	}

	/** An operation that restores the whole object as it is now. */
	public UndoOp getRestoreAll(MedT md, ObjT obj) {
		return getRestoreAll(md, obj, d_callback.getRestoreObj(obj));
	}

	/** An operation that restores the object from the memento. */
	public UndoOp getRestoreAll(MedT md, ObjT obj, Object memento) {
		return () -> {
			Object now = d_callback.getRestoreObj(obj);
			d_callback.restoreFrom(obj, memento);
			return getRestoreAll(md, obj, now);
		};
	}

	/** An operation that restores the properties as they are now. */
	public UndoOp getRestoreProp(MedT md, ObjT obj, Collection<? extends TypedProp<?>> props) {
		return d_callback.getUndoOpPropRestore(obj, props).orElse(MINOR_EMPTY_OP);
	}

	/** Inserts objects into a group at an index; performing it answers the operation that removes them. */
	public class InsertOp implements UndoOp {
		private final GroupT d_group;
		private final List<ObjT> d_objs;
		private final int d_ix;

		public InsertOp(GroupT group, Collection<? extends ObjT> objs, int ix) {
			d_group = group;
			d_objs = new ArrayList<>(objs);
			d_ix = ix;
		}

		@Override
		public UndoOp perform() {
			d_callback.addAll(d_group, d_objs, OptionalInt.of(d_ix));
			RemoveOp remove = new RemoveOp(null, d_objs);
			for (ObjT o : d_objs)
				remove.d_parents.put(o, d_group);
			return remove;
		}
	}

	private static <ObjT> Map<ObjT, Integer> appended(Collection<? extends ObjT> objs) {
		Map<ObjT, Integer> where = new LinkedHashMap<>();
		for (ObjT o : objs)
			where.put(o, -1);
		return where;
	}

	/** Removes objects from their groups; performing it answers the operation that adds them back. */
	private class RemoveOp implements UndoOp {
		private final MedT d_md;
		private final List<ObjT> d_objs;

		RemoveOp(MedT md, List<ObjT> objs) {
			d_md = md;
			d_objs = objs;
		}

		@Override
		public UndoOp perform() {
			// group by parent, remembering each object's index
			Map<GroupT, Map<ObjT, Integer>> byParent = new LinkedHashMap<>();
			MedT md = d_md;
			for (ObjT o : d_objs) {
				Object parent = md == null ? null : d_callback.getParent(md, o);
				if (parent == null)
					parent = d_parents.get(o);
				if (!d_callback.getGroupType().isInstance(parent))
					continue;
				GroupT g = d_callback.getGroupType().cast(parent);
				byParent.computeIfAbsent(g, k -> new LinkedHashMap<>()).put(o, d_callback.indexOf(md, g, o));
			}
			List<UndoOp> adds = new ArrayList<>();
			for (Map.Entry<GroupT, Map<ObjT, Integer>> e : byParent.entrySet()) {
				d_callback.removeAll(e.getKey(), e.getValue().keySet());
				adds.add(new AddOp(md, e.getKey(), e.getValue()));
			}
			return () -> {
				for (int i = adds.size() - 1; i >= 0; --i)
					adds.get(i).perform();
				return this;
			};
		}

		private final Map<ObjT, Object> d_parents = new LinkedHashMap<>();
	}

	/** Adds objects back to a group at their indices; performing it answers the operation that removes them. */
	/** Adds objects to a group (at given indexes, or at the end); performing it answers the operation that removes them. */
	public class AddOp implements UndoOp {
		private final MedT d_md;
		private final GroupT d_group;
		private final Map<ObjT, Integer> d_where;

		AddOp(MedT md, GroupT group, Map<ObjT, Integer> where) {
			d_md = md;
			d_group = group;
			d_where = where;
		}

		/** Appends the objects to the group. */
		public AddOp(GroupT group, Collection<? extends ObjT> objs) {
			this(null, group, appended(objs));
		}

		@Override
		public UndoOp perform() {
			List<Map.Entry<ObjT, Integer>> entries = new ArrayList<>(d_where.entrySet());
			entries.sort(Map.Entry.comparingByValue());
			for (Map.Entry<ObjT, Integer> e : entries) {
				if (d_callback.contains(d_group, e.getKey()))
					continue;
				d_callback.addAll(d_group, List.of(e.getKey()), e.getValue() < 0 ? OptionalInt.empty() : OptionalInt.of(e.getValue()));
			}
			RemoveOp remove = new RemoveOp(d_md, new ArrayList<>(d_where.keySet()));
			for (ObjT o : d_where.keySet())
				remove.d_parents.put(o, d_group);
			return remove;
		}
	}
}
