package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.gui.stat.guiCurveUtil;
import merlin.util.Dependencies;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

/**
 * A movement group template: the settings of a movement group, and how groups are made from the
 * occupants of a source: a number of members drawn from a distribution (smaller groups allowed or
 * not), either overall or per profile.
 */
public class OccGroupTypeObj extends OccGroupObj {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<OccGroupTypeObj> PROPS = PropertyDefs.defsInheritStorageAndProps(OccGroupTypeObj.class, null, OccGroupObj.PROPS);

	public static final DisplayProp<ICurve> PROP_PREF_NUMBER_OF_MEMBERS = DisplayProps.build("OccGroupType.PREF_NUMBER_OF_MEMBERS", ICurve.class,
			(ICurve) new ConstantCurve<>(new UnitDouble(2.0, Unit.ONE)), Intl.intl("Number of Members"),
			Intl.intl("The number of members a group is made with."))
			.attrFormatValue(c -> guiCurveUtil.format(c)).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

	public static final DisplayProp<Boolean> PROP_ALLOW_SMALLER_GROUPS = DisplayProps.build("OccGroupType.ALLOW_SMALLER_GROUPS", false,
			Intl.intl("Allow Smaller Groups"), Intl.intl("Whether a group may be made with fewer members when there are not enough occupants."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

	/** The fewest members of a smaller group; null while smaller groups are not allowed. */
	public static final DisplayProp<ICurve> PROP_MIN_NUMBER_OF_MEMBERS = DisplayProps.build("OccGroupType.MIN_NUMBER_OF_MEMBERS", ICurve.class,
			(ICurve) new ConstantCurve<>(new UnitDouble(1.0, Unit.ONE)), Intl.intl("Min. Number of Members"),
			Intl.intl("The fewest members a smaller group is made with."))
			.attrFormatValue(c -> c == null ? "" : guiCurveUtil.format(c)).attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS)
			.attrFinish();

	/** The three settings of the number of members, shown and set together. */
	public static final DisplayProp<GroupCreationDataObj> PROP_CREATION = DisplayProps.build("OccGroupType.CREATION", GroupCreationDataObj.class,
			null, Intl.intl("Group Creation"), Intl.intl("How many members each group is made with."))
			.attrFormatValue(d -> d == null ? "" : d.toString())
			.attrStoreAsWrapper(PROPS)
			.attrGetter((OccGroupTypeObj o) -> new GroupCreationDataObj(o),
					Stream.of(PROP_PREF_NUMBER_OF_MEMBERS, PROP_ALLOW_SMALLER_GROUPS, PROP_MIN_NUMBER_OF_MEMBERS))
			.attrSetter((OccGroupTypeObj o, GroupCreationDataObj d) -> {
				o.set(PROP_PREF_NUMBER_OF_MEMBERS, d.prefNumberOfMembers);
				o.set(PROP_ALLOW_SMALLER_GROUPS, d.allowSmallerGroups);
				o.set(PROP_MIN_NUMBER_OF_MEMBERS, d.minNumberOfMembers);
			}, null)
			.attrUndoPropRestore(false, PROP_PREF_NUMBER_OF_MEMBERS, PROP_ALLOW_SMALLER_GROUPS, PROP_MIN_NUMBER_OF_MEMBERS)
			.attrFinish();

	/** Whether the numbers of members are given per profile (PROP_PROFILE_DATA) instead of overall. */
	public static final DisplayProp<Boolean> PROP_SPECIFY_PROFILES = DisplayProps.build("OccGroupType.SPECIFY_PROFILES", false,
			Intl.intl("Specify Number of Members per Profile"), Intl.intl("Whether the number of members is given for each profile."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

	/** The number of members of each profile; a profile left out gives none. */
	public static final TypedProp<Map<OccProfile, GroupCreationDataObj>> PROP_PROFILE_DATA = TypedProps
			.build("OccGroupType.PROFILE_DATA", theUtil.<Map<OccProfile, GroupCreationDataObj>> makeGeneric(Map.class),
					Collections.<OccProfile, GroupCreationDataObj> emptyMap())
			.attrStoreAsPlainOldData(PROPS)
			.attrDependency(prop -> newProfileKeysDependency(prop))
			.attrFinish();

	/** The profile of the leader, or null for a leader of any profile. */
	public static final DisplayProp<OccProfile> PROP_LEADER_PROFILE = DisplayProps.build("OccGroupType.LEADER_PROFILE", OccProfile.class, null,
			Intl.intl("Leader's Profile"), Intl.intl("The profile the leader of the group has."))
			.attrFormatValue(p -> p == null ? Intl.intl("[Any]") : p.getName())
			.attrStoreAsPlainOldData(PROPS)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, OccProfile.class, Predicates.alwaysTrue()))
			.attrFinish();

	/** The profiles keyed in the map are weak references: a removed profile leaves the map, a replaced one takes its entry. */
	private static DepCallback<MerlinData, OccGroupTypeObj, Map<OccProfile, GroupCreationDataObj>, OccProfile> newProfileKeysDependency(
			TypedProp<Map<OccProfile, GroupCreationDataObj>> prop) {
		return new DepCallback<>(DLink.WEAK, OccProfile.class, (md, src, map) -> map.keySet().stream(), Predicates.alwaysTrue(),
				new DepCallback.ReplaceDep<MerlinData, OccGroupTypeObj, Map<OccProfile, GroupCreationDataObj>, OccProfile>((md, src) -> src.get(prop),
						(md, src, old) -> Undo.insertUndoEntry_propRestore(md, src, prop), (md, src, map) -> src.set(prop, map),
						(md, src, map, old, replacement) -> {
							if (map == null || !map.containsKey(old))
								return map;
							Map<OccProfile, GroupCreationDataObj> result = new LinkedHashMap<>();
							map.forEach((k, v) -> {
								if (k != old)
									result.put(k, v);
								else if (replacement != null)
									result.put(replacement, v);
							});
							return result;
						}));
	}

	public OccGroupTypeObj() {
		this(Intl.intl("Movement Group Template"));
	}

	public OccGroupTypeObj(String name) {
		super(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROPS;
	}

	@Override
	public OccGroupTypeObj clone() {
		return (OccGroupTypeObj) super.clone();
	}

	/** A template holds no members. */
	@Override
	public Predicate<IMerlinObj> getFilter() {
		return obj -> false;
	}

	/**
	 * How many members a group is made with: the preferred number, and, when smaller groups are
	 * allowed, the fewest (null otherwise).
	 */
	public static class GroupCreationDataObj implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;

		public GroupCreationDataObj(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}

		/** The settings of the template. */
		public GroupCreationDataObj(OccGroupTypeObj type) {
			this(type.get(PROP_PREF_NUMBER_OF_MEMBERS), type.get(PROP_ALLOW_SMALLER_GROUPS), type.get(PROP_MIN_NUMBER_OF_MEMBERS));
		}

		/** The settings for a profile the template gives no members of: none. */
		public GroupCreationDataObj(OccProfile profile) {
			this(new ConstantCurve<>(new UnitDouble(0.0, Unit.ONE)), false, new ConstantCurve<>(new UnitDouble(0.0, Unit.ONE)));
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof GroupCreationDataObj d && d.allowSmallerGroups == allowSmallerGroups
					&& Objects.equals(d.prefNumberOfMembers, prefNumberOfMembers) && Objects.equals(d.minNumberOfMembers, minNumberOfMembers);
		}

		@Override
		public int hashCode() {
			return Objects.hash(prefNumberOfMembers, allowSmallerGroups, minNumberOfMembers);
		}

		@Override
		public String toString() {
			String pref = guiCurveUtil.format(prefNumberOfMembers);
			return allowSmallerGroups ? String.format(Intl.intl("%s, min. %s"), pref, guiCurveUtil.format(minNumberOfMembers)) : pref;
		}
	}

	/**
	 * The root of the movement group templates. It also holds {@link #NO_GROUP_TYPE}, the template
	 * that stands for "not in a group", which is not one of its members.
	 */
	public static class OccGroupTypeComp extends Composite<OccGroupTypeObj> {
		private static final long serialVersionUID = 1L;

		@SkipDep
		public OccGroupTypeObj NO_GROUP_TYPE;

		public OccGroupTypeComp() {
			this(Intl.intl("Movement Group Templates"));
			initNoGroupType();
		}

		public OccGroupTypeComp(String name) {
			super(name);
		}

		private void initNoGroupType() {
			NO_GROUP_TYPE = new OccGroupTypeObj(Intl.intl("No Group"));
		}

		@Override
		public Predicate<IMerlinObj> getFilter() {
			return obj -> obj instanceof OccGroupTypeObj || obj instanceof OccGroupTypeComp;
		}

		@Override
		public Composite<?> newGroup(String name) {
			return new OccGroupTypeComp(name);
		}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Movement Group Template Group");
		}

		/** Takes the members and the "no group" template of the other root. */
		@Override
		public void loadFrom(Composite<OccGroupTypeObj> other) {
			super.loadFrom(other);
			if (other instanceof OccGroupTypeComp comp && comp.NO_GROUP_TYPE != null)
				NO_GROUP_TYPE = comp.NO_GROUP_TYPE;
			if (NO_GROUP_TYPE == null)
				initNoGroupType();
		}
	}
}
