package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.WrappedComp;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/**
 * The property panel: the display properties the selected objects share, each with the editor its
 * property supplies. A changed value is set on every selected object as one undo step; values
 * that differ between the objects are shown empty and marked as different.
 */
public class SelectionEditorPanel extends JPanel implements IEventObserver {
	private static final long serialVersionUID = 1L;
	private final MerlinData d_md;
	private final JPanel d_rows = new JPanel();
	private final Map<IDisplayProp<?>, IValEditor<?>> d_editors = new LinkedHashMap<>();
	private final Map<IDisplayProp<?>, JLabel> d_values = new LinkedHashMap<>();
	private List<IMerlinObj> d_objs = new ArrayList<>();
	private boolean d_loading;
	private final JPanel d_extra = new JPanel();
	private final Map<Class<? extends IMerlinObj>, List<EditorPanel>> d_editorPanels = new LinkedHashMap<>();

	public SelectionEditorPanel(MerlinData md) {
		super(new BorderLayout());
		d_md = md;
		JPanel top = new JPanel(new BorderLayout());
		top.add(d_rows, BorderLayout.NORTH);
		d_extra.setLayout(new javax.swing.BoxLayout(d_extra, javax.swing.BoxLayout.Y_AXIS));
		top.add(d_extra, BorderLayout.CENTER);
		add(new JScrollPane(top), BorderLayout.CENTER);
		md.getEvents().addObserver(this);
		rebuild();
	}

	@Override
	public void update(Events events) {
		List<IMerlinObj> sel = new ArrayList<>(d_md.selection.getSelected(IMerlinObj.class));
		if (!sel.equals(d_objs))
			rebuild();
		else
			for (IMerlinObj o : d_objs)
				if (events.isAffected(o.getClass())) {
					load();
					updateEditorPanels();
					break;
				}
	}

	/** The display properties shown for the objects: those all of them support and show to users. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static List<IDisplayProp<?>> getShownProps(List<IMerlinObj> objs) {
		List<IDisplayProp<?>> props = new ArrayList<>();
		if (objs.isEmpty())
			return props;
		Set<TypedProp<?>> supported = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs);
		for (TypedProp<?> p : supported)
			if (p instanceof IDisplayProp dp && dp.getDisplayName() != null && !dp.getDisplayName().isEmpty() && !props.contains(dp)
					&& objs.stream().noneMatch(o -> isWrapperOfShownProp(o, p)))
				props.add(dp);
		return props;
	}

	/** True when the object, or the members of a group that give it the property, store it as a wrapper of a shown one. */
	private static boolean isWrapperOfShownProp(IMerlinObj obj, TypedProp<?> prop) {
		return obj.isSupportedLocallyCurrently(prop) ? obj.getAllLocalProperties().isWrapperOfShownProp(prop)
				: obj.isComposite() && obj.getChildren().stream().anyMatch(c -> isWrapperOfShownProp(c, prop));
	}

	private void rebuild() {
		d_objs = new ArrayList<>(d_md.selection.getSelected(IMerlinObj.class));
		d_rows.removeAll();
		// editors that watch the model (the choosers of its objects) end with their rows
		for (IValEditor<?> ed : d_editors.values())
			if (ed instanceof IEventObserver o)
				d_md.getEvents().removeObserver(o);
		d_editors.clear();
		d_values.clear();
		GridBagHelper gb = new GridBagHelper(d_rows, false);
		for (IDisplayProp<?> prop : getShownProps(d_objs)) {
			JLabel lbl = new JLabel(prop.getNameWithColon());
			lbl.setToolTipText(prop.getDisplayDesc());
			// a computed property is shown as a value
			IValEditor<?> ed = isReadOnly(prop, d_objs) ? null : prop.newValueEditor(d_md, true).orElse(null);
			if (ed != null) {
				d_editors.put(prop, ed);
				gb.addRow(lbl, ed.getComponent(), 1.0);
				listen(prop, ed.getComponent());
				// editors of several parts (a kind and its values) tell of the user's edits themselves
				ed.addValueListener(e -> commit(prop));
			}
			else {
				JLabel val = new JLabel();
				d_values.put(prop, val);
				gb.addRow(lbl, val, 1.0);
			}
		}
		gb.finalizeRows();
		load();
		showEditorPanels();
		d_rows.revalidate();
		d_rows.repaint();
	}

	/** True when some of the objects compute the property, so that it cannot be set. */
	private static boolean isReadOnly(IDisplayProp<?> prop, List<IMerlinObj> objs) {
		return CompElementActions.flattenToLocallyDefined(prop.asProp(), objs).stream().anyMatch(o -> o.getAllLocalProperties().isReadOnly(prop.asProp()));
	}

