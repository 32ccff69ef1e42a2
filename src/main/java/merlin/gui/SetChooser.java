package merlin.gui;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.ObjSource;

/** 
 * Provides a GUI to choose a set of objects, with particular design for Merlin objects
 * 
 * @see QueueChooser
 */
public class SetChooser<T> extends thunderheadeng.gui.value.SetChooser<T> {

	private static final long serialVersionUID = 1L;
	
	/** full constructor */
	public SetChooser(MerlinData md, String title, String emptyDesc, int options, ObjSource<T> source) {
		// This passes straight through. The options flags are interpreted by the base chooser.
		super(md, title, emptyDesc, options, source);
	}
	
	
	/**
	 * Simplified constructor for setting up the {@link ObjSource}
	 * 
	 * @param <T> Type of objects to be selected by the chooser
	 * @param md {@link MerlinData} to pull objects from
	 * @param title Name of group of objects being selected from; used for message and in dialog title
	 * @param emptyDesc Description if the set is empty
	 * @param options pass 0 if no flags
	 * @param root Root Composite
	 * @param clazz Type to filter objects on
	 * @param availFilter Predicate to filter out additional objects
	 */
	public static <T extends IMerlinObj> SetChooser<T> fromRoot(MerlinData md, String title, String emptyDesc, int options,
			Composite<? extends IMerlinObj> root, Class<T> clazz, Predicate<? super T> availFilter) {
		// The chooser offers objects of clazz under root that pass availFilter.
		return new SetChooser<>(md, title, emptyDesc, options, srcFromRoot(md, root, clazz, availFilter));
	}

	/* utility to create the ObjSource */
	protected static <T extends IMerlinObj> ObjSource<T> srcFromRoot(MerlinData md, Composite<? extends IMerlinObj> root, Class<T> clazz, Predicate<? super T> availFilter) {
		// This source always sorts by name. QueueChooser builds its own source so it can use
		// hierarchy order instead.
		return ObjSources.fromRoot(md, root, clazz, availFilter, MerlinUtil.sortByName());
	}
}
