/*
 * Places a loaded raster image in the 3D model by mapping one image pixel (the anchor) onto a
 * model point, and uses two more pixels, A and B, plus a model length and angle to fix the scale
 * and the rotation about Z. setTransformInfo stores these parameters, fires a TRANSFORM change and
 * rebuilds the local-to-world matrix through the static generateTransform methods, which end in
 * BGImageGeom. The nested BGImageGeom holds the same parameters as an immutable geometry snapshot.
 * setGeom feeds one back into setTransformInfo, and its transform method recomputes distance and
 * angle after a move. Filename and opacity are plain properties that raise change events.
 */
package merlin.data.image;

import java.awt.Dimension;
import java.io.File;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class BGImage extends RasterImage {
	static final long serialVersionUID = 1L;

	/**
	 * Inherits RasterImage's storage and properties except its LW_TRANSFORM, which is exposed
	 * again below as a read-only wrapper, so the matrix changes only through the anchor and
	 * reference-point parameters.
	 */
	public static final PropertyDefs<BGImage> PROP_TYPES =
			PropertyDefs.defsInheritStorageAndProps(
					BGImage.class,
					null,
					RasterImage.PROP_TYPES,
					Filters.<TypedProp<?>>reject(RasterImage.LW_TRANSFORM));

	public static final DisplayProp<Float> OPACITY =
		DisplayProps.build(
			"BGImage.OPACITY", Float.class, 1F, Intl.intl("Opacity"),
			"")
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(BGImage::getOpacity, Stream.empty())
		.attrSetter(BGImage::setOpacity, null)
		.attrFinish();
	/**
	 * Wraps the float opacity in an IOpacity so it can share MerlinData.OPACITY; undo restores it
	 * through OPACITY.
	 */
	public static final DisplayProp<IOpacity> SHARED_OPACITY =
		PROP_TYPES.storeAsWrapper(MerlinData.OPACITY)
		.attrGetter(image -> new Opacity(image.getOpacity()), OPACITY)
		.attrSetter((image, val) -> image.setOpacity(val.getValue()), null)
		.attrUndoPropRestore(false, OPACITY)
		.attrFinish();

	/**
	 * The first setter re-derives the display name; the second passes false and leaves the name
	 * unchanged. NAME is listed in the undo-restore attribute alongside the filename.
	 */
	static final TypedProp<String> FILENAME =
			TypedProps.build("BGImage.FILENAME", String.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(BGImage::getFilename, Stream.empty())
			.attrSetter((BGImage obj, String val) -> obj.setFilename(val),
					(obj, val) -> obj.setFilename(val, false))
			.attrUndoPropRestore(true, NAME)
		 	.attrFinish();

	static final TypedProp<Matrix4d> LW_TRANSFORM =
			PROP_TYPES.storeAsWrapper(RasterImage.LW_TRANSFORM)
			.attrMarkReadOnly()
			.attrFinish();

	static final TypedProp<BGImageXform> TRANSFORM =
			TypedProps.build("BGImage.BGImageXForm", BGImageXform.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(BGImage::getTransformInfo, Stream.empty())
			.<BGImageXform> attrSetter(BGImage::setTransformInfo, null)
			.attrFinish();

	// instance data.
	private String d_filename;
	private Point2d d_anchorImage; // TODO: redo using properties.
	private UnitPoint3D d_anchorModel;

	/**
	 * Image-space reference points A and B. The model distance between them sets the scale, and
	 * the angle, when present, sets the model direction of the A-to-B vector.
	 */
	private Point2d d_aImage;
	private Point2d d_bImage;
	private UnitDouble d_distABModel;
	private UnitDouble d_abAngle;

	/**
	 * Defaults to fully opaque.
	 */
	private float d_opacity = 1f;

	public BGImage(String filename, Image image){
		super(nameFromFile(filename), image);
		d_filename = filename;
	}
	private static String nameFromFile(String filename) {
		return new File(filename).getName();
	}
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public BGImageGeom getRasterGeom() {
		// With no stored angle, the image's own A-to-B angle is used, which makes the computed
		// rotation zero.
		double angle = d_abAngle != null	? d_abAngle.getValue(Geometry.ANGLE_UNIT)
						: Util2D.angle(new Vector2d(1, 0), Util2D.vector(d_aImage, d_bImage));
		Unit lu = Geometry.LENGTH_UNIT;
		return new BGImageGeom(new Dimension(getImage().getWidth(), getImage().getHeight()),
				d_anchorImage, d_anchorModel.getPoint3dValue(lu), d_aImage, d_bImage, d_distABModel.getValue(lu), angle);
	}

	@Override
	public void setGeom(IGeom geom) {
		// Any other geometry type is ignored.
		if(!(geom instanceof BGImageGeom bg))
			return;
		Unit lu = Geometry.LENGTH_UNIT;
		setTransformInfo(bg.anchorImg, new UnitPoint3D(bg.anchorMdl, lu),
				bg.aImg, bg.bImg,
				new UnitDouble(bg.distABMdl, lu),
				new UnitDouble(bg.abAngle, Geometry.ANGLE_UNIT));
	}

	public String getFilename(){
		return d_filename;
	}

	public void setFilename(String filename){
		setFilename(filename, true);
	}
	
	public void setFilename(String filename, boolean updateName){
		// Pausing groups the possible name change and the FILENAME event into one update.
		pauseUpdates();
		if(updateName){
			// The name follows the file only if it still equals the old file's base name, so a
			// name the user typed is kept; e.g. moving from maps/a.png to maps/b.png turns the
			// name a.png into b.png but leaves Floor 1 alone.
			boolean nameFromFile = getName().equals(nameFromFile(d_filename));
			if(nameFromFile)
				// update name to match.
				setName(nameFromFile(filename));
		}
		d_filename = filename;
		changedEvt(FILENAME);
		resumeUpdates();
	}

	public void setTransformInfo(BGImageXform xform)
	{
		setTransformInfo(xform.anchorImage,
				new UnitPoint3D(xform.anchorModel, Geometry.LENGTH_UNIT),
				xform.aImage, xform.bImage,
				new UnitDouble(xform.distABModel, Geometry.LENGTH_UNIT),
				new UnitDouble(xform.abAngle, Geometry.ANGLE_UNIT));
	}
	
	public void setTransformInfo(Point2d anchorImage, UnitPoint3D anchorModel,
			Point2d aImage, Point2d bImage, UnitDouble distABModel, UnitDouble abAngle)
	{
		// Points are copied so that later edits to the caller's objects do not move the image; the
		// unit values are stored as given.
		d_anchorImage = new Point2d(anchorImage);
		d_anchorModel = anchorModel;
		d_aImage = new Point2d(aImage);
		d_bImage = new Point2d(bImage);
		d_distABModel = distABModel;
		d_abAngle = abAngle;

		// TRANSFORM is announced and updateXform replaces the local-to-world matrix, both inside
		// one paused update.
		pauseUpdates();
		changedEvt(TRANSFORM);
		updateXform();
		resumeUpdates();
	}
	/**
	 * Uses the same angle fallback as getRasterGeom.
	 */
	public BGImageXform getTransformInfo() {
		double angle = d_abAngle == null	? Util2D.angle(new Vector2d(1, 0), Util2D.vector(d_aImage, d_bImage))
						: d_abAngle.getValue(Geometry.ANGLE_UNIT);
		return new BGImageXform(d_anchorImage, d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT),
				d_aImage, d_bImage, d_distABModel.getValue(Geometry.LENGTH_UNIT), angle);
	}
	
	private void updateXform(){
		setLWXform(generateTransform(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle));
	}

	/**
	 * Converts unit-bearing values to Geometry's length and angle units. Without A, B and a
	 * distance only the anchor is used, and without an angle the image's own A-to-B direction is
	 * kept.
	 */
	public static Matrix4d generateTransform(Point2d anchorImage,
			UnitPoint3D anchorModel, Point2d aImage, Point2d bImage,
			UnitDouble distABModel, UnitDouble abAngle)
	{
		Unit lu = Geometry.LENGTH_UNIT;
		Unit au = Geometry.ANGLE_UNIT;

		assert anchorImage != null && anchorModel != null;
		Point3d am = anchorModel.getPoint3dValue(lu);
		if(aImage != null && bImage != null && distABModel != null)
		{
			Double dab = distABModel == null ? null : distABModel.getValue(lu);
			if(abAngle == null)
				return BGImageGeom.generateTransform(anchorImage, am, aImage, bImage, dab);
			else
				return BGImageGeom.generateTransform(anchorImage, am, aImage, bImage,
						dab, abAngle.getValue(au));
		}
		else
		{
			// aImage, bImage are not set; just use anchor.
			return BGImageGeom.generateTransform(anchorImage, am);
		}
	}
	
	/**
	 * Setting the current value again raises no event.
	 */
	public void setOpacity(float opacity){
		if(d_opacity == opacity)
			return;
		d_opacity = opacity;
		changedEvt(OPACITY);
	}

	@Override
	public float getOpacity(){
		return d_opacity;
	}

	public UnitPoint3D getAnchorModel() {
		return d_anchorModel;
	}
	public Point2d getAnchorImage() {
		return d_anchorImage;
	}

	public UnitDouble getDistABModel() {
		return d_distABModel;
	}
	public UnitDouble getABAngle() {
		return d_abAngle;
	}
	public Point2d getAImage() {
		return d_aImage;
	}
	public Point2d getBImage() {
		return d_bImage;
	}

	/**
	 * Immutable snapshot of the placement parameters; the superclass receives the matrix built
	 * from them at construction.
	 */
	public static class BGImageGeom extends RasterImageGeom {
		// TODO: replace anchorImg, etc. with properties.
		private static final long serialVersionUID = -8664913704149564133L;

		// args used to construct transform.
		private final Point2d anchorImg;
		private final Point3d anchorMdl;
		private final Point2d aImg;
		private final Point2d bImg;
		private final double distABMdl;
		private final double abAngle; // angle from X axis to AB vector in the model.

		public BGImageGeom(Dimension imgSize, Point2d anchorImage, Point3d anchorModel,
				Point2d aImage, Point2d bImage, double distABModel, double abAngle) {
			super(imgSize, generateTransform(anchorImage, anchorModel, aImage, bImage, distABModel, abAngle));
			this.anchorImg = anchorImage;
			this.anchorMdl = anchorModel;
			this.aImg = aImage;
			this.bImg = bImage;
			this.distABMdl = distABModel;
			this.abAngle = abAngle;
		}
		
		/**
		 * Swaps the model anchor for the pool's shared equal instance. Returns this when it
		 * already is that instance, otherwise a rebuilt geometry.
		 */
		public IGeom optimize(HashPool<Point3d> pool) {
			Point3d am = pool.getExisting(anchorMdl);
			return am == anchorMdl	? this
						: new BGImageGeom(imgSize, anchorImg, am, aImg, bImg, distABMdl, abAngle);
		}

		/**
		 * Accepts any transform with no rotation, or one whose rotation axis is nearest the Z axis
		 * (index 2).
		 */
		private static IDOF s_dof = new IDOF(){

			@Override
			public boolean accept(TransformInfo ti) {
				Matrix4d xform = ti.getMatrix();
				AxisAngle4d rot = GeomUtil.getRotation(xform);
				if(rot == null)
					return true;
				Vector3d axis = new Vector3d(rot.x, rot.y, rot.z);
				axis.normalize();
				// only allowed to transform about the Z axis.
				return Util3D.getClosestAxis(axis) == 2;
			}

			public void describeRules(Set<String> rules) {
				rules.add(Intl.intl("Rotation may only be about the Z axis."));
			}
		};
		@Override
		public IDOF getDOF() {
			return s_dof; // TODO: allow anything; specially handle restrictions and update transform params and other geometric properties.
		}
		@Override
		public IDOF getRetainingDOF() {
			return s_dof;
		}

		/**
		 * Only the model anchor, the A-B model distance and the angle change; image-space points
		 * stay fixed. The new transform is applied to the anchor directly, and to A and B after
		 * the current local-to-world matrix, so moves, scaling and Z rotations feed back into the
		 * parameters.
		 */
		@Override
		public IGeom transform(TransformInfo ti, int options) {
			if(ti.isIdentity())
				return this;
			Matrix4d xform = ti.getMatrix();
			
			Point3d newAnchor = Util3D.xform(xform, anchorMdl);
			
			// just need to recalc dist and abAngle. 
			xform = new Matrix4d(xform);
			// Composing xform with lwxform maps image pixels straight to their new model
			// positions.
			xform.mul(this.lwxform);
			Point3d aMdl = Util3D.xform(xform, new Point3d(aImg.x, aImg.y, 0));
			Point3d bMdl = Util3D.xform(xform, new Point3d(bImg.x, bImg.y, 0));
			
			double newDist = aMdl.distance(bMdl);
			Vector3d abVec = Util3D.vector(aMdl, bMdl);
			// The angle is measured from +X about +Z, matching how abAngle is used in
			// generateTransform.
			double newAngle = Util3D.angle(GeomConstants.VEC3D_XPOS, abVec, GeomConstants.VEC3D_ZPOS);

			return new BGImageGeom(this.imgSize, anchorImg, newAnchor, aImg, bImg, newDist, newAngle);
		}
		
		/**
		 * Uses A=(0,0), B=(1,0), distance 1 and angle 0, giving scale 1 and no rotation: a pure
		 * shift that takes anchorImage onto anchorModel.
		 */
		public static Matrix4d generateTransform(Point2d anchorImage, Point3d anchorModel) {
			return generateTransform(anchorImage, anchorModel, new Point2d(0,0), new Point2d(1,0), 1, 0);
		}

		/**
		 * Passes the image's own A-to-B angle, so the rotation term is zero and only scale and
		 * translation remain.
		 */
		public static Matrix4d generateTransform(Point2d anchorImage, Point3d anchorModel,
				Point2d aImage, Point2d bImage, double distABModel) {
			return generateTransform(anchorImage, anchorModel, aImage, bImage, distABModel,
								 Util2D.angle(new Vector2d(1,0), Util2D.vector(aImage, bImage)));
		}

		public static Matrix4d generateTransform(Point2d anchorImage, Point3d anchorModel,
							Point2d aImage, Point2d bImage, double distABModel, double abAngle){
			assert anchorImage != null && anchorModel != null;
			Matrix4d xform = new Matrix4d();
			xform.setIdentity();
	
			// degenerate reference points or distance: keep the identity transform.
			if(aImage.equals(bImage) || distABModel == 0)
				return xform;
	
			// Matrices are multiplied on the right, so a pixel is first shifted by -anchorImage,
			// then rotated about Z, scaled equally in X and Y, and finally moved to anchorModel;
			// anchorImage therefore lands on anchorModel. E.g. anchor (50,50) to (10,20,0),
			// A=(0,0), B=(100,0), distance 5, angle 0: scale 0.05, rotation 0, and pixel (150,50)
			// becomes (100,0), then (5,0), then (15,20,0).
			double scale = getBackgroundImageScale(aImage, bImage, distABModel);
			xform.setTranslation(new Vector3d(anchorModel.x, anchorModel.y, anchorModel.z));
	
			xform.mul(Util.scaleMat(scale,scale,1));
	
			double angle = getBGImageRotation(aImage, bImage, abAngle);
			xform.mul(Util.rotMat(0, 0, 1, angle));
			xform.mul(Util.translateMat(-anchorImage.x, -anchorImage.y, 0));
	
			return xform;
		}
		
		private static double getBackgroundImageScale(Point2d aImage, Point2d bImage, double distABModel) {
			double pixelDist = aImage.distance(bImage);
			
			// Model length per pixel. The caller has already ruled out A equal to B, so the pixel
			// distance is not zero.
			return distABModel / pixelDist;
	 	}
	
		
		private static double getBGImageRotation(Point2d aImage, Point2d bImage, double desiredAngle) {
			Vector2d ab = Util2D.vector(aImage, bImage);
			double currAngle = Util2D.angle(new Vector2d(1, 0), ab);
	
			// Rotation needed to turn the image's A-to-B direction onto the desired model angle.
			return desiredAngle - currAngle;
		}
	}
}
