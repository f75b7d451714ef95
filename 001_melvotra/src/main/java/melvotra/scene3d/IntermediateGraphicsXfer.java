package melvotra.scene3d;

import java.util.LinkedHashMap;
import java.util.Map;

import melvotra.scene3d.nativebuffered.Object3D;

/**
 * Keeps native graphics made in one place (e.g. the image of the background image dialog) alive
 * by name until the place that uses them is done: holders acquire and release it; the creator
 * holds it from construction, and the graphics are dropped when the last holder releases it or
 * on dispose.
 */
public class IntermediateGraphicsXfer<K>
{
    private final Map<K, Object3D> d_graphics = new LinkedHashMap<>();
    /**
     * Starts at 1: the creator holds it from construction without calling acquire().
     */
    private int d_holders = 1;

    public IntermediateGraphicsXfer() {}

    public synchronized void acquire() {
        d_holders++;
    }

    public synchronized void release() {
        d_holders--;
        // Reaching or passing zero drops the graphics; further releases only clear an empty map
        // again.
        if( d_holders <= 0 )
            dispose();
    }

    /**
     * Drops the graphics held.
     */
    public synchronized void dispose() {
        d_graphics.clear();
    }

    public synchronized void registerGraphics( K name, Object3D graphics ) {
        // Registering a name again replaces the graphics held under it.
        d_graphics.put( name, graphics );
    }

    public synchronized void unregisterGraphics( K name ) {
        d_graphics.remove( name );
    }
}
