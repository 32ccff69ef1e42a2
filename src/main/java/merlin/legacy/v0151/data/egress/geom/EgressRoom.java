/*
 * Room stub replaced by a merlin.data.egress.geom.EgressRoom once deserialized. readObject sets
 * capacity defaults, reads the stored fields, fills in missing blockage, speed and tag values, and
 * remembers the stream when it is a MerlinOIS. readResolve builds the new room, copies settings
 * through initData (shared with the elevator subclass), strips blockage groups from a cloned
 * model, and reports the stub and the new room to the stream with addPre152Room. The connectivity,
 * geometry and tag overrides are inert placeholders returning null, false or an empty set.
 */
package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.tag.Tag;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

public class EgressRoom extends AEgressComp implements Serializable
{
    static final long serialVersionUID = 1;

    public Model d_geometry;
    /**
     * Keyed by the face group ids that readResolve removes from the room model.
     */
    public Map<Integer, EgressBlockage> d_blockages;
    public SpeedModifier d_speedModifier;
    public Set<String> d_tags;
    public IOccCount d_capacity = new ConstOccCount(50);
    public boolean d_capacityEnabled = false;
    public IMaterial d_material;
    /**
     * Transient, so it is null unless readObject saw a MerlinOIS; readResolve registers the room
     * only in that case.
     */
    private transient MerlinOIS d_readStream;

    protected EgressRoom()
    {
        super("");
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Set defaults
        d_capacity = new ConstOccCount(50);
        d_capacityEnabled = false;

        in.defaultReadObject();

        // Missing values are filled after reading so that initData and readResolve never see a
        // null blockage map, modifier or tag set. The tag default is an immutable empty set.
        if (d_blockages == null)
        {
            d_blockages = new LinkedHashMap<>();
        }
        if (d_speedModifier == null)
        {
            d_speedModifier = SpeedModifier.DEFAULT;
        }
        if (d_tags == null)
        {
            d_tags = Collections.emptySet();
        }
        if (in instanceof MerlinOIS)
        {
            d_readStream = (MerlinOIS)in;
        }
    }

    /**
     * Copies the settings shared by plain and elevator rooms onto the new room. The model is not
     * set here; each readResolve supplies the geometry itself.
     */
    protected void initData(merlin.data.egress.geom.EgressRoom room)
    {
        room.setCapacity(d_capacity);
        room.setCapacityEnabled(d_capacityEnabled);
        room.setColor(getColor());
        room.setOpacity(getOpacity());
        room.setEnabled(isEnabled());
        room.setMaterial(d_material);
        room.setResultsId(getResultsId());
        room.setSpeedModifier(d_speedModifier);
        room.setPredefinedOccTags(d_tags);
        room.setVisible(isVisible());
    }

    private Object readResolve() throws ObjectStreamException
    {
        merlin.data.egress.geom.EgressRoom room = new merlin.data.egress.geom.EgressRoom(getName());
        initData(room);

        // Remove any blockage groups from the room geometry
        Model roomGeom = d_geometry; // We don't need the deep copy unless something changes here
        boolean needsCleanup = false;
        if (!d_blockages.isEmpty())
        {
            Model newGeom = d_geometry.clone();
            boolean modified = false;
            for (Face face : newGeom.getFaces())
            {
                // |= keeps modified true once any face reports a removal. Each face drops every
                // group id that is a key of d_blockages.
                modified |= face.removeGroupsIf(id -> d_blockages.containsKey(id));
            }
            // Example: with blockages keyed 3 and 7 and only group 3 present on faces, the clone
            // loses group 3 and becomes the room model, and needsCleanup is set. If no face lost a
            // group, the original model is kept and needsCleanup stays false.
            if (modified)
            {
                roomGeom = newGeom;
                needsCleanup = true;
            }
        }

        room.setModel(roomGeom);

        if (d_readStream != null)
        {
            // The stream receives this stub, the new room, and whether any groups were removed;
            // with needsCleanup false the room holds the original model.
            d_readStream.addPre152Room(this, room, needsCleanup);
        }
        return room;
    }

    @Override public void getConnectors(Collection<? super IEgressConnector> thoseConnected) {}
    @Override public Class<? extends IEgressObj>[] getTopoTypes() {return null;}
    @Override public Collection<? extends IEgressObj> getConnections() {return null;}
    @Override public boolean hasOpenSpots(Class<? extends IEgressObj> type) {return false;}
    @Override public void disconnectFrom(IEgressObj conn) {}
    @Override public void connectTo(IEgressObj conn) {}
    @Override public void writeTopology(ObjectOutputStream oos) throws IOException {}
    @Override public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {}
    @Override public boolean updateTopo() {return false;}
    @Override public Point3d astarGetTestPoint() {return null;}
    @Override public Point3d astarProject(IEgressObj obj, Point3d p) {return null;}
    @Override public Point3d astarGetSharedPt(IEgressObj adj) {return null;}
    @Override public DisplayGeom getDisplayGeom(IDisplayProps props) {return null;}
    @Override public void setGeom(IGeomNode geom) {}
    @Override public IGeomNode getGeom() {return null;}
    @Override public void getInfernoGeom(List<InfernoGeom> displayGeoms, IMerlinDispProps dprops) {}
    @Override public Set<String> getPredefinedOccTags() {return null;}
    @Override public void setPredefinedOccTags(Set<String> tags) {}
    @Override public Set<Tag> getCustomOccTags() {return Set.of();}
    @Override public void setCustomOccTags(Set<Tag> tags) {}
}
