/*
 * Abstract base for wait actions that keeps every property value in one PropertySet, d_props, and
 * builds its property definition table on IWaitAction.PROP_TYPES. getAllLocalProperties returns
 * that table, so subclasses share it unless they override the method.
 */
package merlin.data.egress.scripting;

import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.PropertySet;

public abstract class AWaitAction extends AMerlinObj implements IWaitAction, ICyclicSurrogate {
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Data
	private static final long serialVersionUID = 1L;
	
	/**
	 * serializedOnly gives the table a reader that returns d_props and a writer that replaces it
	 * with a new empty PropertySet.
	 */
	public static final PropertyDefs<AWaitAction> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(
			AWaitAction.class, PropertyDefs.serializedOnly(
					obj -> obj.d_props,
					obj -> obj.d_props = new PropertySet()),
			IWaitAction.PROP_TYPES);
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance Data
	private PropertySet d_props = new PropertySet();
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// MerlinObj Methods
	@SuppressWarnings("unchecked")
	@Override public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
