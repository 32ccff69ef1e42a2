/*
 * Models a four-cornered corridor between two occupiable rooms. Boundary points 0 and 1 lie on
 * door 1's edge and points 2 and 3 on door 2's edge, and each end is a DoorInfo holding its room
 * edge, optional width, state, flow rate and connected room. Property definitions route edits
 * through the corridor's getters and setters, and most setters skip their change event when the
 * value is unchanged. updateTopo finds the rooms under the boundary again and recomputes overlap
 * conflicts, and getConnectors turns each DoorInfo into an EgressDoor. CorridorGeom is an
 * immutable snapshot used for drawing, picking, transforms and drag handles, and setGeom copies a
 * snapshot back into the corridor.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.StrutUtil;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * IEgressOccupiable that represents a fixed boundary designed to connector one room to another.
 */
public class EgressCorridor extends AEgressComp implements Serializable, IEgressOccupiable, ISurrogate, IDirectDependent<MerlinData>  {
private static final long serialVersionUID = 1L;
/**
 * Property registry for the corridor. It inherits the AEgressComp and IEgressOccupiable
 * definitions and accepts all of them, and each TypedProp below attaches itself through its
 * attrStoreAs call with this registry.
 */
public static final PropertyDefs<EgressCorridor> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(
		EgressCorridor.class, 
		PropertyDefs.legacy(null), 
		List.of(AEgressComp.PROP_TYPES, IEgressOccupiable.PROPS), 
		Filters.acceptAll());
/**
 * The raw boundary array, stored as plain data. Surrogate equality uses Arrays.equals, because two
 * Point3d arrays are otherwise equal only when they are the same array.
 */
public static final TypedProp<Point3d[]> BOUNDARY = TypedProps.
		build("Corridor.BOUNDARY", Point3d[].class, null).
		attrStoreAsPlainOldData(PROP_TYPES).
		attrGetter(EgressCorridor::getBoundary, Stream.empty()).
		attrSetter(EgressCorridor::setBoundary, null).
		attrSurrogateEquals((obj1, v1, obj2, v2, comparedList) -> Arrays.equals((Point3d[])v1, (Point3d[])v2)).
		attrFinish();
/**
 * Width has no field of its own: the getter measures the boundary, so it depends on BOUNDARY, and
 * the setter rebuilds the boundary. Undo therefore restores every property, not just this one.
 */
public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.
		build("Corridor.WIDTH", new UnitDouble(48,NonSI.INCH), Intl.intl("Corridor Width"),"",6).
		attrAddMarkers(MerlinData.SCENARIO_MARKER).
		attrStoreAsWrapper(PROP_TYPES).
		attrGetter(EgressCorridor::getWidth, Stream.of(BOUNDARY)).
		attrSetter(EgressCorridor::setWidth, null).
		attrUndoPropRestoreAll().
		attrSurrogateEquals(null).
		attrComparisonEditor(PropComparisons.factory().unitdouble(6)).
		attrFinish();
/**
 * DoorInfo values are mutable, so reads return clones and undo snapshots clone the value. The
 * restore setter points the restored DoorInfo at the target corridor and installs it directly,
 * bypassing setDoor1's restoreFrom and its event.
 */
public static final TypedProp<DoorInfo>  DOOR1 = TypedProps.
		build("Corridor.DOOR1", DoorInfo.class, null).
		attrStoreAsMutable(PROP_TYPES).
		attrCloneAndRestoreValue((srcObj, di) -> ((DoorInfo)di).clone()).
    	attrGetter( (prop, obj) -> obj.getDoor1().clone(), Stream.empty()).
    	attrSetter(EgressCorridor::setDoor1, (cloneObj, val) -> {((DoorInfo)val).corridor = cloneObj; cloneObj.d_door1 = (DoorInfo)val;}).
    	attrFinish();
/**
 * Same clone-on-read and direct-install restore scheme as DOOR1, applied to the second end.
 */
public static final TypedProp<DoorInfo>  DOOR2 = TypedProps.
		build("Corridor.DOOR2", DoorInfo.class, null).
		attrStoreAsMutable(PROP_TYPES).
		attrCloneAndRestoreValue((srcObj, di) -> ((DoorInfo)di).clone()).
    	attrGetter( (prop, obj) -> obj.getDoor2().clone(), Stream.empty()).
    	attrSetter(EgressCorridor::setDoor2, (cloneObj, val) -> {((DoorInfo)val).corridor = cloneObj; cloneObj.d_door2 = (DoorInfo)val;}).
    	attrFinish();
/**
 * A view over DOOR1 and DOOR2 that picks the higher end, so it depends on both. Its setter
 * forwards to setDoor1 or setDoor2 through setTopDoor.
 */
public static final DisplayProp<DoorInfo>  TOP_DOOR = DisplayProps.
		build("Corridor.TOP_DOOR", DoorInfo.class, null, Intl.intl("Top Door"), "").
		attrAddMarkers(MerlinData.SCENARIO_MARKER).
		attrFormatValue(DoorInfo::toString).
		attrStoreAsWrapper(PROP_TYPES).
		attrGetter((prop,obj) -> obj.getTopDoor().clone(), Stream.of(DOOR1, DOOR2)).
    	attrSetter(EgressCorridor::setTopDoor, null).
    	attrSurrogateEquals(null).
    	attrFinish();
/**
 * Mirror of TOP_DOOR. isDoor1Bottom picks door 1 when its edge start is at or below door 2's, so
 * with equal heights door 1 is the bottom and door 2 the top.
 */
public static final DisplayProp<DoorInfo>  BOTTOM_DOOR = DisplayProps.
		build("Corridor.BOTTOM_DOOR", DoorInfo.class, null, Intl.intl("Bottom Door"), "").
		attrAddMarkers(MerlinData.SCENARIO_MARKER).
		attrFormatValue(DoorInfo::toString).
		attrStoreAsWrapper(PROP_TYPES).
		attrGetter((prop,obj) -> obj.getBottomDoor().clone(), Stream.of(DOOR1, DOOR2)).
    	attrSetter(EgressCorridor::setBottomDoor, null).
    	attrSurrogateEquals(null).
    	attrFinish();
/**
 * Read-only length, computed as area divided by width, so it depends on AREA and WIDTH. For
 * example, a 10 m² corridor that is 2 m wide reports 5 m.
 */
public static final DisplayProp<UnitDouble> LENGTH = DisplayProps.
		build("Corridor.LENGTH", new UnitDouble(5,SI.METER), Intl.intl("Length"),"",0).
		attrStoreAsReadOnly(PROP_TYPES).
		attrGetter(EgressCorridor::getLength, Stream.of(AREA, WIDTH)).
		attrSurrogateEquals(null).
		attrComparisonEditor(PropComparisons.factory().unitdouble(0)).
		attrFinish();
/**
 * Read-only rise over horizontal run between the midpoints of the two door edges, recomputed
 * whenever BOUNDARY changes.
 */
public static final TypedProp<Double> SLOPE = TypedProps.
		build("Corridor.SLOPE", 0.0).
		attrStoreAsReadOnly(PROP_TYPES).
		attrGetter(EgressCorridor::getSlope, Stream.of(BOUNDARY)).
		attrSurrogateEquals(null).
		attrFinish();
/**
 * Stores the direction vector that defines the corridor's oneway direction.
 */
static final TypedProp<Vector2d> DIRECTION_VEC = TypedProps.
		build("EgressCorridor.DIRECTION_VEC", Vector2d.class, null).
		attrStoreAsPlainOldData(PROP_TYPES).
		attrGetter(EgressCorridor::getDirectionVec, Stream.empty()).
		attrSetter((BiConsumer<EgressCorridor, Vector2d>)EgressCorridor::setDirectionVec, null).
		attrFinish();
/**
 * Shows the one-way vector as a compass value: reads convert d_dirVec through EgressDoorDir.toDir,
 * and writes go through setDirection, which rebuilds the vector from the boundary. Undo restores
 * DIRECTION_VEC, the stored value, rather than this derived one.
 */
public static final TypedProp<EgressDoorDir> DIRECTION = PROP_TYPES.
		storeAsWrapper(IEgressConnector.TRAVEL_DIR).
		attrGetter((Function<EgressCorridor,EgressDoorDir>)EgressCorridor::getDirection, DIRECTION_VEC).
		attrSetter((BiConsumer<EgressCorridor, EgressDoorDir>)EgressCorridor::setDirection, null).
		attrUndoPropRestore(false, DIRECTION_VEC).
		attrComparisonEditor(PropComparisons.factory().options(EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST, EgressDoorDir.NORTH, EgressDoorDir.SOUTH)).
		attrFinish();
/**
 * Limits which speed-modifier types are offered. It depends on DIRECTION because a corridor whose
 * direction is ALL rejects the CONSTANT type.
 */
public static final TypedProp<Predicate<SpeedModifier.Type>>  SPEED_MOD_TYPE_FILTER = PROP_TYPES.
		storeAsReadOnly(SpeedModifier.PROP_TYPE_FILTER).
    	attrGetter((Function<EgressCorridor, Predicate>)EgressCorridor::getSpeedModifierTypeFilter, Stream.of(DIRECTION)).
    	attrSurrogateEquals(null).
    	attrFinish();
	/**
	 * The shared MATERIAL property holds an array. The getter wraps the single material in a
	 * one-element array, and the setter uses only the first element and ignores an empty array.
	 */
	public static final DisplayProp<IMaterial[]> MATERIAL = PROP_TYPES.storeAsPlainOldData(MerlinData.MATERIAL)
		.attrGetter(eo -> new IMaterial[] {eo.getMaterial()}, Stream.empty())
		.attrSetter((eo, m) -> { if(m.length >=1) eo.setMaterial(m[0]); }, null)
		.attrDependency(prop -> GeomUtil.newMatDependency())
		.attrSurrogateEquals(null)
		.attrFinish();
/**
 * Objects inside the corridor, kept in an identity-based set and stored as indirect topology. The
 * field is transient, so writeTopology and readTopology carry it instead of default serialization.
 */
static final TypedProp<Set<IEgressObj>> CONTAINED_OBJS = TypedProps.build(
		"EgressCorridor.CONTAINED_OBJS",
		theUtil.makeGeneric(Set.class),
		Set.of()).
		attrStoreAsTopologyIndirect(
				PROP_TYPES, 
				obj -> new LinkedIdentityHashSet<>()).
		attrGetter(
				obj -> ((EgressCorridor)obj).d_containedObjs, Stream.empty()).
		attrSetter(
				(prop,obj,val) -> {
						EgressCorridor corridor = (EgressCorridor)obj;
						// Fires only when the set really differs. The second lambda assigns
						// without firing an event.
						if (!Objects.equals(corridor.d_containedObjs, val)) {
							corridor.d_containedObjs = (Set)val;
							corridor.changedEvt(prop);
						}}, 
				(prop,obj,val) -> ((EgressCorridor)obj).d_containedObjs = (Set)val).
		attrSurrogateEquals(null).
		attrFinish();
/**
 * Overlaps with other egress components, each paired with its conflict type. updateTopo and
 * disconnectFrom recompute them, and getConnections reports the components as connections.
 */
static final TypedProp<Collection<Pair<IEgressComp,ConflictType>>> CONFLICTS = TypedProps.<Collection<Pair<IEgressComp,ConflictType>>>build(
		"EgressCorridor.CONFLICTS", 
		theUtil.makeGeneric(Collection.class), 
		Set.of()).
		attrStoreAsTopologyIndirect(
				PROP_TYPES, 
				obj -> new ArrayList<>()).
		attrGetter(
				obj -> ((EgressCorridor)obj).d_conflicts, 
				Stream.empty()).
		attrSetter(
				(prop,obj,val) -> {
						EgressCorridor corridor = (EgressCorridor)obj;
						if (!Objects.equals(corridor.d_conflicts, val)) {
							corridor.d_conflicts = val;
							corridor.changedEvt(prop);
						}}, 
				(prop,obj,val) -> ((EgressCorridor)obj).d_conflicts = val).
		attrSurrogateEquals(null).
		attrFinish();

/**
 * Sentinel that DoorInfo.getWidth returns when no explicit width is set. DoorInfo.setWidth
 * recognises it by reference, so only this exact instance clears the width.
 */
public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER);
/**
 * Corners in outline order: 0 and 1 on door 1's edge, 2 and 3 on door 2's edge, so 0-1-2-3-0 walks
 * the perimeter. Most methods index all four corners directly.
 */
