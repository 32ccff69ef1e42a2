package merlin.data.camera;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** A script of sequential camera locations which provide a tour of the simulation. */
@Deprecated
public class CameraTour extends GeomComposite<CameraTourKeyFrame> implements ICameraObj, IMerlinGeomSrc {
   /**
    * Changing this value stops stored tours from deserializing.
    */
   static final long serialVersionUID = 1L;
   
   // TODO need a host list with common tag material?
   
   public static final PropertyDefs<CameraTour> LOCAL_PROPS =
      PropertyDefs.defsInheritPropsOnly(CameraTour.class,
                                        PropertyDefs.serializedOnly(obj -> obj.d_props,
                                                                    obj -> obj.d_props = new PropertySet()),
                                        GeomComposite.PROP_TYPES);
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // <Public Props>
   
   /** Start time for this camera tour */
   public static final TypedProp<UnitDouble> TSTART =
      TypedProps
         .build(0, UnitDouble.class, new UnitDouble(0, SI.SECOND))
         .attrStoreAsPlainOldData(LOCAL_PROPS)
         .attrFinish();
   
   /** When looping is on, after the last key frame the tour returns to the first key frame and continues. */
   public static final TypedProp<Boolean> LOOP =
      TypedProps
         .build(1, Boolean.FALSE)
         .attrStoreAsPlainOldData(LOCAL_PROPS)
         .attrFinish();
   
   /** Only applies when looping is off. When on, after the last key frame, start over the tour (then stop). */
   public static final TypedProp<Boolean> REPEAT =
      TypedProps
         .build(2, Boolean.FALSE)
         .attrStoreAsPlainOldData(LOCAL_PROPS)
         .attrFinish();
   
   /** The Catmull-Rom spline interploation type used to smooth camera animation. */
   public static final TypedProp<CatmullRomSpline.Type> CRSTYPE =
   TypedProps
      .build(3, CatmullRomSpline.Type.class, CatmullRomSpline.Type.CHORDAL)
      .attrStoreAsPlainOldData(LOCAL_PROPS)
      .attrFinish();
   
   // </Public Props>
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   
   private PropertySet d_props;
   
   
   /**
    * Private, so code outside this class cannot construct a tour.
    */
   private CameraTour(String name) {
      super(name);
      // The reset lambda in LOCAL_PROPS also replaces this set with a new empty one.
      d_props = new PropertySet();
   }
   
   
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

   
   private static final Predicate<IMerlinObj> s_filter = new TypeFilter(CameraTourKeyFrame.class);
   
   /**
    * A tour holds only key frames; anything else is rejected by add.
    */
   @Override
   public Predicate<IMerlinObj> getFilter() {
      return s_filter;
   }
   
   
   /**
    * Tours do not create subgroups, so callers receive null and must handle it.
    */
   @Override
   public Composite<?> newGroup(String name) {
      return null;
   }
   
   
   /**
    * An object that is not a key frame is dropped without an error.
    */
   @Override
   public void add(IMerlinObj obj) {
      if (!getFilter().test(obj)) {
         return;
      }
      super.add(obj);
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // IMerlinObj Interface
   
   @Override
   public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
      return LOCAL_PROPS;
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Display Geom Interfaces
   
   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      // A tour draws nothing. Its key frames supply the camera states.
      return DisplayGeom.EMPTY;
   }
   
   
   /**
    * The geometry is discarded, so getGeom always returns the empty node.
    */
   @Override
   public void setGeom(IGeomNode geom) {
      // intentionally a no-op
   }
   
   
   @Override
   public IGeomNode getGeom() {
      // Always the empty node, whatever was passed to setGeom.
      return GeomNodeUtil.EMPTY_NODE;
   }
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   
   
}
