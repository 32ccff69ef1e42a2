package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Delete;
import merlin.actions.MerlinOpImpl;
import merlin.actions.ScenarioSetupAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * A dialog that manages the objects of a type: a list of them with buttons for its actions (such
 * as new, rename, delete and scenario setup), and the editor of the chosen object. Edits of an
 * object are written to it when another object is chosen and when the dialog is closed with OK.
 *
 * @param <T> the type of the objects
 * @param <MgrT> the manager that gives the objects
 */
public abstract class ManagerDlg<T extends IMerlinObj, MgrT extends ManagerDlg.IManager<T>> extends guiDialog implements IEventObserver {
	private static final long serialVersionUID = 1L;

	/** Gives the objects a manager dialog lists. */
	public interface IManager<T extends IMerlinObj> {
		public MerlinData getData();

		public Class<T> getType();

		/** The group of the model that holds the objects. */
		public Composite<?> getRoot();

		/** The objects, in the order they are listed. */
		public List<T> getObjs();
	}

	/** The list of the objects. */
	public static class ObjList<T> extends JList<T> {
		private static final long serialVersionUID = 1L;
		private final DefaultListModel<T> d_model = new DefaultListModel<>();

		public ObjList() {
			setModel(d_model);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					return super.getListCellRendererComponent(list, MerlinUtil.getName(value), index, isSelected, cellHasFocus);
				}
			});
		}

		void setObjs(List<T> objs) {
			d_model.clear();
			d_model.addAll(objs);
		}

		/** Chooses the object (none when it is not listed). */
		public void select(T obj) {
			int ix = d_model.indexOf(obj);
			if (ix < 0)
				clearSelection();
			else {
				setSelectedIndex(ix);
				ensureIndexIsVisible(ix);
			}
		}

		/** The index of the chosen object, or -1. */
		public int getSelectedIx() {
			return getSelectedIndex();
		}

		/** The chosen object, or null. */
		public T getSelectedObj() {
			return getSelectedValue();
		}
	}

	protected final Class<T> d_type;
	protected MerlinData d_md;
	protected MgrT d_mgr;
	protected IEditor<T> d_editor;
	/** The actions of the buttons under the list, in order. */
	protected Action[] d_actions = new Action[0];
	/** Opens the scenario setup of the chosen object. */
	protected final Action d_overrideAction = new ScenarioSetupAction(e -> editOverrides());

	private final ObjList<T> d_list = new ObjList<>();
	private final JPanel d_actionPanel = new JPanel(new GridLayout(0, 1, 0, 4));
	private final JPanel d_editorHolder = new JPanel(new BorderLayout());
	private T d_editing;
	private boolean d_changingSel;

	protected ManagerDlg(JFrame owner, String title, Class<T> type) {
		super(owner, title, IDOK | IDCANCEL);
		d_type = type;
		setResizable(true);

		JScrollPane sp = new JScrollPane(d_list);
		sp.setPreferredSize(new Dimension(200, 300));
		JPanel left = new JPanel(new BorderLayout(0, 6));
		left.add(sp, BorderLayout.CENTER);
		JPanel actions = new JPanel(new BorderLayout());
		actions.add(d_actionPanel, BorderLayout.NORTH);
		left.add(actions, BorderLayout.SOUTH);
		d_editorHolder.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
		getDialogPane().add(left, BorderLayout.WEST);
		getDialogPane().add(d_editorHolder, BorderLayout.CENTER);

		d_list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && !d_changingSel)
				selectionChanged();
		});
	}

	/** Lists the manager's objects, with the editor of the chosen one and the actions as buttons. */
	protected void init(MerlinData md, MgrT mgr, IEditor<T> editor, Action[] actions) {
		if (d_md != null)
			d_md.getEvents().removeObserver(this);
		d_md = md;
		d_mgr = mgr;
		d_editor = editor;
		d_actions = actions;
		d_actionPanel.removeAll();
		for (Action a : actions)
			d_actionPanel.add(new JButton(a));
		d_editorHolder.removeAll();
		d_editorHolder.add(editor.getEditorPanel(), BorderLayout.CENTER);
		reload();
		if (d_list.getSelectedIx() < 0 && d_list.getModel().getSize() > 0)
			d_list.setSelectedIndex(0);
		else
			selectionChanged();
		md.getEvents().addObserver(this);
	}

	@Override
	public void dispose() {
		if (d_md != null)
			d_md.getEvents().removeObserver(this);
		super.dispose();
	}

	/** The list of the objects. */
	public ObjList<T> getList() {
		return d_list;
	}

	/** The chosen object, or null. */
	public T getSelected() {
		return d_list.getSelectedObj();
	}

	/** Enables the actions as the chosen object allows. */
	public abstract void updateActions();

	protected void updateActionEnabled(int ix, boolean enabled) {
		if (ix >= 0 && ix < d_actions.length && d_actions[ix] != null)
			d_actions[ix].setEnabled(enabled);
	}

	protected boolean shouldEnableNew() {
		return d_mgr != null;
	}

	protected boolean shouldEnableRename() {
		T sel = getSelected();
		return sel != null && sel.isSetNameSupported();
	}

	protected boolean shouldEnableDelete() {
		T sel = getSelected();
		return sel != null && MerlinUtil.isNonRoot(sel);
	}

	protected boolean shouldEnableOverride() {
		T sel = getSelected();
		return sel != null && d_md != null && !d_md.scenarios.getActive().isDefault() && ScenarioUtil.getScenariosSupported(sel);
	}

	/** An action (for the button under the list) that makes a new object. */
	protected Action newAction(ActionListener listener) {
		Action a = new AbstractAction(Intl.intl("New...")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (commitEdits())
					listener.actionPerformed(e);
			}
		};
		a.putValue(Action.SHORT_DESCRIPTION, Intl.intl("Make a new object"));
		return a;
	}

	/**
	 * Labels whose scenario marks are those of the chosen object; a right click overrides a
	 * property of it in the active scenario, or makes it use the default value.
	 */
	protected ILabelGenerator getMgrOverrideCallback() {
		return IScenarioLabelGenerator.forObjects(() -> {
			T sel = getSelected();
			return sel == null ? List.<IMerlinObj> of() : List.<IMerlinObj> of(sel);
		});
	}

	/** Reads the objects again, keeping the chosen one chosen. */
	private void reload() {
		T sel = getSelected();
		d_changingSel = true;
		try {
			List<T> objs = d_mgr.getObjs();
			d_list.setObjs(objs);
			d_list.select(objs.contains(sel) ? sel : null);
		}
		finally {
			d_changingSel = false;
		}
		if (getSelected() != d_editing)
			selectionChanged();
	}

	@Override
	public void update(Events events) {
		if (d_mgr == null)
			return;
		if (events.isAffected(d_type) || events.isAffected(Composite.class) || events.isAffected(Scenario.class)) {
			reload();
			if (d_editing != null && !d_editor.isModified() && events.getChangedObjs(IMerlinObj.class).contains(d_editing))
				d_editor.init(d_editing);
			updateActions();
			repaint();
		}
	}

	/** Writes the edits to the object being edited, when there are any; false when they are not valid. */
	protected boolean commitEdits() {
		if (d_editing == null || d_editor == null || !d_editor.isModified())
			return true;
		if (!d_editor.getEditorPanel().validateData(true, true))
			return false;
		d_editor.commit(d_editing);
		return true;
	}

	private void selectionChanged() {
		T sel = getSelected();
		if (sel == d_editing)
			return;
		if (!commitEdits()) {
			d_changingSel = true;
			try {
				d_list.select(d_editing);
			}
			finally {
				d_changingSel = false;
			}
			return;
		}
		d_editing = sel;
		if (d_editor != null)
			d_editor.init(sel);
		updateActions();
		repaint();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return commitEdits() && super.validateData(showWarn, allowModify);
	}

	/** Lets the user choose the properties of the chosen object the active scenario overrides. */
	private void editOverrides() {
		T sel = getSelected();
		if (sel == null || d_md == null || !commitEdits())
			return;
		Scenario active = d_md.scenarios.getActive();
		List<IDisplayProp<?>> props = ScenarioUtil.getSortedAvailableDisplayProps(sel);
		ScenarioSetupDlg dlg = new ScenarioSetupDlg(this, 0, false);
		dlg.setAvailObjs(props);
		dlg.setObjectSelectionState(ScenarioUtil.getScenarioOverrideState(active, List.of(sel)).toDisplay(props));
		if (dlg.doModal() == IDOK)
			ScenarioUtil.applyScenarioOverrideState(d_md, active, List.of(sel), dlg.getObjectSelectionState().toStorage());
		d_editor.init(sel);
		repaint();
	}

	/** Finds the manager dialog that holds the component the event came from. */
	@SuppressWarnings("unchecked")
	private static ManagerDlg<IMerlinObj, ?> dialogOf(ActionEvent e) {
		return e.getSource() instanceof Component c ? (ManagerDlg<IMerlinObj, ?>) SwingUtilities.getAncestorOfClass(ManagerDlg.class, c) : null;
	}

	/** Renames the chosen object; the name must not be empty nor that of another object of the group. */
	public static class RenameAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final IDisplayProp<String> d_nameProp;
		private final String d_title;
		private final Function<MerlinData, ? extends Composite<?>> d_root;

		/**
		 * @param title the title of the dialog that asks for the name
		 * @param root the group whose objects' names must differ
		 */
		public RenameAction(IDisplayProp<String> nameProp, String title, Function<MerlinData, ? extends Composite<?>> root) {
			super(Intl.intl("Rename..."));
			putValue(SHORT_DESCRIPTION, Intl.intl("Rename the chosen object"));
			d_nameProp = nameProp;
			d_title = title;
			d_root = root;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ManagerDlg<IMerlinObj, ?> dlg = dialogOf(e);
			if (dlg == null || dlg.getSelected() == null || !dlg.commitEdits())
				return;
			IMerlinObj obj = dlg.getSelected();
			MerlinData md = dlg.d_md;
			String old = (String) obj.get(d_nameProp.asProp());
			Object input = JOptionPane.showInputDialog(dlg, String.format(Intl.intl("New name of %s:"), old), d_title,
					JOptionPane.PLAIN_MESSAGE, null, null, old);
			if (input == null)
				return;
			String name = input.toString().trim();
			if (name.equals(old))
				return;
			if (name.isEmpty()) {
				JOptionPane.showMessageDialog(dlg, Intl.intl("The name must not be empty."), Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			Collection<IMerlinObj> others = d_root.apply(md).getDeepMembers(IMerlinObj.class);
			for (IMerlinObj o : others)
				if (o != obj && o.getClass() == obj.getClass() && Objects.equals(MerlinUtil.getName(o), name)) {
					JOptionPane.showMessageDialog(dlg, String.format(Intl.intl("The name %s is already used."), name), Intl.intl("Invalid Entry"),
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			String undoName = Intl.intl("Rename");
			UIHook.run(dlg, undoName, new MerlinOpImpl((app, data) -> {
				try (MerlinData.WriteLock lock = data.lockWrite()) {
					Undo.begin(undoName);
					Undo.insertUndoEntry_propRestore(data, obj, d_nameProp.asProp());
					obj.set(d_nameProp.asProp(), name);
					Undo.end(data);
				}
			}), 0);
		}
	}

	/** Deletes the chosen object (and, after asking, the objects that must go with it). */
	public static class DeleteAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public DeleteAction() {
			super(Intl.intl("Delete"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Delete the chosen object"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ManagerDlg<IMerlinObj, ?> dlg = dialogOf(e);
			if (dlg == null || dlg.getSelected() == null || !dlg.commitEdits())
				return;
			IMerlinObj obj = dlg.getSelected();
			UIHook.run(dlg, Intl.intl("Delete"), new MerlinOpImpl((app, md) -> Delete.uiDelete(app, md, List.of(obj), true)), 0);
		}
	}
}
