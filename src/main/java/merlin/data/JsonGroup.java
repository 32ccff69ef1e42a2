/*
 * Named composite typed on JsonObj, whose getFilter supplies a TypeFilter built on that same
 * class.
 */
package merlin.data;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

public class JsonGroup extends Composite<JsonObj> {

	static final long serialVersionUID = 1L;

	public JsonGroup(String name) {
		super(name);
	}

	/**
	 * Built once per instance and returned on every getFilter call.
	 */
	private final Predicate<IMerlinObj> FILTER = new TypeFilter(JsonObj.class);

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return FILTER;
	}

}
