package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

/**
 * The Composite for active attractors.
 */
public class AttractorComp extends GeomComposite<Attractor> implements ICompElement {
	static final long serialVersionUID = 1;

	/**
	 * Creates the attractor composite.
	 */
	public AttractorComp() {
		this(Intl.intl("Placed Triggers"));
	}

	/**
	 * Creates the attractor composite with the given name.
	 *
	 * @param name the name
	 */
	public AttractorComp(String name) {
		super(name);
	}

	/**
	 * Split on isTemplate: placed attractors live here and templates in AttractorTemplateComp.
	 * Only nested AttractorComp groups are accepted, not template groups.
	 */
	private static final Predicate<IMerlinObj> s_filter = (IMerlinObj element) -> {
		if (element instanceof Attractor)
			return !((Attractor) element).isTemplate();
		if (element instanceof AttractorComp)
			return true;
		return false;
	};

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new AttractorComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Trigger Group");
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
