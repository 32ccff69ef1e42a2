/*
 * Shows the model's hierarchy in a Swing tree and keeps the tree's selection and the model's
 * selection in step in both directions. The inner Model computes every node's children on each
 * query; the model data is the hidden root, and its children are the root groups followed by the
 * scenarios, scripts and JSON sections. After each batch of model events the tree is either
 * rebuilt, with its expansion restored, or only repainted, and then the model's selection is shown
 * again. The d_syncing flag keeps those changes made by the code from being sent back to the model
 * as new selection steps.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.ChangeGroupAction;
import merlin.actions.Delete;
import merlin.actions.EnableAction;
import merlin.actions.FindAdvancedAction;
import merlin.actions.MerlinOpImpl;
import merlin.actions.RenameAction;
import merlin.actions.ReorderGroupOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.copypaste.Paste;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The navigation tree: the model's groups and objects. Selecting in the tree selects in the
 * model (as an undo step), and the model's selection shows in the tree.
 */
public class NavigationTree extends JTree implements IEventObserver {
	private static final long serialVersionUID = 1L;

	/** Moves the selected objects one place up in their group. */
	public static final UIHook UI_HOOK_MOVE_UP = new UIHook(new MerlinOpImpl((app, md) -> move(md, -1)),
			Intl.intl("Move &Up,-,Move the selected objects up in their group"));
	/** Moves the selected objects one place down in their group. */
	public static final UIHook UI_HOOK_MOVE_DOWN = new UIHook(new MerlinOpImpl((app, md) -> move(md, 1)),
			Intl.intl("Move Do&wn,-,Move the selected objects down in their group"));

	private final MerlinData d_md;
	private final Model d_model = new Model();
	/**
	 * True while refresh or showModelSelection changes the tree, so the selection listener does
	 * not write that change back to the model as an undo step, which would notify the tree again.
	 */
	private boolean d_syncing;

