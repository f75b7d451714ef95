/*
 * Follows occupant agents across update rounds and gives integer ids to the distinct shapes and
 * vehicles they use. The four ITrackerShape kinds define value equality, so equal shapes share one
 * id in d_shapes. Those ids are handed out in first-seen order as 0, 1, 2 and so on. Vehicle ids
 * come from the KB's occupant id generator and are dropped in endUpdate when their agents are
 * removed. The change test in beginUpdate compares each agent against the sim time of the previous
 * endUpdate, so an endUpdate must close each round.
 */
package inferno.sim;

import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.vecmath.Point3d;

import melvotra.geometry.GeomConstants;
import melvotra.util.Pair;

public class OccTracker extends ObjectTracker<OccAgent> {
	static final long serialVersionUID = 1L;
	
	public static interface ITrackerShape {}
	
	
	public static interface IPolyShape extends ITrackerShape {
		double getHeight();
		Point3d[] getPoints();
	}
	
	
	/**
	 * Equal when the heights match and the point arrays are equal element by element;
	 * Arrays.equals compares each Point3d by its coordinates.
	 */
	public static class PolyShape implements IPolyShape, Serializable {
		static final long serialVersionUID = 1L;
		
		public final double height;
		public final Point3d[] points;
		
		public PolyShape(double height, Point3d[] points) {
			this.height = height;
			this.points = points;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof PolyShape)) return false;
			PolyShape pshape = (PolyShape)obj;
			return pshape.height == height && Arrays.equals(pshape.points, points);
		}
		
		@Override
		public int hashCode() {
			return 0x007F9A83 ^ Objects.hash(height, Arrays.hashCode(points));
		}

		@Override
		public double getHeight() { return height; }

		@Override
		public Point3d[] getPoints() { return points; }
	}
	
	
	/**
	 * Equality and hash use the identity of the VehicleBody. Two separate bodies with the same
	 * geometry therefore get different shape ids.
	 */
	public static class VehicleBodyShape implements IPolyShape, Serializable {
		static final long serialVersionUID = 1L;
		
		public final VehicleBody body;
		
		public VehicleBodyShape(PolygonShape shape) {
			body = shape.vehicleBody;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof VehicleBodyShape)) return false;
			VehicleBodyShape pshape = (VehicleBodyShape)obj;
			return pshape.body == body;
		}
		
		@Override
		public int hashCode() {
			return 0x007F9A83 ^ System.identityHashCode(body);
		}
		
		@Override
		public double getHeight() { return body.height; }

		@Override
		public Point3d[] getPoints() { return body.innerPoints; }
	}
	
	
	public static class CylShape implements ITrackerShape, Serializable {
		static final long serialVersionUID = 1L;
		
		public final double radius;
		public final double height;
		
		public CylShape(CylinderShape cshape) {
			this.radius = cshape.getOccRadius();
			this.height = cshape.getHeight();
		}
		
		public CylShape(double radius, double height) {
			this.radius = radius;
			this.height = height;
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(radius, height);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof CylShape)) return false;
			CylShape c = (CylShape)obj;
			return c.radius == radius && c.height == height;
		}
	}
	
	
	/**
	 * Equality needs model, offset and isHuman to match; offset and model are compared with
	 * equals.
	 */
	public static class RealisticShape implements ITrackerShape, Serializable {
		static final long serialVersionUID = 1L;
		
		public final String model;
		public final Point3d offset;
		public final boolean isHuman;
		
		public RealisticShape(String model, Point3d offset, boolean isHuman) {
			this.model = model;
			this.offset = offset;
			this.isHuman = isHuman;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof RealisticShape)) return false;
			RealisticShape pshape = (RealisticShape)obj;
			return pshape.isHuman == isHuman && pshape.offset.equals(offset) && pshape.model.equals(model);
		}
		
		@Override
		public int hashCode() {
			return 0x0009A883 ^ Objects.hash(model, offset, isHuman);
		}
	}
	
	
	private final KB d_kb;
	/**
	 * The LinkedHashMap keeps shapes in insertion order, which is also ascending id order.
	 */
	private final Map<ITrackerShape, Integer> d_shapes = new LinkedHashMap<>();
	/**
	 * Both maps are keyed by agent reference, because IdentityHashMap uses == rather than equals.
	 */
	private final Map<OccAgent, PolygonShape> d_agentVehicleShapes = new IdentityHashMap<>();
	private final Map<OccAgent, Integer> d_vehicleIds = new IdentityHashMap<>();
	/**
	 * Stays NaN until the first endUpdate; while it is NaN, the change test in beginUpdate reports
	 * no agent as changed.
	 */
	private double d_tLastUpdate = Double.NaN;
	
	public OccTracker(KB kb) {
		this.d_kb = kb;
	}
	
	public int generateOccId() {
		return d_kb.generateOccId();
	}
	
	public static VehicleBody getVehicleBody(OccAgent agent) {
		PolygonShape vshape = getVehicleShape(agent);
		return vshape != null ? vshape.vehicleBody : null;
	}
	
	public static PolygonShape getVehicleShape(OccAgent agent) {
		return agent.hasVehicle() ? agent.getVehicle().getShape() : null;
	}
	
	public Integer getVehicleId(OccAgent agent) {
		return d_vehicleIds.get(agent);
	}
	
	public Integer removeVehicleId(OccAgent agent) {
		return d_vehicleIds.remove(agent);
	}
	
	/**
	 * Returns -1 for a shape that getShapes has not yet registered.
	 */
	public int getShapeId(ITrackerShape shape) {
		return d_shapes.getOrDefault(shape, -1);
	}
		
	/**
	 * Replaces any id the agent already had; the old id is not returned.
	 */
	public int createVehicleId(OccAgent agent) {
		int id = generateOccId();
		d_vehicleIds.put(agent, id);
		return id;
	}
	
	public PolygonShape getRecordedVehicleShape(OccAgent agent) {
		return d_agentVehicleShapes.get(agent);
	}
	
	/**
	 * Stores the agent's current vehicle shape, or clears the entry when the agent has no vehicle.
	 */
	public PolygonShape recordVehicleShape(OccAgent agent) {
		final PolygonShape shape = getVehicleShape(agent);
		if (shape != null)
			d_agentVehicleShapes.put(agent, shape);
		else
			d_agentVehicleShapes.remove(agent);
		return shape;
	}
	
	/**
	 * Registers every shape the agents use and returns one of two things. With newOnly, it returns
	 * a list of only the shapes first registered during this call, in id order. Otherwise it
	 * returns a set of all shapes the agents use, with duplicates removed. Example: two agents
	 * with equal cylinders register one CylShape with id 0, so the second agent adds nothing new.
	 */
	public Collection<ITrackerShape> getShapes(Collection<? extends OccAgent> agents, boolean newOnly) throws IOException {				
		Collection<ITrackerShape> newShapes = newOnly ? new ArrayList<>() : new LinkedHashSet<>();		
		for (OccAgent agent : agents) {
			BiConsumer<Boolean, Boolean> addShape = (vehicle, realistic) -> {
				Pair<ITrackerShape, Boolean> tshape = getTrackerShape(agent, vehicle, realistic);
				if (tshape.v1 == null) return;
				d_shapes.computeIfAbsent(tshape.v1, s ->  { 
					//this function is only called for the first occurence of a shape
					Integer id2 = d_shapes.size();					
					if (newOnly)
						newShapes.add(s);		//only add new shapes to output list
					return id2;
				});
				if (!newOnly)
					newShapes.add(tshape.v1);	//add all shapes to output list 
			};
			// Tries all four vehicle/realistic combinations. Non-realistic results ignore the
			// vehicle flag, so two of these calls give equal shapes, and computeIfAbsent
			// deduplicates them.
			addShape.accept(false, false);
			addShape.accept(false, true);
			addShape.accept(true, false);
			addShape.accept(true, true);
		}
		return newShapes;
	}
	
	/**
	 * Returns a shape, or null, paired with a flag. The flag is true for the human-avatar and
	 * cylinder results and false for the polygon-based ones; in the null cases it is false or
	 * !vehicle. For a realistic non-vehicle request with an avatar, the offset comes from the
	 * vehicle body when the body is a polygon, otherwise from the origin.
	 */
	public static Pair<ITrackerShape, Boolean> getTrackerShape(OccAgent agent, boolean vehicle, boolean realistic) {
		IAgentBodyShape shape = agent.getOcc().bodyShape;		
		if (realistic) {
			if (!vehicle && agent.getOcc().avatar != null)
				return new Pair<>(new RealisticShape(agent.getOcc().avatar, 
						shape instanceof PolygonShape ? ((PolygonShape)shape).vehicleBody.occAvatarOffset : GeomConstants.PNT3D_ORIGIN, true), true);
			else if (shape instanceof PolygonShape) {
				PolygonShape pshape = (PolygonShape)shape;
				if (pshape.vehicleBody.avatar != null && !pshape.vehicleBody.avatar.isEmpty())
					//this is a vehicle shape
					return new Pair<>(new RealisticShape(pshape.vehicleBody.avatar, pshape.vehicleBody.origin, false), false);
				else
					return new Pair<>(null, false);
			}
			else
				return new Pair<>(null, !vehicle);
		}
		else if (shape instanceof CylinderShape)	
			return new Pair<>(new CylShape((CylinderShape)shape), true);
		else if (shape instanceof PolygonShape)
			return new Pair<>(new VehicleBodyShape((PolygonShape)shape), false);
		else {
			// A body shape that is neither a cylinder nor a polygon trips this when assertions are
			// on. When they are off, the result is a null shape.
			assert false;
			return new Pair<>(null, !vehicle);
		}
	}
	
	@Deprecated
	@Override
	public void beginUpdate(Collection<? extends OccAgent> currentActiveObjs, Collection<OccAgent> added, Collection<OccAgent> removed) {
		super.beginUpdate(currentActiveObjs, added, removed);
	}
	

	/**
	 * Passes two tests to the inherited update. The first is true for agents that are done and
	 * flagged removeWhenFinished. The second is true for agents modified since the last endUpdate
	 * time.
	 */
	public void beginUpdate(Collection<? extends OccAgent> currentActiveAgents, Collection<OccAgent> added, Collection<OccAgent> removed, Collection<OccAgent> changed) {
		beginUpdate(currentActiveAgents, added, removed, changed,
				agent -> agent.isDone() && agent.getOcc().removeWhenFinished,
				agent -> Double.isNaN(d_tLastUpdate) ? false : agent.isModifiedSince(d_tLastUpdate, true));
	}
	
	@Override
	public void endUpdate(Collection<? extends OccAgent> removedObjs) {
		super.endUpdate(removedObjs);
		// Drops the vehicle ids of agents removed this round.
		d_vehicleIds.keySet().removeAll(removedObjs);
		// Records the sim time that the next round's change test compares against.
		d_tLastUpdate = d_kb.getCurrentSimTime();
	}
	
	
	public Set<OccAgent> getOccs() {
		return getObjs();
	}
	
	
}
