/*
 * Works out how the views draw the model's objects. Faces take the given color, or light gray when
 * there is none, with the clamped opacity as alpha. Edges take a color and a width picked by
 * egress type, and the width is scaled by the relative line width. Text color, tessellation
 * errors, corridor and door options and blockage options are fixed values.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.EnumSet;

import merlin.data.IMerlinObj;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

/** How the views draw the model's objects: in their own colors, faces see-through as set. */
public class MerlinDispProps implements IMerlinDispProps {

	/** The color with the opacity as its alpha. */
	public static Color applyAlpha(Color c, float opacity) {
		if (c == null)
			return null;
		// Opacity is clamped to 0..1 before it is scaled to 0..255, so 0.5 gives round(127.5) =
		// 128, 1.7 gives 255 and -0.2 gives 0.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(Math.max(0, Math.min(1, opacity)) * 255));
	}

	@Override
	public IPrimProps getFaceProps(IMerlinObj obj, EgressType type, IMaterial cad, Color c, float opacity) {
		return new IPrimProps.Face(applyAlpha(c != null ? c : Color.LIGHT_GRAY, opacity), cad, 0);
	}

	@Override
	public IPrimProps getEdgeProps(IMerlinObj obj, EgressType type, Color c, float lineWidthRtv) {
		// A color that is passed in wins. Otherwise boundaries are black and every other type is
		// dark gray.
		Color color = c != null ? c : type == EgressType.BOUNDARY ? Color.BLACK : Color.DARK_GRAY;
		// Base width by type, multiplied by lineWidthRtv below. For example, an exit door at 0.5
		// gives 4.0 × 0.5 = 2.0.
		double width = switch (type) {
			case THIN_DOOR, EXIT_DOOR -> 4.0;
			case BOUNDARY -> 1.5;
			default -> 1.0;
		};
		return new IPrimProps.Edge(color, width * lineWidthRtv, IPrimProps.DEF_STIPPLE, 0);
	}

	@Override
	public Color getTextColor(IMerlinObj obj) {
		return Color.BLACK;
	}

	@Override
	public double getCurveError() {
		return 0.01;
	}

	@Override
	public double getFaceError() {
		return 0.01;
	}

	@Override
	public int getCorridorDrawOptions() {
		return CDO_EDGES | CDO_DIR_ARROW;
	}

	@Override
	public int getDoorDrawOptions() {
		return DDO_ONEWAY;
	}

	@Override
	public EnumSet<BlockageOptions> getBlockageOptions() {
		// An empty set, so no blockage options are turned on.
		return EnumSet.noneOf(BlockageOptions.class);
	}
}
