/*
 * Swing editor for movement group objects and, when built as a group type, for group-type
 * templates with their member-count rules. The constructor lays out the widgets. init copies an
 * object's properties into them, and commit writes them back inside an undoable operation that
 * holds the model's write lock. validateData checks member counts before a commit. In group-type
 * mode the user picks between one overall count and per-profile counts. Both choices are edited
 * through GroupCreationEditor buttons, and each button opens a GroupCreationPanel dialog. The
 * leader-profile widgets are enabled only while the follow-leader box and the per-profile choice
 * are both selected.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The fields of the group-creation section (creation editor, profile panel, both radio buttons,
 * leader combo and label) are created only when isGroupType is true and stay null otherwise, so
 * every use of them is guarded by d_isGroupType.
 */
@SuppressWarnings("serial")
public class OccGroupsPanel extends guiPanel implements IEditor<OccGroupObj>{
	private static final long serialVersionUID = 1L;
	private final guiTextField					d_name;
	private final guiTextField					d_desc;
	private final StrTagsField					d_tags;
	private final MerlinData					d_md;
	/**
	 * Local modified flag, combined with the superclass flag in isModified and set together with
	 * it in setModified.
	 */
	private boolean								d_isModified			= false;
	private ValueField<UnitDouble>				d_maxDistanceFld;
	private guiUnitDoubleField					d_slowdownTimeFld;
	private WrappedComp<guiMultiStateCheckBox>	d_socialDistInGroup;
	private WrappedComp<guiMultiStateCheckBox>	d_cbFollowLeader;
	/**
	 * Fixed at construction; besides building the creation section, it makes init cast its
	 * argument to OccGroupTypeObj and makes commit write the group-type properties.
	 */
	private boolean								d_isGroupType;

	private GroupCreationEditor							d_groupCreationEditor;
	private ProfileConstraintsPanel 					d_profileConstraintsPanel;
	private guiRadioButton 								d_specifyOverallCount;
	private guiRadioButton 								d_specifyProfiles;
	private MerlinComboBox<OccProfile>					d_cbLeaderProfile;
	private WrappedComp<guiLabel> 						d_lLeaderProfile;
	private ColorButton 								d_colorBtn;
	/**
	 * Remembered by init only for non-null objects; commit works on its own argument, not on this
	 * field.
	 */
	private OccGroupObj									d_dataObj;
	
