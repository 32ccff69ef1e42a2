package merlin.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.Predicates;

/**
 * GUI to select a set of rooms. This is a {@link SetChooser} with different defaults (so the GUI can help you select rooms,
 * not arbitrary IMerlinObjs)
 */
public class RoomChooser extends SetChooser<IEgressOccupiable> {

	private static final long serialVersionUID = 1L;

	/**
	 * Create a {@code RoomChooser} for the given project
	 * 
	 * <p>For this constructor, the default behavior is:
	 * <ul>
	 * <li>all Rooms/Floors in the current project are shown
	 * <li>asterisk is not allowed (can use &lt;none&gt; to leave it clear)
	 * </ul>
	 * 
	 * @param md Current Merlin project to use for ObjSources 
	 */
	public RoomChooser(MerlinData md) {
		this(md, Predicates.alwaysTrue(), false);
	}
	
	
	/**
	 * Create a {@code RoomChooser} for the given project
	 * 
	 * @param md Current Merlin project to use for ObjSources 
	 * @param roomAvailablePredicate Pre-filter to see room in the chooser
	 * @param allowAsterisk Show an asterisk that <i>doesn't</i> specify the set must be empty (unlike none)
	 */
	public RoomChooser(MerlinData md, Predicate<? super IEgressOccupiable> roomAvailablePredicate, boolean allowAsterisk) {
		// The base flag is 1, and bit 4 is added only when allowAsterisk is true. The source
		// always leaves out elevator rooms.
		super(md, Intl.intl("Rooms"), Intl.intl("none"), 1 | (allowAsterisk ? 4 : 0), 
				getSource(md, roomAvailablePredicate));
	}
	
	/** utility method to generate the right ObjSource for the given project */
	private static ObjSource<IEgressOccupiable> getSource(MerlinData md, Predicate<? super IEgressOccupiable> pred) {
		// filter out elevator rooms
		Predicate<IEgressOccupiable> finalFilter = m -> !(m instanceof ElevatorRoom) && pred.test(m);
		// Candidates come from the floors composite and are sorted by name. ElevatorRoom instances
		// are rejected before the caller's predicate runs, so no predicate can bring them back.
		return ObjSources.fromRoot(md, md.floors, IEgressOccupiable.class, finalFilter, MerlinUtil.sortByName());
	}
	
	/**
	 * Update the pre-filter to see rooms in the chooser
	 * 
	 * @param md Current Merlin project to use for ObjSources 
	 * @param roomAvailablePredicate Pre-filter to see room in the chooser
	 */
	public void setFilter(MerlinData md, Predicate<? super IEgressOccupiable> roomAvailablePredicate) {
		// This replaces the whole source rather than combining with the previous predicate, so the
		// old filter no longer applies. The elevator-room exclusion is applied again.
		this.setSource(getSource(md, roomAvailablePredicate));
	}
	
	/** 
	 * Set the rooms chosen to set of rooms. Guaranteed to set the same value as {@link #setObjs(Set)}.
	 */
	public void setRooms(Set<IEgressOccupiable> rooms) {
		this.setObjs(rooms);
	}
	
	/** 
	 * Get the set of chosen rooms. Guaranteed to be the same as {@link #getObjs()}.
	 */
	public Set<IEgressOccupiable> getRooms() {
		return this.getObjs();
	}
}
