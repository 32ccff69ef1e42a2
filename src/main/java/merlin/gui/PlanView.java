package merlin.gui;

import static merlin.Intl.intl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.CorridorUtil;
import merlin.builders.DoorBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.builders.NewCompUtil;
import merlin.builders.WorkingPlane;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.UnusedNameGen;
import merlin.data.OccSourceObj;
import merlin.data.camera.IViewObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.image.BGImage;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.CorridorGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.displays.MerlinDispProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The plan: the model seen from above at the active floor. It draws the display geometry of the
 * floor's components, the obstacles, measurement regions, occupant sources, targets and occupants at
 * its height and, faintly, the rooms
 * of the other floors; it shows the selection, selects on a click, and turns clicks into points on
 * the working plane for the drawing tools.
 */
public class PlanView extends JComponent implements IEventObserver {
	private static final long serialVersionUID = 1L;

	/** What a click in the plan does. */
	public static enum Tool {
		SELECT(intl("Select")),
		ROOM(intl("Room")),
		DOOR(intl("Door")),
		STAIR(intl("Stair")),
		OBSTACLE(intl("Obstacle")),
		REGION(intl("Measurement Region")),
		OCCUPANT(intl("Occupant")),
		OCC_TARGET(intl("Occupant Target")),
		OCC_SOURCE(intl("Occupant Source")),
		WAYPOINT(intl("Waypoint")),
		QUEUE_PATH(intl("Queue Path")),
		QUEUE_SERVICE(intl("Queue Service"));

		public final String label;

		private Tool(String label) {
			this.label = label;
		}
	}

	/** How far from the plane, below and above, obstacles and regions reach. */
	private static final double OBSTACLE_HALF_HEIGHT = 0.25, REGION_HEIGHT = 2.0;
	/** A click within this many pixels of an edge hits it. */
	private static final double PICK_PIXELS = 4;
	/** The field of view of the camera a saved view is: looking down, its height fills the plan. */
	private static final double VIEW_FOV = Math.toRadians(65);

	private final MerlinData d_md;
	private final WorkingPlane d_plane;
	private final DoorBuilder d_doorBuilder;
	private final IMerlinDispProps d_props = new MerlinDispProps();
	private Tool d_tool = Tool.SELECT;
	/** Pixels per metre, and the screen position of the model's origin. */
	private double d_scale = 20, d_originX = 40, d_originY = 400;
	/** The first point of a two-point tool, or null. */
	private Point3d d_first;
	private Point2D d_pressed, d_panFrom;

