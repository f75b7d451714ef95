package merlin.data.egress;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.LinkedIdentityHashSet;

/**
 * This class coordinates the connections between the EgressObj objects. Objects
 * are added, changed and removed lazily. Once manipulations are complete,
 * {@link #update()} is called. It figures out what all was changed and builds
 * the topological connections of the affected objects.
 * <p>
 * This class avoids some need for referencing and traversing topological connections when
 * performing manipulations. However, the coupling between MerlinData and these EgressObj's
 * does exist. Hence, this class should not persist the objects past their lifetimes
 * or cause memory leaks. In order to be validated with {@link #update()}, the EgressObj's
 * must be referenced either through the caller code or through the MerlinData
 * object store.
 * 
 */
public class EgressTopology {

    /** This is a reference to the data object for which the topo is held. */
    private final MerlinData d_domain;

    /** This is the set of objects to be added/removed/changed. */
    private Set<IEgressObj> d_adds, d_changes, d_removes;

    /** This is the lock used to prevent recursion. */
    private boolean d_updateLock = false;

    /**
     * This is simple constructor which sets up the data domain for this
     * {@link EgressTopology} instance.
     * 
     * @param domain
     *            This is the {@link MerlinData} used for this topology
     *            construction.
     */
    public EgressTopology(MerlinData domain) {
        d_domain = domain;
        reset();
    }

    /**
     * This methods adds an entity to the topology map.
     * 
     * @param obj
     *            This is the object to add.
     */
    public synchronized void add(IEgressObj obj) {
        // Re-adding an object removed since the last update cancels the pending removal and is
        // treated as a change, so its old edges are rebuilt rather than dropped.
        if (!d_removes.remove(obj)) {
            d_adds.add(obj);
        } else {
            changed(obj);
        }
    }

    /**
     * This method removes an entity from the toplogy map.
     * 
     * @param obj
     *            This is the object to remove.
     */
    public synchronized void remove(IEgressObj obj) {
        // Removing an object added since the last update just cancels the add; the topology never
        // saw it, so nothing is queued for removal.
        if (!d_adds.remove(obj)) {
            // A removal supersedes any pending change, so the object is kept in exactly one of the
            // pending sets.
            d_changes.remove(obj);
            d_removes.add(obj);
        }
    }

    /**
     * This method marks an entity as changed.
     * 
     * @param obj
     *            This is the object to mark as changed.
     */
    public synchronized void changed(IEgressObj obj) {
        // Adds and removals already cause a full rebuild or detach, so a change on top of them is
        // not recorded.
        if (!d_adds.contains(obj) && !d_removes.contains(obj)) {
            d_changes.add(obj);
        }
    }

    /** This method marks the object dirty so that it gets a fresh update. */
    private void markDirty(IEgressObj obj) {
        // Both directions are cut so neither side keeps a stale reference; the connection
        // collection of obj is iterated while disconnectFrom runs on it.
        for (IEgressObj conn : obj.getConnections()) {
            conn.disconnectFrom(obj);
            obj.disconnectFrom(conn);
        }
    }

