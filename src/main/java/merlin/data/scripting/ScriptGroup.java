/*
 * Named composite of script objects; its filter predicate accepts only ScriptObj instances.
 */
package merlin.data.scripting;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.TypeFilter;

public class ScriptGroup extends Composite<ScriptObj> {

	static final long serialVersionUID = 1L;

	public ScriptGroup(String name) {
		super(name);
	}

	/**
	 * Built once per group instance; the TypeFilter is given ScriptObj as its single accepted
	 * class.
	 */
	private final Predicate<IMerlinObj> FILTER = new TypeFilter(new Class[] { ScriptObj.class });

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return FILTER;
	}

}
