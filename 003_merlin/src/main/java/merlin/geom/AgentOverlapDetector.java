package merlin.geom;

import common.geom.Intersect;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;

/**
 * This geometry locator detects overlap between agents. It maintains a locator
 * for agents, which is updated through the add, update and remove methods.
 * <p>
 * Updates are lazy - when an agent is added or moves, it is marked as dirty,
 * and its location in the locator is only updated when an overlap detection
 * is performed.
 */
public class AgentOverlapDetector {
    /** Locator to use. */
    private final GeomLocator d_locator;

    /** Agents with pending updates. */
    private Set<EgressAgent> d_dirtyAgents;

    /**
     * The dirty set is created at construction, so add and update can be called straight away.
     */
    public AgentOverlapDetector(MerlinData data) {
        d_locator = new GeomLocator(data);
        clearDirty();
    }

    /** Resets the d_dirtyAgents collection to a new empty set. */
    private void clearDirty() {
        d_dirtyAgents = new LinkedIdentityHashSet<>();
    }

    /**
     * Gets the underlying GeomLocator.
     * @return Locator.
     */
    public GeomLocator getLocator() {
        return d_locator;
    }

    /**
     * Called when a new agent is added to the simulation. Marks the agent for
     * a deferred update.
     * @param agent Agent to add.
     */
    public void add(EgressAgent agent) {
        d_dirtyAgents.add(agent);
    }

    /**
     * Called when an agent moves. Triggers a deferred update of the agent's
     * location if it is ever needed.
     * @param agent Agent that moved.
     */
    public void update(EgressAgent agent) {
        d_dirtyAgents.add(agent);
    }

    /**
     * Called when an agent is removed from the simulation.
     * @param agent Agent that was removed.
     */
    public void remove(EgressAgent agent) {
        // The agent is dropped from the locator and from the pending set, so a later flush cannot
        // put it back.
        d_locator.remove(agent);
        d_dirtyAgents.remove(agent);
    }

    /**
     * Updates all outstanding dirty agents.
     * @apicost Constant if nothing has happened since the last call, otherwise
     * linear in the number of dirty agents.
     */
    public void updateDirty() {
        if (d_dirtyAgents.isEmpty()) {
            return;
        }

        for (EgressAgent agent: d_dirtyAgents) {
            updateDirtyObj(agent);
        }

        // A fresh set replaces the old one instead of being cleared during iteration.
        clearDirty();
    }

    /**
     * Updates all outstanding dirty agents, skipping any where the input
     * predicate returns true. Skipped agents stay dirty.
     * @param toIgnore Objects to ignore & leave alone.
     */
    private void updateDirty(Predicate<EgressAgent> toIgnore) {
        if (d_dirtyAgents.isEmpty()) {
            return;
        }

        // The shortcut only works when the very instance returned by alwaysFalse is passed; any
        // other never-true predicate takes the slower path.
        if (toIgnore.equals(Predicates.alwaysFalse())) {
            updateDirty();
            return; // SPEED Optimization to entirely skip the iterator
        }

        Iterator<EgressAgent> it = d_dirtyAgents.iterator();

        while (it.hasNext()) {
            EgressAgent agent = it.next();

            if (toIgnore.test(agent)) {
                continue;
            }

            updateDirtyObj(agent);
            // Only agents that were updated leave the dirty set; ignored agents stay pending for a
            // later call.
            it.remove();
        }
    }

    /**
     * Updates an agent who is known to be dirty.
     * @param agent Agent to update.
     */
    private void updateDirtyObj(EgressAgent agent) {
        d_locator.update(agent);
    }
    

    /**
     * Gets the radius of this agent, half its shoulder width.
     * @param agent Agent.
     * @return Radius, in Geometry.LENGTH_UNIT.
     */
    private static double getRadius(EgressAgent agent) {
        // Shoulder width is halved to get the radius; a 0.5 width gives a 0.25 radius.
        return agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
    }
    
    /**
     * Find all agents that are intersecting a particular agent.
     * @param agent Agent to test, ignored in the search.
     * @return Collection of intersecting agents (only those that are
     * enabled). Agents' bounds are all updated as required.
     */
    public Collection<EgressAgent> detectOverlap(EgressAgent agent) {
        // The agent itself is excluded from the search and also stays dirty for now.
        return detectOverlap(agent.getProfile()
            .getProperty(OccProfile.PROP_SHAPE), agent.getLocation(),
            getRadius(agent), agent.getAngle().getValue(Geometry.ANGLE_UNIT),
            true, Filters.accept(agent));
    }
    
