/*
 * Behavior action that abandons reserved occupant targets: either the most recently used one or
 * all of them, as chosen by the WHICH property stored in d_props. The displayed name cannot be
 * edited, because NAME is a read-only property computed by getName from WHICH and setName ignores
 * its argument. The action reports itself as immediate, not terminal, and not required to come
 * last in a sequence.
 */
package merlin.data.egress.scripting;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;

public class AbandonOccTargets extends AMerlinObj implements IBehaviorAction {
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Data
	private static final long serialVersionUID = 1L;

	/**
	 * Choice of targets to abandon; shortDesc serves as both the enum's name and WHICH's formatted
	 * value, while longDesc is its description.
	 */
	public static enum Which implements ILabeled {
		MOST_RECENT(Intl.intl("Most Recent"), Intl.intl("Abandons the most recently used occupant target.")),
		ALL(Intl.intl("All"), Intl.intl("Abandons all reserved occupant targets."));

		public final String shortDesc;
		public final String longDesc;

		private Which(String shortDesc, String longDesc) {
			this.shortDesc = shortDesc;
			this.longDesc = longDesc;
		}

		@Override public String getName() { return shortDesc; }
		@Override public String getDescription() { return longDesc; }
	}

	/**
	 * Inherits IBehaviorAction's properties except the editable NAME, which is replaced below by a
	 * derived one.
	 */
	public static final PropertyDefs<AbandonOccTargets> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(
			AbandonOccTargets.class, PropertyDefs.serializedOnly(
					obj -> obj.d_props,
					obj -> obj.d_props = new PropertySet()),
			IBehaviorAction.PROP_TYPES, Filters.reject(NamedMerlinObj.NAME));
	/**
	 * Defaults to ALL, so a new action abandons every reserved target until it is changed; the
	 * comparison editor offers both enum values.
	 */
	public static final DisplayProp<Which> WHICH = DisplayProps.build(-1289179601, Which.class, Which.ALL, Intl.intl("Locations"), Intl.intl("Defines which location(s) will be abandoned."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(which -> which.shortDesc).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(Which.values())).attrFinish();
	/**
	 * Read-only name computed by getName; WHICH is passed with the getter as the property the name
	 * is derived from.
	 */
	public static final DisplayProp<String> NAME = PROP_TYPES.storeAsReadOnly(NamedMerlinObj.NAME).attrGetter((AbandonOccTargets obj) -> obj.getName(), WHICH).attrFinish();

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance Data
	private PropertySet d_props = new PropertySet();
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Getters/Setters
	@Override public boolean isTerminal() { return false; }
	@Override public boolean mustBeLast() { return false; }
	@Override public boolean isImmediate() { return true; }

	/**
	 * Maps the stored choice to a fixed label: for example, MOST_RECENT gives "Abandon Most Recent
	 * Occ Target". The empty return is reached only past the failing assert.
	 */
	@Override public String getName() { switch(get(WHICH)) {
		case MOST_RECENT: return Intl.intl("Abandon Most Recent Occ Target");
		case ALL: return Intl.intl("Abandon All Occ Targets");
		default: assert(false); break;
	} return ""; }

	@Override public void setName(String name) { }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// MerlinObj Methods
	@SuppressWarnings("unchecked")
	@Override public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
