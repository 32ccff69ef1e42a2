package merlin.data.camera;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * A named camera whose view state lives in a single CameraRecord under PROP_CAMDATA. Older files
 * kept that state in the separate props keyed 1 to 8, and readObject folds them into PROP_CAMDATA.
 */
public class Camera extends NamedMerlinObj implements ICameraObj, IMerlinGeomSrc, IViewObj, IDirectDependent<MerlinData> {
   /**
    * Changing this value stops existing serialized cameras from deserializing.
    */
   static final long serialVersionUID = 1L;
   
   /**
    * Within this class, Type is only read when converting the legacy PROP_TYPE value.
    */
   public enum Type {ORTHO, PERSPECTIVE}
   

   /**
    * Must stay declared before every prop that registers with it, because static fields initialize
    * in order and those props would otherwise see null. The reset lambda swaps in an empty
    * PropertySet. Prop keys must stay unique and unchanged, since stored values are looked up by
    * key.
    */
   public static final PropertyDefs<Camera> ALL_PROPS =
      PropertyDefs.defsInheritPropsOnly(Camera.class,
                                        PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()),
                                        NamedMerlinObj.PROPS);
   
   /** @deprecated New camera state now held in {@link TypedProps}. */
   @Deprecated  public static final Prop<Type> PROP_TYPE = new Prop<>(1, Type.PERSPECTIVE);
   /** @deprecated New camera state now held in {@link TypedProps}. */
   @Deprecated  public static final Prop<Point3d> PROP_LOC = new Prop<>(2, new Point3d(0, 0, 1));
   /** @deprecated New camera state now held in {@link TypedProps}. */
   @Deprecated  public static final Prop<Point3d> PROP_REF = new Prop<>(3, new Point3d(0, 0, 0));
   /** @deprecated New camera state now held in {@link TypedProps}. */
   @Deprecated  public static final Prop<Vector3d> PROP_UP = new Prop<>(4, new Vector3d(0, 1, 0));
   /** @deprecated New camera state now held in {@link TypedProps}. */
   @Deprecated  public static final Prop<double[]> PROP_CLIP = new Prop<>(5, new double[] {0.1, Double.POSITIVE_INFINITY});
   /** @deprecated New camera state now held in {@link TypedProps}. */
   @Deprecated  public static final Prop<Double> PROP_ZOOM = new Prop<>(6, 1.0);
   /** @deprecated New camera state now held in {@link TypedProps}. */
   @Deprecated  public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>(7, new Point2d(0, 0));
   /** @deprecated New camera state now held in {@link TypedProps}. */
   @Deprecated public static final Prop<Double> PROP_FOV =
      new Prop<>(8, UnitDouble.convert(65, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));
   
   
   //////////////////////////////////////////////////////////////////////////// <Public Props>
   
   /** Whether the camera is a security camera available in the GUI */
   public static final DisplayProp<Boolean> PROP_SECURITY =
      DisplayProps
         .build(9, Boolean.FALSE, Intl.intl("Security Camera"),
                Intl.intl("Treats the camera as a security camera that can be controlled during the simulation."))
         .attrAddMarkersIf(MerlinApp.isFP(), MerlinData.SCENARIO_MARKER)
         .attrStoreAsPlainOldData(ALL_PROPS)
         .attrFinish();
   
   /// Specifies pan ranges/direction and max pan speed
   public static final TypedProp<PTZSpec> PROP_PAN_INFO =
      TypedProps
         .build(10, PTZSpec.class, new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI / 4))
         .attrStoreAsPlainOldData(ALL_PROPS)
         .attrFinish();
   
   /// Specifies tilt ranges/direction and max tilt speed
   public static final TypedProp<PTZSpec> PROP_TILT_INFO =
      TypedProps
         .build(11, PTZSpec.class, new PTZSpec(-Math.PI / 2, 0, Math.PI / 4))
         .attrStoreAsPlainOldData(ALL_PROPS)
         .attrFinish();
   
   /// Specifies zoom ranges/direction and max zoom speed. Range values are either 1/zoom or zoom (whichever is larger).
   public static final TypedProp<PTZSpec> PROP_ZOOM_INFO =
      TypedProps
         .build(12, PTZSpec.class, new PTZSpec(1, Double.POSITIVE_INFINITY, 2))
         .attrStoreAsPlainOldData(ALL_PROPS)
         .attrFinish();
   
   /// Specifies the orientation of the camera on the vehicle being panned/tilted given as rotations from pointing down -Z
   public static final DisplayProp<Vector3d> PROP_PTZ_ORIENT =
      DisplayProps
         .build(13, Vector3d.class, GeomConstants.VEC3D_ZPOS, Intl.intl("Orientation"), "")
         .attrAddMarkersIf(MerlinApp.isFP(), MerlinData.SCENARIO_MARKER)
         .attrStoreAsPlainOldData(ALL_PROPS)
         .attrFinish();
   
   
   /** Backing prop which stores the actual camera state. */
   public static final TypedProp<CameraRecord> PROP_CAMDATA =
      TypedProps
         .build(14, CameraRecord.class,
                new CameraRecord(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0),
                                 1, new Point2d(0, 0), .1, Double.POSITIVE_INFINITY,
                                 new PerspectiveCamera.FrustumRecord(Math.toRadians(65))))
         .attrStoreAsPlainOldData(ALL_PROPS)
         .attrFinish();
   
   //////////////////////////////////////////////////////////////////////////// </Public Props>

   
   public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(ALL_PROPS);
   /**
    * The getter lists no dependencies, so the event fired by setVisible is the only change signal
    * for this prop.
    */
   public static DisplayProp<Boolean> VISIBILITY =
      ALL_PROPS
         .storeAsPlainOldData(MerlinData.VISIBILITY)
         .attrGetter(Camera::isVisible, Stream.empty()) // free view visibility does not depend on external state
         .attrSetter(Camera::setVisible, null)
         .attrFinish();
   
   
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   
   public Camera(String name) {
      super(name);
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   
   private PropertySet d_props = new PropertySet();
   
   @SuppressWarnings("unchecked")
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      // Must run first, because it restores d_props, which every step below reads and rewrites.
      in.defaultReadObject();
      Map<Object, Object> map = d_props.getMap();
      
      // update old pan/tilt/zoom information to new format
      Prop<PTZSpec>[] legProps = new Prop[] {PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO};
      // The pan, tilt and zoom props keep their keys from older files, where the stored value was
      // a bare double[] of {min, max}.
      for (Prop<PTZSpec> prop : legProps) {
         Object val = map.get(prop.key);
         if (val instanceof double[]) {
            double[] dval = (double[])val;
            // A legacy array holds only the range, in indexes 0 and 1. Max speed comes from the
            // prop's default, for example 2 for zoom.
            PTZSpec spec = new PTZSpec(dval[0], dval[1], prop.defVal.maxSpeed);
            map.put(prop.key, spec);
         }
      }
      
      // if legacy camera props are defined, convert them into a CameraRecord
      if (d_props.isDefined(PROP_LOC)) {
         Object o;
         // Any type other than PERSPECTIVE, including null, is converted as orthographic. The FOV
         // value is passed to either frustum record.
         if (d_props.get(PROP_TYPE) == Type.PERSPECTIVE) {
            o = new PerspectiveCamera.FrustumRecord(d_props.get(Camera.PROP_FOV));
         } else {// orthographic
            o = new OrthoCamera.FrustumRecord(d_props.get(Camera.PROP_FOV));
         }
         
         // Clip index 0 becomes the near distance and index 1 the far distance.
         CameraRecord cr =
            new CameraRecord(d_props.get(PROP_LOC), d_props.get(PROP_REF), d_props.get(PROP_UP), d_props.get(PROP_ZOOM),
                             d_props.get(PROP_ZOOM_LOC), d_props.get(PROP_CLIP)[0], d_props.get(PROP_CLIP)[1],
                             (CameraRecord.IFrustumRecord)o);
         set(Camera.PROP_CAMDATA, cr);
         
         // Removing the legacy props makes isDefined(PROP_LOC) false afterwards, so a later load
         // does not convert again and overwrite PROP_CAMDATA.
         Prop<?>[] legCamdataProps =
            new Prop[] {PROP_LOC, PROP_REF, PROP_UP, PROP_CLIP, PROP_ZOOM, PROP_ZOOM_LOC, PROP_TYPE, PROP_FOV};
         for (Prop<?> legProp : legCamdataProps) {
            d_props.remove(legProp);
         }
      }
   }
   
   
   @Override
   public void setCameraState(CameraRecord cs) {
      set(PROP_CAMDATA, cs);
   }
   
   
   @Override
   public CameraRecord getCameraState() {
      return get(PROP_CAMDATA);
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // IMerlinObj Interface
   
   @Override
   public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
      return ALL_PROPS;
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // IView Interface
   
   public Set<Tag> getTags() {
      return get(MerlinData.TAGS);
   }
   
   
   public void setTags(Set<Tag> newTags) {
      set(MerlinData.TAGS, newTags);
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // IMerlinGeomSrc Implementation

   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      // Always drawn as a pink vertex of size 10; the props argument is not used.
      IGeomNode p = getGeom();
      IPrimProps pprops = new IPrimProps.Vertex(Color.PINK, 10);
      return new DisplayGeom(p, pprops);
   }
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // IVisibility Implementation
   
   private boolean d_visible = true;
   
   @Override
   public boolean isVisible() {
      return d_visible;
   }
   
   
   @Override
   public void setVisible(boolean visible) {
      // Returning early means an unchanged value never fires a change event.
      if (d_visible == visible) {
         return;
      }
      d_visible = visible;
      
      // Fired only after the field is updated, so listeners that call isVisible see the new value.
      changedEvt(MerlinData.VISIBILITY);
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   public static class PTZSpec implements Serializable {
      /**
       * Changing this value stops stored specs from deserializing.
       */
      static final long serialVersionUID = 1L;
      
      /** Min available pan position in radians. For constant pan speed, set to {@link Double#NEGATIVE_INFINITY}. */
      public final double rangeMin;
      /** Max available pan position in radians. For constant pan speed, set to {@link Double#POSITIVE_INFINITY}. */
      public final double rangeMax;
      /** Max possible magnitude of pan speed in radians/second */
      public final double maxSpeed;
      
      /**
       * Values are stored as given, with no check that min is at most max. Infinite bounds mean
       * the range is unlimited.
       */
      public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
         this.rangeMin = rangeMin;
         this.rangeMax = rangeMax;
         this.maxSpeed = maxSpeed;
      }
      
      @Override
      public boolean equals(Object obj) {
         // Compares with ==, so a NaN field never matches, even against the same value, and 0.0
         // matches -0.0.
         return obj == this
            || obj instanceof PTZSpec
            && ((PTZSpec)obj).rangeMin == rangeMin
            && ((PTZSpec)obj).rangeMax == rangeMax
            && ((PTZSpec)obj).maxSpeed == maxSpeed;
      }
      
      @Override
      public int hashCode() {
         // The + operators bind tighter than ^, so the three field hashes are summed first and
         // then XORed with the constant.
         return 0xfe2323a9 ^ theUtil.hashCode(rangeMin) + theUtil.hashCode(rangeMax) + theUtil.hashCode(maxSpeed);
      }
   }
   
}
