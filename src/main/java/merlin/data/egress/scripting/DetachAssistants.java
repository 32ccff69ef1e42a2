/*
 * A behavior action that has no editable settings of its own. It reports itself as immediate, not
 * terminal and free to appear anywhere in a sequence, and its display name is a fixed localized
 * label. Its property definitions only inherit the shared behavior-action properties. They are
 * backed by a property set that is serialized, with a reset lambda that installs a fresh empty
 * set.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;
import static merlin.data.property.PropertyDefs.defsInheritPropsOnly;
import static merlin.data.property.PropertyDefs.serializedOnly;

import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.PropertySet;

public class DetachAssistants
	extends AMerlinObj
	implements IBehaviorAction
{
	private static final long serialVersionUID = 1L;

//~ Static Fields/Initializers ============================================================================================================

	public static final PropertyDefs<DetachAssistants> PROP_TYPES =
		defsInheritPropsOnly(
			DetachAssistants.class,
			serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()),
			IBehaviorAction.PROP_TYPES);

//~ Instance Fields =======================================================================================================================

	private PropertySet d_props = new PropertySet();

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
		// This action is immediate, unlike the goto actions, which return false here.
		return true;
	}

	@Override
	public String getName()
	{
		return intl("Detach assistants");
	}

	/**
	 * The name is always the fixed label from getName, so any value passed here is ignored.
	 */
	@Override
	public void setName(String name)
	{}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
