// Stand-in for the outside framework's thunderheadeng.scene3d.picking.IBoxCollector (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

/** Collects the primitives of display sources that a box pick selects. */
public interface IBoxCollector extends thunderheadeng.geometry.objs.IBoxCollector {
}
