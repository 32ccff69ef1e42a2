package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.Pair;

/** Moves, turns and scales the geometry of model objects. */
public final class TransformAction {
	private TransformAction() {
	}

	/**
	 * The objects among objs that have geometry, each once, in order; a queue's nodes are left out
	 * when the queue itself is there (moving the queue moves them).
	 */
	public static Collection<IMerlinGeomSrc> getGeom(MerlinData md, Collection<IMerlinObj> objs) {
		Set<IMerlinGeomSrc> geoms = new LinkedHashSet<>();
		for (IMerlinObj obj : objs)
			if (obj instanceof IMerlinGeomSrc geom)
				geoms.add(geom);
		return QueuePath.pruneQueueTransforms(md, geoms);
	}

	/**
	 * Transforms each object's geometry by its transform (a null or identity transform leaves it),
	 * within the caller's undo step and write lock; undo restores the objects.
	 */
	public static void transform(MerlinApp app, MerlinData md, Collection<Pair<IMerlinGeomSrc, TransformInfo>> xforms) {
		for (Pair<IMerlinGeomSrc, TransformInfo> xform : xforms) {
			IMerlinGeomSrc obj = xform.v1;
			TransformInfo ti = xform.v2;
			IGeomNode node = obj.getGeom();
			if (ti == null || ti.isIdentity() || node == null)
				continue;
			IGeom geom = node.flatten().getLocalGeom().transform(ti, 0);
			if (obj instanceof IMerlinObj mobj)
				Undo.insertUndoEntry_restore(md, mobj);
			obj.setGeom(GeomNodeUtil.newNode(geom));
		}
	}
}
