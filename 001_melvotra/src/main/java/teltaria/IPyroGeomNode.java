package teltaria;

import java.util.List;
import java.util.Map;

/**
 * A non-linear composition of geometry objects, and additional attributes
 * specific to a connection between nodes of geometry.
 */
public interface IPyroGeomNode
{
    /** Specific attributes that may change per-use. */
    public static class Elem<T> {
        /**
         * Key under which node data of this kind is looked up; the type lets getElements return a
         * typed array without unchecked casts at the caller.
         */
        public final String key;
        public final Class<T> type;

        public Elem(String key, Class<T> type) {
            this.key = key;
            this.type = type;
        }
    }
    /**
     * Shared descriptors passed to getElements; callers compare against these instances, so new
     * Elem objects with the same key are separate descriptors.
     */
    public static Elem<PyroPoint2d>   UV        = new Elem<>("UV", PyroPoint2d.class);
    public static Elem<Boolean>       CCW       = new Elem<>("CCW", Boolean.class);
    public static Elem<Boolean>       CREASE    = new Elem<>("CREASE", Boolean.class);
    /**
     * Normals are the element that getElements can transform into world space when an xform is
     * supplied.
     */
    public static Elem<PyroPoint3d>   NORMAL    = new Elem<>("NORMAL", PyroPoint3d.class);

    /**
     * Returns the local transform that maps the geometry of this node from the
     * parent's coordinate space into this node's coordinate space.
     */
    double[] getTransform();

    /** Returns the geometry of this node, before applying any transformations. */
    IPyroGeom getGeom();

    /**
     * Retrieve data attached to this node (with normals transformed into world
     * space if requested). The resulting array may contain null elements if
     * the root-node didn't provide data for those entries.
     *
     * In the case of nodes with an INSOLID surface option, the returned elements
     * pertain to the polygons that actually exist in the composite mesh, with
     * degenerate edges from the original bounding-box filtered from the results.
     */
    <T> T[][] getElements(double[] xform,
        Elem<T> elem, List<IPyroPrimProps> props);

    /**
     * Retrieve data attached to this node (with normals transformed into world
     * space if requested). The resulting array may contain null elements if
     * the root-node didn't provide data for those entries.
     *
     * In the case of nodes with an INSOLID surface option, the returned elements
     * pertain to the polygons that actually exist in the composite mesh, with
     * degenerate edges from the original bounding-box filtered from the results.
     *
     * this version is for getting multiple sets of UVs.
     *
     * @return mapping of elems by ITL name.
     */
    Map<String, PyroPoint2d[][]> getUVElements(double[] xform,
        List<IPyroPrimProps> props);

    /**
     * Returns all child elements of this node.
     * For an empty node, returns an array of zero length.
     */
    IPyroGeomNode[] getChildren();
}
