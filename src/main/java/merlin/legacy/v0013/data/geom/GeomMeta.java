package merlin.legacy.v0013.data.geom;

/** The keys of the display metadata ({@link AGeom#d_meta}) of legacy geometry. */
public enum GeomMeta {
	/** A {@link java.awt.Color}. */
	COLOR,
	/** A Double, in pixels. */
	LINE_WIDTH,
	/** A Double, in pixels. */
	POINT_SIZE,
}