	public PlanView(MerlinData md) {
		d_md = md;
		d_plane = new WorkingPlane(md);
		d_plane.setZLoc(md.activeFloor().getWorkingZ());
		d_doorBuilder = new DoorBuilder(md);
		md.getEvents().addObserver(this);
		setBackground(Color.WHITE);
		setOpaque(true);
		setPreferredSize(new java.awt.Dimension(500, 500));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					d_panFrom = e.getPoint();
				else
					d_pressed = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (d_panFrom != null) {
					d_originX += e.getX() - d_panFrom.getX();
					d_originY += e.getY() - d_panFrom.getY();
					d_panFrom = e.getPoint();
					repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (d_panFrom != null) {
					d_panFrom = null;
					return;
				}
				if (d_pressed == null)
					return;
				Point3d from = toModel(d_pressed.getX(), d_pressed.getY());
				boolean dragged = d_pressed.distance(e.getPoint()) > PICK_PIXELS;
				d_pressed = null;
				if (dragged && d_tool == Tool.DOOR)
					addDoor(from, toModel(e.getX(), e.getY()));
				else
					click(from);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				double f = Math.pow(1.1, -e.getPreciseWheelRotation());
				d_originX = e.getX() - (e.getX() - d_originX) * f;
				d_originY = e.getY() - (e.getY() - d_originY) * f;
				d_scale *= f;
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	public WorkingPlane getWorkingPlane() {
		return d_plane;
	}

	public Tool getTool() {
		return d_tool;
	}

	public void setTool(Tool tool) {
		d_tool = tool;
		d_first = null;
	}

	/** The screen point of the model point. */
	public Point2D toScreen(double x, double y) {
		return new Point2D.Double(d_originX + x * d_scale, d_originY - y * d_scale);
	}

	/** The point of the working plane under the screen point. */
	public Point3d toModel(double sx, double sy) {
		return new Point3d((sx - d_originX) / d_scale, (d_originY - sy) / d_scale, d_plane.getZLoc().getValue(Geometry.LENGTH_UNIT));
	}

	/**
	 * The view as a camera looking down at the plane: at the plan's centre, as high above it as a
	 * camera of {@link #VIEW_FOV} must be to see the plan's height.
	 */
	public CameraRecord getView() {
		double w = getWidth(), h = getHeight();
		Point3d ref = toModel(w / 2, h / 2);
		Point3d loc = new Point3d(ref.x, ref.y, ref.z + h / d_scale / 2 / Math.tan(VIEW_FOV / 2));
		return new CameraRecord(loc, ref, new Vector3d(0, 1, 0), 1, new Point2d(0, 0), 0.1, Double.POSITIVE_INFINITY,
				new OrthoCamera.FrustumRecord(VIEW_FOV));
	}

	/** Shows the camera's view: its reference point at the centre, what it sees at that distance across the plan's height. */
	public void setView(CameraRecord view) {
		double fov = view.frustum() instanceof OrthoCamera.FrustumRecord o ? o.fov()
				: view.frustum() instanceof PerspectiveCamera.FrustumRecord p ? p.fov() : VIEW_FOV;
		double seen = 2 * view.loc().distance(view.ref()) * Math.tan(fov / 2) / view.zoom();
		if (!(seen > 0) || Double.isInfinite(seen))
			return;
		d_scale = getHeight() / seen;
		d_originX = getWidth() / 2.0 - view.ref().x * d_scale;
		d_originY = getHeight() / 2.0 + view.ref().y * d_scale;
		repaint();
	}

	@Override
	public void update(Events events) {
		// a new model is shown from the start
		if (events.isChanged(d_md, MerlinData.MODEL_RESET)) {
			d_scale = 20;
			d_originX = 40;
			d_originY = 400;
		}
		// a view chosen (in the tree) is shown
		for (IViewObj view : events.getChangedObjs(IViewObj.class))
			if (events.isChanged(view, MerlinData.SELECTION_CHANGED) && d_md.selection.isSelected(view) && view.getCameraState() != null) {
				setView(view.getCameraState());
				break;
			}
		repaint();
	}

	// ------------------------------------------------------------------ tools

	private void click(Point3d p) {
		switch (d_tool) {
			case SELECT -> select(p);
			case DOOR -> addDoor(p, null);
			case OCCUPANT -> addOccupant(p);
			case OCC_TARGET -> addTarget(p);
			case WAYPOINT -> addWaypoint(p);
			case QUEUE_PATH, QUEUE_SERVICE -> addQueueElement(p);
			default -> {
				if (d_first == null) {
					d_first = p;
					return;
				}
				Point3d first = d_first;
				d_first = null;
				switch (d_tool) {
					case ROOM -> addRoom(first, p);
					case STAIR -> addStair(first, p);
					case OBSTACLE -> addObstacle(first, p);
					case REGION -> addRegion(first, p);
					case OCC_SOURCE -> addSource(first, p);
					default -> {
					}
				}
			}
		}
	}

	private void run(String name, AMerlinOp op) {
		UIHook.run(this, name, op, 0);
	}

	private void select(Point3d p) {
		IMerlinObj hit = pick(p);
		run("PlanView.select", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				try (MerlinData.WriteLock lock = md.lockWrite()) {
					Undo.begin(intl("Select"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(hit == null ? new Object[0] : new Object[] { hit });
					Undo.end(md);
				}
			}
		});
	}

	private void addRoom(Point3d p1, Point3d p2) {
		if (Math.abs(p1.x - p2.x) < 1e-6 || Math.abs(p1.y - p2.y) < 1e-6)
			return;
		run("PlanView.addRoom", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				String name = nextName(md.floors, intl("Room"), EgressRoom.class);
				addComps(md, intl("New Room"), new IEgressComp[] { EgressRoom.newRect(name, p1, p2, p1.z) });
			}
		});
	}

	private void addDoor(Point3d p1, Point3d p2) {
		d_doorBuilder.setP1(new UnitPoint3D(p1, Geometry.LENGTH_UNIT));
		d_doorBuilder.setP2(p2 == null ? null : new UnitPoint3D(p2, Geometry.LENGTH_UNIT));
		d_doorBuilder.addDoor(this);
	}

