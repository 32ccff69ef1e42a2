/*
 * Finds which egress agents overlap a footprint, using a GeomLocator spatial index of agents.
 * Added or moved agents are only queued as dirty and are pushed into the index lazily at the start
 * of a detectOverlap query, while removals reach the index immediately. A query bounds a circle or
 * polygon footprint with an axis-aligned box and collects candidates from the index. It then runs
 * an exact circle/circle, circle/polygon or polygon/polygon test on each candidate.
 */
package merlin.geom;

import common.geom.Intersect;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/** Class to provide geometric checks on agent overlaps */
public class AgentOverlapDetector {

	private final GeomLocator d_locator;

	/**
	 * Identity set of agents whose index entry is stale. After a full flush it is replaced with a
	 * new set rather than cleared.
	 */
	private Set<EgressAgent> d_dirtyAgents;

	public AgentOverlapDetector(MerlinData data) {
		d_locator = new GeomLocator(data);
		clearDirty();
	}

	private void clearDirty() {
		d_dirtyAgents = new LinkedIdentityHashSet<>();
	}

	public GeomLocator getLocator() {
		return d_locator;
	}

	public void add(EgressAgent agent) {
		d_dirtyAgents.add(agent);
	}

	public void update(EgressAgent agent) {
		d_dirtyAgents.add(agent);
	}

	/**
	 * Taken out of both the index and the dirty set, so a later flush cannot re-insert it.
	 */
	public void remove(EgressAgent agent) {
		d_locator.remove(agent);
		d_dirtyAgents.remove(agent);
	}

	public void updateDirty() {
		if (d_dirtyAgents.isEmpty())
			return;
		for (EgressAgent agent : d_dirtyAgents)
			updateDirtyObj(agent);
		clearDirty();
	}

	private void updateDirty(Predicate<EgressAgent> toIgnore) {
		if (d_dirtyAgents.isEmpty())
			return;
		// When the predicate equals Predicates.alwaysFalse(), nothing can be skipped, so the plain
		// full flush is used.
		if (toIgnore.equals(Predicates.alwaysFalse())) {
			updateDirty();
			return;
		}
		// Skipped agents stay dirty for a later query. For example, detectOverlap(agent) ignores
		// the agent itself, so that agent's own entry is not refreshed and it stays queued.
		final Iterator<EgressAgent> it = d_dirtyAgents.iterator();
		while (it.hasNext()) {
			final EgressAgent agent = it.next();
			if (toIgnore.test(agent))
				continue;
			updateDirtyObj(agent);
			it.remove();
		}
	}

	private void updateDirtyObj(EgressAgent agent) {
		d_locator.update(agent);
	}

	/**
	 * Half the shoulder width in Geometry.LENGTH_UNIT; a width of 0.5 gives a radius of 0.25.
	 */
	private static double getRadius(EgressAgent agent) {
		return agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
	}

	public Collection<EgressAgent> detectOverlap(EgressAgent agent) {
		// Uses the agent's current location, angle and half-width, always checks attached
		// positions, and passes the agent to Filters.accept as the ignore filter.
		return detectOverlap(agent.getProfile().get(OccProfile.PROP_SHAPE), //
				agent.getLocPoint(), //
				agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5,
				agent.getAngle().getValue(Geometry.ANGLE_UNIT), //
				true, Filters.accept(agent));
	}

	public Collection<EgressAgent> detectOverlap(final OccProfile.OccShape occShape, //
			final Point3d loc, final double radius, final double angle, //
			final boolean checkAttachedPositions) {
		return detectOverlap(occShape, loc, radius, angle, checkAttachedPositions, Predicates.alwaysFalse());
	}

	public Collection<EgressAgent> detectOverlap(final OccProfile.OccShape shape, //
			final Point3d loc, final double radius, //
			final double angle, final boolean checkAttachedPositions, //
			final Predicate<EgressAgent> toIgnore) {
		// Pending moves are flushed first so the index reflects current positions before the box
		// search.
		updateDirty(toIgnore);
		final AABox oabb;
		final Point3d[] points;
		// A cylinder is bounded by a sphere-search box around loc. A polygon uses the box of its
		// outer points (attachments included) or its body points, placed at loc and angle.
		if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
			oabb = new SphereSearch(loc, radius).getBounds();
			points = null;
		} else {
			assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
			points = checkAttachedPositions //
					? shape.vehicleShape.getOuterPoints(loc, angle) //
					: shape.vehicleShape.getBodyPoints(loc, angle);
			oabb = new AABox(points);
		}
		final Set<EgressAgent> overlapping = new LinkedIdentityHashSet<EgressAgent>();
		// The bounding box itself serves as the locator's search test.
		final ITest<AABox> test = (ITest<AABox>) oabb;
		final IResult<IDisplayableGeomSrc> result = new IResult<>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
				assert obj instanceof EgressAgent;
				final EgressAgent otherAgent = (EgressAgent) obj;
				// Candidates come from box overlap only, so each one still needs the exact shape
				// test below.
				if (toIgnore.test(otherAgent))
					return;
				final OccProfile.OccShape otherShape = otherAgent.getProfile().get(OccProfile.PROP_SHAPE);
				// Other agents' polygons are placed using the initial orientation from their
				// profile, converted to Geometry.ANGLE_UNIT.
				final double otherAngle = otherAgent.toOccValue(OccProfile.PROP_INIT_ORIENT)
						.getValue(Geometry.ANGLE_UNIT);
				final boolean isect;
				if (otherShape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
					if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
						// Sphere-sphere test with a tolerance of 1e-6.
						isect = Inter3D.sphereSphereIsect(loc, radius, otherAgent.getLocPoint(), //
								getRadius(otherAgent), 1e-6);
					} else {
						assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
						isect = Intersect.circlePoly(otherAgent.getLocPoint(), getRadius(otherAgent), points);
					}
				} else {
					assert otherShape.type.equals(VehicleShape.ShapeType.POLYGON);
					final Point3d[] otherPoints = //
							checkAttachedPositions //
									? otherShape.vehicleShape.getOuterPoints(otherAgent.getLocPoint(), otherAngle) //
									: otherShape.vehicleShape.getBodyPoints(otherAgent.getLocPoint(), otherAngle);
					if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
						isect = Intersect.circlePoly(loc, radius, otherPoints);
					} else {
						// Polygon-polygon test between both point sets with a tolerance of 1e-6.
						isect = Inter3D.testCoplanarCPolyCPoly(points, otherPoints, 1e-6);
					}
				}
				if (isect)
					overlapping.add(otherAgent);
			}
		};
		// INCLUDE_INVISIBLE is set without INCLUDE_DISABLED, so hidden agents remain candidates
		// but disabled ones are filtered out by the locator.
		d_locator.find(test, result, GeomLocator.INCLUDE_INVISIBLE);
		// Returns a shared empty list when nothing overlaps; otherwise it returns the identity set
		// built by this call.
		return overlapping.isEmpty() ? Collections.emptyList() : overlapping;
	}

}
