package merlin.data.image;

import java.awt.Dimension;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * An image shown in the model: its pixels placed by a transform from image (pixel) coordinates to
 * model coordinates.
 */
public class RasterImage extends NamedMerlinObj implements IMerlinGeomSrc {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<RasterImage> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(RasterImage.class, PropertyDefs.none(),
			NamedMerlinObj.PROPS);

	/** The transform from image (pixel) coordinates to model coordinates. */
	static final TypedProp<Matrix4d> LW_TRANSFORM = TypedProps.build("RasterImage.LW_TRANSFORM", Matrix4d.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(RasterImage::getLWXform, Stream.empty())
			.attrSetter(RasterImage::setLWXform, null)
			.attrFinish();

	/** Whether the image is shown, ignoring the groups it is in. */
	public static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("RasterImage.STORED_VISIBILITY", true)
			.attrMarkers(MerlinData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(RasterImage::isVisible, Stream.empty())
			.attrSetter(RasterImage::setVisible, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(MerlinData.VISIBILITY)
			.attrGetter(RasterImage::isVisible, STORED_VISIBILITY)
			.attrSetter(RasterImage::setVisible, null)
			.attrUndoPropRestore(false, STORED_VISIBILITY)
			.attrFinish();

	private Image d_image;
	private Matrix4d d_lwxform = identity();
	private boolean d_visible = true;
	private boolean d_enabled = true;

	public RasterImage(String name, Image image) {
		super(name);
		d_image = image;
	}

	private static Matrix4d identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	public Image getImage() {
		return d_image;
	}

	public void setImage(Image image) {
		d_image = image;
	}

	/** Whether the image is in use (shown when visible). */
	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		if (enabled == d_enabled)
			return;
		d_enabled = enabled;
		changedEvt(MerlinData.ENABLED);
	}

	/** The transform from image (pixel) coordinates to model coordinates. */
	public Matrix4d getLWXform() {
		return new Matrix4d(d_lwxform);
	}

	public void setLWXform(Matrix4d xform) {
		if (xform.equals(d_lwxform))
			return;
		d_lwxform = new Matrix4d(xform);
		changedEvt(LW_TRANSFORM);
	}

	/** How opaque the image is drawn, from 0 (not at all) to 1. */
	public float getOpacity() {
		return 1f;
	}

	/** The image's rectangle placed in the model. */
	public RasterImageGeom getRasterGeom() {
		return new RasterImageGeom(new Dimension(d_image.getWidth(), d_image.getHeight()), d_lwxform);
	}

	/** Places the image as the geometry (a raster image geometry) says; other geometry is ignored. */
	public void setGeom(IGeom geom) {
		if (geom instanceof RasterImageGeom rg)
			setLWXform(rg.lwxform);
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getRasterGeom(), Elements.NONE);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible == d_visible)
			return;
		d_visible = visible;
		changedEvt(STORED_VISIBILITY);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), new PropsBuilder().finalizeProps());
	}
}
