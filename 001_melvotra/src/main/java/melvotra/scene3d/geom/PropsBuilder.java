/*
 * Collects per-primitive display props in append order and serves them by index. Two parallel
 * lists hold one props object per run and that run's exclusive end index. Appending merges into
 * the last run when the props are equal, and lookups binary-search the ends. finalizeProps
 * snapshots the lists into new arrays, so subset and iteration, which go through it, do not see
 * later appends.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the props of a run of primitives piece by piece. The result stores runs of equal props,
 * so long uniform runs cost one entry.
 */
public class PropsBuilder
    implements IPropsSrc
{
    /**
     * Run k covers primitives from d_ends[k-1] (0 for k = 0) up to d_ends[k] - 1; the last end
     * equals d_size. For example, adding A, A, then B for three primitives gives [A, B] and [2,
     * 5].
     */
    private final List<IPrimProps> d_props = new ArrayList<>();
    private final List<Integer> d_ends = new ArrayList<>();
    private int d_size = 0;

    public PropsBuilder() {}

    /**
     * Appends the props of one primitive.
     */
    public PropsBuilder add( IPrimProps props ) {
        return add( props, 1 );
    }

    /**
     * Appends the props of count primitives, taken from the source's entries 0 .. count-1.
     */
    public PropsBuilder add( IPropsSrc src, int count ) {
        int i = 0;
        while( i < count ) {
            IPrimProps p = src.get( i );
            int n = src.getUniformCount( i, count - i );
            // Math.max keeps the loop moving even if a source reports a count of 0.
            append( p, Math.max( 1, n ) );
            i += Math.max( 1, n );
        }
        return this;
    }

    private void append( IPrimProps p, int n ) {
        int last = d_props.size() - 1;
        // Props that are equal but built separately still share a run.
        if( last >= 0 && d_props.get( last ).equals( p ) ) {
            d_ends.set( last, d_ends.get( last ) + n );
        } else {
            d_props.add( p );
            d_ends.add( d_size + n );
        }
        d_size += n;
    }

    private int run( int i ) {
        // Finds the first run whose end exceeds i: with ends [2, 5], i = 1 gives run 0 and i = 2
        // gives run 1.
        int lo = 0, hi = d_ends.size() - 1;
        while( lo < hi ) {
            int mid = (lo + hi) / 2;
            if( d_ends.get( mid ) > i ) hi = mid;
            else lo = mid + 1;
        }
        return lo;
    }

    @Override
    public IPrimProps get( int i ) {
        return d_props.get( run( i ) );
    }

    @Override
    public int getUniformCount( int start, int max ) {
        // With ends [2, 5], start 3 and max 10 give 5 - 3 = 2.
        return Math.min( max, d_ends.get( run( start ) ) - start );
    }

    @Override
    public IPropsSrc subset( int begin, int length ) {
        return finalizeProps().subset( begin, length );
    }

    @Override
    public Iterator<IPrimProps> iterator() {
        return finalizeProps().iterator();
    }

    /**
     * The props built so far: uniform props when there is one run, else runs.
     */
    public IPropsSrc finalizeProps() {
        if( d_props.size() == 1 )
            return new UniformProps( d_props.get( 0 ) );
        return new RunProps( d_props.toArray( new IPrimProps[0] ),
                             d_ends.stream().mapToInt( Integer::intValue ).toArray(), 0, d_size );
    }

    /**
     * Runs of equal props: run k covers primitives ends[k-1] .. ends[k]-1, seen from offset on.
     */
    private static class RunProps
        implements IPropsSrc, Serializable
    {
        private static final long serialVersionUID = -6913946108009384283L;

        private final IPrimProps[] d_props;
        private final int[] d_ends;
        private final int d_offset;
        private final int d_length;

        /**
         * Subsets share these arrays and differ only in offset and length.
         */
        RunProps( IPrimProps[] props, int[] ends, int offset, int length ) {
            d_props = props;
            d_ends = ends;
            d_offset = offset;
            d_length = length;
        }

        private int run( int i ) {
            int lo = 0, hi = d_ends.length - 1;
            while( lo < hi ) {
                int mid = (lo + hi) / 2;
                if( d_ends[mid] > i ) hi = mid;
                else lo = mid + 1;
            }
            return lo;
        }

        @Override
        public IPrimProps get( int i ) {
            // Lookups use the absolute index: with ends [2, 5], a subset at offset 3 maps its
            // entry 0 to run 1.
            return d_props[run( d_offset + i )];
        }

        @Override
        public int getUniformCount( int start, int max ) {
            int i = d_offset + start;
            return Math.min( max, d_ends[run( i )] - i );
        }

        @Override
        public IPropsSrc subset( int begin, int length ) {
            return new RunProps( d_props, d_ends, d_offset + begin, length );
        }

        @Override
        public Iterator<IPrimProps> iterator() {
            return new Iterator<IPrimProps>() {
                private int d_ix = 0;

                @Override
                public boolean hasNext() {
                    return d_ix < d_length;
                }

                @Override
                public IPrimProps next() {
                    return get( d_ix++ );
                }
            };
        }
    }
}
