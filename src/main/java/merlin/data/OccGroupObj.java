/*
 * Defines a movement group, whose members are proxies of occupants, together with its properties
 * and a root container for such groups. Each static property definition registers with PROPS, and
 * an instance keeps the values in its own d_props set, which PROPS reaches through the two
 * accessors given to serializedOnly. Membership is checked by a shared filter that accepts only
 * proxies of EgressAgent objects, and a group may not nest subgroups. OccGroupComp is the root,
 * holding groups and folders of its own kind.
 */
package merlin.data;

import java.awt.Color;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.Dependencies;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * A movement group: occupants (held as proxies) that move together, keeping within a distance of
 * each other, optionally following a leader.
 */
public class OccGroupObj extends Composite<Proxy<EgressAgent>> implements IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	/**
	 * The first accessor hands PROPS this object's d_props to read and write. The second puts a
	 * fresh empty PropertySet in its place.
	 */
	public static final PropertyDefs<OccGroupObj> PROPS = PropertyDefs.defsInheritPropsOnly(OccGroupObj.class,
			PropertyDefs.<OccGroupObj> serializedOnly(o -> o.d_props, o -> o.d_props = new PropertySet()), Composite.PROP_TYPES);

	public static final DisplayProp<String> PROP_DESC = DisplayProps.build("OccGroup.DESC", "", Intl.intl("Description"),
			Intl.intl("A description of the group."))
			.attrStoreAsPlainOldData(PROPS).attrFinish();

	public static final DisplayProp<UnitDouble> PROP_MAX_DISTANCE = DisplayProps.build("OccGroup.MAX_DISTANCE", new UnitDouble(3.0, SI.METER),
			Intl.intl("Max. Distance"), Intl.intl("The largest distance between members the group allows; farther members wait or hurry."), 0)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

	public static final DisplayProp<UnitDouble> PROP_SLOWDOWN_TIME = DisplayProps.build("OccGroup.SLOWDOWN_TIME", new UnitDouble(3.0, SI.SECOND),
			Intl.intl("Slowdown Time"), Intl.intl("The time over which members ahead slow down to wait for the others."), 1)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

	public static final DisplayProp<Boolean> PROP_REQUIRES_GROUP_LEADER = DisplayProps.build("OccGroup.REQUIRES_GROUP_LEADER", false,
			Intl.intl("Follow Leader"), Intl.intl("Whether the members follow a leader instead of moving as equals."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

	public static final DisplayProp<Boolean> PROP_SOCIAL_DIST_IN_GROUP = DisplayProps.build("OccGroup.SOCIAL_DIST_IN_GROUP", false,
			Intl.intl("Keep Comfort Distance in Group"), Intl.intl("Whether members keep their comfort distance from each other."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

	public static final DisplayProp<Color> PROP_COLOR = DisplayProps.build("OccGroup.COLOR", Color.class, Color.LIGHT_GRAY, Intl.intl("Color"),
			Intl.intl("The color the group is shown in."))
			.attrStoreAsPlainOldData(PROPS).attrFinish();

	/** The member the others follow; none until one is chosen, and none again when it leaves. */
	public static final TypedProp<EgressAgent> PROP_GROUP_LEADER = TypedProps.build("OccGroup.GROUP_LEADER", EgressAgent.class, null)
			.attrStoreAsPlainOldData(PROPS)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, EgressAgent.class, Predicates.alwaysTrue()))
			.attrFinish();

	/**
	 * Built by TagsUtil against PROPS, so tag values sit in the same d_props set as the other
	 * properties.
	 */
	public static final DisplayProp<Set<Tag>> PROP_TAGS = TagsUtil.<OccGroupObj> buildTagsProp(PROPS).attrFinish();

	/**
	 * Holds the values of the properties registered with PROPS. It is not final, because PROPS may
	 * replace it with an empty set through the second accessor.
	 */
	private PropertySet d_props = new PropertySet();

	public OccGroupObj(String name) {
		super(name);
		// A new group starts with a random light color, so groups made one after another are
		// likely shown in different colors.
		d_props.set(PROP_COLOR, theUtil.newRandomLightColor());
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROPS;
	}

	/**
	 * Shared by every instance. Both tests must pass: a proxy of any other object fails, and so
	 * does a bare EgressAgent that is not wrapped in a proxy.
	 */
	private static final Predicate<IMerlinObj> s_filter = obj -> obj instanceof Proxy<?> p && p.getObj() instanceof EgressAgent;

	/** Only proxies of occupants are members. */
	@Override
	public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}

	/** A group of occupants holds no subgroups. */
	@Override
	public boolean canAddGroup() {
		return false;
	}

	@Override
	public OccGroupObj clone() {
		// The cast succeeds as long as Composite.clone returns an object of the same runtime
		// class.
		return (OccGroupObj) super.clone();
	}

	/** The root of the movement groups. */
	public static class OccGroupComp extends Composite<OccGroupObj> {
		private static final long serialVersionUID = 1L;

		public OccGroupComp() {
			this(Intl.intl("Movement Groups"));
		}

		public OccGroupComp(String name) {
			super(name);
		}

		@Override
		public Predicate<IMerlinObj> getFilter() {
			// Accepts groups and nested folders of this kind; anything else, such as occupant
			// proxies, is rejected here.
			return obj -> obj instanceof OccGroupObj || obj instanceof OccGroupComp;
		}

		@Override
		public Composite<?> newGroup(String name) {
			// A new folder is an OccGroupComp, so it applies the same filter and can hold further
			// folders.
			return new OccGroupComp(name);
		}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Movement Group Folder");
		}
	}
}