    /** Tests if the given class extends one of the parent classes. */
    private static boolean isDescendent(Class<?> type, Class<?>[] types) {
        for (Class<?> parent : types) {
            // Matches the type itself or any subclass or implementer of a listed parent.
            if (parent.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    /** Checks if there are any potential updates to the topology. */
    public boolean isDirty() {
        return !d_adds.isEmpty() || !d_changes.isEmpty() || !d_removes.isEmpty();
    }

    /** This method iterates through entities updates the topology. */
    public synchronized void update() {
        // The lock stops recursion when pausing or resuming domain updates triggers another update
        // on this thread.
        if (d_updateLock || !isDirty()) {
            return;
        }
        d_updateLock = true;
        d_domain.pauseUpdates();

        try {
            // Copies are taken so callbacks that call add, remove or changed during the rebuild do
            // not alter the sets being iterated.
            final List<IEgressObj> added = new ArrayList<>(d_adds);
            final List<IEgressObj> changed = new ArrayList<>(d_changes);
            final List<IEgressObj> removed = new ArrayList<>(d_removes);

            // remove existing edges.
            for (IEgressObj add : added) {
                markDirty(add);
            }

            for (IEgressObj a_changed : changed) {
                markDirty(a_changed);
            }

            // Detach the removed objects from their remaining neighbours.
            for (IEgressObj a_removed : removed) {
                // Only the neighbours are told; the removed object keeps its own list, which is
                // not rebuilt.
                for (IEgressObj conn : a_removed.getConnections()) {
                    conn.disconnectFrom(a_removed);
                }
            }

            // add new potential edges.
            final Set<IEgressObj> dirtyObjs = new LinkedIdentityHashSet();
            // Identity set means an object both added and changed is processed once, in insertion
            // order.
            dirtyObjs.addAll(added);
            dirtyObjs.addAll(changed);

            if (!dirtyObjs.isEmpty()) {
                // Recalc searches before looking for intersections.
                d_domain.updateSearches();

                // Candidate pairs are collected first, then each touched object recomputes its own
                // topology.
                Set<PotentialConn> potConns = findPotentialConns(dirtyObjs);
                makeConnections(potConns);
            }

            // Pending sets are cleared only after a successful rebuild; if an exception escapes,
            // the queued work is kept for the next update.
            reset();
        } finally {
            // Runs even on failure so the domain is never left paused and the lock never stuck on.
            d_domain.resumeUpdates();
            d_updateLock = false;
        }
    }

    /**
     * This method is invoked to reset the add/changes/removes data structures.
     */
    private void reset() {
        d_adds = new LinkedIdentityHashSet();
        d_changes = new LinkedIdentityHashSet();
        d_removes = new LinkedIdentityHashSet();
    }

    /**
     * Find the potential connections for the given objects.
     * 
     * @param dirtyObjs
     *            This is the list of objects to find the connections.
     * @return This returns the set of potential connections.
     */
    private Set<PotentialConn> findPotentialConns(Set<IEgressObj> dirtyObjs) {
        Set<PotentialConn> potConns = new LinkedHashSet<PotentialConn>();

        for (IEgressObj dirtyObj : dirtyObjs) {
            findPotentialConns(dirtyObj, potConns);
        }

        return potConns;
    }

    /**
     * Finds the potential connnections for the given object. The calculated
     * potential connections are stored in the given set.
     * 
     * @param obj
     *            This is the object to find potential connections.
     * @param potConns
     *            This stores the potential connections.
     */
    private void findPotentialConns(final IEgressObj obj, final Set<PotentialConn> potConns) {
        AABox searchBox = obj.getBounds();
        final Class<? extends IEgressObj>[] topoTypes = obj.getTopoTypes();
        // Boxes within 1e-06 of each other count as touching, so objects that share a face exactly
        // are still found.
        final ITest<AABox> test = new AABoxTest(searchBox, 1e-06);
        final IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc src, Containment ctmt) {
                // A candidate must be another object of one of the accepted topology types and
                // still have room for a connection to this object's class.
                if ((src != obj) && isDescendent(src.getClass(), topoTypes) && ((IEgressObj) src).hasOpenSpots(obj.getClass())) {
                    potConns.add(new PotentialConn(obj, (IEgressObj) src));
                }
            }
        };

        d_domain.geomLocation.getLocator().find(test, result, 3);

        // Agents are only searched when the object connects to an egress agent type.
        if (isDescendent(EgressAgent.class, topoTypes)) {
        	d_domain.agentOverlapDetector.getLocator().find(test, result, 3);
        }
    }

    /**
     * Processes a collection of added/changed objects and connects them.
     * 
     * @param potConns
     *            This is the list of potential connections.
     */
    private void makeConnections(Set<PotentialConn> potConns) {
        // Sized for up to two distinct objects per pair.
        final Set<IEgressObj> updateObjs = new LinkedIdentityHashSet(potConns.size() * 2);

        for (PotentialConn potConn : potConns) {
            updateObjs.add(potConn.obj1);
            updateObjs.add(potConn.obj2);
        }

        for (final IEgressObj obj : updateObjs) {
        	// Link back the neighbours found by a successful topology update.
        	if (obj.updateTopo()) {
	        	for (IEgressObj conn : obj.getConnections()) {
	                // Connection lists may hold null entries, which are skipped.
	                if (conn != null) {
	                	conn.connectTo(obj);
	                }
	            }
        	}
        }
    }

    /** This is storage for a potential topological connection. */
    private static final class PotentialConn {
        public final IEgressObj obj1;
        public final IEgressObj obj2;

        public PotentialConn(IEgressObj o1, IEgressObj o2) {
            obj1 = o1;
            obj2 = o2;
        }

        @Override
        public int hashCode() {
            // Summing the hashes makes (a, b) and (b, a) hash alike, matching the
            // order-independent equals below.
            return obj1.hashCode() + obj2.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PotentialConn)) {
                return false;
            }

            PotentialConn other = (PotentialConn) obj;
            // Pairs are unordered and compared by identity, so a pair found from both ends is
            // stored once.
            return ((obj1 == other.obj1) && (obj2 == other.obj2)) || ((obj1 == other.obj2) && (obj2 == other.obj1));
        }
    }
}