	/** Shows the objects' values. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void load() {
		d_loading = true;
		try {
			for (Map.Entry<IDisplayProp<?>, IValEditor<?>> e : d_editors.entrySet()) {
				PropValue<?> v = CompositePropertyUtil.getValue(e.getKey().asProp(), d_objs);
				JComponent c = e.getValue().getComponent();
				Component focus = getFocusOwnerSafe();
				if (focus != null && SwingUtilities.isDescendingFrom(focus, c))
					continue;
				try {
					((IValEditor) e.getValue()).setValue(v.isUniform() ? v.get() : null);
				}
				catch (RuntimeException ex) {
					// a value the editor cannot show leaves it empty
				}
				c.setToolTipText(v.isNonUniform() ? Intl.intl("The selected objects have different values.") : null);
			}
			for (Map.Entry<IDisplayProp<?>, JLabel> e : d_values.entrySet()) {
				PropValue<?> v = CompositePropertyUtil.getValue(e.getKey().asProp(), d_objs);
				e.getValue().setText(v.isUniform() ? ((IDisplayProp) e.getKey()).formatValue(d_objs.get(0), v.get())
						: v.isNonUniform() ? Intl.intl("<different>") : "");
			}
		}
		finally {
			d_loading = false;
		}
	}

	private static Component getFocusOwnerSafe() {
		return java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

	/** Commits the editor's value when the user changes it. */
	private void listen(IDisplayProp<?> prop, JComponent comp) {
		// events the editors fire while values are loaded are not the user's edits
		ActionListener commit = e -> {
			if (!d_loading)
				SwingUtilities.invokeLater(() -> commit(prop));
		};
		for (Component c : components(comp)) {
			if (c instanceof AbstractButton b)
				b.addActionListener(commit);
			else if (c instanceof JComboBox<?> cb)
				cb.addActionListener(commit);
			if (c instanceof javax.swing.JTextField tf)
				tf.addActionListener(commit);
			if (c instanceof JTextComponent tc)
				tc.addFocusListener(new FocusAdapter() {
					private String d_shown;

					@Override
					public void focusGained(FocusEvent e) {
						d_shown = tc.getText();
					}

					// a row left as it was shown (empty where the objects differ) sets nothing
					@Override
					public void focusLost(FocusEvent e) {
						if (!tc.getText().equals(d_shown))
							commit(prop);
					}
				});
		}
	}

	private static List<Component> components(Component c) {
		List<Component> list = new ArrayList<>();
		list.add(c);
		if (c instanceof java.awt.Container cc)
			for (Component child : cc.getComponents())
				list.addAll(components(child));
		return list;
	}

	/** Sets the editor's value on every selected object, as one undo step, when it changed. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void commit(IDisplayProp<?> prop) {
		if (d_loading || !d_editors.containsKey(prop))
			return;
		IValEditor ed = d_editors.get(prop);
		TypedProp tprop = prop.asProp();
		List<IMerlinObj> objs = new ArrayList<>(d_objs);
		PropValue<?> old = CompositePropertyUtil.getValue(tprop, objs);
		boolean[] invalid = { false };
		UIHook.run(this, prop.getDisplayName(), new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(String.format(Intl.intl("Set %s"), prop.getDisplayName()));
				// in the step, as the editor may make objects of the model for the value (such as
				// tags); a step that changes nothing is not kept
				Object val = null;
				try {
					val = ed.commit(md);
				}
				catch (RuntimeException ex) {
					invalid[0] = true;
				}
				if (!invalid[0] && (!old.isUniform() || !java.util.Objects.deepEquals(old.get(), val))) {
					Undo.insertUndoEntry_propRestore(md, objs, tprop);
					for (IMerlinObj o : objs)
						o.set(tprop, val);
				}
				Undo.end(md);
			}
		}), 0);
		if (invalid[0]) {
			// the row shows the objects' value again, and the field that loses the focus to the
			// message does not commit again
			d_loading = true;
			ed.setValue(old.isUniform() ? old.get() : null);
			JOptionPane.showMessageDialog(this, String.format(Intl.intl("The value of %s is not valid."), prop.getDisplayName()),
					Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
			d_loading = false;
		}
	}

	// ------------------------------------------------------------------ editor panels

	/** Shows the panels below the properties while every selected object is of the type. */
	public void addEditorPanels(Class<? extends IMerlinObj> type, List<? extends EditorPanel> panels) {
		d_editorPanels.computeIfAbsent(type, t -> new ArrayList<>()).addAll(panels);
		showEditorPanels();
	}

