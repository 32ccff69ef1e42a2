package merlin.actions;

import java.util.Arrays;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

/** Adds objects to a group of the model, undoably. */
public final class AddObject {
	private AddObject() {
	}

	/** Inserts the objects into the group at the index; undo removes them. */
	public static void add(MerlinData md, Composite<?> group, int ix, IMerlinObj... objs) {
		group.insert(Arrays.asList(objs), ix);
		Undo.insertUndoEntry_add(md, objs);
	}
}
