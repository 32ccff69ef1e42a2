/*
 * Builds the occupant-profile manager dialog, handing a property editor and four list actions to
 * the ManagerDlg base. updateActions enables the editor panel and each action from the current
 * selection. The nested ProfileEditor lays out one row for each profile property that offers a
 * value editor, under a title for its group. Its init loads a profile's values into those editors,
 * and its commit writes only the changed values back as a single undoable edit, taken under the
 * model's write lock.
 */
package merlin.gui;

import java.awt.GridBagLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.EditObjects;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.UnusedNameGen;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.gui.labels.ILabelGenerator;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * Edits the occupant profiles: a list of them with New, Rename, Delete and the active scenario's
 * overrides, and the editor of the chosen profile's properties (those that have a value editor).
 */
public class ProfilesDlg extends ManagerDlg<OccProfile, EditObjects.CompositeManager<OccProfile>> {
	private static final long serialVersionUID = 1L;
	/** The positions of the actions in d_actions: new, rename, delete, overrides. */
	private static final int NEW_IX = 0, RENAME_IX = 1, DELETE_IX = 2, OVERRIDES_IX = 3;
	private final ProfileEditor d_profEditor;

	public ProfilesDlg(JFrame owner, MerlinData md) {
		super(owner, Intl.intl("Edit Profiles"), OccProfile.class);
		// The manager's override callback serves as the label generator for every property row.
		d_profEditor = new ProfileEditor(md, getMgrOverrideCallback());
		String newMsg = Intl.intl("New Profile");
		// Once the New action has created a profile, it selects that profile in the list.
		d_actions = new Action[] {
				newAction(new NewActionListener<>(new NewObject<>(OccProfile.class, data -> data.profiles,
						data -> new UnusedNameGen(data.profiles, OccProfile.class, Intl.intl("Profile")), NewDlg::new,
						(mgr, obj) -> getList().select(obj), newMsg, OccProfile.PROP_NAME, OccProfileComp.class, data -> new OccProfile(),
						(data, base) -> base.clone(), true))),
				new ManagerDlg.RenameAction(OccProfile.PROP_NAME, Intl.intl("Rename Profile"), data -> data.profiles),
				new ManagerDlg.DeleteAction(), d_overrideAction };
	}

	/** Lists the manager's profiles, with the given one (or else the first) chosen. */
	public void init(EditObjects.CompositeManager<OccProfile> mgr, OccProfile init) {
		// The list is filled from the manager here, so the selection below must come after this
		// call.
		super.init(mgr.getData(), mgr, d_profEditor, d_actions);
		if (init != null)
			getList().select(init);
		// Run last so the panel and buttons reflect the selection just made.
		updateActions();
	}

	@Override
	public void updateActions() {
		// With nothing selected, the property editors are greyed out.
		d_profEditor.d_panel.setEnabled(getSelected() != null);
		updateActionEnabled(NEW_IX, shouldEnableNew());
		updateActionEnabled(RENAME_IX, shouldEnableRename());
		updateActionEnabled(DELETE_IX, shouldEnableDelete());
		updateActionEnabled(OVERRIDES_IX, shouldEnableOverride());
	}

	/** The editors of the profile properties, grouped; edits are written as one undo step. */
	private static final class ProfileEditor implements IEditor<OccProfile> {
		private final guiPanel d_panel = new guiPanel(new GridBagLayout());
		/**
		 * Insertion order is kept, so init and commit visit the properties in the order they
		 * appear on screen.
		 */
		private final Map<IProfileProp<?, ?>, IValEditor<Object>> d_editors = new LinkedHashMap<>();
		private final MerlinData d_md;

		@SuppressWarnings("unchecked")
		ProfileEditor(MerlinData md, ILabelGenerator labels) {
			d_md = md;
			GridBagHelper gb = new GridBagHelper(d_panel);
			// LinkedHashMap keeps the groups in the order they first appear, so properties
			// arriving in groups A, B, A are shown as A, A, B.
			Map<String, List<IProfileProp<?, ?>>> groups = OccProfile.streamProfileProps()
					.collect(Collectors.groupingBy(IProfileProp::getGroupDisplayName, LinkedHashMap::new, Collectors.toList()));
			groups.forEach((group, props) -> {
				boolean first = true;
				for (IProfileProp<?, ?> prop : props) {
					IValEditor<Object> ed = (IValEditor<Object>) prop.newValueEditor(md, false).orElse(null);
					// A property without an editor gets no row and never enters d_editors, so it
					// is never loaded or committed.
					if (ed == null)
						continue;
					// The heading is added only before the group's first editable property, so a
					// group with none gets no heading.
					if (first)
						gb.addFilledRow(new TitleSeparator(group));
					first = false;
					gb.add(labels.lbl(prop));
					ed.add(gb);
					gb.nextRow();
					d_editors.put(prop, ed);
				}
			});
			gb.finalizeRows();
		}

		@Override
		public void init(OccProfile profile) {
			for (Map.Entry<IProfileProp<?, ?>, IValEditor<Object>> e : d_editors.entrySet()) {
				// A null profile leaves the shown values untouched but still clears each modified
				// flag.
				if (profile != null)
					e.getValue().setValue(profile.get(e.getKey().asProp()));
				e.getValue().setModified(false);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public OccProfile commit(OccProfile profile) {
			Map<IProfileProp<?, ?>, Object> edited = new LinkedHashMap<>();
			d_editors.forEach((prop, ed) -> {
				if (ed.isModified())
					edited.put(prop, ed.commit(d_md));
			});
			// Nothing is written, and no undo step is made, when no profile is given or nothing
			// changed.
			if (profile != null && !edited.isEmpty()) {
				String undoName = Intl.intl("Edit Profile");
				UIHook.run(d_panel, undoName, new MerlinOpImpl((app, md) -> {
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						// Each old value is recorded before it is replaced, and the whole loop
						// sits between begin and end, so a single Undo reverts every property
						// together.
						Undo.begin(undoName);
						edited.forEach((prop, val) -> {
							Undo.insertUndoEntry_propRestore(md, profile, prop.asProp());
							profile.set(prop.asProp(), val);
						});
						Undo.end(md);
					}
				}), 0);
			}
			// The flags are cleared even when nothing was written, so edits made with no profile
			// chosen are dropped.
			d_editors.values().forEach(ed -> ed.setModified(false));
			return profile;
		}

		@Override
		public guiPanel getEditorPanel() {
			return d_panel;
		}

		@Override
		public boolean isModified() {
			return d_editors.values().stream().anyMatch(IValEditor::isModified);
		}

		@Override
		public void addObserver(Observer o) {
			d_panel.addObserver(o);
		}

		@Override
		public void removeObserver(Observer o) {
			d_panel.removeObserver(o);
		}
	}
}
