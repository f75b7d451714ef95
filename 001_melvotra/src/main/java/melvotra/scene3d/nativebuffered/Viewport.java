package melvotra.scene3d.nativebuffered;

/**
 * A rectangle of a render surface in pixels, origin at the bottom left.
 */
public class Viewport
{
    private int d_x, d_y, d_w, d_h;

    public Viewport( int x, int y, int w, int h ) {
        d_x = x;
        d_y = y;
        d_w = w;
        d_h = h;
    }

    public int x() { return d_x; }
    public int y() { return d_y; }
    public int w() { return d_w; }
    public int h() { return d_h; }

    /**
     * Grows this viewport to the smallest one holding both.
     */
    public void add( Viewport vp ) {
        // Far edges are taken before the origin moves. Example: (0,0 10x10) add (5,5 10x10) gives
        // (0,0 15x15). A 0-size viewport still pulls in its origin.
        int x1 = Math.max( d_x + d_w, vp.d_x + vp.d_w );
        int y1 = Math.max( d_y + d_h, vp.d_y + vp.d_h );
        d_x = Math.min( d_x, vp.d_x );
        d_y = Math.min( d_y, vp.d_y );
        d_w = x1 - d_x;
        d_h = y1 - d_y;
    }

    @Override
    public String toString() {
        return "Viewport[" + d_x + "," + d_y + " " + d_w + "x" + d_h + "]";
    }
}