private Point3d[] d_boundary;
private DoorInfo d_door1;
/**
 * Assigned by generateResultsIds and copied onto the generated EgressDoor when getConnectors is
 * asked to use pregenerated ids.
 */
private long d_door1ResultsId;
private DoorInfo d_door2;
private long d_door2ResultsId;
/**
 * Defines the 1-way oneway direction defined by this corridor. When <code>null</code> corridor
 * is notionally considered have no oneway direction.
 */
private Vector2d d_dirVec;
private SpeedModifier d_speedModifier;
private Set<String> d_tags;
private Set<Tag> d_customTags = Collections.emptySet();
/**
 * The capacity defaults to a constant count of 50, and it is only applied when d_capacityEnabled
 * is set.
 */
private IOccCount d_capacity = new ConstOccCount(50);
private boolean d_capacityEnabled = false;

@SkipDep
private IMaterial d_material;
/**
 * Transient: readObject resets it to an empty set, and readTopology replaces it with the saved
 * set.
 */
@SkipDep
private transient Set<IEgressObj> d_containedObjs;
@SkipDep
private transient Collection<Pair<IEgressComp,ConflictType>> d_conflicts;

/**
 * Builds the corridor from its boundary and the two room edges. Both door widths start null, which
 * means full width, both states start as a constant true, and no one-way vector is set.
 */
public EgressCorridor(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, LineSeg attachedEdge1, LineSeg attachedEdge2, Point3d[] boundary) {
	super(name);
    d_door1 = new DoorInfo(this, attachedEdge1, null, new ConstVariant<>(true),null,conn1);
    d_door2 = new DoorInfo(this, attachedEdge2, null, new ConstVariant<>(true),null,conn2);
    d_containedObjs = new LinkedIdentityHashSet<>();
    d_conflicts = Collections.emptyList();
    d_speedModifier = SpeedModifier.DEFAULT;
    d_tags = Collections.emptySet();
    d_boundary = boundary;
    }
/**
 * Takes the edges, widths, direction and boundary from a CorridorGeom through setGeom without
 * marking topology dirty. The containers are set after setGeom, which touches only door and
 * geometry fields.
 */
public EgressCorridor(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, CorridorGeom geom) {
	super(name);
    d_door1 = new DoorInfo(this, null, null, new ConstVariant<>(true),null,conn1);
    d_door2 = new DoorInfo(this, null, null, new ConstVariant<>(true),null,conn2);
    setGeom(geom, false);
    d_containedObjs = new LinkedIdentityHashSet<>();
    d_conflicts = Collections.emptyList();
    d_speedModifier = SpeedModifier.DEFAULT;
    d_tags = Collections.emptySet();
    d_boundary = geom.boundary;
    }
/**
 * Reserves two ids after the corridor's own, one per door, so the EgressDoor objects made later by
 * getConnectors can carry fixed results ids.
 */
@Override
public void generateResultsIds(ResultsIdGen ids) {
	super.generateResultsIds(ids);
    d_door1ResultsId = ids.nextId();
    d_door2ResultsId = ids.nextId();
    }
private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
	// These defaults are set before defaultReadObject because fields missing from an older stream
	// keep whatever value they already hold. Without this, older files would come back with a null
	// capacity.
	d_capacity = new ConstOccCount(50);
	d_capacityEnabled = false;
	in.defaultReadObject();
	// Contained objects and conflicts are transient. They start empty here and are filled later by
	// readTopology and updateTopo.
	d_containedObjs = new LinkedIdentityHashSet<>();
	d_conflicts = Collections.emptyList();
	if (d_customTags == null)
		d_customTags = Collections.emptySet();
    }
@Override
public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
	return PROP_TYPES;}
/**
 * Writes in a fixed order: contained set, door 1 room, door 2 room. readTopology reads the same
 * three values in the same order.
 */
@Override
public void writeTopology(ObjectOutputStream oos) throws IOException {
    oos.writeObject(d_containedObjs);
    oos.writeObject(d_door1.conn);
    oos.writeObject(d_door2.conn);
    }
@Override
public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    d_containedObjs = (Set<IEgressObj>)ois.readObject();
    d_door1.conn = (IEgressOccupiable)ois.readObject();
    d_door2.conn = (IEgressOccupiable)ois.readObject();
    }
@Override
public Set<String> getPredefinedOccTags() {
	return d_tags;
	}
@Override
public void setPredefinedOccTags(Set<String> tags) {
	if (theUtil.setsEqual(tags, d_tags))
		return;
	d_tags = tags;
    changedEvt(PREDEFINED_OCC_TAGS);
	}
@Override
public Set<Tag> getCustomOccTags() {
	return d_customTags;
	}
@Override
public void setCustomOccTags(Set<Tag> tags) {
	if (theUtil.setsEqual(tags, d_customTags))
		return;
	d_customTags = tags;
    changedEvt(CUSTOM_OCC_TAGS);
	}
/**
 * A moving walkway needs a one-way direction and a speed modifier that reports isMovingWalkway. It
 * also needs a value that differs from the same type built with the constant SIUS.newud(0, 5); a
 * modifier equal to that baseline counts as a plain walkway.
 */
public boolean isMovingWalkway() {
	if(getDirection() == EgressDoorDir.ALL) return false;
	if(!getSpeedModifier().isMovingWalkway()) return false;
	SpeedModifier speedModifier = getSpeedModifier();
	SpeedModifier compare = new SpeedModifier(getSpeedModifier().type, new ConstVariant<>(SIUS.newud(0, 5)));
	if(!speedModifier.equals(compare)) return true;
	else return false;
}
public boolean isWalkway() {
	return !isMovingWalkway();
}
/**
 * Decides whether travel in the one-way direction climbs. The switch picks which door midpoint
 * comes first along the compass direction; for EAST, the midpoint with smaller x comes first. The
 * result is true when the later midpoint is higher. For example, under EAST with door 1 at (0,0,0)
 * and door 2 at (5,0,2), mid1 comes first and 2 − 0 > 0 gives true.
 */
public boolean isOrientedUp() {
  if(getDirection().equals(EgressDoorDir.ALL)||getDirection().equals(EgressDoorDir.NONE)) 
      return false;
  // Midpoints come from the attached room edges, not the boundary corners, so they are the
  // midpoints of the whole room edges.
  Point3d mid1 = Util3D.getMidPoint(d_door1.getEdge().p1, d_door1.getEdge().p2);
  Point3d mid2 = Util3D.getMidPoint(d_door2.getEdge().p1, d_door2.getEdge().p2);
  boolean mid1First = true;

  switch(getDirection()) {
  case WEST:
  	mid1First = mid1.x > mid2.x;
  	break;
  case NORTH:
  	mid1First = mid1.y < mid2.y;
  	break;
  case EAST:
  	mid1First = mid1.x < mid2.x;
  	break;
  case SOUTH:
  	mid1First = mid1.y > mid2.y;
  	break;
  default:
  	break;
  }
  if(mid1First)
  	return (mid2.z - mid1.z) > 0;
  else
  	return (mid1.z - mid2.z) > 0;
}
public IMaterial getMaterial() {
	return d_material;
	}
public void setMaterial(IMaterial mat) {
	if (Objects.equals(d_material, mat))
		return;
	d_material = mat;
    changedEvt(MATERIAL);
	}
/**
 * Uses the same ordering as isOrientedUp but returns true when the later midpoint is lower. A
 * level corridor, and any corridor whose direction is ALL or NONE, is neither up nor down.
 */
public boolean isOrientedDown() {
  if(getDirection().equals(EgressDoorDir.ALL)||getDirection().equals(EgressDoorDir.NONE)) 
      return false;
  Point3d mid1 = Util3D.getMidPoint(d_door1.getEdge().p1, d_door1.getEdge().p2);
  Point3d mid2 = Util3D.getMidPoint(d_door2.getEdge().p1, d_door2.getEdge().p2);
  boolean mid1First = true;

  switch(getDirection()) {
  case WEST:
  	mid1First = mid1.x > mid2.x;
  	break;
  case NORTH:
  	mid1First = mid1.y < mid2.y;
  	break;
  case EAST:
  	mid1First = mid1.x < mid2.x;
  	break;
  case SOUTH:
  	mid1First = mid1.y > mid2.y;
  	break;
  default:
  	break;
  }
  if(mid1First)
  	return (mid2.z - mid1.z) < 0;
  else
  	return (mid1.z - mid2.z) < 0;
}

