/*
 * Holds a reference to an occupant group together with a role chosen at construction, either
 * joining or leading. The role can only be read through the property system. The name is always
 * derived from the role and the group, and setName does nothing. Unlike the waiting and waypoint
 * actions, this one reports itself as immediate.
 */
package merlin.data.egress.scripting;

import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Instructs an occupant to join or lead a group.
 */
public class JoinOccGroup
		extends AMerlinObj
		implements IBehaviorAction, IDirectDependent<MerlinData> {
	static final long serialVersionUID = 1L;

	/**
	 * Filters out the inherited plain NAME property so that PROP_NAME can supply the derived name.
	 */
	public static final PropertyDefs<JoinOccGroup> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(JoinOccGroup.class,
			PropertyDefs.none(),
			IBehaviorAction.PROP_TYPES,
			Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Keeps the group as plain data with a strong dependency on the OccGroupObj value, and accepts
	 * any group.
	 */
	public static final TypedProp<OccGroupObj> PROP_GROUP = TypedProps
			.build("JoinOccGroup.GROUP", OccGroupObj.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(JoinOccGroup::getGroup, Stream.empty())
			.attrSetter(JoinOccGroup::setGroup, null)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(
					prop,
					DLink.STRONG,
					OccGroupObj.class,
					Predicates.alwaysTrue()))
			.attrFinish();

	/**
	 * Read-only, with no setter; surrogate comparison uses the framework default.
	 */
	public static final TypedProp<Type> PROP_TYPE = TypedProps
			.build("JoinOccGroup.TYPE", Type.class)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(instance -> instance.type, Stream.empty())
			.attrSurrogateEquals(PropertyDefsFramework::defaultSurrogateEquals)
			.attrFinish();

	/**
	 * Recomputed whenever the role or the group changes.
	 */
	public static final DisplayProp<String> PROP_NAME = PROP_TYPES
			.storeAsReadOnly(NamedMerlinObj.NAME)
			.attrGetter(
					JoinOccGroup::getName,
					Stream.of(PROP_TYPE, PROP_GROUP))
			.attrFinish();

	private OccGroupObj d_group;
	public Type type;

	public JoinOccGroup(OccGroupObj group, Type type) {
		d_group = group;
		this.type = type;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	/**
	 * Fires the change event on every call, even when the same group is set again.
	 */
	public void setGroup(OccGroupObj value) {
		d_group = value;
		changedEvt(PROP_GROUP);
	}

	public OccGroupObj getGroup() {
		return d_group;
	}

	@SuppressWarnings("null")
	@Override
	public String getName() {
		// Requires a non-null type, since switching on null throws. LEAD_GROUP gives the lead text
		// and any other value gives the join text; a null group drops the group name.
		switch (type) {
			case LEAD_GROUP:
				return d_group != null ? String.format(Intl.intl("Lead Group <%s>"), d_group.getName())
						: Intl.intl("Lead Group");
			default:
				return d_group != null ? String.format(Intl.intl("Join Group <%s>"), d_group.getName())
						: Intl.intl("Join Group");
		}
	}

	@Override
	public void setName(@SuppressWarnings("unused") String name) {
		// no action
	}

	public static enum Type {
		JOIN_GROUP,
		LEAD_GROUP;
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}
}
