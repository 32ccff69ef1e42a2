// Stand-in for the outside framework's thunderheadeng.scene3d.geom.IMaterial (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

/** A surface material that faces can be drawn with. */
public interface IMaterial {
}