/**
 * Converts a compass direction into a vector relative to the corridor. The reference line runs
 * from the midpoint of side 0-3 to the midpoint of side 1-2, across the corridor between its side
 * walls, and dir.adjustForDoor orients against it. ALL stores null, which removes the one-way
 * direction.
 */
public void setDirection(EgressDoorDir dir) {
  Vector2d vec = null;
  if (dir != EgressDoorDir.ALL) {
      Point3d[] boundary = getBoundary();
      LineSeg doorDir = new LineSeg(
      		Util3D.getMidPoint(boundary[0], boundary[3]), 
      		Util3D.getMidPoint(boundary[1], boundary[2]));
      vec = dir.adjustForDoor(doorDir);
      }
  setDirectionVec(vec);
}
public EgressDoorDir getDirection() {
	return EgressDoorDir.toDir(d_dirVec);
	}
public Vector2d getDirectionVec() {
	  return d_dirVec;}
/**
 * Fires DIRECTION_VEC. DIRECTION and SPEED_MOD_TYPE_FILTER follow through their getter
 * dependencies.
 */
public void setDirectionVec(Vector2d vec) {
	if (Objects.equals(vec, d_dirVec))
		return;
	d_dirVec = vec;
    changedEvt(DIRECTION_VEC);
    }			
/**
 * Averages every boundary point. For corners (0,0), (2,0), (2,4) and (0,4) this gives (1,2).
 */
@Override
public Point3d astarGetTestPoint() {
	Point3d[] boundary = getBoundary();
	Point3d p = new Point3d();
	for (Point3d bp : boundary) {
		p.add(bp);
		}
	p.scale(1.0/boundary.length);
	return p;
	}
/**
 * A contained object is resolved through astarGetSharedPt, which asks the object itself. Any other
 * object projects to the nearer of the two door edges, 0-1 and 2-3, so the result always lies on a
 * door edge.
 */
@Override
public Point3d astarProject(IEgressObj obj, Point3d p) {
    if (d_containedObjs.contains(obj))
        return astarGetSharedPt(obj);
	Point3d[] boundary = getBoundary();
	LineSeg[] doors = {
			new LineSeg(boundary[0], boundary[1]),
			new LineSeg(boundary[2], boundary[3])
			};
	Point3d nearestPt = null;
	double minDistSq = Double.POSITIVE_INFINITY;
	for (LineSeg di : doors) {
		Point3d np = Inter3D.nearestPointOnLineSeg(di.p1, di.p2, p);
		double distsq = np.distanceSquared(p);
		if (distsq < minDistSq) {
			minDistSq = distsq;
			nearestPt = np;
			}
		}
	// Falls back to the centroid only if no distance beat infinity, for example when a NaN
	// coordinate makes every comparison false.
	return nearestPt == null ? 
			astarGetTestPoint() : 
			nearestPt;
	}
/**
 * A neighbour that is not a room is asked for the shared point itself. For rooms, door 1's room
 * gets the midpoint of edge 0-1, and every other room gets the midpoint of edge 2-3.
 */
@Override
public Point3d astarGetSharedPt(IEgressObj adj) {
    if (!(adj instanceof IEgressOccupiable))
        return adj.astarGetSharedPt(this);
	Point3d[] boundary = getBoundary();
	if (adj == d_door1.conn)
		return Util3D.getMidPoint(boundary[0], boundary[1]);
	else
		return Util3D.getMidPoint(boundary[2], boundary[3]);
	}

@Override
public boolean getOccupantsAllowed() {
  return true;
  }
@Override
public SpeedModifier getSpeedModifier() {return d_speedModifier;}
@Override
public void setSpeedModifier(SpeedModifier mod) {
	if (Objects.equals(d_speedModifier, mod))
		return;
	d_speedModifier = mod;
    changedEvt(SPEED_MODIFIER);
}

/**
 * Returns door 1's boundary edge, door 2's, or both when the same room sits at both ends. A room
 * at neither end gets an empty list.
 */
public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room) {
	if (!(room == d_door1.conn || room == d_door2.conn))
		return Collections.EMPTY_LIST;
	Point3d[] boundary = getBoundary();
	List<LineSeg3D> edges = new ArrayList<>(2);
	if (room == d_door1.conn)
		edges.add(new LineSeg3D(boundary[0], boundary[1]));
	if (room == d_door2.conn)
		edges.add(new LineSeg3D(boundary[2], boundary[3]));
	return edges;
	}

/**
 * Components are ignored. Any other object joins the contained set, and OCC_COUNT fires because
 * occupants are read from that set.
 */
@Override
public void connectTo(IEgressObj obj) {
	if (obj instanceof IEgressComp) {
		return;
		}
	d_containedObjs.add(obj);
	changedEvt(MerlinData.CONNECTION, OCC_COUNT);
	}
/**
 * Runs inside one pause. It first removes any conflict involving obj, adding recomputed conflicts
 * when the removal status asks for it. It then clears the door end that references a room, or
 * drops a contained object from the set.
 */
@Override
public void disconnectFrom(IEgressObj obj) {
    pauseUpdates();
    EgressGeomUtil.ConflictRemovalStatus conflictRemoved = EgressGeomUtil.removeConflict(d_conflicts, obj);
    if (conflictRemoved.recompute)
    	d_conflicts.addAll(computeConflicts(false, true));
    if (conflictRemoved.removed)
        changedEvt(MerlinData.CONNECTION);
    // Rooms clear the door end that refers to them and mark topology dirty. Other objects only
    // affect the contained set and the occupant count.
    if (obj instanceof IEgressOccupiable conn) {
    	if (conn == d_door1.conn)
    		d_door1.conn = null;
    	else if (conn == d_door2.conn)
    		d_door2.conn = null;
    	markTopoDirty();
        changedEvt();
    	}
    else {
	    d_containedObjs.remove(obj);
	    changedEvt(MerlinData.CONNECTION, OCC_COUNT);
	    }
    resumeUpdates();
	}
@Override
public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
	return true;
	}
@Override
public Collection<Pair<IEgressComp,ConflictType>> getConflicts() {
	return d_conflicts;}
public DoorInfo getDoor1() {return d_door1;}
/**
 * Keeps the same DoorInfo instance and applies di to it through restoreFrom, so existing
 * references to d_door1 stay valid. DOOR1 fires on every call.
 */
public void setDoor1(DoorInfo di) {
    d_door1.restoreFrom(di);
    changedEvt(DOOR1);
    }
public DoorInfo getDoor2() {return d_door2;}
/**
 * Same in-place update as setDoor1, applied to the second end.
 */
public void setDoor2(DoorInfo di) {
    d_door2.restoreFrom(di);
    changedEvt(DOOR2);
    }
/**
 * Which end counts as top is decided again on every call from current heights, so moving the
 * corridor can swap top and bottom.
 */
public DoorInfo getTopDoor() {return isDoor1Bottom() ? d_door2 : d_door1;}
public void setTopDoor(DoorInfo di) {
	if (isDoor1Bottom())
		setDoor2(di);
	else
		setDoor1(di);
	}
public DoorInfo getBottomDoor() {return isDoor1Bottom() ? d_door1 : d_door2;}
public void setBottomDoor(DoorInfo di) {
	if (isDoor1Bottom())
		setDoor1(di);
	else
		setDoor2(di);
	}
/**
 * Compares only the z of each attached edge's first point; on a tie door 1 is the bottom.
 */
protected boolean isDoor1Bottom() {
	return isDoor1Bottom(d_door1.attachedEdge.p1, d_door2.attachedEdge.p1);
	}
private static boolean isDoor1Bottom(Point3d p1Door1, Point3d p1Door2) {
	return p1Door1.z <= p1Door2.z;
	}
/**
 * Occupants and waypoints both come from filtering the single contained set by type.
 */
@Override
public Set<EgressAgent> getOccupants() {
	return MerlinUtil.filter(d_containedObjs, EgressAgent.class);
	}
@Override
public Occupancy getOccupancy() {
	return new Occupancy(this);
	}
@Override
public Set<GotoWaypoint> getWaypoints() {
	return MerlinUtil.filter(d_containedObjs, GotoWaypoint.class);
	}
@Override
public void getConnectors(Collection<? super IEgressConnector> connectors) {
	getConnectors(connectors, false);
	}
/**
 * Builds new EgressDoor objects on every call, named from the corridor name. With
 * usePregenResultsIds they take the ids reserved by generateResultsIds.
 */
public void getConnectors(Collection<? super IEgressConnector> connectors, boolean usePregenResultsIds) {
    String name1 = String.format(Intl.intl("%s door 1"), getName());
    String name2 = String.format(Intl.intl("%s door 2"), getName());
	connectors.add(d_door1.convertToDoor(this, name1, usePregenResultsIds));
	connectors.add(d_door2.convertToDoor(this, name2, usePregenResultsIds));
	}
public Point3d[] getBoundary() {
	return d_boundary;
	}
/**
 * Arrays.equals compares points by value, so an equal copy does nothing. A real change fires
 * TOPOLOGY and AREA together inside one pause.
 */
public void setBoundary(Point3d[] boundary) {
	if (Arrays.equals(d_boundary, boundary))
		return;
	d_boundary = boundary;

	try (IDomainObject.EventPause paused = openPause()) {
		markTopoDirty();
		changedEvt(BOUNDARY, AREA);
		}
	}
private static LineSeg3D convert(LineSeg ls) {
	return new LineSeg3D(ls.p1, ls.p2);
	}
/**
 * Fires the TOPOLOGY event. setBoundary, setWidth and setGeom(IGeomNode) call it after geometry
 * changes.
 */
protected void markTopoDirty() {
	changedEvt(MerlinData.TOPOLOGY);
    }
/**
 * Returns a boundary generator for the corridor that does a slope calculation 
 * in respect to door 1.
 */
