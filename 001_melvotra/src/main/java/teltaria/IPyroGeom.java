package teltaria;

import java.util.Collection;

/**
 * Representation of the actual data structures that contain the geometry
 * data. Geometry is stored in this way to avoid copying line and face data
 * around too much.
 */
public interface IPyroGeom
{
    // Geometry types.
    int TYPE_UNKNOWN  = 0;
    /**
     * Type codes run contiguously from zero, so NUM_TYPES can size arrays indexed by type, as
     * PyroLoadOptions does for its default supported-type list.
     */
    int TYPE_COMPOSITE= 1;
    int TYPE_TRANSFORMED= 2;
    int TYPE_MESH     = 3;
    int TYPE_AABOX    = 4;
    int TYPE_POLYGON  = 5;
    int TYPE_POLYLINE = 6;
    int TYPE_POINT    = 7;
    /**
     * Derived from the last code: TYPE_POINT is 7, so NUM_TYPES is 8; adding a type after
     * TYPE_POINT requires updating this expression.
     */
    int NUM_TYPES     = TYPE_POINT + 1;

    // Mesh types
    int MESHTYPE_UNKNOWN    = 0;
    /**
     * Mesh sub-types are returned by getSubType() and decide how getIndices() is grouped, for
     * example two indices per primitive for line segments and four for quads.
     */
    int MESHTYPE_POINTS     = 1;
    int MESHTYPE_LINESEGS   = 2;
    int MESHTYPE_TRIANGLES  = 3;
    int MESHTYPE_QUADS      = 4;

    /** Returns a constant that specifies the type of this object. */
    int getType();

    /**
     * Returns the bounding box of this object and all descendants, in the
     * coordinate system that this object resides in.
     */
    PyroPoint3d[] getBoundingBox();

    /** Returns the total number of primitives contained by this object. */
    int getNumPrims();

    /**
     * For objects of type composite, returns a list of any children.
     * For all other objects returns null.
     */
    Collection<? extends IPyroGeom> getChildren();

    /**
     * For objects of type transformed, returns the base (un-transformed)
     * geometry.
     * For all other objects returns null.
     */
    IPyroGeom getBaseGeom();

    /**
     * For objects of type transformed, returns the transform that maps the
     * base geometry into the coordinate system that this object resides in.
     * For all other objects returns the identity matrix.
     */
    double[] getTransform();

    /**
     * For objects of type mesh, returns the sub-type of the geometry contained
     * in this mesh.
     * For all other objects returns MESHTYPE_UNKNOWN.
     */
    int getSubType();

    /**
     * For objects of type mesh, returns all vertices contained in this object.
     * For all other objects returns an empty array.
     */
    PyroPoint3d[] getVerts();

    /**
     * For objects of type mesh, returns the vertex indices for all primitives
     * contained in this mesh.
     * For all other objects returns an empty array.
     */
    int[] getIndices();

    /**
     * For objects of type AABOX, returns 8 points that define the bounding box
     * vertices in the coordinate system of this object.
     * For all other objects returns an empty array.
     */
    PyroPoint3d[] getCorners();

    /**
     * For objects of type AABOX, the face swizzle code specifies the order that
     * the 6 faces of the bounding box should be drawn.
     * For all other objects returns 0.
     */
    short getFaceSwizzle();

    /**
     * For objects of type AABOX, returns 6 lists (one per face) of 4 points,
     * where each of those points is one corner of the face (with coordinates
     * relative to this object's coordinate system).
     * For all other objects returns an empty array.
     */
    PyroPoint3d[][] getLoops();

    /**
     * For objects of type Polygon, returns the list of points that define the
     * polygon (with coordinates relative to this object's coordinate system).
     * For all other objects returns an empty array.
     */
    PyroPoint3d[] getPoints();

    /**
     * For objects of type Point, returns the point's location (with coordinates
     * relative to this object's coordinate system).
     * For all other objects returns null.
     */
    PyroPoint3d getLocation();
}
