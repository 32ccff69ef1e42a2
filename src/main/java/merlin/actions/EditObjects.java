package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.ManagerDlg;

/**
 * Opens the editor (a manager dialog) of the objects of a type kept in a group of the model, with
 * the selected object of the type (if any) chosen.
 */
public class EditObjects<T extends IMerlinObj> extends AMerlinOp {
	private final Class<T> d_type;
	private final Function<MerlinData, ? extends Composite<?>> d_root;
	private final Class<? extends Composite> d_compClass;
	private final BiConsumer<CompositeManager<T>, T> d_edit;

	/**
	 * @param root the group of the model that holds the objects
	 * @param compClass the kind of subgroup the objects may be kept in
	 * @param edit opens the editor of the manager's objects, with the given object (or none) chosen
	 */
	@SuppressWarnings("rawtypes")
	public EditObjects(Class<T> type, Function<MerlinData, ? extends Composite<?>> root, Class<? extends Composite> compClass,
			BiConsumer<CompositeManager<T>, T> edit) {
		d_type = type;
		d_root = root;
		d_compClass = compClass;
		d_edit = edit;
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Set<T> sel = md.selection.<T> getSelected(d_type);
		d_edit.accept(new CompositeManager<>(md, d_type, d_root, d_compClass), sel.isEmpty() ? null : sel.iterator().next());
	}

	/** The objects of a type kept in a group of the model (and its subgroups). */
	@SuppressWarnings("rawtypes")
	public static class CompositeManager<T extends IMerlinObj> implements ManagerDlg.IManager<T> {
		private final MerlinData d_md;
		private final Class<T> d_type;
		private final Function<MerlinData, ? extends Composite<?>> d_root;
		private final Class<? extends Composite> d_compClass;

		public CompositeManager(MerlinData md, Class<T> type, Function<MerlinData, ? extends Composite<?>> root, Class<? extends Composite> compClass) {
			d_md = md;
			d_type = type;
			d_root = root;
			d_compClass = compClass;
		}

		@Override
		public MerlinData getData() {
			return d_md;
		}

		@Override
		public Class<T> getType() {
			return d_type;
		}

		@Override
		public Composite<?> getRoot() {
			return d_root.apply(d_md);
		}

		/** The kind of subgroup the objects may be kept in. */
		public Class<? extends Composite> getCompClass() {
			return d_compClass;
		}

		@Override
		public List<T> getObjs() {
			return new ArrayList<>(getRoot().getDeepMembers(d_type));
		}
	}
}
