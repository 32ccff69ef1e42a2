// Replacement for the outside framework's thunderheadeng.gui.ADomainObject, holding only the members the program calls.
package thunderheadeng.gui;

import java.io.Serializable;

/**
 * Base of domain objects: keeps the domain, records events with it, and pauses them so a batch
 * of changes reaches observers once. Equality is identity.
 */
public abstract class ADomainObject<MedT extends Mediator> implements IDomainObject<MedT>, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private MedT d_domain;

	@Override
	public MedT getDomain() {
		return d_domain;
	}

	public void setDomain(MedT domain) {
		d_domain = domain;
	}

	@Override
	public boolean changedEvt(Object... changes) {
		if (d_domain == null)
			return false;
		d_domain.getEvents().changed(this, changes);
		return true;
	}

	/** Records that the object joined the domain. */
	protected void addedEvt(Object obj) {
		if (d_domain != null)
			d_domain.getEvents().added(obj);
	}

	/** Records that the object left the domain. */
	protected void removedEvt(Object obj) {
		if (d_domain != null)
			d_domain.getEvents().removed(obj);
	}

	public void pauseUpdates() {
		if (d_domain != null)
			d_domain.getEvents().pause();
	}

	public void resumeUpdates() {
		if (d_domain != null)
			d_domain.getEvents().resume();
	}

	/** Pauses the domain's events until the returned pause is closed. */
	public EventPause openPause() {
		MedT domain = d_domain;
		if (domain == null)
			return () -> {};
		domain.getEvents().pause();
		return () -> domain.getEvents().resume();
	}

	/** A shallow copy outside any domain. */
	@Override
	@SuppressWarnings("unchecked")
	public ADomainObject<MedT> clone() {
		try {
			ADomainObject<MedT> clone = (ADomainObject<MedT>) super.clone();
			clone.d_domain = null;
			return clone;
		}
		catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
