package merlin.actions.floorextract;

import java.awt.BasicStroke;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.CorridorUtil;
import merlin.builders.NewCompUtil;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.CorridorGeom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/**
 * Model menu -&gt; Generate Model From Imported Geometry...: builds rooms, doors, stairs, profiles
 * and occupants from the imported geometry by its import types, with the settings of
 * GenerateModelPropsDlg, which the model keeps under GenerateModelFromBIMProps.KEY.
 */
public class GenerateModelFromBIM extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new GenerateModelFromBIM(),
			Intl.intl("&Generate Model From Imported Geometry...,-,Generate rooms, doors and stairs from the imported geometry"));

	/** Heights closer than this are one level. */
	private static final double TOL = 1e-3;

	@Override
	public void run(MerlinApp app, MerlinData md) {
		GenerateModelFromBIMProps props = new GenerateModelFromBIMProps();
		boolean hasGeom, occupancy;
		try (MerlinData.ReadLock lock = md.lockRead()) {
			Set<ImportedGeom> geoms = md.sceneGeom.getDeepMembers(ImportedGeom.class);
			hasGeom = !geoms.isEmpty();
			occupancy = geoms.stream().anyMatch(g -> g.isA(ImportType.ROOM) || g.isA(ImportType.BUILDING));
			GenerateModelFromBIMProps last = md.actionProps.getActionProps(GenerateModelFromBIMProps.KEY);
			if (last != null)
				props.loadFrom(last);
		}
		if (!hasGeom) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("The model has no imported geometry."), Intl.intl("Generate Model"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		GenerateModelPropsDlg dlg = new GenerateModelPropsDlg(app.getActiveFrame(), occupancy);
		dlg.load(props);
		if (dlg.doModal() != guiDialog.IDOK)
			return;
		dlg.save(props);
		List<String> problems = new ArrayList<>();
		generate(md, props, problems);
		if (!problems.isEmpty())
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.join("\n", problems), Intl.intl("Generate Model"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Generates the model as one undo step, keeps the settings in the model and selects what it
	 * made, which it answers; text it could not read is told in problems.
	 */
	public static List<IMerlinObj> generate(MerlinData md, GenerateModelFromBIMProps props, List<String> problems) {
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Generate Model"));
			Undo.insertUndoEntry_restoreSelection(md);
			md.actionProps.opSetActionProps(md, GenerateModelFromBIMProps.KEY, props);
			List<IMerlinObj> made = new Generator(md, props, problems).run();
			md.selection.set(made.toArray());
			Undo.end(md);
			return made;
		}
	}

	/** An enabled imported object that is not ignored: its faces, their outline seen from above, and its heights. */
	private record Part(ImportedGeom src, ImportType type, List<IPolygon> faces, Area footprint, double minZ, double maxZ) {
		static Part of(ImportedGeom src) {
			List<IPolygon> faces = GeomUtil.explode(src.getGeom().flatten().getLocalGeom(), IPolygon.class);
			Area footprint = new Area();
			double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
			for (IPolygon f : faces) {
				footprint.add(new Area(plan(f)));
				for (int l = 0; l < f.getNumLoops(); l++)
					for (int i = 0; i < f.getNumPoints(l); i++) {
						minZ = Math.min(minZ, f.getPoint(l, i).z);
						maxZ = Math.max(maxZ, f.getPoint(l, i).z);
					}
			}
			return new Part(src, src.getImportedType(), faces, footprint, minZ, maxZ);
		}

		boolean isA(ImportType... types) {
			for (ImportType t : types)
				if (type == t)
					return true;
			return false;
		}
	}

	/** The area seen from above at a height. */
	private record Level(double z, Area area) {
	}

	/** A boundary edge of a room. */
	private record RoomEdge(EgressRoom room, LineSeg seg) {
	}

	private static final class Generator {
		private final MerlinData md;
		private final GenerateModelFromBIMProps props;
		private final List<String> problems;
		private final List<Part> parts = new ArrayList<>();
		private final List<IMerlinObj> made = new ArrayList<>();
		private final Set<String> used = new HashSet<>();
		private final double maxSlope, head, riser, treadGap, gapTol;

		Generator(MerlinData md, GenerateModelFromBIMProps props, List<String> problems) {
			this.md = md;
			this.props = props;
			this.problems = problems;
			maxSlope = props.get(GenerateModelFromBIMProps.MAX_SLOPE).getValue(SI.RADIAN);
			head = m(props.get(GenerateModelFromBIMProps.HEAD_HEIGHT));
			riser = m(props.get(GenerateModelFromBIMProps.MAX_STAIR_RISER));
			treadGap = m(props.get(GenerateModelFromBIMProps.MAX_STAIR_TREAD_GAP));
			gapTol = props.get(GenerateModelFromBIMProps.CLOSE_GAPS) ? m(props.get(GenerateModelFromBIMProps.CLOSE_GAP_TOLERANCE)) : 0;
			for (ImportedGeom g : md.sceneGeom.getDeepMembers(ImportedGeom.class))
				if (g.isEnabled() && !g.isIgnoredInModelGeneration())
					parts.add(Part.of(g));
			for (IMerlinObj o : md.floors.flatten(IMerlinObj.class))
				used.add(o.getName());
			for (IMerlinObj o : md.agents.flatten(IMerlinObj.class))
				used.add(o.getName());
		}

		List<IMerlinObj> run() {
			Map<EgressRoom, Part> rooms = rooms();
			addFloors(rooms.keySet());
			NewCompUtil.addEgressComp(md, rooms.keySet().toArray(new IEgressComp[0]));
			made.addAll(rooms.keySet());
			if (props.get(GenerateModelFromBIMProps.EXTRACT_DOORS))
				doors();
			if (props.get(GenerateModelFromBIMProps.EXTRACT_STAIRS))
				stairs();
			occupants(rooms);
			return made;
		}

		/**
		 * The rooms of the floor, ramp and moving walkway objects (their walkable faces) and of the
		 * room objects (their outline at their bottom), each level less the obstructions (and doors,
		 * when they are generated) that stand above it below head height, floor levels also less
		 * the room objects there; split into pieces, each with the object it came from.
		 */
		private Map<EgressRoom, Part> rooms() {
			Map<EgressRoom, Part> rooms = new LinkedHashMap<>();
			boolean doors = props.get(GenerateModelFromBIMProps.EXTRACT_DOORS);
			for (Part part : parts) {
				boolean floor = part.isA(ImportType.FLOOR, ImportType.RAMP, ImportType.MOVING_WALKWAY);
				if (!floor && !part.isA(ImportType.ROOM))
					continue;
				List<Level> levels = floor ? levels(part) : List.of(new Level(part.minZ, new Area(part.footprint)));
				for (Level level : levels) {
					Area area = level.area;
					for (Part o : parts) {
						if ((o.isA(ImportType.OBSTRUCTION) || (doors && o.isA(ImportType.DOOR))) && o.maxZ > level.z + TOL && o.minZ < level.z + head)
							area.subtract(o.footprint);
						if (floor && o.isA(ImportType.ROOM) && Math.abs(o.minZ - level.z) < TOL)
							area.subtract(o.footprint);
					}
					if (gapTol > 0)
						area = open(area, gapTol);
					EgressRoom whole = new EgressRoom(part.src.getName(), EgressRoom.toModel(area, level.z));
					Collection<IEgressComp> pieces = whole.separate();
					for (IEgressComp piece : pieces.isEmpty() ? List.of(whole) : pieces) {
						EgressRoom room = (EgressRoom) piece;
						if (room.getModel().getFaces().isEmpty() || (props.get(GenerateModelFromBIMProps.DEL_SMALL_ROOMS)
								&& room.getArea().getValue(Geometry.AREA_UNIT) < props.get(GenerateModelFromBIMProps.MIN_ROOM_AREA).getValue(Geometry.AREA_UNIT)))
							continue;
						if (props.get(GenerateModelFromBIMProps.DEL_ROOMS_IN_SOLIDS) && inSolid(room, part))
							continue;
						room.setName(name(part, Intl.intl("Room")));
						rooms.put(room, part);
					}
				}
			}
			return rooms;
		}

		/**
		 * The part's walkable faces seen from above, by height: those facing up (or down too, when not
		 * only the tops are taken) no steeper than the largest slope.
		 */
		private List<Level> levels(Part part) {
			List<Level> levels = new ArrayList<>();
			boolean tops = props.get(GenerateModelFromBIMProps.EXTRACT_ONLY_TOPS_OF_SOLIDS);
			boolean inclusive = props.get(GenerateModelFromBIMProps.SLOPE_INCLUSIVE);
			for (IPolygon f : part.faces) {
				Vector3d n = new Vector3d();
				double z = 0;
				int k = f.getNumPoints(0);
				for (int i = 0; i < k; i++) {
					Point3d p = f.getPoint(0, i), q = f.getPoint(0, (i + 1) % k);
					n.x += (p.y - q.y) * (p.z + q.z);
					n.y += (p.z - q.z) * (p.x + q.x);
					n.z += (p.x - q.x) * (p.y + q.y);
					z += p.z / k;
				}
				double len = n.length(), up = len == 0 ? 0 : (tops ? n.z : Math.abs(n.z)) / len;
				double slope = Math.acos(Math.min(1, up));
				if (up <= 0 || (inclusive ? slope > maxSlope + 1e-9 : slope >= maxSlope - 1e-9))
					continue;
				double height = z;
				Level level = levels.stream().filter(l -> Math.abs(l.z - height) < TOL).findFirst().orElse(null);
				if (level == null)
					levels.add(new Level(height, new Area(plan(f))));
				else
					level.area.add(new Area(plan(f)));
			}
			return levels;
		}

		/** True when the room's inside lies within another object's solid, above its bottom and below its top. */
		private boolean inSolid(EgressRoom room, Part own) {
			Point3d p = room.astarGetTestPoint();
			for (Part o : parts)
				if (p != null && o != own && !o.isA(ImportType.ROOM, ImportType.BUILDING) && o.minZ < p.z - TOL && o.maxZ > p.z + TOL
						&& o.footprint.contains(p.x, p.y))
					return true;
			return false;
		}

		/** Adds a floor at each room height with no floor at or below it within head height. */
		private void addFloors(Collection<EgressRoom> rooms) {
			for (double z : rooms.stream().map(EgressRoom::getZ).distinct().sorted().toList()) {
				if (md.floors.flatten(Floor.class).stream().map(f -> m(f.getWorkingZ())).noneMatch(fz -> fz <= z + TOL && fz > z - head)) {
					Floor floor = Floor.atHeight(new UnitDouble(z, Geometry.LENGTH_UNIT));
					AddObject.add(md, md.floors, md.floors.size(), floor);
				}
			}
		}

		/**
		 * A door for each door object that joins two rooms: about the middle of its outline, at the
		 * height of the nearest rooms within a riser, as wide as its outline is long (or its width,
		 * when the import gives one) and reaching across its depth (and a gap closed beside it).
		 */
		private void doors() {
			for (Part part : parts) {
				if (!part.isA(ImportType.DOOR) || part.footprint.isEmpty())
					continue;
				Rectangle2D b = part.footprint.getBounds2D();
				UnitDouble w = part.src.get(ImportedGeom.PROP_DOOR_WIDTH);
				double width = w != null ? m(w) : Math.max(b.getWidth(), b.getHeight()), depth = Math.min(b.getWidth(), b.getHeight());
				EgressRoom level = md.floors.flatten(EgressRoom.class).stream().min(Comparator.comparingDouble(r -> Math.abs(r.getZ() - part.minZ)))
						.orElse(null);
				if (level == null || Math.abs(level.getZ() - part.minZ) > riser + TOL)
					continue;
				EgressDoor.SearchResult found = EgressDoor.findDoor(md, new Point3d(b.getCenterX(), b.getCenterY(), level.getZ()), "", TOL, width, 0,
						depth + gapTol + TOL, EgressDoor.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), props.get(GenerateModelFromBIMProps.SEARCH_OPTIONS));
				if (found == null || found.door.getRoom1() == null || found.door.getRoom2() == null || found.door.getRoom1() == found.door.getRoom2())
					continue;
				found.door.setName(name(part, Intl.intl("Door")));
				NewCompUtil.addEgressComp(md, new IEgressComp[] { found.door });
				made.add(found.door);
			}
		}

		/**
		 * A stair for each stair or escalator object whose steps (its walkable faces by height) rise
		 * at most a riser and lie at most the tread gap apart, from the room a riser below its
		 * lowest step to the room a riser above its highest, on their edges nearest those steps
		 * (within the tread gap) and as wide as the steps reach along them, at least the least
		 * width.
		 */
		private void stairs() {
			double minWidth = m(props.get(GenerateModelFromBIMProps.MIN_COMP_WIDTH));
			for (Part part : parts) {
				if (!part.isA(ImportType.STAIR, ImportType.ESCALATOR))
					continue;
				List<Level> steps = levels(part);
				steps.sort(Comparator.comparingDouble(Level::z));
				boolean ok = !steps.isEmpty();
				for (int i = 1; ok && i < steps.size(); i++)
					ok = steps.get(i).z - steps.get(i - 1).z <= riser + TOL
							&& gap(steps.get(i - 1).area.getBounds2D(), steps.get(i).area.getBounds2D()) <= treadGap + TOL;
				if (!ok)
					continue;
				Level first = steps.get(0), last = steps.get(steps.size() - 1);
				RoomEdge bottom = nearestEdge(first, first.z - riser - TOL, first.z + TOL), top = nearestEdge(last, last.z - TOL, last.z + riser + TOL);
				if (bottom == null || top == null || bottom.room == top.room || gap(first.area.getBounds2D(), bounds(bottom.seg)) > treadGap + TOL
						|| gap(last.area.getBounds2D(), bounds(top.seg)) > treadGap + TOL)
					continue;
				Rectangle2D fp = part.footprint.getBounds2D();
				double t1 = 1, t2 = 0;
				for (double[] c : new double[][] { { fp.getMinX(), fp.getMinY() }, { fp.getMaxX(), fp.getMinY() }, { fp.getMinX(), fp.getMaxY() },
						{ fp.getMaxX(), fp.getMaxY() } }) {
					double t = Util3D.tOnLineSeg(bottom.seg.p1, bottom.seg.p2, new Point3d(c[0], c[1], bottom.seg.p1.z));
					t1 = Math.min(t1, Math.max(0, t));
					t2 = Math.max(t2, Math.min(1, t));
				}
				CorridorGeom geom = t2 <= t1 ? null : CorridorUtil.findBoundaryCorr(bottom.room, bottom.seg, t1, t2, top.room, top.seg, null, null,
						Double.POSITIVE_INFINITY, CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), false);
				if (geom == null || geom.boundary.length != 4)
					continue;
				EgressCorridor stair = new EgressCorridor(name(part, Intl.intl("Stair")), bottom.room, top.room, geom);
				if (m(stair.getWidth()) < minWidth - TOL)
					continue;
				NewCompUtil.addEgressComp(md, new IEgressComp[] { stair });
				made.add(stair);
			}
		}

		/** The boundary edge, of a room between the heights, nearest the middle of the step seen from above. */
		private RoomEdge nearestEdge(Level step, double zlo, double zhi) {
			Rectangle2D b = step.area.getBounds2D();
			RoomEdge best = null;
			double bestDist = Double.POSITIVE_INFINITY;
			for (EgressRoom room : md.floors.flatten(EgressRoom.class)) {
				if (room.getZ() < zlo || room.getZ() > zhi)
					continue;
				for (LineSeg seg : room.getBoundaryEdges()) {
					Point3d p = new Point3d(b.getCenterX(), b.getCenterY(), seg.p1.z);
					double d = Inter3D.nearestPointOnLineSeg(seg.p1, seg.p2, p).distance(p);
					if (d < bestDist) {
						bestDist = d;
						best = new RoomEdge(room, seg);
					}
				}
			}
			return best;
		}

		/**
		 * Profiles from the building objects' profile text, when generating profiles; and, when
		 * generating occupants, the number of occupants each room object gives (its occupant count,
		 * or its area over the area per occupant) spread over its rooms, taking the new profiles in
		 * turn (the default profile when there are none).
		 */
		private void occupants(Map<EgressRoom, Part> rooms) {
			List<OccProfile> profiles = new ArrayList<>();
			for (Part part : parts) {
				String text = part.src.get(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST);
				if (!props.get(GenerateModelFromBIMProps.GENERATE_PROFILES) || !part.isA(ImportType.BUILDING) || text == null)
					continue;
				try {
					profiles.addAll(Evac4BIMParseUtil.parseProfiles(text, md));
				}
				catch (IllegalArgumentException e) {
					problems.add(String.format(Intl.intl("The profiles of %s could not be read: %s"), part.src.getName(), e.getMessage()));
				}
			}
			AddObject.add(md, md.profiles, md.profiles.size(), profiles.toArray(new IMerlinObj[0]));
			made.addAll(profiles);
			if (!props.get(GenerateModelFromBIMProps.GENERATE_OCCUPANTS))
				return;
			Random seeds = new Random();
			for (Part part : parts) {
				List<EgressRoom> own = rooms.keySet().stream().filter(r -> rooms.get(r) == part).toList();
				double area = own.stream().mapToDouble(r -> r.getArea().getValue(Geometry.AREA_UNIT)).sum();
				Integer count = part.src.get(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER);
				UnitDouble per = part.src.get(ImportedGeom.PROP_SPACE_AREA_PER_OCCUPANT);
				if (count == null && per != null && per.getValue(Geometry.AREA_UNIT) > 0)
					count = (int) Math.floor(area / per.getValue(Geometry.AREA_UNIT) + 1e-9);
				if (!part.isA(ImportType.ROOM) || count == null || count <= 0 || area <= 0)
					continue;
				List<Object[]> spots = new ArrayList<>();
				for (double step = Math.sqrt(area / count); spots.size() < count && step > 0.01; step /= 2) {
					spots.clear();
					for (EgressRoom room : own) {
						AABox b = room.getBounds();
						for (double x = b.getMinX() + step / 2; x < b.getMaxX(); x += step)
							for (double y = b.getMinY() + step / 2; y < b.getMaxY(); y += step)
								if (room.isWalkable(new Point3d(x, y, room.getZ())))
									spots.add(new Object[] { room, new Point3d(x, y, room.getZ()) });
					}
				}
				for (int i = 0; i < Math.min(count, spots.size()); i++) {
					Object[] spot = spots.get(i * spots.size() / count);
					EgressAgent agent = new EgressAgent(name(null, Intl.intl("Occupant")),
							profiles.isEmpty() ? md.profiles.DEFAULT : profiles.get(i % profiles.size()), seeds.nextLong());
					AddObject.add(md, md.agents, md.agents.size(), agent);
					agent.setLocation((EgressRoom) spot[0], new Vector3d(0, 0, 1), (Point3d) spot[1]);
					made.add(agent);
				}
			}
		}

		/** The imported object's name when names are taken from it; otherwise the first free "prefixNN". */
		private String name(Part part, String prefix) {
			if (part != null && props.get(GenerateModelFromBIMProps.NAME_FROM_IMPORTED_GEOM))
				return part.src.getName();
			for (int i = 0;; i++) {
				String name = String.format("%s%02d", prefix, i);
				if (used.add(name))
					return name;
			}
		}
	}

	private static double m(UnitDouble ud) {
		return ud.getValue(Geometry.LENGTH_UNIT);
	}

	/** The face seen from above. */
	private static Path2D plan(IPolygon f) {
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (int l = 0; l < f.getNumLoops(); l++) {
			for (int i = 0; i < f.getNumPoints(l); i++) {
				Point3d p = f.getPoint(l, i);
				if (i == 0)
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
			}
			path.closePath();
		}
		return path;
	}

	private static Rectangle2D bounds(LineSeg seg) {
		return new Rectangle2D.Double(Math.min(seg.p1.x, seg.p2.x), Math.min(seg.p1.y, seg.p2.y), Math.abs(seg.p1.x - seg.p2.x),
				Math.abs(seg.p1.y - seg.p2.y));
	}

	/** The distance between the rectangles; 0 when they touch or overlap. */
	private static double gap(Rectangle2D a, Rectangle2D b) {
		double dx = Math.max(0, Math.max(a.getMinX() - b.getMaxX(), b.getMinX() - a.getMaxX()));
		double dy = Math.max(0, Math.max(a.getMinY() - b.getMaxY(), b.getMinY() - a.getMaxY()));
		return Math.hypot(dx, dy);
	}

	/**
	 * The area without its parts narrower than width: shrunk by half the width and grown back (a
	 * little further, so that the float outline of the stroke leaves the kept edges where they
	 * were), within the area.
	 */
	private static Area open(Area area, double width) {
		Area shrunk = new Area(area);
		shrunk.subtract(new Area(new BasicStroke((float) width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f).createStrokedShape(area)));
		Area grown = new Area(shrunk);
		grown.add(new Area(new BasicStroke((float) width + 2e-4f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f).createStrokedShape(shrunk)));
		grown.intersect(area);
		return grown;
	}
}
