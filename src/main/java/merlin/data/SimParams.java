/*
 * Holds the model's simulation parameters as restorable properties; the one property defined here
 * is the maximum run time, stored as a plain value and marked as part of the scenario.
 */
package merlin.data;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;

/** The simulation parameters of the model. */
public class SimParams extends RestorableProperties {
	private static final long serialVersionUID = 1L;

	/**
	 * Must be initialized before RUNTIME_MAX, whose builder stores into it; the definitions also
	 * take both storage and properties from RestorableProperties.
	 */
	public static final PropertyDefs<SimParams> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(SimParams.class, null,
			RestorableProperties.PROP_TYPES);

	/** The longest time a simulation runs. */
	public static final DisplayProp<UnitDouble> RUNTIME_MAX = DisplayProps
			.build("SimParams.RUNTIME_MAX", UnitDouble.class, new UnitDouble(10000.0, SI.SECOND), Intl.intl("Max Simulation Time"),
					Intl.intl("The simulation stops at this time even if occupants remain."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public String getName() {
		return Intl.intl("Simulation Parameters");
	}
}
