// Stand-in for the outside framework's thunderheadeng.scene3d.geom.DisplayGeom (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * Geometry to draw and the properties of its primitives; primitive i of node's geometry is drawn
 * with props.getProps(i).
 */
public class DisplayGeom implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, new PropsBuilder().finalizeProps());
	public final IGeomNode node;
	public final IPropsSrc props;

	/** A PropsBuilder given as props is copied as it stands now. */
	public DisplayGeom(IGeomNode node, IPropsSrc props) {
		this.node = node;
		this.props = props instanceof PropsBuilder b ? b.finalizeProps() : props;
	}
}
