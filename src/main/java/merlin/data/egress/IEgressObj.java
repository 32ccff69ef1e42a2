package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.IMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.util.theUtil;

/**
 * An egress object that links to other egress objects and also supplies geometry. getTopoTypes
 * limits which classes it may link to, and hasOpenSpots reports whether a slot for a class is
 * still free.
 */
public interface IEgressObj extends IMerlinObj, IMerlinGeomSrc {

    /**
     * Gets the types of objects that can be connected to.
     * @return an array of the types of objects that can be connected to
     */
    Class<? extends IEgressObj>[] getTopoTypes();

    /**
     * Gets a collection of all objects currently connected to this object.
     *
     * @return the objects connected to this object
     */
    Collection<? extends IEgressObj> getConnections();

    /**
     * Gets the currently connected objects that match the provided type.
     * <p>
     * The default implementation filters {@link #getConnections()}.
     */
    default <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> type) {
        // Keeps only the connections that are instances of type, so callers get a Collection<T>
        // without casting each element.
        return theUtil.filter(getConnections(), type);
    }

    /**
     * Determines whether this object has open slots for the provided connection type.
     */
    boolean hasOpenSpots(Class<? extends IEgressObj> type);

    void disconnectFrom(IEgressObj obj);

    void connectTo(IEgressObj obj);

    /**
     * Writes the connections for the object.
     */
    void writeTopology(ObjectOutputStream ios) throws IOException;

    /**
     * Reads topology data stored by {@link #writeTopology(java.io.ObjectOutputStream) }.
     */
    void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException;

    boolean updateTopo();

    @Override
    void restoreFrom(Object source);

    Point3d astarProject(IEgressObj obj0, Point3d ptWC);

    Point3d astarGetSharedPt(IEgressObj obj);
}
