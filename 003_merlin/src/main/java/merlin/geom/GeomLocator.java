package merlin.geom;

import java.util.Collection;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Records the locations of some objects in a three-dimensional space. An
 * R-Tree is used internally for efficient search of finite objects. Objects
 * with no bounds or infinite bounds are kept in a separate set and are
 * reported by every search.
 */
public class GeomLocator {
    /**
     * Include any objects that are marked invisible in the document, even if
     * they are enabled.
     */
    public static final int INCLUDE_INVISIBLE = 1;

    /**
     * Include any objects that are marked disabled in the document, even if
     * they are visible.
     */
    public static final int INCLUDE_DISABLED = 2;

    /** Merlin document, used to test visibility and enabled property. */
    private final MerlinData d_data;

    /** All finite geometry objects. */
    private final RTree<IDisplayableGeomSrc> d_finite;

    /** All infinite geometry objects. */
    private final Set<IDisplayableGeomSrc> d_infinite;

    public GeomLocator(MerlinData data) {
        d_data = data;
        // The RTree is created with arguments 2 and 16.
        d_finite = new RTree<>(2, 16);
        d_infinite = new LinkedIdentityHashSet<>();
    }

    /** Get the bounding box of all finite elements in this tree. */
    public AABox getBounds() {
        return d_finite.getBoundingBox();
    }

    /**
     * Pauses condensing of the underlying RTree.
     */
    public void pauseCondensing() {
        d_finite.pauseCondensing();
    }

    /**
     * Resumes condensing of the underlying RTree.
     */
    public void resumeCondensing() {
        d_finite.resumeCondensing();
    }

    /**
     * Adds a geometry object to the tree.
     * @param geom Geometry to add. Infinite objects are maintained separately.
     */
    public void add(IDisplayableGeomSrc geom) {
        AABox bounds = geom.getBounds();

        // Null or infinite bounds cannot be placed in the RTree, so those objects are held apart
        // and reported by every search.
        if (bounds != null && !bounds.isInfinite()) {
            d_finite.insert(bounds, geom);
        } else {
            d_infinite.add(geom);
        }
    }

    /**
     * Adds a collection of geometry objects.
     * @param searchGeom Geometry to add.
     */
    public void add(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        for (IDisplayableGeomSrc snapper: searchGeom) {
            add(snapper);
        }
    }

    /**
     * Removes a geometry object from the tree, if present. Condensing is
     * paused during the removal.
     * @param geom Geometry object to remove.
     * @return True if the object was removed, false if it was not present.
     */
    public boolean remove(IDisplayableGeomSrc geom) {
        // Condensing is paused for the removal; calls can nest, as in the collection overload.
        pauseCondensing();

        boolean result = true;

        // Infinite objects are tried first; the tree is searched only if the object was not in
        // that set.
        if (!d_infinite.remove(geom)) {
            result = d_finite.remove(geom);
        }

        resumeCondensing();
        return result;
    }

    /**
     * Removes a collection of geometry objects, with condensing paused.
     * @param searchGeom Geometry objects to remove.
     * @return True if all objects were removed.
     */
    public boolean remove(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        pauseCondensing();

        boolean result = true;

        for (IDisplayableGeomSrc snapper: searchGeom) {
            // The &= keeps going after a failure, so every object is still removed and the result
            // is false if any one was missing.
            result &= remove(snapper);
        }

        resumeCondensing();
        return result;
    }

    /**
     * Tells the tree that a geometry object's location may have changed, by
     * removing it and adding it again.
     * @param geom Geometry object that may have moved.
     */
    public void update(IDisplayableGeomSrc geom) {
        // Removal uses the old entry and the re-add reads the current bounds, so an object can
        // move between the finite and infinite stores.
        remove(geom);
        add(geom);
    }

    /**
     * Find all of the provided geometry that falls in or touches a predefined
     * area. Any objects marked invisible or disabled will not be included
     * unless allowed in the options. Infinite objects are always tested.
     * @param test Test to use to find finite elements.
     * @param result Result object.
     * @param options Options for locating elements, a combination of
     * INCLUDE_INVISIBLE and INCLUDE_DISABLED. By default, visibility and
     * enabled property is obeyed.
     */
    public void find(ITest<AABox> test,
            IResult<? super IDisplayableGeomSrc> result, int options) {
        find(test, result, d_finite, options);
        find(result, d_infinite, options);
    }

    /**
     * Finds finite geometry, filtering by visibility and enabled state as the
     * options require.
     * @param test Test to use to find elements.
     * @param result Result object.
     * @param finiteGeom Current set of finite geometry used for searching.
     * @param options Options for locating elements.
     */
    private void find(ITest<AABox> test,
            IResult<? super IDisplayableGeomSrc> result,
            RTree<IDisplayableGeomSrc> finiteGeom, int options) {
        IResult<? super IDisplayableGeomSrc> res = result;

        // The filtering wrapper is only built when at least one filter is active; with both flags
        // set, results go straight through.
        if ((options & INCLUDE_INVISIBLE) == 0 ||
            (options & INCLUDE_DISABLED) == 0) {
            res = new IResult<IDisplayableGeomSrc>() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                    if ((options & INCLUDE_INVISIBLE) == 0 &&
                            !isVisible(obj)) {
                        return;
                    }

                    if ((options & INCLUDE_DISABLED) == 0 &&
                            !isEnabled(obj)) {
                        return;
                    }

                    result.mark(obj, ctmt);
                }
            };
        }

        finiteGeom.find(test, res);
    }

    /**
     * Causes result to be notified for all infinite objects that pass the
     * visibility and enabled filters.
     * @param result Result object.
     * @param infiniteGeom Set of all infinite geometry.
     * @param options Options for locating elements.
     */
    private void find(IResult<? super IDisplayableGeomSrc> result,
            Set<IDisplayableGeomSrc> infiniteGeom, int options) {
        for (IDisplayableGeomSrc geom: infiniteGeom) {
            if (((options & INCLUDE_INVISIBLE) == 0 &&
                !isVisible(geom)) ||
                ((options & INCLUDE_DISABLED) == 0 &&
                !isEnabled(geom)))
            {
                continue;
            }

            // Infinite objects skip the box test and are always reported as intersecting.
            result.mark(geom, Containment.INTERSECTS);
        }
    }

    /**
     * Checks if a particular IDisplayableGeomSrc is visible in the document.
     * @param geom Geometry to check.
     * @return True if the document reports it visible.
     */
    private boolean isVisible(IDisplayableGeomSrc geom) {
        return d_data.isVisible(geom);
    }

    /**
     * Checks if a particular IDisplayableGeomSrc is marked as enabled in the
     * data structure.
     * @param obj Geometry to check.
     * @return True if it is marked enabled, if its enabled property is not a
     * Boolean, or if it is not an ICompElement.
     */
    protected boolean isEnabled(IDisplayableGeomSrc obj) {
        if (obj instanceof ICompElement) {
            final Object enabled =
                ((ICompElement)obj).getProperty(MerlinData.ENABLED);
            // A missing or non-Boolean enabled property counts as enabled.
            return enabled instanceof Boolean ? (boolean)(Boolean)enabled : true;
        }

        return true;
    }

    /**
     * Empties the finite geometry observed by this locator.
     */
    public void reset() {
        // Only the finite tree is cleared; infinite objects stay registered.
        d_finite.clear();
    }
}
