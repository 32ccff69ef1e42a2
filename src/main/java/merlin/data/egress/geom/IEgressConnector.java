package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Stream;

import javax.vecmath.Vector2d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/** A connector that connects to other occupiables. */
public interface IEgressConnector extends IEgressComp, Serializable {
	public static final long serialVersionUID = 4477101711640351489L;
	
	public static final PropertyDefs<IEgressConnector> PROP_TYPES = PropertyDefs.defsRoot(IEgressConnector.class, PropertyDefs.none());
	
	/**
	 * The default is null. Per the tooltip, that means the limit from the Simulation Parameters
	 * applies.
	 */
	public static final DisplayProp<IEgressFlowrate> FLOWRATE = DisplayProps.build("IEgressConnector.FLOWRATE", IEgressFlowrate.class, null,
			Intl.intl("Flow Rate"),
			"<html>"
				+ Intl.intl("If checked, sets a custom flow rate limit for selected doors.<br>"
				+ "If unchecked, uses the default flow rate limit set in the <b>Simulation Parameters</b>.")
			+ "</html>")
		.attrFormatValueWithToString()
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES).attrGetter(IEgressConnector::getFlowrate, Stream.empty()).attrSetter(IEgressConnector::setFlowrate, null)
		.attrSurrogateEquals(null)
	.attrFinish();
	
	/** Raw state that is modeled internally (and in memory) for tracking information that can be used for the
	 * state. */
	public static final TypedProp<IVariant<EgressConnectorState>> RAW_STATE = TypedProps.build(
			"IEgressConnector.RAW_STATE", theUtil.makeGeneric(IVariant.class))
		.attrStoreAsPlainOldData(PROP_TYPES).attrGetter(IEgressConnector::getRawState, Stream.empty()).attrSetter(IEgressConnector::setRawState, null)
		.attrSurrogateEquals(null)
	.attrFinish();
	
	/** State variant. */
	public static final DisplayProp<IVariant<EgressDoorDir>> STATE = DisplayProps.<IVariant<EgressDoorDir>>build("IEgressConnector.STATE",
			theUtil.makeGeneric(IVariant.class), new ConstVariant<>(EgressDoorDir.ALL), Intl.intl("State"), "")
		.attrFormatValue(s -> VariantUtil.describeVariant(s, d -> d.name))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsWrapper(PROP_TYPES).attrGetter(IEgressConnector::getState, RAW_STATE).attrSetter(IEgressConnector::setState, null)
		.attrComparisonEditor(PropComparisons.factory().optionsVariant(EgressDoorDir.values()))
	.attrFinish();
	
	/**
	 * Stored through RAW_STATE. Reading it looks only at the variant's initial value, and setting
	 * it replaces only that initial value.
	 */
	public static final DisplayProp<EgressDoorDir> TRAVEL_DIR = DisplayProps.build("IEgressConnector.ONEWAY_DIR",
			EgressDoorDir.class, EgressDoorDir.ALL,
			Intl.intl("One-Way"), "")
		.attrFormatValue(d -> d.name)
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsWrapper(PROP_TYPES).attrGetter(IEgressConnector::getDirection, RAW_STATE).attrSetter(IEgressConnector::setDirection, null)
		.attrComparisonEditor(null)
	.attrFinish();
	
	/**
	 * Defaults to a constant wait of zero seconds.
	 */
	public static final DisplayProp<IDistributedVal<UnitDouble>> WAIT_TIME = DisplayProps.buildGeneric("IEgressConnector.WAIT_TIME", 
		IDistributedVal.class, new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)), Intl.intl("Wait Time"), "")
		.attrFormatValueWithToString()
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES).attrGetter(IEgressConnector::getWaitTime, Stream.empty()).attrSetter(IEgressConnector::setWaitTime, null)
		.attrSurrogateEquals(null)
		.attrComparisonEditor(PropComparisons.factory().distributedValue(1))
	.attrFinish();
	
	/** Gets the raw connector state. */
	public abstract IVariant<EgressConnectorState> getRawState();
	
	/** Sets the raw connector state. */
	public abstract void setRawState(IVariant<EgressConnectorState> state);
	
	/** Gets the door direction state derived from the raw state. */
	public default IVariant<EgressDoorDir> getState() {
		// Not stored separately. It is recomputed from RAW_STATE on every read, so it always
		// matches the raw state.
		return EgressConnectorState.getDoorDirStateVariant(get(RAW_STATE));
	}
	
	/** Sets the raw state from a door direction state. */
	public default void setState(IVariant<EgressDoorDir> state) {
		// The whole raw variant is replaced. adjustForDoor turns each door direction into this
		// connector's direction vector.
		IVariant<EgressConnectorState> newState = EgressConnectorState.getConnectorStateVariant(state, this::adjustForDoor);
		set(RAW_STATE, newState);
	}
	
	/** Travel direction of the initial raw state. */
	public default EgressDoorDir getDirection() {
		// Assumes RAW_STATE is non-null and that its initial value is an EgressConnectorState.
		// Otherwise the cast or the call fails.
		return ((EgressConnectorState)VariantUtil.getInitialValue(get(RAW_STATE))).toDoorDir();
	}
	
	/**
	 * Null means open, with no one-way direction. A non-null vector is stored as the one-way
	 * direction. Only the initial value of the variant changes, and later values are kept.
	 */
	public default void setDirectionVec(Vector2d out) {
		// Returns without setting anything if the vector is unchanged. Objects.equals also treats
		// two nulls as equal.
		if(java.util.Objects.equals(out, getDirectionVec())) return;
		boolean open = out == null;
		IVariant<EgressConnectorState> prevState = get(RAW_STATE);
		set(RAW_STATE, VariantUtil.setInitialValue(prevState, new EgressConnectorState(open, false, out)));
	}
	
	/** Sets the direction for this connector. */
	public default void setDirection(EgressDoorDir out) {
		// The implementation decides the vector for each EgressDoorDir. A null result makes the
		// connector open.
		Vector2d vec = adjustForDoor(out);
		setDirectionVec(vec);
	}
	
	/**
	 * Same assumptions as getDirection. Null here means the connector is open, as stored by
	 * setDirectionVec.
	 */
	public default Vector2d getDirectionVec() {
		return ((EgressConnectorState)VariantUtil.getInitialValue(get(RAW_STATE))).openDir;
	}
	
	/** Gets the direction vector for a door direction. */
	public abstract Vector2d adjustForDoor(EgressDoorDir out);
	
	/** Gets the connected components. */
	public abstract IEgressOccupiable[] getConnectedComps();
	/** Is this an exit? */
	public boolean isExit();
	
	/** Gets the width of this door. */
	public abstract UnitDouble getUDWidth();
	
	/** Gets extra geometry provided by this connector. */
	public abstract EgressRoom getExtraGeom(IEgressOccupiable main);
	/** Gets the flowrate to use with this connector. */
	public abstract IEgressFlowrate getFlowrate();
	/**
	 * Null clears the custom limit, so the simulation default applies.
	 */
	public abstract void setFlowrate(IEgressFlowrate flowrate);
	
	/** Gets shared edges with {@code main}. */
	public abstract Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable main);

	/** Gets the wait time for this connector. */
	public abstract IDistributedVal<UnitDouble> getWaitTime();
	/** Sets the wait time for this connector. */
	public abstract void setWaitTime(IDistributedVal<UnitDouble> ud);
}
