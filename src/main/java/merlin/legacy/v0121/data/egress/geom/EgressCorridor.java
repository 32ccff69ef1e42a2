/*
 * Old-format corridor that is deserialized and then replaced by a current EgressCorridor.
 * readObject restores transient state, and for streams written before per-door records it moves
 * the separate edge, width and connection fields into two DoorInfo objects. readTopology reads the
 * contained objects and stores the door connections on those records. readResolve builds the
 * replacement from the door connections, the door edges and a boundary computed from the edges,
 * d_tloc and d_width. convertParams then carries over the doors, tags, speed modifier and
 * direction. The remaining interface overrides are empty or return null, false or an empty set.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.tag.Tag;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.ILegacyMerlinObjStub;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;

public class EgressCorridor extends AEgressComp implements Serializable
{
   static final long serialVersionUID = 1L;

   /**
    * Per-door record holding the attached edge, width, open state, flowrate and connected
    * occupiable; convert turns it into the current DoorInfo type.
    */
   public static class DoorInfo extends NamedMerlinObj implements Serializable, Cloneable, ILegacyMerlinObjStub
   {
      static final long serialVersionUID = 1L;

      /*
       * Not used by the conversion.
       */
      public Object corridor;

      public LineSeg attachedEdge;
      public UnitDouble width;
      public IVariant<Boolean> state;
      public IEgressFlowrate flowrate;

      public IEgressOccupiable conn;

      public DoorInfo(EgressCorridor corridor, LineSeg attachedEdge,
         UnitDouble width, IVariant<Boolean> state, IEgressFlowrate flowrate,
         IEgressOccupiable conn)
      {
         super();

         this.corridor = corridor;
         this.attachedEdge = attachedEdge;
         this.width = width;
         this.state = state;
         this.flowrate = flowrate;
         this.conn = conn;
      }

      /**
       * Hands the same edge, width, state, flowrate and connection to the current DoorInfo
       * constructor with conv as the owner; the legacy corridor field is not passed on.
       */
      protected merlin.data.egress.geom.EgressCorridor.DoorInfo
         convert(merlin.data.egress.geom.EgressCorridor conv)
      {
         return new merlin.data.egress.geom.EgressCorridor.DoorInfo(
            conv, attachedEdge, width, state, flowrate, conn);
      }

   }

   /**
    * Deprecated per-door fields from older streams; readObject moves them into d_door1 and d_door2
    * and then clears them.
    */
   @Deprecated
   public LineSeg d_attachedEdge1;
   @Deprecated
   public LineSeg d_attachedEdge2;
   /**
    * Passed with the two door edges and the width to StrutUtil.calcStrutBoundary when the boundary
    * is computed.
    */
   public double d_tloc;
   public UnitDouble d_width;
   @Deprecated
   public UnitDouble d_door1Width;
   @Deprecated
   public UnitDouble d_door2Width;
   @Deprecated
   public transient IEgressOccupiable d_conn1;
   @Deprecated
   public transient IEgressOccupiable d_conn2;
   public DoorInfo d_door1;
   public DoorInfo d_door2;
   public Vector2d d_dirVec;
   public SpeedModifier d_speedModifier;
   public Set<String> d_tags;
   /**
    * These fields are transient, so readObject has to recreate them; readTopology replaces
    * d_containedObjs with the set it reads.
    */
   public transient Set<IEgressObj> d_containedObjs;
   public transient Collection<Pair<IEgressComp, ConflictType>> d_conflicts;

   public EgressCorridor()
   {
      super("");
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      // Fills every non-transient field first, because the null checks below depend on which
      // fields the stream held.
      in.defaultReadObject();

      // Transient fields come back null, so they are given an empty identity set and an immutable
      // empty list.
      d_containedObjs = new LinkedIdentityHashSet();
      d_conflicts = Collections.emptyList();

      // A null d_door1 marks a stream written before DoorInfo existed, and both doors are then
      // built from the deprecated fields. The assert holds both doors to being absent together and
      // is checked only with assertions enabled.
      if (d_door1 == null)
      {
         assert (d_door2 == null);
         // older format: build door infos from the deprecated fields
         d_door1 = new DoorInfo(this, d_attachedEdge1, d_door1Width,
            new ConstVariant<>(true), null, d_conn1);
         // Clearing the moved fields leaves the DoorInfo objects as the only holders of these
         // values.
         d_attachedEdge1 = null;
         d_door1Width = null;
         d_conn1 = null;

         d_door2 = new DoorInfo(this, d_attachedEdge2, d_door2Width,
            new ConstVariant<>(true), null, d_conn2);
         d_attachedEdge2 = null;
         d_door2Width = null;
         d_conn2 = null;
      }

      // Streams without a speed modifier or tags get SpeedModifier.DEFAULT and an immutable empty
      // set, so convertParams never passes null for either.
      if (d_speedModifier == null)
      {
         d_speedModifier = SpeedModifier.DEFAULT;
      }
      if (d_tags == null)
      {
         d_tags = Collections.emptySet();
      }
   }

   @SuppressWarnings("unused")
   private Object readResolve() throws ObjectStreamException
   {
      // Uses the door connections as they stand here; on the old-format path they are still null
      // unless readTopology has set them. getBoundary may return null when the strut does not form
      // four corners.
      merlin.data.egress.geom.EgressCorridor newCorridor = new merlin.data.egress.geom.EgressCorridor(
         getName(), d_door1.conn, d_door2.conn, d_door1.attachedEdge,
         d_door2.attachedEdge, getBoundary());
      convertParams(newCorridor);
      return newCorridor;
   }

   protected void convertParams(merlin.data.egress.geom.EgressCorridor newCorridor)
   {
      // Each DoorInfo is converted against newCorridor so that the new records name it as their
      // owner; d_door1 and d_door2 must be non-null, and readObject makes sure of this.
      newCorridor.setDoor1(d_door1.convert(newCorridor));
      newCorridor.setDoor2(d_door2.convert(newCorridor));
      newCorridor.setPredefinedOccTags(d_tags);
      newCorridor.setSpeedModifier(d_speedModifier);
      newCorridor.setDirectionVec(d_dirVec);
   }

   @Override
   public void writeTopology(ObjectOutputStream out) throws IOException
   {
   }

   @Override
   public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      // Reads three objects in a fixed order: the contained set, then the door 1 connection, then
      // the door 2 connection. It writes into the DoorInfo objects, so readObject must have
      // created them first.
      d_containedObjs = (Set<IEgressObj>)in.readObject();

      EgressCorridor.this.d_door1.conn = (IEgressOccupiable)in.readObject();
      EgressCorridor.this.d_door2.conn = (IEgressOccupiable)in.readObject();
   }

   protected Point3d[] getBoundary()
   {
      // The UnitDouble width is converted to Geometry.LENGTH_UNIT, because the strut calculation
      // takes a plain number.
      return getBoundary(d_door1.attachedEdge, d_tloc, d_door2.attachedEdge,
         d_width.getValue(Geometry.LENGTH_UNIT));
   }

   private static Point3d[] getBoundary(LineSeg edge1, double edgeT, LineSeg edge2, double width)
   {
      final Point3d[] points =
         StrutUtil.calcStrutBoundary(edge1, edge2, edgeT, width);
      // Any result other than exactly four points, including null, becomes null; a three-point
      // result, for example, returns null instead of a partial outline.
      return ((points != null && points.length == 4) ? points : null);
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
   public void pickBox(IBoxCollector result, IIsectFilter filter,
      ConvexHull box, IDisplayProps dprops)
   {
   }

   @Override
   public void getAll(Consumer<Object> result, IIsectFilter filter)
   {
   }

   @Override
   public void setGeom(IGeomNode geomNode)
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