	private void showEditorPanels() {
		d_extra.removeAll();
		if (!d_objs.isEmpty())
			for (Map.Entry<Class<? extends IMerlinObj>, List<EditorPanel>> e : d_editorPanels.entrySet())
				if (d_objs.stream().allMatch(e.getKey()::isInstance))
					for (EditorPanel pnl : e.getValue()) {
						pnl.setObjs(d_objs);
						d_extra.add(pnl);
					}
		d_extra.revalidate();
		d_extra.repaint();
	}

	private void updateEditorPanels() {
		for (Component c : d_extra.getComponents())
			if (c instanceof EditorPanel pnl)
				pnl.update();
	}

	/**
	 * A label naming the property, marked with the active scenario's override of it for the
	 * panel's objects; a right click overrides it or makes it use the default value.
	 */
	public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, IDisplayProp<?> prop) {
		return IScenarioLabelGenerator.forObjects(pnl::getObjs).lbl(prop);
	}

	/**
	 * A check box with the text and tooltip, marked with the active scenario's override of the
	 * property for the selected objects.
	 */
	public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(String text, String tooltip, IDisplayProp<?> prop) {
		return IScenarioLabelGenerator.forObjects(() -> MerlinApp.getAppData().selection.getSelected(IMerlinObj.class))
				.checkbox(prop, text, tooltip);
	}

	/** Sets the property of the objects (and of the members of groups among them) as one undo step. */
	public static <T> void setPropRecursive(String undoName, CompElementActions.IObjectProp<IMerlinObj, T> prop,
			Collection<? extends IMerlinObj> objs, T val) {
		List<IMerlinObj> list = new ArrayList<>(objs);
		UIHook.run(MerlinApp.getApp().getActiveFrame(), undoName, new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(undoName);
				prop.set(md, list, val);
				Undo.end(md);
			}
		}), 0);
	}

	/** A panel of controls, each connected to a property of the objects the panel edits. */
	public static class EditorPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		private final List<IPropConnection> d_conns = new ArrayList<>();
		private List<IMerlinObj> d_panelObjs = new ArrayList<>();

		public void addConnection(IPropConnection conn) {
			d_conns.add(conn);
			if (!d_panelObjs.isEmpty())
				conn.initFromObjs(d_panelObjs);
		}

		/** The objects the panel edits. */
		public List<IMerlinObj> getObjs() {
			return d_panelObjs;
		}

		/** Edits the objects: each control shows their value. */
		public void setObjs(Collection<? extends IMerlinObj> objs) {
			d_panelObjs = new ArrayList<>(objs);
			update();
		}

		/** Shows the objects' values again. */
		public void update() {
			for (IPropConnection conn : d_conns)
				conn.initFromObjs(d_panelObjs);
			repaint();
		}
	}

	/** Connects a control to a property of the edited objects. */
	public interface IPropConnection {
		/** Shows the value of the objects in the control; edits of the control go to these objects. */
		public void initFromObjs(Collection<? extends IMerlinObj> objs);
	}

	/**
	 * Connects one control to one property: initFromProp shows the objects' value, and
	 * onControlChanged (called by subclasses when the user changes the control) has setProp write
	 * the control's value to them.
	 */
	public abstract static class ASinglePropConnection<PropT extends CompElementActions.IObjectProp<IMerlinObj, ?>, CompT> implements IPropConnection {
		protected final PropT d_prop;
		protected final CompT d_control;
		private List<IMerlinObj> d_connObjs = new ArrayList<>();
		private boolean d_initializing;

		public ASinglePropConnection(PropT prop, CompT control) {
			d_prop = prop;
			d_control = control;
		}

		public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);

		public abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);

		@Override
		public void initFromObjs(Collection<? extends IMerlinObj> objs) {
			d_connObjs = new ArrayList<>(objs);
			if (d_connObjs.isEmpty())
				return;
			d_initializing = true;
			try {
				initFromProp(d_prop, d_connObjs, d_control);
			}
			finally {
				d_initializing = false;
			}
		}

		/** Writes the control's value to the objects, unless the control is being loaded. */
		protected void onControlChanged() {
			if (d_initializing || d_connObjs.isEmpty())
				return;
			setProp(d_prop, d_connObjs, d_control);
		}

		public PropT getProp() {
			return d_prop;
		}

		public CompT getControl() {
			return d_control;
		}
	}

	/** A check box showing and setting a flag; it is mixed when the objects differ. */
	public static class BoolPropConnection extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, Boolean>, guiMultiStateCheckBox> {
		public BoolPropConnection(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, guiMultiStateCheckBox cb) {
			super(prop, cb);
			cb.addActionListener(e -> onControlChanged());
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp) {
			Boolean val = comp.getValue();
			if (val != null)
				setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
		}

		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp) {
			PropValue<Boolean> val = prop.get(MerlinApp.getAppData(), objs);
			comp.setValue(val.isUniform() ? val.get() : null);
		}
	}

	/** A value editor showing and setting a value; it is empty when the objects differ. */
	public static class ValEditorConn<T> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, T>, IValEditor<T>> {
		public ValEditorConn(CompElementActions.IObjectProp<IMerlinObj, T> prop, IValEditor<T> editor) {
			super(prop, editor);
			editor.addValueListener(e -> onControlChanged());
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, IValEditor<T> comp) {
			List<IMerlinObj> list = new ArrayList<>(objs);
			boolean[] invalid = { false };
			String undoName = Intl.intl("Set Property");
			UIHook.run(MerlinApp.getApp().getActiveFrame(), undoName, new MerlinOpImpl((app, md) -> {
				try (MerlinData.WriteLock lock = md.lockWrite()) {
					Undo.begin(undoName);
					// in the step, as the editor may make objects of the model for the value
					T val = null;
					try {
						val = comp.commit(md);
					}
					catch (RuntimeException ex) {
						invalid[0] = true;
					}
					if (!invalid[0])
						prop.set(md, list, val);
					Undo.end(md);
				}
			}), 0);
			if (invalid[0]) {
				// the control shows the objects' value again
				initFromObjs(list);
				JOptionPane.showMessageDialog(comp.getComponent(), Intl.intl("The value is not valid."),
						Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
			}
		}

		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, IValEditor<T> comp) {
			PropValue<T> val = prop.get(MerlinApp.getAppData(), objs);
			comp.setValue(val.isUniform() ? val.get() : null);
			comp.setModified(false);
		}
	}

	/**
	 * A distribution editor showing and setting a distribution of values with units (of type T,
	 * the kind of distribution the property holds); values of another kind are shown empty.
	 */
	public static class CurveConn<T> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, ? super T>, IValEditor<IDistributedVal<UnitDouble>>> {
		private final Class<T> d_type;

		public CurveConn(Class<T> type, CompElementActions.IObjectProp<IMerlinObj, ? super T> prop, IValEditor<IDistributedVal<UnitDouble>> editor) {
			super(prop, editor);
			d_type = type;
			editor.addValueListener(e -> onControlChanged());
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, ? super T> prop, Collection<? extends IMerlinObj> objs,
				IValEditor<IDistributedVal<UnitDouble>> comp) {
			Object val = comp.getValue();
			if (d_type.isInstance(val))
				set(prop, objs, d_type.cast(val));
		}

		private static <V> void set(CompElementActions.IObjectProp<IMerlinObj, V> prop, Collection<? extends IMerlinObj> objs, V val) {
			setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, ? super T> prop, Collection<? extends IMerlinObj> objs,
				IValEditor<IDistributedVal<UnitDouble>> comp) {
			PropValue<?> val = prop.get(MerlinApp.getAppData(), objs);
			Object v = val.isUniform() ? val.get() : null;
			comp.setValue(d_type.isInstance(v) && v instanceof IDistributedVal<?> dv ? (IDistributedVal<UnitDouble>) dv : null);
			comp.setModified(false);
		}
	}

	/** A distribution editor of objects showing and setting a distribution; it is empty when the objects differ. */
	public static class DistributionConn<T> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, IUrn<T>>, IValEditor<IUrn<T>>> {
		private final String d_undoName;

		public DistributionConn(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, IValEditor<IUrn<T>> editor, String undoName) {
			super(prop, editor);
			d_undoName = undoName;
			editor.addValueListener(e -> onControlChanged());
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, Collection<? extends IMerlinObj> objs, IValEditor<IUrn<T>> comp) {
			IUrn<T> val = comp.getValue();
			if (val != null)
				setPropRecursive(d_undoName, prop, objs, val);
		}

		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, Collection<? extends IMerlinObj> objs, IValEditor<IUrn<T>> comp) {
			PropValue<IUrn<T>> val = prop.get(MerlinApp.getAppData(), objs);
			comp.setValue(val.isUniform() ? val.get() : null);
			comp.setModified(false);
		}
	}
}
