/*
 * Carries a legacy image and its enabled flag and converts them to the current raster image type.
 * fromLegacy(propsPool) builds the new object, the generic fromLegacy copies the image and the
 * flag, and AGeom then adds transform and visibility. Reading uses default field serialization,
 * then forces the flag on for streams older than VER_0007.
 */
package merlin.legacy.v0013.data.image;

import java.io.IOException;
import java.io.ObjectInputStream;

import merlin.data.IMerlinObj;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.legacy.v0013.data.geom.AGeom;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/**
 * <p>
 * Legacy raster image.
 * </p>
 */
public class RasterImage extends AGeom
{
	static final long serialVersionUID = 1L;

	// //////////////////////////////////////////////////////////////////////////
	// Variables
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Image.
	 */
	public Image d_image;

	public boolean d_enabled;

	// //////////////////////////////////////////////////////////////////////////
	// Converters
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public IMerlinObj fromLegacy(HashPool<IPrimProps> propsPool)
	{
		merlin.data.image.RasterImage ri = new merlin.data.image.RasterImage(getStoredName(), d_image);
		return fromLegacy(ri);
	}

	/**
	 * Subclasses set their own fields first and then call this; it fills only the raster fields
	 * before the AGeom step.
	 */
	protected <T extends merlin.data.image.RasterImage> T fromLegacy(T img)
	{
		// store image, enabled flag
		img.setImage(d_image);
		img.setEnabled(d_enabled);
		return super.fromLegacy(img);
	}

	@Override
	protected IGeom convertGeom()
	{
		// Images take no geometry conversion; fromLegacy here never calls convertGeom.
		assert false;
		return null;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Serialization
	// //////////////////////////////////////////////////////////////////////////

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// read
		in.defaultReadObject();

		// files older than version 7 are enabled
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0007))
		{
			// Streams before VER_0007 count as enabled, overriding the value that default reading
			// left.
			d_enabled = true;
		}
	}

}
