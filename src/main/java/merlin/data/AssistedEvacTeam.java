/*
 * Defines a team, a named object whose description property is declared here, and the group type
 * that holds teams and team subgroups in the model. Teams inherit the named-object properties and
 * add their own to a property set written with each team.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.PropertySet;

/**
 * A team of assistants: occupants that assist the occupants who need assistance. Assisting
 * occupants join a team, and occupants waiting for assistance name the teams that may help them.
 */
public class AssistedEvacTeam extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	/**
	 * Builds on the named-object properties; the two lambdas read d_props or replace it with a new
	 * empty set.
	 */
	public static final PropertyDefs<AssistedEvacTeam> PROPS = PropertyDefs.defsInheritPropsOnly(AssistedEvacTeam.class,
			PropertyDefs.<AssistedEvacTeam> serializedOnly(o -> o.d_props, o -> o.d_props = new PropertySet()), NamedMerlinObj.PROPS);

	/**
	 * Starts as the empty string and is stored as plain data in the PROPS set.
	 */
	public static final DisplayProp<String> PROP_DESC = DisplayProps.build("AssistedEvacTeam.DESC", "", Intl.intl("Description"),
			Intl.intl("A description of the team."))
			.attrStoreAsPlainOldData(PROPS).attrFinish();

	private PropertySet d_props = new PropertySet();

	public AssistedEvacTeam(String name) {
		super(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROPS;
	}

	@Override
	public AssistedEvacTeam clone() {
		return (AssistedEvacTeam) super.clone();
	}

	/** The root of the assisting teams. */
	public static class AssistedEvacTeamComp extends Composite<AssistedEvacTeam> {
		private static final long serialVersionUID = 1L;

		public AssistedEvacTeamComp() {
			this(Intl.intl("Assisted Evacuation Teams"));
		}

		public AssistedEvacTeamComp(String name) {
			super(name);
		}

		@Override
		public Predicate<IMerlinObj> getFilter() {
			// Composite.add with checkFilter turns away anything that is not a team or a team
			// group.
			return obj -> obj instanceof AssistedEvacTeam || obj instanceof AssistedEvacTeamComp;
		}

		@Override
		public Composite<?> newGroup(String name) {
			// Subgroups are team groups too, so they keep this filter.
			return new AssistedEvacTeamComp(name);
		}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Team Group");
		}
	}
}
