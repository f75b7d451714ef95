/*
 * Holds one props entry per primitive, answering lookups, runs of equal props, sub-ranges and
 * iteration from that array.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

/**
 * One props entry per primitive.
 */
public class FlattenedProps
    implements IPropsSrc, Serializable
{
    private static final long serialVersionUID = -4128848390557925717L;

    private final IPrimProps[] d_props;

    public FlattenedProps( IPrimProps[] props ) {
        d_props = props;
    }

    @Override
    public IPrimProps get( int i ) {
        return d_props[i];
    }

    @Override
    public int getUniformCount( int start, int max ) {
        // Counts the entries from start that equal the one at start, up to max or the array's end;
        // e.g. props A,A,B with start 0 and max 5 give 2.
        int n = 1;
        while( n < max && start + n < d_props.length && d_props[start + n].equals( d_props[start] ) )
            n++;
        return Math.min( n, max );
    }

    @Override
    public IPropsSrc subset( int begin, int length ) {
        return new FlattenedProps( Arrays.copyOfRange( d_props, begin, begin + length ) );
    }

    @Override
    public Iterator<IPrimProps> iterator() {
        return Arrays.asList( d_props ).iterator();
    }
}
