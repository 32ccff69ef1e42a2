/*
 * Defines a behavior action that sends an occupant toward occupancy targets, storing its settings
 * as properties in a per-object PropertySet: a target set, a filter predicate, and distance and
 * priority preferences. The display name is derived from the stored name, the filter and the
 * targets, and is recomputed when any of those change. getDestination turns the chosen targets
 * into their rooms. When no targets are chosen, it falls back to every target in the domain that
 * passes the filter, and it wraps both room sets in a GotoRooms.Destination.
 */
package merlin.data.egress.scripting;

import java.io.Serial;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class GotoOccTarget extends NamedMerlinObj
		implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {

	@Serial
	static final long serialVersionUID = 1L;

	/**
	 * Only filters implementing this interface have their toString shown in the generated name;
	 * other predicates leave the label without a filter part.
	 */
	public interface IFilter extends Predicate<OccTarget> {
		@Override
		String toString();
	}

	public enum PriorityPref implements ILabeled {

		/** Occupant does not consider target priority at all. */
		NONE(Intl.intl("None"), Intl.intl("The occupant does not consider target priority when choosing a target.")),

		/** Occupant favors lower priority targets. */
		LOWER(Intl.intl("Lower"), Intl.intl("The occupant prefers targets with lower priority.")),

		/** Occupant favors higher priority targets. */
		HIGHER(
				Intl.intl("Higher"), Intl.intl("The occupant prefers targets with higher priority.")),
		;

		public final String name;
		public final String desc;

		PriorityPref(String name, String desc) {

			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getName() {

			return name;
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}

	public enum DistancePref implements ILabeled {

		/** The occupant has no preference for distance. */
		RANDOM(Intl.intl("None"),
				Intl.intl("The occupant has no distance preference. A target is chosen at random from those available.")),

		/** Occupant favors nearest target. */
		NEAREST(Intl.intl("Nearest"), Intl.intl("The nearest available target is chosen.")),
		;

		public final String name;
		public final String desc;

		DistancePref(String name, String desc) {

			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getName() {

			return name;
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}

	/**
	 * Inherits the NamedMerlinObj and IBehaviorAction properties but rejects the inherited NAME,
	 * which the custom NAME below replaces. The serialized-only store is d_props, and the second
	 * lambda gives an object a fresh PropertySet when one is needed.
	 */
	public static final PropertyDefs<GotoOccTarget> PROP_TYPES = PropertyDefs
			.defsInheritPropsOnlyMultiple(GotoOccTarget.class,
					PropertyDefs.serializedOnly(obj -> obj.d_props, (GotoOccTarget obj) -> obj.d_props = new PropertySet()),
					List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/** The occ targets to choose from; an empty set means any target. */
	public static final DisplayProp<Set<OccTarget>> PROP_TARGETS = DisplayProps
			.buildGeneric("GotoOccTarget.LOCATIONS ", Set.class, DisplayProps.emptySet(OccTarget.class),
					Intl.intl("Occ Targets"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(targets -> MerlinUtil.formatNamedSet(targets, Intl.intl("[any]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, OccTarget.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.<Set<OccTarget>> factory()
					.multiObj(md -> ObjSources.getOccTargets(md, Intl.intl("[any]"))))
			.attrFinish();

	/**
	 * Defaults to always-true, so with no filter set, the "any target" fallback in getDestination
	 * accepts every target in the domain.
	 */
	public static final TypedProp<Predicate<? super OccTarget>> PROP_FILTER = TypedProps
			.build(
					"GotoOccTarget.FILTER", theUtil.makeGeneric(Predicate.class), Predicates.alwaysTrue())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** The occupant's preferred distance. */
	public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps
			.build(
					"GotoOccTarget.DIST_PREF", DistancePref.class, DistancePref.RANDOM,
					Intl.intl("Distance Preference"), "<html>"
							+ Intl.intl(
									"Defines the occupant's preference for a target based on the distance<br>to the target. This is secondary to the <b>Priority Preference</b>,<br>but also helps define how the occupant chooses a target."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(v -> v.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(DistancePref.values()))
			.attrFinish();

	/** The occupant's preferred priority. */
	public static final DisplayProp<PriorityPref> PROP_PRIORITY_PREF = DisplayProps
			.build(
					"GotoOccTarget.PRIORITY_PREF", PriorityPref.class, PriorityPref.HIGHER, Intl.intl("Priority Preference"),
					"<html>"
							+ Intl.intl(
									"Defines the occupant's preference for a target based on the<br>target's priority. This interacts with the <b>Distance Preference</b><br>to define how the occupant chooses a target."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(v -> v.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(PriorityPref.values()))
			.attrFinish();

	/**
	 * The getter is declared against STORED_NAME, PROP_FILTER and PROP_TARGETS, so a change to any
	 * of these invalidates the computed name.
	 */
	public static final DisplayProp<String> NAME = NamedMerlinObj.buildCustomNameProp(
			PROP_TYPES)
			.attrGetter(GotoOccTarget::formatName, Stream.of(STORED_NAME, PROP_FILTER, PROP_TARGETS))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	/**
	 * Nothing is validated here. The filter and target set go straight into the property set, and
	 * an empty target set later means "any target".
	 */
	public GotoOccTarget(Predicate<? super OccTarget> filter, Set<OccTarget> locations) {

		super(null);

		set(PROP_FILTER, filter);
		set(PROP_TARGETS, locations);
	}

	/**
	 * Never.
	 */
	@Override
	public boolean isTerminal() {
		return false;
	}

	/**
	 * Never.
	 */
	@Override
	public boolean mustBeLast() {
		return false;
	}

	/**
	 * Never.
	 */
	@Override
	public boolean isImmediate() {
		return false;
	}

	/**
	 * A stored name wins. For example, with an IFilter whose toString is "Exit", one target "Door
	 * A" gives "Goto Exit <Door A>", and zero or several targets give "Goto Exit Occ Targets".
	 * Without an IFilter, one target gives "Goto Door A", none gives "Goto Any Occ Target", and
	 * several give "Goto Occ Targets".
	 */
	private String formatName() {

		var name = super.getStoredName();
		if (name != null) {
			return name;
		}

		var filter = get(PROP_FILTER);
		var locations = get(PROP_TARGETS);

		if (filter instanceof IFilter) {

			var filterName = filter.toString();

			if (get(PROP_TARGETS).size() == 1) {

				return String.format(Intl.intl("Goto %1$s <%2$s>"), filterName, locations.iterator().next().getName());

			} else {

				return String.format(Intl.intl("Goto %s Occ Targets"), filterName);
			}

		} else {

			if (locations.size() == 1) {

				return String.format(Intl.intl("Goto %s"), locations.iterator().next().getName());

			} else if (locations.isEmpty()) {

				return Intl.intl("Goto Any Occ Target");
			} else {
				return String.format(Intl.intl("Goto Occ Targets"));
			}
		}
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public IDestination getDestination() {

		// Maps each target to its room in an identity-based linked set, so several targets in the
		// same room object collapse to one entry while first-seen order is kept.
		Function<Collection<OccTarget>, Set<IEgressOccupiable>> toRooms = locs -> new LinkedIdentityHashSet<>(
				theUtil.map(locs, loc -> loc.getRoom()));

		// d_rooms holds only the rooms of explicitly chosen targets and stays empty for "any
		// target", while destRooms may be widened below.
		var d_rooms = toRooms.apply(get(PROP_TARGETS)); // direct destinations
		var destRooms = (Collection<IEgressOccupiable>) d_rooms; // destination objects

		// An empty target set means any target: every OccTarget under the domain's occTargets that
		// passes PROP_FILTER is resolved to its room. If the object has no domain, destRooms stays
		// empty.
		if (destRooms.isEmpty()) {

			var md = (MerlinData) getDomain();
			if (md != null) {

				destRooms = toRooms.apply(md.occTargets.flatten(OccTarget.class, get(PROP_FILTER)));
			}
		}

		// Passing both sets lets the destination tell the explicitly chosen rooms apart from the
		// full resolved set.
		return new GotoRooms.Destination(this, d_rooms, destRooms);
	}
}
