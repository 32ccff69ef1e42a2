package merlin.data.montecarlo;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;

/** The Monte Carlo settings of the model: how many variations of each scenario are run. */
public class MonteCarlo extends RestorableProperties {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<MonteCarlo> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(MonteCarlo.class, null,
			RestorableProperties.PROP_TYPES);

	public static final DisplayProp<Integer> VARIATION_COUNT = DisplayProps.build("MonteCarlo.VARIATION_COUNT", 1, Intl.intl("Variation Count"),
			Intl.intl("The number of variations of each scenario to run.")).attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public String getName() {
		return Intl.intl("Monte Carlo");
	}
}
