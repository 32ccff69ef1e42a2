package merlin.data.egress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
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

	public void add(IEgressObj obj) {
		d_objs.add(obj);
		d_changed.add(obj);
	}

	public void remove(IEgressObj obj) {
		d_objs.remove(obj);
		d_changed.remove(obj);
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

	/** Updates the connections of the changed objects. */
	public void update() {
		List<IEgressObj> changed = new ArrayList<>(d_changed);
		d_changed.clear();
		for (IEgressObj obj : changed)
			obj.updateTopo();
	}
}
