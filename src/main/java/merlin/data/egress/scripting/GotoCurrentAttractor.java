/*
 * A behavior action that sends an occupant toward its current trigger. Three scenario-marked
 * properties configure it: an arrival radius that defaults to 1 m, a tracking mode, and a policy
 * for when the trigger cannot be reached. The two enums supply both the stored option values and
 * the localized labels and descriptions that editors show. The action's destination is one shared
 * stateless object. It never reports the target as unreachable, and it throws when asked for exit
 * components.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;
import static merlin.data.MerlinData.SCENARIO_MARKER;
import static merlin.data.property.PropComparisons.factory;
import static merlin.data.property.PropertyDefs.defsInheritPropsOnlyMultiple;
import static merlin.data.property.PropertyDefs.serializedOnly;
import static thunderheadeng.util.Filters.reject;

import java.util.Collection;
import java.util.List;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;

public class GotoCurrentAttractor
	extends NamedMerlinObj
	implements IBehaviorAction, IDestinationAction
{
	static final long serialVersionUID = 1L;

//~ Inner Enums ===========================================================================================================================

	public enum Tracking
		implements ILabeledEnum,
					ILabeled
	{
		/**
		 * Each constant pairs a short localized label with a longer localized tooltip description;
		 * the embedded newlines break the description text into lines.
		 */
		DYNAMIC_ONCE(intl("Go to trigger"), intl("The occupant seeks their current trigger until they are within the arrival\nradius and there is a clear line-of-sight to the trigger.")),
		DYNAMIC_CONTINUOUS(intl("Follow trigger"), intl("The occupant seeks and follows the trigger as long as the\ntrigger still exists.")),
		INITIAL_LOC(intl("Go to initial location"), intl("The occupant records the location of their current trigger when the action\nis started, and then seeks that point until they are within the arrival radius\nand there is a clear line-of-sight to the point.\nNOTE: The trigger might not still be at the point when the occupant\narrives."));

		/**
		 * The localized label, returned by getName and used by the property formatters to display
		 * a chosen value instead of the constant's identifier.
		 */
		public final String name;

		public final String desc;

		private Tracking(String name, String desc)
		{
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getDescription()
		{
			return desc;
		}

		@Override
		public String getName()
		{
			return name;
		}
	}

	public enum TargetUnreachable
		implements ILabeledEnum,
					ILabeled
	{
		SKIP(intl("Skip action"), intl("This action is skipped.")),
		WAIT(intl("Wait"), intl("The occupant waits until the trigger becomes reachable again."));

		public final String name;

		public final String desc;

		private TargetUnreachable(String name, String desc)
		{
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getDescription()
		{
			return desc;
		}

		@Override
		public String getName()
		{
			return name;
		}
	}

//~ Static Fields/Initializers ============================================================================================================

	public static final PropertyDefs<GotoCurrentAttractor> PROP_TYPES =
		defsInheritPropsOnlyMultiple(
			GotoCurrentAttractor.class,
			serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES),
			reject(NamedMerlinObj.NAME));

	/**
	 * The default is 1.0 metre. The value is stored as plain data in the property set that
	 * PROP_TYPES reaches through d_props, and the scenario marker exposes it to scenario-level
	 * editing and comparison.
	 */
	public static final DisplayProp<UnitDouble> PROP_ARRIVAL_RADIUS =
		DisplayProps.build(
			"GotoCurrentAttractor.ARRIVAL_RADIUS",
			new UnitDouble(1.0, SI.METER),
			intl("Arrival Radius"),
			intl("The distance to the trigger at which the occupant decides they have reached the trigger."),
			0)
			.attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(factory().unitdouble(0))
			.attrFinish();

	/**
	 * The default is DYNAMIC_ONCE. Values display through the enum's localized name field, and the
	 * comparison editor offers every Tracking constant as an option.
	 */
	public static final DisplayProp<Tracking> PROP_TRACKING =
		DisplayProps.build(
			"GotoCurrentAttractor.TRACKING",
			Tracking.class,
			Tracking.DYNAMIC_ONCE,
			intl("Tracking"),
			intl("Defines how the occupant will track the trigger."))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrFormatValue(v -> v.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(factory().options(Tracking.values()))
			.attrFinish();

	/**
	 * The default is SKIP, so an unreachable trigger makes the action be skipped unless WAIT is
	 * chosen.
	 */
	public static final DisplayProp<TargetUnreachable> PROP_UNREACHABLE =
		DisplayProps
			.build(
				"GotoCurrentAttractor.PROP_UNREACHABLE",
				TargetUnreachable.class,
				TargetUnreachable.SKIP,
				intl("Destination unreachable"),
				intl("Defines what to do if the trigger becomes unreachable, such as if all paths to the trigger become blocked."))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrFormatValue(v -> v.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(factory().options(TargetUnreachable.values()))
			.attrFinish();

	/**
	 * The computed name falls back to a localized default label whenever no name has been stored.
	 * STORED_NAME is listed as the property the computed value is derived from.
	 */
	public static final DisplayProp<String> NAME =
		buildCustomNameProp(PROP_TYPES)
		.attrGetter(
			obj -> {
				String name = obj.getStoredName();
				if (name == null)
				{
					name = intl("Goto Current Trigger");
				}

				return name;
			}, STORED_NAME)
		.attrFinish();


//~ Instance Fields =======================================================================================================================

	private PropertySet d_props = new PropertySet();

//~ Constructors ==========================================================================================================================

	public GotoCurrentAttractor()
	{
		// Passing null leaves the stored name unset, so NAME yields the default label, and no
		// property is written.
		super(null);
	}

	/**
	 * Only the radius and the unreachable policy are written into the property set; tracking is
	 * not a parameter and is left unset.
	 */
	public GotoCurrentAttractor(String name, UnitDouble arriveRad, TargetUnreachable unreachable)
	{
		super(name);
		this.set(PROP_ARRIVAL_RADIUS, arriveRad);
		this.set(PROP_UNREACHABLE, unreachable);
	}

//~ Methods ===============================================================================================================================

	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public IDestination getDestination()
	{
		// A single shared instance is returned because Destination holds no state, so every action
		// of this type hands out the same object.
		return Destination.INSTANCE;
	}

//~ Inner Classes =========================================================================================================================

	private static class Destination
		implements IDestination
	{
		public static final Destination INSTANCE = new Destination();

		@Override
		public IUnreachable getUnreachable(IEgressComp source)
		{
			// destinations of this type are always treated as reachable
			return null;
		}

		/**
		 * This always throws a checked Exception with no message instead of returning components,
		 * so any caller asking this destination for exit components must catch it.
		 */
		@Override
		public Collection<? extends IEgressComp> getExitComponents()
			throws Exception
		{
			throw new Exception();
		}
	}
}
