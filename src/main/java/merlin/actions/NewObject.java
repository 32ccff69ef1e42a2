package merlin.actions;

import java.awt.Window;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.gui.INewDlg;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiDialog;

/**
 * Makes a new object of a type: asks for its name and the object it copies (if any), adds it to
 * its group of the model as one undo step, and (when asked) opens the editor of such objects on
 * it.
 *
 * @param <T> the type of the new object
 * @param <TNewDlg> the dialog that asks for the name
 */
public class NewObject<T extends IMerlinObj, TNewDlg extends INewDlg<T>> {
	private final Class<T> d_type;
	private final Function<MerlinData, ? extends Composite<?>> d_root;
	private final Function<MerlinData, ? extends INameGenerator> d_nameGen;
	private final INewDlg.Factory<T, TNewDlg> d_newDlg;
	private final BiConsumer<EditObjects.CompositeManager<T>, T> d_edit;
	private final String d_title;
	private final IDisplayProp<String> d_nameProp;
	@SuppressWarnings("rawtypes")
	private final Class<? extends Composite> d_compClass;
	private final Function<MerlinData, T> d_create;
	private final BiFunction<MerlinData, T, ?> d_copy;
	private final boolean d_editNew;

	/**
	 * @param root the group the new object is added to (or the selected subgroup of kind compClass in it)
	 * @param nameGen gives the name first proposed
	 * @param newDlg makes the dialog that asks for the name
	 * @param edit opens the editor of the objects with the new one chosen
	 * @param title the title of the dialog and the name of the undo step
	 * @param nameProp the property the name is set to
	 * @param compClass the kind of subgroup the objects may be kept in
	 * @param create makes a new object with default values
	 * @param copy makes a copy of an object, which the new one is based on
	 * @param editNew the editor is opened on the new object
	 */
	@SuppressWarnings("rawtypes")
	public NewObject(Class<T> type, Function<MerlinData, ? extends Composite<?>> root, Function<MerlinData, ? extends INameGenerator> nameGen,
			INewDlg.Factory<T, TNewDlg> newDlg, BiConsumer<EditObjects.CompositeManager<T>, T> edit, String title,
			IDisplayProp<String> nameProp, Class<? extends Composite> compClass, Function<MerlinData, T> create,
			BiFunction<MerlinData, T, ?> copy, boolean editNew) {
		d_type = type;
		d_root = root;
		d_nameGen = nameGen;
		d_newDlg = newDlg;
		d_edit = edit;
		d_title = title;
		d_nameProp = nameProp;
		d_compClass = compClass;
		d_create = create;
		d_copy = copy;
		d_editNew = editNew;
	}

	/**
	 * Asks for the new object and adds it. basedOnSelection: the selected object of the type is
	 * proposed as the one to copy.
	 */
	public T add(MerlinApp app, MerlinData md, boolean basedOnSelection) {
		T suggested = null;
		INameGenerator names;
		try (MerlinData.ReadLock lock = md.lockRead()) {
			names = d_nameGen.apply(md);
			if (basedOnSelection) {
				Set<T> sel = md.selection.<T> getSelected(d_type);
				suggested = sel.isEmpty() ? null : sel.iterator().next();
			}
		}
		Window owner = app.getActiveFrame();
		TNewDlg dlg = d_newDlg.create(owner, md, d_type, d_title, names.getCurrentName(), suggested);
		if (dlg.doModal() != guiDialog.IDOK)
			return null;
		String name = dlg.getName();
		T base = dlg.getBaseObject();

		T obj;
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			obj = base == null ? d_create.apply(md) : d_type.cast(d_copy.apply(md, base));
			obj.set(d_nameProp.asProp(), name);
			if (name.equals(names.getCurrentName()))
				names.nextName();
			Composite<?> parent = getParent(md);
			Undo.begin(d_title);
			Undo.insertUndoEntry_restoreSelection(md);
			AddObject.add(md, parent, parent.size(), obj);
			md.selection.set(obj);
			Undo.end(md);
		}
		if (d_editNew && d_edit != null)
			d_edit.accept(new EditObjects.CompositeManager<>(md, d_type, d_root, d_compClass), obj);
		return obj;
	}

	/** The group the new object goes in: the selected subgroup of the root (of kind compClass), or the root. */
	private Composite<?> getParent(MerlinData md) {
		Composite<?> root = d_root.apply(md);
		for (Object sel : md.selection.<Object> getSelected(Object.class))
			if (d_compClass.isInstance(sel) && (sel == root || root.getDeepMembers(Composite.class).contains(sel)))
				return (Composite<?>) sel;
		return root;
	}
}