	/** Adds a Goto Waypoint to the room under the point to the selected behavior (or the behavior of the selected action). */
	private void addWaypoint(Point3d p) {
		GeomUtil.FindResult room = GeomUtil.findRoom(d_md, p, 1);
		if (room == null)
			return;
		GotoActionBuilder builder = new GotoActionBuilder(d_md, GotoActionBuilder.Type.WAYPOINT);
		builder.setWaypointDest(room.room, room.faceNormal, new UnitPoint3D(room.p, Geometry.LENGTH_UNIT));
		builder.createAction(this);
	}

	/**
	 * Adds a node at the point to the selected path of a queue (a new path of the selected queue
	 * when none is selected), which stays selected; or a service with the default service time to
	 * the selected queue. The point must be in a room.
	 */
	private void addQueueElement(Point3d p) {
		QueuePath path = null;
		QueueObject queue = null;
		for (IMerlinObj sel : d_md.selection.<IMerlinObj> getSelected(IMerlinObj.class)) {
			IMerlinObj obj = sel instanceof QueuePathNode ? (IMerlinObj) d_md.hierarchy.getParent(sel) : sel;
			if (obj instanceof QueuePath qp && d_tool == Tool.QUEUE_PATH)
				path = qp;
			if (d_md.hierarchy.getAncestor(obj, QueueObject.class) instanceof QueueObject ancestor)
				queue = ancestor;
			if (obj instanceof QueueObject q)
				queue = q;
		}
		if (queue == null) {
			JOptionPane.showMessageDialog(this, intl("Select the queue first."), d_tool.label, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (GeomUtil.findRoom(d_md, p, 1) == null)
			return;
		QueuePath addTo = path;
		QueueObject inQueue = queue;
		run("PlanView.addQueueElement", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				try (MerlinData.WriteLock lock = md.lockWrite()) {
					Undo.begin(d_tool == Tool.QUEUE_PATH ? intl("New Queue Path Node") : intl("New Queue Service"));
					Undo.insertUndoEntry_restoreSelection(md);
					if (d_tool == Tool.QUEUE_SERVICE) {
						QueueService service = new QueueService(nextName(md.queues, intl("Service"), QueueService.class), p, QueueService.PROP_TIME.getDefaultVal(),
								null, GeomConstants.VEC3D_ZPOS);
						AddObject.add(md, inQueue, inQueue.size(), service);
						md.selection.set(inQueue);
					}
					else {
						QueuePath qp = addTo;
						if (qp == null) {
							qp = new QueuePath(nextName(md.queues, intl("Path"), QueuePath.class));
							AddObject.add(md, inQueue, inQueue.size(), qp);
						}
						AddObject.add(md, qp, qp.size(), new QueuePathNode(nextName(md.queues, intl("Node"), QueuePathNode.class), p, null, GeomConstants.VEC3D_ZPOS));
						md.selection.set(qp);
					}
					Undo.end(md);
				}
			}
		});
	}

