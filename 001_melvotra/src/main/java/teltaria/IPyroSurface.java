package teltaria;

import java.awt.Color;

/**
 * A collection of lighting material values that defines reflective colors and
 * brightness levels used to light primitives in 3D viewers.
 * A surface may also have a single texture applied as a spatially-varying alpha
 * map that results in no-light where alpha is zero.
 */
public interface IPyroSurface
{
    // A property value that also allow texturing.
    public static class Prop<T> {
        /**
         * The key is the only state; the type parameter exists so getAttribute can return a typed
         * value for each descriptor.
         */
        public final String key;
        public Prop(String key) {
            this.key = key;
        }
    }

    /**
     * Keys follow a "channel.kind" pattern: each lighting channel may have a color, a texture and
     * a fade value, looked up through getAttribute.
     */
    public static Prop<PyroTexture> BUMP = new Prop<>("bump.tex");
    public static Prop<Double> BUMP_SCALE = new Prop<>("bump.scale");

    public static Prop<Color> AMBIENT_COLOR = new Prop<>("ambient.color");
    public static Prop<PyroTexture> AMBIENT_TEXTURE = new Prop<>("ambient.tex");
    public static Prop<Double> AMBIENT_FADE = new Prop<>("ambient.fade");

    public static Prop<Color> DIFFUSE_COLOR = new Prop<>("diffuse.color");
    public static Prop<PyroTexture> DIFFUSE_TEXTURE = new Prop<>("diffuse.tex");
    public static Prop<Double> DIFFUSE_FADE = new Prop<>("diffuse.fade");

    public static Prop<Color> EMISSIVE_COLOR = new Prop<>("emissive.color");
    public static Prop<PyroTexture> EMISSIVE_TEXTURE = new Prop<>("emissive.tex");
    public static Prop<Double> EMISSIVE_FADE = new Prop<>("emissive.fade");

    /**
     * The normal map has only a texture entry, with no color or fade companion.
     */
    public static Prop<PyroTexture> NORMAL = new Prop<>("normal.tex");

    public static Prop<Color> OPACITY_COLOR = new Prop<>("opacity.color");
    public static Prop<PyroTexture> OPACITY_TEXTURE = new Prop<>("opacity.tex");
    public static Prop<Double> OPACITY_FADE = new Prop<>("opacity.fade");

    public static Prop<Color> REFLECTION_COLOR = new Prop<>("reflection.color");
    public static Prop<PyroTexture> REFLECTION_TEXTURE = new Prop<>("reflection.tex");
    public static Prop<Double> REFLECTION_FADE = new Prop<>("reflection.fade");

    public static Prop<Color> SPECULAR_COLOR = new Prop<>("specular.color");
    public static Prop<PyroTexture> SPECULAR_TEXTURE = new Prop<>("specular.tex");
    public static Prop<Double> SPECULAR_FADE = new Prop<>("specular.fade");

    /**
     * Shininess has a scalar and a texture form but no fade entry.
     */
    public static Prop<Double> SHININESS = new Prop<>("shininess");
    public static Prop<PyroTexture> SHININESS_TEXTURE = new Prop<>("shininess.tex");

    /**
     * Integer option flags for the surface, read like any other property through getAttribute.
     */
    public static Prop<Integer> OPTIONS = new Prop<>("options");

    /**
     * Returns this object's name.
     */
    String getName();

    /**
     * Returns a standard pre-defined RGB color to use when rendering objects
     * that reference this surface.
     */
    Color getColor();

    /**
     * Returns the scaling values needed to fit the diffuse texture,
     * if any, to it's world-space geometry.
     * Returns null if no diffuse texture is defined for this surface.
     */
    double[] getDimensions();

    /**
     * Returns the texture applied to the diffuse term,
     * or null if no diffuse texture is defined for this surface.
     */
    PyroTexture getDiffuseTexture();

    /**
     * Returns the value associated with the specified property,
     * or null if no such property exists.
     */
    <T> T getAttribute(Prop<T> property);
}
