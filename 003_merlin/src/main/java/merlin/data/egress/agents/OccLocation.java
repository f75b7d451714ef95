/*
 * Records where an occupant stands: its point, room, placement flags and the other agents it
 * overlaps. The point, room and flags are fixed at construction. The overlap set changes through
 * add and remove and is left out of default serialization; it travels through writeTopology and
 * readTopology instead, which must be called in matching order.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * An occupant location. This stores a room where an occupant <em>currently</em>
 * is as well as what type of problems exist(ed) with its placement (due to
 * simulator constraints -- e.g. placed inside of walls).
 */
public class OccLocation implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public final IEgressOccupiable room;
	/**
	 * whether the occupant overlaps walls.
	 */
	public final boolean overlapsWalls;
	/**
	 * whether the occupant has failed some filter
	 */
	public final boolean failsFilter;
	public final Point3d point;
	/**
	 * Holds the shared immutable empty set while no agents overlap. Otherwise it is a
	 * LinkedIdentityHashSet, which compares agents by reference.
	 */
	private transient Set<EgressAgent> d_overlappingOccs;

	public OccLocation(Point3d point) {
		this(null, Collections.<EgressAgent>emptyList(), false, false, point);
	}

	public OccLocation(IEgressOccupiable room, Collection<EgressAgent> overlappingOccs, boolean overlapsWalls,
	                   boolean failsFilter, Point3d point) {
		this.room = room;
		this.point = point;
		this.overlapsWalls = overlapsWalls;
		this.failsFilter = failsFilter;
		d_overlappingOccs = overlappingOccs.isEmpty() ? Collections.<EgressAgent>emptySet() :
												new LinkedIdentityHashSet<EgressAgent>(overlappingOccs);
	}
	public Object clone() {
		try {
		  OccLocation clone = (OccLocation)super.clone();
		  // super.clone shares the set, so it is copied to let the clone's overlaps change on
		  // their own; room and point stay shared.
		  clone.d_overlappingOccs = new LinkedIdentityHashSet<EgressAgent>(d_overlappingOccs);
		  return clone;
		} catch (CloneNotSupportedException e) { assert(false); return null; }
	}

	public int hashCode() {
		return point.hashCode() + d_overlappingOccs.hashCode() +
           theUtil.hashCode(overlapsWalls) +
           theUtil.hashCode(failsFilter) + Objects.hashCode(room);
	}

	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof OccLocation)) return false;
		OccLocation loc = (OccLocation) obj;
		return theUtil.equal(loc.room, room) &&
               loc.point.equals(point) &&
	           loc.overlapsWalls == overlapsWalls &&
	           loc.failsFilter == failsFilter &&
		       loc.d_overlappingOccs.equals(d_overlappingOccs);
	}

	/**
	 * Ensures a deserialized location never holds a null set, even when readTopology is skipped
	 * for older streams.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// the transient set is not part of the default serialized form
		if (d_overlappingOccs == null) d_overlappingOccs = Collections.<EgressAgent>emptySet();
	}

	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_overlappingOccs);
	}

	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Streams that MerlinOIS.isPrior reports as older than MerlinIO.Version.VER_0121 hold no
		// overlap set, so the empty set from readObject is kept.
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0121)) {
			return;
		}
		d_overlappingOccs = (Set<EgressAgent>)ois.readObject();
	}


	public boolean isOverlappingAgents() { return !d_overlappingOccs.isEmpty(); }
	/**
	 * Returns the live set, which is the immutable empty set when no agents overlap, so changes
	 * should go through add and remove.
	 */
	public Set<EgressAgent> getOverlappingAgents() { return d_overlappingOccs; }
	public boolean add(EgressAgent agent) {
		// The empty set cannot be added to, so a mutable identity set replaces it on the first
		// add.
		if (d_overlappingOccs.isEmpty()) {
			d_overlappingOccs = new LinkedIdentityHashSet<EgressAgent>();
		}
		return d_overlappingOccs.add(agent);
	}
	public boolean remove(EgressAgent agent) {
		// Once the last agent is removed, the shared empty set is restored, as the constructors
		// and readObject use it.
		if (d_overlappingOccs.remove(agent)) {
			if (d_overlappingOccs.isEmpty())
				d_overlappingOccs = Collections.<EgressAgent>emptySet();
			return true;
		}
		return false;
	}

	public String toString() {
		return point.toString();
	}
}
