// Replacement for the outside framework's thunderheadeng.geometry.objs.IIsectCollector, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import thunderheadeng.scene3d.picking.IsectInfo;

/** Collects the hits of a ray pick. */
public interface IIsectCollector {
	public void add(IsectInfo isect);
}
