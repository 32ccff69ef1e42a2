// Replacement for the outside framework's thunderheadeng.gui.framework.CompositeUndo, holding only the members the program calls.
package thunderheadeng.gui.framework;

import java.util.ArrayList;
import java.util.List;

/** One named undo step: operations performed in reverse order to undo it. */
public class CompositeUndo implements UndoFramework.UndoOp {
	private final String d_name;
	final List<UndoFramework.UndoOp> d_ops = new ArrayList<>();

	public CompositeUndo(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	/** Undoes the step; answers the step that redoes it. */
	@Override
	public CompositeUndo perform() {
		CompositeUndo inverse = new CompositeUndo(d_name);
		for (int i = d_ops.size() - 1; i >= 0; --i) {
			UndoFramework.UndoOp inv = d_ops.get(i).perform();
			if (inv != null)
				inverse.d_ops.add(inv);
		}
		return inverse;
	}

	/** A step is major when one of its operations is: it changed the model, not only the selection. */
	@Override
	public boolean isMajor() {
		for (UndoFramework.UndoOp op : d_ops)
			if (op.isMajor())
				return true;
		return false;
	}

	boolean isEmpty() {
		return d_ops.isEmpty();
	}

	@Override
	public String toString() {
		return d_name;
	}
}
