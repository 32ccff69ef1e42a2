package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Filters;

/**
 * The Composite for ALL attractors and templates.
 */
public class AttractorRootComp extends Composite<IMerlinObj> {
	static final long serialVersionUID = 1;

	/**
	 * Creates the attractor root composite.
	 *
	 * @param attractorComp   Initial value for the Placed Triggers group
	 * @param templateComp    Initial value for the Trigger Templates group
	 */
	public AttractorRootComp(AttractorComp attractorComp, AttractorTemplateComp templateComp) {
		// The root holds exactly the placed and template groups given here.
		super(Intl.intl("Triggers"));

		add(attractorComp, false);
		add(templateComp, false);
	}

	@Override
	public Predicate<IMerlinObj> getFilter() {
		// With a domain, only the domain's own attractors and attractorTemplates groups are
		// accepted. Before a domain is set, whatever children were added are accepted.
		MerlinData domain = (MerlinData) getDomain();
		if (domain != null) {
			return Filters.accept(domain.attractors, domain.attractorTemplates);
		}
		return Filters.accept(getChildren());
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Returns null: the root cannot create groups of its own, only hold its two fixed ones.
		return null;
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Trigger Group");
	}
}
