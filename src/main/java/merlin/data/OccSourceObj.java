/*
 * Defines a configurable source of occupants that is either an axis-aligned box region or a link
 * to an egress component, a door or an occupiable room. All current state lives in one
 * PropertySet, d_values. The static property definitions registered in PROP_TYPES read and write
 * that set, add events and dependencies, and drive the editors. readObject moves fields from older
 * serialized forms into the property set. The geometry methods branch on PROP_TYPE. The flow-rate
 * property offers a dialog that builds a pulsed RandomizedImpulseFunction1d from a delay, on/off
 * durations and a cycle count.
 */
package merlin.data;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgent.AgentProfProp;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ProfileProps.DistProp;
import merlin.data.egress.agents.ProfileProps.Group;
import merlin.data.egress.agents.ProfileProps.UnaryProp;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp.PredefFunction;
import merlin.data.property.Function1dProp.Var;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.AutoCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.gui.ObjSources;
import merlin.gui.value.Function1dEditorFactory;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * Every value is read and written through get/set with a property definition from PROP_TYPES,
 * never through direct fields, except for the legacy fields that readObject migrates.
 */
public class OccSourceObj extends NamedMerlinObj implements Cloneable, IMerlinGeomSrc, IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1L;
	
	
	/**
	 * Lists every property this class stores, on top of NamedMerlinObj.PROPS. The serializedOnly
	 * hooks serialize d_values and replace it with a fresh empty PropertySet. The later static
	 * fields register themselves here, so this field must stay declared before them, or their
	 * initializers would see null.
	 */
	public static final PropertyDefs<OccSourceObj> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(OccSourceObj.class, 
		PropertyDefs.<OccSourceObj,PropertySet>serializedOnly(
			o -> o.d_values, 
			o -> o.d_values = new PropertySet()
		), 
		NamedMerlinObj.PROPS
	);
	
	
	
	/**
	 * Persons per second, built as the dimensionless unit relabelled "pers" and divided by
	 * seconds; used for the flow-rate default and the dialog's rate field.
	 */
	public static final Unit FLOWRATE_UNIT = Unit.ONE.alternate("pers").divide(SI.SECOND);
	
	
	
	/**
	 * Defaults to a constant 1 pers/s; newFlowrateProp adds the step-function preset and registers
	 * the property in PROP_TYPES.
	 */
	public static final Function1dProp PROP_FLOW_RATE = newFlowrateProp(
		"OccSource.Flowrate",
		Intl.intl("Flow Rate"),
		Intl.intl("Modifies flow rate as a function of time."),
		new ConstFunction1d(new UnitDouble(1.0, FLOWRATE_UNIT))
	);
	/**
	 * Weighted urn of profiles. The dependency link is weak, and the comparison editor offers the
	 * profiles listed by ObjSources. getAllProfiles and getMaxWidth read it.
	 */
	public static final DisplayProp<IUrn<OccProfile>> PROP_PROFILE_DIST = DisplayProps.<IUrn<OccProfile>>build(
			"OccSource.PROFILE_DIST",
			theUtil.<IUrn<OccProfile>>makeGeneric(IUrn.class),
			new Urn<OccProfile>(), 
			Intl.intl("Profile"),
			""
		).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(
			profiles -> profiles.format2(OccProfile::getName)
		).attrStoreAsPlainOldData(PROP_TYPES).attrDependency(prop -> Dependencies.newDependencyInUrn(prop, DLink.WEAK, OccProfile.class, Predicates.alwaysTrue())).attrComparisonEditor(
			PropComparisons.factory().objUrn(md -> ObjSources.getProfiles(md, null, false))
		).attrFinish();
	/**
	 * Weighted urn of behaviors, built the same way as the profile distribution; getAllBehaviors
	 * reads it.
	 */
	public static final DisplayProp<IUrn<Behavior>> PROP_BEHAVIOR_DIST = DisplayProps.<IUrn<Behavior>>build(
			"OccSource.BEHAVIOR_DIST",
			theUtil.<IUrn<Behavior>>makeGeneric(IUrn.class),
			new Urn<Behavior>(), 
			Intl.intl("Behavior"),
			""
		).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(
			behaviors -> behaviors.format2(NamedMerlinObj::getName)
		).attrStoreAsPlainOldData(PROP_TYPES).attrDependency(prop -> Dependencies.newDependencyInUrn(prop, DLink.WEAK, Behavior.class, Predicates.alwaysTrue())).attrComparisonEditor(
			PropComparisons.factory().objUrn(md -> ObjSources.getBehaviors(md, null, false))
		).attrFinish();
	/**
	 * Weighted urn of movement-group templates. Unlike the two urns above, the editor's source
	 * call passes true. isGrouped compares the entries against the model's no-group type.
	 */
	public static final DisplayProp<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST = DisplayProps.<IUrn<OccGroupTypeObj>>build(
			"OccSource.GROUP_TEMPLATE_DIST",
			theUtil.<IUrn<OccGroupTypeObj>>makeGeneric(IUrn.class),
			new Urn<OccGroupTypeObj>(), 
			Intl.intl("Movement Group Template"),
			""
		).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(
			groups -> groups.format2(NamedMerlinObj::getName)
		).attrStoreAsPlainOldData(PROP_TYPES).attrDependency(prop -> Dependencies.newDependencyInUrn(prop, DLink.WEAK, OccGroupTypeObj.class, Predicates.alwaysTrue())).attrComparisonEditor(
			PropComparisons.factory().objUrn(md -> ObjSources.getGroupTypes(md, null, true))
		).attrFinish();
	/**
	 * Stored as an urn of booleans and defaults to an urn holding false; it is shown as yes/no.
	 */
	public static final UnaryProp<IUrn<Boolean>> PROP_ENFORCE_FLOWRATE = ProfileProps.buildUnaryProp(
			Group.NONE, 
			"OccSource.ENFORCE_FLOWRATE", 
			OccProfile.urnType(Boolean.class), 
			new Urn<>(false), 
			Intl.intl("Enforce Flow Rate"), 
			Intl.intl("If enabled, occupants will be created even if there is not enough free space.")
		).attrFormatValue(
			DisplayProps.formatUrnYesNo()
		).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish()
	;
	/**
	 * Defaults to the immutable Collections.emptyList(), so a caller must replace the list rather
	 * than add to the default.
	 */
	public static final UnaryProp<List<Point3d>> PROP_SPAWN_LOCS = ProfileProps.<List<Point3d>>buildUnaryProp(
			Group.NONE, 
			"OccSource.SPAWN_LOCS", 
			theUtil.<List<Point3d>>makeGeneric(List.class),
			Collections.emptyList(), 
			Intl.intl("Occupant Locations"),
			Intl.intl("The locations of occupants generated by the source.")
		).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValueWithToString()
		.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	/**
	 * Defaults to an urn holding true. readObject sets false for files written before VER_0154.
	 */
	public static final UnaryProp<IUrn<Boolean>> PROP_EMIT_AT_MAX_VEL = ProfileProps.<IUrn<Boolean>>buildUnaryProp(
			ProfileProps.Group.NONE,
			"OccSource.EMIT_AT_MAX_VEL", 
			OccProfile.urnType(Boolean.class), 
			new Urn<>(true), 
			Intl.intl("Emit at Max. Velocity"), 
			"<html>" + Intl.intl(
					""
					+ "Whether occupants should be travelling at their maximum speed in the direction<br>"
					+ "of their initial orientation when added to the simulation."
			)
		).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(
			DisplayProps.formatUrnYesNo()
		).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	/**
	 * A null default means no component. Holds a strong dependency on a component that passes
	 * occsAllowedFilter. Setting it fires SELECTION_CHANGED, and an undo restores all properties.
	 */
	public static final UnaryProp<IEgressComp> PROP_COMPONENT = ProfileProps.buildUnaryProp(
			Group.NONE, 
			"OccSource.COMPONENT",
			IEgressComp.class, 
			null, 
			Intl.intl("Component"), 
			""
		).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrUndoPropRestoreAll()
		.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, IEgressComp.class, occsAllowedFilter()))
		.attrSetter(
			(UnaryProp<IEgressComp> p, OccSourceObj o, IEgressComp t) -> {
				// Checks only the kind of component; the occupants-allowed and elevator exclusions
				// of occsAllowedFilter are not asserted here.
				assert t == null || t instanceof IEgressOccupiable || t instanceof EgressDoor;
				o.setToPropertySet(p, t);
			},
			null
		).attrFireEvents((prop, obj) -> obj.changedEvt(prop, MerlinData.SELECTION_CHANGED)).attrFinish();
	
	/**
	 * Changing it fires a general event. It also feeds the computed PROP_VISIBILITY.
	 */
	public static final DisplayProp<Boolean> PROP_ENABLED = OccSourceObj.PROP_TYPES.<Boolean>storeAsPlainOldData(MerlinData.ENABLED).attrUndoPropRestoreAll().attrFireEvents(
			(MerlinProp.PrivateProp<Boolean> p, OccSourceObj o) -> o.changedEvt(p, EventChannel.EVT_GENERAL))
		.attrFinish();
	public static final DisplayProp<Set<Tag>> PROP_TAGS = TagsUtil.<OccSourceObj>buildTagsProp(OccSourceObj.PROP_TYPES).attrFinish();
	
	
	/**
	 * Holds the user's own visibility choice; PROP_VISIBILITY is the public view of it.
	 */
	static final TypedProp<Boolean> PROP_STORED_VISIBILITY = TypedProps.build(
		"OccSourceObj.PROP_STORED_VISIBILITY", 
		true
	).attrAddMarkers(MerlinData.VISIBILITY_MARKER).attrStoreAsPlainOldData(
		PROP_TYPES
	).attrSurrogateEquals(null).attrFinish();

	/**
	 * The getter returns stored && enabled, and the setter writes only the stored flag. For
	 * example, stored true with enabled false reads as invisible, and enabling the source again
	 * shows it without touching the stored flag.
	 */
	public static final DisplayProp<Boolean> PROP_VISIBILITY = OccSourceObj.PROP_TYPES.<Boolean>storeAsWrapper(
		MerlinData.VISIBILITY
	).<MerlinProp.PrivateProp<Boolean>>attrSetter(
		(o, b) -> o.set(PROP_STORED_VISIBILITY, b), 
		null
	).<MerlinProp.PrivateProp<Boolean>>attrGetter(
		o -> o.get(PROP_STORED_VISIBILITY) && o.get(PROP_ENABLED), 
		Stream.of(PROP_STORED_VISIBILITY, PROP_ENABLED)
	).attrUndoPropRestore(
			false, PROP_STORED_VISIBILITY
	).attrFinish();

	
	/**
	 * Selects which branch the geometry methods take. The constructors fix it, and readObject
	 * restores it for legacy data.
	 */
	static final TypedProp<OccSourceType> PROP_TYPE = TypedProps.build(
		"OccSourceObj.PROP_TYPE", OccSourceType.class, OccSourceType.REGION
	).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	/**
	 * Used only when the type is REGION; a component source keeps the default empty box.
	 */
	static final TypedProp<AABox> PROP_GEOM = TypedProps.build(
		"OccSourceObj.PROP_GEOM", AABox.class, new AABox()
	).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	
	/**
	 * Random seed. init gives each new source a fresh one, and readObject sets files before
	 * VER_0155 from the stream helper.
	 */
	public static final TypedProp<Long> PROP_SEED = OccSourceObj.PROP_TYPES.<Long>storeAsPlainOldData(MerlinData.SEED).attrFinish();
	
	
	/**
	 * Wraps the profile's initial-orientation property so a source can either inherit the profile
	 * value or override it. Access goes through getProfValue and setProfValue rather than a plain
	 * stored value.
	 */
	public static final AgentProfProp<UnitDouble, ICurve, DistProp<UnitDouble, ICurve>> PROP_INIT_ORIENT = 
		OccSourceObj.PROP_TYPES.<UnitDouble, ICurve, DistProp<UnitDouble, ICurve>>storeAsPlainOldData(
			EgressAgent.asAgentProfProp(OccProfile.PROP_INIT_ORIENT)
		).<AgentProfProp<UnitDouble, ICurve, DistProp<UnitDouble, ICurve>>>attrGetter(
			(p, o) -> o.getProfValue(p), 
			Stream.empty()
		).attrSetter((p, o, v) -> o.setProfValue(p, v), null).attrFinish();

	/**
	 * Sole live store for this object's values. It is replaced wholesale by init, by the
	 * serialization hook and by legacy migration in readObject.
	 */
	private PropertySet d_values;
	
	// legacy fields, converted into d_values when read from older files
	@Deprecated
	private boolean d_visible = true;
	@Deprecated
	private boolean d_enabled = true;
	@Deprecated
	private OccSourceType type;
	@Deprecated
	private AABox d_box;
	@Deprecated
	private Map<Object, Object> d_data;
	
	
	
	/**
	 * Stores an override under the profile's base property key. A non-local value clears the
	 * override, and fires an event only if one existed. A local value is written, with an event,
	 * only when no value exists or Objects.equals reports a change, so repeating the same value is
	 * silent.
	 */
	private <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> void setProfValue(
		AgentProfProp<OccT, ProfT, PropT> aprop, 
		AgentValue<ProfT> aval
	) {
		boolean modified;
		if(!aval.isLocal()) {
			if(d_values.isDefined(aprop.baseProp.asProp()) == false) return;
			
			d_values.remove(aprop.baseProp.asProp());
			changedEvt(aprop);
			return;
			
		} else {
			modified = (
				!d_values.isDefined(aprop.baseProp.asProp()) || 
				!Objects.equals(d_values.get(aprop.baseProp.asProp()), aval.value())
			);
			if(modified) {
				d_values.set(aprop.baseProp.asProp(), aval.value());
				changedEvt(aprop);
			}
		}
	}
	
	
	
	/**
	 * A defined key means the value is an override, marked local. Otherwise the base property's
	 * default is returned, marked not local, so callers can tell the two apart.
	 */
	private <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> 
	AgentValue<ProfT> getProfValue(AgentProfProp<OccT, ProfT, PropT> aprop) {
		boolean local = d_values.isDefined(aprop.baseProp.asProp());
		ProfT val = (ProfT) (local ? d_values.get(aprop.baseProp.asProp()) : aprop.baseProp.asProp().defVal);
		return new AgentValue<>(
			local, 
			val
		);
	}

	//------------------------------------------------
    
    public static final Predicate<IEgressComp> occsAllowedFilter() {
    	// Accepts every door. It accepts occupiable components only when occupants are allowed and
    	// the component is not an ElevatorRoom.
    	return r -> (
    		r instanceof EgressDoor
    		||
    		(r instanceof IEgressOccupiable && ((IEgressOccupiable) r).getOccupantsAllowed() && !(r instanceof ElevatorRoom))
    	);
    }
    
    //------------------------------------------------

    public OccSourceObj(String name, AABox box) {
    	// init must run first because it replaces d_values; values set before it would be
    	// discarded. The box stored is a new AABox built from the argument, not the caller's
    	// instance.
    	super(name);
    	init();
    	set(PROP_GEOM, new AABox(box));
    	set(PROP_TYPE, OccSourceType.REGION);
    }
    
    /**
     * Leaves PROP_GEOM at its default, since component sources take their geometry from the
     * component.
     */
    public OccSourceObj(String name, IEgressComp component) {
    	super(name);
    	init();
    	set(PROP_TYPE, OccSourceType.EGRESS_COMPONENT);
    	set(PROP_COMPONENT, component);
    }
    
    /**
     * Constructors and field initializers do not run on deserialization, so the legacy defaults
     * are assigned explicitly before defaultReadObject fills in whatever the stream holds.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	d_enabled = true;
    	type = OccSourceType.REGION;
    	in.defaultReadObject();
    	// A non-null d_data marks the oldest format. Its map seeds d_values, each legacy field is
    	// copied into its property, and the field is then cleared so it is not migrated again.
    	if(d_data != null) {
    		// move the legacy fields into the property set
    		d_values = new PropertySet(d_data);
    		d_data = null;
    		set(PROP_TYPE, type);
    		type = null;
    		set(PROP_GEOM, d_box);
    		d_box = null;
    		set(PROP_STORED_VISIBILITY, d_visible);
    		d_visible = false;
    		set(PROP_ENABLED, d_enabled);
    		d_enabled = false;
    	}
    	// Version checks run after migration, so they also apply to data that d_data has just
    	// filled.
    	if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0154)) {
    		set(PROP_EMIT_AT_MAX_VEL, new Urn<>(false));
    	}
    	if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0155)) {
    		set(PROP_SEED, MerlinOIS.nextPre155OccSourceSeed(in));
    	}
    }

    /**
     * Discards every existing value. It then sets a new seed and a local AutoCurve in radians, so
     * a new source overrides the profile's initial orientation by default. Calling it on a live
     * object resets it.
     */
    public void init() {
    	d_values = new PropertySet();
    	
    	set(PROP_SEED, MerlinUtil.newSeed());
    	set(PROP_INIT_ORIENT, new AgentValue<ICurve>(true, new AutoCurve(SI.RADIAN)));
    }
    
    /**
     * A profile property counts as supported when its agent-profile wrapper is registered in
     * PROP_TYPES, as PROP_INIT_ORIENT is.
     */
    public static <OccT, ProfT> boolean isOccProfilePropSupported(IProfileProp<OccT, ProfT> prop) {
    	return PROP_TYPES.contains(EgressAgent.asAgentProfProp(prop));
    }
    
    
    
    public long getSeed() {
    	return get(PROP_SEED).longValue();
    }

	@Override
	public OccSourceObj clone() {
		return (OccSourceObj) super.clone();
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	/**
	 * Unsupported properties report false instead of failing; otherwise the local flag from
	 * getProfValue decides.
	 */
	public <OccT, ProfT> boolean isOccProfilePropOverridden(IProfileProp<OccT, ProfT> prop) {
		if(!isOccProfilePropSupported(prop)) return false;
		AgentValue<ProfT> val = get(EgressAgent.asAgentProfProp(prop));
		return val.isLocal();
	}
	
	/**
	 * Callers must check isOccProfilePropOverridden first. With assertions off, a non-overridden
	 * property returns the base property's default.
	 */
	public <OccT, ProfT> ProfT getProfileValue(IProfileProp<OccT, ProfT> prop) {
		assert(isOccProfilePropOverridden(prop));
		return get(EgressAgent.asAgentProfProp(prop)).value();
	}
	
	public boolean isEnabled() {
		return get(PROP_ENABLED).booleanValue();
	}
	
	public void setEnabled(boolean b) {
		set(PROP_ENABLED, b);
	}
	
	/**
	 * Goes through PROP_VISIBILITY, so only the stored flag changes; enabling is separate.
	 */
	@Override
	public final void setVisible(boolean b) {
		set(PROP_VISIBILITY, b);
	}

	@Override
	public final boolean isVisible() {
		return get(PROP_VISIBILITY);
	}
	
	/**
	 * Pairs a geometry model with a flag that says whether it is a solid.
	 */
	public static record ModelRep(Model rep, boolean isSolid) {}
	
	/**
	 * No component means a region built from getBounds, and a null box result gives null. A room
	 * yields its model and a door yields its door geometry, both flagged as not solid. Any other
	 * component gives null.
	 */
	public ModelRep getModel() {
		//get area
		if(getComponent() == null) {
			NmtSolidUtil.BoxResult result = NmtSolidUtil.fromBox(getBounds());
			return result == null ? null : new ModelRep(result.rep(), result.solid());
		} else if(getComponent() != null && getComponent() instanceof EgressRoom) {
			return new ModelRep(((EgressRoom)getComponent()).getModel(), false);
		} else if(getComponent() instanceof EgressDoor) {
			return new ModelRep(((EgressDoor)getComponent()).getDoorGeom().asModel(), false);
		} else return null;
	}

	/**
	 * Only region sources draw here. Twelve black stippled edge styles and six translucent green
	 * faces (alpha 120) are added, and the geometry is twelve edge segments followed by the box.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		switch(get(PROP_TYPE)) {
			case REGION: {
				PropsBuilder gprops = new PropsBuilder();

				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
				final Color translucentGreen = new Color(0, 255, 0, 120);
				gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
				gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
				gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
				gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
				gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
				gprops.add(new IPrimProps.Face(translucentGreen, null, 0));

				AABoxGeom geom = getRegionAreaGeom();
				
				Point3d min = geom.min, max = geom.max;
				// Corners p1 to p4 walk the bottom face at min z and p5 to p8 walk the top face at
				// max z. p1 and p7 are the box's own min and max points.
				Point3d p1 = geom.min, p2 = new Point3d(max.x, min.y, min.z), 
					p3 = new Point3d(max.x, max.y, min.z), p4 = new Point3d(min.x, max.y, min.z),
					p5 = new Point3d(min.x, min.y, max.z), p6 = new Point3d(max.x, min.y, max.z),
					p7 = geom.max, p8 = new Point3d(min.x, max.y, max.z);
				List<LineSeg> lss = new ArrayList<>();
				// Bottom ring, then the four verticals, then the top ring: twelve segments,
				// matching the twelve edge styles.
				lss.add(new LineSeg(p1, p2)); lss.add(new LineSeg(p2, p3)); lss.add(new LineSeg(p3, p4)); lss.add(new LineSeg(p4, p1)); 
				lss.add(new LineSeg(p1, p5)); lss.add(new LineSeg(p2, p6)); lss.add(new LineSeg(p3, p7)); lss.add(new LineSeg(p4, p8)); 
				lss.add(new LineSeg(p5, p6)); lss.add(new LineSeg(p6, p7)); lss.add(new LineSeg(p7, p8)); lss.add(new LineSeg(p8, p5));
				
				List<IGeom> geoms = new ArrayList<>();
				geoms.addAll(lss);
				geoms.add(geom);
				IGeom result = GeomUtil.group(geoms);
				
				return new DisplayGeom(GeomNodeUtil.newNode(result), gprops);
			}
			// Component sources draw nothing themselves.
			case EGRESS_COMPONENT: 
				return DisplayGeom.EMPTY;
			default: assert(false); return null;
		}
	}

	/**
	 * Geometry that does not flatten to an AABoxGeom is ignored without notice. The type is not
	 * changed, so a component source only stores the box.
	 */
	@Override
	public void setGeom(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		if(!(geom instanceof AABoxGeom)) return;
		Point3d min = ((AABoxGeom)geom).min;
		Point3d max = ((AABoxGeom)geom).max;
		set(PROP_GEOM, new AABox(min, max));
	}

	/**
	 * A component source with no component returns the empty display node rather than null.
	 */
	@Override
	public IGeomNode getGeom() {
		switch(get(PROP_TYPE)) {
			case REGION: return GeomNodeUtil.newNode(getRegionAreaGeom());
			case EGRESS_COMPONENT: 
				if(Objects.equals(get(PROP_COMPONENT), null)) return DisplayGeom.EMPTY.node;
				else return getComponent().getGeom();
			default: assert(false); return null;
		}
	}
	
	/**
	 * Builds a new AABoxGeom from PROP_GEOM on each call, so edits to the result never reach the
	 * stored box.
	 */
	private AABoxGeom getRegionAreaGeom() {
		return new AABoxGeom(get(PROP_GEOM));
	}
	
	

	
	/**
	 * Builds the flow-rate function property. It has one preset, Step Function, that opens the
	 * dialog from the editor component. Both axes are bounded below by zero, and the integration
	 * label reports a total taken up to the model's RUNTIME_MAX. The property is registered in
	 * PROP_TYPES before it is returned.
	 */
	private static final Function1dProp newFlowrateProp(String name, String desc, String longDesc, IFunction1d defVal) {
		Function<Component, IFunction1d> f = comp -> {
			return newStepFunctionDialog(comp);
		};
		PredefFunction[] predefs = {
			new PredefFunction(Intl.intl("Step Function"), Intl.intl("Step Function"), f)
		};
		int persPerSecType = UnitSystem.getType(Unit.ONE.alternate("pers").divide(SI.SECOND));
		Var xaxis = new Var(Intl.intl("Time"), Intl.intl("Duration"), 1, UnitDoubleVR.above(SIUS.newud(0, 1), true));
		Function1dProp prop = new Function1dProp(
			name, 
			"", 
			defVal, 
			desc, 
			longDesc, 
			desc, 
			new Function1dProp.Integration(
					Intl.intl("Total Occupants:"), 
					md -> md.simParams.get(SimParams.RUNTIME_MAX)
			),
			xaxis,
			new Var(
				Intl.intl("Flow Rate"), 
				persPerSecType,
				UnitDoubleVR.above(
					SIUS.newud(0, persPerSecType), 
					true
				)
			),
			new UnitDouble[] {
				SIUS.newud(0, 1),
				SIUS.newud(0, 9),
				null,
				null
			}, 
			Function1dEditorFactory.OCC_FLOWRATE_TYPES, 
			Set.of(MerlinData.SCENARIO_MARKER),
			predefs
		);
		
		return PROP_TYPES.storeAsPlainOldData(prop).attrFinish();
	}
	
	/**
	 * Returns the stored value and then removes its key, so a second call finds nothing defined.
	 */
	@Deprecated
	public <T> T removeLegacyValue(TypedProp<T> prop) {
		T result = d_values.get(prop);
		d_values.remove(prop);
		return result;
	}
	
	/**
	 * Scans the profile urn's weight keys and keeps the widest shape. For example, widths 0.4 m
	 * and 0.5 m give 0.5 m. An empty urn returns null.
	 */
	public UnitDouble getMaxWidth() {
		UnitDouble maxWidth = null;
		IUrn<?> propUrn = get(PROP_PROFILE_DIST);
		for(Object o : propUrn.getWeights().keySet()) {
			OccProfile prof = (OccProfile)o;
			OccShape shape = prof.get(OccProfile.PROP_SHAPE);
			UnitDouble shpW = shape.getWidth();
			if(maxWidth == null || shpW.compareTo(maxWidth) > 0) maxWidth = shpW;
		}
		return maxWidth;
	}
	
	/**
	 * Returns null without any dialog when there is no component. It also returns null when the
	 * modal result is anything but 1, and only a result of 1 builds a function.
	 */
	private static final IFunction1d newStepFunctionDialog(Component comp) {
		if(comp == null) return null;
		
		Window parent = SwingUtilities.getWindowAncestor(comp);
		FlowrateStepFunctionDialog dlg = new FlowrateStepFunctionDialog(
			parent, Intl.intl("Create Step Function"), 9
		);
		
		IFunction1d function = null;
		if(dlg.doModal() == 1) {
			dlg.validateData(true, false);
			function = dlg.createStepFunction();
		}
		return function;
	}
	
	//GENERAL MEMBER METHODS
	
	public IEgressComp getComponent() {
		return get(PROP_COMPONENT);
	}
	
	public OccSourceType getType() {
		return get(PROP_TYPE);
	}
	
	/**
	 * Collects distinct profiles into a LinkedHashSet, which keeps the order in which getUnique
	 * adds them.
	 */
	public Set<OccProfile> getAllProfiles() {
		return ((IUrn<OccProfile>)get(PROP_PROFILE_DIST)).getUnique(LinkedHashSet.class);
	}
	
	public Set<Behavior> getAllBehaviors() {
		return ((IUrn<Behavior>)get(PROP_BEHAVIOR_DIST)).getUnique(LinkedHashSet.class);
	}
	
	public Set<OccGroupTypeObj> getAllGroupTemplates() {
		return ((IUrn<OccGroupTypeObj>)get(PROP_GROUP_TEMPLATE_DIST)).getUnique(LinkedHashSet.class);
	}
	
	/**
	 * Whether the group template distribution of this source contains any template
	 * other than the "no group" type.
	 */
	public boolean isGrouped(MerlinData md) {
		// Uses identity comparison with the model's no-group type, so an empty urn, or one holding
		// only that type, gives false.
		return ((IUrn<OccGroupTypeObj>)get(PROP_GROUP_TEMPLATE_DIST)).stream().anyMatch(
			gt -> gt != md.occGroupTypes.NO_GROUP_TYPE
		);
	}
	
	
	
	/**
	 * REGION sources use PROP_GEOM; EGRESS_COMPONENT sources use PROP_COMPONENT.
	 */
	public static enum OccSourceType {
		REGION, EGRESS_COMPONENT;
	}
	
	/**
	 * Tree container for sources. newGroup returns the same type, so nested groups can hold
	 * sources too.
	 */
	public static class OccSourceComp extends Composite<OccSourceObj> {
		
		static final long serialVersionUID = 1834487306479339241L;

		public OccSourceComp() {
			this(Intl.intl("Occupant Sources"));
		}
		
		public OccSourceComp(String name) { super(name); }

		@Override
		public Composite<?> newGroup(String name) {
			return new OccSourceComp(name);
		}
		
		@Override
		public String getNewGroupName() { return Intl.intl("Occupant Source Group"); }

	}

	
	
	//============================================================================================
	
	

	/**
	 * Dialog for creating a step function for the flowrate function1d user property - transitions from 
	 * zero to a given flowrate, stays at the given flowrate for a duration, before returning to 
	 * zero for some time, then repeating for a number of periods.
	 */
	private static class FlowrateStepFunctionDialog extends guiDialog {
		
		
		private static final long serialVersionUID = 1L;
		
		
		/**
		 * Each field supplies one input to createStepFunction.
		 */
		private MerlinUDF flowrateField;
		private MerlinUDF delayField;
		private MerlinUDF onField;
		private MerlinUDF offField;
		private guiIntField countField;
		
		
		/**
		 * Defaults are a rate of 1 pers/s, no initial delay, 10 s on, 20 s off and 10 cycles.
		 * Every field is bounded below by zero.
		 */
		public FlowrateStepFunctionDialog(Window parent, String name, int options) {
			super(parent, name, options);
			
			guiPanel panel = new guiPanel();
			GridBagHelper gb = new GridBagHelper(panel);
			
			flowrateField = new MerlinUDF(1.0, DoubleVR.above(0.0, true), FLOWRATE_UNIT);
			onField = new MerlinUDF(10.0, DoubleVR.above(0.0, false), SI.SECOND);
			delayField = new MerlinUDF(0.0, DoubleVR.above(0.0, true), SI.SECOND);
			offField = new MerlinUDF(20.0, DoubleVR.above(0.0, true), SI.SECOND);
			countField = new guiIntField(10, IntVR.above(0, false));
			gb.addRow(Intl.intl("Flow Rate:"), flowrateField);
			gb.addRow(Intl.intl("Initial Delay:"), delayField);
			gb.addRow(Intl.intl("On Duration:"), onField);
			gb.addRow(Intl.intl("Off Duration:"), offField);
			gb.addRow(Intl.intl("Number of Cycles:"), countField);
			gb.finalizeRows();
			
			setDialogComponent(panel);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if(!super.validateData(showWarn, allowModify)) return false;
			return true;
		}
		
		/**
		 * Works in seconds. Each on pulse becomes an interval (start, duration, rate); off periods
		 * only move time forward.
		 */
		public IFunction1d createStepFunction() {
			double initialDelay = delayField.getValue().get(SI.SECOND);
			double onDuration = onField.getValue().get(SI.SECOND);
			double offDuration = offField.getValue().get(SI.SECOND);
			double periodLength = onDuration + offDuration;
			int numberOfPeriods = countField.getValue();
			UnitDouble flowrate = flowrateField.getValue();
			
			ArrayList<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>();
			
			// Appends one interval at rate fr and returns its end time.
			TriFunction<Double, UnitDouble, Double, Double> hcycle = (Double t, UnitDouble fr, Double duration) -> {
				intervals.add(new RandomizedImpulseFunction1d.Interval(
					new UnitDouble(t, SI.SECOND), 
					new UnitDouble(duration, SI.SECOND),	
					fr
				));
				return t + duration;
			};
			BiFunction<Double, Double, Double> on = (t, duration) -> {
				return hcycle.apply(t, flowrate, duration);
			};
			BiFunction<Double, Double, Double> off = (t, duration) -> {
				return t + duration;
			};
			
			double t = 0;
			// A delay moves the first pulse's start; no interval is recorded for it.
			if(initialDelay > 0) t = off.apply(t, initialDelay);
			
			// The tolerance is 0, so this branch runs only when the off duration is exactly zero.
			// All cycles then merge into one pulse: a delay of 5 s, 10 s on and 3 cycles give the
			// interval (5, 30).
			if(theUtil.eq(onDuration, periodLength, 0)) {
				// Just add one pulse for entire duration
				t = on.apply(t, (numberOfPeriods * onDuration));

			} else {
				// Each start is recomputed from the delay and the period, so the values returned
				// by on and off are not carried between cycles. With a delay of 5, 10 on, 20 off
				// and 3 cycles, this loop adds (5, 10) and (35, 10).
				for(int perNum = 0; perNum < numberOfPeriods - 1; perNum++) {
					t = initialDelay + perNum * periodLength;
					t = on.apply(t, onDuration);
					t = off.apply(t, offDuration);
				}

				//last cycle gets no trailing "OFF" duration
				t = initialDelay + (numberOfPeriods - 1) * periodLength;
				t = on.apply(t, onDuration);
			}
			
			// we're done adding pulses; trim off wasted space
			intervals.trimToSize();
			
			// The returned function holds only the on intervals, each at the chosen rate, under a
			// uniform distribution.
			return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.UNIFORM, intervals);
		}
		
	}
	
}
