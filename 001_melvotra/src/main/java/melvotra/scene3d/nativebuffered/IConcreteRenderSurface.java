package melvotra.scene3d.nativebuffered;

/**
 * A render surface that exists on screen or in a file and can read back its depth buffer.
 */
public interface IConcreteRenderSurface
    extends IRenderSurface
{
    /**
     * The depth (0 near .. 1 far) at the given view screen pixel.
     */
    float getZValue( int sx, int sy );
}
