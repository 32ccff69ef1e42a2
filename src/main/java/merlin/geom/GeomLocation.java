package merlin.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * The spatial index of the model's geometry. It is not written to files: objects register again
 * as the model is read.
 */
public class GeomLocation implements Serializable {
	private static final long serialVersionUID = 1L;
	private final MerlinData d_md;
	private transient GeomLocator d_locator;

	public GeomLocation(MerlinData md) {
		d_md = md;
		d_locator = new GeomLocator(md);
	}

	public GeomLocator getLocator() {
		return d_locator;
	}

	public void add(IDisplayableGeomSrc geom) {
		d_locator.add(geom);
	}

	public void remove(IDisplayableGeomSrc geom) {
		d_locator.remove(geom);
	}

	public void update(IDisplayableGeomSrc geom) {
		d_locator.update(geom);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_locator = new GeomLocator(d_md);
	}

	/** Registers the geometry of every object of the model, after it is read. */
	public void rebuild() {
		d_locator.reset();
		java.util.Deque<Object> open = new java.util.ArrayDeque<>(d_md.hierarchy.getChildren(d_md));
		while (!open.isEmpty()) {
			Object o = open.pop();
			if (o instanceof IMerlinGeomSrc g && o instanceof IMerlinObj)
				d_locator.add(g);
			open.addAll(d_md.hierarchy.getChildren(o));
		}
	}
}
