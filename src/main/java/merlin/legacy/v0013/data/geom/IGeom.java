package merlin.legacy.v0013.data.geom;

import merlin.data.IMerlinObj;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/**
 * <p>
 * Legacy interface for geometric objects.
 * </p>
 */
public interface IGeom extends ILegacyMerlinObjStub
{
	/**
	 * <p>
	 * Legacy conversion for {@link merlin.legacy.ILegacyMerlinObjStub} geometry objects, pooling display properties in the given
	 * pool.
	 * </p>
	 */
	public IMerlinObj fromLegacy(HashPool<IPrimProps> propsPool);
}