protected CorridorUtil.IBoundaryGen getBoundaryGen() {
    // tloc is where the midpoint of door 1's boundary edge falls along door 1's room edge, 0 at p1
    // and 1 at p2. The slope is measured from that spot.
    double tloc = Util3D.tOnLineSeg(
    		d_door1.attachedEdge.p1, 
    		d_door1.attachedEdge.p2, 
    		Util3D.getMidPoint(d_boundary[0], d_boundary[1]));
    return new CorridorUtil.SlopedBoundaryGen(getSlope(
    		d_door1.attachedEdge, tloc, d_door2.attachedEdge));
	}
/**
 * Tries weaker and weaker searches for the rooms under the current boundary: all four corners
 * first, then door 1's edge with each door-2 corner, then door 2's edge with each door-1 corner.
 * Only results with four boundary points are accepted, and null means nothing matched.
 */
private CorridorUtil.SearchResult refindCorr(int searchOpts) {
	Point3d[] points = d_boundary;
	double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.get(SI.RADIAN);
	Predicate<CorridorUtil.SearchResult> corrTest = r -> r.geom.boundary.length == 4;
	CorridorUtil.SearchResult corr = CorridorUtil.findCorr(
	        (MerlinData)getDomain(),
	        points[0],
	        points[1],
	        points[2],
	        points[3],
	        maxAngle,
	        1e-6,
	        searchOpts,
	        corrTest);
	if (corr != null)
		return corr;
	for (int i=0; i<2; i++) {
		corr = CorridorUtil.findCorr(
		        (MerlinData)getDomain(),
		        points[0],
		        points[1],
		        points[i+2],
		        maxAngle,
		        1e-6,
		        false,
		        searchOpts,
		        corrTest);
		if (corr != null)
			return corr;
		}
	// This last pass passes option 1 alone rather than searchOpts, so it never includes disabled
	// rooms, even for a disabled corridor.
	for (int i=0; i<2; i++) {
		corr = CorridorUtil.findCorr(
		        (MerlinData)getDomain(),
		        points[2],
		        points[3],
		        points[i],
		        maxAngle,
		        1e-6,
				false,
		        1, // ignore self only
				corrTest);
		if (corr != null)
			return corr;
		}
	return null;
	}
/**
 * Returns true on every path. The finally block recomputes conflicts even when the search fails or
 * throws, and fires CONNECTION only when the conflict collection changed.
 */
@Override
public boolean updateTopo() {
    pauseUpdates();
    try {
	    // Bit 2 (GeomLocator.INCLUDE_DISABLED) also finds disabled rooms, so only a disabled
	    // corridor can attach to disabled rooms.
	    int searchOpts = 1; // ignore self
	    if (!isEnabled())
	    	searchOpts |= 2; // also find rooms that are not enabled
	    Point3d[] points = d_boundary;
    	CorridorUtil.SearchResult corr = refindCorr(searchOpts);
	    // Door widths are saved before setGeom and written back after it, because setGeom replaces
	    // them with the search result's widths.
	    if (corr != null) {
	       	UnitDouble d1 = d_door1.width;
	       	UnitDouble d2 = d_door2.width;
	    	d_door1.conn = corr.room1;
	    	d_door2.conn = corr.room2;
	    	CorridorGeom geom = corr.geom;
	    	// The current one-way vector is reapplied so that finding the rooms again keeps the
	    	// direction.
	    	geom = geom.setDirection(d_dirVec);
	    	setGeom(geom, false);
	       	d_door1.width = d1;
	       	d_door2.width = d2;
	    	return true;
	    	}
	    // Fallback when no room pair was found: if a room lies under door 1's edge (0-1), connect
	    // that end and clear the other. Otherwise try door 2's edge (2-3) the same way.
	    Collection<CorridorUtil.EdgeSeg> startSegs = CorridorUtil.getValidStartingSegs(
    			(MerlinData)getDomain(), 
    			points[0], 
    			points[1], 
    			1e-6, 
    			searchOpts);
    	if (!startSegs.isEmpty()) {
    		d_door1.conn = startSegs.iterator().next().room;
    		d_door2.conn = null;
    		changedEvt();
    		return true;
    		}
    	startSegs = CorridorUtil.getValidStartingSegs(
    			(MerlinData)getDomain(), 
    			points[2], 
    			points[3], 
    			1e-6, 
    			searchOpts);
    	// With no room under either edge, the current connections are left as they were.
    	if (startSegs.isEmpty())
    		return true;
    	d_door1.conn = null;
    	d_door2.conn = startSegs.iterator().next().room;
		changedEvt();
    	return true;
	    }
    finally {
	    // Conflicts are replaced, not merged, here, unlike in disconnectFrom.
	    Collection<Pair<IEgressComp,ConflictType>> oldConflicts = d_conflicts;
	    d_conflicts = computeConflicts(true, true);
	    if (!Objects.equals(oldConflicts, d_conflicts))
	    	changedEvt(MerlinData.CONNECTION);
	    resumeUpdates();
    	}
	}
/**
 * Returns an empty list without a domain or a boundary. Otherwise it tests both door edges against
 * everything except the corridor itself, which Filters.reject(this) excludes.
 */
private Collection<Pair<IEgressComp,ConflictType>> computeConflicts(boolean edge, boolean manifold) {
	MerlinData md = (MerlinData)getDomain();
	if (md == null)
		return Collections.EMPTY_LIST;
	Point3d[] boundary = getBoundary();
	if (boundary == null)
		return Collections.EMPTY_LIST;
	return EgressGeomUtil.computeConflicts(
			md, Filters.reject(this), edge, manifold, 1, 
			new LineSeg(boundary[0], boundary[1]),
			new LineSeg(boundary[2], boundary[3]));
    }
@SuppressWarnings("unchecked")
@Override
public Class<? extends IEgressObj>[] getTopoTypes() {
	return new Class[]{EgressAgent.class, GotoWaypoint.class, IEgressOccupiable.class, EgressDoor.class};
	}
/**
 * Lists the door rooms first, skipping null ends, then contained objects, then every conflicting
 * component. A room can appear twice, for example when it sits at both ends.
 */
@Override
public Collection<? extends IEgressObj> getConnections() {
	List<IEgressObj> objs = new ArrayList<>(d_containedObjs.size()+2);
	if (d_door1.conn != null)
		objs.add(d_door1.conn);
	if (d_door2.conn != null)
		objs.add(d_door2.conn);
    objs.addAll(d_containedObjs);
    for (Pair<IEgressComp,ConflictType> overlap : d_conflicts)
    	objs.add(overlap.v1);
	return objs;
    }
/**
 * Objects whose enabled state follows the corridor: its occupants, plus any OccSourceObj among the
 * corridor's ancestors in the dependency snapshot.
 */
@Override
public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot> deps) {
	Collection<AMerlinObj> connObjects = new ArrayList<>();
	connObjects.addAll(getOccupants());
	Set<AMerlinObj> allReferences = deps.get().getAncestors(AMerlinObj.class, this);
	IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
	connObjects.addAll(occSources);
	return connObjects;
	}

/**
 * Two-way corridors (direction ALL) exclude constant speed modifiers; one-way corridors allow
 * every type.
 */
public Predicate<SpeedModifier.Type> getSpeedModifierTypeFilter() {
	if(getDirection() == EgressDoorDir.ALL)
		return Filters.reject(SpeedModifier.Type.CONSTANT);
	else
		return Filters.acceptAll();
}

@Override
public IOccCount getCapacity() {
	return d_capacity;
	}
@Override
public void setCapacity(IOccCount capacity) {
	if (Objects.equals(d_capacity, capacity))
		return;
	d_capacity = capacity;
    changedEvt(PROP_CAPACITY);
	}
@Override
public boolean getCapacityEnabled() {
	return d_capacityEnabled;
	}
@Override
public void setCapacityEnabled(boolean capacityEnabled) {
	if (d_capacityEnabled == capacityEnabled)
		return;
	d_capacityEnabled = capacityEnabled;
    changedEvt(PROP_CAPACITY_ENABLED);
	}

/**
 * Reads the area in the square of the width's unit so both values share units before dividing. The
 * width is the wider end, so 12 m² with ends of 2 m and 3 m gives 4 m.
 */
public UnitDouble getLength() {
    UnitDouble area = getArea();
    UnitDouble wid = getWidth();
    Unit widsq = wid.getUnit().pow(2);
    double len = area.getValue(widsq)/wid.getValue(wid.getUnit());
    return new UnitDouble(len, wid.getUnit());
    }
/**
 * Returns NaN without a boundary. Otherwise it returns rise over horizontal run between the
 * door-edge midpoints; midpoints (0,0,0) and (4,3,1) give 1/5 = 0.2.
 */
public double getSlope() {
	Point3d[] points = getBoundary();
	if (points == null)
		return Double.NaN;
	Point3d mid1 = Util3D.getMidPoint(points[0], points[1]);
	Point3d mid2 = Util3D.getMidPoint(points[2], points[3]);
	Vector3d dir = Util3D.vector(mid1, mid2);
	double rise = dir.z;
	double run = Math.sqrt(dir.x * dir.x + dir.y * dir.y);
	return rise/run;
	}
/**
 * Ignores changes within 1e-6 and non-positive widths. For each end, the width becomes a fraction
 * of that door's room edge, centred on the current boundary midpoint, and StrutUtil rebuilds the
 * four corners. A null result leaves everything unchanged.
 */
public void setWidth(UnitDouble width) {
	if (getWidth().epsilonEquals(width, 1e-6) || width.getValueNoUnit() <= 0)
		return;
    Function<DoorInfo, double[]> adjustPoints = di -> {
        // twidth is a span in edge parameters. A 2 m width on an 8 m room edge gives 0.25, so with
        // midt 0.5 the new ends are 0.375 and 0.625.
        double twidth = width.getValue(Geometry.LENGTH_UNIT) / di.attachedEdge.length();
        // Door 1 owns boundary indices 0 and 1; door 2 owns 2 and 3.
        int i = di == d_door1 ? 0 : 2;
        double midt = Util3D.tOnLineSeg(
        		di.attachedEdge.p1, 
        		di.attachedEdge.p2, 
        		Util3D.getMidPoint(d_boundary[i], d_boundary[i+1]));
        double loc1 = midt - twidth * 0.5;
        double loc2 = midt + twidth * 0.5;
        return new double[] {loc1,loc2};
    	};
    double[] adjusted1 = adjustPoints.apply(d_door1);
    double[] adjusted2 = adjustPoints.apply(d_door2);
    Point3d[] newBoundary = StrutUtil.calcStrutBoundaryFull(
    		d_door1.attachedEdge, d_door2.attachedEdge, 
    		adjusted1[0], adjusted1[1], 
    		adjusted2[0], adjusted2[1]);
    if (newBoundary != null) {
    	setBoundary(newBoundary);
    	markTopoDirty();
    	changedEvt(WIDTH);
    	}
	}
