package melvotra.scene3d.geom;

/**
 * The channels of a material (see IMatAttrs).
 */
public enum MatChannel
{
    AMBIENT,
    BUMP,
    DIFFUSE,
    EMISSIVE,
    NORMAL,
    OPACITY,
    REFLECTION,
    SPECULAR,
    /**
     * Specular and shininess belong to the specular workflow, metallic and roughness to the
     * metallic one.
     */
    SHININESS,
    METALLIC,
    ROUGHNESS
}
