package merlin.gui;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Predicates;

/**
 * Provide a UI to choose a set of queue destinations. 
 * 
 * <p>Under the hood, this is just {@link SetChooser} with different defaults
 */
public class QueueChooser extends SetChooser<IGotoQueueDestination> {

	/**
	 * Default serial version id
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Like {@link #QueueChooser(MerlinData, Predicate, boolean)} with {@link Predicates#alwaysTrue() no filter}
	 * and {@code allowAsterisk == false}
	 * 
	 * @param md {@link MerlinData} to pull objects from
	 */
	public QueueChooser(MerlinData md) {
		// This constructor lists every queue under md.queues.
		this(md, Predicates.alwaysTrue(), false); 
	}
	
	/**
	 * Create a UI for selecting multiple queue destinations
	 * 
	 * @param md {@link MerlinData} to pull objects from
	 * @param filter Predicate to filter queue destinations from showing up in the chooser
	 * @param allowAsterisk true if asterisk (any queue) is allowed in addition to the queues explicitly listed
	 */
	public QueueChooser(MerlinData md, Predicate<IGotoQueueDestination> filter, boolean allowAsterisk) {
		// Bit 4 is OR'd onto the base flags 3 only when allowAsterisk is true. Queues are ordered
		// by their flattened position in the hierarchy, with names as keys, not by plain name
		// order.
		super(md, Intl.intl("Queues"), Intl.intl("none"), 3 | (allowAsterisk ? 4 : 0), 
				ObjSources.fromRoot(md, md.queues, IGotoQueueDestination.class, filter, 
						new MerlinHierarchy.FlattenedComparator(md.hierarchy, MerlinUtil::getName)));
	}
}
