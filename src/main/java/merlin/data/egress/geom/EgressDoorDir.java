/*
 * Lists connector passability: ALL for open, NONE for closed, and four axis-aligned one-way travel
 * directions that carry unit vectors. Static helpers snap arbitrary 2D vectors to a direction,
 * turn a direction into a vector perpendicular to a door segment, and build the black arrow
 * geometry that shows a one-way door. They also convert between this enum and booleans, including
 * over ConstVariant and DiscreteVariant values, where only ALL and NONE have boolean forms.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

public enum EgressDoorDir implements ILabeled
{
    ALL( null, Intl.intl("Open") ),
    NONE( null, Intl.intl("Closed") ),
    EAST(     new Vector2d(  1, 0 ), Intl.intl("+X") ), // +X
    WEST(     new Vector2d( -1, 0 ), Intl.intl("-X") ), // -X
    NORTH(    new Vector2d(  0, 1 ), Intl.intl("+Y") ), // +Y
    SOUTH(    new Vector2d(  0,-1 ), Intl.intl("-Y") );  // -Y
    
    /**
     * Null for ALL and NONE, which have no single direction.
     */
    public final Vector2d vec;
    public final String name;

    EgressDoorDir(Vector2d vec, String name)
    {
        this.vec = vec;
        this.name = name;
    }
    
    /**
     * Reverses the four axis directions; ALL and NONE both fall to the default and return ALL.
     */
    public EgressDoorDir flip()
    {
        switch(this)
        {
            case EAST:  return WEST;
            case WEST:  return EAST;
            case NORTH: return SOUTH;
            case SOUTH: return NORTH;
            default:    return EgressDoorDir.ALL;
        }
    }

    /**
     * A null vector means no direction and gives ALL. The copy is normalized and tested against
     * 0.5 on x first and then on y; for example (3,4) becomes (0.6,0.8) and gives EAST, while
     * (1,2) becomes about (0.447,0.894) and gives NORTH.
     */
    public static EgressDoorDir toDir(Vector2d vec)
    {
        if (vec == null)
            return EgressDoorDir.ALL;
        vec = new Vector2d(vec);
        vec.normalize();
        if (vec.x >= 0.5)
            return EgressDoorDir.EAST;
        else if (vec.x < -0.5)
            return EgressDoorDir.WEST;
        else if (vec.y >= 0.5)
            return EgressDoorDir.NORTH;
        else
            return EgressDoorDir.SOUTH;
    }

    public Vector2d adjustForDoor(LineSeg doorSeg)
    {
        return adjustForDoor(vec, doorSeg);
    }

    /**
     * Crosses +Z with the door tangent to get the horizontal normal of the door, then flips it
     * onto the same side as onewayDir. For example, a door along +X has the normal (0,1); with
     * onewayDir (0,-1) the dot product is negative, so the result is (0,-1).
     */
    public static Vector2d adjustForDoor(Vector2d onewayDir, LineSeg doorSeg)
    {
        if (onewayDir == null)
            return null;
        Vector3d doorDir = doorSeg.getTangent(0, ICurve.Orient.POSITIVE, true);
        Vector3d crossDir = Util3D.cross(GeomConstants.VEC3D_ZPOS, doorDir);
        Vector2d crossDir2d = new Vector2d(crossDir.x, crossDir.y);
        crossDir2d.normalize();
        if (onewayDir.dot(crossDir2d) < 0)
            crossDir2d.negate();
        return crossDir2d;
    }

    /**
     * The into flag picks the tangent orientation, which flips the resulting normal to the other
     * side of the door before it is snapped to an axis direction.
     */
    public static EgressDoorDir toDir(LineSeg doorSeg, boolean into)
    {
        ICurve.Orient orient = (into ? ICurve.Orient.POSITIVE : ICurve.Orient.NEGATIVE);
        Vector3d doorDir = doorSeg.getTangent(0, orient, true);
        Vector3d travelDir = Util3D.cross(GeomConstants.VEC3D_ZPOS, doorDir);
        Vector2d dir = new Vector2d(travelDir.x, travelDir.y);
        return toDir(dir);
    }

    /**
     * Returns empty geometry when there is no one-way direction or when the lowest bit of the door
     * draw options is clear.
     */
    public static IGeom generateDisplayGeom(IEgressObj src, IMerlinDispProps dispProps,Vector2d onewayDir, Point3d[] boundary, IEgressOccupiable adjRoom1, IEgressOccupiable adjRoom2, PropsBuilder props)
    {
        final int doorOpts = dispProps.getDoorDrawOptions();

        if(onewayDir == null || (doorOpts & 1) == 0)
            return EmptyGeom.INSTANCE;
        
        final Vector3d onewayDir3d = new Vector3d(onewayDir.x, onewayDir.y, 0);
        final boolean dirPositive;
        {
            // The sign of the z component of onewayDir crossed with the last boundary edge tells
            // which side the arrow points to. That choice selects the adjacent room and the
            // boundary edge the arrow is drawn on.
            final Vector3d lastDir = Util3D.vector(boundary[boundary.length - 2], boundary[boundary.length - 1]);
            dirPositive = Util3D.cross(onewayDir3d, lastDir).z >= 0;
        }        
        final IEgressOccupiable adjRoom = dirPositive ? adjRoom2 : adjRoom1;

        final Point3d p1, p2;
        // A two-point boundary is a single edge. Longer boundaries use edge 0–1 for the negative
        // side and edge 2–3 for the positive side, so they need at least four points.
        if(boundary.length == 2)
        {
            p1 = boundary[0];
            p2 = boundary[1];
        }
        else if(!dirPositive) // Is oneway enabled, but negative? Then display at one of the exterior rings of the
                              // door instead.
        {
            p1 = boundary[0];
            p2 = boundary[1];
        }
        else
        {
            p1 = boundary[2];
            p2 = boundary[3];
        }
        
        // The arrow is capped at 2 feet in meters (about 0.61) or half the edge length; for a 1 m
        // edge, min(0.61, 0.5) gives 0.5.
        final double arrowSize = Math.min(Util.feetToMeters(2.0), 0.5 * p1.distance(p2));
        final Point3d center = Util3D.getMidPoint(p1, p2);

        if(adjRoom != null)
        {
            // When the adjacent room has a face under the arrow centre, the direction is tilted
            // into that face's plane while its length is kept.
            final Face adjFace = adjRoom.getModel().findFace(center);
            if(adjFace != null)
            {
                final Plane3d alignPlane = adjFace.plane;
                
                // Project the arrow along the normal of the plane
                projectAlongZ(onewayDir3d, alignPlane, onewayDir3d, true);
            }
        }

        // The triangle's base ends lie half an arrow size either side of the centre along the
        // edge, and its tip lies half an arrow size along the one-way direction.
        final Vector3d dir = Util3D.vectorN(p1, p2);
        dir.scale(arrowSize * 0.5);
        
        final Point3d t1 = Util3D.add(center, dir);
        final Point3d t2 = Util3D.add(center, Util3D.scale(onewayDir3d, arrowSize * 0.5));
        final Point3d t3 = Util3D.sub(center, dir);

        Triangle t = new Triangle(t1, t2, t3);
        // Moved 0.003 up in z before drawing.
        t = (Triangle)t.transform(TransformUtil.translate(0, 0, 0.003).getInfo(), 0);

        // create the arrow geometry
        props.add(new IPrimProps.Face(Color.BLACK, null, 0));
        PolyLine outline = new PolyLine(new Point3d[] {
            t.p1, t.p2, t.p3, t.p1
        });
        props.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        return GeomUtil.group(t, outline);
    }

    /**
     * Keeps x and y and solves for z so that the direction has zero dot product with the plane's
     * normal coefficients; D is dropped because a direction has no offset. Directions with only z,
     * or already at zero dot product, are copied unchanged, and a plane with zero z coefficient
     * yields (0,0,1). For example, with normal (0,0.6,0.8) and dir (0,1,0), dirz is −0.75, and
     * re-lengthening gives (0,0.8,−0.6).
     */
    private static Vector3d projectAlongZ(Vector3d result, Plane3d plane, Vector3d dir, boolean reLengthen)
    {
        if((dir.x == 0 && dir.y == 0) // Only Z ?
           || plane.x * dir.x + plane.y * dir.y + plane.z *dir.z == 0) // Perpendicular to plane?
        {
            result.set(dir.x, dir.y, dir.z);
            return result;
        }
        else if(plane.z == 0) // Vertical
        {
            result.set(0, 0, 1);
            return result;
        }
       
        // plane.x * dir.x + plane.y * dir.y + plane.z * dirz = -plane.D
        
        // Plane.D is a shorthand for intercept
        
        // plane.z * dirz = -plane.D - (plane.x * dir.x + plane.y * dir.y)
        
        // dirz = (-plane.D - (plane.x * dir.x + plane.y * dir.y)) / plane.z
        
        // dirz = (-(plane.x * dir.x + plane.y * dir.y)) / plane.z
        
        final double dirz = ((-plane.x * dir.x) + (-plane.y * dir.y)) / plane.z;
        if(reLengthen)
        {
            // The length is read before result.set because callers may pass the same vector as
            // both result and dir.
            double len = dir.length();
            result.set(dir.x, dir.y, dirz);
            result.normalize();
            result.scale(len);
        }
        else
        {
            result.set(dir.x, dir.y, dirz);
        }
        return result;
    }

    /**
     * Builds an option map in declaration order, labelled with each constant's display name,
     * keeping only the constants the filter accepts.
     */
    public static Map<EgressDoorDir,String> getMap(Predicate<EgressDoorDir> filter)
    {
        Map<EgressDoorDir, String> map = new LinkedIdentityHashMap<>();
        for (EgressDoorDir state : EgressDoorDir.values())
        {
            if (filter.test(state))
                map.put(state, state.name);
        }
        return map;
    }

    /**
     * Only ALL and NONE have a boolean form; any one-way direction throws
     * IllegalArgumentException, so the variant conversion below fails for doors with a one-way
     * entry.
     */
    private static boolean toBooleanDir(EgressDoorDir dir)
    {
        return switch (dir)
        {
            case ALL -> true;
            case NONE -> false;
            default -> throw new IllegalArgumentException();
        };
    }

    public static EgressDoorDir fromBooleanDir(boolean dir)
    {
        return dir ? EgressDoorDir.ALL : EgressDoorDir.NONE;
    }

    /**
     * Like the connector-state conversions, it maps the initial value and each timed entry,
     * supports only constant and discrete variants, and returns null after the assert for any
     * other kind.
     */
    public static IVariant<Boolean> getBooleanEgressDoorDirVariant(IVariant<EgressDoorDir> state)
    {
        if (state instanceof ConstVariant<?>)
        {
            ConstVariant<EgressDoorDir> constVarState = (ConstVariant<EgressDoorDir>)state;
            return new ConstVariant<>(toBooleanDir(constVarState.value));
        }
        if (state instanceof DiscreteVariant<?>)
        {
            DiscreteVariant<EgressDoorDir> discreteVarState = (DiscreteVariant<EgressDoorDir>)state;
            Boolean initVal = toBooleanDir(discreteVarState.initVal);
            @SuppressWarnings("unchecked")
            DiscreteVariant.Entry<Boolean>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
            for (int i = 0; i < discreteVarState.entries.length; ++i)
            {
                entries[i] = new DiscreteVariant.Entry<>(discreteVarState.entries[i].t,
                                                         toBooleanDir(discreteVarState.entries[i].val));
            }
            return VariantUtil.newVariant(initVal, entries);
        }
        assert false;
        return null;
    }

    /**
     * Reverse of the boolean conversion: true becomes ALL and false becomes NONE, with entry times
     * kept.
     */
    public static IVariant<EgressDoorDir> getEgressDoorDirBooleanVariant(IVariant<Boolean> state)
    {
        if (state instanceof ConstVariant<?>)
        {
            ConstVariant<Boolean> constVarState = (ConstVariant<Boolean>)state;
            return new ConstVariant<>(fromBooleanDir(constVarState.value));
        }
        if (state instanceof DiscreteVariant<?>)
        {
            DiscreteVariant<Boolean> discreteVarState = (DiscreteVariant<Boolean>)state;
            EgressDoorDir initVal = fromBooleanDir(discreteVarState.initVal);
            @SuppressWarnings("unchecked")
            DiscreteVariant.Entry<EgressDoorDir>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
            for (int i = 0; i < discreteVarState.entries.length; ++i)
            {
                entries[i] = new DiscreteVariant.Entry<>(discreteVarState.entries[i].t,
                                                         fromBooleanDir(discreteVarState.entries[i].val));
            }
            return VariantUtil.newVariant(initVal, entries);
        }
        assert false;
        return null;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return "";
    }
}
