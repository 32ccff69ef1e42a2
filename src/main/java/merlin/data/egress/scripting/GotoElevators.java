/*
 * A behavior action that sends occupants to a chosen set of elevators, or to every elevator in the
 * model when the set is empty. It can optionally aim at a given target floor instead of each
 * elevator's discharge floor. The elevator set and the floor are plain fields exposed as display
 * properties through getter and setter lambdas, with weak dependencies. Change events fire only
 * when the value really changes. Each call to getDestination builds a Destination that splits
 * elevator-room doors into target-floor doors and the rest, tests reachability against the rest,
 * and lists one exit room per enabled elevator.
 */
package merlin.data.egress.scripting;

import static java.lang.String.format;
import static merlin.Intl.intl;
import static merlin.data.MerlinData.SCENARIO_MARKER;
import static merlin.data.property.DisplayProps.emptySet;
import static merlin.data.property.PropComparisons.factory;
import static merlin.data.property.PropertyDefs.defsInheritPropsOnlyMultiple;
import static merlin.data.property.PropertyDefs.legacy;
import static merlin.util.Dependencies.newDependencyAsValue;
import static merlin.util.Dependencies.newDependencyInSet;
import static thunderheadeng.util.Filters.reject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

public class GotoElevators
	extends NamedMerlinObj
	implements IBehaviorAction,
				IDestinationAction,
				IDirectDependent<MerlinData>
{
	/**
	 * Serialized instances carry this fixed value, so changing it makes previously saved objects
	 * fail to deserialize.
	 */
	static final long serialVersionUID = -7706651152609813492L;

//~ Static Fields/Initializers ============================================================================================================

	public static final PropertyDefs<GotoElevators> PROP_TYPES =
		defsInheritPropsOnlyMultiple(
			GotoElevators.class,
			legacy(null),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES),
			reject(NamedMerlinObj.NAME));

	/**
	 * The default is an empty set, displayed as "[any]", which matches the rule used in
	 * Destination that an empty selection means every elevator. Each member elevator is tracked as
	 * a weak dependency.
	 */
	public static final DisplayProp<Set<Elevator>> PROP_ELEVATORS =
		DisplayProps.buildGeneric("GotoElevators.ELEVATORS", Set.class, emptySet(Elevator.class), intl("Elevators"), "")
			.attrAddMarkers(SCENARIO_MARKER)
			.attrFormatValue(elevators -> MerlinUtil.formatNamedSet(elevators, intl("[any]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(GotoElevators::getElevators, Stream.empty())
			.attrSetter(GotoElevators::setElevators, null)
			.attrDependency(prop -> newDependencyInSet(prop, DLink.WEAK, Elevator.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(factory().<Elevator>multiObj(md -> ObjSources.getElevators(md, intl("[any]"))))
			.attrFinish();

	/**
	 * A null floor means each elevator's own discharge floor is used, which is why null is
	 * displayed with the "Discharge Floor" label.
	 */
	public static final DisplayProp<Floor> PROP_FLOOR =
		DisplayProps.build("GotoOccTarget.PROP_FLOOR", Floor.class, null, intl("Target Floor"), "")
			.attrAddMarkers(SCENARIO_MARKER)
			.attrFormatValue(floor -> floor == null ? intl("Discharge Floor") : floor.getName())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(GotoElevators::getTargetDischarge, Stream.empty())
			.attrSetter(GotoElevators::setTargetDischarge, null)
			.attrDependency(prop -> newDependencyAsValue(prop, DLink.WEAK, Floor.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(factory().<Floor>singleObj(md -> ObjSources.getFloors(md, intl("Discharge Floor"))))
			.attrFinish();

	/**
	 * When no name is stored, the name is derived from the elevator set: one elevator gives "Goto
	 * <elevator name>", an empty set gives the any-elevator label, and two or more give the
	 * generic plural label. PROP_ELEVATORS is listed as a source because the result depends on it.
	 */
	public static final DisplayProp<String> NAME =
		buildCustomNameProp(PROP_TYPES)
		.attrGetter(
			obj -> {
				String name = obj.getStoredName();
				if (name == null)
				{
					if (obj.d_elevators.size() == 1)
					{
						name = format(intl("Goto %s"), obj.d_elevators.iterator().next().getName());
					}
					else if (obj.d_elevators.isEmpty())
					{
						name = intl("Goto Any Elevator");
					}
					else
					{
						name = format(intl("Goto Elevators"));
					}
				}

				return name;
			}, Stream.<TypedProp>of(STORED_NAME, PROP_ELEVATORS))
		.attrFinish();


//~ Instance Fields =======================================================================================================================

	private Collection<Elevator> d_elevators;

	/**
	 * When this is null, Destination uses each elevator's discharge floor as the target floor.
	 */
	private Floor d_targetDischarge;

//~ Constructors ==========================================================================================================================

	public GotoElevators(Set<Elevator> elevators)
	{
		// The target floor is passed as null, so each elevator's own discharge floor is used.
		this(elevators, null);
	}

	public GotoElevators(Set<Elevator> elevators, Floor targetDischarge)
	{
		super(null);
		// The caller's set is stored by reference, so later changes the caller makes to that set
		// show through this action.
		d_elevators = elevators;
		d_targetDischarge = targetDischarge;
	}

//~ Methods ===============================================================================================================================

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// convert legacy collection types to a linked identity set
		if (d_elevators instanceof List || d_elevators instanceof IdentityHashSet)
		{
			// After this conversion d_elevators is a Set, which the casts in getElevators and
			// Destination require; a List left in place would make those casts throw
			// ClassCastException.
			d_elevators = new LinkedIdentityHashSet(d_elevators);
		}
	}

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

	public void setElevators(Set<Elevator> elevators)
	{
		// Contents are compared with setsEqual, so assigning an equal set fires no change event; a
		// new set is kept by reference, not copied.
		if (!theUtil.setsEqual(d_elevators, elevators))
		{
			d_elevators = elevators;
			changedEvt(PROP_ELEVATORS);
		}
	}

	public void setTargetDischarge(Floor floor)
	{
		// This is an identity comparison: only a different Floor object replaces the field and
		// fires PROP_FLOOR.
		if (d_targetDischarge != floor)
		{
			d_targetDischarge = floor;
			changedEvt(PROP_FLOOR);
		}
	}

	public Set<Elevator> getElevators()
	{
		// The returned set is a read-only view over the live field, so callers see later changes
		// but cannot modify the set through it.
		return Collections.unmodifiableSet((Set<Elevator>)d_elevators);
	}

	public Floor getTargetDischarge()
	{
		return d_targetDischarge;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public IDestination getDestination()
	{
		// A new Destination is built on each call. It captures the elevator-room doors as they are
		// at this moment, while its equals and hashCode read the enclosing action's current
		// elevator set.
		return new Destination();
	}

	private int surrogateHashCode()
	{
		int hash = 7;

		for (Elevator elevator : getElevators())
		{
			hash = 31 * hash + theUtil.hashCode(elevator);
		}

		return hash;
	}

//~ Inner Classes =========================================================================================================================

	public class Destination
		implements IDestination
	{
		/**
		 * These are the doors of elevator rooms that are not on the target floor; getUnreachable
		 * tests reachability against this set.
		 */
		private final Set<IEgressConnector> d_connectors;
		/**
		 * These are the doors of each elevator's room on the target floor, or on the discharge
		 * floor when no target floor is set.
		 */
		private final Set<IEgressConnector> d_dischargeDoors;

		public Destination()
		{
			// An empty selection expands to every Elevator found under the model's elevators
			// group. The cast requires getDomain to return the owning MerlinData, so the action
			// must belong to a model before a destination is built.
			Collection<Elevator> elevators =
				d_elevators.isEmpty() ?
					((MerlinData)getDomain()).elevators.getDeepMembers(Elevator.class) :
					d_elevators;
			Set<IEgressConnector> connectors = new LinkedIdentityHashSet<>();
			Set<IEgressConnector> dischargeDoors = new LinkedIdentityHashSet<>();

			for (Elevator elevator : elevators)
			{
				for (ElevatorRoom er : elevator.getDeepMembers(ElevatorRoom.class))
				{
					// Rooms are compared by identity. Example: with no target floor and an
					// elevator discharging at floor 1, the room mapped to floor 1 goes to
					// dischargeDoors, while its rooms on floors 2 and 3 go to connectors.
					if (er == elevator.getFloorLevelMap().get(d_targetDischarge != null ? d_targetDischarge : elevator.getDischargeFloor()))
					{
						dischargeDoors.addAll(er.getDoors());
					}
					else
					{
						connectors.addAll(er.getDoors());
					}
				}
			}

			d_connectors = connectors;
			d_dischargeDoors = dischargeDoors;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Equality uses only the enclosing actions' current elevator sets and ignores the
			// captured doors, so destinations built before and after a floor change still compare
			// equal.
			return
				obj == this ||
					obj instanceof Destination &&
					((Destination)obj).getElevators().equals(d_elevators);
		}

		@Override
		public int hashCode()
		{
			return 0xFAEE8F ^ d_elevators.hashCode();
		}

		protected Set<Elevator> getElevators()
		{
			return (Set<Elevator>)d_elevators;
		}

		@Override
		public IUnreachable getUnreachable(IEgressComp source)
		{
			// A null result means reachable, the same convention the trigger destination uses.
			// Otherwise a lazily built error is returned.
			if (MerlinUtil.isConnected(source, d_connectors))
			{
				return null;
			}
			else
			{
				return
					new IUnreachable()
					{
						// The message is built for the source passed to getError, which can differ
						// from the component given to getUnreachable. It is always reported at the
						// CRITICAL level.
						@Override
						public SimError getError(IMerlinObj source)
						{
							String name = MerlinUtil.getName(source);
							return
								new SimError(
									SimError.Level.CRITICAL,
									format(intl("\"%s\" cannot reach the next elevator."), name),
									format(intl("Move \"%s\" or change the next destination."), name),
									source);
						}
					};
			}
		}

		@Override
		public Collection<? extends IEgressComp> getExitComponents()
		{
			// The elevator list is recomputed on each call instead of reusing the constructor's
			// result, so any change to the model's elevators after construction is reflected here.
			Collection<Elevator> elevators =
				d_elevators.isEmpty() ?
					((MerlinData)getDomain()).elevators.getDeepMembers(Elevator.class) :
					d_elevators;
			List<IEgressComp> exitComps = new ArrayList<>(elevators.size());

			for (Elevator elevator : elevators)
			{
				PropValue<Boolean> enabled = elevator.getWithDetails(MerlinData.ENABLED);
				// Only elevators whose ENABLED value is present and false are skipped; an absent
				// value counts as enabled.
				if (enabled.asOption().map(val -> !val).orElse(false))
				{
					continue;
				}

				ElevatorRoom targetExit = (ElevatorRoom)elevator.getFloorLevelMap().get(elevator.getDischargeFloor());
				// A set target floor overrides the discharge floor. Example: with discharge floor
				// 1 and target floor 3, the room mapped to floor 3 is added.
				if (d_targetDischarge != null)
				{
					targetExit = (ElevatorRoom)elevator.getFloorLevelMap().get(d_targetDischarge);
				}
				exitComps.add(targetExit);
			}

			return exitComps;
		}
	}
}