	private void addStair(Point3d p1, Point3d p2) {
		run("PlanView.addStair", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				EgressCorridor stair = newStair(md, p1, p2, nextName(md.floors, intl("Stair"), EgressCorridor.class));
				if (stair != null)
					addComps(md, intl("New Stair"), new IEgressComp[] { stair });
			}
		});
	}

	/**
	 * A stair from the room edge nearest the first point, on the plane, to the edge nearest the
	 * second point of a room at another height; as wide as a corridor's default width where the
	 * edges allow. Null when no stair fits.
	 */
	private static EgressCorridor newStair(MerlinData md, Point3d p1, Point3d p2, String name) {
		Object[] e1 = nearestEdge(md, p1, true), e2 = e1 == null ? null : nearestEdge(md, new Point3d(p2.x, p2.y, ((EgressRoom) e1[0]).getZ()), false);
		if (e2 == null)
			return null;
		LineSeg edge1 = (LineSeg) e1[1], edge2 = (LineSeg) e2[1];
		double width = EgressCorridor.WIDTH.defVal.getValue(Geometry.LENGTH_UNIT);
		double t = Util3D.tOnLineSeg(edge1.p1, edge1.p2, p1), half = width / 2 / edge1.length();
		double t1 = Math.max(0, Math.min(1 - 2 * half, t - half));
		CorridorGeom geom = CorridorUtil.findBoundaryCorr((EgressRoom) e1[0], edge1, t1, Math.min(1, t1 + 2 * half), (EgressRoom) e2[0], edge2,
				null, null, width, CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), false);
		if (geom == null || geom.boundary.length != 4)
			return null;
		return new EgressCorridor(name, (EgressRoom) e1[0], (EgressRoom) e2[0], geom);
	}

	/**
	 * The room and boundary edge nearest the point in the plan, among the rooms at its height
	 * (sameZ) or at other heights.
	 */
	private static Object[] nearestEdge(MerlinData md, Point3d p, boolean sameZ) {
		Object[] best = null;
		double bestDist = Double.POSITIVE_INFINITY;
		for (EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			if ((Math.abs(room.getZ() - p.z) < 1e-3) != sameZ)
				continue;
			for (LineSeg seg : room.getBoundaryEdges()) {
				Point3d flat = new Point3d(p.x, p.y, seg.p1.z);
				double d = Inter3D.nearestPointOnLineSeg(seg.p1, seg.p2, flat).distance(flat);
				if (d < bestDist) {
					bestDist = d;
					best = new Object[] { room, seg };
				}
			}
		}
		return best;
	}

	private void addObstacle(Point3d p1, Point3d p2) {
		run("PlanView.addObstacle", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				EgressBlockage b = EgressBlockage.newPrism(nextName(md.blockages, intl("Obstacle"), EgressBlockage.class), corners(p1, p2),
						p1.z - OBSTACLE_HALF_HEIGHT, p1.z + OBSTACLE_HALF_HEIGHT);
				add(md, intl("New Obstacle"), md.blockages, b);
			}
		});
	}

	private void addRegion(Point3d p1, Point3d p2) {
		run("PlanView.addRegion", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				AABox box = new AABox(new Point3d(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), p1.z),
						new Point3d(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), p1.z + REGION_HEIGHT));
				add(md, intl("New Measurement Region"), md.measurementRegions,
						new MeasurementRegionObj(box, nextName(md.measurementRegions, intl("Region"), MeasurementRegionObj.class)));
			}
		});
	}

	/**
	 * Places an occupant at the point, in the room under it, with the profile and behavior of the
	 * selected occupant (else the first ones of the model); placing it over other occupants is confirmed first.
	 */
	private void addOccupant(Point3d p) {
		run("PlanView.addOccupant", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				if (GeomUtil.findRoom(md, p, 0) == null) {
					JOptionPane.showMessageDialog(PlanView.this, intl("Occupants are placed inside rooms."), intl("New Occupant"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				EgressAgent like = md.selection.getSelected(EgressAgent.class).stream().findFirst().orElse(null);
				OccProfile profile = like != null ? like.getProfile() : first(md.profiles.flatten(OccProfile.class));
				if (profile == null) {
					JOptionPane.showMessageDialog(PlanView.this, intl("The model has no profile."), intl("New Occupant"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				EgressAgent agent = new EgressAgent(nextName(md.agents, intl("Occupant"), EgressAgent.class), profile, MerlinUtil.newSeed());
				agent.set(EgressAgent.BEHAVIOR, like != null ? like.get(EgressAgent.BEHAVIOR) : first(md.behaviors.flatten(Behavior.class)));
				agent.set(EgressAgent.LOCATION, p);
				AgentOverlapDetector overlaps = new AgentOverlapDetector(md);
				md.agents.flatten(EgressAgent.class).forEach(overlaps::add);
				List<String> hit = overlaps.detectOverlap(agent).stream().map(EgressAgent::getName).toList();
				if (!hit.isEmpty() && JOptionPane.showConfirmDialog(PlanView.this,
						String.format(intl("The new occupant overlaps %s. Place it anyway?"), String.join(", ", hit)), intl("New Occupant"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
					return;
				add(md, intl("New Occupant"), md.agents, agent);
			}
		});
	}

	/** The first of the objects, or null. */
	private static <T> T first(Collection<T> objs) {
		return objs.stream().findFirst().orElse(null);
	}

	/** Places an occupant target at the point; the room under it is found when it is added. */
	private void addTarget(Point3d p) {
		run("PlanView.addTarget", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				OccTarget target = new OccTarget(nextName(md.occTargets, intl("Target"), OccTarget.class));
				target.set(OccTarget.LOCATION, p);
				add(md, intl("New Occupant Target"), md.occTargets, target);
			}
		});
	}

	private void addSource(Point3d p1, Point3d p2) {
		run("PlanView.addSource", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				AABox box = new AABox(new Point3d(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), p1.z),
						new Point3d(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), p1.z + REGION_HEIGHT));
				add(md, intl("New Occupant Source"), md.occSources, new OccSourceObj(nextName(md.occSources, intl("Occupant Source"), OccSourceObj.class), box));
			}
		});
	}

	private static Point3d[] corners(Point3d p1, Point3d p2) {
		return new Point3d[] { new Point3d(p1.x, p1.y, p1.z), new Point3d(p2.x, p1.y, p1.z), new Point3d(p2.x, p2.y, p1.z),
				new Point3d(p1.x, p2.y, p1.z) };
	}

	private static void addComps(MerlinData md, String undoName, IEgressComp[] comps) {
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(undoName);
			Undo.insertUndoEntry_restoreSelection(md);
			NewCompUtil.addEgressComp(md, comps);
			md.selection.set(comps);
			Undo.end(md);
		}
	}

	private static void add(MerlinData md, String undoName, Composite<?> group, IMerlinObj obj) {
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(undoName);
			Undo.insertUndoEntry_restoreSelection(md);
			AddObject.add(md, group, group.size(), obj);
			md.selection.set(obj);
			Undo.end(md);
		}
	}

	/** The first name of the form "prefixNN" no object of the type in the group has. */
	private static String nextName(Composite<?> root, String prefix, Class<? extends IMerlinObj> type) {
		return new UnusedNameGen(root, type, prefix).getCurrentName();
	}

	// ------------------------------------------------------------------ what is shown

	/** The objects drawn, bottom first: imported geometry, rooms, stairs, obstacles, regions, then doors. */
	private List<IMerlinGeomSrc> getShown() {
		List<IMerlinGeomSrc> shown = new ArrayList<>();
		double z = d_plane.getZLoc().getValue(Geometry.LENGTH_UNIT);
		List<IMerlinGeomSrc> doors = new ArrayList<>();
		// the imported geometry at the plane's height, under the rest
		for (ImportedGeom geom : d_md.sceneGeom.getDeepMembers(ImportedGeom.class))
			if (d_md.isVisible(geom) && spans(geom, z))
				shown.add(geom);
		for (IMerlinGeomSrc src : d_md.activeFloor() == null ? List.<IMerlinGeomSrc> of()
				: d_md.activeFloor().flatten(IMerlinGeomSrc.class)) {
			if (!d_md.isVisible(src))
				continue;
			if (src instanceof merlin.data.egress.geom.EgressDoor)
				doors.add(src);
			else
				shown.add(src);
		}
		// the levels of the elevators at the plane's height, with their doors
		for (ElevatorRoom level : d_md.elevators.flatten(ElevatorRoom.class)) {
			if (Math.abs(level.getZ() - z) > 1e-3 || !d_md.isVisible(level))
				continue;
			shown.add(level);
			doors.addAll(level.getElevatorDoors());
		}
		for (IMerlinGeomSrc src : d_md.blockages.flatten(IMerlinGeomSrc.class))
			if (d_md.isVisible(src) && spans(src, z))
				shown.add(src);
		for (IMerlinGeomSrc src : d_md.measurementRegions.flatten(IMerlinGeomSrc.class))
			if (d_md.isVisible(src) && spans(src, z))
				shown.add(src);
		// the paths and services of queues, and the waypoints of behaviors, at the plane's height
		List<IMerlinGeomSrc> placed = new ArrayList<>(d_md.queues.flatten(QueuePath.class));
		placed.addAll(d_md.queues.flatten(QueueService.class));
		placed.addAll(d_md.behaviors.flatten(GotoWaypoint.class));
		for (IMerlinGeomSrc src : placed)
			if (d_md.isVisible(src) && spans(src, z))
				shown.add(src);
		shown.addAll(doors);
		// occupant sources, targets and occupants at the plane's height, on top
		for (Composite<?> c : List.<Composite<?>> of(d_md.occSources, d_md.occTargets, d_md.agents))
			for (IMerlinGeomSrc src : c.flatten(IMerlinGeomSrc.class))
				if (d_md.isVisible(src) && spans(src, z))
					shown.add(src);
		return shown;
	}

	private static boolean spans(IMerlinGeomSrc src, double z) {
		AABox box = src.getBounds();
		return box != null && box.isValid() && box.getMinZ() <= z + 1e-6 && box.getMaxZ() >= z - 1e-6;
	}

	/** The topmost object shown under the point, or null. */
	public IMerlinObj pick(Point3d p) {
		Point2D s = toScreen(p.x, p.y);
		List<IMerlinGeomSrc> shown = getShown();
		for (int i = shown.size() - 1; i >= 0; i--) {
			IMerlinGeomSrc src = shown.get(i);
			DisplayGeom dg = src.getDisplayGeom(d_props);
			for (IPrimitive prim : primitives(dg.node.flatten().getLocalGeom())) {
				Shape shape = toShape(prim);
				if (shape == null)
					continue;
				boolean face = prim instanceof IPolygon;
				if (face ? shape.contains(s) : new BasicStroke((float) (2 * PICK_PIXELS)).createStrokedShape(shape).contains(s))
					return (IMerlinObj) src;
			}
		}
		return null;
	}

	private static List<IPrimitive> primitives(IGeom geom) {
		List<IPrimitive> prims = new ArrayList<>();
		geom.getAll((prim, ctmt) -> prims.add(prim));
		return prims;
	}

	private Shape toShape(IPrimitive prim) {
		if (prim instanceof IPolygon poly) {
			Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
			for (int l = 0; l < poly.getNumLoops(); l++) {
				for (int i = 0; i < poly.getNumPoints(l); i++) {
					Point3d p = poly.getPoint(l, i);
					Point2D s = toScreen(p.x, p.y);
					if (i == 0)
						path.moveTo(s.getX(), s.getY());
					else
						path.lineTo(s.getX(), s.getY());
				}
				path.closePath();
			}
			return path;
		}
		if (prim instanceof LineSeg seg)
			return new Line2D.Double(toScreen(seg.p1.x, seg.p1.y), toScreen(seg.p2.x, seg.p2.y));
		if (prim instanceof PolyLine line) {
			Path2D.Double path = new Path2D.Double();
			for (int i = 0; i < line.verts.length; i++) {
				Point2D s = toScreen(line.verts[i].x, line.verts[i].y);
				if (i == 0)
					path.moveTo(s.getX(), s.getY());
				else
					path.lineTo(s.getX(), s.getY());
			}
			return path;
		}
		return null;
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		try (MerlinData.ReadLock lock = d_md.lockRead()) {
			double z = d_plane.getZLoc().getValue(Geometry.LENGTH_UNIT);
			// the background images at the plane's height, under everything
			for (BGImage img : d_md.images.flatten(BGImage.class))
				if (d_md.isVisible(img) && Math.abs(img.getAnchorModel().getPoint3dValue(Geometry.LENGTH_UNIT).z - z) < 1e-3)
					drawImage(g, img);
			// the rooms of the other floors, faintly
			g.setColor(new Color(0, 0, 0, 40));
			for (EgressRoom room : d_md.floors.flatten(EgressRoom.class))
				if (Math.abs(room.getZ() - z) > 1e-3)
					for (LineSeg seg : room.getBoundaryEdges())
						g.draw(toShape(seg));
			for (IMerlinGeomSrc src : getShown())
				draw(g, src, d_md.selection.isSelected(src));
		}
		g.dispose();
	}

	/** Draws the image where its geometry places it, as opaque as it is. */
	private void drawImage(Graphics2D g, BGImage img) {
		Matrix4d m = img.getRasterGeom().getTransform();
		double s = d_scale, h = img.getImage().getHeight();
		// pixel (x, row) of the buffer is the image point (x, h - row); its model point goes to the screen as toScreen does
		AffineTransform at = new AffineTransform(s * m.m00, -s * m.m10, -s * m.m01, s * m.m11, d_originX + s * (m.m01 * h + m.m03),
				d_originY - s * (m.m11 * h + m.m13));
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, img.getOpacity()))));
		g2.drawImage(img.getImage().toBufferedImage(), at, null);
		g2.dispose();
	}

	private void draw(Graphics2D g, IMerlinGeomSrc src, boolean selected) {
		DisplayGeom dg = src.getDisplayGeom(d_props);
		int ix = 0;
		for (IPrimitive prim : primitives(dg.node.flatten().getLocalGeom())) {
			IPrimProps props = dg.props.getProps(ix);
			ix += Math.max(1, prim.getNumPrims(prim.getPrimType()));
			Shape shape = toShape(prim);
			if (shape == null)
				continue;
			Color c = props != null && props.getColor() != null ? props.getColor() : Color.GRAY;
			if (prim instanceof IPolygon) {
				g.setColor(c);
				g.fill(shape);
				if (selected) {
					g.setColor(Color.RED);
					g.setStroke(new BasicStroke(2f));
					g.draw(shape);
				}
			}
			else {
				double width = props instanceof IPrimProps.Edge e ? e.lineWidth() : 1.0;
				g.setColor(selected ? Color.RED : c);
				g.setStroke(new BasicStroke((float) (selected ? width + 1 : width)));
				g.draw(shape);
			}
		}
	}

	/** The height of the plane in SI, for the status of tools. */
	double getZ() {
		return d_plane.getZLoc().getValue(SI.METER);
	}
}
