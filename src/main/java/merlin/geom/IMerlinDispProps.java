package merlin.geom;

import java.awt.Color;
import java.util.EnumSet;

import merlin.data.IMerlinObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

/** Provider of custom display material for {@link IMerlinObj} */
public interface IMerlinDispProps extends IDisplayProps {

	/**
	 * Bit values for getCorridorDrawOptions, e.g. CDO_EDGES | CDO_DIR_ARROW = 3.
	 */
	public static final int CDO_EDGES = 1;
	public static final int CDO_DIR_ARROW = 2;

	/**
	 * Bit value for getDoorDrawOptions.
	 */
	public static final int DDO_ONEWAY = 1;

	public enum EgressType {
		BOUNDARY,
		ROOM,
		CORRIDOR,
		THIN_DOOR,
		THICK_DOOR,
		EXIT_DOOR,
		BLOCKAGE,
		BLOCKAGE_SEARCH,
		QUEUE_PATH,
		QUEUE_SERV,
		OCC_TARGET,
	}

	public enum BlockageOptions {
		SHOW_CAD_SEARCH,
	}

	IPrimProps getFaceProps(IMerlinObj obj, EgressType type, IMaterial cad, Color c, float opacity);

	/**
	 * Gets the primitive properties to draw for the given object
	 * 
	 * @param obj
	 *            The object to query
	 * @param type
	 *            Type of edge
	 * @param c
	 *            Baseline color
	 * @param lineWidthRtv
	 *            Default line width
	 * @return The properties to draw for the object
	 */
	IPrimProps getEdgeProps(IMerlinObj obj, EgressType type, Color c, float lineWidthRtv);

	Color getTextColor(IMerlinObj obj);

	double getCurveError();

	double getFaceError();

	/**
	 * Returns a combination of the CDO_ bits.
	 */
	int getCorridorDrawOptions();

	/**
	 * Returns a combination of the DDO_ bits.
	 */
	int getDoorDrawOptions();

	EnumSet<BlockageOptions> getBlockageOptions();
}
