/*
 * Holds the model's tags in a composite whose filter is built from the Tag and TagsComp types;
 * newGroup returns another TagsComp, so groups can nest, and getNewGroupName supplies the label
 * offered for a new one.
 */
package merlin.data.tag;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.TypeFilter;

/** The tags of the model. */
public class TagsComp extends Composite<Tag> {
	private static final long serialVersionUID = 1L;
	private static final Predicate<IMerlinObj> FILTER = new TypeFilter<>(Tag.class, TagsComp.class);

	public TagsComp() {
		this(Intl.intl("Tags"));
	}

	public TagsComp(String name) {
		super(name);
	}

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return FILTER;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new TagsComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Tag Group");
	}
}
