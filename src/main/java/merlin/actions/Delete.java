/*
 * Removes deletable objects from the model together with the objects that strongly depend on them.
 * run hands the current selection to uiDelete, which works in order: it filters the targets, then
 * reads a dependency snapshot under a read lock, then may ask the user, and finally changes the
 * model under a write lock. That last step drops weak references held by surviving objects and
 * removes each object from its parent as one undo step. The snapshot taken before the write lock
 * is the one used for every later step.
 */
package merlin.actions;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Edit &gt; Delete: removes objects from the model, as one undo step. Objects that depend
 * strongly on them go with them; weak references to them are dropped.
 */
public class Delete extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Delete(), Intl.intl("&Delete,-,Delete the selected objects,Delete the selected objects"));

	static {
		UI_HOOK.setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		uiDelete(app, md, md.selection.getSelected(IMerlinObj.class), true);
	}

	/**
	 * Deletes the objects. When confirm is set and other objects must go with them, the user is
	 * asked first.
	 */
	public static void uiDelete(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> objs, boolean confirm) {
		List<IMerlinObj> targets = new ArrayList<>();
		// Only objects that MerlinUtil.isNonRoot accepts and whose parent is a Composite are kept;
		// other selected objects are skipped silently.
		for (IMerlinObj o : objs)
			if (MerlinUtil.isNonRoot(o) && md.hierarchy.getParent(o) instanceof Composite<?>)
				targets.add(o);
		// With nothing deletable there is no dialog and no undo step.
		if (targets.isEmpty())
			return;
		MerlinDepSnapshot deps;
		Set<IMerlinObj> strong;
		try (MerlinData.ReadLock lock = md.lockRead()) {
			deps = new MerlinDepSnapshot(md);
			strong = deps.getStrongDependents(targets);
		}
		// Without confirm, or with no strong dependents, deletion goes ahead unasked; with 3
		// dependents the message starts "3 other objects depend".
		if (confirm && !strong.isEmpty()) {
			String msg = String.format(Intl.intl("%d other objects depend on the objects to delete and will be deleted too:\n%s\nDelete them?"),
					strong.size(), MerlinUtil.formatNamedSet(strong, ""));
			// Any answer but Yes, including closing the dialog, returns before the model changes;
			// a null app gives the dialog no owner frame.
			if (JOptionPane.showConfirmDialog(app == null ? null : app.getActiveFrame(), msg, Intl.intl("Delete"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
		}
		// An identity set keeps targets before dependents and holds an object that is both only
		// once, so it is removed once.
		Set<IMerlinObj> all = new LinkedIdentityHashSet<>(targets);
		all.addAll(strong);
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Delete"));
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.deselectAll(all);
			// A weak dependent that stays in the model and supports replacement has its reference
			// to o replaced by null; dependents being deleted themselves are skipped.
			for (IMerlinObj o : all)
				for (MerlinDepSnapshot.Dependent d : deps.getDependents(o))
					if (d.link() == DLink.WEAK && d.supportsReplacement() && !all.contains(d.source))
						d.callback.replDep().replaceDependency(md, d.source, o, null);
			for (IMerlinObj o : all) {
				// The parent is read again at removal time, and objects without a Composite parent
				// are skipped.
				if (!(md.hierarchy.getParent(o) instanceof Composite<?> parent))
					continue;
				Undo.insertUndoEntry_delete(md, parent, o);
				parent.remove(o);
			}
			Undo.end(md);
		}
	}
}
