// Replacement for the outside framework's thunderheadeng.gui.dialogs.FindAdvancedDialog, holding only the members the program calls.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import thunderheadeng.Intl;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEd;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * A modeless dialog that finds the objects of a type whose property values pass conditions (all of
 * them), among all objects of the domain or a given set. The results are listed; they can be
 * selected one after the other or all at once.
 */
public class FindAdvancedDialog<MedT extends Mediator, ObjT> extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** A read lock of the domain, released by close. */
	@FunctionalInterface
	public interface IReadLock extends AutoCloseable {
		@Override
		public void close();
	}

	/** What the dialog needs of the application. */
	public interface IAppCallback<MedT extends Mediator, ObjT> {
		public MedT getDomain();

		public Class<ObjT> getObjType();

		public IReadLock getReadLock();

		/** Selects one object in the domain (one undo step named undoMsg each). */
		public Consumer<ObjT> selectNext(String undoMsg);

		/** The top objects of the domain that the search goes through. */
		public Collection<?> getEntryPointChildren();

		/** The objects below a group, at every depth; empty for an object that is not a group. */
		public Collection<ObjT> getFlatDescendentsIfComposite(Object obj);

		public ConvexHull[] getVisibleFloorHulls();

		public boolean isVisible(ObjT obj, ConvexHull[] visibleFloorHulls);

		public PropValue<?> getPropValWithDetails(ObjT obj, IDisplayProp<?> prop);

		public AObjsList<ObjT> makeObjsList(String desc, boolean linkSelection, boolean autoSort, Collection<? extends ObjT> objs);

		public void selectAllSearchResults(List<ObjT> objs, String undoMsg);

		/** The editor of a condition on the property of objects of the type, shown in the panel. */
		public IPropComparisonEd<?, ?> getPropertyEditor(Class<?> type, IDisplayProp<?> prop, guiPanel panel);

		/** The types that can be searched. */
		public ArrayList<Class<?>> getUnsortedObjTypes();

		public PropertyDefsFramework<?, ?> getProps(Class<?> type);

		public String getCategoryName(Class<?> clazz);
	}

	private final IAppCallback<MedT, ObjT> d_app;
	private final Set<ObjT> d_searchIn;
	private final JComboBox<Class<?>> d_type = new JComboBox<>();
	private final guiPanel d_propertiesPanel = new guiPanel();
	private final List<Condition> d_conditions = new ArrayList<>();
	private final JCheckBox d_visibleOnly = new JCheckBox(Intl.intl("Only visible objects"));
	private final JPanel d_resultsPanel = new JPanel(new BorderLayout());
	private final JButton d_selectNext = new JButton(Intl.intl("Select Next"));
	private final JButton d_selectAll = new JButton(Intl.intl("Select All"));
	private List<ObjT> d_results = List.of();
	private AObjsList<ObjT> d_resultsList;
	private int d_next;

	/** One condition: a property and the editor of the test on its values. */
	private final class Condition {
		final JComboBox<IDisplayProp<?>> prop = new JComboBox<>();
		final JPanel editorHolder = new JPanel(new BorderLayout());
		final JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		IPropComparisonEd<?, ?> editor;

		Condition() {
			prop.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					String text = value instanceof IDisplayProp<?> dp ? dp.getDisplayName() : "";
					return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
				}
			});
			for (IDisplayProp<?> p : searchableProps(selectedType()))
				prop.addItem(p);
			prop.addActionListener(e -> updateEditor());
			JButton remove = new JButton("\u2212");
			remove.setToolTipText(Intl.intl("Remove Condition"));
			remove.addActionListener(e -> {
				d_conditions.remove(this);
				d_propertiesPanel.remove(row);
				d_propertiesPanel.revalidate();
				d_propertiesPanel.repaint();
			});
			row.add(prop);
			row.add(editorHolder);
			row.add(remove);
			updateEditor();
		}

		void updateEditor() {
			editorHolder.removeAll();
			IDisplayProp<?> p = (IDisplayProp<?>) prop.getSelectedItem();
			editor = p == null ? null : d_app.getPropertyEditor(selectedType(), p, d_propertiesPanel);
			if (editor != null && editor.getComponent() != null)
				editorHolder.add(editor.getComponent(), BorderLayout.CENTER);
			editorHolder.revalidate();
			pack();
		}

		@SuppressWarnings("unchecked")
		boolean test(ObjT obj) {
			IDisplayProp<?> p = (IDisplayProp<?>) prop.getSelectedItem();
			if (p == null || editor == null)
				return true;
			PropValue<?> v = d_app.getPropValWithDetails(obj, p);
			if (v == null || !v.isSupported() || !v.isUniform())
				return false;
			Predicate<Object> t = (Predicate<Object>) editor.getTest();
			return t == null || t.test(v.get());
		}
	}

	/**
	 * @param searchIn the objects searched, or null for all objects of the domain
	 */
	public FindAdvancedDialog(Window owner, String title, IAppCallback<MedT, ObjT> app, Set<ObjT> searchIn) {
		super(owner, title, IDCANCEL);
		d_app = app;
		d_searchIn = searchIn;
		getButton(IDCANCEL).setText(Intl.intl("Close"));
		List<Class<?>> types = new ArrayList<>(app.getUnsortedObjTypes());
		types.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(app.getCategoryName(a), app.getCategoryName(b)));
		types.forEach(d_type::addItem);
		d_type.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String text = value instanceof Class<?> c ? app.getCategoryName(c) : "";
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		d_type.addActionListener(e -> resetConditions());
		d_propertiesPanel.setLayout(new BoxLayout(d_propertiesPanel, BoxLayout.Y_AXIS));
		JButton addCond = new JButton(Intl.intl("Add Condition"));
		addCond.addActionListener(e -> addCondition());
		JButton find = new JButton(Intl.intl("Find"));
		find.addActionListener(e -> find());
		d_selectNext.addActionListener(e -> selectNext());
		d_selectAll.addActionListener(e -> d_app.selectAllSearchResults(new ArrayList<>(d_results), Intl.intl("Select Search Results")));
		d_selectNext.setEnabled(false);
		d_selectAll.setEnabled(false);

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		top.add(new JLabel(Intl.intl("Find objects of type:")));
		top.add(d_type);
		JPanel conds = new JPanel(new BorderLayout());
		conds.setBorder(BorderFactory.createTitledBorder(Intl.intl("Conditions (all must hold)")));
		conds.add(d_propertiesPanel, BorderLayout.CENTER);
		JPanel condBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		condBtns.add(addCond);
		condBtns.add(d_visibleOnly);
		condBtns.add(find);
		conds.add(condBtns, BorderLayout.SOUTH);
		JPanel north = new JPanel(new BorderLayout());
		north.add(top, BorderLayout.NORTH);
		north.add(conds, BorderLayout.CENTER);
		JPanel resultBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		resultBtns.add(d_selectNext);
		resultBtns.add(d_selectAll);
		d_resultsPanel.setPreferredSize(new Dimension(420, 220));
		JPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(0, 6));
		pane.add(north, BorderLayout.NORTH);
		pane.add(d_resultsPanel, BorderLayout.CENTER);
		pane.add(resultBtns, BorderLayout.SOUTH);
		setResizable(true);
		resetConditions();
	}

	private Class<?> selectedType() {
		return (Class<?>) d_type.getSelectedItem();
	}

	/** The properties of the type that have a comparison editor. */
	private List<IDisplayProp<?>> searchableProps(Class<?> type) {
		List<IDisplayProp<?>> props = new ArrayList<>();
		PropertyDefsFramework<?, ?> defs = type == null ? null : d_app.getProps(type);
		if (defs == null)
			return props;
		for (TypedProp<?> p : defs.props())
			if (p instanceof IDisplayProp<?> dp && defs.getAttrComparisonEditor(p) != null)
				props.add(dp);
		props.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName()));
		return props;
	}

	private void resetConditions() {
		d_conditions.clear();
		d_propertiesPanel.removeAll();
		addCondition();
	}

	private void addCondition() {
		if (searchableProps(selectedType()).isEmpty())
			return;
		Condition c = new Condition();
		d_conditions.add(c);
		d_propertiesPanel.add(c.row);
		d_propertiesPanel.revalidate();
		pack();
	}

	/** Runs the search under a read lock of the domain and lists the results. */
	private void find() {
		Class<?> type = selectedType();
		if (type == null)
			return;
		List<ObjT> results = new ArrayList<>();
		try (IReadLock lock = d_app.getReadLock()) {
			ConvexHull[] hulls = d_visibleOnly.isSelected() ? d_app.getVisibleFloorHulls() : null;
			for (ObjT obj : candidates())
				if (type.isInstance(obj) && (hulls == null || d_app.isVisible(obj, hulls)) && d_conditions.stream().allMatch(c -> c.test(obj)))
					results.add(obj);
		}
		d_results = results;
		d_next = 0;
		d_resultsPanel.removeAll();
		d_resultsList = d_app.makeObjsList(String.format(Intl.intl("Found %d"), results.size()), true, true, results);
		d_resultsPanel.add(d_resultsList, BorderLayout.CENTER);
		d_resultsPanel.revalidate();
		d_resultsPanel.repaint();
		d_selectNext.setEnabled(!results.isEmpty());
		d_selectAll.setEnabled(!results.isEmpty());
	}

	/** The objects searched: the given set, or every object of the domain (each once). */
	private Collection<ObjT> candidates() {
		if (d_searchIn != null)
			return d_searchIn;
		Set<ObjT> all = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<ObjT> ordered = new LinkedHashSet<>();
		Class<ObjT> objType = d_app.getObjType();
		for (Object child : d_app.getEntryPointChildren()) {
			if (objType.isInstance(child) && all.add(objType.cast(child)))
				ordered.add(objType.cast(child));
			for (ObjT o : d_app.getFlatDescendentsIfComposite(child))
				if (all.add(o))
					ordered.add(o);
		}
		return ordered;
	}

	/** Selects the next result in the domain (from the first again after the last). */
	private void selectNext() {
		if (d_results.isEmpty())
			return;
		ObjT obj = d_results.get(d_next % d_results.size());
		d_next = (d_next + 1) % d_results.size();
		d_app.selectNext(Intl.intl("Select Search Result")).accept(obj);
		if (d_resultsList != null)
			d_resultsList.setSelectedObj(obj);
	}
}
