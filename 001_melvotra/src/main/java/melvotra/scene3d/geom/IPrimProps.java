package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/**
 * How one primitive is drawn: colour or material, edge width and stipple, point size, options
 * (bit 2: cull back faces; the rest are for the owner). A props object is also the uniform
 * property source of any number of primitives. Props are immutable; the set methods return
 * changed copies.
 */
public interface IPrimProps
    extends IPropsSrc, Serializable
{
    /** Solid line stipple. */
    int DEF_STIPPLE = 0xffff;

    Color getColor();

    IMaterial getMaterial();

    double getEdgeWidth();

    int getEdgeStipple();

    double getPointSize();

    int getOptions();

    default boolean testOptions( int mask ) {
        // True when any bit of mask is set, not only when all are.
        return (getOptions() & mask) != 0;
    }

    IPrimProps setColor( Color color );

    IPrimProps setMaterial( IMaterial mat );

    IPrimProps setOptions( int options );

    @Override
    default IPrimProps get( int i ) {
        // A props object is uniform: every index gives itself.
        return this;
    }

    @Override
    default int getUniformCount( int start, int max ) {
        // All max primitives share these props.
        return max;
    }

    @Override
    default IPropsSrc subset( int begin, int length ) {
        // Any range of uniform props is the props themselves.
        return this;
    }

    /**
     * Common fields of the props kinds; equal when of the same kind with equal fields.
     */
    abstract class AProps
        implements IPrimProps
    {
        private static final long serialVersionUID = 5160812407125468613L;

        public final Color color;
        public final IMaterial material;
        public final double edgeWidth;
        public final int stipple;
        public final double pointSize;
        public final int options;

        protected AProps( Color color, IMaterial mat, double edgeWidth, int stipple,
                          double pointSize, int options ) {
            this.color = color;
            this.material = mat;
            this.edgeWidth = edgeWidth;
            this.stipple = stipple;
            this.pointSize = pointSize;
            this.options = options;
        }

        @Override public Color getColor() { return color; }
        @Override public IMaterial getMaterial() { return material; }
        @Override public double getEdgeWidth() { return edgeWidth; }
        @Override public int getEdgeStipple() { return stipple; }
        @Override public double getPointSize() { return pointSize; }
        @Override public int getOptions() { return options; }

        @Override
        public boolean equals( Object obj ) {
            // The exact class must match, so a Face and a GenericProps with equal fields are not
            // equal.
            if( obj == null || obj.getClass() != getClass() )
                return false;
            AProps p = (AProps) obj;
            // The material is compared by identity and the colour by value; hashCode uses
            // identityHashCode to match.
            return Objects.equals( color, p.color ) && material == p.material
                && edgeWidth == p.edgeWidth && stipple == p.stipple
                && pointSize == p.pointSize && options == p.options;
        }

        @Override
        public int hashCode() {
            // getClass is part of the hash, in line with equals telling the kinds apart.
            return Objects.hash( getClass(), color, System.identityHashCode( material ), edgeWidth,
                                 stipple, pointSize, options );
        }
    }

    /**
     * Props for primitives of any kind.
     */
    class GenericProps
        extends AProps
    {
        private static final long serialVersionUID = -2300402592001779166L;

        public GenericProps( Color color, IMaterial mat, double edgeWidth, int stipple,
                             double pointSize, int options ) {
            super( color, mat, edgeWidth, stipple, pointSize, options );
        }

        @Override
        public GenericProps setColor( Color color ) {
            return new GenericProps( color, material, edgeWidth, stipple, pointSize, options );
        }

        @Override
        public GenericProps setMaterial( IMaterial mat ) {
            return new GenericProps( color, mat, edgeWidth, stipple, pointSize, options );
        }

        @Override
        public GenericProps setOptions( int options ) {
            return new GenericProps( color, material, edgeWidth, stipple, pointSize, options );
        }

        /**
         * The props of the kind that primitives of the given type need: points (0) Vertex, lines
         * (1) Edge, faces (otherwise) Face.
         */
        public IPrimProps optimize( int primType ) {
            // Each kind keeps only what its primitives use. Vertex drops material, width, stipple
            // and options. Edge drops material and point size. Face drops width, stipple and point
            // size.
            switch( primType ) {
            case 0:  return new Vertex( color, pointSize );
            case 1:  return new Edge( color, edgeWidth, stipple, options );
            default: return new Face( color, material, options );
            }
        }
    }

    /**
     * Props of faces: colour or material and options.
     */
    class Face
        extends AProps
    {
        private static final long serialVersionUID = -6164616406926998405L;

        public Face( Color color, IMaterial mat, int options ) {
            // Width and stipple are fixed at 1.0 and solid, since faces use neither.
            super( color, mat, 1.0, DEF_STIPPLE, 1.0, options );
        }

        @Override
        public Face setColor( Color color ) {
            return new Face( color, material, options );
        }

        @Override
        public Face setMaterial( IMaterial mat ) {
            return new Face( color, mat, options );
        }

        @Override
        public Face setOptions( int options ) {
            return new Face( color, material, options );
        }
    }

    /**
     * Props of lines: colour, width, stipple and options.
     */
    class Edge
        extends AProps
    {
        private static final long serialVersionUID = 2933418917405815853L;

        public Edge( Color color, double width, int stipple, int options ) {
            super( color, null, width, stipple, 1.0, options );
        }

        /**
         * A stipple value from a GL line stipple: each bit of pattern (from the low bit on) is
         * repeated factor times; factor - 1 goes in the high 16 bits, so that factor 1 with a full
         * pattern is DEF_STIPPLE.
         */
        public static int makeStipple( int factor, short pattern ) {
            // Masking with 0xffff stops a negative short from filling the high bits. Example:
            // factor 2, pattern 0x00ff gives 0x000100ff. Factor 1 with pattern (short) 0xffff
            // gives 0xffff.
            return ((factor - 1) << 16) | (pattern & 0xffff);
        }

        @Override
        public Edge setColor( Color color ) {
            return new Edge( color, edgeWidth, stipple, options );
        }

        @Override
        public GenericProps setMaterial( IMaterial mat ) {
            // An Edge carries no material, so this turns into GenericProps, keeping every other
            // field.
            return new GenericProps( color, mat, edgeWidth, stipple, pointSize, options );
        }

        @Override
        public Edge setOptions( int options ) {
            return new Edge( color, edgeWidth, stipple, options );
        }
    }

    /**
     * Props of points: colour and size.
     */
    class Vertex
        extends AProps
    {
        private static final long serialVersionUID = -4744862902990436286L;

        public Vertex( Color color, double size ) {
            // Width, stipple and options are fixed; a Vertex has options 0.
            super( color, null, 1.0, DEF_STIPPLE, size, 0 );
        }

        @Override
        public Vertex setColor( Color color ) {
            return new Vertex( color, pointSize );
        }

        @Override
        public GenericProps setMaterial( IMaterial mat ) {
            return new GenericProps( color, mat, edgeWidth, stipple, pointSize, options );
        }

        /**
         * A Vertex cannot keep options, so the result is GenericProps.
         */
        @Override
        public GenericProps setOptions( int options ) {
            return new GenericProps( color, material, edgeWidth, stipple, pointSize, options );
        }
    }

    /** White, 1 pixel lines and points, no options. */
    GenericProps DEF = new GenericProps( Color.WHITE, null, 1.0, DEF_STIPPLE, 1.0, 0 );
}