/**
 * Reports the wider of the two door edges in metres; ends of 1.2 m and 1.5 m report 1.5 m.
 */
public UnitDouble getWidth() {
	double width = Math.max(
			d_boundary[0].distance(d_boundary[1]),
			d_boundary[2].distance(d_boundary[3]));
	return new UnitDouble(width, SI.METER);
	}
@Override
public boolean isWalkable(Point3d p) {
	return false;
	}
/**
 * Corridors cannot be split, merged or subtracted, so split, add, sub and separate report no
 * change.
 */
public Collection<IEgressComp> split(Point3d l1, Point3d l2) {
	return new ArrayList<>(0);
	}
public boolean add(IEgressComp comp2) {
	return false;
	}
public boolean sub(IEgressComp comp2) {
	return false;
	}
/**
 * Builds a new Model on every call from the exploded corridor geometry, adding faces first and
 * then curves.
 */
@Override
public Model getModel() {
	Model model = new Model();
	IGeom geom = getCorrGeom();
	for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(geom, IFace.class))
		GeomUtil.addFaceToModel(face, model, 0, 0, 0);
	for (ICurve curve : thunderheadeng.geometry.objs.GeomUtil.explode(geom, ICurve.class))
		GeomUtil.addCurveToModel(curve, model, 1, 0);
	return model;
	}
@Override
public boolean isModelCached() {
	return false;
	}
private IPrimProps getFaceProps(IMerlinDispProps props) {
	return props.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, d_material, getColor(), getOpacity());
	}
private IPrimProps getBoundaryProps(IMerlinDispProps props) {
	return props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
	}
/**
 * Display props other than IMerlinDispProps yield nothing. The geometry's children are faces at
 * index 0, border at 1 and, if enabled, the arrow at 2. PropsBuilder entries must be added in that
 * same order, each with the primitive count of its child. The one-way overlay is appended last.
 */
@Override
public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
	if (!(dprops instanceof IMerlinDispProps props))
		return DisplayGeom.EMPTY;
	int drawOptions = props.getCorridorDrawOptions();
	// Bit 2 of the draw options turns on the direction arrow
	DispCorridorGeom cgeom = new DispCorridorGeom(getCorrGeom(), (drawOptions & 2) != 0);
	IGeom geom = cgeom;
	IGeom baseGeom = cgeom.getGeom(false);
	if (thunderheadeng.geometry.objs.GeomUtil.isEmpty(baseGeom))
		return DisplayGeom.EMPTY;
	
	GeomGroup ggroup = (GeomGroup)cgeom.getGeom(false);
	assert ggroup.children.size() >= 2;
	PropsBuilder psrc = new PropsBuilder();
	IGeom faces = ggroup.children.get(0);
	IGeom border = ggroup.children.get(1);
	IPrimProps fprops = getFaceProps(props);
	IPrimProps bprops = getBoundaryProps(props);
	psrc.add(fprops, faces.getNumPrims(IPrimitive.FACE));
	psrc.add(bprops, border.getNumPrims(IPrimitive.EDGE));
	// Index of the next child after faces and border; the arrow, when present, is taken from here.
	int dispIx = 2;
	IPrimProps eprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getOpacity());
	// The arrow takes the colour of the corridor edge props, and its count covers faces, edges and
	// vertices because it mixes a triangle and a line.
	if (cgeom.dirArrow) {
		IGeom arrow = ggroup.children.get(dispIx++);
		IPrimProps aprops = new IPrimProps.GenericProps(eprops.getColor(), null, 2.0d, IPrimProps.DEF_STIPPLE, 1.0d, 0);
		psrc.add(aprops, arrow.getNumPrims(IPrimitive.FACE | IPrimitive.EDGE | IPrimitive.VERTEX));
	}
	geom = appendOnewayGeom(props, geom, psrc, cgeom);
	IPropsSrc propsSrc = psrc.finalizeProps();
	IGeomNode node = GeomNodeUtil.newNode(geom);
	node = GeomUtil.finalizeTexCoords(node, propsSrc);
	return new DisplayGeom(node, propsSrc);
	}
/**
 * Only corridors with a one-way vector get extra direction geometry. propsBuilder is passed along
 * so that geometry can add its props after the corridor's, and a null result leaves geom
 * unchanged.
 */
protected IGeom appendOnewayGeom(IMerlinDispProps props, IGeom geom, PropsBuilder propsBuilder, CorridorGeom cgeom) {
	if (getDirectionVec() != null) {
		Point3d[] boundary = cgeom.getBoundary();
		IGeom dirGeom = EgressDoorDir.generateDisplayGeom(this, props, getDirectionVec(), boundary, 
				getDoor1().getRoom(), getDoor2().getRoom(), propsBuilder);
		if (dirGeom != null)
			geom = thunderheadeng.geometry.objs.GeomUtil.group(geom, dirGeom);
	}	
	return geom;
	}
/**
 * Emits the surface, the closed outline, and then each door's own geometry. The doors use
 * pregenerated results ids so they match the simulation's doors.
 */
@Override
public void getInfernoGeom(List<InfernoGeom> igeoms, IMerlinDispProps dprops) {
	Point3d[] boundary = d_boundary;
	assert boundary != null;
	
	List<IGeom> faces = new ArrayList<>(3);
	// A coplanar boundary within 1e-6 becomes one quad. Otherwise it is split along diagonal 0-2
	// into triangles 0-1-2 and 0-2-3.
	if (Util3D.areCoplanar(1e-6, boundary))
		faces.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
	else {
		faces.add(new Triangle(boundary[0], boundary[1], boundary[2]));
		faces.add(new Triangle(boundary[0], boundary[2], boundary[3]));
		}
	IGeom fgeom = thunderheadeng.geometry.objs.GeomUtil.group(faces);
	igeoms.add(new InfernoGeom(this, InfernoType.STAIR, fgeom, getFaceProps(dprops)));
	
	PolyLine line = new PolyLine(new Point3d[] {
			boundary[0], boundary[1], boundary[2], boundary[3], boundary[0]
			});
	igeoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, line, getBoundaryProps(dprops)));
	
	List<IEgressConnector> connectors = new ArrayList<>();
	getConnectors(connectors, true);
	for (IEgressConnector connector : connectors)
		connector.getInfernoGeom(igeoms, dprops);
	}
@Override
public IGeomNode getGeom() {
	return GeomNodeUtil.newNode(getCorrGeom());
	}
/**
 * Takes a snapshot of the current state. Door widths go in as plain doubles in
 * Geometry.LENGTH_UNIT, or null when unset.
 */
public CorridorGeom getCorrGeom() {
	return new CorridorGeom(
			d_door1.attachedEdge, 
			d_door2.attachedEdge, 
			d_door1.width != null ? d_door1.width.getValue(Geometry.LENGTH_UNIT) : null,
			d_door2.width != null ? d_door2.width.getValue(Geometry.LENGTH_UNIT) : null, 
			d_dirVec, 
			d_boundary);
	}
/**
 * Only CorridorGeom nodes are applied, and anything else is ignored. Edits applied this way also
 * mark topology dirty.
 */
@Override
public void setGeom(IGeomNode node) {
	IGeom geom = node.flatten(). getLocalGeom();
	if (!(geom instanceof CorridorGeom))
		return;
    setGeom((CorridorGeom)geom, true);
	}
/**
 * Applies every field inside one pause so listeners see a single batch of AREA, BOUNDARY and
 * general events.
 */
public void setGeom(CorridorGeom geom, boolean markTopoDirty) {
	try (IDomainObject.EventPause paused = openPause()) {
		d_door1.attachedEdge = geom.edge1;
		d_door2.attachedEdge = geom.edge2;
		d_door1.width = newLenVal(d_door1.width, geom.door1Width);
		d_door2.width = newLenVal(d_door2.width, geom.door2Width);
		d_dirVec = geom.dirVec;
		d_boundary = geom.boundary;
		if (markTopoDirty)
			markTopoDirty();
		changedEvt(AREA, BOUNDARY, Events.EVT_GENERAL);
		}
	}
/**
 * A null new value clears the width, meaning full width. Otherwise the value is converted from
 * Geometry.LENGTH_UNIT into the old width's unit, so a width the user entered in inches stays in
 * inches.
 */
private static UnitDouble newLenVal(UnitDouble oldVal, Double newVal) {
	if (newVal == null)
		return null;
	if (oldVal == null)
		return new UnitDouble(newVal, Geometry.LENGTH_UNIT);
	return UnitDouble.from(newVal, Geometry.LENGTH_UNIT, oldVal.getUnit());
	}
public Collection<IEgressComp> separate() {
	return Collections.emptyList();
	}
/**
 * Cannot add a boundary to a corridor. This just returns itself.
 */
public Collection<? extends IEgressComp> addBoundary(Point3d p1, Point3d p2, double tol) {
	return Arrays.asList(new EgressCorridor[] {this});
	}
@Override
public UnitDouble getArea() {
	Point3d[] boundary = getBoundary();
	double area = boundary == null ? 0 : Util3D.simplePolygonArea(Arrays.asList(boundary));
	return new UnitDouble(area, Geometry.AREA_UNIT);
	}
/**
 * Places a plane through edge1 at parameter edgeT, with its normal along edge1, and intersects
 * edge2's line with it. The slope is rise over run between the two points, or 0 when there is no
 * intersection. Example: edge1 along x hit at (2,0,0) gives plane x=2; edge2 from (0,5,1) to
 * (4,5,1) meets it at (2,5,1), so the slope is 1/5 = 0.2.
 */
public static double getSlope(LineSeg edge1, double edgeT, LineSeg edge2) {
	Vector3d planeNormal = Util3D.vectorN(edge1.p1, edge1.p2);
	Point3d pe1 = edge1.evaluate(edgeT);
	Plane3d plane = new Plane3d(planeNormal, pe1);
	Vector3d dir2 = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
	Point3d pe2 = Inter3D.linePlaneIntersection(edge2.p1, dir2, plane, 1e-6);
	if (pe2 == null)
		return 0.0;
	// Now glean the slope from these points
	Vector3d dir = Util3D.vector(pe1, pe2);
	double rise = dir.z;
	double run = Math.sqrt(dir.x * dir.x + dir.y * dir.y);
	return rise/run;
	}
