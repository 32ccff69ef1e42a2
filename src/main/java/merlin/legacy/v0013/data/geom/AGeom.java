package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.Meta;

/**
 * <p>
 * Base class for all merlin objects originally defining geometry. These objects all support transformation and display properties.
 * </p>
 */
public abstract class AGeom extends NamedMerlinObj implements IGeom, Serializable
{
	/**
	 * Changing this value makes previously stored legacy objects unreadable by this class.
	 */
	static final long serialVersionUID = 1L;

	// //////////////////////////////////////////////////////////////////////////
	// Variables
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Default value is true. If false, will not be drawn.
	 */
	public boolean d_visible = true;

	/**
	 * <p>
	 * Local-to-world transform. If null, will be treated as identity.
	 * </p>
	 */
	public Matrix4d d_localToWorldXform = null;

	/**
	 * <p>
	 * Display metadata, may be null. Currently only some data are actually stored here. Include color, line width, and point size.
	 * </p>
	 * 
	 * <p>
	 * TODO: make this type safe.
	 * </p>
	 */
	public Meta d_meta;

	// //////////////////////////////////////////////////////////////////////////
	// Converters
	// //////////////////////////////////////////////////////////////////////////

	protected abstract thunderheadeng.geometry.objs.IGeom convertGeom();

	/**
	 * The bits are 1 for faces, 2 for edges and 4 for vertices. Geometry with no primitives gets
	 * the shared empty props, and the meta is never consulted.
	 */
	protected IPropsSrc convertProps(HashPool<IPrimProps> propsPool, thunderheadeng.geometry.objs.IGeom geom)
	{
		// get prims as bit pattern
		int primTypes = getPrimTypes(geom);

		// no prims => empty
		if (primTypes == 0)
			return DisplayGeom.EMPTY.props;
		else
			return convertMetaToSrc(propsPool, primTypes);
	}

	@Override
	public IMerlinObj fromLegacy(HashPool<IPrimProps> propsPool)
	{
		// The geometry is converted first because which props get built depends on the primitive
		// types it actually contains.
		thunderheadeng.geometry.objs.IGeom geom = convertGeom();
		IPropsSrc props = convertProps(propsPool, geom);
		// The node is wrapped with the chosen props. Transform and visibility are applied
		// afterwards by the generic fromLegacy.
		ImportedGeom newObj = new ImportedGeom(getStoredName(), new DisplayGeom(GeomNodeUtil.newNode(geom), props));
		return fromLegacy(newObj);
	}

	/**
	 * Adds transform and visibility.
	 */
	protected <T extends IMerlinGeomSrc> T fromLegacy(T obj)
	{
		// xform
		if (d_localToWorldXform != null && !d_localToWorldXform.equals(GeomConstants.IDENTITY4d))
			obj.transform(new TransformInfo(d_localToWorldXform));

		// visibility
		obj.setVisible(d_visible);

		// return transformed
		return obj;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Props
	// //////////////////////////////////////////////////////////////////////////

	private static final IPrimProps s_defProps = new IPrimProps.GenericProps(Color.WHITE, null, 1d, IPrimProps.DEF_STIPPLE, 1d, 0);

	/**
	 * One shared source is returned for every geometry without meta, so no new instance is made
	 * per object.
	 */
	private static final IPropsSrc s_defPropsSrc = new UniformProps(s_defProps);

	/**
	 * With no meta, the default props are returned whatever the primitive bits are. When cullFace
	 * is set, faces get mode 2; otherwise they get 0.
	 */
	protected IPrimProps convertMeta(HashPool<IPrimProps> propsPool, int primTypes, boolean cullFace)
	{
		// no meta -> default
		if (d_meta == null)
			return s_defProps;

		// pull data
		Color color = (Color) d_meta.get(GeomMeta.COLOR);
		// These casts throw ClassCastException if the meta holds a value of another type under
		// these keys.
		Double lineWidth = (Double) d_meta.get(GeomMeta.LINE_WIDTH);
		Double pointSize = (Double) d_meta.get(GeomMeta.POINT_SIZE);

		// create props object
		IPrimProps props;
		switch (primTypes)
		{
		// faces only
		case 1:
		{
			props = new IPrimProps.Face(color, null, cullFace ? 2 : 0);
			break;
		}
		// edges only
		case 2:
		{
			props = new IPrimProps.Edge(color, lineWidth, IPrimProps.DEF_STIPPLE, 0);
			break;
		}
		// vertices only
		case 4:
		{
			props = new IPrimProps.Vertex(color, pointSize);
			break;
		}
		// Any mixed pattern lands here, for example 3 (faces and edges) or 7 (all three), and gets
		// generic props carrying every setting.
		default:
		{
			props = new IPrimProps.GenericProps(color, null, lineWidth, IPrimProps.DEF_STIPPLE, pointSize, 0);
		}
		}

		// return pooled instance
		return (IPrimProps) propsPool.getExisting(props);
	}

	/**
	 * Face culling is always off for props built through this path.
	 */
	protected IPropsSrc convertMetaToSrc(HashPool<IPrimProps> propsPool, int primTypes)
	{
		// no meta -> default
		if (d_meta == null)
			return s_defPropsSrc;

		// return uniform
		return new UniformProps(convertMeta(propsPool, primTypes, false));
	}

	// //////////////////////////////////////////////////////////////////////////
	// Utilities
	// //////////////////////////////////////////////////////////////////////////

	protected static int getPrimTypes(thunderheadeng.geometry.objs.IGeom geom)
	{
		// face, edge and vertex bits
		int[] allTypes =
		{ 1, 2, 4 };
		// For example, faces and vertices present with no edges gives 1 | 4 = 5, which convertMeta
		// treats as generic.
		int types = 0;
		for (int type : allTypes)
		{
			int np = geom.getNumPrims(type);
			if (np > 0)
				types |= type;
		}
		return types;
	}

	
}
