/*
 * Moves the session's time on by real nanoseconds passed times TIME_SCALE, wrapping or clamping at
 * the ends of TIME_RANGE. The first playing frame only records a timestamp, so no jump follows a
 * pause.
 */
package melvotra.animate;

/**
 * Moves the session's time on by the real time passed times the speed while playing; at the end
 * of the range it starts over (repeat) or pauses.
 */
public class TimeAnimator
    implements IAnimator
{
    private final IAnimSession d_session;
    private final boolean d_repeat;
    private long d_last = -1;

    public TimeAnimator( IAnimSession session, boolean repeat ) {
        d_session = session;
        d_repeat = repeat;
    }

    @Override
    public boolean update( IAnimSession session ) {
        long now = System.nanoTime();
        long last = d_last;
        d_last = now;
        // When not playing, the timestamp is forgotten and the animator reports done, so frames
        // can stop.
        if( d_session.get( IAnimSession.STATE ) != IAnimSession.State.PLAYING ) {
            d_last = -1;
            return true;
        }
        if( last < 0 )
            return false;
        double[] range = d_session.get( IAnimSession.TIME_RANGE );
        double t = d_session.get( IAnimSession.TIME ) + (now - last) * 1e-9 * d_session.get( IAnimSession.TIME_SCALE );
        if( t > range[1] || t < range[0] ) {
            if( d_repeat || d_session.get( IAnimSession.TIME_LOOP ) ) {
                double len = range[1] - range[0];
                // Wraps into the range from either side: with range 0..10, 12.5 gives 2.5 and -3
                // gives 7. An empty range pins to its start.
                t = len > 0 ? range[0] + ((t - range[0]) % len + len) % len : range[0];
            } else {
                // Clamps to the nearer end, stores that time and pauses.
                t = Math.max( range[0], Math.min( range[1], t ) );
                d_session.set( IAnimSession.TIME, t );
                d_session.set( IAnimSession.STATE, IAnimSession.State.PAUSED );
                return true;
            }
        }
        d_session.set( IAnimSession.TIME, t );
        return false;
    }
}