/**
 * Returns the larger of the widths across the first two and, if present, the last two boundary points.
 */
private static double getMaxWidth(Point3d[] boundary) {
	double maxWidth = boundary[0].distance(boundary[1]);
	if (boundary.length > 2)
		maxWidth = Math.max(maxWidth, boundary[2].distance(boundary[3]));
	return maxWidth;
	}
/**
 * Variant used only for display, carrying the arrow flag. constructGeom reads includeDirArrow, so
 * the flag decides whether the cached group has a third child.
 */
public static class DispCorridorGeom extends CorridorGeom {
private static final long serialVersionUID = -6892581924242060592L;
public final boolean dirArrow;
public DispCorridorGeom(CorridorGeom sg, boolean dirArrow) {
	super(sg.edge1, sg.edge2, sg.door1Width, sg.door2Width, sg.dirVec, sg.boundary);
	this.dirArrow = dirArrow;
	}
@Override
protected boolean includeDirArrow() {
	return dirArrow;
	}
}
/**
 * Immutable geometry value: edges, optional door widths, one-way vector and boundary. Derived
 * geometry is built on demand and held in two soft caches, plain and selectable. optimize,
 * setDirection and transform return a new instance or this, never a mutated one.
 */
public static class CorridorGeom implements IGeom, Serializable, IManipulatable  {
static final long serialVersionUID = 1L;
public final LineSeg edge1;
public final LineSeg edge2;
public final Double door1Width;
public final Double door2Width;
public final Vector2d dirVec;
public final Point3d[] boundary;
/**
 * Transient caches are recreated in readObject because field initialisers do not run during
 * deserialization.
 */
private transient SoftCachedValue<IGeom> d_geom = new SoftCachedValue<>();
private transient SoftCachedValue<IGeom> d_selectableGeom = new SoftCachedValue<>();
/**
 * Arrow head size in geometry units: 0.5 back along the corridor and 0.2 across it.
 */
public static final double ARROW_LENGTH = 0.5;
public static final double ARROW_WIDTH = 0.2;
public CorridorGeom(LineSeg edge1, LineSeg edge2, Double door1Width, Double door2Width, Vector2d dirVec, Point3d[] boundary) {
	this.edge1 = edge1;
	this.edge2 = edge2;
	this.door1Width = door1Width;
	this.door2Width = door2Width;
	this.dirVec = dirVec;
	this.boundary = boundary;
	}
private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
	in.defaultReadObject();
	d_geom = new SoftCachedValue<>();
	d_selectableGeom = new SoftCachedValue<>();
	}
public boolean isValid() {
	return getBoundary() != null;
	}
/**
 * Snaps the edges and each boundary point to existing shared points. It returns this when every
 * point was already shared.
 */
@Override
public CorridorGeom optimize(IPointOptimizer pointOptimizer) {
	LineSeg e1 = edge1.optimize(pointOptimizer);
	LineSeg e2 = edge2.optimize(pointOptimizer);
	Point3d[] newBoundary = new Point3d[boundary.length];
	for (int i=0; i<boundary.length; i++)
		newBoundary[i] = pointOptimizer.getExisting(boundary[i]);
	if (e1 == edge1 && e2 == edge2 && Arrays.equals(boundary, newBoundary))
		return this;
	return new CorridorGeom(e1, e2, door1Width, door2Width, dirVec, newBoundary);
	}
/**
 * Re-expresses the vector against this boundary; a two-point boundary uses its single edge as the
 * reference. Null clears the direction, and this is returned when the adjusted vector is
 * unchanged.
 */
public CorridorGeom setDirection(Vector2d dirVec) {
	Vector2d vec = null;
	if (dirVec != null) {
	    Point3d[] boundary = getBoundary();
	    LineSeg doorDir = boundary.length == 2 ?
	    		new LineSeg(boundary[0], boundary[1]) :
			    new LineSeg(
			    		Util3D.getMidPoint(boundary[0], boundary[3]), 
			    		Util3D.getMidPoint(boundary[1], boundary[2]));
	    vec = EgressDoorDir.adjustForDoor(dirVec, doorDir);
		}
	if (Objects.equals(vec, this.dirVec))
		return this;
	return new CorridorGeom(edge1, edge2, door1Width, door2Width, vec, this.boundary);
	}
@Override
public AABox getBoundingBox(AABox aabb) {
	return getGeom(false).getBoundingBox(aabb);
	}
public boolean isAxisAlignedBlock(TransformInfo parentXform) {
	return false;
	}
@Override
public boolean isShell() {
	return true;
	}
@Override
public int getNumPrims(int types) {
	return getGeom(false).getNumPrims(types);
	}
@Override
public Iterator<Byte> iteratePrimTypes(int offset) {
	return getGeom(false).iteratePrimTypes(offset);
	}
public boolean canExplode() {
	return true;
	}
/**
 * Explodes to the single plain geometry group, not to that group's children.
 */
public Collection<IGeom> explode(Collection<IGeom> prims) {
	prims.add(getGeom(false));
	return prims;
	}
public IDOF getDOF() {
	return IDOF.INVERTIBLE;
	}
public IDOF getRetainingDOF() {
	return IDOF.INVERTIBLE;
	}
/**
 * Transforms every point and edge. If the transformed boundary's normal from corners 0, 1 and 2
 * points down (z below −1e-6), both edges are reversed. Door widths keep their share of their
 * edge: a 1 m door on a 4 m edge scaled to 8 m becomes 2 m.
 */
@Override
public IGeom transform(TransformInfo ti, int options) {
	if (ti.isIdentity())
		return this;
	Matrix4d xform = ti.getMatrix();
	Double newDoor1Width = this.door1Width;
	Double newDoor2Width = this.door2Width;
	double edge1Length = edge1.p1.distance(edge1.p2);
	LineSeg e1 = new LineSeg(Util3D.xform(xform, edge1.p1), Util3D.xform(xform, edge1.p2));
	LineSeg e2 = new LineSeg(Util3D.xform(xform, edge2.p1), Util3D.xform(xform, edge2.p2));
	double e1Length = e1.p1.distance(e1.p2);
	Point3d[] newBoundary = new Point3d[boundary.length];
	for (int i=0; i<boundary.length; i++)
		newBoundary[i] = Util3D.xform(xform, boundary[i]);
	Vector3d v1 = Util3D.vector(newBoundary[0], newBoundary[1]);
	Vector3d v2 = Util3D.vector(newBoundary[0], newBoundary[2]);
	Vector3d normal = Util3D.cross(v1, v2);
	normal.normalize();
	double zdot = normal.dot(GeomConstants.VEC3D_ZPOS);
	// Reversal keeps each edge's direction consistent with the boundary winding after a mirroring
	// transform.
	if (theUtil.lt0(zdot, 1e-6)) {
		e1 = new LineSeg(e1.p2, e1.p1);
		e2 = new LineSeg(e2.p2, e2.p1);
		}
	
	// edge1Length was measured before the transform; edge2's original length is measured inline
	// below.
	if (door1Width != null) {
		double tdw1 = door1Width / edge1Length;
		newDoor1Width = tdw1 * e1Length;
		}
	if (door2Width != null) {
		double tdw2 = door2Width / edge2.p1.distance(edge2.p2);
		newDoor2Width = tdw2 * e2.p1.distance(e2.p2);
		}
	 
	// The 2D vector is lifted to 3D, transformed and projected back to 2D.
	Vector2d newOWVec = dirVec != null ? GeomUtil.to2d(Util3D.xform(xform, GeomUtil.to3d(dirVec, false)), true) : null;
	return new CorridorGeom(e1, e2, newDoor1Width, newDoor2Width, newOWVec, newBoundary);
	}
@Override
public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
	// Picking and searches use the selectable geometry, whose border is a closed outline rather
	// than the two side lines of the plain version.
	getGeom(true).pickBox(source, visFaceEdges, filter, region, isects);
	}
@Override
public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
	getGeom(true).pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}
@Override
public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
	getGeom(true).find(test, result);
	}
@Override
public void getAll(IResult<? super IPrimitive> result) {
	getGeom(true).getAll(result);
	}
public Point3d[] getBoundary() {
	return boundary;
	}
/**
 * Each kind is built by constructGeom on first use and then served from its own cache.
 */
public IGeom getGeom(boolean selectable) {
	if (!selectable)
		return d_geom.get(() -> constructGeom(false));
	return d_selectableGeom.get(() -> constructGeom(true));
	}
///////////////////// START FLAG METHODS /////////////////////////////
// Called only when geom is constructed. Modify behaviors by changing these until we're able to 
// unify two geometries and just select which one to look at.
protected boolean includeDirArrow() {
	return false;
	}
protected boolean includeFaces() {
	return true;
	}
protected boolean includeBorder() {
	return true;
	}
////////////////////// END FLAG METHODS //////////////////////////////
protected IGeom constructGeom(boolean selectable) {
	boolean faces = includeFaces();
	boolean border = includeBorder();
	boolean dirArrow = includeDirArrow();
	
	Point3d[] corrPoints = getBoundary();
	if (corrPoints == null)
	    return EmptyGeom.INSTANCE;
	ArrayList<IGeom> geoms = new ArrayList<>(3);
	if (faces) {
		// Non-planar corners are split into triangles 0-1-2 and 0-2-3.
		if (Util3D.areCoplanar(1e-6, corrPoints))
		    geoms.add(new Quad(
		    		corrPoints[0], 
		    		corrPoints[1], 
		    		corrPoints[2], 
		    		corrPoints[3]));
		else
			geoms.add(new GeomGroup(Arrays.asList(new Triangle[] {
		            new Triangle(corrPoints[0],corrPoints[1],corrPoints[2]),	    		
		            new Triangle(corrPoints[0],corrPoints[2],corrPoints[3])	    		
					})));
		}
	if (border) {
		if (selectable)
			geoms.add(new PolyLine(
				new Point3d[] {
					corrPoints[0], 
					corrPoints[1], 
					corrPoints[2], 
					corrPoints[3],
					corrPoints[0]
					}));
		else
			geoms.add(new GeomGroup(
				Arrays.asList(
					new LineSeg(corrPoints[1], corrPoints[2]),
					new LineSeg(corrPoints[0], corrPoints[3]))
				));
		}
	
	if (dirArrow)
		geoms.add(generateArrow(edge1, edge2, corrPoints));
	
    geoms.trimToSize();
    return new GeomGroup(geoms);
	}
