package merlin.data.egress.scripting;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.Predicates;

/**
 * Script action that waits until the end.
 * It must always be the last action in a list.
 */
public class WaitUntilEnd extends AWaitAction {
	private static final long serialVersionUID = 1L;

	/**
	 * The property defs.
	 */
	public static final PropertyDefs<WaitUntilEnd> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(WaitUntilEnd.class, null, AWaitAction.PROP_TYPES, Predicates.alwaysTrue());

	/**
	 * Both flags are true: this action ends its list, and nothing may follow it.
	 */
	@Override
	public boolean mustBeLast() {
		return true;
	}

	@Override
	public boolean isTerminal() {
		return true;
	}

	@Override
	public String getName() {
		// The name is fixed, so setName below ignores edits.
		return Intl.intl("Wait until end");
	}

	// The name is fixed and cannot be edited.
	@Override
	public void setName(String name) {
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

}
