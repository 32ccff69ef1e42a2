package merlin.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.PropertyDefs;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

/** Geometry of the model's objects: finding rooms, building models, circles on rooms and display properties. */
public final class GeomUtil {
	private GeomUtil() {
	}

	private static final double TOL = 1e-6;
	private static final int CIRCLE_SEGMENTS = 32;
	/** The texture coordinate set finalizeTexCoords fills. */
	private static final String UV_SET = "uvset";

	// ------------------------------------------------------------------ finding rooms

	/** A room found under a point: the room, the normal of its face there and the point on the face. */
	public static class FindResult {
		public final IEgressOccupiable room;
		public final Vector3d faceNormal;
		public final Point3d p;

		public FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p) {
			this.room = room;
			this.faceNormal = faceNormal;
			this.p = p;
		}
	}

	/**
	 * The first room face that the segment from p1 to p2 meets, going from p1: the room, the face's
	 * unit normal turned toward p1 (up for a probe going down) and the point where it meets it.
	 * Rooms are found through the model's spatial index with the given GeomLocator options
	 * (INCLUDE_INVISIBLE, INCLUDE_DISABLED). Null when no face is met.
	 */
	public static FindResult findRoom(MerlinData md, Point3d p1, Point3d p2, int options) {
		if (md == null)
			return null;
		Vector3d dir = Util3D.vector(p1, p2);
		double len = dir.length();
		FindResult best = null;
		double bestT = Double.POSITIVE_INFINITY;
		for (IEgressOccupiable room : findOccupiables(md, new AABox(p1, p2), options)) {
			Model model = room.getModel();
			if (model == null)
				continue;
			for (Face face : model.getFaces()) {
				Plane3d plane = face.plane;
				Vector3d n = new Vector3d(plane.x, plane.y, plane.z);
				double t;
				if (len <= TOL) {
					if (Math.abs(plane.distance(p1)) > TOL)
						continue;
					t = 0;
				}
				else {
					double denom = n.dot(dir);
					if (Math.abs(denom) <= 1e-12 * len)
						continue;
					t = -plane.distance(p1) / denom;
					if (t < -TOL / len || t > 1 + TOL / len)
						continue;
				}
				Point3d hit = new Point3d(p1.x + t * dir.x, p1.y + t * dir.y, p1.z + t * dir.z);
				if (t >= bestT || !face.contains(hit, TOL))
					continue;
				if (n.dot(dir) > 0 || (len <= TOL && n.z < 0))
					n.negate();
				best = new FindResult(room, n, hit);
				bestT = t;
			}
		}
		return best;
	}

	/** The room whose face holds the point (within 1e-6 above or below it); see the segment form. */
	public static FindResult findRoom(MerlinData md, Point3d p, int options) {
		return findRoom(md, new Point3d(p.x, p.y, p.z + TOL), new Point3d(p.x, p.y, p.z - TOL), options);
	}

	/** The occupiable objects whose bounds meet the box, by the spatial index with the GeomLocator options. */
	static Collection<IEgressOccupiable> findOccupiables(MerlinData md, AABox box, int options) {
		ITest<AABox> test = new AABoxTest(box, TOL);
		return md.geomLocation.getLocator().find(test, IEgressOccupiable.class, options);
	}

	/**
	 * The direction from loc to target seen from above, as an angle counterclockwise from +X. For
	 * example, (0,0) to (0,1) gives pi/2 radians. Zero when the points lie one above the other.
	 */
	public static UnitDouble getOccOrient(Point3d loc, Point3d target) {
		double dx = target.x - loc.x, dy = target.y - loc.y;
		double angle = dx == 0 && dy == 0 ? 0 : Math.atan2(dy, dx);
		return new UnitDouble(angle, Geometry.ANGLE_UNIT);
	}

	// ------------------------------------------------------------------ vectors

	/** The XY part of v, of unit length when normalize is set (unless it has no length). */
	public static Vector2d to2d(Vector3d v, boolean normalize) {
		Vector2d r = new Vector2d(v.x, v.y);
		if (normalize && r.lengthSquared() > 0)
			r.normalize();
		return r;
	}

	/** v in the XY plane (z = 0), of unit length when normalize is set (unless it has no length). */
	public static Vector3d to3d(Vector2d v, boolean normalize) {
		Vector3d r = new Vector3d(v.x, v.y, 0);
		if (normalize && r.lengthSquared() > 0)
			r.normalize();
		return r;
	}

	// ------------------------------------------------------------------ models

	/**
	 * Adds the face to the model in the group: a polygon with its holes as one face, any other face
	 * as the triangles that cover it within maxError. Points within tol of points already in the
	 * model are merged with them; the face's edges join the group as well.
	 */
	public static void addFaceToModel(IFace face, Model model, int group, double tol, double maxError) {
		if (face instanceof IPolygon poly) {
			List<Point3d[]> loops = new ArrayList<>(poly.getNumLoops());
			for (int l = 0; l < poly.getNumLoops(); l++) {
				Point3d[] pts = new Point3d[poly.getNumPoints(l)];
				for (int i = 0; i < pts.length; i++)
					pts[i] = poly.getPoint(l, i);
				loops.add(pts);
			}
			addGroupToFace(model.addFace(loops, tol), group);
			return;
		}
		Mesh mesh = face.triangulate(maxError);
		for (int i = 0; i + 2 < mesh.indices.length; i += 3) {
			Point3d[] tri = { mesh.vertices[mesh.indices[i]], mesh.vertices[mesh.indices[i + 1]], mesh.vertices[mesh.indices[i + 2]] };
			addGroupToFace(model.addFace(List.<Point3d[]> of(tri), tol), group);
		}
	}

	/**
	 * Adds the curve to the model as straight edges in the group (edges already there join the
	 * group). Lines and polylines are added as they are; other curves as 16 chords.
	 */
	public static void addCurveToModel(ICurve curve, Model model, int group, double tol) {
		Point3d[] pts;
		if (curve instanceof LineSeg seg)
			pts = new Point3d[] { seg.p1, seg.p2 };
		else if (curve instanceof PolyLine line)
			pts = line.verts;
		else {
			pts = new Point3d[17];
			for (int i = 0; i < pts.length; i++)
				pts[i] = curve.evaluate(i / 16.0);
		}
		for (int i = 1; i < pts.length; i++) {
			Edge e = model.addEdge(pts[i - 1], pts[i], tol);
			if (e != null)
				e.groups = withGroup(e.groups, group);
		}
	}

	private static void addGroupToFace(Face face, int group) {
		if (face == null)
			return;
		face.groups = withGroup(face.groups, group);
		for (FaceLoop loop : face.edgeLoops)
			for (EdgeUse eu : loop.edges)
				eu.edge.groups = withGroup(eu.edge.groups, group);
	}

	private static int[] withGroup(int[] groups, int group) {
		for (int g : groups)
			if (g == group)
				return groups;
		int[] res = Arrays.copyOf(groups, groups.length + 1);
		res[groups.length] = group;
		return res;
	}

	// ------------------------------------------------------------------ display

	/**
	 * The node with texture coordinates for the faces drawn with a material: each polygon's points
	 * projected on the axis plane nearest to its own, one unit per metre. The node itself when no
	 * face has a material.
	 */
	public static IGeomNode finalizeTexCoords(IGeomNode node, IPropsSrc props) {
		if (props == null)
			return node;
		List<IPrimitive> prims = new ArrayList<>();
		node.flatten().getLocalGeom().getAll((prim, ctmt) -> prims.add(prim));
		boolean any = false;
		for (int i = 0; i < prims.size() && !any; i++)
			any = prims.get(i) instanceof IPolygon && getMaterial(props.getProps(i)) != null;
		if (!any)
			return node;
		return node.applyUVElements(UV_SET, (ix, old) -> {
			if (ix >= prims.size() || !(prims.get(ix) instanceof IPolygon poly) || getMaterial(props.getProps(ix)) == null)
				return old;
			return planarUVs(poly);
		});
	}

	private static List<Point2d> planarUVs(IPolygon poly) {
		List<Point3d> pts = new ArrayList<>();
		for (int l = 0; l < poly.getNumLoops(); l++)
			for (int i = 0; i < poly.getNumPoints(l); i++)
				pts.add(poly.getPoint(l, i));
		Vector3d n = new Vector3d();
		int np = poly.getNumPoints(0);
		for (int i = 0; i < np; i++) {
			Point3d a = pts.get(i), b = pts.get((i + 1) % np);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		int axis = Util3D.getClosestAxis(n);
		List<Point2d> uvs = new ArrayList<>(pts.size());
		for (Point3d p : pts)
			uvs.add(axis == 0 ? new Point2d(p.y, p.z) : axis == 1 ? new Point2d(p.x, p.z) : new Point2d(p.x, p.y));
		return uvs;
	}

	private static IMaterial getMaterial(IPrimProps props) {
		if (props instanceof IPrimProps.Face f)
			return f.material();
		if (props instanceof IPrimProps.GenericProps g)
			return g.material();
		return null;
	}

	/**
	 * The dependency of a material property (stored under MerlinData.MATERIAL) on the model's
	 * materials: a removed material is replaced in the value (by none: the default material).
	 */
	public static <T extends IMerlinObj> DepCallback<MerlinData, T, IMaterial[], IMaterial> newMatDependency() {
		return new DepCallback<>(DLink.WEAK, IMaterial.class, (md, src, mats) -> Arrays.stream(mats), mat -> mat instanceof IMerlinObj,
				new DepCallback.ReplaceDep<MerlinData, T, IMaterial[], IMaterial>(
						(md, src) -> src.get(MerlinData.MATERIAL),
						(md, src, old) -> Undo.insertUndoEntry_propRestore(md, src, MerlinData.MATERIAL),
						(md, src, mats) -> src.set(MerlinData.MATERIAL, mats),
						(md, src, mats, old, replacement) -> replaceMaterial(mats, old, replacement)));
	}

	private static IMaterial[] replaceMaterial(IMaterial[] mats, IMaterial old, IMaterial replacement) {
		if (mats == null || !Arrays.asList(mats).contains(old))
			return mats;
		IMaterial[] res = mats.clone();
		for (int i = 0; i < res.length; i++)
			if (res[i] == old)
				res[i] = replacement;
		return res;
	}

	/**
	 * The material property of an object drawn by the display geometry held in dgProp: the
	 * materials its faces are drawn with, in order of first use. Setting an array of as many
	 * materials replaces each by its counterpart; any other non-empty array gives every face the
	 * first material; an empty array changes nothing.
	 */
	public static <T extends IMerlinObj> DisplayProp<IMaterial[]> defineMaterialProp(PropertyDefs<T> defs, TypedProp<DisplayGeom> dgProp,
			DisplayProp<IMaterial[]> prop) {
		return defs.storeAsWrapper(prop)
				.attrGetter(obj -> faceMaterials(obj.get(dgProp)), dgProp)
				.attrSetter((obj, mats) -> {
					DisplayGeom dg = obj.get(dgProp);
					if (dg == null || mats == null || mats.length == 0)
						return;
					List<IMaterial> old = Arrays.asList(faceMaterials(dg));
					obj.set(dgProp, withProps(dg, p -> {
						if (!(p instanceof IPrimProps.Face) && !(p instanceof IPrimProps.GenericProps))
							return p;
						int ix = old.indexOf(getMaterial(p));
						return withMaterial(p, mats.length == old.size() && ix >= 0 ? mats[ix] : mats[0]);
					}));
				}, null)
				.attrUndoPropRestore(false, dgProp)
				.attrDependency(p -> newMatDependency())
				.attrSurrogateEquals(null)
				.attrFinish();
	}

	/**
	 * The colour property of an object drawn by the display geometry held in dgProp: the colour of
	 * its first primitive that has one. Setting it colours every primitive, keeping each alpha.
	 */
	public static <T extends IMerlinObj> DisplayProp<Color> defineColorProp(PropertyDefs<T> defs, TypedProp<DisplayGeom> dgProp,
			DisplayProp<Color> prop) {
		return defs.storeAsWrapper(prop)
				.attrGetter(obj -> firstColor(obj.get(dgProp)), dgProp)
				.attrSetter((obj, color) -> {
					DisplayGeom dg = obj.get(dgProp);
					if (dg == null || color == null)
						return;
					obj.set(dgProp, withProps(dg, p -> {
						Color old = p == null ? null : p.getColor();
						return old == null ? p : withColor(p, new Color(color.getRed(), color.getGreen(), color.getBlue(), old.getAlpha()));
					}));
				}, null)
				.attrUndoPropRestore(false, dgProp)
				.attrFinish();
	}

	/**
	 * The opacity property of an object drawn by the display geometry held in dgProp: the alpha of
	 * its first primitive that has a colour (opaque when none has). Setting it changes the alpha of
	 * every primitive's colour.
	 */
	public static <T extends IMerlinObj> DisplayProp<IOpacity> defineOpacityProp(PropertyDefs<T> defs, TypedProp<DisplayGeom> dgProp,
			DisplayProp<IOpacity> prop) {
		return defs.storeAsWrapper(prop)
				.attrGetter(obj -> {
					Color c = firstColor(obj.get(dgProp));
					return (IOpacity) new Opacity(c == null ? 1.0f : c.getAlpha() / 255.0f);
				}, dgProp)
				.attrSetter((obj, opacity) -> {
					DisplayGeom dg = obj.get(dgProp);
					if (dg == null || opacity == null)
						return;
					int alpha = Math.round(Math.max(0, Math.min(1, opacity.getValue())) * 255);
					obj.set(dgProp, withProps(dg, p -> {
						Color old = p == null ? null : p.getColor();
						return old == null ? p : withColor(p, new Color(old.getRed(), old.getGreen(), old.getBlue(), alpha));
					}));
				}, null)
				.attrUndoPropRestore(false, dgProp)
				.attrFinish();
	}

	private static IMaterial[] faceMaterials(DisplayGeom dg) {
		if (dg == null)
			return new IMaterial[0];
		Set<IMaterial> mats = new LinkedHashSet<>();
		int n = dg.node.flatten().getLocalGeom().getNumPrims(IPrimitive.FACE | IPrimitive.EDGE | IPrimitive.VERTEX);
		for (int i = 0; i < n; i++) {
			IPrimProps p = dg.props == null ? null : dg.props.getProps(i);
			if (p instanceof IPrimProps.Face || p instanceof IPrimProps.GenericProps)
				mats.add(getMaterial(p));
		}
		return mats.toArray(new IMaterial[0]);
	}

	private static Color firstColor(DisplayGeom dg) {
		if (dg == null || dg.props == null)
			return null;
		int n = dg.node.flatten().getLocalGeom().getNumPrims(IPrimitive.FACE | IPrimitive.EDGE | IPrimitive.VERTEX);
		for (int i = 0; i < n; i++) {
			IPrimProps p = dg.props.getProps(i);
			if (p != null && p.getColor() != null)
				return p.getColor();
		}
		return null;
	}

	/** The display geometry with each primitive's properties changed by change. */
	private static DisplayGeom withProps(DisplayGeom dg, UnaryOperator<IPrimProps> change) {
		int n = dg.node.flatten().getLocalGeom().getNumPrims(IPrimitive.FACE | IPrimitive.EDGE | IPrimitive.VERTEX);
		PropsBuilder builder = new PropsBuilder();
		for (int i = 0; i < n; i++)
			builder.add(change.apply(dg.props == null ? null : dg.props.getProps(i)));
		return new DisplayGeom(dg.node, builder.finalizeProps());
	}

	private static IPrimProps withColor(IPrimProps p, Color c) {
		if (p instanceof IPrimProps.Face f)
			return new IPrimProps.Face(c, f.material(), f.cullMode());
		if (p instanceof IPrimProps.Edge e)
			return new IPrimProps.Edge(c, e.lineWidth(), e.stipple(), e.options());
		if (p instanceof IPrimProps.Vertex v)
			return new IPrimProps.Vertex(c, v.pointSize());
		if (p instanceof IPrimProps.GenericProps g)
			return new IPrimProps.GenericProps(c, g.material(), g.lineWidth(), g.stipple(), g.pointSize(), g.options());
		return p;
	}

	private static IPrimProps withMaterial(IPrimProps p, IMaterial m) {
		if (p instanceof IPrimProps.Face f)
			return new IPrimProps.Face(f.color(), m, f.cullMode());
		if (p instanceof IPrimProps.GenericProps g)
			return new IPrimProps.GenericProps(g.color(), m, g.lineWidth(), g.stipple(), g.pointSize(), g.options());
		return p;
	}

	// ------------------------------------------------------------------ circles on rooms

	/**
	 * A circle lying on a room's face: its outline, the disc when solid, its centre point and any
	 * extra geometry, as primitives in that order. Moving it finds the room under its new centre.
	 */
	public abstract static class ACircleGeometry implements IGeom, IManipulatable {
		private static final long serialVersionUID = 1L;
		public final IEgressOccupiable room;
		public final Vector3d normal;
		public final Point3d location;
		public final double radius;
		private final boolean d_solid;
		private final IGeom d_extra;
		private transient IGeom d_geom;

		protected ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, boolean solid) {
			this(room, normal, location, radius, solid, null);
		}

		protected ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, boolean solid, IGeom extra) {
			this.room = room;
			this.normal = normal;
			this.location = location;
			this.radius = radius;
			d_solid = solid;
			d_extra = extra;
		}

		/** The geometry after a move to newLoc, on the room found there (find is null when none is). */
		protected abstract IGeom constructTransformedGeom(FindResult find, Point3d newLoc, double newRadius);

		/** A geometry like this one on the room with the normal, at the location and of the radius. */
		public abstract ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius);

		/** A handle moving the centre. */
		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			handles.accept(new LocationHandle(this));
		}

		private IGeom geom() {
			if (d_geom == null)
				d_geom = build();
			return d_geom;
		}

		private IGeom build() {
			Vector3d n = normal == null || normal.lengthSquared() == 0 ? new Vector3d(GeomConstants.VEC3D_ZPOS) : new Vector3d(normal);
			n.normalize();
			Vector3d u = perpendicular(n);
			Vector3d v = Util3D.cross(n, u);
			Point3d[] ring = new Point3d[CIRCLE_SEGMENTS];
			for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
				double a = 2 * Math.PI * i / CIRCLE_SEGMENTS;
				double cu = radius * Math.cos(a), cv = radius * Math.sin(a);
				ring[i] = new Point3d(location.x + cu * u.x + cv * v.x, location.y + cu * u.y + cv * v.y, location.z + cu * u.z + cv * v.z);
			}
			Point3d[] outline = Arrays.copyOf(ring, CIRCLE_SEGMENTS + 1);
			outline[CIRCLE_SEGMENTS] = ring[0];
			List<IGeom> parts = new ArrayList<>(4);
			parts.add(new PolyLine(outline));
			if (d_solid)
				parts.add(new NGon(ring));
			parts.add(new Point(location));
			if (d_extra != null)
				parts.add(d_extra);
			return new GeomGroup(parts);
		}

		@Override
		public IGeom optimize(IPointOptimizer pointOptimizer) {
			return this;
		}

		@Override
		public AABox getBoundingBox(AABox aabb) {
			return geom().getBoundingBox(aabb);
		}

		@Override
		public boolean isShell() {
			return true;
		}

		@Override
		public int getNumPrims(int types) {
			return geom().getNumPrims(types);
		}

		@Override
		public Iterator<Byte> iteratePrimTypes(int offset) {
			return geom().iteratePrimTypes(offset);
		}

		/**
		 * The centre moved by the transform and the radius scaled with it; the room is found again
		 * under the new centre.
		 */
		@Override
		public IGeom transform(TransformInfo ti, int options) {
			if (ti.isIdentity())
				return this;
			Matrix4d m = ti.getMatrix();
			Point3d newLoc = Util3D.xform(m, location);
			Vector3d n = normal == null || normal.lengthSquared() == 0 ? new Vector3d(GeomConstants.VEC3D_ZPOS) : normal;
			Vector3d u = Util3D.xform(m, perpendicular(n));
			double newRadius = radius * u.length();
			MerlinApp app = MerlinApp.getApp();
			FindResult find = app == null ? null : findRoom(app.getData(), newLoc, GeomLocator.INCLUDE_INVISIBLE);
			return constructTransformedGeom(find, newLoc, newRadius);
		}

		@Override
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
				throws CancelObjectPicking {
			geom().pickBox(source, visFaceEdges, filter, region, isects);
		}

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
				Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
			geom().pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
		}

		@Override
		public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
			geom().find(test, result);
		}

		@Override
		public void getAll(IResult<? super IPrimitive> result) {
			geom().getAll(result);
		}

		private static Vector3d perpendicular(Vector3d n) {
			Vector3d u = Util3D.cross(n, Math.abs(n.z) < 0.9 ? GeomConstants.VEC3D_ZPOS : GeomConstants.VEC3D_XPOS);
			u.normalize();
			return u;
		}
	}

	/**
	 * The handle that moves a circle on rooms: it snaps to rooms' faces and edges and puts the
	 * circle on the room found at the new centre (a drag to no room is refused). Its grip is the
	 * centre point, or with GEOM_TYPE.AREA the whole circle.
	 */
	public static class LocationHandle implements IHandle {
		/** What the grip of the handle is. */
		public enum GEOM_TYPE {
			POINT,
			AREA
		}

		private ACircleGeometry d_geom;
		private final GEOM_TYPE d_type;

		public LocationHandle(ACircleGeometry geom) {
			this(geom, GEOM_TYPE.POINT);
		}

		public LocationHandle(ACircleGeometry geom, GEOM_TYPE type) {
			d_geom = geom;
			d_type = type;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof LocationHandle h && h.d_type == d_type);
		}

		@Override
		public int hashCode() {
			return Objects.hash(LocationHandle.class, d_type);
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(d_type == GEOM_TYPE.AREA ? d_geom : new Point(d_geom.location));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		@Override
		public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
			MerlinData md = MerlinApp.getApp().getData();
			try (MerlinData.ReadLock lock = md.lockRead()) {
				FindResult find = findRoom(md, newLoc, 0);
				if (find == null)
					throw new ManipException();
				d_geom = d_geom.getConstructedTransform(find.room, find.faceNormal, find.p, d_geom.radius);
				return d_geom;
			}
		}

		@Override
		public ACircleGeometry end() {
			return d_geom;
		}
	}
}