	public OccGroupsPanel(JFrame owner, boolean isGroupType, ILabelGenerator labels) {
		d_isGroupType = isGroupType;
		setLayout(new GridBagLayout());
		d_md = MerlinApp.getApp().getData();
		WrappedComp<guiLabel> nameLbl = labels.lbl(OccGroupObj.NAME);
		// purposely not a listened-field
		d_name = new guiTextField();
		// Shown read-only; commit never writes NAME back, so the name cannot be changed from this
		// panel.
		d_name.setEditable(false);
		WrappedComp<guiLabel> descLbl = labels.lbl(OccGroupObj.PROP_DESC);
		d_desc = new guiTextField();
		d_desc.setColumns(25);
		// Each keystroke in the description is reported to the panel's change notifier, so the
		// editor becomes modified without a separate listener.
		d_desc.getDocument().addDocumentListener(d_comm);
		WrappedComp<guiLabel> tagsLbl = labels.lbl(MerlinData.TAGS);
		d_tags = new StrTagsField();
		// Shared by the follow-leader box and both radio buttons, so the leader-profile widgets
		// are re-evaluated against both controls together after any one of them changes.
		ActionListener enableLeadersProfileListener = e -> updateEnabled();
			d_cbFollowLeader = labels.checkbox(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
			d_cbFollowLeader.comp.addActionListener(enableLeadersProfileListener);
		d_socialDistInGroup = labels.checkbox(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);
		d_maxDistanceFld = MerlinValueFields.udFld(0);
		// Slowdown time is held in seconds and bounded by UnitDoubleVR.above with zero seconds as
		// the limit.
		d_slowdownTimeFld = new guiUnitDoubleField(SI.SECOND, UnitDoubleVR.above(0, SI.SECOND, true));
		WrappedComp<guiLabel> colorLbl = labels.lbl(OccGroupObj.PROP_COLOR, Intl.intl("Color:"),"");
		d_colorBtn = new ColorButton(1);
		// Pinning the minimum size to the preferred size keeps the grid layout from shrinking the
		// color button when space is tight.
		d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(new Object[]{nameLbl, d_name, 1.0, GridBagHelper.REMAINING});
		gb.addRow(new Object[]{descLbl, d_desc, 1.0, GridBagHelper.REMAINING});
		gb.addRow(new Object[]{tagsLbl, d_tags, 1.0, GridBagHelper.REMAINING});
		gb.addRow(new Object[]{colorLbl, d_colorBtn});
		// add main movement properties
		gb.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
		WrappedComp<guiLabel> lMaxDist = labels.lbl(OccGroupObj.PROP_MAX_DISTANCE);
		gb.addIdentRow(new Object[]{lMaxDist, d_maxDistanceFld, 1.0,  GridBagHelper.REMAINING});
		WrappedComp<guiLabel> lSlowDown = labels.lbl(OccGroupObj.PROP_SLOWDOWN_TIME);
		gb.addIdentRow(new Object[]{lSlowDown, d_slowdownTimeFld, 1.0, GridBagHelper.REMAINING});
		gb.addIdentRow(new Object[]{d_cbFollowLeader, 1.0, GridBagHelper.REMAINING});
		gb.addIdentRow(new Object[]{d_socialDistInGroup, 1.0, GridBagHelper.REMAINING});
		if(d_isGroupType) {
			// allowZero is false here, so the overall member counts reject a zero lower bound,
			// unlike the per-profile editors.
			d_groupCreationEditor = new GroupCreationEditor(getComm(),false);
			WrappedComp<guiLabel> creationLbl = labels.lbl((IDisplayProp)OccGroupTypeObj.PROP_CREATION);
			gb.addFilledRow(new TitleSeparator(creationLbl));
			gb.indent();
			d_specifyOverallCount = new guiRadioButton(Intl.intl("Specify Number of Members"));
			d_specifyOverallCount.setToolTipText(Intl.intl("Specify total number of members regardless of their profiles."));
			String specNumMembersProfLbl = Intl.intl("Specify Number of Members per Profile");
			d_specifyProfiles = new guiRadioButton(specNumMembersProfLbl);
			d_specifyProfiles.setToolTipText(Intl.intl("Specify number of members with each profile."));
			// The two radio buttons form one group, so exactly one creation mode is selected once
			// init has set them.
			guiUtil.group(new AbstractButton[] {d_specifyProfiles, d_specifyOverallCount});
			LinkStatus.link2(d_specifyOverallCount,new Component[]{d_groupCreationEditor});
			d_specifyOverallCount.addActionListener(enableLeadersProfileListener);
			d_specifyProfiles.addActionListener(enableLeadersProfileListener);

			d_profileConstraintsPanel = new ProfileConstraintsPanel();
			// Lists the model's profiles plus an "[Any]" entry; it starts disabled, and init or
			// updateEnabled enables it later.
			d_cbLeaderProfile = new MerlinComboBox<OccProfile>(d_md,ObjSources.fromModelRobust(d_md,OccProfile.class,Intl.intl("[Any]")));
			d_cbLeaderProfile.setEnabled(false);
			d_lLeaderProfile = labels.lbl(OccGroupTypeObj.PROP_LEADER_PROFILE);
			LinkStatus.link2(d_specifyProfiles,new Component[]{d_profileConstraintsPanel,d_cbLeaderProfile,d_lLeaderProfile});
			// The leader widgets are linked to two controls at once, so updateEnabled recomputes
			// their state from both after every change.
			LinkStatus.link2(d_cbFollowLeader.comp,new Component[]{d_cbLeaderProfile,d_lLeaderProfile});

			gb.addRow(new Object[]{d_specifyOverallCount,GridBagHelper.REMAINING});
			gb.indent();
			gb.addFilledRow(d_groupCreationEditor);
			gb.unindent();
			gb.addRow(new Object[]{d_specifyProfiles,GridBagHelper.REMAINING});
			gb.addIdentRow(new Object[]{d_profileConstraintsPanel,new double[]{1.0,1.0},GridBagHelper.REMAINING});
			gb.addIdentRow(new Object[]{d_lLeaderProfile,d_cbLeaderProfile,new double[]{1.0,0.0},GridBagHelper.REMAINING});


			gb.unindent();
		}

		// Building and filling the widgets must not count as a user edit, so the panel starts
		// unmodified.
		setModified(false);
	}
	
	/**
	 * A null object leaves the widgets as they were but still clears the modified flag, so any
	 * pending edits are then treated as saved.
	 */
	@Override public void init(OccGroupObj dataObj) {
		if(dataObj!=null) {
			d_dataObj = dataObj;
			d_name.setText(dataObj.<String>get(OccGroupObj.NAME));
			d_desc.setText(dataObj.<String>get(OccGroupObj.PROP_DESC));
			d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.get(MerlinData.TAGS)));
			d_maxDistanceFld.setValue(dataObj.get(OccGroupObj.PROP_MAX_DISTANCE));
			d_slowdownTimeFld.setValue(dataObj.<UnitDouble>get(OccGroupObj.PROP_SLOWDOWN_TIME));
			d_cbFollowLeader.comp.setSelected(dataObj.<Boolean>get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
			d_socialDistInGroup.comp.setSelected(dataObj.<Boolean>get(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP));
			d_colorBtn.setColor(dataObj.get(OccGroupObj.PROP_COLOR));
			if(d_isGroupType) {
				d_groupCreationEditor.setValue(new GroupCreationDataObj((OccGroupTypeObj)dataObj));
				// Both radio buttons are set explicitly from the one stored flag, so the pair
				// never shows both or neither selected after loading.
				d_specifyProfiles.setSelected(dataObj.<Boolean>get(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
				d_specifyOverallCount.setSelected(!dataObj.<Boolean>get(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
				d_profileConstraintsPanel.init(dataObj.get(OccGroupTypeObj.PROP_PROFILE_DATA));
				// setSelected does not fire action listeners, so the leader combo's enabled state
				// has to be computed here instead of relying on updateEnabled.
				d_cbLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
				d_cbLeaderProfile.setSelectedItem(dataObj.<OccProfile>get(OccGroupTypeObj.PROP_LEADER_PROFILE));
			}
		}
		setModified(false);
	}
	/**
	 * The widget values are read inside the operation's run method, that is, whenever UIHook
	 * executes it, not when commit is called. The same object is returned, and for null nothing is
	 * written but the modified flag is still cleared.
	 */
	@Override public OccGroupObj commit(OccGroupObj dataObj) {
		if(dataObj!=null) {
		final OccGroupObj dataObj_f = dataObj;
		AMerlinOp op = new AMerlinOp() {
			@Override public void run(MerlinApp app, MerlinData md) {
				// The write lock spans every set. The restore entry is recorded before the first
				// set, so undoing brings back the object's earlier state.
				try(WriteLock lock = md.lockWrite()){
					Undo.begin(Intl.intl("Edit Movement Group Templates"));
					Undo.insertUndoEntry_restore(md, dataObj_f);
					dataObj_f.set(OccGroupObj.PROP_DESC, d_desc.getText());
					// The field yields strings, and getOrCreateTags turns them into model Tag
					// objects, creating any tag the model does not have yet.
					Set<String> tagStrings = (Set<String>) d_tags.getValue();
					Set<Tag> tags = TagsUtil.getOrCreateTags(tagStrings, md);
					dataObj_f.set(MerlinData.TAGS, tags);
					dataObj_f.set(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, d_cbFollowLeader.comp.isSelected());
					dataObj_f.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, d_socialDistInGroup.comp.isSelected());
					dataObj_f.set(OccGroupObj.PROP_MAX_DISTANCE, d_maxDistanceFld.getValue());
					dataObj_f.set(OccGroupObj.PROP_SLOWDOWN_TIME, d_slowdownTimeFld.getValue());
					dataObj_f.set(OccGroupObj.PROP_COLOR,d_colorBtn.getColor());
					if(d_isGroupType) {
						// Both the overall counts and the per-profile map are stored whichever
						// mode is selected; PROP_SPECIFY_PROFILES records which of them applies.
						GroupCreationDataObj data = d_groupCreationEditor.getValue();
						dataObj_f.set(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS,data.minNumberOfMembers);
						dataObj_f.set(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS,data.prefNumberOfMembers);
						dataObj_f.set(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS,data.allowSmallerGroups);
						dataObj_f.set(OccGroupTypeObj.PROP_SPECIFY_PROFILES,d_specifyProfiles.isSelected());
						dataObj_f.set(OccGroupTypeObj.PROP_PROFILE_DATA,d_profileConstraintsPanel.commit());
						dataObj_f.set(OccGroupTypeObj.PROP_LEADER_PROFILE,(OccProfile)d_cbLeaderProfile.getSelectedItem());
					}
					Undo.end(MerlinApp.getApp().getData());
				}
			}
		};
			UIHook.run(this, "OccGroupsPanel.commit", op,0);
		}
		setModified(false);
		return dataObj;
	}

	/**
	 * Leader widgets are enabled only when following a leader and counting per profile; for
	 * example, with follow-leader ticked and the overall count selected they stay disabled.
	 */
	private void updateEnabled() {
		if(d_isGroupType) {
			d_cbLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
			d_lLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
		}
	}

	@Override public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public boolean isModified() {
		return d_isModified || super.isModified();
	}

	@Override
	public void setModified(boolean isModified) {
		d_isModified = isModified;
		super.setModified(isModified);
	}
	/**
	 * Disabling first blanks the name. Enabling re-runs updateEnabled after the blanket change so
	 * the leader widgets again follow their own rule.
	 */
	@Override public void setEnabled(boolean enable) {
		if(!enable) clear();
		super.setEnabled(enable);
		if(enable) updateEnabled();
	}

	/**
	 * Only the name field is reset; every other widget keeps its value.
	 */
	public void clear() {
		d_name.setText("");
	}

	public static final String MIN_WARNING= Intl.intl("Total number of members must be at least 1.");
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(d_isGroupType) {
			if(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected()) {
				OccProfile leaderProf = (OccProfile) d_cbLeaderProfile.getSelectedItem();
				// With no leader profile selected, the leader check is skipped.
				if(leaderProf!=null) {
					ICurve minConstraints = d_profileConstraintsPanel.getMinConstraints(leaderProf);
					// The curve tested is the minimum count when smaller groups are allowed and
					// the preferred count otherwise; a leader profile whose curve can reach 0 (for
					// example the default zero constant) fails.
					if(minConstraints==null || minConstraints.getMin().getValue(Unit.ONE)<1.0) {
						String msg = Intl.intl("Leader's Profile must have minimum number of members set to at least 1.");
						JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}
			if(d_specifyOverallCount.isSelected()) {
				// The lowest value the preferred-count curve can take must be at least 1, so a
				// group can never be created empty.
				double minPrefNumberOfMembers = d_groupCreationEditor.getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
				if(minPrefNumberOfMembers<1.0) {
					String msg = MIN_WARNING;
					JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			if(d_specifyProfiles.isSelected()) {
				// Adds up the lowest preferred count of every profile; for example, minima of 0
				// and 0.5 total 0.5 and fail, while 0.5 and 0.7 reach 1.2 and pass.
				double totalMin=0.0;
				for(OccProfile prof : d_profileConstraintsPanel.profMap.keySet()) {
					totalMin+=d_profileConstraintsPanel.profMap.get(prof).getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
					// Once the running total reaches 1 the requirement is met, so the remaining
					// profiles are not summed.
					if(totalMin>=1.0) break;
				}
				if(totalMin<1.0) {
					String msg = MIN_WARNING;
					JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		return super.validateData(showWarn, allowModify);
	}
	/**
	 * One row per occupant profile, taken from the model once at construction; profiles added to
	 * the model later do not appear until a new panel is built.
	 */
	private static class ProfileConstraintsPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		private Map<OccProfile,GroupCreationEditor> profMap;

		public ProfileConstraintsPanel() {
			MerlinData md = MerlinApp.getApp().getData();
			ArrayList<OccProfile> allProfiles = new ArrayList<>(md.profiles.flatten(OccProfile.class));
			// Sorting by name and filling a LinkedHashMap keep the rows, and the map built by
			// commit, in alphabetical order.
			allProfiles.sort((p1, p2) -> p1.getName().compareTo(p2.getName()));
			final int rowHeight = 30;
			JPanel panel = new JPanel();
			JScrollPane sp = new JScrollPane(panel);
			sp.setBorder(BorderFactory.createEmptyBorder());
			sp.getVerticalScrollBar().setUnitIncrement(6);
			setLayout(new BorderLayout());
			add(sp,BorderLayout.CENTER);

			GridBagHelper gb = new GridBagHelper(panel,false,12,3);
			gb.fill = GridBagHelper.Fill.HORIZONTAL;
			profMap = new LinkedHashMap<>();
			final int maxNameLength = 25;
			for(OccProfile prof : allProfiles) {
				// allowZero is true here, because a profile may contribute zero members to a
				// group.
				GroupCreationEditor groupCreationEditor = new GroupCreationEditor(getComm(),true);
				groupCreationEditor.setWrapEnabled(false);
				// Placeholder value (zero preferred count, smaller groups off, zero minimum) so
				// each button has text before init supplies real data.
				groupCreationEditor.setValue(new GroupCreationDataObj(new ConstantCurve(new UnitDouble(0.0,Unit.ONE)),false,new ConstantCurve(new UnitDouble(0.0,Unit.ONE))));
				profMap.put(prof, groupCreationEditor);
				String name = prof.getName();
				guiLabel lbl;
				// Long names are cut for layout; for example, a 30-character name shows its first
				// 25 characters plus "..." and keeps the full name as a tooltip.
				if(name.length()>maxNameLength) {
					name = name.substring(0, maxNameLength);
					name = name + "...";
					lbl = new guiLabel(name);
					lbl.setToolTipText(prof.getName());
				} else
					lbl = new guiLabel(name);
				gb.addRow(new Object[]{lbl,groupCreationEditor,new double[]{1.0,0.0},GridBagHelper.REMAINING,GridBagHelper.Anchor.LEFT});
			}
			gb.finalizeRows();
			// The scroll area's height grows 30 pixels per profile plus 10, capped at 100; for
			// example, 2 profiles give 70 and 5 profiles give 100 instead of 160.
			sp.setPreferredSize(new Dimension(100, Math.min(allProfiles.size() * rowHeight + 10, 100)));
		}

		/**
		 * Profiles absent from the stored map get a fresh GroupCreationDataObj built from the
		 * profile; map entries for profiles not shown here are ignored.
		 */
		public void init(Map<OccProfile, GroupCreationDataObj> map) {
			for(OccProfile prof : profMap.keySet()) {
				profMap.get(prof).setValue(map.getOrDefault(prof, new GroupCreationDataObj(prof)));
			}
		}
		/**
		 * Builds a new map in row order from each editor's current value, so it reflects the
		 * user's edits even when they have not been saved yet.
		 */
		public Map<OccProfile, GroupCreationDataObj> commit() {
			Map<OccProfile, GroupCreationDataObj> profileConstraints = new LinkedHashMap<>();
			for(OccProfile prof : profMap.keySet()) {
				GroupCreationEditor editor = profMap.get(prof);
				profileConstraints.put(prof, editor.getValue());
			}
			return profileConstraints;
		}

		/**
		 * Returns null for a profile without a row. Otherwise it returns the curve that bounds the
		 * group from below: the minimum count if smaller groups are allowed, else the preferred
		 * count.
		 */
		public ICurve getMinConstraints(OccProfile profile) {
			Map<OccProfile, GroupCreationDataObj> map = commit();
			if(!map.containsKey(profile)) return null;
			GroupCreationDataObj data = map.get(profile);
			return data.allowSmallerGroups?data.minNumberOfMembers:data.prefNumberOfMembers;
		}

	}

	/**
	 * A button showing the group creation data that opens a GroupCreationPanel dialog for editing it.
	 */
	public static class GroupCreationEditor extends HTMLBtn implements Modifiable, IValEditor<GroupCreationDataObj>, UnitUpdatableComponent {
		private static final long serialVersionUID = 1L;
		private final Comm d_comm;
		private GroupCreationDataObj d_groupCreationData;
		private boolean d_modified;
		private GroupCreationPanel d_pnl;

		public GroupCreationEditor(Comm comm, boolean allowZero) {
			super("");
			d_comm = comm;
			d_modified = false;
			// Each click builds a fresh dialog panel loaded with the current value. A result equal
			// to the current value is dropped; any other accepted result is stored, marked
			// modified and announced through d_comm.
			addActionListener(e -> {
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Group Creation"),
						9);
				d_pnl = new GroupCreationPanel(allowZero);
				d_pnl.load(d_groupCreationData);
				dlg.getDialogPane().add(d_pnl);
				if (dlg.doModal() == 1) {
					GroupCreationDataObj newData = d_pnl.save();
					if (Objects.equals(newData, d_groupCreationData)) return;
					// setValue clears the modified flag, so setModified(true) must come after it
					// for the edit to register.
					setValue(newData);
					setModified(true);
					// fire the change
					d_comm.touch(e);
				}
			});
			update();
		}

		@Override
		public boolean isLive() {
			return true;
		}

		@Override
		public String formatNonLiveValue() {
			return "";
		}

		@Override
		public <DomainT extends Mediator> GroupCreationDataObj commit(DomainT domain) {
			setModified(false);
			return getValue();
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(new Object[]{this, 1.0});
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public Class<GroupCreationDataObj> getType() {
			return GroupCreationDataObj.class;
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}

		@Override
		public void setValue(GroupCreationDataObj newType) {
			// An equal value is ignored, leaving text and flag untouched; otherwise the value is
			// stored and the button is marked unmodified, so callers recording a user edit must
			// set the flag afterwards.
			if (Objects.equals(newType, d_groupCreationData))
				return;

			d_groupCreationData = newType;
			update();
			setModified(false);
		}

		@Override
		public GroupCreationDataObj getValue() {
			return d_groupCreationData;
		}

		public void update() {
			// A null value shows the mixed-state text, written with HTML entities because the
			// button renders HTML.
			setText(d_groupCreationData != null ? format(d_groupCreationData) : Intl.intl("&lt;mixed&gt;"));
		}

		/**
		 * Only the preferred count is shown unless smaller groups are allowed, in which case the
		 * minimum count is appended as well.
		 */
		public static String format(GroupCreationDataObj groupType) {
			if (!groupType.allowSmallerGroups)
				return String.format(Intl.intl("Number of Members: %s"),
						guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers));
			else
				return String.format(Intl.intl("Number of Members: %s, Min: %s"),
						guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers),
						guiCurveUtil.format((IDistributedVal) groupType.minNumberOfMembers));
		}

		@Override
		public void update(Unit newUnit) {
			update();
		}

		@Override
		public Unit getDisplayUnit() {
			return Unit.ONE;
		}
	}

	/**
	 * Dialog contents for one group-creation value; allowZero decides whether zero itself is
	 * accepted as the lower bound for both count editors.
	 */
	public static class GroupCreationPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		private VerboseCurveEditor minNumberOfMembers;
		private VerboseCurveEditor prefNumberOfMembers;
		private guiCheckBox cbAllowSmaller;
		private guiLabel lMinNumberOfMembers;

		public GroupCreationPanel(boolean allowZero) {
			minNumberOfMembers = new VerboseCurveEditor(11, false,UnitDoubleVR.above(new UnitDouble(0.0,Unit.ONE), allowZero));
			prefNumberOfMembers = new VerboseCurveEditor(11, false,UnitDoubleVR.above(new UnitDouble(0.0,Unit.ONE), allowZero));
			cbAllowSmaller = new guiCheckBox(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS.getNameWithColon());
			lMinNumberOfMembers = new guiLabel(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS.getNameWithColon());
			// The minimum-count editor and its label are tied to the allow-smaller checkbox.
			LinkStatus.link2(cbAllowSmaller,new Component[]{minNumberOfMembers,lMinNumberOfMembers});
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS.getNameWithColon(), prefNumberOfMembers, 1.0, GridBagHelper.REMAINING});
			gb.addRow(new Object[]{cbAllowSmaller,1.0,GridBagHelper.REMAINING});
			gb.addIdentRow(new Object[]{lMinNumberOfMembers, minNumberOfMembers, 1.0, GridBagHelper.REMAINING});
		}

		public void load(GroupCreationDataObj groupCreationData) {
			boolean allowSmaller = groupCreationData.allowSmallerGroups;
			cbAllowSmaller.setSelected(allowSmaller);
			// A stored null minimum is shown as a zero constant, so the editor always has a curve
			// to display; the preferred count is used as given.
			ICurve min = groupCreationData.minNumberOfMembers!=null?
					groupCreationData.minNumberOfMembers:new ConstantCurve(new UnitDouble(0.0,Unit.ONE));
			minNumberOfMembers.setValue(min);
			prefNumberOfMembers.setValue(groupCreationData.prefNumberOfMembers);
		}

		/**
		 * The minimum is kept only while smaller groups are allowed and is null otherwise, so
		 * reopening that value shows the zero default from load.
		 */
		public GroupCreationDataObj save() {
			GroupCreationDataObj data = new GroupCreationDataObj((ICurve)prefNumberOfMembers.getValue(),cbAllowSmaller.isSelected(),
					cbAllowSmaller.isSelected()?(ICurve)minNumberOfMembers.getValue():null);
			return data;
		}
	}
}
