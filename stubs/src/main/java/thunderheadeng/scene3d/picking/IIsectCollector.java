// Stand-in for the outside framework's thunderheadeng.scene3d.picking.IIsectCollector (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

/** Collects the hits of a ray pick over display sources. */
public interface IIsectCollector extends thunderheadeng.geometry.objs.IIsectCollector {
}
