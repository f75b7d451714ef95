/*
 * Turns the peer keys a native call returned into the Java objects registered under them, as an
 * array or a list in key order.
 */
package melvotra.io.nativexfer;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of peers handed back by a native call, as their keys.
 */
public class NativeArrayInfo
{
    private final int[] d_keys;

    public NativeArrayInfo( int[] keys ) {
        d_keys = keys;
    }

    /**
     * A key whose registration is gone or was never made gives null at its place.
     */
    public Object[] toArray( NativeManager manager ) {
        Object[] objs = new Object[d_keys.length];
        for( int i = 0; i < d_keys.length; i++ )
            objs[i] = manager.resolve( d_keys[i] );
        return objs;
    }

    public List<Object> toList( NativeManager manager ) {
        List<Object> list = new ArrayList<>( d_keys.length );
        for( Object o : toArray( manager ) )
            list.add( o );
        return list;
    }
}
