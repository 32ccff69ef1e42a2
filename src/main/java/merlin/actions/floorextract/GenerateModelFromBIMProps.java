/*
 * Holds the settings for generating a model from imported building geometry as typed, storable
 * properties with defaults. Each constant builds one property and registers it in PROP_TYPES,
 * which also inherits the parent class's definitions. getAllLocalProperties hands that table to
 * the property code, and GenerateModelPropsDlg reads and writes most of these values through its
 * load and save methods.
 */
package merlin.actions.floorextract;

import merlin.data.IMerlinObj;
import merlin.data.RestorableProperties;
import merlin.data.property.PropertyDefs;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class GenerateModelFromBIMProps extends RestorableProperties {
	private static final long serialVersionUID = 1L;
	/**
	 * This must stay above the property constants: static fields initialize in textual order, so
	 * each attrStoreAsPlainOldData(PROP_TYPES) call would otherwise receive null.
	 */
	private static final PropertyDefs<GenerateModelFromBIMProps> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(GenerateModelFromBIMProps.class, null, RestorableProperties.PROP_TYPES);
	public static final String KEY = "GenerateModelFromBIMProps";

	/**
	 * The string passed to build is the property's name, and the second argument is its default,
	 * whose type matches the TypedProp type; lengths and angles carry their units in the default.
	 */
	public static final TypedProp<UnitDouble> MAX_SLOPE =
			TypedProps.build("MAX_SLOPE", new UnitDouble(45.0, NonSI.DEGREE_ANGLE)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	/**
	 * SLOPE_INCLUSIVE and SEARCH_OPTIONS are not among the settings the dialog loads or saves, so
	 * they keep whatever value the object already holds.
	 */
	public static final TypedProp<Boolean> SLOPE_INCLUSIVE =
			TypedProps.build("SLOPE_INCLUSIVE", false).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Integer> SEARCH_OPTIONS =
			TypedProps.build("SEARCH_OPTIONS", 3).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> HEAD_HEIGHT =
			TypedProps.build("HEAD_HEIGHT", new UnitDouble(1.8, SI.METER)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> MIN_COMP_WIDTH =
			TypedProps.build("MIN_COMP_WIDTH", new UnitDouble(0.5, SI.METER)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> CLOSE_GAPS =
			TypedProps.build("CLOSE_GAPS", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> CLOSE_GAP_TOLERANCE =
			TypedProps.build("CLOSE_GAP_TOLERANCE", new UnitDouble(0.15, SI.METER)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> NAME_FROM_IMPORTED_GEOM =
			TypedProps.build("NAME_FROM_IMPORTED_GEOM", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> EXTRACT_STAIRS =
			TypedProps.build("EXTRACT_STAIRS", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> MAX_STAIR_RISER =
			TypedProps.build("MAX_STAIR_RISER", new UnitDouble(0.4, SI.METER)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> MAX_STAIR_TREAD_GAP =
			TypedProps.build("MAX_STAIR_TREAD_GAP", new UnitDouble(0.1, SI.METER)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> EXTRACT_DOORS =
			TypedProps.build("EXTRACT_DOORS", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> DEL_SMALL_ROOMS =
			TypedProps.build("DEL_SMALL_ROOMS", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> DEL_ROOMS_IN_SOLIDS =
			TypedProps.build("DEL_ROOMS_IN_SOLIDS", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	/**
	 * The default is the square of the gap tolerance default, 0.15 m × 0.15 m = 0.0225 m². It must
	 * be declared after CLOSE_GAP_TOLERANCE so that defVal exists, and it is computed once, so it
	 * does not follow later changes to the tolerance.
	 */
	public static final TypedProp<UnitDouble> MIN_ROOM_AREA =
			TypedProps.build("MIN_ROOM_AREA", CLOSE_GAP_TOLERANCE.defVal.multiply(CLOSE_GAP_TOLERANCE.defVal)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> EXTRACT_ONLY_TOPS_OF_SOLIDS =
			TypedProps.build("EXTRACT_ONLY_TOPS_OF_SOLIDS", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> GENERATE_OCCUPANTS =
			TypedProps.build("GENERATE_OCCUPANTS", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> GENERATE_PROFILES =
			TypedProps.build("GENERATE_PROFILES", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();


	/**
	 * Returning this class's table exposes the properties above, together with the inherited ones.
	 */
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
