package merlin.data.egress;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.TypeFilter;

/** The floors of the building, one of which is active: new components are drawn on it. */
public class FloorComposite extends Composite<Floor> {
	private static final long serialVersionUID = 1L;

	/** Fired when another floor becomes active. */
	public static final Object ACTIVE_FLOOR = "FloorComposite.ACTIVE_FLOOR";

	@SuppressWarnings("unchecked")
	private static final Predicate<IMerlinObj> FILTER = new TypeFilter<>(Floor.class);

	private Floor d_active;

	public FloorComposite() {
		super(Intl.intl("Floors"));
	}

	/** The active floor: the one chosen last, or else the first (null when there is none). */
	public Floor getActiveFloor() {
		if (d_active == null || !flatten(Floor.class).contains(d_active))
			d_active = flatten(Floor.class).stream().findFirst().orElse(null);
		return d_active;
	}

	public void setActiveFloor(Floor floor) {
		if (floor == d_active)
			return;
		d_active = floor;
		changedEvt(ACTIVE_FLOOR);
	}

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return FILTER;
	}

	@Override
	public boolean canAddGroup() {
		return false;
	}

	@Override
	public void loadFrom(Composite<Floor> other) {
		super.loadFrom(other);
		d_active = ((FloorComposite) other).d_active;
		changedEvt(ACTIVE_FLOOR);
	}
}