/**
 * Returns empty when either side edge collapses to a point. Otherwise the arrow runs between the
 * door-edge midpoints from the lower door to the upper one. Its triangular head sits ARROW_LENGTH
 * back from the top midpoint and spans ARROW_WIDTH across, parallel to edge 3-2.
 */
protected static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] border) {
    if (border[0].epsilonEquals(border[3], 1e-6) ||
    	border[1].epsilonEquals(border[2], 1e-6))
    	return EmptyGeom.INSTANCE;
	
	Point3d midBottom = Util3D.getMidPoint(border[0], border[1]);
	Point3d midTop = Util3D.getMidPoint(border[2], border[3]);
    if (!isDoor1Bottom(edge1.p1, edge2.p1)) {
        // Door 1 is not the bottom door, so swap the ends so the arrow points from bottom to top.
        Point3d temp = midBottom;
	    midBottom = midTop;
	    midTop = temp;
    	}
	LineSeg line = new LineSeg(midBottom, midTop);
	Vector3d ldir = line.getTangent(0, ICurve.Orient.POSITIVE, true);
	ldir.scale(ARROW_LENGTH);
	Point3d lp = Util3D.sub(midTop, ldir);
	Vector3d crossDir = Util3D.vectorN(border[3], border[2]);
	crossDir.scale(ARROW_WIDTH * 0.5);
	Point3d c1 = Util3D.sub(lp, crossDir);
	Point3d c2 = Util3D.add(lp, crossDir);
	Triangle arrow = new Triangle(c1,c2,midTop);
	TransformInfo xform = TransformUtil.translate(0, 0, 0.01).getInfo();
	arrow = (Triangle)arrow.transform(xform, 0);
	line = (LineSeg)line.transform(xform, 0);
	return new GeomGroup(Arrays.asList(arrow, line));
	}
/**
 * Rebuilds the corridor with its ends swapped: door 2's edge and corner parameters become the
 * first side and door 1's the second. This runs under a read lock on the application data. Returns
 * null unless the result has four corners, and reapplies the one-way vector.
 */
protected CorridorGeom reverse() {
	MerlinData md = MerlinApp.getApp().getData();
	try (MerlinData.ReadLock lock = md.lockRead()) {
    	CorridorGeom corr = this;
    	Point3d[] points = corr.getBoundary();
        LineSeg edge = corr.edge2;
        double t1e1 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[2]);
        double t2e1 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[3]);
        edge = corr.edge1;
        double t1e2 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[0]);
        double t2e2 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[1]);
    	CorridorGeom geom = CorridorUtil.findBoundaryCorr(
    			null, 
    			corr.edge2, t1e1, t2e1, 
    			null, 
    			corr.edge1, t1e2, t2e2, 
    			corr.door1Width,
    			corr.door2Width, 
    			Double.MAX_VALUE, 
    			false);
		if (geom == null || geom.boundary.length == 2)
			return null;
		geom = geom.setDirection(dirVec);
		return geom;
		}
	}
/**
 * Six handles: two that move a whole end onto another room, and four that slide single corners
 * along their room edges.
 */
public void generateManipHandles(Consumer<? super IHandle> handles) {
	handles.accept(new RoomHandle(this, true));
	handles.accept(new RoomHandle(this, false));
	handles.accept(new EdgeLocHandle(this, true, true));
	handles.accept(new EdgeLocHandle(this, true, false));
	handles.accept(new EdgeLocHandle(this, false, true));
	handles.accept(new EdgeLocHandle(this, false, false));
	}
/**
 * Drags one corner along its room edge while keeping that end's width: d_edge1 picks the end, and
 * d_point1 picks its first or second corner. equals ignores the geometry, so the handle for the
 * same corner matches across rebuilds.
 */
protected class EdgeLocHandle implements IHandle {
	private CorridorGeom d_geom;
	private final boolean d_edge1, d_point1;
	public EdgeLocHandle(CorridorGeom geom, boolean edge1, boolean point1) {
		d_geom = geom;
		d_edge1 = edge1;
		d_point1 = point1;
		}
	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof EdgeLocHandle && ((EdgeLocHandle)obj).d_edge1 == d_edge1 && ((EdgeLocHandle)obj).d_point1 == d_point1);
		}
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new Point(getLocation()));
		}
	protected Point3d getLocation() {
		Point3d[] points = d_geom.getBoundary();
		if (d_edge1)
			return d_point1 ? points[0] : points[1];
		else
			return d_point1 ? points[2] : points[3];
		}
	/**
	 * Limits movement to the infinite line through the handle's room edge.
	 */
	public ISnapConstraint getConstraint(Point3d handleLoc) {
		if (d_edge1)
			return new LineConstraint(d_geom.edge1.p1, d_geom.edge1.getTangent(0, ICurve.Orient.POSITIVE, true));
		else
			return new LineConstraint(d_geom.edge2.p1, d_geom.edge2.getTangent(0, ICurve.Orient.POSITIVE, true));
		}
	public Pair<SnapMode,IIsectFilter> getPickFilter() {
		return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
		}
	public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}
	/**
	 * Handles on door 2's side are worked as if on door 1 by swapping edges and widths, and the
	 * result is reversed back afterwards. The dragged point is projected onto the edge line and
	 * turned into a parameter. The partner corner lies one width before it for the first corner
	 * and after it for the second. Any step that fails throws ManipException.
	 */
	@Override
	public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
		MerlinData md = MerlinApp.getApp().getData();
		try (MerlinData.ReadLock lock = md.lockRead()) {
    		LineSeg edge1 = d_geom.edge1;
    		LineSeg edge2 = d_geom.edge2;
			double width1 = d_geom.boundary[0].distance(d_geom.boundary[1]);
			double width2 = d_geom.boundary[2].distance(d_geom.boundary[3]);
			if (!d_edge1) {
				LineSeg temp = edge1;
				edge1 = edge2;
				edge2 = temp;
				double twidth = width1;
				width1 = width2;
				width2 = twidth;
				}
			// Figure out where this point is on the edge and find a length from it, if positive 
			// direction, t on curve + width, if negative, t on curve - width.
			newLoc = Inter3D.nearestPointOnLine(edge1.p1, edge1.getTangent(0, ICurve.Orient.POSITIVE, false), newLoc);
			Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
			double t1 = Util3D.tOnLine(edge1.p1, e1dir, newLoc);
			double widthMult = d_point1 ? -1 : 1;
			// With width1 of 2 m on a 10 m edge and t1 = 0.6, dragging the first corner gives t2 =
			// 0.4 and the second gives 0.8.
			double t2 = t1 + (width1 / edge1.length()) * widthMult;
			double[] e1Ts = Geometry.getEdgeSegment(edge1, t1, t2, 0, 1, 0, true);
			if (e1Ts == null)
				throw new ManipException();
			double t1e1 = e1Ts[0];
			double t2e1 = e1Ts[1];
			CorridorGeom corr = CorridorUtil.findBoundaryCorr(
					null, 
					edge1, t1e1, t2e1, 
					null, 
					edge2, 
					d_geom.door1Width,
					d_geom.door2Width, 
					width1, 
					width2, 
					Double.MAX_VALUE, 
					true);
			if (corr == null || corr.boundary.length != 4)
				throw new ManipException();
			// The swap above made door 2's edge the first side, so reverse restores door 1 as the
			// first end.
			if (!d_edge1) {
				corr = corr.reverse();
				if (corr == null)
					throw new ManipException();
				}
			// Reapplies the one-way vector of the enclosing geometry that created this handle.
			corr = corr.setDirection(dirVec);
			d_geom = corr;
	    	return d_geom;
			}
		}
	@Override
	public Object end() {
		return d_geom;
		}
	}

/**
 * Moves a whole end onto another room edge while the other end stays put; edge 1 stays fixed when
 * d_edge1Fixed is true. The grip sits at the midpoint of the moving end.
 */
protected class RoomHandle implements IHandle {
	private CorridorGeom d_geom;
	private final boolean d_edge1Fixed;
	public RoomHandle(CorridorGeom geom, boolean edge1Fixed) {
		d_geom = geom;
		d_edge1Fixed = edge1Fixed;
		}
	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof RoomHandle && ((RoomHandle)obj).d_edge1Fixed == d_edge1Fixed);
		}
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new Point(getLocation()));
		}
	protected Point3d getLocation() {
		Point3d[] boundary = d_geom.getBoundary();
		if (d_edge1Fixed)
			return Util3D.getMidPoint(boundary[2], boundary[3]);
		else
			return Util3D.getMidPoint(boundary[0], boundary[1]);
		}
	public ISnapConstraint getConstraint(Point3d handleLoc) {
		return null;
		}
	public Pair<SnapMode,IIsectFilter> getPickFilter() {
		return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
		}
	public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}
	/**
	 * Tries each candidate room edge under the snapped position and keeps the first that yields a
	 * four-corner corridor from the fixed end's current span, limited to the wider end width. When
	 * edge 2 is fixed the result is built from edge 2 first and then reversed.
	 */
	@Override
	public Object modify(IsectInfo constraintInfo, Point3d snappedPos) throws ManipException {
		MerlinData md = MerlinApp.getApp().getData();
		try (MerlinData.ReadLock lock = md.lockRead()) {
	    	Point3d[] boundary = d_geom.getBoundary();
	    	LineSeg fixedEdge = d_edge1Fixed ? d_geom.edge1 : d_geom.edge2;
	    	int p1ix = d_edge1Fixed ? 0 : 2;
	    	Point3d fixedEdgeP1 = boundary[p1ix];
	    	// (p1ix + 1) % 4 gives index 1 or 3, the second corner on the fixed end.
	    	Point3d fixedEdgeP2 = boundary[(p1ix + 1) % 4];
	    	double fixedEdgeT1 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, fixedEdgeP1);
	    	double fixedEdgeT2 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, fixedEdgeP2);
	    	
	    	CorridorGeom corridor = null;
	    	double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
			Collection<CorridorUtil.EdgeLoc> edgeLocs = CorridorUtil.getPotentialEdgeLocs(
					MerlinApp.getApp().getData(), 
					snappedPos, 
					1e-6, 
					CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), 
					0);
			// Candidates are tried in the order getPotentialEdgeLocs returns them, so an earlier
			// match wins over a later one.
			if (!edgeLocs.isEmpty()) {
				for (CorridorUtil.EdgeLoc edgeLoc2 : edgeLocs) {
					CorridorGeom cgeom = CorridorUtil.findBoundaryCorr(
							null, 
							fixedEdge, fixedEdgeT1, fixedEdgeT2, 
							edgeLoc2.room, edgeLoc2.edge, 
							d_geom.door1Width,
							d_geom.door2Width, 
							getMaxWidth(d_geom.boundary), 
							maxAngle, 
							false);
					if (cgeom != null && cgeom.boundary.length == 4) {
						corridor = cgeom;
						break;
						}
					}
				}
			if (corridor == null)
				throw new ManipException();
			// The search used edge 2 as its first side, so reverse puts door 1 back first.
			if (!d_edge1Fixed) {
				corridor = corridor.reverse();
				if (corridor == null)
					throw new ManipException();
				}
			corridor = corridor.setDirection(dirVec);
			d_geom = corridor;
	    	return d_geom;
			}
		}
	@Override
	public Object end() {
		return d_geom;
		}
	}
}
/**
 * Settings for one end of a corridor. Its change events go to the owning corridor, and the
 * PROP_TYPES legacy callback nulls the corridor and room references.
 */
