package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.stream.Stream;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.cad.bim.BIMCoveringType;
import thunderheadeng.cad.bim.BIMTransportType;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * Geometry imported from an external file, together with its BIM metadata.
 */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Property definitions for this class, inheriting the NamedMerlinObj ones. d_props is written
	 * only through serialization, and a fresh empty PropertySet replaces it when reset.
	 */
	public static final PropertyDefs<ImportedGeom> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(ImportedGeom.class,
		PropertyDefs.serializedOnly(
			obj -> obj.d_props,
			obj -> obj.d_props = new PropertySet()
		),
		NamedMerlinObj.PROPS
	);
	
	public static DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
		.attrGetter(ImportedGeom::isEnabled, Stream.empty())
		.attrSetter(ImportedGeom::setEnabled, null)
		.attrFinish();
	
	/**
	 * The raw stored visibility flag (d_visible), kept separate from VISIBILITY so the user's
	 * choice survives while the object is disabled.
	 */
	public static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("ImportedGeom.STORED_VISIBILITY", true)
		.attrMarkers(MerlinData.VISIBILITY_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(obj -> obj.d_visible, Stream.empty())
		.attrSetter(ImportedGeom::setVisible, null)
		.attrSurrogateEquals(null)
		.attrFinish();
	
	/**
	 * Effective visibility, derived from ENABLED and STORED_VISIBILITY. It is true only when both
	 * d_visible and d_enabled are true.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(MerlinData.VISIBILITY)
		.attrGetter(ImportedGeom::isVisible, Stream.of(MerlinData.ENABLED, STORED_VISIBILITY))
		.attrSetter(ImportedGeom::setVisible, null)
		.attrFinish();
	
	/**
	 * Option bit 1. It is read only when migrating streams older than VER_0110-era option
	 * handling, in readObject before VER_0133, where it is turned into ImportType.IGNORED and
	 * cleared.
	 */
	@Deprecated
	private static final int OPT_EXCLUDE_FROM_ROOM_EXTRACTION = 1;

	public static final TypedProp<Integer> PROP_OPTIONS = TypedProps.build("OPTIONS", 0)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getOptions, Stream.empty())
		.attrSetter(ImportedGeom::setOptions, null)
		.attrFinish();

	public static final TypedProp<IPropsSrc> PROP_DISPLAY_PROPS = TypedProps.build("DISPLAY_PROPS", IPropsSrc.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getDisplayProps, Stream.empty())
		.attrSetter(ImportedGeom::setDisplayProps, null)
		.attrFinish();

	public static final TypedProp<IGeomNode> PROP_GEOM = TypedProps.build("GEOM", IGeomNode.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getGeom, Stream.empty())
		.attrSetter(ImportedGeom::setGeom, null)
		.attrFinish();
	
	/**
	 * Wrapper combining PROP_GEOM and PROP_DISPLAY_PROPS. Undo restores those two underlying
	 * properties rather than this derived value.
	 */
	static final TypedProp<DisplayGeom> PROP_DISPLAY_GEOM = TypedProps.build("ImportedGeom.DISPLAY_GEOM", DisplayGeom.class, DisplayGeom.EMPTY)
		.attrStoreAsWrapper(PROP_TYPES)
		.attrGetter((prop, obj) -> obj.getDisplayGeom(), Stream.of(PROP_DISPLAY_PROPS, PROP_GEOM))
		.attrSetter(ImportedGeom::setDisplayGeom, null)
		.attrUndoPropRestore(false, PROP_GEOM, PROP_DISPLAY_PROPS)
		.attrFinish();
	
	public static final DisplayProp<IMaterial[]> PROP_MATERIAL = GeomUtil.defineMaterialProp(PROP_TYPES, PROP_DISPLAY_GEOM, MerlinData.MATERIAL);

	public static final DisplayProp<Color> PROP_COLOR = GeomUtil.defineColorProp(PROP_TYPES, PROP_DISPLAY_GEOM, MerlinData.COLOR);
	/**
	 * Read-only mirror of PROP_COLOR, so it changes whenever PROP_COLOR does.
	 */
	public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES.storeAsReadOnly(MerlinData.SEARCH_COLOR)
		.attrGetter(geom -> geom.get(PROP_COLOR), PROP_COLOR).attrFinish();

	public static final DisplayProp<IOpacity> PROP_OPACITY = GeomUtil.defineOpacityProp(PROP_TYPES, PROP_DISPLAY_GEOM, MerlinData.OPACITY);
	
	public static final TypedProp<BIMType> PROP_BIM_TYPE = TypedProps.build("BIM_TYPE", BIMType.class, BIMType.UNKNOWN)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getBIMType, Stream.empty())
		.attrSetter(ImportedGeom::setBIMType, null)
		.attrFinish();

	public static final DisplayProp<String> PROP_OBJECT_TYPE = DisplayProps.build(
		"OBJECT_TYPE", "",
		Intl.intl("Object Type"),
		Intl.intl("The object type as specified in the imported file.")
	)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory().string())
		.attrFinish();

	public static final DisplayProp<ImportType> PROP_IMPORTED_TYPE = DisplayProps.build(
			"IMPORTED_TYPE", ImportType.class, ImportType.OBSTRUCTION,
			Intl.intl("Import Type"),
			"<html>" + Intl.intl(
					"The object type used when generating model elements.<br>"
					+ "This is determined automatically if imported from an IFC file.")
		)
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrFormatValue(type ->
			type.name
		)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory().options(ImportType.values()))
		.attrFinish();

	/**
	 * The door, space and building values default to null, meaning "not supplied by the import".
	 */
	public static final TypedProp<UnitDouble> PROP_DOOR_WIDTH			= TypedProps.build("DOOR_WIDTH", UnitDouble.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> PROP_DOOR_HEIGHT			= TypedProps.build("DOOR_HEIGHT", UnitDouble.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<IGeomNode> PROP_DOOR_VOID			= TypedProps.build("DOOR_VOID", IGeomNode.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Vector3d> PROP_DOOR_DIR				= TypedProps.build("DOOR_DIR", Vector3d.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> PROP_DOOR_IS_ACCESSIBLE		= TypedProps.build("DOOR_IS_ACCESSIBLE", Boolean.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> PROP_DOOR_FLOWRATE		= TypedProps.build("DOOR_FLOWRATE", UnitDouble.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final TypedProp<BIMCoveringType> PROP_COVERING_TYPE	= TypedProps.build("PROP_COVERING_TYPE", BIMCoveringType.class, BIMCoveringType.UNKNOWN)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final TypedProp<BIMTransportType> PROP_TRANSPORT_TYPE	= TypedProps.build("PROP_TRANSPORT_TYPE", BIMTransportType.class, BIMTransportType.UNKNOWN)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final TypedProp<Integer> PROP_SPACE_OCCUPANCY_NUMBER		= TypedProps.build("SPACE_OCCUPANCY_NUMBER", Integer.class, null)
		.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> PROP_SPACE_AREA_PER_OCCUPANT	= TypedProps.build("SPACE_AREA_PER_OCCUPANT", UnitDouble.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Integer> PROP_SPACE_OCCUPANCY_NUMBER_PEAK = TypedProps.build("SPACE_OCCUPANCY_NUMBER_PEAK", Integer.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final TypedProp<String> PROP_BUILDING_PRE_EVACUATION_TIME	= TypedProps.build("BUILDING_PRE_EVACUATION_TIME", String.class, null)
		.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	
	public static final TypedProp<String> PROP_BUILDING_OCC_PROFILES_LIST	= TypedProps.build("BUILDING_OCC_PROFILES_LIST", String.class, null)
		.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	
	/**
	 * This property controls the per-frame visibility of the geometry in Results mode, where
	 * time-variant visibility becomes possible.
	 */
	@SuppressWarnings("unchecked")
	public static final DisplayProp<IVariant<Boolean>> PROP_RESULTS_VISIBILITY = DisplayProps.buildGeneric(
		"RESULTS_VISIBILITY",
		IVariant.class, (IVariant<Boolean>) new ConstVariant<>(true),
		Intl.intl("Results Visibility"),
		Intl.intl("Controls the visibility of the geometry over time when viewed in Results.")
	).attrAddMarkers(MerlinData.SCENARIO_MARKER)
	.attrFormatValue(vis -> VariantUtil.describeVariant(vis, visible -> visible ? Intl.intl("Visible") : Intl.intl("Hidden")))
	.attrStoreAsPlainOldData(PROP_TYPES)
	.attrComparisonEditor(PropComparisons.factory().booleanVariant(Intl.intl("Visible"), Intl.intl("Hidden")))
	.attrFinish();
	
	/** The imported geometry as supplied in input file */
	private Object d_geom;
	/** The imported properties as supplied in input file */
	private IPropsSrc d_propsSrc;
	
	//follow member is ONLY for deserialization - will be null later versions
	//or when setting default UV element set
	@Deprecated
	private Object d_uv;
	
	/**
	 * Bit flags combined with |, such as OPT_EXCLUDE_FROM_ROOM_EXTRACTION.
	 */
	private int d_options;
	private boolean d_visible;
	/** The BIM type for this geometry if one was specified in the input file */
	private BIMType d_bimType;
	//additional property values, stored only through serialization
	private PropertySet d_props;

	//serializable defaults to false, but the field is only used in a later version
	private boolean d_enabled = true;

	/**
	 * Creates an object with empty geometry and the empty display properties.
	 */
	public ImportedGeom(String name) {
		this(name, DisplayGeom.EMPTY);
	}
	
	public ImportedGeom(String name, DisplayGeom dg) {
		this(name, dg.node, dg.props);
	}

	/**
	 * New objects start visible, with no options, BIM type UNKNOWN and an empty property set.
	 */
	public ImportedGeom(String name, IGeomNode geom, IPropsSrc propsSrc) {
		super(name);
		d_geom = geom;
		d_propsSrc = propsSrc;
		d_visible = true;
		d_options = 0;
		d_bimType = BIMType.UNKNOWN;
		d_props = new PropertySet();
	}
	
	/**
	 * d_enabled is set before defaultReadObject, so streams written without the field keep it
	 * true, while a stored value overwrites it.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		d_enabled = true;
		in.defaultReadObject();

		// Streams older than VER_0110 carry UV elements in d_uv and may hold the older IGeom type
		// instead of IGeomNode.
		boolean prior110 = MerlinOIS.isPrior(in, MerlinIO.Version.VER_0110);
		//UV elements are ONLY for deserialization - won't delete elements after migration
		if (d_uv == null && prior110) {
			// A missing UV source in an old stream is treated as "no UV", so the cast below never
			// sees null.
			d_uv = Elements.NO_UV;
		}

		if (prior110) {
			//transfer existing elements to new node structure
			@SuppressWarnings("unchecked")
			IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_uv;
			// d_uv is used only for migration and is cleared so it is not kept afterwards.
			d_uv = null;

			// we need to support IGeom - the older geom nodes
			if (d_geom instanceof IGeom) {
				// Wraps the older IGeom in a node, since every later access casts d_geom to
				// IGeomNode.
				d_geom = GeomNodeUtil.newNode((IGeom) d_geom, Elements.NONE);
			} else {
				assert d_geom instanceof IGeomNode;
			}

			// UV elements are applied only when the old stream actually had them.
			if (uvSrc != Elements.NO_UV) {
				IElemSource<Point2d> uv = uvSrc;
				d_geom = ((IGeomNode) d_geom).applyUVElements("uvset", (pix, oldUV) -> uv.getPrimSource(pix));
			}

			d_geom = ((IGeomNode) d_geom).prune();
		}

		// Older streams may lack these fields. getImportedTypeFromBIMType switches on d_bimType
		// and needs it non-null.
		if (d_bimType == null) {
			d_bimType = BIMType.UNKNOWN;
		}

		if (d_props == null) {
			d_props = new PropertySet();
		}
		
		// Before VER_0133 the imported type was not stored, so it is derived here from the old
		// option flag or from the BIM type.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0133)) {
			// User-excluded geometry becomes IGNORED, and the obsolete bit is cleared so it is not
			// carried forward.
			if ((d_options & OPT_EXCLUDE_FROM_ROOM_EXTRACTION) == OPT_EXCLUDE_FROM_ROOM_EXTRACTION) {
				//exclude user-flagged geom
				setImportedType(ImportType.IGNORED);
				//nuke the flag
				d_options &= ~OPT_EXCLUDE_FROM_ROOM_EXTRACTION;
			} else {
				//map remaining geom to imported type based on BIM specialization
				setImportedType(getImportedTypeFromBIMType());
			}
		}
	}
	
	/**
	 * Sniff the type of 3D object based on our understanding of BIM types. Provides a
	 * "best guess" to initialize the imported type - user should be able to change.
	 * @return the ImportType the underlying type likely qualifies for
	 **/
	public ImportType getImportedTypeFromBIMType() {
		// Relies on d_bimType being non-null, which the constructor and readObject ensure.
		switch (d_bimType) {
			case Ramp: return ImportType.RAMP;
			case RampFlight: return ImportType.RAMP;
			case Slab: return ImportType.FLOOR;
			case Covering:
				// Only flooring coverings become floors. All other coverings are treated as
				// obstructions.
				return (get(ImportedGeom.PROP_COVERING_TYPE) == BIMCoveringType.FLOORING ? ImportType.FLOOR : ImportType.OBSTRUCTION);
			case Stair: return ImportType.STAIR;
			case StairFlight: return ImportType.STAIR;
			case Door: return ImportType.DOOR;
			case TransportElement: {
				switch (get(ImportedGeom.PROP_TRANSPORT_TYPE)) {
					case ESCALATOR: return ImportType.ESCALATOR;
					case MOVINGWALKWAY: return ImportType.MOVING_WALKWAY;
					default: return ImportType.OBSTRUCTION;
				}
			}
			// A space with empty geometry, compared by identity with DisplayGeom.EMPTY.node,
			// cannot form a room and is ignored.
			case Space: return getDisplayGeom().node == DisplayGeom.EMPTY.node ? ImportType.IGNORED : ImportType.ROOM;
			case Building: return ImportType.BUILDING;
			default:
				// Any subtype of Element, or an unknown type, is treated as an obstruction. Every
				// other BIM type is ignored.
				if (isA(BIMType.Element) || isA(BIMType.UNKNOWN))
					return ImportType.OBSTRUCTION;
				return ImportType.IGNORED;
		}
	}

	/**
	 * Tag object with a BIM type
	 *
	 * @param type 	the BIM type to set to the object.
	 */
	public void setBIMType(BIMType type) {
		// No change event is fired when the type is unchanged.
		if (d_bimType == type)
			return;
		d_bimType = type;
		changedEvt(PROP_BIM_TYPE);
	}
	
	/** @return the BIM type of this "object" */
	public BIMType getBIMType() {
		return d_bimType;
	}
	
	/** @return the type of this imported geometry */
	public ImportType getImportedType() {
		return get(PROP_IMPORTED_TYPE);
	}
	
	/** Set the type that will be used when generating a model. */
	public void setImportedType(ImportType importType) {
		set(PROP_IMPORTED_TYPE, importType);
	}

	/** Check if the BIM object represents (meaning-wise) another type. */
	public boolean isA(BIMType type) {
		// Matches by ancestry, so isA(BIMType.Element) is true for every type descending from
		// Element.
		return type.isAncestorOf(getBIMType());
	}
	
	/** @return {@code true} if the object will be treated as a particular type in model generation. */
	public boolean isA(ImportType type) {
		return getImportedType() == type;
	}
	
	/** @return {@code true} if the object is ignored during model generation. */
	public boolean isIgnoredInModelGeneration() {
		return getImportedType() == ImportType.IGNORED;
	}

	/**
	 * Sets an option flag for this object.
	 *
	 * @param newState  {@code true} set the flag, {@code false} unset the flag.
	 * @param options   the options int to set (can combine from the OPT_* flags).
	 **/
	public void setOptionState(boolean newState, int options) {
		// Example: with d_options = 0b101, options = 0b001 and newState false, the result is
		// 0b100. No event is fired if nothing changes.
		int newOpts = (newState ? (d_options | options) : (d_options & ~options));
		if (newOpts == d_options)
			return;
		d_options = newOpts;
		changedEvt(PROP_OPTIONS);
	}
	
	/**
	 * @param options the options id to check the state of (can combine from the OPT_* flags).
	 * @return {@code true} if the option is set.
	 **/
	public boolean getOptionState(int options) {
		// Every requested bit must be set. Passing 0 always returns true.
		return ((d_options & options) == options);
	}
	
	/** @return the options state for this object */
	public int getOptions() {
		return d_options;
	}
	
	public void setOptions(int state) {
		if (state == d_options)
			return;
		this.d_options = state;
		changedEvt(PROP_OPTIONS);
	}

	public boolean isEnabled() {
		return d_enabled;
	}
	
	/**
	 * isVisible depends on d_enabled, so a single event reports both VISIBILITY and ENABLED.
	 */
	public void setEnabled(boolean newValue) {
		if (newValue != d_enabled) {
			d_enabled = newValue;
			// a single event covering both the visibility and enabled properties
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}
	
	/**
	 * The props argument is ignored, and a new DisplayGeom is built on each call. The cast assumes
	 * d_geom is an IGeomNode, which readObject ensures for old streams.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom((IGeomNode) d_geom, d_propsSrc);
	}
	
	public DisplayGeom getDisplayGeom() {
		return getDisplayGeom(null);
	}
	
	/** Set the full imported geom description, both the raw geometry and related properties. */
	public void setDisplayGeom(DisplayGeom dg) {
		pauseUpdates();
		setGeom(dg.node);
		setDisplayProps(dg.props);
		resumeUpdates();
	}
	
	/**
	 * The pickable form depends on whether this object is shown as wireframe.
	 */
	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
		IGeomNode pickable = getGeom().getPickable(validateProgress, dispProps.isWireframe(this));
		return new DisplayGeom(pickable, d_propsSrc);
	}

	/** @return the imported geometry as supplied in input file */
	@Override
	public IGeomNode getGeom() {
		return (IGeomNode) d_geom;
	}

	/** Sets the imported geometry */
	@Override
	public void setGeom(IGeomNode geom) {
		// Uses an identity comparison, so an equal but distinct node still replaces the old one
		// and fires PROP_GEOM.
		if (d_geom == geom)
			return;
		d_geom = geom;
		changedEvt(PROP_GEOM);
	}

	public void setDisplayProps(IPropsSrc props) {
		if (d_propsSrc == props)
			return;
		d_propsSrc = props;
		changedEvt(PROP_DISPLAY_PROPS);
	}

	public IPropsSrc getDisplayProps() {
		return d_propsSrc;
	}
	
	/**
	 * Returns true only when both the stored flag and the enabled flag are set.
	 */
	@Override
	public boolean isVisible() {
		return d_visible && d_enabled;
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Changes only the stored flag. The object stays hidden while it is disabled.
		if (visible == d_visible)
			return;
		
		d_visible = visible;
		changedEvt(STORED_VISIBILITY);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
