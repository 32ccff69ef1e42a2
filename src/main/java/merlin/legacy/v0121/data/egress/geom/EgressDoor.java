/*
 * Old-format egress door that is deserialized and then replaced through readResolve by a current
 * EgressDoor. The replacement is built from the stored name, the two adjoining components, the
 * attached edges and a boundary computed by StrutUtil. readObject supplies an always-open state
 * when the stream has none. convertProps then passes that state, combined with the direction
 * vector by EgressDoor.convertState, and the flowrate to the new door. ElevatorDoor reuses
 * getBoundary and convertProps, and the remaining interface overrides are empty or return null,
 * false or an empty set.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.tag.Tag;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;

public class EgressDoor extends AEgressComp implements Serializable
{
   static final long serialVersionUID = 1L;

   protected boolean d_forceAsExit;
   /**
    * Stored as 3D segments; convert turns each one into a LineSeg before the strut calculation.
    */
   protected LineSeg3D d_attachedEdge1;
   protected LineSeg3D d_attachedEdge2;
   protected double d_tloc;
   /**
    * A plain double, unlike EgressCorridor's UnitDouble, so it goes to StrutUtil with no unit
    * conversion.
    */
   protected double d_width;
   protected Vector2d d_dirVec;
   protected IEgressOccupiable d_comp1;
   protected IEgressOccupiable d_comp2;
   protected IVariant<Boolean> d_state;
   protected IEgressFlowrate d_flowrate;

   public EgressDoor()
   {
      super("");
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      // Must run first, so that d_state reflects the stream before the null check.
      in.defaultReadObject();

      if (d_state == null)
      {
         // default state for files stored without one
         d_state = new ConstVariant<>(true);
      }
   }

   @SuppressWarnings("unused")
   private Object readResolve() throws ObjectStreamException
   {
      // The boundary is computed before construction so it can be passed to the constructor; a
      // null attached edge throws here inside convert.
      Point3d[] boundary = getBoundary();
      merlin.data.egress.geom.EgressDoor door = new merlin.data.egress.geom.EgressDoor(
         getName(), d_comp1, d_comp2, d_attachedEdge1, d_attachedEdge2,
         boundary);
      // convertProps is a separate protected step so that subclasses such as ElevatorDoor apply
      // the same state and flowrate conversion before setting their own fields.
      convertProps(door);
      return door;
   }

   protected void convertProps(merlin.data.egress.geom.EgressDoor door)
   {
      // The stored state and the direction vector are merged by EgressDoor.convertState into one
      // raw state value.
      door.setRawState(merlin.data.egress.geom.EgressDoor.convertState(d_state, d_dirVec));
      door.setFlowrate(d_flowrate);
   }

   protected Point3d[] getBoundary()
   {
      // Unlike EgressCorridor, there is no check for exactly four points, so whatever StrutUtil
      // returns, including null, reaches the new door.
      return StrutUtil.calcStrutBoundary(convert(d_attachedEdge1),
         convert(d_attachedEdge2), d_tloc, d_width);
   }

   private static LineSeg convert(LineSeg3D edge)
   {
      // Keeps only the end points p1 and p2; a null edge throws NullPointerException.
      return new LineSeg(edge.p1, edge.p2);
   }

   @Override
   public void setGeom(IGeomNode geomNode)
   {
   }

   @Override
   public void getConnectors(Collection<? super IEgressConnector> connectors)
   {
   }

   @Override
   public Class<? extends IEgressObj>[] getTopoTypes()
   {
      return null;
   }

   @Override
   public Collection<? extends IEgressObj> getConnections()
   {
      return null;
   }

   @Override
   public boolean hasOpenSpots(Class<? extends IEgressObj> type)
   {
      return false;
   }

   @Override
   public void disconnectFrom(IEgressObj conn)
   {
   }

   @Override
   public void connectTo(IEgressObj conn)
   {
   }

   /**
    * Both topology hooks do nothing, so d_comp1 and d_comp2, which are not transient here, hold
    * only what default serialization restored.
    */
   @Override
   public void writeTopology(ObjectOutputStream oos) throws IOException
   {
   }

   @Override
   public void readTopology(ObjectInputStream ois) throws IOException,
      ClassNotFoundException
   {
   }

   @Override
   public boolean updateTopo()
   {
      return false;
   }

   @Override
   public Point3d astarGetTestPoint()
   {
      return null;
   }

   @Override
   public Point3d astarProject(IEgressObj obj, Point3d p)
   {
      return null;
   }

   @Override
   public Point3d astarGetSharedPt(IEgressObj adj)
   {
      return null;
   }

   @Override
   public AABox getBounds()
   {
      return null;
   }

   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps props)
   {
      return null;
   }

   @Override
   public void pickPoints(IIsectCollector isectsFound, IIsectFilter filter,
      Point3d rayBegin, Vector3d rayDirN, double distLimit,
      ITest<AABox> rayTest, IDisplayProps dprops)
   {
   }

   @Override
   public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops)
   {
   }

   @Override
   public void getAll(Consumer<Object> result, IIsectFilter filter)
   {
   }

   @Override
   public IGeomNode getGeom()
   {
      return null;
   }

   @Override
   public void getInfernoGeom(List<InfernoGeom> objs, IMerlinDispProps dprops)
   {
   }

   @Override
   public Set<String> getPredefinedOccTags()
   {
      // tags not supported
      return Set.of();
   }

   @Override
   public void setPredefinedOccTags(Set<String> tags)
   {
   }

   @Override
   public Set<Tag> getCustomOccTags()
   {
      // tags not supported
      return Set.of();
   }

   @Override
   public void setCustomOccTags(Set<Tag> tags)
   {
   }

}
