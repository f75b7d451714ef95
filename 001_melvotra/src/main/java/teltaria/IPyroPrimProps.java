package teltaria;

import java.awt.Color;

/**
 * Specifies visualization properties for a subset of primitives, including
 * point size, line width etc. in the parent data structure.
 * The properties do not reference whether primitives in this group are
 * points, lines or polygons, they only specify the visual settings.
 */
public interface IPyroPrimProps
{
    /**
     * Classifies which primitives a property group applies to; GENERIC defers the decision to the
     * owning structure.
     */
    public enum Type
    {
        VERTEX,     // Point primitives
        EDGE,       // Line primitives
        FACE,       // Polygon primitives
        /**
         * GENERIC groups carry settings that apply across points, lines and faces alike.
         */
        GENERIC     // Cross-primitive drawing definition
    }

    /**
     * Returns the primitive type that specifies whether these primitive are
     * points, lines etc. The primitive types may be:
     * VERTEX   = all the primitives in a sub-list represent points
     * EDGE     = all the primitives in a sub-list represent lines
     * FACE     = all the primitives in a sub-list represent polygons
     * GENERIC  = the primitive type is defined by the parent data structure.
     */
    Type getType();

    /**
     * Returns the color to use when drawing the primitives, or null if the
     * default color (defined by the parent data structure) should be used.
     */
    Color getColor();

    /**
     * Returns the size (in pixels) of points and end-points of lines, or zero
     * if the default point size (defined by the parent data structure) should
     * be used.
     */
    double getPointSize();

    /**
     * Returns the thickness (in pixels) of lines and edges, or zero if the
     * default line width (defined by the parent data structure) should be
     * used.
     */
    double getEdgeWidth();

    /**
     * Returns a 16-bit stipple pattern for the lines and edges, or zero if
     * a solid line pattern should be used.
     */
    int getEdgeStipple();

    /**
     * Returns a surface that specifies the lighting properties to use when
     * drawing the primitives, or null.
     */
    IPyroSurface getMaterial();
}
