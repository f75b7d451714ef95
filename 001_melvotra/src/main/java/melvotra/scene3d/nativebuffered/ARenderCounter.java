package melvotra.scene3d.nativebuffered;

/**
 * Collects render requests: while paused (pauses nest) requests are merged into one viewport,
 * which is rendered on the last resume.
 */
public abstract class ARenderCounter
{
    private int d_pauseCount = 0;
    private Viewport d_pending = null;

    protected abstract void forceRender( Viewport clippingVP );

    protected abstract Viewport getFullVP();

    public synchronized void pauseRender() {
        d_pauseCount++;
    }

    public void render() {
        render( getFullVP() );
    }

    public synchronized void render( Viewport clippingVP ) {
        if( d_pauseCount > 0 ) {
            if( d_pending == null ) {
                // A copy is made, so merging later requests never changes the caller's viewport.
                d_pending = new Viewport( clippingVP.x(), clippingVP.y(), clippingVP.w(), clippingVP.h() );
            } else {
                d_pending.add( clippingVP );
            }
            return;
        }
        forceRender( clippingVP );
    }

    public void resumeRender() {
        resumeRender( true );
    }

    /**
     * @param render whether the requests made while paused are rendered now
     */
    public synchronized void resumeRender( boolean render ) {
        // Every pauseRender needs exactly one resume. Only the last resume renders.
        d_pauseCount--;
        if( d_pauseCount == 0 ) {
            Viewport vp = d_pending;
            d_pending = null;
            // With render false, the requests merged while paused are dropped.
            if( render && vp != null )
                forceRender( vp );
        }
    }
}
