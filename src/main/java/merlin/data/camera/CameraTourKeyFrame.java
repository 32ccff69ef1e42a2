package merlin.data.camera;

import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** A specification for where to place and what to look at when a view is needed. */
@Deprecated
public class CameraTourKeyFrame extends AMerlinObj implements ICameraObj, IMerlinGeomSrc, IViewObj {
   /**
    * Changing this value stops stored key frames from deserializing.
    */
   static final long serialVersionUID = 1L;
   
   /**
    * A root definition set, so a key frame inherits no props, including a stored name.
    */
   public static final PropertyDefs<CameraTourKeyFrame> ALL_PROPS =
      PropertyDefs.defsRoot(CameraTourKeyFrame.class,
                            PropertyDefs.serializedOnly(obj -> obj.d_props,
                                                        obj -> obj.d_props = new PropertySet()));
   
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

   /** How long it takes to get from the previous camera state to this one in tour. */
   public static final TypedProp<UnitDouble> TREACH =
      TypedProps
         .build(0, new UnitDouble(10, SI.SECOND))
         .attrStoreAsPlainOldData(ALL_PROPS)
         .attrFinish();
   
   /** How long the camera should remain in this exact position and orientation. */
   public static final TypedProp<UnitDouble> TWAIT =
      TypedProps
         .build(1, new UnitDouble(0, SI.SECOND))
         .attrStoreAsPlainOldData(ALL_PROPS)
         .attrFinish();
   
   /**
    * The default is null, so a key frame has no camera state until setCameraState is called.
    */
   public static final TypedProp<CameraRecord> CAMDATA =
   TypedProps
      .build(2, CameraRecord.class, null)
      .attrStoreAsPlainOldData(ALL_PROPS)
      .attrFinish();
   
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

   
   public static final DisplayProp<String> NAME =
      ALL_PROPS
         .storeAsReadOnly(NamedMerlinObj.NAME)
         .attrGetter(CameraTourKeyFrame::getName, Stream.empty())
         .attrFinish();
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   

   private PropertySet d_props = new PropertySet();

   
   @Override
   public void setCameraState(CameraRecord cs) {
      set(CAMDATA, cs);
   }
   
   
   @Override
   public CameraRecord getCameraState() {
      return get(CAMDATA);
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // IMerlinObj Interface
   
   @Override
   public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
      return ALL_PROPS;
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // INamed Interface
   
   /** This object has no name and thus returns its position within the parent tour. */
   @Override
   public String getName() {
      // The name is derived on every call from the frame's position in its tour. It is empty when
      // the frame has no MerlinData domain.
      MerlinData md = (MerlinData)getDomain();
      if (md == null) {
         return "";
      }
      
      // find parent CameraTour
      Object parent = md.hierarchy.getParent(this);
      // Walks up past any parent that is not a tour until a CameraTour or the top of the hierarchy
      // is reached.
      while (parent != null && !(parent instanceof CameraTour)) {
         parent = md.hierarchy.getParent(parent);
      }
      if (parent == null) {
         // An empty name means no CameraTour was found above this frame.
         return ""; // weird
      }
      CameraTour script = (CameraTour)parent;
      
      // find out which in list this is
      int ix = script.indexOf(this);
      if (ix >= 0) {
         // Numbering is one-based, so the frame at index 0 is named "Tour View 1".
         return String.format(Intl.intl("Tour View %d"), ix + 1);
      } else {
         return Intl.intl("Tour View");
      }
   }
   
   
   /**
    * Names are ignored because getName always derives them from the position in the tour; NAME is
    * registered read-only for the same reason.
    */
   @Override
   public void setName(String name) {
      // this does nothing since keyframes do not have names (there are order in the camera tour only)
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // IVisibility Implementation - all key frames are invisible
   
   @Override
   public boolean isVisible() {
      // Always false, whatever was last passed to setVisible.
      return false;
   }
   
   
   @Override
   public void setVisible(boolean visible) {
      // intentionally does nothing
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Display Geometry Interfaces - none because camera tours are simply a script of camera locations
   
   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      return DisplayGeom.EMPTY;
   }
   
   
   /**
    * The geometry is discarded, so getGeom always returns the empty node.
    */
   @Override
   public void setGeom(IGeomNode geom) {
      // intentionally does nothing
   }
   
   
   @Override
   public IGeomNode getGeom() {
      return GeomNodeUtil.EMPTY_NODE;
   }
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
}
