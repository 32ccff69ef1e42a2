package merlin.actions;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.IEventObserver;

/** Tells observers of the application's model when the selection of objects of a type changes. */
public final class SelectionObserver {
	private SelectionObserver() {
	}

	/** The observer is told when objects of the type are selected, deselected, added or removed. */
	public static void add(IEventObserver observer, Class<?> type) {
		MerlinApp.getApp().getData().getEvents().addObserverInDomain(observer, type, true, true, MerlinData.SELECTION_CHANGED);
	}
}
