/*
 * Extends egress components with what occupants can stand on: area, occupants, waypoints,
 * capacity, speed modifier and a geometry model, with properties under its own PROPS root.
 * Capacity and its enabled flag are grouped as one composite property. The refuge-area flag keeps
 * no state of its own. It is read from and written to the predefined occupant tags as the presence
 * of the SAFE tag, and setting it fires a change event for REFUGE_AREA.
 */
package merlin.data.egress.geom;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.PredefTags;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.units.UnitDouble;

/** Geometry that an occupant can move on. */
public interface IEgressOccupiable extends IEgressComp {
	public static final PropertyDefs<IEgressOccupiable> PROPS = PropertyDefs.defsRoot(IEgressOccupiable.class, PropertyDefs.none());
	/**
	 * Read-only value from getArea; there is no setter, and equality goes through the framework's
	 * default surrogate comparison.
	 */
	public static final DisplayProp<UnitDouble> AREA = DisplayProps.build("IEgressOccupiable.AREA", null, Intl.intl("Area"), "", 4)
			.attrStoreAsReadOnly(PROPS).attrGetter(IEgressOccupiable::getArea, Stream.empty()).attrSurrogateEquals(PropertyDefsFramework::defaultSurrogateEquals)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(4))
	.attrFinish();
	
	/**
	 * Read-only count taken from the size of getOccupants at each read, so it always reflects the
	 * current occupant set.
	 */
	public static final DisplayProp<Integer> OCC_COUNT = DisplayProps.build("IEgressOccupiable.OCC_COUNT", 0, Intl.intl("Pers"),
			"The amount of occupants currently positioned within the room.")
		.attrStoreAsReadOnly(PROPS).attrGetter(obj -> obj.getOccupants().size(), Stream.empty())
		.attrComparisonEditor(PropComparisons.factory().integer())
	.attrFinish();
	
	/**
	 * Defaults to the identity modifier. Comparisons map each modifier to its type, so filters
	 * choose among SpeedModifier.Type values rather than full modifiers.
	 */
	public static final DisplayProp<SpeedModifier> SPEED_MODIFIER = DisplayProps.build("IEgressOccupiable.SPEED_MODIFIER",
			SpeedModifier.class, SpeedModifier.IDENTITY,
			Intl.intl("Speed Modifier"), Intl.intl("Modifier applied to the speed of occupants in the room."))
		.attrFormatValueWithToString()
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROPS).attrGetter(IEgressOccupiable::getSpeedModifier, Stream.empty()).attrSetter(IEgressOccupiable::setSpeedModifier, null)
		.attrComparisonEditor(PropComparisons.factory().convert(speedMod -> speedMod.type, PropComparisons.factory().options(SpeedModifier.Type.values())))
	.attrFinish();
	
	/**
	 * Event key; a string object used only as an identity token.
	 */
	public static final Object OCCUPANCY_CHANGED = "IEgressOccupiable.OCCUPANCY_CHANGED";
	
	/**
	 * Default limit is a constant count of 50; whether it is enforced is held separately in
	 * PROP_CAPACITY_ENABLED.
	 */
	public static final DisplayProp<IOccCount> PROP_CAPACITY = DisplayProps.build("AEgressComp.CAPACITY",
			IOccCount.class, new ConstOccCount(50), Intl.intl("Capacity"),
			Intl.intl("If checked, sets a custom capacity limit for selected components.<br>"
			+ "If unchecked, no capacity limit is used for selected components."))
		.attrFormatValueWithToString()
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROPS).attrGetter(IEgressOccupiable::getCapacity, Stream.empty()).attrSetter(IEgressOccupiable::setCapacity, null)
	.attrFinish();
	/**
	 * Defaults to false and is shown as Enabled or Disabled rather than true or false.
	 */
	public static final DisplayProp<Boolean> PROP_CAPACITY_ENABLED = DisplayProps.build("AEgressComp.CAPACITY_ENABLED", false, Intl.intl("Capacity Enabled"), Intl.intl("Whether or not to enforce the set Capacity."))
		.attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROPS).attrGetter(IEgressOccupiable::getCapacityEnabled, Stream.empty()).attrSetter(IEgressOccupiable::setCapacityEnabled, null)
		.attrComparisonEditor(PropComparisons.factory().booleanCustom(Intl.intl("is Enabled"), Intl.intl("is Disabled")))
	.attrFinish();
	/**
	 * Groups the capacity value and its enabled flag into one composite entry.
	 */
	public static final CompositeProp CAPACITY_PROPS = CompositeProps.build(PROP_CAPACITY, PROP_CAPACITY_ENABLED)
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsComposite(PROPS)
	.attrFinish();
	
	/**
	 * Stored as a wrapper over PREDEFINED_OCC_TAGS, which it lists as its source, so it holds no
	 * value of its own.
	 */
	public static final DisplayProp<Boolean> REFUGE_AREA = DisplayProps.build("IEgressOccupiable.RefugeArea",
			false, Intl.intl("Refuge Area"), Intl.intl("Specifies whether the component is considered a refuge area."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsWrapper(PROPS).attrGetter(IEgressOccupiable::getRefugeArea, Stream.of(PREDEFINED_OCC_TAGS)).attrSetter(IEgressOccupiable::setRefugeArea, null)
		.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
	.attrFinish();
	
	public UnitDouble getArea();
	
	public Occupancy getOccupancy();
	public boolean isWalkable(Point3d pt);

	public boolean getOccupantsAllowed();

	public Set<EgressAgent> getOccupants();
	
	public Set<GotoWaypoint> getWaypoints();
	
	public IOccCount getCapacity();
	public void setCapacity(IOccCount collisionEnabled);

	public boolean getCapacityEnabled();
	public void setCapacityEnabled(boolean collisionEnabled);

	public SpeedModifier getSpeedModifier();
	public void setSpeedModifier(SpeedModifier speedModifier);
		
	public Model getModel() ;
	
	/**
	 * Keeps only edges that bound at least one face and belong to the MODELID_BOUNDARY group; a
	 * boundary-group edge with no faces is dropped.
	 */
	public default Predicate<Edge> getBoundaryEdgeFilter() {
		return e -> !e.faces.isEmpty() && e.partOfGroup(MODELID_BOUNDARY);
	}
	
	public boolean isModelCached();
	@Override
	public IGeomNode getGeom();
	
	public default boolean getRefugeArea() {
		// True exactly when the SAFE tag name is among the predefined tags.
		return get(PREDEFINED_OCC_TAGS).contains(PredefTags.SAFE.name);
	}
	
	public default void setRefugeArea(boolean isRefuge) {
		final String tag = PredefTags.SAFE.name;
		// The fetched set is never mutated in place; when membership must change, a copy is edited
		// instead. With tags {"X"} and isRefuge true, the stored set becomes a new {"X", SAFE}.
		// When nothing changes, the same set is written back unchanged.
		Set<String> d_tags = get(PREDEFINED_OCC_TAGS);
		
		if(isRefuge && !d_tags.contains(tag)) {
			// Copying into a HashSet drops any ordering the original set had.
			d_tags = new HashSet<>(d_tags);
			d_tags.add(tag);
		}
		else if(!isRefuge && d_tags.contains(tag)) {
			d_tags = new HashSet<>(d_tags);
			d_tags.remove(tag);
		}
		
		set(PREDEFINED_OCC_TAGS, d_tags);
		
		// Fired after the tags are stored, so listeners read the updated flag; it fires even when
		// the flag did not change.
		changedEvt(IEgressOccupiable.REFUGE_AREA);
	}
}
