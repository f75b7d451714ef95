package merlin.geom;

import java.util.ArrayList;
import java.util.Set;

import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.LinkedIdentityHashSet;

/**
 * A wrapper around GeomLocator, that also maintains a list of 'dirty' geometry
 * objects. Its add and update methods are instant - the dirty objects will be
 * updated at the next call to {@link #getLocator()} or {@link #updateDirty()}.
 * <p>
 * The purpose of this class is to defer updating the location of an object
 * until some operation actually requires knowing where it is, instead of every
 * time it moves.
 */
public class GeomLocation {
    /** Locator to use. */
    private final GeomLocator d_locator;

    /** Geometry objects with pending updates. */
    private Set<IDisplayableGeomSrc> d_dirtyGeom;

    /**
     * The dirty set starts empty, so the first getLocator call does no updating.
     */
    public GeomLocation(MerlinData data) {
        d_locator = new GeomLocator(data);
        clearDirty();
    }

    /** Resets the d_dirtyGeom collection to a new empty set. */
    private void clearDirty() {
        d_dirtyGeom = new LinkedIdentityHashSet<>();
    }
    
    /** Get the bounding box of all finite elements in this tree. */
    public AABox getBounds() {
        return getLocator().getBounds();
    }

    /**
     * Instant
     * @param geom Geometry to add.
     */
    public void add(IDisplayableGeomSrc geom) {
        d_dirtyGeom.add(geom);
    }

    /**
     * Removes the geometry from the search locator, if present. Properly
     * responds to any deferred add() and update() requests for the input
     * geometry.
     * @param geom Geometry to remove. May specify a non-existent node.
     */
    public void remove(IDisplayableGeomSrc geom) {
        // Removal takes effect at once and also cancels any pending add or update for this
        // geometry.
        d_locator.remove(geom);
        d_dirtyGeom.remove(geom);
    }

    /**
     * Tells the locator that a geometry object's location has changed. Must be
     * called every time a geometry object's location changes, before a find is
     * performed. Instant.
     * @param geom Geometry object that moved.
     */
    public void update(IDisplayableGeomSrc geom) {
        d_dirtyGeom.add(geom);
    }

    /**
     * Returns a reference to the underlying locator with all updates performed.
     * Linear in the number of dirty geometry objects.
     * @return Reference to the underlying locator, that you should perform your
     * work on.
     */
    public GeomLocator getLocator() {
        updateDirty();
        return d_locator;
    }

    /**
     * Updates all dirty geometry objects in the locator. The 'dirty'
     * collection will be empty after this method returns.
     */
    public void updateDirty() {
        if (d_dirtyGeom.isEmpty()) {
            return;
        }

        // The set is copied and then reset before the updates run, so geometry marked dirty during
        // an update goes into the new set.
        ArrayList<IDisplayableGeomSrc> dirty = new ArrayList<>(d_dirtyGeom);
        clearDirty();
        int count = dirty.size();
        
        for (int i = 0; i < count; i++) {
            d_locator.update(dirty.get(i));
        }
    }
}
