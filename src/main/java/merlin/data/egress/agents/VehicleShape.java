/*
 * Defines a configurable footprint that an occupant can use, kept as property values in one
 * PropertySet: an outline polygon, the positions of attached occupants, a height, a 3D model with
 * an occupant offset, animation tags, a pivot and a sideways-movement flag. A static block builds
 * default wheelchair and bed rectangles before the property definitions that use them as defaults.
 * The geometry methods copy the stored local points, rotate them about the origin and optionally
 * translate them to a world location, so body outline and attached positions stay aligned.
 * Deserialization converts the deprecated animation-type value into animation tags.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;
import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.gui.value.ObjComboBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class VehicleShape extends AMerlinObj implements Serializable, IMerlinObj, ISurrogate, IDirectDependent<MerlinData>
{
    private static final long serialVersionUID = -425533861258326633L;

    /**
     * Root of all property definitions for this class; the two lambdas let the definitions read
     * the per-instance d_props set and replace it with an empty PropertySet.
     */
    public static final PropertyDefs<VehicleShape> PROP_TYPES = PropertyDefs.defsRoot(VehicleShape.class,
                    PropertyDefs.serializedOnly(o -> ((VehicleShape) o).d_props,
                                    o -> ((VehicleShape) o).d_props = new PropertySet()));

    public static final DisplayProp<Set<Tag>> PROP_TAGS = TagsUtil.buildTagsProp(PROP_TYPES).attrSurrogateEquals(null).attrFinish();

    /**
     * Each label is passed through Intl.intl when the constant is created, and getDescription
     * returns an empty string for every constant.
     */
    public static enum ShapeType implements ILabeled
    {
        POLYGON(Intl.intl("Polygon")), CYLINDER(Intl.intl("Cylinder"));

        public final String name;

        private ShapeType(String name)
        {
            this.name = name;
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



    private static final Point3d[] pointsWheelchair;
    public static final IPolygon POINTS_DEFAULT_WHEELCHAIR;
    public static final Point3d[] ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR;

    private static final Point3d[] pointsBed;
    public static final IPolygon POINTS_DEFAULT_BED_TWO_NURSES;
    public static final Point3d[] ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES;

    /**
     * This block must come textually before PROP_POINTS and PROP_ATTACHED_AGENTS_POSITIONS, which
     * read these fields as their default values during class initialization. Rectangles are
     * centred on the origin with length along x and width along y.
     */
    static
    {
  		double widthWC = 0.76;
        double lengthWC = 1.32;

        double fullLengthWC = 1.72; /* This is the full length including a little extra
        so the avatar doesn't hang out of the back. */

        pointsWheelchair = generateRectangle(lengthWC, widthWC);
        final NGon ngon = new NGon(pointsWheelchair);
        POINTS_DEFAULT_WHEELCHAIR = ngon;

        // Wheelchair example: -(1.72 / 2 - 0.15) = -0.71, which is 0.05 behind the rectangle's
        // back edge at x = -0.66.
        Point3d p1 = new Point3d(-(fullLengthWC / 2.0 - 0.15), 0.0, 0.0);
        ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR = new Point3d[] { p1 };

        /*
         * Bed
         */

		double widthB = 1.0;
		double lengthB = 2.15;
		// The extra 0.6 puts each attached position past a bed end: half of 2.75 is 1.375, minus
		// 0.15 gives ±1.225, which is 0.15 beyond the rectangle's ends at ±1.075.
		double fullLengthB = lengthB + 0.6;

        pointsBed = generateRectangle(lengthB, widthB);
        final NGon ngon2 = new NGon(pointsBed);
        POINTS_DEFAULT_BED_TWO_NURSES = ngon2;

        Point3d p2 = new Point3d(-(fullLengthB / 2.0 - 0.15), 0.0, 0.0);
        Point3d p3 = new Point3d((fullLengthB / 2.0 - 0.15), 0.0, 0.0);
        ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES = new Point3d[] { p2, p3 };
    }

    public static final VehicleShape NONE = null;

    public static final DisplayProp<String> PROP_NAME = DisplayProps.build("VehicleShape.NAME", "", Intl.intl("Name"), "") //
                    .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final DisplayProp<String> SEARCH_NAME = PROP_TYPES.storeDirectWrapper(NamedMerlinObj.NAME, PROP_NAME).attrFinish();

    public static final DisplayProp<String> PROP_DESC = DisplayProps.build("VehicleShape.DESC", "", Intl.intl("Description"), "") //
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrSurrogateEquals(null).attrFinish();

    public static final DisplayProp<String> SEARCH_DESC = PROP_TYPES.storeDirectWrapper(MerlinData.DESCRIPTION, PROP_DESC).attrFinish();

    /**
     * Default height is 1 m, edited with a unit-double comparison editor.
     */
    public static final DisplayProp<UnitDouble> PROP_HEIGHT = DisplayProps
                    .build("VehicleShape.HEIGHT", new UnitDouble(1.0, SI.METER), Intl.intl("Height"), "", 0) //
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(0))
                    .attrSurrogateEquals(null).attrFinish();

    /**
     * Each constant carries the animation tag set assigned to PROP_ANIM_TAGS; NORMAL passes no
     * tags, so its set is built from an empty array.
     */
    public static enum AnimType implements ILabeledEnum
    {
        NORMAL(Intl.intl("Default"), Intl.intl("The occupant uses the animation defined in the their profile.")), WHEELCHAIR(Intl.intl("Wheelchair"),
                        Intl.intl("The occupant uses an animation where they operate a wheelchair."), "default", "wheelchair"), BED(Intl.intl("Bed"),
                                        Intl.intl("The occupant uses an animation where they lie on their back."), "default", "lay");

        public final String displayName;
        public final String displayDesc;
        public final Set<String> tags;

        private AnimType(String name, String desc, String... tags)
        {
            this.displayName = name;
            this.displayDesc = desc;
            this.tags = Sets.fromArrayLHS(tags);
        }

        @Override
        public String getName()
        {
            return displayName;
        }

        @Override
        public String getDescription()
        {
            return displayDesc;
        }
    }

    /**
     * Kept only so readObject can recognise this value in stored data and convert it to
     * PROP_ANIM_TAGS.
     */
    @Deprecated
    public static final TypedProp<AnimType> PROP_ANIM_TYPE = TypedProps.build("VehicleShape.ANIM_TYPE", AnimType.class, AnimType.NORMAL)
                    .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    /**
     * Uses the raw Set.class because Set<String>.class cannot be written in Java; the default is
     * the tag set of AnimType.NORMAL.
     */
    public static final DisplayProp<Set<String>> PROP_ANIM_TAGS = DisplayProps
                    .buildGeneric("VehicleShape.ANIM_TAGS", Set.class, AnimType.NORMAL.tags, Intl.intl("Occupant Animation"), //
                                    Intl.intl("The animation applied to occupants using the shape.")) //
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER)//
                    .attrFormatValueWithToString()//
                    .attrStoreAsPlainOldData(PROP_TYPES)//
                    .attrSurrogateEquals(null)//
                    .attrFinish();

    public static final DisplayProp<UnitPoint3D> PROP_OCCAVATAR_OFFSET = DisplayProps
                    .build("VehicleShape.OCCAVATAR_OFFSET", UnitPoint3D.class, new UnitPoint3D(0, 0, 0, SI.METER), Intl.intl("Occupant Offset"), //
                                    Intl.intl("The offset for the occupant's 3d model so it lines up with the shape's 3d model.")) //
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER)//
                    .attrFormatValueWithToString()//
                    .attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitPoint3D(0))//
                    .attrSurrogateEquals(null)//
                    .attrFinish();

    /**
     * Supplies the selectable avatars of the vehicle resource type, with IAvatar.HIDDEN_NAME as
     * the name for no model; PROP_MODEL calls it for both the combo box and the multi-chooser.
     */
    private static PropComparisons.ObjSrcSupplier<IAvatar> getAvatarSrc()
    {
        return PropComparisons.getAvatarSrc(ResourceAvatar.Type.VEHICLE, IAvatar.HIDDEN_NAME);
    }

    /**
     * A null model means none is shown and is displayed as IAvatar.HIDDEN_NAME.
     */
    public static final DisplayProp<IAvatar> PROP_MODEL = DisplayProps.build("VehicleShape.MODEL", IAvatar.class, null, Intl.intl("3D Model"), //
                    "<html>" + Intl.intl("The 3d model that represents the shape. This is shown in addition to<br>the 3d model of the occupant using the shape.")) //
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER)//
                    .attrFormatValue(av -> av == null ? IAvatar.HIDDEN_NAME : av.getName())

                    .attrStoreAsPlainOldData(PROP_TYPES)//
                    .attrComparisonEditor(PropComparisons.factory().singleObj(getAvatarSrc(), md -> new ObjComboBox<>(md, getAvatarSrc().get(md), null),
                                    PropComparisons.factory().getMultiChooser(getAvatarSrc()), null))//
                    .attrSurrogateEquals(null)//
                    .attrFinish();

    /**
     * Equality ignores the polygon objects and compares the first loop's points in order with
     * Arrays.equals, so identical corners listed from a different starting corner count as
     * different.
     */
    public static final DisplayProp<IPolygon> PROP_POINTS = DisplayProps.build("VehicleShape.POINTS", IPolygon.class, POINTS_DEFAULT_WHEELCHAIR, Intl.intl("Points"), "") //
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(v -> formatIPolygon(v)).attrStoreAsPlainOldData(PROP_TYPES)
                    .attrSurrogateEquals((p1, v1, p2, v2, bounds) -> Arrays.equals(((VehicleShape) p1).getBodyPoints(), ((VehicleShape) p2).getBodyPoints()))
                    .attrFinish();

    /**
     * Formats only loop 0 and drops z; the default wheelchair gives "[(-0.66, -0.38), (0.66,
     * -0.38), (0.66, 0.38), (-0.66, 0.38)]". A polygon with no loops, or an empty first loop,
     * gives "[]".
     */
    private static String formatIPolygon(IPolygon p)
    {
        if (p.getNumLoops() <= 0 || p.getNumPoints(0) < 1)
        {
            return "[]";
        }
        else
        {
            String s = "[";
            for (int i = 0; i < p.getNumPoints(0); i++)
            {
                if (i > 0)
                {
                    s += ", ";
                }
                final Point3d point = p.getPoint(0, i);
                s += new Point2d(point.x, point.y).toString();
            }
            s += "]";
            return s;
        }
    }

    /**
     * The formatter joins the 2D points with no separator, so the bed default displays as
     * "(-1.225, 0.0)(1.225, 0.0)".
     */
    public static final DisplayProp<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = DisplayProps
                    .buildGeneric("VehicleShape.ATTACHED_AGENTS_POSITIONS", Point3d[].class, ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR,
                                    Intl.intl("Positions of attached occupants"), "")
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(v -> Arrays.stream(v).map(p -> new Point2d(p.x, p.y).toString()).collect(Collectors.joining()))
                    .attrStoreAsPlainOldData(PROP_TYPES).attrSurrogateEquals(null).attrFinish();

    /**
     * Stored as a plain Point3d but edited as a UnitPoint3D in Geometry.LENGTH_UNIT through the
     * converting editor.
     */
    public static final DisplayProp<Point3d> PROP_PIVOT = DisplayProps.build("VehicleShape.PIVOT", Point3d.class, new Point3d(0, 0, 0), Intl.intl("Pivot"), "") //
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrSurrogateEquals(null).attrComparisonEditor(
                                    PropComparisons.factory().convert(p -> new UnitPoint3D(p, Geometry.LENGTH_UNIT), PropComparisons.factory().unitPoint3D(0))) // display
                                                                                                                                                                 // the
                                                                                                                                                                 // pivot
                                                                                                                                                                 // using
                                                                                                                                                                 // UnitPoint3d
                                                                                                                                                                 // editor
                    .attrFinish();

    public static final DisplayProp<Boolean> PROP_ALLOW_LATERAL = DisplayProps
                    .build("VehicleShape.ALLOW_LATERAL", Boolean.class, Boolean.valueOf(false), Intl.intl("Allow sideways movement"), "<html>" + Intl
                                    .intl("Whether occupants using this shape can move in a direction they<br>are not facing in order to avoid other occupants."))
                    .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrSurrogateEquals(null).attrFinish();

    /**
     * Holds every property value of this instance; it is the field that default Java serialization
     * reads back in readObject.
     */
    private PropertySet d_props = new PropertySet();

    /**
     * After default deserialization, a stored PROP_ANIM_TYPE is replaced by that type's tag set in
     * PROP_ANIM_TAGS and removed, so later code only needs the tags property.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (d_props.isDefined(PROP_ANIM_TYPE))
        {
            AnimType type = d_props.get(PROP_ANIM_TYPE);
            d_props.set(PROP_ANIM_TAGS, type.tags);
            d_props.remove(PROP_ANIM_TYPE);
        }
    }

    @Override
    public String getName()
    {
        return get(PROP_NAME);
    }

    @Override
    public void setName(String name)
    {
        set(PROP_NAME, name);
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
    {
        return PROP_TYPES;
    }

    /**
     * Takes the first loop of PROP_POINTS in local coordinates, rotates it about the origin by
     * angle, then translates it by loc.
     */
    public Point3d[] getBodyPoints(Point3d loc, double angle)
    {
        final Point3d[] bodyShapePoints = PolyUtil.getLoop(get(PROP_POINTS), 0, false);
        return getPoints(loc, angle, bodyShapePoints);
    }

    /**
     * Rotation only, without translation; the result is a fresh array of copied points.
     */
    public Point3d[] getBodyPoints(double angle)
    {
        final Point3d[] bodyShapePoints = getBodyPoints();
        return getPoints(angle, bodyShapePoints);
    }

    /**
     * Raw local-frame outline (loop 0), the same points used by PROP_POINTS equality and by
     * surrogateHashCode.
     */
    public Point3d[] getBodyPoints()
    {
        return PolyUtil.getLoop(get(PROP_POINTS), 0, false);
    }

    /**
     * Applies the same rotate-then-translate as getBodyPoints(loc, angle), so attached occupants
     * keep their place relative to the outline.
     */
    public Point3d[] getAttachedPositions(Point3d loc, double angle)
    {
        final Point3d[] attachedPositions = get(PROP_ATTACHED_AGENTS_POSITIONS);
        return getPoints(loc, angle, attachedPositions);
    }

    public Point3d[] getAttachedPositions(double angle)
    {
        final Point3d[] attachedPositions = get(PROP_ATTACHED_AGENTS_POSITIONS);
        return getPoints(angle, attachedPositions);
    }

    /**
     * Adding loc in place is only possible because the rotation overload returns new Point3d
     * copies; otherwise it would shift the points stored in the property.
     */
    private static Point3d[] getPoints(Point3d loc, double angle, final Point3d[] points)
    {
        final Point3d[] pointsOnFace = getPoints(angle, points);

        for (int i = 0; i < pointsOnFace.length; i++)
        {
            pointsOnFace[i].add(loc);
        }
        return pointsOnFace;
    }

    /**
     * Each point is copied before Inter.rotateTuple2D rotates it about the origin, so the input
     * array and its points are left unchanged; the angle is in radians.
     */
    private static Point3d[] getPoints(double angleRad, final Point3d[] points)
    {
        final Point3d origin = new Point3d(0, 0, 0);
        final Point3d[] pointsOnFace = new Point3d[points.length];

        for (int i = 0; i < points.length; i++)
        {
            pointsOnFace[i] = new Point3d(points[i]);
            Inter.rotateTuple2D(pointsOnFace[i], angleRad, origin);
        }
        return pointsOnFace;
    }

    /**
     * Both point sets are in the same world frame before being handed to
     * VehicleBody.calcOuterPoints.
     */
    public Point3d[] getOuterPoints(Point3d loc, double angle)
    {
        final Point3d[] pointsOnFace = getBodyPoints(loc, angle);
        final Point3d[] attachedAgentsPositions = getAttachedPositions(loc, angle);

        return VehicleBody.calcOuterPoints(pointsOnFace, Arrays.asList(attachedAgentsPositions));
    }

    /**
     * Returns 2n points: indices 0..n-1 are the input objects themselves, not copies, and n..2n-1
     * are new copies raised by height. For the 4-corner wheelchair outline and height 1.0 this
     * gives 8 points with the top four at z + 1.0.
     */
    public static Point3d[] get3dPoints(Point3d[] points, double height)
    {
        Point3d ret[] = new Point3d[points.length * 2];

        for (int i = 0; i < points.length; i++)
        {
            ret[i] = points[i];
            ret[i + points.length] = new Point3d(points[i].x, points[i].y, points[i].z + height);
        }
        return ret;
    }

    /**
     * Corners run counterclockwise from (-length/2, -width/2); the wheelchair call (1.32, 0.76)
     * gives x = ±0.66 and y = ±0.38.
     */
    private static Point3d[] generateRectangle(double length, double width)
    {
        int i = 0;
        Point3d[] points = new Point3d[4];
        points[i++] = new Point3d(-length / 2.0, -width / 2.0, 0);
        points[i++] = new Point3d(length / 2.0, -width / 2.0, 0);
        points[i++] = new Point3d(length / 2.0, width / 2.0, 0);
        points[i++] = new Point3d(-length / 2.0, width / 2.0, 0);
        return points;
    }

    /**
     * Starts at 7 and folds in each body point, then the name, with factor 31; it covers the same
     * body points that PROP_POINTS equality compares.
     */
    private int surrogateHashCode()
    {
        int hash = 7;
        for (Point3d p : getBodyPoints())
        {
            hash = 31 * hash + theUtil.hashCode(p);
        }
        hash = 31 * hash + theUtil.hashCode(get(PROP_NAME));
        return hash;
    }

    /**
     * Reads the shared MerlinData.TAGS property rather than PROP_TAGS.
     */
    public Set<Tag> getTags()
    {
        return get(MerlinData.TAGS);
    }

    public void setTags(Set<Tag> newTags)
    {
        set(MerlinData.TAGS, newTags);
    }

    @Override
    public String toString()
    {
        return getName();
    }

}
