/*
 * Named tag object. Its inherited name property is replaced by one whose surrogate equality
 * ignores case, and its string form is just its name.
 */
package merlin.data.tag;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.TypedProp;

public class Tag extends NamedMerlinObj implements IMerlinObj, ISurrogate {

	private static final long serialVersionUID = 1;

	/**
	 * Inherits NamedMerlinObj's property definitions but rejects its NAME, so the custom NAME
	 * defined below takes that slot instead of duplicating it.
	 */
	public static final PropertyDefs<Tag> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Tag.class, PropertyDefs.none(),
			NamedMerlinObj.PROPS, Filters.reject(NamedMerlinObj.NAME));

	// tag names compare case-insensitively
	public static final TypedProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrSurrogateEquals((o1, n1, o2, n2, exact) -> ((String) n1).equalsIgnoreCase((String) n2))
			.attrFinish();

	public Tag(String name) {
		super(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public String toString() {
		return getName();
	}

}
