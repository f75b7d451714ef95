package teltaria;

import java.awt.Color;
import java.util.Collection;

/**
 * A collection of tree-nodes that have been normalized into an array of
 * geometry objects, along with additional arrays that specify how data
 * attached to each node relates to specific portions of geometry.
 */
public interface IPyroGeomSrc
{
    // Source types.
    int TYPE_UNKNOWN    = 0;
    /**
     * Source type codes are independent of IPyroGeom type codes; TYPE_MESH here is 5 while
     * IPyroGeom.TYPE_MESH is 3, so the two sets must not be mixed.
     */
    int TYPE_GROUP      = 1;
    int TYPE_VENT       = 2;
    int TYPE_OBSTRUCTION= 3;
    int TYPE_HOLE       = 4;
    int TYPE_MESH       = 5;

    /**
     * Pairs a flat list of texture coordinates with per-primitive index lists into that list, so a
     * vertex shared by faces with different UVs appears once per distinct UV.
     */
    public static class TexCoords
    {
        /**
         * All vertices are specified in a list of texture-coordinates.
         * Vertices from the same location but with different texture coordinates
         * therefore appear more than once in this list.
         * Also, inumerable entries may exist to define how this list of
         * texture-coordinates maps into faces, lines and points.
         */
        public final PyroPoint2d[] uv;

        /**
         * @see #uv
         */
        public final int[][] uvPrims;

        /**
         * Both arrays are stored by reference without copying, so changes made by the caller after
         * construction are visible through this object.
         */
        public TexCoords(PyroPoint2d[] uv, int[][] uvPrims) {
            this.uv = uv;
            this.uvPrims = uvPrims;
        }
    };

    /** Returns a constant that specifies the type of this object. */
    int getType();

    /** Returns this object's name. */
    String getName();

    /**
     * REf: getType()
     * For Type:
     * - GROUP: returns the items contained within the group.
     * - VENT, OBSTRUCTION, HOLE: returns the list containing this item.
     * - MESH: returns the list containing this item.
     *
     * TODO: move to into the concrete sub-classes?
     */
    Collection<IPyroGeomSrc> getChildren();

    /**
     * Returns the source geometry of this object, before applying any
     * type-specific transformations or modifications.
     */
    IPyroGeom getGeom();

    /**
     * Returns the geometry tree-node root. This provides access to source
     * data with transformations applied and custom data provided at each node.
     */
    IPyroGeomNode getGeomRoot();

    /**
     * Returns the surface array of this object.
     * There is one surface per face array in the composite mesh.
     * There can be more surfaces than primitives if some composite sub-meshes
     * do not produce primitives.
     */
    IPyroSurface[] getSurfaces();

    /**
     * Returns the primitive properties of this object.
     * There is one prim-props per primitive in the composite mesh.
     */
    IPyroPrimProps[] getPrimProps();

    /**
     * Returns the texture coordinate-data of this object.
     */
    TexCoords getTexCoords();

    /**
     * Returns the color array of this object, based on the textures or
     * materials contained within the surfaces of this object.
     * 
     * NOTE: Provided for surfaces that include diffuse textures only.
     * NOTE: Returned array may contain elements that are null or not-null.
     * TODO: It should be replaced by filter of IPyroPrimProps.
     */
    Color[] getColors();
}
