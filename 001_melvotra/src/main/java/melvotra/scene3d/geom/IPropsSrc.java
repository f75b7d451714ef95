package melvotra.scene3d.geom;

import java.util.Iterator;

/**
 * The display properties of a run of primitives, one entry per primitive (index from 0).
 */
public interface IPropsSrc
    extends Iterable<IPrimProps>
{
    /**
     * The properties of primitive i.
     */
    IPrimProps get( int i );

    /**
     * How many primitives from start on (at most max) share the properties of primitive start.
     */
    int getUniformCount( int start, int max );

    /**
     * The properties of primitives begin .. begin+length-1, indexed from 0.
     */
    IPropsSrc subset( int begin, int length );

    /**
     * The properties of primitive 0, 1, ... (without end for uniform properties).
     */
    @Override
    default Iterator<IPrimProps> iterator() {
        return new Iterator<IPrimProps>() {
            private int d_ix = 0;

            @Override
            public boolean hasNext() {
                // Never ends by itself. Callers stop after the number of primitives they have;
                // uniform props can be iterated forever.
                return true;
            }

            @Override
            public IPrimProps next() {
                // Indexes past the end fail only if get() does.
                return get( d_ix++ );
            }
        };
    }
}
