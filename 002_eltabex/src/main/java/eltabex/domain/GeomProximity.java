/*
 * Keeps a symmetric record of which holes lie near which obstructions. add and update queue
 * objects as dirty, and update and remove first unlink the object from all its neighbours. The
 * no-argument update() then searches the geometry locator around each dirty object's bounds and
 * links holes and obstructions both ways in d_proximityMap. Each changed link fires an appearance
 * event on any obstruction involved, and getNearObjs reflects only the last batch. Disabling
 * clears everything and makes add, remove and update do nothing.
 */
package eltabex.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.geom.IGeomSource;
import eltabex.util.LWIdentityHashSet;

import melvotra.geometry.AABox;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theTimer;

public class GeomProximity {
    private boolean d_enabled = true;

    private final PyroMod d_domain;

    //map of objects to the objects that are "close" to them;
    //both an object AND its neighbors are updated when a link changes
    private final Map<IGeomSource, LWIdentityHashSet<IGeomSource>> d_proximityMap;

    /**
     * Objects waiting for a proximity search at the next update(); each batch replaces it with a
     * new set rather than clearing it.
     */
    private Set<IGeomSource> d_dirty;

    public GeomProximity(PyroMod domain) {
        d_domain = domain;
        d_proximityMap = new IdentityHashMap<>();
        d_dirty = newDirtySet();
    }

    private static Set<IGeomSource> newDirtySet() {
        return new LinkedIdentityHashSet<>();
    }
    
    /*
     *  disabling drops all proximity data and pending work
     */
    public void setEnabled(boolean enabled) {
        // Returning early on a repeated call keeps a redundant disable from clearing the data
        // again.
        if (enabled==d_enabled) { return; }
        
        d_enabled = enabled;
        if (!d_enabled) {
            d_proximityMap.clear();
            d_dirty = newDirtySet();
        }
    }

    public void add(IGeomSource geom) {
        if( !d_enabled ) { return; }
        
        d_dirty.add(geom);
    }

    public void remove(IGeomSource geom) {
        if( !d_enabled ) { return; }
        
        // Dropping the pending entry as well keeps a removed object from being searched and
        // relinked by the next batch.
        disconnect(geom);
        d_dirty.remove(geom);
    }

    public void update(IGeomSource geom) {
        if( !d_enabled ) { return; }
        
        // Stale links go at once, so getNearObjs shows no neighbours for geom until update() links
        // it again.
        disconnect(geom);
        d_dirty.add(geom);
    }

    /**
     * Does nothing if geom has no links. Otherwise it removes geom from each neighbour's set and
     * drops any neighbour whose set becomes empty, so an object is a map key only while it has a
     * link. It then removes geom's own entry and fires events on every former neighbour and on
     * geom.
     */
    private void disconnect(IGeomSource geom) {
        LWIdentityHashSet<IGeomSource> coll1 = d_proximityMap.get(geom);
        if (coll1==null) { return; }
        
        for(IGeomSource nearObj : coll1) {
            LWIdentityHashSet coll2 = d_proximityMap.get(nearObj);
            assert coll2 != null;
            
            coll2.remove(geom);
            if (coll2.isEmpty()) {
                // clean up, so no empty sets are kept in the map
                d_proximityMap.remove(nearObj);
            }
            
            fireUpdate(nearObj);
        }

        d_proximityMap.remove(geom);
        fireUpdate(geom);
    }
    
    private void fireUpdate(IGeomSource geom) {
        if( geom instanceof IObstruction ) {
            ((IObstruction) geom).changedEvt(PyroMod.EVT_APPEARANCE);
        }
    }

    public void update() {
        if (d_dirty.isEmpty()) {
            return;
        }
        
        // The locator is brought up to date before findNearObjs queries it.
        d_domain.getGeomLocator().updateDirty();
        
        theTimer timer = new theTimer();
        
        d_domain.pauseUpdates();
        
        for(IGeomSource geom : d_dirty) {
            // Sources that are not FDSObjects are never searched, so they gain no links.
            if( !(geom instanceof FDSObject) ) {
                continue;
            }
            
            FDSObject obj = (FDSObject) geom;
            Collection<? extends IGeomSource> nearObjs = null;
            
            // IHole is tested first, so an object that is both a hole and an obstruction searches
            // only for obstructions.
            if( obj instanceof IHole ) {
                nearObjs = findHoleTargets( obj );
            }
            else if( obj instanceof IObstruction ) {
                nearObjs = findNearHoles( obj );
            }

            // Links are added in both directions. If hole H and obstruction O are both dirty, H's
            // search adds O→H and H→O, then O's search adds the same pair again, and the identity
            // sets keep one copy of each.
            if( nearObjs != null && !nearObjs.isEmpty() ) {
                LWIdentityHashSet coll = getNearObjsForAdd(obj);
                coll.addAll(nearObjs);
                
                for(IGeomSource nearObj : nearObjs) {
                    getNearObjsForAdd(nearObj).add(obj);
                    fireUpdate( nearObj );
                }

                fireUpdate(obj);
            }
        }

        d_dirty = newDirtySet();
        if (System.getProperty("dev") != null) {
            System.out.println("updated geom prox "+timer.curr());
        }
        d_domain.resumeUpdates();
    }

    private static final Predicate<FDSObject> s_holeTargetFilter = 
    new Predicate<FDSObject>() {
        @Override
        public boolean test(FDSObject o) {
            return o instanceof IObstruction;
        }
    };

    private Collection<? extends IGeomSource> findHoleTargets(IGeomSource obj) {
        return findNearObjs(obj, s_holeTargetFilter);
    }

    private static final Predicate<FDSObject> s_holeFilter = 
    new Predicate<FDSObject>() {
        @Override
        public boolean test(FDSObject o) {
            return o instanceof IHole;
        }
    };

    private Collection<? extends IGeomSource> findNearHoles(IGeomSource obj) {
        return findNearObjs(obj, s_holeFilter);
    }

    private Collection<FDSObject> findNearObjs(IGeomSource obj, Predicate<FDSObject> filter) {
        AABox bounds = GeomUtil.getBounds(obj);

        GeomLocator.Collector<FDSObject> collector = new GeomLocator.Collector<>(FDSObject.class, filter);
        d_domain.getGeomLocator().findf(bounds.toAABoxf(), collector, true);
        return collector.coll;
    }

    /**
     * Creates the set on first use; disconnect removes it again once it becomes empty.
     */
    private LWIdentityHashSet getNearObjsForAdd(IGeomSource obj) {
        LWIdentityHashSet coll = d_proximityMap.get(obj);
        if (coll==null) {
            coll = new LWIdentityHashSet<>();
            d_proximityMap.put(obj, coll);
        }
        return coll;
    }
    
    /**
     * Returns the map's own set rather than a copy, or an empty list when obj has no links.
     */
    public Collection<? extends IGeomSource> getNearObjs(IGeomSource obj) {
        LWIdentityHashSet coll = d_proximityMap.get(obj);
        if (coll==null) {
            return Collections.emptyList();
        }

        return coll;
    }
}
