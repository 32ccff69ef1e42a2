package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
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
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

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

	public SelectionEditorPanel(MerlinData md) {
		super(new BorderLayout());
		d_md = md;
		JPanel top = new JPanel(new BorderLayout());
		top.add(d_rows, BorderLayout.NORTH);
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
			if (p instanceof IDisplayProp dp && dp.getDisplayName() != null && !dp.getDisplayName().isEmpty() && !props.contains(dp))
				props.add(dp);
		return props;
	}

	private void rebuild() {
		d_objs = new ArrayList<>(d_md.selection.getSelected(IMerlinObj.class));
		d_rows.removeAll();
		d_editors.clear();
		d_values.clear();
		GridBagHelper gb = new GridBagHelper(d_rows, false);
		for (IDisplayProp<?> prop : getShownProps(d_objs)) {
			JLabel lbl = new JLabel(prop.getNameWithColon());
			lbl.setToolTipText(prop.getDisplayDesc());
			IValEditor<?> ed = prop.newValueEditor(d_md, true).orElse(null);
			if (ed != null) {
				d_editors.put(prop, ed);
				gb.addRow(lbl, ed.getComponent(), 1.0);
				listen(prop, ed.getComponent());
			}
			else {
				JLabel val = new JLabel();
				d_values.put(prop, val);
				gb.addRow(lbl, val, 1.0);
			}
		}
		gb.finalizeRows();
		load();
		d_rows.revalidate();
		d_rows.repaint();
	}

	/** Shows the objects' values. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void load() {
		d_loading = true;
		try {
			for (Map.Entry<IDisplayProp<?>, IValEditor<?>> e : d_editors.entrySet()) {
				PropValue<?> v = CompositePropertyUtil.getValue((TypedProp) e.getKey().asProp(), d_objs);
				JComponent c = e.getValue().getComponent();
				if (c.isFocusOwner() || SwingUtilities.isDescendingFrom(getFocusOwnerSafe(), c))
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
				PropValue<?> v = CompositePropertyUtil.getValue((TypedProp) e.getKey().asProp(), d_objs);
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
		ActionListener commit = e -> SwingUtilities.invokeLater(() -> commit(prop));
		for (Component c : components(comp)) {
			if (c instanceof AbstractButton b)
				b.addActionListener(commit);
			else if (c instanceof JComboBox<?> cb)
				cb.addActionListener(commit);
			if (c instanceof javax.swing.JTextField tf)
				tf.addActionListener(commit);
			if (c instanceof JTextComponent tc)
				tc.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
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
		Object val;
		try {
			val = ed.commit(d_md);
		}
		catch (RuntimeException ex) {
			JOptionPane.showMessageDialog(this, String.format(Intl.intl("The value of %s is not valid."), prop.getDisplayName()),
					Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
			load();
			return;
		}
		TypedProp tprop = prop.asProp();
		List<IMerlinObj> objs = new ArrayList<>(d_objs);
		PropValue<?> old = CompositePropertyUtil.getValue(tprop, objs);
		if (old.isUniform() && java.util.Objects.equals(old.get(), val))
			return;
		UIHook.run(this, prop.getDisplayName(), new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(String.format(Intl.intl("Set %s"), prop.getDisplayName()));
				Undo.insertUndoEntry_propRestore(md, objs, tprop);
				for (IMerlinObj o : objs)
					o.set(tprop, val);
				Undo.end(md);
			}
		}), 0);
	}
}
