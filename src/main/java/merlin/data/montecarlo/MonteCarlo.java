/*
 * Defines the Monte Carlo settings as typed, scenario-marked display properties. Each is a static
 * constant built through DisplayProps and registered in the shared PROP_TYPES definitions, which
 * are built on those of RestorableProperties. The type of each default picks its editor: number
 * fields for the count and seed, check boxes for the three randomize switches, and choice lists
 * for the rule enums. DisplayProps gives no editor for the urn or the filter list. The constructor
 * replaces the profile distribution's null default with a per-instance urn, and
 * getAllLocalProperties hands the same static definitions to every instance.
 */
package merlin.data.montecarlo;

import java.util.List;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * The Monte Carlo settings of the model: how many variations of each scenario are run, and what
 * each variation randomizes (occupant positions, properties and profiles, for all occupants or for
 * those the occupant filters select).
 */
public class MonteCarlo extends RestorableProperties {
	private static final long serialVersionUID = 1L;

	/**
	 * Must stay above every property constant: static fields initialize in textual order, and each
	 * constant passes PROP_TYPES to attrStoreAsPlainOldData, so if it were declared lower it would
	 * still be null there.
	 */
	public static final PropertyDefs<MonteCarlo> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(MonteCarlo.class, null,
			RestorableProperties.PROP_TYPES);

	/**
	 * The default 1 is an Integer, so the field editor trims the text and parses it with
	 * Integer.valueOf: " 12 " gives 12, and text that is not a whole number throws
	 * NumberFormatException.
	 */
	public static final DisplayProp<Integer> VARIATION_COUNT = DisplayProps.build("MonteCarlo.VARIATION_COUNT", 1, Intl.intl("Variation Count"),
			Intl.intl("The number of variations of each scenario to run.")).attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The default must stay a long literal: DisplayProps takes the type from the default's runtime
	 * class, so 0 instead of 0L would make this an Integer property with an Integer editor.
	 */
	public static final DisplayProp<Long> RANDOMIZATION_SEED = DisplayProps.build("MonteCarlo.RANDOMIZATION_SEED", 0L, Intl.intl("Randomization Seed"),
			Intl.intl("The seed of the random numbers the variations are made with; the same seed makes the same variations."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> RANDOMIZE_POSITIONS = DisplayProps.build("MonteCarlo.RANDOMIZE_POSITIONS", true,
			Intl.intl("Randomize Positions"), Intl.intl("Each variation places the occupants at new random positions."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> RANDOMIZE_PROPERTIES = DisplayProps.build("MonteCarlo.RANDOMIZE_PROPERTIES", true,
			Intl.intl("Randomize Properties"), Intl.intl("Each variation draws the occupants' properties from their profiles' distributions again."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> RANDOMIZE_PROFILES = DisplayProps.build("MonteCarlo.RANDOMIZE_PROFILES", false,
			Intl.intl("Randomize Profiles"), Intl.intl("Each variation gives the occupants new profiles, as the profile rule says."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The rule enums use the overload with an explicit class; their choice editor lists the enum's
	 * constants in declaration order.
	 */
	public static final DisplayProp<VariationProfileRule> PROFILE_RULE = DisplayProps
			.build("MonteCarlo.PROFILE_RULE", VariationProfileRule.class, VariationProfileRule.SHUFFLE_EXISTING, Intl.intl("Profile Rule"),
					Intl.intl("How the new profiles of randomized occupants are chosen."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/** The distribution new profiles are drawn from; its default (no change) is set by each instance. */
	public static final DisplayProp<IUrn<OccProfile>> PROFILE_DIST = DisplayProps
			.<IUrn<OccProfile>> buildGeneric("MonteCarlo.PROFILE_DIST", IUrn.class, null, Intl.intl("Target Profiles"),
					Intl.intl("The distribution new profiles are drawn from."))
			.attrFormatValueWithToString().attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * DisplayProps matches no editor to List.class, so this builder gets no value editor from it;
	 * the default is the immutable empty list.
	 */
	public static final DisplayProp<List<VariationOccFilter>> OCC_FILTERS = DisplayProps
			.<List<VariationOccFilter>> buildGeneric("MonteCarlo.OCC_FILTERS", List.class, List.of(), Intl.intl("Occupant Filters"),
					Intl.intl("Occupant groups whose occupants are randomized in addition to what is chosen for all occupants."))
			.attrFormatValueWithToString().attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<VariationRoomRule> ROOM_RULE = DisplayProps
			.build("MonteCarlo.ROOM_RULE", VariationRoomRule.class, VariationRoomRule.SAME_ROOM, Intl.intl("Room Rule"),
					Intl.intl("Which rooms randomized occupants may be placed in."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<VariationPositionDistribution> POSITION_DISTRIBUTION = DisplayProps
			.build("MonteCarlo.POSITION_DISTRIBUTION", VariationPositionDistribution.class, VariationPositionDistribution.UNIFORM,
					Intl.intl("Position Distribution"), Intl.intl("How the new positions of randomized occupants are chosen."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/** Settings whose profile distribution gives the no-change profile until one is set. */
	public MonteCarlo(OccProfile noChange) {
		set(PROFILE_DIST, new InfiniteUrn<>(noChange));
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		// The same static definitions for every instance.
		return PROP_TYPES;
	}

	@Override
	public String getName() {
		// A fixed localized label, the same for every instance.
		return Intl.intl("Monte Carlo");
	}
}
