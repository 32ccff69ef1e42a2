/*
 * Builds the three editor panels used to edit occupant sources: flow rate and spawn locations;
 * profile, behavior and component; and group template, emit-at-max-velocity and initial
 * orientation. The constructor creates each widget, lays the widgets out with GridBagHelper, then
 * registers on each panel the property connections for its widgets. The connection classes defined
 * here load their control from the selected objects in initFromProp, and write the control's value
 * back through setPropRecursive in setProp when the control signals a change. Callers get the
 * finished panels from getPanels.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.DisabledCurve;
import merlin.data.value.IFunction1d;
import merlin.geom.Geometry;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MultiValEditor;
import thunderheadeng.gui.value.Point3dListEditor;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class OccSourcePanel {
	/**
	 * Each of the three panels owns the connections registered on it in the constructor, so a
	 * widget must be connected on the same panel it is laid out in.
	 */
	private SelectionEditorPanel.EditorPanel d_flowratePnl = new SelectionEditorPanel.EditorPanel();

	private SelectionEditorPanel.EditorPanel d_distPnl = new SelectionEditorPanel.EditorPanel();

	private SelectionEditorPanel.EditorPanel d_miscPnl = new SelectionEditorPanel.EditorPanel();

	private CompPanel d_componentPanel;

	/**
	 * Widgets are created first, then laid out, then connected; a connection's constructor hooks
	 * listeners onto its control, so the control must already exist.
	 */
	public OccSourcePanel(MerlinData md) {

		IValEditor<IFunction1d> flowRate = OccSourceObj.PROP_FLOW_RATE.newValueEditor(md, false).get();

		DistributionEditor<OccProfile> profilesDistEd = new DistributionEditor<OccProfile>(md,
				Intl.intl("Profile"),
				md.profiles,
				OccProfile.class, null);
		DistributionEditor<Behavior> behaviorsDistEd = new DistributionEditor<Behavior>(md,
				Intl.intl("Behavior"),
				md.behaviors,
				Behavior.class, null);

		// A Supplier is used so that each yes/no field gets its own combo box, since a Swing
		// component can have only one parent.
		Supplier<guiComboBox<Boolean>> newYesNoBox = ()-> guiUtil.newCombo(true, Intl.intl("Yes"), false, Intl.intl("No"));
		guiComboBox<Boolean> cbEnforceFlowRate = newYesNoBox.get();
		Dimension d = cbEnforceFlowRate.getPreferredSize();
		// Widens the enforce-flow-rate combo by 5 pixels over its computed preferred width and
		// keeps its height.
		cbEnforceFlowRate.setPreferredSize( new Dimension(d.width+5, d.height));

		WrappedComp<guiLabel> enforceFlowrateLbl =
				SelectionEditorPanel.lblOverride(d_flowratePnl,
												 OccSourceObj.PROP_ENFORCE_FLOWRATE);

		// The popup shows a one-line HTML summary built by the lambda below and opens a
		// Point3dListEditor, which takes the user's length unit and the geometry storage unit, for
		// full editing.
		PopupValEditor<List<Point3d>> spawnLocs =
				new PopupValEditor<>(md, PopupValEditor.Mode.HTML, List.class,
									 Intl.intl("Occupant Locations"),
									 ()->new Point3dListEditor(md.getUnitSystem().getLength(),
															   Geometry.LENGTH_UNIT,
															   Intl.intl("NOTE: If a row is empty, the occupant location will be generated randomly within the occupant source region. Similarly, if there are more occupants generated than rows in the table, the additional occupants will be given random locations. The Flow Rate determines the number of occupants.")),
									 list->{
										 // A null list is read as a selection whose objects hold
										 // different lists; the angle brackets are written as HTML
										 // entities because the summary is rendered in HTML mode.
										 if(list==null) return Intl.intl("&lt;mixed&gt;");
										 else if(list.isEmpty()) return Intl.intl("&lt;random&gt;");
										 else {
											 // Only the first point is shown; for a two-point list
											 // the result is the first point's converted
											 // coordinates, such as "(1.0, 2.0, 3.0) m", followed
											 // by "...".
											 Point3d first = list.get(0);
											 String result = "";
											 // A null first row means that occupant gets a random
											 // location, matching an empty list.
											 if(first==null) result = Intl.intl("&lt;random&gt;");
											 else {
												 Unit lunit = md.getUnitSystem().getLength();
												 // Points are stored in Geometry.LENGTH_UNIT and
												 // converted to the current unit system's length unit
												 // only for display.
												 DoubleUnaryOperator convert = (v)-> UnitDouble.convert( v, Geometry.LENGTH_UNIT, lunit);
												 result = String.format( "(%.1f, %.1f, %.1f) %s", convert.applyAsDouble(first.x),
																		 convert.applyAsDouble(first.y),
																		 convert.applyAsDouble(first.z),
																		 lunit
													);
											 }
											 if(list.size()>1) result+="...";
											 return result;
										 }
									 },
									 events -> events.getEvents( MerlinData.class).containsChange( MerlinData.UNITSYSTEM_CHANGED)
				);

		// When the box is unchecked, occupants take their orientation from their own properties or
		// profile rather than from this source.
		WrappedComp<guiMultiStateCheckBox> overrideInitOrient
				= SelectionEditorPanel.checkBoxOverride(Intl.intl("Initial Orient:"),
														"<html>" + Intl.intl("The initial orientation of generated occupants (orientation is defined by the angle<br>"
																			+ "going counter-clockwise from the +X axis).<br>"
																			+ "If this box is unchecked, the initial orientation is determined by the occupants'<br>"
																			+ "properties or their profile."),
														OccSourceObj.PROP_INIT_ORIENT);
		// The type filter admits any ICurve subtype except DisabledCurve.
		CompactDistributedValPnl initOrient =
				new CompactDistributedValPnl( Intl.intl("Initial Orientation"), 7, UnitDoubleVR.UNBOUNDED,
						(t)->ICurve.class.isAssignableFrom(t) && !t.equals( DisabledCurve.class) // can't use any curve
						);
		guiUtil.link(overrideInitOrient.comp, initOrient);

		d_componentPanel = new CompPanel( md);

		// Unlike the profile and behavior editors, this one is also given a function that returns
		// a set holding the data's NO_GROUP_TYPE.
		DistributionEditor<OccGroupTypeObj> groupTemplateDistEd
				= new DistributionEditor<OccGroupTypeObj>(md,
														  Intl.intl("Movement Group Template"),
														  md.occGroupTypes,
														  OccGroupTypeObj.class, null,
														  data-> Set.of( data.occGroupTypes.NO_GROUP_TYPE));

		guiComboBox<Boolean> emitMaxVel = newYesNoBox.get();

		GridBagHelper gb = new GridBagHelper( d_flowratePnl);
		gb.rowSpace = 1;
		gb.addRow( SelectionEditorPanel.lblOverride( d_flowratePnl, OccSourceObj.PROP_FLOW_RATE),
				   flowRate);
		gb.addRow( enforceFlowrateLbl, cbEnforceFlowRate);
		// Spawn locations add their own widgets to the helper rather than using addRow, so the row
		// is closed explicitly with nextRow.
		gb.add( SelectionEditorPanel.lblOverride( d_flowratePnl, OccSourceObj.PROP_SPAWN_LOCS));
		spawnLocs.add( gb);
		gb.nextRow();
		gb = new GridBagHelper( d_distPnl);
		gb.rowSpace = 1;
		gb.addRow( SelectionEditorPanel.lblOverride( d_distPnl, OccSourceObj.PROP_PROFILE_DIST), profilesDistEd);
		gb.addRow( SelectionEditorPanel.lblOverride( d_distPnl, OccSourceObj.PROP_BEHAVIOR_DIST), behaviorsDistEd);
		gb.addRow( SelectionEditorPanel.lblOverride( d_distPnl, OccSourceObj.PROP_COMPONENT), d_componentPanel);

		gb = new GridBagHelper( d_miscPnl);
		gb.rowSpace = 1;
		gb.addRow( SelectionEditorPanel.lblOverride( d_miscPnl, OccSourceObj.PROP_GROUP_TEMPLATE_DIST),groupTemplateDistEd);
		gb.addRow( SelectionEditorPanel.lblOverride( d_miscPnl, OccSourceObj.PROP_EMIT_AT_MAX_VEL), emitMaxVel);
		gb.addRow( overrideInitOrient, initOrient);

		// The editor's component is cast through Object to MultiValEditor; this fails with
		// ClassCastException at runtime if the flow-rate editor is built on another component
		// type.
		d_flowratePnl.addConnection( new OccSourceFlowrateConn((MultiValEditor<IFunction1d>) (Object) flowRate.getComponent()));
		d_flowratePnl.addConnection( new BoolUrnConn( new CompElementActions.DefProp<>( OccSourceObj.PROP_ENFORCE_FLOWRATE), cbEnforceFlowRate, Intl.intl("Set Enforce Flow Rate")));
		// Raw types are used here because spawnLocs is declared as a PopupValEditor of a list, not
		// as an IValEditor of the property's type.
		d_flowratePnl.addConnection(
				new SelectionEditorPanel.ValEditorConn<>(
						new CompElementActions.DefProp( OccSourceObj.PROP_SPAWN_LOCS),
						(IValEditor)spawnLocs
				)
		);

		d_distPnl.addConnection( new SelectionEditorPanel.DistributionConn<OccProfile>( new CompElementActions.DefProp<>( OccSourceObj.PROP_PROFILE_DIST), profilesDistEd, Intl.intl("Set Occupant Source Profile Distribution")));
		d_distPnl.addConnection( new SelectionEditorPanel.DistributionConn<Behavior>( new CompElementActions.DefProp<>( OccSourceObj.PROP_BEHAVIOR_DIST), behaviorsDistEd, Intl.intl("Set Occupant Source Behavior Distribution")));
		d_distPnl.addConnection( new OccSourceCompConn( new CompElementActions.DefProp<>( OccSourceObj.PROP_COMPONENT), d_componentPanel));

		d_miscPnl.addConnection( new SelectionEditorPanel.DistributionConn<OccGroupTypeObj>( new CompElementActions.DefProp<>( OccSourceObj.PROP_GROUP_TEMPLATE_DIST), groupTemplateDistEd, Intl.intl("Set Occupant Source Movement Group Template Distribution")));
		d_miscPnl.addConnection( new BoolUrnConn( new CompElementActions.DefProp<>( OccSourceObj.PROP_EMIT_AT_MAX_VEL), emitMaxVel, Intl.intl("Set Emit at Max. Velocity")));
		// Initial orientation is a profile property, so it needs two connections, one for the
		// override checkbox and one for the curve, which the helper below builds.
		addProfilePropConnections( d_miscPnl, OccProfile.PROP_INIT_ORIENT, overrideInitOrient.comp,
								   curveProp->new SelectionEditorPanel.CurveConn<ICurve>(
										   ICurve.class, curveProp, initOrient));
	}


	/**
	 * Wraps the profile property as an agent property whose value pairs a local flag with a value,
	 * then registers two mapped connections on that same property. The checkbox reads isLocal and,
	 * when toggled, rewrites only the flag. The value connection reads the value and always writes
	 * it as local. For example, a stored (false, 90) shows the box unchecked; entering 45 stores
	 * (true, 45), so editing the value also turns the override on.
	 */
	private static <EdT,OccT, ProfT> void addProfilePropConnections(
			SelectionEditorPanel.EditorPanel editor,
			IProfileProp<OccT, ProfT> prop,
			guiMultiStateCheckBox cb,
			Function<CompElementActions.IObjectProp<IMerlinObj,ProfT>,
					 SelectionEditorPanel.IPropConnection> newValConn ) {
		EgressAgent.AgentProfProp<OccT,ProfT,IProfileProp<OccT,ProfT>> agentProp
				=EgressAgent.asAgentProfProp( prop);
		editor.addConnection(
				new SelectionEditorPanel.BoolPropConnection(
						new CompElementActions.MappedProp<>(
								new CompElementActions.DefProp<>( agentProp, true),
								(obj, aval)-> aval.isLocal(),
								(obj, local)->{
									// The object's current agent value is read so that toggling
									// the checkbox keeps the stored value and changes only the
									// flag.
									EgressAgent.AgentValue<ProfT> existingVal = obj.get( agentProp);
									return new EgressAgent.AgentValue<>( local, existingVal.value());
								}),
						cb));
		BiFunction<IMerlinObj, EgressAgent.AgentValue<ProfT>, ProfT> getVal =
				(obj, aval)->aval.value();
		editor.addConnection(
				newValConn.apply(
						new CompElementActions.MappedProp<>(
								new CompElementActions.DefProp<>( agentProp, true),
								//TODO Better get default value
								getVal,
								(obj, baseVal)->{
									// Any value entered through the editor is stored as local,
									// which checks the override box on the next load.
									return new EgressAgent.AgentValue<>( true, baseVal);
								})));
	}


	/**
	 * Returns the panels in a fixed order: flow rate, distributions, then miscellaneous;
	 * Arrays.asList gives a fixed-size list.
	 */
	public List<SelectionEditorPanel.EditorPanel> getPanels()
	{ return Arrays.asList( d_flowratePnl, d_distPnl, d_miscPnl);}

	/**
	 * Panel holding a single chooser of egress components, limited to those
	 * OccSourceObj.occsAllowedFilter accepts.
	 */
	private static class
					CompPanel
					extends guiPanel
	{
		private static final long serialVersionUID = -5264040439448268249L;

		private final DiscreteChooser<IEgressComp> componentChooser;
		public CompPanel(MerlinData md) {

			Predicate<IEgressComp> filter  = OccSourceObj.occsAllowedFilter();
			componentChooser = new DiscreteChooser<>(md, Intl.intl("Select Component"), IEgressComp.class, filter);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(componentChooser);
		}

		public IEgressComp getValue() { return componentChooser.getObj(); }

		public void setValue(PropValue<IEgressComp> property) { componentChooser.setObj(property); }
	}
	/**
	 * Connects the component property to a CompPanel; a commit on the chooser, rather than each
	 * selection change, triggers a write.
	 */
	private static class OccSourceCompConn extends SelectionEditorPanel.ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, IEgressComp>, CompPanel> {
		public OccSourceCompConn(CompElementActions.IObjectProp<IMerlinObj, IEgressComp> prop, CompPanel control) {

			super(prop, control);
			Runnable action = ()->onControlChanged();
			control.componentChooser.addCommitAction(action);
		}

		@Override public void setProp(CompElementActions.IObjectProp<IMerlinObj, IEgressComp> prop, Collection<? extends IMerlinObj> objs, CompPanel comp) {

			IEgressComp val = comp.getValue();
		 	SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occupant Source Component"), prop, objs, val);
		}

		/**
		 * Loads the shared component value and disables the panel if any selected object is a
		 * region-type occupant source. An empty selection, or one with no occupant sources, leaves
		 * the panel enabled.
		 */
		@Override public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IEgressComp> prop, Collection<? extends IMerlinObj> objs, CompPanel comp) {

			PropValue<IEgressComp> property = prop.get(MerlinApp.getApp().getData(), objs);
			boolean enable = true;
			for( IMerlinObj obj : objs) {
				if( obj instanceof OccSourceObj && ((OccSourceObj)obj).getType().equals( OccSourceObj.OccSourceType.REGION)) {
					enable = false;
					break;
				}
			}
			comp.setValue(property);
			comp.setEnabled(enable);
			// The modified flag is cleared after loading so that filling the control is not taken
			// as a user edit.
			comp.setModified(false);
		}
	}

	/**
	 * Connects the flow-rate property to its multi-value editor and writes on every value-listener
	 * event.
	 */
	private static class
						OccSourceFlowrateConn
						extends SelectionEditorPanel.ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, IFunction1d>, MultiValEditor<IFunction1d>>
	{
		public OccSourceFlowrateConn(final MultiValEditor<IFunction1d> comp)
		{
			super(new CompElementActions.DefProp<>(OccSourceObj.PROP_FLOW_RATE), comp);
			comp.addValueListener(e->onControlChanged());
		}

		@Override
		public void setProp(final CompElementActions.IObjectProp<IMerlinObj, IFunction1d> prop,
							final Collection<? extends IMerlinObj> objs, final MultiValEditor<IFunction1d> comp)
		{
			IFunction1d sourceFlowrate = comp.getValue();
			// A null value leaves all selected objects unchanged instead of writing null to each
			// of them.
			if (sourceFlowrate == null) return; // can't make any changes if the specifics are missing

			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occ Source Flowrate"), prop, objs, sourceFlowrate);
		}

		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IFunction1d> prop, Collection<? extends IMerlinObj> objs, MultiValEditor<IFunction1d> comp) {
			PropValue<IFunction1d> val = prop.get(MerlinApp.getApp().getData(), objs);
			// A value that is absent, or differs across the selection, clears the editor to null.
			comp.setValue(val.orElse(null));
			comp.setModified(false);
		}
	}

	/**
	 * Edits a Boolean property that is stored as an urn, shown in a yes/no combo box; undoStr
	 * labels the undo step.
	 */
	private static class BoolUrnConn extends SelectionEditorPanel.ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, IUrn<Boolean>>, guiComboBox<Boolean>> {
		private final String undoStr;

		public BoolUrnConn(final CompElementActions.IObjectProp<IMerlinObj, IUrn<Boolean>> prop, guiComboBox<Boolean> control, String undoStr) {
			super(prop, control);
			this.undoStr = undoStr;

			control.addActionListener(e->onControlChanged());
		}

		@Override
		public void setProp(final CompElementActions.IObjectProp<IMerlinObj, IUrn<Boolean>> prop, final Collection<? extends IMerlinObj> objs, guiComboBox<Boolean> comp) {
			Boolean val = (Boolean) comp.getSelectedItem();
			// The choice is wrapped in a one-element urn, so every draw from it returns that
			// value.
			IUrn<Boolean> urn = new Urn(new Boolean[]{val});
			SelectionEditorPanel.setPropRecursive(undoStr, prop, objs, urn);
		}

		@Override
		public void initFromProp( final CompElementActions.IObjectProp<IMerlinObj, IUrn<Boolean>> prop, final Collection<? extends IMerlinObj> objs, guiComboBox<Boolean> comp) {
			PropValue<IUrn<Boolean>> val = prop.get(MerlinApp.getApp().getData(), objs);
			// An empty or null property value clears the combo selection.
			if( val.isEmptyOrNull()) comp.setSelectedItem( null);
			else {
				// One value is drawn with a fresh Random; for the one-element urns this connection
				// writes, that is always the stored choice, while an urn with several entries may
				// show a different entry on each load.
				Boolean value = val.get().getValue( new Random());
				comp.setSelectedItem(value);
			}
			// Clearing the modified flag keeps the load itself from being treated as an edit.
			comp.setModified(false);
		}
	}
}
