package melvotra.scene3d.manip;

/**
 * Hears about manipulations.
 */
public interface IManipListener
{
    /**
     * One event per change, of the kinds listed in ManipEvent.Type.
     */
    void manipChanged( ManipEvent evt );
}
