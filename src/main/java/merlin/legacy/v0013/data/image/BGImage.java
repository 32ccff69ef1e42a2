package merlin.legacy.v0013.data.image;

import javax.vecmath.Point2d;

import merlin.data.IMerlinObj;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;

/**
 * <p>
 * Background image.
 * </p>
 * 
 * <p>
 * Class invariants:
 * <ul>
 * <li>d_image non-null.</li>
 * </ul>
 * </p>
 */
public class BGImage extends RasterImage
{
	static final long serialVersionUID = 1L;

	// //////////////////////////////////////////////////////////////////////////
	// Variables
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Source filename. May be null.
	 */
	public String d_filename;

	/**
	 * Anchor point in image coords.
	 */
	public Point2d d_anchorImage;

	/**
	 * Anchor point in world coords.
	 */
	public UnitPoint3D d_anchorModel;

	/**
	 * Anchor A location in image coords.
	 */
	public Point2d d_aImage;

	/**
	 * Anchor B location in image coords.
	 */
	public Point2d d_bImage;

	/**
	 * Distance between anchors A and B in model units.
	 */
	public UnitDouble d_distABModel;

	/**
	 * Angle of line AB with X axis (+X = 0, +Y = (PI/2), etc).
	 */
	public UnitDouble d_abAngle;

	/**
	 * Opacity, default value is 1.
	 */
	public float d_opacity = 1f;

	// //////////////////////////////////////////////////////////////////////////
	// Converters
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public IMerlinObj fromLegacy(HashPool<IPrimProps> propsPool)
	{
		// create object
		merlin.data.image.BGImage newObj = new merlin.data.image.BGImage(d_filename, d_image);
		// Name, opacity and anchor data are copied onto the new image before the shared raster and
		// geometry steps run.
		newObj.setName(getStoredName());
		newObj.setOpacity(d_opacity);
		newObj.setTransformInfo(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle);
		// The matrix is cleared so the base conversion does not apply it on top of the
		// anchor-based transform set above. This changes the legacy object itself.
		d_localToWorldXform = null;
		// This goes through RasterImage, which stores the image and enabled flag, then through
		// AGeom, which applies visibility.
		return super.fromLegacy(newObj);
	}

}
