package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.geom.Geometry;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

/**
 * Pastes the copied objects: each goes, through the paste handler of the model root it was copied
 * from, into the deepest group that can hold it among its root and the selected groups. Geometry
 * that would overlap the model's is moved by an offset the user gives. The pasted objects are
 * selected; the whole paste is one undo step.
 */
public class Paste extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Paste(), Intl.intl("&Paste,V,Paste the copied objects,Paste the copied objects"));
	public static final UIHook UI_HOOK_COPY = new UIHook(new CopyOp(), Intl.intl("&Copy,C,Copy the selected objects,Copy the selected objects"));

	/** The handlers of the roots that need their own; the objects of other roots go through a DefaultPasteHandler. */
	private static final List<PasteHandler> HANDLERS = List.of(new AttractorPasteHandler(), new BehaviorPasteHandler(), new GeomPasteHandler(),
			new FloorPasteHandler());

	/**
	 * Pastes the objects of floors (rooms, doors, stairs): into the deepest group that can hold them
	 * among the selected ones and the active floor. Geometry landing on the model's components is
	 * moved by an offset the user gives.
	 */
	@SuppressWarnings("rawtypes")
	private static final class FloorPasteHandler extends DefaultPasteHandler {
		FloorPasteHandler() {
			super(FloorComposite.class);
		}

		@Override
		public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
			return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
		}

		@Override
		public IDomainObject getPasteLocation(MerlinData md, Composite<IMerlinObj> defaultRoot, IDomainObject pasteObj,
				Collection<Composite<IMerlinObj>> selectedComposites, Collection<IMerlinObj> selectedLeaves) {
			List<IMerlinObj> leaves = new ArrayList<>(selectedLeaves);
			if (md.activeFloor() != null)
				leaves.add(md.activeFloor());
			return CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, leaves);
		}
	}

	/** A copied object and the class name of the model root it was copied from. */
	private record Copied(IMerlinObj obj, String mdRootClassName) {
	}

	private static List<Copied> s_clipboard = List.of();

	/** Copies the objects (groups with their members); objects inside other copied groups go with them. */
	public static void copy(MerlinData md, Collection<? extends IMerlinObj> objs) {
		List<Copied> copied = new ArrayList<>();
		List<Warning> warnings = new ArrayList<>();
		try (MerlinData.ReadLock lock = md.lockRead()) {
			Set<Object> set = new IdentityHashSet<>(objs);
			for (IMerlinObj obj : objs) {
				if (hasAncestorIn(md, obj, set))
					continue;
				String root = CopyPasteUtil.getRootString(md, obj);
				if (root.isEmpty())
					warnings.add(CopyPasteUtil.getPasteSupportWarning(obj, true));
				else
					copied.add(new Copied(deepCopy(obj), root));
			}
		}
		if (!copied.isEmpty())
			s_clipboard = List.copyOf(copied);
		showWarnings(warnings);
		UI_HOOK.getMerOp().setEnabled(!s_clipboard.isEmpty());
	}

	private static boolean hasAncestorIn(MerlinData md, Object obj, Set<Object> set) {
		for (Object p = md.hierarchy.getParent(obj); p != null && p != md; p = md.hierarchy.getParent(p))
			if (set.contains(p))
				return true;
		return false;
	}

	/** A copy of the object (and of the members of a group), in no model. */
	static IMerlinObj deepCopy(IMerlinObj obj) {
		IMerlinObj copy = (IMerlinObj) obj.clone();
		if (copy instanceof AMerlinObj a)
			a.setDomain((MerlinData) null);
		if (obj instanceof Composite<?> src && copy instanceof Composite<?> dst)
			for (IMerlinObj m : src.getMembers())
				dst.add(deepCopy(m));
		return copy;
	}

	public Paste() {
		setEnabled(false);
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		paste(app, md);
	}

	/** Pastes the copied objects; answers the pasted objects. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<IDomainObject> paste(MerlinApp app, MerlinData md) {
		List<Warning> warnings = new ArrayList<>();
		Map<PasteHandler, List<PasteEntry>> entries = new LinkedHashMap<>();
		Set<Object> pasteObjs = new IdentityHashSet<>();
		try (MerlinData.ReadLock lock = md.lockRead()) {
			List<Composite<IMerlinObj>> selComps = new ArrayList<>();
			List<IMerlinObj> selLeaves = new ArrayList<>();
			for (IMerlinObj o : md.selection.<IMerlinObj> getSelected(IMerlinObj.class))
				if (o instanceof Composite c)
					selComps.add(c);
				else
					selLeaves.add(o);
			for (Copied c : s_clipboard) {
				IMerlinObj obj = deepCopy(c.obj());
				PasteHandler handler = handlerFor(obj, c.mdRootClassName());
				if (handler == null) {
					warnings.add(CopyPasteUtil.getPasteSupportWarning(obj, false));
					continue;
				}
				Composite<IMerlinObj> defaultRoot = CopyPasteUtil.getDefaultRoot(md, obj, c.mdRootClassName());
				IDomainObject loc = defaultRoot == null ? null : handler.getPasteLocation(md, defaultRoot, obj, selComps, selLeaves);
				if (!CopyPasteUtil.validInsertRoot(Paste.class, obj, loc, warnings::add))
					continue;
				PasteHints hints = handler.getPasteHints(md, obj);
				pasteObjs.add(obj);
				entries.computeIfAbsent(handler, h -> new ArrayList<>()).add(new PasteEntry(obj, c.mdRootClassName(), loc, hints));
			}
		}
		if (entries.values().stream().flatMap(List::stream).anyMatch(e -> e.hints().geomTransformShouldPrompt)) {
			TransformInfo offset = askOffset(app, md);
			if (offset == null)
				return List.of();
			for (List<PasteEntry> list : entries.values())
				for (PasteEntry e : list)
					if (e.hints().geomTransformShouldPrompt)
						e.hints().geomTransform = offset;
		}

		Set<IDomainObject> pasted = new LinkedIdentityHashSet<>();
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Paste"));
			Undo.insertUndoEntry_restoreSelection(md);
			for (Map.Entry<PasteHandler, List<PasteEntry>> e : entries.entrySet())
				e.getKey().pasteApply(md, app, pasteObjs::contains, pasted::add, warnings::add, e.getValue());
			md.selection.set(new ArrayList<>(pasted));
			Undo.end(md);
		}
		showWarnings(warnings);
		return new ArrayList<>(pasted);
	}

	@SuppressWarnings("rawtypes")
	private static PasteHandler handlerFor(IDomainObject obj, String mdRootClassName) {
		for (PasteHandler h : HANDLERS)
			if (h.isHandlerFor(obj, mdRootClassName))
				return h;
		try {
			return new DefaultPasteHandler(Class.forName(mdRootClassName));
		}
		catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Asks how far to move pasted geometry that overlaps the model's; null when cancelled. */
	private static TransformInfo askOffset(MerlinApp app, MerlinData md) {
		org.jscience.physics.units.Unit unit = md.getUnitSystem().getLength();
		guiUnitDoubleField[] flds = { new guiUnitDoubleField(unit), new guiUnitDoubleField(unit), new guiUnitDoubleField(unit) };
		for (guiUnitDoubleField f : flds)
			f.setTypedValue(new UnitDouble(0, unit));
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Paste Offset"), guiDialog.IDOK | guiDialog.IDCANCEL);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(Intl.intl("The pasted objects overlap objects of the model. Move them by:"));
		gb.addRow("X:", flds[0], 1.0);
		gb.addRow("Y:", flds[1], 1.0);
		gb.addRow("Z:", flds[2], 1.0);
		gb.finalizeRows();
		if (dlg.doModal() != guiDialog.IDOK)
			return null;
		double[] d = new double[3];
		for (int i = 0; i < 3; i++) {
			UnitDouble v = flds[i].getValue();
			d[i] = v == null ? 0 : v.getValue(Geometry.LENGTH_UNIT);
		}
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(d[0], d[1], d[2]));
		return new TransformInfo(m);
	}

	private static void showWarnings(List<Warning> warnings) {
		if (warnings.isEmpty())
			return;
		StringBuilder sb = new StringBuilder();
		for (Warning w : warnings)
			sb.append(w).append('\n');
		JOptionPane.showMessageDialog(MerlinApp.getApp().getActiveFrame(), sb.toString().trim(), Intl.intl("Copy and Paste"),
				JOptionPane.WARNING_MESSAGE);
	}

	/** Copies the selected objects. */
	private static final class CopyOp extends AMerlinOp {
		@Override
		public void run(MerlinApp app, MerlinData md) {
			copy(md, new ArrayList<>(md.selection.<IMerlinObj> getSelected(IMerlinObj.class)));
		}
	}
}
