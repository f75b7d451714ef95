package melvotra.scene3d.geom;

/**
 * Something drawn with material attributes (a surface, an appearance, an imported material).
 */
public interface IMaterial
{
    /**
     * The channel values, textures and workflow the material is drawn with.
     */
    IMatAttrs getAttributes();
}
