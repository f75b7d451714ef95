package melvotra.scene3d.picking;

/**
 * The pickable contents of a view.
 */
public interface IPickRoot
{
    /**
     * Each call starts a separate pick.
     */
    IPickSession beginPicking();
}
