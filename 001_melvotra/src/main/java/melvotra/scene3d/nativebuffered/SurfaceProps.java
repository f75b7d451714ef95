/*
 * Plain, mutable holder for surface format settings: the compositing type, sample count, surface
 * count and bit depths for color, accumulation, depth and stencil, with defaults given at each
 * field.
 */
package melvotra.scene3d.nativebuffered;

public class SurfaceProps {

    public enum SurfCompType {
        ST_COLORINDEX,
        ST_FIXED,
        ST_FLOATING
    };

    public SurfaceProps() {}
    public SurfaceProps(SurfCompType compType, int multisamples, int nSurfs, int[] nColorBits, int nAccumBitPlanes, int[] nAccumColorBits, int nDepthBits, int nStencilBits) {
        this.compType=compType;
        this.multisamples=multisamples;
        this.nSurfs=nSurfs;
        // Both arrays are kept by reference, so later changes to the caller's arrays show up here.
        this.nColorBits=nColorBits;
        this.nAccumBitPlanes=nAccumBitPlanes;
        this.nAccumColorBits=nAccumColorBits;
        this.nDepthBits=nDepthBits;
        this.nStencilBits=nStencilBits;
    }

    public SurfCompType compType=SurfCompType.ST_FIXED;
    public int multisamples=0;
    public int nSurfs=2;
    /**
     * Four per-channel color depths of 8 bits each by default.
     */
    public int[] nColorBits=new int[] {8,8,8,8};
    public int nAccumBitPlanes=0;
    public int[] nAccumColorBits=new int[] {0,0,0,0};
    public int nDepthBits=24;
    public int nStencilBits=8;
}
