package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/** Per-agent data used by inverse steering. */
public class OccInfo {
	public final OccAgent oa;
	/** Shape in which to model agents. */
	public final IAgentBodyShape shapeAgents;
	/** Shape in which to model geometry. */
	public final IAgentBodyShape shapeGeom;
	/** Default shape in which to model geometry. */
	public final IAgentBodyShape shapeGeomDefault;
	public final double priority;
	public final double squeezeFactor;
	public final Predicate<OccAgent> collisionFilter;
	public final Predicate<OccAgent> raisedPriorityFilter;
	/** Cached data for the agent that might need to be accessed immutably. */
	public final CachedData cache;
	/** Indicates whether the geometry entered is size-tight. */
	public final boolean tightGeometry;

	/**
	 * All fields are final; cache holds speeds captured once so every behavior sees the same
	 * values during one update.
	 */
	public OccInfo(OccAgent oa, IAgentBodyShape shapeAgents, double squeezeFactor,
			IAgentBodyShape shapeGeometry, IAgentBodyShape shapeGeometryDefault, double priority,
			Predicate<OccAgent> collisionFilter, Predicate<OccAgent> raisedPriorityFilter, 
			CachedData cd, boolean tightGeometry) {
		this.oa = oa;
		this.priority = priority;
		this.collisionFilter = collisionFilter;
		this.squeezeFactor = squeezeFactor;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.cache = cd;
		this.shapeAgents = shapeAgents;
		this.shapeGeom = shapeGeometry;
		this.shapeGeomDefault = shapeGeometryDefault;
		this.tightGeometry = tightGeometry;
	}

	@Override
	public String toString() {
		return oa.toString();
	}

	/** A class to store data of an object which does not change while it is being handled. */
	public static class CachedData {
		/** The maximum speed of the agent. */
		public final double maxVel;
		/** The current speed of the agent. */
		public final double currVel;

		public CachedData(double maxVel, double currVel) {
			this.maxVel = maxVel;
			this.currVel = currVel;
		}

		public CachedData(KB kb, OccAgent oa) {
			// maxVel depends on the facing direction, so it is evaluated for where the agent faces
			// now, not where it is heading.
			this(OccAgent.getMaxVel(kb, oa.getOcc(), oa.getDirFacing()), oa.getVel().length());
		}
	}
}
