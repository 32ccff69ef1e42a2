package merlin.data.egress.scripting;

import java.io.Serial;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Behavior action that sends an occupant to any one of a set of rooms. An empty set means every
 * room that passes the filter, which only a named filter ({@link IFilter}) allows.
 */
public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {
	@Serial
	static final long serialVersionUID = 1L;

	/**
	 * A named choice of rooms. Only filters of this type let an empty room set stand for every
	 * room that passes them, and their toString() names them in the action name.
	 */
	public interface IFilter extends Predicate<IEgressOccupiable> {
		@Override
		String toString();
	}

	public static final PropertyDefs<GotoRooms> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(GotoRooms.class,
			PropertyDefs.serializedOnly(obj -> obj.d_props, (GotoRooms obj) -> obj.d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/** The rooms to choose from; an empty set means every room that passes the filter. */
	public static final DisplayProp<Set<IEgressOccupiable>> PROP_ROOMS = DisplayProps
			.buildGeneric("GotoRooms.ROOMS", Set.class, DisplayProps.emptySet(IEgressOccupiable.class), Intl.intl("Rooms"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(rooms -> MerlinUtil.formatNamedSet(rooms, Intl.intl("[any]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, IEgressOccupiable.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.<Set<IEgressOccupiable>> factory()
					.multiObj(md -> ObjSources.getRooms(md, Intl.intl("[any]"))))
			.attrFinish();

	/** The rooms an empty room set stands for. */
	public static final TypedProp<Predicate<? super IEgressOccupiable>> PROP_FILTER = TypedProps
			.build("GotoRooms.FILTER", theUtil.makeGeneric(Predicate.class), Predicates.alwaysTrue())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<String> NAME = NamedMerlinObj.buildCustomNameProp(PROP_TYPES)
			.attrGetter(GotoRooms::formatName, Stream.of(STORED_NAME, PROP_FILTER, PROP_ROOMS))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	/**
	 * An empty room set means every room that passes the filter.
	 */
	public GotoRooms(Predicate<? super IEgressOccupiable> filter, Set<IEgressOccupiable> rooms) {
		super(null);

		set(PROP_FILTER, filter);
		set(PROP_ROOMS, rooms);
	}

	/**
	 * True when an empty room set may stand for every room that passes the filter: the filter
	 * must name a choice of rooms, since every room at all is no destination.
	 */
	public static boolean getAnyAllowed(Predicate<? super IEgressOccupiable> filter) {
		return filter instanceof IFilter;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	/**
	 * A stored name always wins. Otherwise one room "A" gives "Goto A" ("Goto Refuge <A>" with a
	 * filter named "Refuge"); none or several give "Goto Refuge Rooms", or without a named filter
	 * "Goto Any Room" and "Goto Rooms".
	 */
	private String formatName() {
		String name = getStoredName();
		if (name != null)
			return name;

		Predicate<? super IEgressOccupiable> filter = get(PROP_FILTER);
		Set<IEgressOccupiable> rooms = get(PROP_ROOMS);

		if (filter instanceof IFilter) {
			if (rooms.size() == 1)
				return String.format(Intl.intl("Goto %1$s <%2$s>"), filter.toString(), rooms.iterator().next().getName());
			return String.format(Intl.intl("Goto %s Rooms"), filter.toString());
		}
		if (rooms.size() == 1)
			return String.format(Intl.intl("Goto %s"), rooms.iterator().next().getName());
		if (rooms.isEmpty())
			return Intl.intl("Goto Any Room");
		return Intl.intl("Goto Rooms");
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	/**
	 * The chosen rooms or, when none are chosen, every room of the domain that passes the filter
	 * (none without a domain).
	 */
	@Override
	public IDestination getDestination() {
		Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<>(get(PROP_ROOMS));
		Collection<IEgressOccupiable> destRooms = rooms;

		if (rooms.isEmpty()) {
			Predicate<? super IEgressOccupiable> filter = get(PROP_FILTER);
			destRooms = new LinkedIdentityHashSet<>();
			MerlinData md = getDomain();
			if (md != null)
				for (IEgressOccupiable room : md.floors.flatten(IEgressOccupiable.class))
					if (filter.test(room))
						destRooms.add(room);
		}

		return new Destination(this, rooms, destRooms);
	}

	/**
	 * Any one of a set of rooms. The chosen rooms are kept apart from the rooms they stand for, so
	 * a destination of "any room" differs from one of the same rooms chosen one by one.
	 */
	public static class Destination implements IDestination {
		private final IMerlinObj d_action;
		private final Set<IEgressOccupiable> d_rooms;
		private final Set<IEgressOccupiable> d_destRooms;

		/**
		 * @param action the action that sends the occupant, named in the errors
		 * @param rooms the rooms the action names (empty when it names none)
		 * @param destRooms the rooms the occupant may go to
		 */
		public Destination(IMerlinObj action, Set<? extends IEgressOccupiable> rooms, Collection<? extends IEgressOccupiable> destRooms) {
			d_action = action;
			d_rooms = new LinkedIdentityHashSet<>(rooms);
			d_destRooms = new LinkedIdentityHashSet<>(destRooms);
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this
					|| obj instanceof Destination dest
							&& dest.d_rooms.equals(d_rooms)
							&& dest.d_destRooms.equals(d_destRooms);
		}

		@Override
		public int hashCode() {
			return 0x3c81a5f7 ^ d_destRooms.hashCode();
		}

		/**
		 * Reachable when the source connects to one of the rooms; with no rooms to go to at all
		 * nothing is reachable.
		 */
		@Override
		public IUnreachable getUnreachable(IEgressComp source) {
			if (!d_destRooms.isEmpty() && MerlinUtil.isConnected(source, d_destRooms))
				return null;

			boolean noRooms = d_destRooms.isEmpty();
			return src -> {
				String name = MerlinUtil.getName(src);
				if (noRooms)
					return new SimError(SimError.Level.CRITICAL,
							String.format(Intl.intl("\"%1$s\" has no room to go to in \"%2$s.\""), name, MerlinUtil.getName(d_action)),
							Intl.intl("Choose the rooms of the action, or add rooms that it accepts."),
							src, d_action);
				return new SimError(SimError.Level.CRITICAL,
						String.format(Intl.intl("\"%s\" cannot reach any of the next rooms."), name),
						String.format(Intl.intl("Move \"%s,\" change the next rooms, or connect their rooms."), name),
						src, d_action);
			};
		}

		@Override
		public Collection<? extends IEgressComp> getExitComponents() {
			return d_destRooms;
		}
	}
}