	public NavigationTree(MerlinData md) {
		d_md = md;
		setModel(d_model);
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
					boolean hasFocus) {
				// The name, not the object, is passed on, so the label shows the object's name
				// rather than its toString; the font comes from the object's entry point.
				super.getTreeCellRendererComponent(tree, MerlinUtil.getName(value), sel, expanded, leaf, row, hasFocus);
				setFont(EntryPointFactory.get(value).tvEntryPoint.getFont(d_md, value));
				return this;
			}
		});
		addTreeSelectionListener(e -> {
			if (!d_syncing)
				selectInModel();
		});
		JPopupMenu popup = new JPopupMenu();
		popup.add(UI_HOOK_MOVE_UP);
		popup.add(UI_HOOK_MOVE_DOWN);
		popup.addSeparator();
		popup.add(Paste.UI_HOOK_COPY);
		popup.add(Paste.UI_HOOK);
		popup.add(Delete.UI_HOOK);
		popup.addSeparator();
		popup.add(RenameAction.UI_HOOK);
		popup.add(ChangeGroupAction.UI_HOOK);
		popup.add(EnableAction.UI_ENABLE_HOOK);
		popup.add(EnableAction.UI_DISABLE_HOOK);
		popup.add(FindAdvancedAction.UI_HOOK_FIND_ADVANCED_IN_SELECTION);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The popup trigger is checked on both press and release because platforms differ
				// in which of the two events is the trigger.
				maybePopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybePopup(e);
			}

			private void maybePopup(MouseEvent e) {
				if (!e.isPopupTrigger())
					return;
				TreePath path = getPathForLocation(e.getX(), e.getY());
				// Right-clicking a row outside the selection selects just that row, so the menu
				// acts on what was clicked. A right-click inside a multi-selection keeps the whole
				// selection, and a right-click on empty space (null path) keeps it too.
				if (path != null && !isPathSelected(path))
					setSelectionPath(path);
				popup.show(NavigationTree.this, e.getX(), e.getY());
			}
		});
		md.getEvents().addObserver(this);
	}

	/** The top-level entries: the model's root groups, then scenarios, scripts and JSON objects. */
	private List<Object> getTopLevel() {
		List<Object> top = new ArrayList<>(EntryPointFactory.get(d_md).tvEntryPoint.getChildren(d_md, d_md));
		top.add(d_md.scenarios);
		top.add(d_md.customScripts);
		top.add(d_md.json);
		return top;
	}

	private List<?> children(Object parent) {
		if (parent == d_md)
			return getTopLevel();
		Collection<?> c = EntryPointFactory.get(parent).tvEntryPoint.getChildren(d_md, parent);
		// getChild and getIndexOfChild index into a fresh list on each call, so they rely on the
		// collection giving the same order every time it is read.
		return c instanceof List<?> l ? l : new ArrayList<>(c);
	}

	private void selectInModel() {
		// This is null when nothing is selected; the list then stays empty and the model's
		// selection is cleared.
		TreePath[] paths = getSelectionPaths();
		List<Object> objs = new ArrayList<>();
		if (paths != null)
			for (TreePath p : paths)
				objs.add(p.getLastPathComponent());
		// The restore-selection entry is recorded before the new selection is set, so undoing the
		// step brings back the previous selection.
		UIHook.run(this, Intl.intl("Select"), new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("Select"));
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(objs);
				Undo.end(md);
			}
		}), 0);
	}

	@Override
	public void update(Events events) {
		// Adds, removes, child-list changes and model load or reset change the rows, so the tree
		// is rebuilt; any other change only alters how rows look, so a repaint is enough.
		if (events.getEvents(Object.class).hasAddedObjs() || events.getEvents(Object.class).hasRemovedObjs()
				|| events.getEvents(Object.class).hasChangedObjs(MerlinData.CHILDREN_CHANGED, MerlinData.MODEL_LOADED, MerlinData.MODEL_RESET))
			refresh();
		else
			repaint();
		// Runs after every batch, including rebuilds, so the tree's selection is set again from
		// the model after its rows are re-read.
		showModelSelection();
	}

	/** Rebuilds the tree, keeping what was expanded. */
	private void refresh() {
		// An identity set, so distinct objects that compare equal are still told apart when
		// expansion is restored.
		Set<Object> expanded = new LinkedIdentityHashSet<>();
		Enumeration<TreePath> en = getExpandedDescendants(new TreePath(d_md));
		if (en != null)
			while (en.hasMoreElements())
				expanded.add(en.nextElement().getLastPathComponent());
		// A structure change can fire selection events; the flag keeps them from reaching
		// selectInModel.
		d_syncing = true;
		try {
			d_model.fireChanged();
			// The walk descends only into children that were expanded before, so a remembered node
			// under a parent that is now collapsed stays closed, and a node that has left the
			// model is simply not found.
			expandAll(new TreePath(d_md), expanded);
		}
		finally {
			d_syncing = false;
		}
	}

	private void expandAll(TreePath path, Set<Object> expanded) {
		for (Object c : children(path.getLastPathComponent()))
			if (expanded.contains(c)) {
				TreePath p = path.pathByAddingChild(c);
				expandPath(p);
				expandAll(p, expanded);
			}
	}

	/** Shows the model's selection in the tree. */
	private void showModelSelection() {
		List<TreePath> paths = new ArrayList<>();
		for (Object o : d_md.selection.getSelected(Object.class)) {
			TreePath p = pathOf(o);
			if (p != null)
				paths.add(p);
		}
		d_syncing = true;
		try {
			setSelectionPaths(paths.toArray(new TreePath[0]));
			// Scrolls only when a single object is selected, so a multi-selection does not make
			// the view jump.
			if (paths.size() == 1)
				scrollPathToVisible(paths.get(0));
		}
		finally {
			d_syncing = false;
		}
	}

	/** The path of the object from the tree's root, or null when the tree does not show it. */
	public TreePath pathOf(Object obj) {
		List<Object> up = new ArrayList<>();
		// Climbs parents until null or the model data and inserts each one at the front; a room in
		// a floor gives [floor, room].
		for (Object o = obj; o != null && o != d_md; o = d_md.hierarchy.getParent(o))
			up.add(0, o);
		// There is no path for a null object or for the model data itself (the list is empty), nor
		// for an object whose topmost ancestor is not a top-level entry.
		if (up.isEmpty() || !getTopLevel().contains(up.get(0)))
			return null;
		TreePath p = new TreePath(d_md);
		for (Object o : up)
			p = p.pathByAddingChild(o);
		return p;
	}

	/** Moves each selected object by one place in its group, as one undo step. */
	private static void move(MerlinData md, int dir) {
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(dir < 0 ? Intl.intl("Move Up") : Intl.intl("Move Down"));
			List<IMerlinObj> selected = new ArrayList<>(md.selection.getSelected(IMerlinObj.class));
			// the object nearest the end it moves to goes first, so that no later move swaps it back
			selected.sort(Comparator.comparingInt(o -> md.hierarchy.getParent(o) instanceof Composite<?> g ? -dir * new ArrayList<>(g.getMembers()).indexOf(o) : 0));
			for (IMerlinObj obj : selected) {
				if (!(md.hierarchy.getParent(obj) instanceof Composite<?> group))
					continue;
				// The order is read again for each object because earlier moves in this loop
				// changed it.
				List<IMerlinObj> order = new ArrayList<>(group.getMembers());
				int ix = order.indexOf(obj), to = ix + dir;
				// An object already at the end it moves toward stays put; the first member moving
				// up gets to = -1 and is skipped.
				if (ix < 0 || to < 0 || to >= order.size())
					continue;
				List<IMerlinObj> newOrder = new ArrayList<>(order);
				newOrder.remove(ix);
				newOrder.add(to, obj);
				// Each reorder is performed right away and its undo entry added inside the same
				// begin and end, so one undo reverses every move.
				Undo.insertEntry(md, new ReorderGroupOp(group, order, newOrder).perform());
			}
			Undo.end(md);
		}
	}

	/** The tree model over the model's hierarchy. */
	private final class Model implements TreeModel {
		private final List<TreeModelListener> d_listeners = new ArrayList<>();

		@Override
		public Object getRoot() {
			return d_md;
		}

		@Override
		public Object getChild(Object parent, int index) {
			return children(parent).get(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return children(parent).size();
		}

		@Override
		public boolean isLeaf(Object node) {
			// Only composites and the model data can have children; the data counts as a non-leaf
			// even though it is not a composite object.
			return !(node instanceof IMerlinObj m && m.isComposite()) && node != d_md;
		}

		/**
		 * Empty because the tree never turns on in-place editing, so there is no new value to
		 * store.
		 */
		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return children(parent).indexOf(child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			d_listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			d_listeners.remove(l);
		}

		void fireChanged() {
			// One structure change at the root makes the tree re-read everything. Listeners are
			// iterated over a copy, so one that adds or removes a listener during dispatch does
			// not disturb the loop.
			TreeModelEvent e = new TreeModelEvent(this, new TreePath(d_md));
			for (TreeModelListener l : new ArrayList<>(d_listeners))
				l.treeStructureChanged(e);
		}
	}
}