    /**
     * Find all agents that are intersecting an agent at a particular location,
     * with a particular profile.
     * @param occShape Shape of the agent to intersect.
     * @param loc Location to check for collision at.
     * @param radius Radius of the hypothetical agent.
     * @param angle Orientation of the hypothetical agent.
     * @param checkAttachedPositions True if attached positions should be
     * accounted for (uses {@link VehicleShape#getOuterPoints(Point3d, double)}
     * instead of {@link VehicleShape#getBodyPoints(Point3d, double)}).
     * @return Collection of intersecting agents (only those that are
     * enabled). Agents' bounds are all updated as required.
     */
    public Collection<EgressAgent> detectOverlap(final OccProfile.OccShape occShape,
            final Point3d loc, final double radius, final double angle,
            final boolean checkAttachedPositions) {
        return detectOverlap(occShape, loc, radius, angle,
            checkAttachedPositions, Predicates.alwaysFalse());
    }

    /**
     * Advanced version of the detectOverlap function, that takes a predicate
     * that ignores some of the agents. Basically used to make sure a moving
     * agent does not overlap with itself.
     * @param shape Shape of the agent to intersect.
     * @param loc Location to check for collision at.
     * @param radius Radius of the hypothetical agent.
     * @param angle Orientation of the hypothetical agent.
     * @param checkAttachedPositions True if attached positions should be
     * accounted for (uses {@link VehicleShape#getOuterPoints(Point3d, double)}
     * instead of {@link VehicleShape#getBodyPoints(Point3d, double)}).
     * @param toIgnore Agents to ignore, typically the input agent.
     * @return Collection of intersecting agents (only those that are
     * enabled). Agents' bounds are all updated as required.
     */
    public Collection<EgressAgent> detectOverlap(final OccProfile.OccShape shape,
            final Point3d loc, final double radius, final double angle,
            final boolean checkAttachedPositions,
            final Predicate<EgressAgent> toIgnore) {
        // Batch-update any moved agents
        updateDirty(toIgnore);
        
        // Find out overlapping agents
        final AABox oabb; // Bounding box of o
        final Point3d[] points; // Corner points of o, if a polygon
        
        // The search box comes from a sphere for cylinders and from the corner points for
        // polygons; points stays null for cylinders.
        if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
            final SphereSearch search = new SphereSearch(loc, radius);
            oabb = search.getBounds();
            points = null;
        } else {
            assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
            points = checkAttachedPositions
                ? shape.vehicleShape.getOuterPoints(loc, angle)
                : shape.vehicleShape.getBodyPoints(loc, angle);
            oabb = new AABox(points);
        }
        
        final Set<EgressAgent> overlapping = new LinkedIdentityHashSet<>();

        // The box search only narrows the candidates, and the exact shape test below decides
        // overlap. Invisible agents are included.
        d_locator.find((ITest) oabb, new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                // Trivial rejections
                assert obj instanceof EgressAgent; // All geom must be from agents
                EgressAgent otherAgent = (EgressAgent)obj;

                if (toIgnore.test(otherAgent)) {
                    return;
                }
                
                OccProfile.OccShape otherShape = otherAgent.getProfile()
                    .getProperty(OccProfile.PROP_SHAPE);
                // The other agent's angle comes from its distributed initial-orientation property
                // with a new Random for each candidate, not from its current angle.
                final double otherAngle =
                    ((UnitDouble)otherAgent.calcDistributedProfileVal(
                        OccProfile.PROP_INIT_ORIENT, new Random()))
                        .getValue(Geometry.ANGLE_UNIT);

                final boolean isect;
                
                if (otherShape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
                    if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
                        // Both shapes are cylinders, so the test is a sphere-sphere check with a
                        // 1e-06 tolerance.
                        isect = Inter3D.sphereSphereIsect(
                            loc, radius,
                            otherAgent.getLocation(),
                            getRadius(otherAgent),
                            1e-06);
                    } else {
                        assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
                        isect = Intersect.circlePoly(otherAgent.getLocation(),
                            getRadius(otherAgent), points);
                    }
                } else {
                    assert otherShape.type.equals(VehicleShape.ShapeType.POLYGON);
                    // checkAttachedPositions applies to the other agent's polygon as well as to
                    // the query shape.
                    Point3d[] otherPoints = checkAttachedPositions
                        ? otherShape.vehicleShape.getOuterPoints(
                            otherAgent.getLocation(), otherAngle)
                        : otherShape.vehicleShape.getBodyPoints(
                            otherAgent.getLocation(), otherAngle);
                    
                    if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
                        isect = Intersect.circlePoly(loc, radius, otherPoints);
                    } else {
                        isect = Inter3D.testCoplanarCPolyCPoly(points,
                            otherPoints, 1e-06);
                    }
                }
                
                // Update the results
                if (isect) {
                    overlapping.add(otherAgent);
                }
            }
        }, GeomLocator.INCLUDE_INVISIBLE);
        
        // When nothing overlaps, the shared immutable empty list is returned instead of the set.
        return overlapping.isEmpty() ? Collections.emptyList() : overlapping;
    }
}
