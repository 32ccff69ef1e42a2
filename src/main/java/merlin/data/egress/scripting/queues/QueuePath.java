/*
 * Models a queue path as an ordered list of path nodes and keeps a cached geometry of it: a
 * polyline for two or more nodes, a point for one node and empty geometry for none. The cached
 * geometry is rebuilt when the object is deserialized and when getGeom finds that the node count
 * recorded by doModify matches the current members. setGeom goes the other way and pushes vertex
 * positions back onto the nodes. For display, each consecutive pair of nodes is drawn as a line
 * with an arrowhead. The path also carries scenario settings (forced path following, occupant
 * spacing, restricted profiles and tags), each bound to a DisplayProp at the end of the class.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class QueuePath extends GeomComposite<QueuePathNode> implements IQueueElement,IEgressObj,IDirectDependent<MerlinData> {
  static final long serialVersionUID = 1L;

  public QueuePath(final String name) {
    super(name);
  }

  /**
   * Any field that deserializes as null gets a default: a constant 1 m spacing, an ALL filter with
   * no profiles, and a fresh empty tag set. The transient node count and cached geometry are then
   * rebuilt, because they are not in the stream.
   */
  private void readObject(final ObjectInputStream ois) throws IOException,ClassNotFoundException {
    ois.defaultReadObject();
    if(d_customSpacingAmt==null) d_customSpacingAmt=new ConstantCurve(new UnitDouble(1,SI.METER));
    if(d_restrictedProfiles==null) d_restrictedProfiles=new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL,false,Collections.emptySet());
    if(d_tags==null) d_tags=new LinkedIdentityHashSet<Tag>();
    // The count must be set before the first getGeom call, which rebuilds the cache only when this
    // count equals the current member count.
    d_numNodes=getNodes().size();
    updateGeom();
  }

  @Override
  public boolean cyclicEquals(final Object obj,final HashSet<UnorderedPair<Object,Object>> comparedSet) {
    if(obj==this) return true;
    if((obj==null) || !obj.getClass().equals(getClass())) return false;
    final QueuePath qp=(QueuePath)obj;
    // Unlike the queue group, members are compared as ordered lists, because node order defines
    // the path's direction.
    return super.cyclicEquals(obj,comparedSet) && theUtil.surrogateListsEqual(getMembers(),qp.getMembers(),comparedSet);
  }

  static final TypedProp<Set<IMerlinObj>> CHILDREN=Composite.CHILDREN;
  static final TypedProp<Boolean> STORED_VISIBILITY=GeomComposite.STORED_VISIBILITY;

  /**
   * Inherits GeomComposite's properties except STORED_VISIBILITY; visibility is redefined locally
   * in VISIBILITY instead.
   */
  public static final PropertyDefs<QueuePath> PROP_TYPES=PropertyDefs.defsInheritStorageAndProps(QueuePath.class,null,GeomComposite.PROP_TYPES,Filters.reject(STORED_VISIBILITY));

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }

  private boolean d_forceFollowPath=false;

  public boolean isForceFollowPath() {
    return d_forceFollowPath;
  }

  public void setForceFollowPath(final boolean isForced) {
    // Setting the current value returns early, so no change event fires. The other setters follow
    // the same rule using Objects.equals.
    if(d_forceFollowPath==isForced) return;
    d_forceFollowPath=isForced;
    changedEvt(FOLLOW_PATH);
  }

  private IDistributedVal<UnitDouble> d_customSpacingAmt=new ConstantCurve(new UnitDouble(1,SI.METER));

  public IDistributedVal<UnitDouble> getCustomSpacing() {
    return d_customSpacingAmt;
  }

  public void setCustomSpacingAmt(final IDistributedVal<UnitDouble> val) {
    if(Objects.equals(d_customSpacingAmt,val)) return;
    d_customSpacingAmt=val;
    changedEvt(CUSTOM_SPACING);
  }

  /**
   * The backing field is typed Object. This getter casts it to ObjsFilter while the deprecated
   * getter casts it to Set, so each getter throws ClassCastException if the field holds the other
   * type.
   */
  public ObjsFilter<OccProfile> getRestrictedProfiles() {
    return (ObjsFilter<OccProfile>)d_restrictedProfiles;
  }

  @Deprecated
  public Set<OccProfile> getLegacyRestrictedProfiles() {
    return (Set<OccProfile>)d_restrictedProfiles;
  }

  public List<String> getRestrictedProfiles_Strings() {
    return QueueObject.getRestrictedProfiles_Strings((MerlinData)getDomain(),getRestrictedProfiles());
  }

  public void setRestrictedProfiles(final ObjsFilter<OccProfile> profs) {
    if(Objects.equals(d_restrictedProfiles,profs)) return;
    d_restrictedProfiles=profs;
    changedEvt(QueueObject.RESTRICTED_PROFILES);
  }

  /**
   * Declared as Object so it can hold either the filter form or the legacy Set form read by the
   * two getters.
   */
  @SkipDep
  private Object d_restrictedProfiles=new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL,false,Collections.emptySet());

  private Set<Tag> d_tags=Collections.emptySet();

  public Set<Tag> getTags() {
    return d_tags;
  }

  public void setTags(final Set<Tag> tags) {
    if(Objects.equals(d_tags,tags)) return;
    d_tags=tags;
    changedEvt(TAGS);
  }

  /**
   * Records the geometry cached at this moment so that restoreFrom can later move the nodes back
   * to these positions.
   */
  @Override
  public QueuePath getRestoreObj() {
    final QueuePath restorePoint=(QueuePath)super.getRestoreObj();
    restorePoint.d_restorePointGeom=restorePoint.d_lastKnownGeom;
    return restorePoint;
  }

  @Override
  public QueuePath clone() {
    return (QueuePath)super.clone();
  }

  /**
   * Anything that is not a QueuePath is ignored. Updates stay paused so the restored properties
   * and node moves are applied together, and the stored restore geometry is cleared afterwards.
   */
  @Override
  public void restoreFrom(final Object obj) {
    if(!(obj instanceof QueuePath)) return;
    final QueuePath qp=(QueuePath)obj;
    pauseUpdates();
    super.restoreFrom(obj);
    if(qp.d_restorePointGeom!=null) setGeom(qp.d_restorePointGeom);
    d_restorePointGeom=null;
    resumeUpdates();
  }

  @Override
  public void setGeom(final IGeomNode geom) {
    setGeom(geom.flatten().getLocalGeom());
  }

  /**
   * Vertices are applied only when the polyline has exactly as many vertices as there are nodes;
   * vertex i goes to the i-th node in iteration order. For example, with 3 nodes and a 4-vertex
   * polyline, nothing moves. A Point applies only to a single-node path, and any other geometry
   * leaves the nodes unchanged.
   */
  public void setGeom(final IGeom geom) {
    pauseUpdates();
    if(geom instanceof PolyLine) {
      final PolyLine pLine=(PolyLine)geom;
      if(pLine.verts.length==getNodes().size()) {
        int ix=0;
        for(final QueuePathNode node:getNodes()) {
          node.setLocation(pLine.verts[ix++]);
        }
      }
    }
    else if((geom instanceof Point) && (getNodes().size()==1)) {
      final Point p=(Point)geom;
      final QueuePathNode node=getNodes().iterator().next();
      node.setLocation(p.loc);
    }
    resumeUpdates();
  }

  @Override
  public IGeomNode getGeom() {
    // d_numNodes is refreshed by doModify, so until doModify has run after a membership change,
    // the previously cached geometry is returned. The rebuild is synchronized on this path.
    if(d_numNodes==getMembers(QueuePathNode.class).size()) synchronized(this) {
      updateGeom();
    }
    return GeomNodeUtil.newNode(d_lastKnownGeom);
  }

  /**
   * Node locations are copied in member order. With 0, 1 and 3 nodes this yields EmptyGeom, a
   * Point and a 3-vertex PolyLine respectively, matching the shapes setGeom accepts.
   */
  private void updateGeom() {
    if(getMembers(QueuePathNode.class).size()>=2) {
      final Point3d[] points=new Point3d[getMembers(QueuePathNode.class).size()];
      int ix=0;
      for(final QueuePathNode node:getMembers(QueuePathNode.class)) {
        points[ix++]=node.getLocation();
      }
      d_lastKnownGeom=new PolyLine(points);
    }
    else if(getMembers(QueuePathNode.class).size()==1) {
      final QueuePathNode node=getMembers(QueuePathNode.class).iterator().next();
      d_lastKnownGeom=new Point(node.getLocation());
    }
    else {
      d_lastKnownGeom=EmptyGeom.INSTANCE;
    }
  }

  /**
   * Derived from the nodes and never serialized; readObject and getGeom rebuild these fields.
   */
  private transient IGeom d_lastKnownGeom;
  private transient IGeom d_restorePointGeom;
  private transient int d_numNodes;

  @Override
  public void add(final IMerlinObj obj) {
    if(!getFilter().test(obj)) return;
    super.add(obj);
  }

  @Override
  public void addAll(final Collection<? extends IMerlinObj> objs) {
    super.addAll(theUtil.filter(objs,QueuePathNode.class));
  }

  @Override
  public Class<? extends IEgressObj>[] getTopoTypes() {
    return (Class<? extends IEgressObj>[])new Class[] {IEgressOccupiable.class};
  }

  @Override
  public Collection<? extends IEgressObj> getConnections() {
    return getMembers(IEgressObj.class);
  }

  /**
   * Every member is cast to QueuePathNode, which relies on add and addAll admitting only nodes. A
   * path with no nodes reports no open spots.
   */
  @Override
  public boolean hasOpenSpots(final Class<? extends IEgressObj> type) {
    for(final IMerlinObj comp:getMembers()) {
      if(((QueuePathNode)comp).hasOpenSpots(type)) return true;
    }
    return false;
  }

  /**
   * The path stores no connections of its own: connect and disconnect do nothing, topology reads
   * and writes nothing, and updateTopo always reports success.
   */
  @Override
  public void disconnectFrom(final IEgressObj conn) {
  }

  @Override
  public void connectTo(final IEgressObj conn) {
  }

  @Override
  public void writeTopology(final ObjectOutputStream oos) throws IOException {
  }

  @Override
  public void readTopology(final ObjectInputStream ois) throws IOException,ClassNotFoundException {
  }

  @Override
  public boolean updateTopo() {
    return true;
  }

  @Override
  public Point3d astarProject(final IEgressObj obj,final Point3d p) {
    // Delegates to the first node, so the path must have at least one node; otherwise
    // iterator().next() throws NoSuchElementException.
    return ((QueuePathNode)getMembers().iterator().next()).astarProject(obj,p);
  }

  @Override
  public Point3d astarGetSharedPt(final IEgressObj adj) {
    return ((QueuePathNode)getMembers().iterator().next()).astarGetSharedPt(adj);
  }

  /**
   * Returns nothing for non-Merlin display props or for fewer than two nodes. Segment i joins node
   * i and node i+1, so 4 nodes give 3 segments. Properties are appended in the same order as their
   * geometries.
   */
  @Override
  public DisplayGeom getDisplayGeom(final IDisplayProps dprops) {
    if(!(dprops instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
    final IMerlinDispProps globalProps=(IMerlinDispProps)dprops;
    final List<QueuePathNode> nodes=new ArrayList<>(getMembers(QueuePathNode.class));
    final Collection<IGeom> geoms=new ArrayList<>();
    if(nodes.size()<2) return DisplayGeom.EMPTY;
    final PropsBuilder propBuilder=new PropsBuilder();
    for(int i=0;i<(nodes.size()-1);i++) geoms.addAll(getGeomsForSegment(propBuilder,globalProps,nodes.get(i),nodes.get(i+1)));
    return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(geoms)),propBuilder.finalizeProps());
  }

  private Collection<IGeom> getGeomsForSegment(final PropsBuilder drawProps,final IMerlinDispProps globalProps,final QueuePathNode node1,final QueuePathNode node2) {
    final Point3d p1=node1.getLocation();
    final Point3d p2=node2.getLocation();
    // Coincident nodes are skipped, because the direction between them would have no length.
    if(p1.equals(p2)) return Collections.emptyList();
    final List<IGeom> geoms=new ArrayList<>();
    final double arrowSize=0.25;
    final Vector3d dir=Util3D.vectorN(p1,p2);
    final Vector3d planeNormal=node2.getFaceNormal();
    // The arrowhead is built as follows. Its tip is at p2 and its base centre is 0.25 back along
    // the segment, and the two base corners lie on either side of it along dir × the face normal.
    // For example, p1=(0,0,0), p2=(1,0,0) and normal (0,0,1) give dir (1,0,0) and perp (0,-1,0),
    // so the corners are (0.75,∓0.25,0).
    final Vector3d perpDir=Util3D.cross(dir,planeNormal);
    final Point3d t1=new Point3d(p2);
    final Vector3d scaledPerpDir=Util3D.scale(perpDir,arrowSize);
    final Point3d temp=Util3D.sub(p2,Util3D.scale(dir,arrowSize));
    final Point3d t2=Util3D.add(temp,scaledPerpDir);
    final Point3d t3=Util3D.sub(temp,scaledPerpDir);
    final TransformInfo ti=TransformUtil.translate(0,0,.003).getInfo();
    Color c=Color.BLACK;
    float opacity=1f;
    // Colour and opacity come from the parent QueueObject when the path is in a domain; otherwise
    // the path is drawn opaque black. The cast requires the parent to be a QueueObject.
    if(getDomain()!=null) {
      final QueueObject parent=(QueueObject)((MerlinData)getDomain()).hierarchy.getParent(this);
      c=parent.getColor();
      opacity=parent.getOpacity();
    }
    final IPrimProps fprops=globalProps.getFaceProps(QueuePath.this,IMerlinDispProps.EgressType.QUEUE_PATH,null,c,opacity);
    final IPrimProps deprops=globalProps.getEdgeProps(QueuePath.this,IMerlinDispProps.EgressType.QUEUE_PATH,c,opacity);
    final Triangle t=new Triangle(t1,t2,t3).transform(ti,0);
    geoms.add(t);
    drawProps.add(fprops);
    final LineSeg line=new LineSeg(p1,p2).transform(ti,0);
    geoms.add(line);
    drawProps.add(deprops);
    return geoms;
  }

  /**
   * A path cannot hold subgroups: no group is created here, and canAddGroup reports false.
   */
  @Override
  public Composite<?> newGroup(final String name) {
    return null;
  }


  private final static Predicate<IMerlinObj> s_filter=new TypeFilter(QueuePathNode.class);

  @Override
  public Predicate<IMerlinObj> getFilter() {
    return s_filter;
  }

  @Override
  public boolean canAddGroup() {
    return false;
  }

  public Collection<QueuePathNode> getNodes() {
    return getMembers(QueuePathNode.class);
  }

  /**
   * Records the node count that getGeom compares against before it rebuilds the cached geometry.
   */
  @Override
  protected void doModify() {
    d_numNodes=getNodes().size();
  }


  /**
   * Every non-node entry is kept. A node is kept only if its parent is not itself in the
   * collection. For example, {pathA, nodeA1, nodeB1}, where pathA is the parent of nodeA1, yields
   * {pathA, nodeB1}, with non-node entries listed first.
   */
  public static Collection<IMerlinGeomSrc> pruneQueueTransforms(final MerlinData md,final Collection<? extends IMerlinGeomSrc> unprunedCollection) {
    //Remove all queue transforms that are in a queue that is already in the collection.
    final Collection<IMerlinGeomSrc> forSureKeep=unprunedCollection.stream().filter(obj->!(obj instanceof QueuePathNode)).collect(Collectors.toList());
    final Collection<QueuePathNode> nodes=unprunedCollection.stream().filter(obj->obj instanceof QueuePathNode).map(obj->(QueuePathNode)obj).collect(Collectors.toList());
    final Collection<QueuePathNode> nodesToKeep=new ArrayList<>();
    for(final QueuePathNode node:nodes) {
      if(!forSureKeep.contains(md.hierarchy.getParent(node))) {
        nodesToKeep.add(node);
      }
    }
    forSureKeep.addAll(nodesToKeep);
    return forSureKeep;
  }

  /**
   * Each DisplayProp binds a getter and setter of this class into PROP_TYPES. The setters above
   * raise change events with these same props.
   */
  public static final DisplayProp<Boolean> FOLLOW_PATH=DisplayProps.<Boolean> build("QueuePath.FOLLOW_PATH",false,Intl.intl("Force Follow Path"),"")//
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES)//
          .attrGetter((Function<QueuePath,Boolean>)QueuePath::isForceFollowPath,Stream.empty())//
          .attrSetter((BiConsumer<QueuePath,Boolean>)QueuePath::setForceFollowPath,null)//
          .attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())//
          .attrFinish();

  /**
   * The default of a constant 1 m matches both the field initializer and the value readObject
   * assigns to a null field.
   */
  public static final DisplayProp<IDistributedVal<UnitDouble>> CUSTOM_SPACING=DisplayProps.<IDistributedVal<UnitDouble>> buildGeneric("QueuePath.CUSTOM_SPACING",(Class)IDistributedVal.class,new ConstantCurve<>(new UnitDouble(1,SI.METER)),Intl.intl("Occupant Spacing"),"")//
          .attrFormatValueWithToString()
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES)//
          .attrGetter((Function<QueuePath,IDistributedVal<UnitDouble>>)QueuePath::getCustomSpacing,Stream.empty())//
          .attrSetter((BiConsumer<QueuePath,IDistributedVal<UnitDouble>>)QueuePath::setCustomSpacingAmt,null)//
          .attrComparisonEditor(PropComparisons.factory().distributedValue(0))//
          .attrFinish();

  public static final DisplayProp<Set<Tag>> TAGS=TagsUtil.<QueuePath> buildTagsProp(PROP_TYPES)//
          .attrGetter((Function<QueuePath,Set<Tag>>)QueuePath::getTags,Stream.empty())//
          .attrSetter((BiConsumer<QueuePath,Set<Tag>>)QueuePath::setTags,null)//
          .attrFinish();

  public static final DisplayProp<ObjsFilter<OccProfile>> RESTRICTED_PROFILES=QueueObject.<QueuePath> defineRestrictedProfiles(PROP_TYPES)//
          .attrGetter((Function<QueuePath,ObjsFilter<OccProfile>>)QueuePath::getRestrictedProfiles,Stream.empty())//
          .attrSetter((BiConsumer<QueuePath,ObjsFilter<OccProfile>>)QueuePath::setRestrictedProfiles,(BiConsumer<QueuePath,ObjsFilter<OccProfile>>)(q,val)->{q.d_restrictedProfiles=val;})//
          .attrFinish();

  /**
   * Defined locally because STORED_VISIBILITY is excluded from the inherited PROP_TYPES.
   */
  public static final DisplayProp<Boolean> VISIBILITY=GeomComposite.defineVisibilityLocally(PROP_TYPES,false);


}
