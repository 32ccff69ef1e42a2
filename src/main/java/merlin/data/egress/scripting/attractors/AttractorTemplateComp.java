package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

/**
 * The Composite for attractor templates.
 */
public class AttractorTemplateComp extends Composite<Attractor> implements ICompElement {
	static final long serialVersionUID = 1;

	/**
	 * Creates the attractor template composite.
	 */
	public AttractorTemplateComp() {
		this(Intl.intl("Trigger Templates"));
	}

	/**
	 * Creates the attractor template composite with the given name.
	 *
	 * @param name the name
	 */
	public AttractorTemplateComp(String name) {
		super(name);
	}

	/**
	 * Mirror of the AttractorComp filter: only template attractors and nested
	 * AttractorTemplateComp groups are accepted. An attractor's isTemplate flag decides which
	 * composite can hold it.
	 */
	private static final Predicate<IMerlinObj> s_filter = (IMerlinObj element) -> {
		if (element instanceof Attractor)
			return ((Attractor) element).isTemplate();
		if (element instanceof AttractorTemplateComp)
			return true;
		return false;
	};

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new AttractorTemplateComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Trigger Template Group");
	}

	/**
	 * Without a domain, renaming is allowed. The cast assumes the domain is a MerlinData.
	 */
	@Override
	public boolean isSetNameSupported() {
		// Top composite must remain reserved.
		return getDomain() == null || getParent() != ((MerlinData) getDomain()).attractorsRoot;
	}
}
