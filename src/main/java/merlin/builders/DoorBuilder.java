/*
 * Holds the inputs for finding a door, which are one or two picked points, width and depth limits
 * and an edge-angle limit, and turns them into a placement through EgressDoor.findDoor. Each
 * setter takes the MerlinProps lock, updates its field, invalidates the cached search and fires a
 * change key, so getSearchResult recomputes lazily on the next read. addDoor commits the cached
 * result as one undoable operation, first carving a thick door that lies within a single room out
 * of that room. getDimensions supplies a midpoint and a length for each edge of the found door's
 * boundary, for dimension labels.
 */
package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ICurve;

public class DoorBuilder
        extends
        MerlinProps
        implements
        IDimensionLabelSrc
{

    /**
     * Change keys passed to firePropChanged; the setters below fire LOC_CHANGED for either point,
     * WIDTH_CHANGED for either width and DEPTH_CHANGED for depth.
     */
    public static final Object NAME_CHANGED;
    public static final Object LOC_CHANGED;
    public static final Object WIDTH_CHANGED;
    public static final Object DEPTH_CHANGED;
    public static final Object FORCEEXIT_CHANGED;
    static
    {
        NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
        LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
        WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
        DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
        FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";
    }

    private final MerlinData d_data;

    // location/orientation

    private UnitPoint3D d_p1 = new UnitPoint3D(
            0.0,
            0.0,
            0.0,
            SI.METER
    );
    /**
     * Null selects a single-point search around d_p1; once set, the search runs between d_p1 and
     * d_p2 and the width and depth limits are not passed.
     */
    private UnitPoint3D d_p2 = null;

    // size parameters

    private UnitDouble d_minWidth = new UnitDouble(
            ((ICurve) OccProfile.PROP_DIAMETER.defVal).getMax()
                    .getValue(NonSI.INCH),
            NonSI.INCH
    ); // inches
    private UnitDouble d_maxWidth = new UnitDouble(
            32.0,
            NonSI.INCH
    ); // inches
    private UnitDouble d_maxDepth = new UnitDouble(
            10.0,
            NonSI.INCH
    ); // inches
    private UnitDouble d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;

    // cached results

    private boolean d_doorSearchDirty = true;
    private EgressDoor.SearchResult d_doorSearch = null;

    public DoorBuilder(
            MerlinData data
    )
    {
        d_data = data;
    }

    public UnitDouble getMinWidth()
    {
        return d_minWidth;
    }

    public void setMinWidth(
            UnitDouble minWidth
    )
    {

        // If lock() fails the new value is dropped and nothing fires; release() is reached only
        // after a successful lock, a pattern every setter here follows.
        if (!lock())
        {
            return;
        }

        d_minWidth = minWidth;

        // Invalidating before firing means a listener that reads getSearchResult in response gets
        // a result for the new value.
        markSearchDirty();

        firePropChanged(WIDTH_CHANGED);

        release();
    }

    public UnitDouble getMaxWidth()
    {
        return d_maxWidth;
    }

    public void setMaxWidth(
            UnitDouble maxWidth
    )
    {

        if (!lock())
        {
            return;
        }

        d_maxWidth = maxWidth;

        markSearchDirty();

        firePropChanged(WIDTH_CHANGED);

        release();
    }

    public UnitDouble getMaxDepth()
    {
        return d_maxDepth;
    }

    public void setMaxDepth(
            UnitDouble maxDepth
    )
    {

        if (!lock())
        {
            return;
        }

        d_maxDepth = maxDepth;

        markSearchDirty();
        firePropChanged(DEPTH_CHANGED);

        release();
    }

    public UnitPoint3D getP1()
    {
        return d_p1;
    }

    public void setP1(
            UnitPoint3D p1
    )
    {

        if (!lock())
        {
            return;
        }

        d_p1 = p1;

        markSearchDirty();
        firePropChanged(LOC_CHANGED);

        release();
    }

    public UnitPoint3D getP2()
    {
        return d_p2;
    }

    public void setP2(
            UnitPoint3D p2
    )
    {

        if (!lock())
        {
            return;
        }

        d_p2 = p2;

        markSearchDirty();
        firePropChanged(LOC_CHANGED);

        release();
    }

    private void markSearchDirty()
    {
        d_doorSearchDirty = true;
        // Dropping the old result as well as raising the flag keeps a stale door from being
        // returned.
        d_doorSearch = null;
    }

    public EgressDoor.SearchResult getSearchResult()
    {

        if (d_doorSearchDirty)
        {

            if (d_p2 == null)
            {
                // All lengths are converted to Geometry.LENGTH_UNIT and the angle to radians; the
                // name comes from the generator without advancing it, so repeated searches propose
                // the same name.
                d_doorSearch = EgressDoor.findDoor(
                        d_data,
                        d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
                        d_data.doorNameGen.getCurrentName(),
                        d_minWidth.getValue(Geometry.LENGTH_UNIT),
                        d_maxWidth.getValue(Geometry.LENGTH_UNIT),
                        0.0,
                        d_maxDepth.getValue(Geometry.LENGTH_UNIT),
                        d_maxEdgeAngle.getValue(SI.RADIAN),
                        0
                );
            } else
            {
                Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
                Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
                // The half-distance argument comes from the picks: points 2.0 length units apart
                // pass 1.0.
                d_doorSearch = EgressDoor.findDoor(
                        d_data,
                        p1,
                        p2,
                        d_data.doorNameGen.getCurrentName(),
                        d_maxEdgeAngle.getValue(SI.RADIAN),
                        p1.distance(p2) * 0.5,
                        0
                );
            }

            d_doorSearchDirty = false;
        }

        return d_doorSearch;
    }

    public boolean isValidDoor()
    {
        return getSearchResult() != null;
    }

    public void addDoor(
            Component c
    )
    {

        // The result is read once and captured by the operation, so the door committed is the one
        // found here even if the inputs change afterwards.
        EgressDoor.SearchResult searchResult = getSearchResult();

        if (searchResult != null)
        {

            AMerlinOp op = new AMerlinOp()
            {

                @Override
                public void run(
                        MerlinApp app,
                        MerlinData md
                )
                {

                    // All model edits happen under the write lock and between Undo.begin and
                    // Undo.end, so the whole insertion undoes as a single step.
                    try (MerlinData.WriteLock lock = md.lockWrite())
                    {

                        Undo.begin(Intl.intl("New Door"));
                        Undo.insertUndoEntry_restoreSelection(md);

                        List<EgressRoom> toClean = new ArrayList<>();

                        addDoorToModel(
                                md,
                                searchResult,
                                toClean::add
                        );

                        // Advancing the name and dropping the cache keep the next search from
                        // proposing the name or the door just committed.
                        d_data.doorNameGen.nextName();
                        markSearchDirty();

                        // cleanup

                        EgressRoom.cleanup(
                                md,
                                toClean
                        );

                        Undo.end(md);
                    }
                }
            };

            UIHook.run(
                    c,
                    "DoorBuilder.addDoor",
                    op,
                    4
            );
        }

    }

    private static EgressRoom toRoom(
            EgressDoor door
    )
    {

        Model model = door.getDoorGeom()
                .asModel();

        // An unnamed room used only as the shape subtracted from the surrounding room.
        return new EgressRoom(
                "",
                model
        );

    }

    private static void addDoorToModel(
            MerlinData data,
            EgressDoor.SearchResult searchResult,
            Consumer<? super EgressRoom> toClean
    )
    {

        // Only a thick door whose two sides are the same room is carved out of that room; thin
        // doors and doors joining two rooms are added as they are.
        if (
                !searchResult.door.isThin()
                        && searchResult.door.getRoom1() == searchResult.door.getRoom2()
        )
        {

            // disconnect the door from everything before subtracting its area from the room

            for (IEgressObj obj : new ArrayList<>(searchResult.door.getConnections()))
            {
                // The loop walks a copy of the connection list, so disconnecting may change the
                // door's own list without disturbing the iteration.
                searchResult.door.disconnectFrom(obj);
            }

            EgressRoom subRoom = toRoom(searchResult.door);

            // Rooms altered by the subtraction are passed to toClean, which addDoor turns into its
            // cleanup list.
            SubtractAction.subtract(
                    MerlinApp.getApp(),
                    data,
                    0, // z-order
                    toClean,
                    subRoom
            );

        }

        // add to the room

        NewCompUtil.addEgressComp(
                data,
                new IEgressComp[]
                {
                        searchResult.door
                }
        );

    }

    @Override
    public List<Pair<Point3d, Double>> getDimensions()
    {

        EgressDoor.SearchResult doorSearch = getSearchResult();

        if (doorSearch != null && doorSearch.door != null)
        {

            EgressDoor door = doorSearch.door;

            Point3d[] bounds = door.getBoundary();

            ArrayList<Pair<Point3d, Double>> dimensions = new ArrayList<>(bounds.length);

            for (int i = 0; i < bounds.length; i++)
            {
                Point3d start = bounds[i];
                // Edges wrap around: with four corners the last entry pairs bounds[3] with
                // bounds[0], giving one entry per side.
                Point3d end = bounds[(i + 1) < bounds.length
                        ? i + 1
                        : 0];

                dimensions.add(Util3D.getMidpointAndDist(
                        start,
                        end
                ));
            }

            return dimensions;

        } else
        {
            // With no search result or no door, no labels are produced.
            return Collections.emptyList();
        }

    }

}
