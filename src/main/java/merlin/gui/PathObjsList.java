package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.AObjsList;

/**
 * A list of objects of the model, each named by its path in the model tree (such as
 * "Floor 0 / Room 1"). With linked selection, selecting rows selects their objects in the model.
 */
public class PathObjsList extends AObjsList<IMerlinObj> {
	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = " / ";

	private final MerlinData d_md;
	private final boolean d_linkSelection;

	public PathObjsList(MerlinData md, String desc, boolean linkSelection, boolean autoSort, Collection<? extends IMerlinObj> objs) {
		super(desc, autoSort, objs);
		d_md = md;
		d_linkSelection = linkSelection;
	}

	/** The names of the object's groups under the model, then its own name. */
	@Override
	protected String getObjName(IMerlinObj obj) {
		Object[] path = d_md.hierarchy.getPath(obj);
		if (path == null || path.length == 0)
			return MerlinUtil.getName(obj);
		StringBuilder sb = new StringBuilder();
		for (Object o : path) {
			if (o == d_md)
				continue;
			if (sb.length() > 0)
				sb.append(SEPARATOR);
			sb.append(MerlinUtil.getName(o));
		}
		return sb.toString();
	}

	@Override
	protected void selectionChanged(List<IMerlinObj> selected) {
		if (!d_linkSelection || selected.isEmpty())
			return;
		// rows chosen to show the model's selection (as Select Next does) make no step of their own
		Set<IMerlinObj> now = d_md.selection.getSelected(IMerlinObj.class);
		if (now.size() == selected.size() && now.containsAll(selected))
			return;
		List<IMerlinObj> objs = new ArrayList<>(selected);
		String undoName = Intl.intl("Select");
		UIHook.run(this, undoName, new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(undoName);
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(objs);
				Undo.end(md);
			}
		}), 0);
	}
}