public static class DoorInfo extends NamedMerlinObj implements Serializable, Cloneable, ISurrogate {
private static final long serialVersionUID = 1L;
public static final PropertyDefs<DoorInfo> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(
		DoorInfo.class,
		PropertyDefs.legacy(obj -> {
			obj.corridor = null;
			obj.conn = null;
			}),
		NamedMerlinObj.PROPS);
public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.
		build("DoorInfo.WIDTH", new UnitDouble(48,NonSI.INCH),Intl.intl("Width"),"",6).
		attrStoreAsPlainOldData(PROP_TYPES).
		attrGetter(DoorInfo::getWidth, Stream.empty()).
		attrSetter(DoorInfo::setWidth, null).
		attrFinish();
/**
 * Read-only effective width: the explicit width capped at the boundary edge length.
 */
public static final DisplayProp<UnitDouble> TRUE_WIDTH = 
		PROP_TYPES.
    	storeAsReadOnly(EgressDoor.WIDTH).
    	attrGetter((prop,di) -> di.getActualWidth(), Stream.empty()).
    	attrSurrogateEquals(null).
    	attrFinish();
/**
 * Stored internally as a boolean variant but shown as EgressDoorDir values. getState and setState
 * convert between the two forms.
 */
public static final DisplayProp<IVariant<EgressDoorDir>> STATE = PROP_TYPES.
		storeAsPlainOldData(IEgressConnector.STATE).
		attrGetter(DoorInfo::getState, Stream.empty()).
		attrSetter(DoorInfo::setState, null).
		attrComparisonEditor(PropComparisons.factory().optionsVariant(EgressDoorDir.values())).
		attrFinish();
public static final DisplayProp<IEgressFlowrate> FLOWRATE = PROP_TYPES.
    	storeAsPlainOldData(IEgressConnector.FLOWRATE).
    	attrGetter(DoorInfo::getFlowrate, Stream.empty()).
    	attrSetter(DoorInfo::setFlowrate, null).
    	attrFinish();

/**
 * Back-reference to the owning corridor. While it is null, changedEvt fires nothing.
 */
@SkipDep
private EgressCorridor corridor;
private LineSeg attachedEdge;
private UnitDouble width;
private IVariant<Boolean> state;
private IEgressFlowrate flowrate;
@SkipDep
private IEgressOccupiable conn;

public DoorInfo(EgressCorridor corridor, LineSeg attachedEdge, UnitDouble width, IVariant<Boolean> state, IEgressFlowrate flowrate, IEgressOccupiable conn) {
    this.corridor = corridor;
    this.attachedEdge = attachedEdge;
    this.width = width;
    this.state = state;
    this.flowrate = flowrate;
    this.conn = conn;
    }
/**
 * Returns false without firing when not attached to a corridor.
 */
@Override
public boolean changedEvt(Object... changes) {
	return corridor != null ?
			corridor.changedEvt(changes) : 
			false;
	}
@Override
public DoorInfo clone() {return (DoorInfo)super.clone();}
@Override
public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
	return PROP_TYPES;}
public EgressCorridor getCorridor() {
	return corridor;}
public void setCorridor(EgressCorridor corridor) {
	this.corridor = corridor;}
/**
 * Null means full width and is reported as the DOOR_STAIR_WIDTH sentinel.
 */
public UnitDouble getWidth() {
	return width == null ?
			DOOR_STAIR_WIDTH : 
			width;}
/**
 * Maps the sentinel instance back to null. AREA, WIDTH and a general event fire on every call,
 * even when the width is unchanged.
 */
public void setWidth(UnitDouble width) {
	this.width = width == DOOR_STAIR_WIDTH ?
			null : 
			width;
	changedEvt(IEgressOccupiable.AREA, WIDTH, Events.EVT_GENERAL);
	}
/**
 * Converts to the boolean form before comparing, so a state that maps to the current one does not
 * fire an event.
 */
public void setState(IVariant<EgressDoorDir> state) {
	IVariant<Boolean> convertedState = EgressDoorDir.getBooleanEgressDoorDirVariant(state);
	if(this.state.equals(convertedState))
		return;
	this.state = convertedState;
    changedEvt(STATE);
	}
public IVariant<EgressDoorDir> getState() {
	return EgressDoorDir.getEgressDoorDirBooleanVariant(state);
	}
public LineSeg getEdge() {
	return attachedEdge;
	}
public IEgressFlowrate getFlowrate() {return flowrate;}
public void setFlowrate(IEgressFlowrate flowrate) {
	if (Objects.equals(flowrate, this.flowrate))
		return;
	this.flowrate = flowrate;
    changedEvt(FLOWRATE);
	}
public IEgressOccupiable getRoom() {
	return conn;}
public void setRoom(IEgressOccupiable conn) {
    this.conn = conn;
    changedEvt();
    }
/**
 * Builds an EgressDoor on this end's boundary edge, 0-1 or 2-3, whose StrutUtil boundary is as
 * wide as getActualWidth. It copies state and flow rate, and for a one-way corridor it stamps the
 * direction vector, adjusted to this edge, onto the door's open states.
 */
public EgressDoor convertToDoor(EgressCorridor corridor, String name, boolean usePregenResultsIds) {
    LineSeg edge;
    long resultsId;
    // The end is identified by reference against the corridor's d_door1; anything else is treated
    // as door 2.
    if (this == corridor.d_door1) {
        edge = new LineSeg(corridor.d_boundary[0], corridor.d_boundary[1]);
        resultsId = corridor.d_door1ResultsId;
        }
    else {
        edge = new LineSeg(corridor.d_boundary[2], corridor.d_boundary[3]);
        resultsId = corridor.d_door2ResultsId;
        }
    UnitDouble width = getActualWidth(corridor);
    Point3d[] boundary = StrutUtil.calcStrutBoundary(edge, new StrutUtil.StrutParam(0.5d, width.get(Geometry.LENGTH_UNIT)));
	EgressDoor door = new EgressDoor(name, conn, corridor, convert(edge), convert(edge), boundary);
	if (usePregenResultsIds)
		door.setResultsId(resultsId);
	door.setRawState(EgressDoor.convertState(state, null));
	Vector2d dirVec = corridor.getDirectionVec();
	dirVec = EgressDoorDir.adjustForDoor(dirVec, edge);
	applyDirVec(door, dirVec);
	door.setFlowrate(flowrate);
	return door;
	}
/**
 * A null vector leaves the door's state untouched. Otherwise only CONNECTOR_OPEN entries are
 * replaced by open states carrying the vector, and other entries and their times are kept.
 */
private void applyDirVec(EgressDoor door, Vector2d dirVec) {
	if (dirVec == null)
		return;
	List<DiscreteVariant.Entry<EgressConnectorState>> values = VariantUtil.getDiscreteValues(door.getRawState(), true);
	List<DiscreteVariant.Entry<EgressConnectorState>> newValues = new ArrayList<>(values.size());
	for (DiscreteVariant.Entry<EgressConnectorState> entry : values) {
		DiscreteVariant.Entry<EgressConnectorState> newEntry;
		if (entry.val == EgressConnectorState.CONNECTOR_OPEN) 
			newEntry = new DiscreteVariant.Entry<>(entry.t, new EgressConnectorState(false, false, dirVec));
		else
			newEntry = entry;
		newValues.add(newEntry);
		}
	door.setRawState(VariantUtil.newVariant(newValues));
    }
public UnitDouble getActualWidth() {
	return getActualWidth(corridor);
	}
/**
 * Caps the explicit width at this end's boundary width. A 1.5 m setting on a 1.2 m edge yields 1.2
 * m, and no setting yields the edge width.
 */
public UnitDouble getActualWidth(EgressCorridor corridor) {
	double maxWidth;
	if (this == corridor.d_door1) {
		maxWidth = corridor.d_boundary[0].distance(corridor.d_boundary[1]);
	} else {
		maxWidth = corridor.d_boundary[2].distance(corridor.d_boundary[3]);
	}
	UnitDouble maxWidthU = new UnitDouble(maxWidth, Geometry.LENGTH_UNIT);
	if(width == null) return maxWidthU;
	return UnitDouble.min(maxWidthU, width);
}
/**
 * Prints the STAIR_WIDTH label in place of the sentinel, so the NaN width is never formatted.
 */
@Override
public String toString() {
	return String.format(Intl.intl("Width: %1$s Flow Rate: %2$s State: %3$s"),
			getWidth() == DOOR_STAIR_WIDTH ? Intl.intl("STAIR_WIDTH") : EgressDoor.WIDTH.formatValue(corridor, getWidth()), 
			IEgressConnector.FLOWRATE.formatValue(corridor, getFlowrate()), 
			IEgressConnector.STATE.formatValue(corridor, getState()));
}
}
}
