package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The egress objects of the model, in the order they joined it (which is the order their
 * connections are written to files), and those whose connections must be updated.
 */
public class Topology implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Set<IEgressObj> d_objs = new LinkedIdentityHashSet<>();
	private final Set<IEgressObj> d_changed = new LinkedIdentityHashSet<>();
	/** The objects that listed each object that left the model (not written with the model). */
	private transient Map<IEgressObj, List<IEgressObj>> d_listers = new IdentityHashMap<>();

	/** The object joins the model: the objects that listed it when it left list it again and look again for their connections. */
	public void add(IEgressObj obj) {
		d_objs.add(obj);
		d_changed.add(obj);
		for (IEgressObj conn : d_listers.getOrDefault(obj, List.of()))
			if (d_objs.contains(conn)) {
				conn.connectTo(obj);
				d_changed.add(conn);
			}
		d_listers.remove(obj);
	}

	/** The object leaves the model, and the connections of the objects that listed it. */
	public void remove(IEgressObj obj) {
		if (!d_objs.remove(obj))
			return;
		d_changed.remove(obj);
		List<IEgressObj> listers = new ArrayList<>();
		for (IEgressObj conn : new ArrayList<>(obj.getConnections()))
			if (conn.getConnections().contains(obj)) {
				conn.disconnectFrom(obj);
				if (!conn.getConnections().contains(obj))
					listers.add(conn);
			}
		d_listers.put(obj, listers);
	}

	/** The objects leave with their connections, as the model's content is replaced or moved to another. */
	public void clear() {
		d_objs.clear();
		d_changed.clear();
		d_listers.clear();
	}

	/** The object's connections must be updated. */
	public void changed(IEgressObj obj) {
		if (d_objs.contains(obj))
			d_changed.add(obj);
	}

	/** The connections the objects have now stand (they were read with the model): none is looked for again. */
	public void keep() {
		d_changed.clear();
	}

	/** The egress objects in order. */
	public List<IEgressObj> getObjs() {
		return new ArrayList<>(d_objs);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_listers = new IdentityHashMap<>();
	}

	/** Updates the connections of the changed objects. */
	public void update() {
		List<IEgressObj> changed = new ArrayList<>(d_changed);
		d_changed.clear();
		for (IEgressObj obj : changed)
			obj.updateTopo();
	}
}
