package melvotra.animate;

/**
 * Something moved on every frame of an animation session.
 */
public interface IAnimator
{
    /**
     * Advances one frame.
     *
     * @return true when this animator needs no more frames
     */
    boolean update( IAnimSession session );
}
