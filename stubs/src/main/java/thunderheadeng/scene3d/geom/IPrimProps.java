// Stand-in for the outside framework's thunderheadeng.scene3d.geom.IPrimProps (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import java.awt.Color;

/**
 * How a primitive is drawn. Used as a source of properties, it gives the same properties to every
 * primitive.
 */
public interface IPrimProps extends IPropsSrc {
	/** The solid line pattern. */
	public static final int DEF_STIPPLE = 0xFFFF;

	public Color getColor();

	@Override
	public default IPrimProps getProps(int primIx) {
		return this;
	}

	/** Properties of faces: colour, material (may be null) and face culling mode. */
	public static record Face(Color color, IMaterial material, int cullMode) implements IPrimProps {
		@Override
		public Color getColor() {
			return color;
		}
	}

	/** Properties of edges: colour, line width (pixels), line pattern and options. */
	public static record Edge(Color color, double lineWidth, int stipple, int options) implements IPrimProps {
		@Override
		public Color getColor() {
			return color;
		}
	}

	/** Properties of vertices: colour and point size (pixels). */
	public static record Vertex(Color color, double pointSize) implements IPrimProps {
		@Override
		public Color getColor() {
			return color;
		}
	}

	/** Properties for primitives of any kind. */
	public static record GenericProps(Color color, IMaterial material, double lineWidth, int stipple, double pointSize, int options)
			implements IPrimProps {
		@Override
		public Color getColor() {
			return color;
		}
	}
}
