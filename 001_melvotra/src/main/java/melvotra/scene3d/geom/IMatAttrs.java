/*
 * Defines a material as a set of typed properties, each made by MatUtil with an integer key, a
 * default value and a pair of XML load and save functions, and read through IPropertySet's get.
 * The default accessors map a MatChannel onto that channel's texture, color, fade or scalar
 * property. load walks ALL, collecting property and value pairs into a MatAttrs, and sends data
 * whose stored version is older than V001 through TeciIO.resolvePre16MatAttrs. save writes the
 * current version and then every property in ALL. Opacity, metallic and roughness are stored as
 * gray colors and read back through their red component.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import melvotra.TeciIO;
import melvotra.image.IImage;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TriConsumer;
import melvotra.util.TypedProp;

/** Material attributes. */
public interface IMatAttrs extends IPropertySet {
  enum Workflow {SPECULAR, METALLIC}

  public static enum XmlVersion {
    V000, V001;
    /**
     * The newest version is the last constant, so adding a constant after V001 changes what save
     * writes.
     */
    public static XmlVersion curr() {
      return values()[values().length-1];
    }

    /**
     * Any value at or beyond the constant count falls back to V000, so parse(1) gives V001 but
     * parse(5) gives V000 and the data is treated as old.
     */
    public static XmlVersion parse(int val) {
      if(val>=values().length) {
        return V000;
      }
      return values()[val];
    }
  }

  public static final int OPT_ONESIDED = 0x02;

  /** XML property holding version. See {@link XmlVersion} */
  public static final TypedProp<Integer> PROP_XML_VERSION = new TypedProp<>("mat.version", XmlVersion.V000.ordinal());

  // bump
  public static final MatProp<Texture> BUMP = MatUtil.newTexProp(0, "bump.tex");
  public static final MatProp<Double> BUMP_SCALE = MatUtil.newProp(1, "bump.scale", 1.0);
  // ambient channel
  public static final MatProp<Color> AMBIENT_COLOR = MatUtil.newColorProp(2, "ambient.color", new Color(0.2f, 0.2f, 0.2f));
  public static final MatProp<Texture> AMBIENT_TEXTURE = MatUtil.newTexProp(3, "ambient.tex");
  public static final MatProp<Double> AMBIENT_FADE = MatUtil.newProp(4, "ambient.fade", 1.0);
  // diffuse channel
  public static final MatProp<Color> DIFFUSE_COLOR = MatUtil.newColorProp(5, "diffuse.color", Color.WHITE);
  public static final MatProp<Texture> DIFFUSE_TEXTURE = MatUtil.newTexProp(6, "diffuse.tex");
  public static final MatProp<Double> DIFFUSE_FADE = MatUtil.newProp(7, "diffuse.fade", 1.0);
  // emissive channel
  public static final MatProp<Color> EMISSIVE_COLOR = MatUtil.newColorProp(8, "emissive.color", Color.BLACK);
  public static final MatProp<Texture> EMISSIVE_TEXTURE = MatUtil.newTexProp(9, "emissive.tex");
  public static final MatProp<Double> EMISSIVE_FADE = MatUtil.newProp(10, "emissive.fade", 1.0);
  // normal
  public static final MatProp<Texture> NORMAL = MatUtil.newTexProp(11, "normal.tex");
  // opacity channel
  public static final MatProp<Color> OPACITY_COLOR = MatUtil.newColorProp(12, "opacity.color", Color.WHITE);
  public static final MatProp<Texture> OPACITY_TEXTURE = MatUtil.newTexProp(13, "opacity.tex");
  public static final MatProp<Double> OPACITY_FADE = MatUtil.newProp(14, "opacity.fade", 1.0);
  // reflection channel
  public static final MatProp<Color> REFLECTION_COLOR = MatUtil.newColorProp(15, "reflection.color", Color.BLACK);
  public static final MatProp<Texture> REFLECTION_TEXTURE = MatUtil.newTexProp(16, "reflection.tex");
  public static final MatProp<Double> REFLECTION_FADE = MatUtil.newProp(17, "reflection.fade", 1.0);
  // specular channel
  public static final MatProp<Color> SPECULAR_COLOR = MatUtil.newColorProp(18, "specular.color", Color.BLACK);
  public static final MatProp<Texture> SPECULAR_TEXTURE = MatUtil.newTexProp(19, "specular.tex");
  public static final MatProp<Double> SPECULAR_FADE = MatUtil.newProp(20, "specular.fade", 1.0);
  // shininess channel
  public static final MatProp<Double> SHININESS = MatUtil.newProp(21, "shininess", 0.0);
  public static final MatProp<Texture> SHININESS_TEXTURE = MatUtil.newTexProp(125806655, "shininess.tex");
  // other
  public static final MatProp<Integer> OPTIONS = MatUtil.newProp(22, "options", 0x00);

  public static final MatProp<Color> METALLIC_COLOR = MatUtil.newColorProp(23, "metallic.color", Color.BLACK);
  public static final MatProp<Texture> METALLIC_TEXTURE = MatUtil.newTexProp(24, "metallic.tex");
  public static final MatProp<Color> ROUGHNESS_COLOR = MatUtil.newColorProp(25, "roughness.color", Color.BLACK);
  public static final MatProp<Texture> ROUGHNESS_TEXTURE = MatUtil.newTexProp(26, "roughness.tex");
  /**
   * A new property must also be added to ALL below, because load, save and MatAttrs' merging,
   * equality and hashing all iterate that list.
   */
  public static final MatProp<Workflow> WORKFLOW = MatUtil.newProp(27, "workflow", Workflow.SPECULAR);

  /** List of all channels. */
  public static final List<MatProp<?>> ALL = Arrays.asList(
      BUMP, BUMP_SCALE,
      AMBIENT_COLOR, AMBIENT_TEXTURE, AMBIENT_FADE,
      DIFFUSE_COLOR, DIFFUSE_TEXTURE, DIFFUSE_FADE,
      EMISSIVE_COLOR, EMISSIVE_TEXTURE, EMISSIVE_FADE,
      NORMAL,
      OPACITY_COLOR, OPACITY_TEXTURE, OPACITY_FADE,
      REFLECTION_COLOR, REFLECTION_TEXTURE, REFLECTION_FADE,
      SPECULAR_COLOR, SPECULAR_TEXTURE, SPECULAR_FADE,
      SHININESS, SHININESS_TEXTURE,
      METALLIC_COLOR, METALLIC_TEXTURE, ROUGHNESS_COLOR, ROUGHNESS_TEXTURE,
      OPTIONS, WORKFLOW
      );

  /**
   * Channels with no texture property reach the final return and give null, as does any channel
   * not handled by the switch; a null channel throws NullPointerException at the switch.
   */
  public default Texture getTexture(MatChannel chnl) {
    switch(chnl) {
      case AMBIENT : return get(AMBIENT_TEXTURE);
      case BUMP : return get(BUMP);
      case DIFFUSE : return get(DIFFUSE_TEXTURE);
      case EMISSIVE : return get(EMISSIVE_TEXTURE);
      case NORMAL : return get(NORMAL);
      case OPACITY : return get(OPACITY_TEXTURE);
      case REFLECTION : return get(REFLECTION_TEXTURE);
      case SPECULAR : return get(SPECULAR_TEXTURE);
      case SHININESS: return get(SHININESS_TEXTURE);
      case METALLIC: return get(METALLIC_TEXTURE);
      case ROUGHNESS: return get(ROUGHNESS_TEXTURE);
    }

    return null;
  }

  /**
   * BUMP, NORMAL and SHININESS have no color property and give null, so callers that use the
   * result must handle null for those channels.
   */
  public default Color getColor(MatChannel chnl) {
    switch(chnl) {
      case AMBIENT : return get(AMBIENT_COLOR);
      case BUMP : return null;
      case DIFFUSE : return get(DIFFUSE_COLOR);
      case EMISSIVE : return get(EMISSIVE_COLOR);
      case NORMAL : return null;
      case OPACITY : return get(OPACITY_COLOR);
      case REFLECTION : return get(REFLECTION_COLOR);
      case SPECULAR : return get(SPECULAR_COLOR);
      case SHININESS: return null;
      case METALLIC: return get(METALLIC_COLOR);
      case ROUGHNESS: return get(ROUGHNESS_COLOR);
    }

    return null;
  }

  /**
   * Channels without a fade property report 1.0 rather than reading a stored value.
   */
  public default double getFade(MatChannel chnl) {
    switch(chnl) {
      case AMBIENT : return get(AMBIENT_FADE);
      case BUMP : return 1.0;
      case DIFFUSE : return get(DIFFUSE_FADE);
      case EMISSIVE : return get(EMISSIVE_FADE);
      case NORMAL : return 1.0;
      case OPACITY : return get(OPACITY_FADE);
      case REFLECTION : return get(REFLECTION_FADE);
      case SPECULAR : return get(SPECULAR_FADE);
      case SHININESS: return 1.0;
      case METALLIC: return 1.0;
      case ROUGHNESS: return 1.0;
    }

    return 1.0;
  }

  /**
   * Opacity, metallic and roughness are stored as gray colors, matching MatAttrs.applyValue, so
   * the red component over 255 gives a value from 0 to 1; a red of 128 gives about 0.502.
   * Shininess is a plain double, and every other channel gives 0.
   */
  public default double getValue(MatChannel chnl) {
    switch(chnl) {
      case OPACITY : return getColor(chnl).getRed()/255.0;
      case SHININESS : return get(SHININESS);
      case METALLIC : return getColor(chnl).getRed()/255.0;
      case ROUGHNESS : return getColor(chnl).getRed()/255.0;
    }

    return 0;
  }

  public default Workflow getWorkflow() {
    return get(WORKFLOW);
  }

  public default int getOptions() {
    return get(OPTIONS);
  }

  public static IMatAttrs load(TeciProps props, Function<String,IImage> imgLoader) {
    // The list alternates property and loaded value, the pairwise form that the MatAttrs list
    // constructor expects.
    var vals = new ArrayList<Object>();
    for(MatProp<?> prop : ALL) {
      vals.add(prop);
      vals.add(prop.load(props, imgLoader));
    }

    // PROP_XML_VERSION defaults to the ordinal of V000, so properties with no stored version are
    // treated as the old format and upgraded.
    final XmlVersion ver = XmlVersion.parse(props.getInt(PROP_XML_VERSION));
    MatAttrs result = new MatAttrs(vals);
    if(ver.ordinal()<XmlVersion.V001.ordinal()) {
      // we need to update new values for old versions
      result = TeciIO.resolvePre16MatAttrs(result);
    }

    return result;
  }

  /**
   * The version is written first and always as the newest ordinal, because every property below is
   * written in the current layout whatever version was loaded.
   */
  public default void save(TeciProps props, Function<IImage,String> imgSaver) {
    // always save current version
    props.setIfNotDefault(PROP_XML_VERSION, XmlVersion.curr().ordinal());

    // The raw MatProp type lets the value from get(prop) be passed to save without matching the
    // wildcard type of ALL's elements.
    for(MatProp prop : ALL) {
      prop.save(props, imgSaver, get(prop));
    }
  }

  /** {@link Set} of all uvSets required for this materials texture properties. */
  public default Set<String> getUVSets() {
    // MatUtil works out the set from this material's texture properties.
    return MatUtil.getUVSets(this);
  }

  /**
   * A Prop that also carries its XML codec, so each entry of ALL can read and write itself without
   * a central switch.
   */
  public static class MatProp<T> extends Prop<T> {
    /**
     * Receives the property store, an image to name function for texture images, and the value to
     * write.
     */
    public final TriConsumer<TeciProps, Function<IImage,String>, T> xmlSaver;
    /**
     * Builds the value from the property store, using the name to image function to resolve
     * textures.
     */
    public final BiFunction<TeciProps, Function<String,IImage>, T> xmlLoader;

    public MatProp(Object key, T defVal,
        TriConsumer<TeciProps, Function<IImage,String>, T> xmlSaver,
        BiFunction<TeciProps, Function<String,IImage>, T> xmlLoader) {
      super(key, defVal);
      this.xmlSaver=xmlSaver;
      this.xmlLoader=xmlLoader;
    }

    /**
     * Only delegates to xmlLoader, so the value and any default are decided by the function given
     * at construction.
     */
    public T load(TeciProps props, Function<String,IImage> imgLoader) {
      return xmlLoader.apply(props, imgLoader);
    }

    public void save(TeciProps props, Function<IImage,String> imgSaver, T val) {
      xmlSaver.accept(props, imgSaver, val);
    }
  }

  /** Helper method that gets the alpha value from diffuse and opacity color, 255 is full opaque, 0 is invisible.
   * <p>
   * The same logic is used as in {@link #getDiffuseColorWithOpacity()}.
   */
  public default int getAlphaFromDiffuseAndOpacity() {
    Color d = getColor(MatChannel.DIFFUSE);
    Color o = getColor(MatChannel.OPACITY);
    // Integer arithmetic truncates: a diffuse alpha of 200 and an opacity red of 128 give 25600 /
    // 255 = 100.
    return d.getAlpha() * o.getRed() / 255;
  }

  /** Helper method that gets the color from diffuse color but with alpha value from opacity.
   *
   * @return Color from diffuse and opacity channel
   */
  public default Color getDiffuseColorWithOpacity() {
    Color c = getColor(MatChannel.DIFFUSE);
    // A null diffuse color is passed straight back, so the opacity lookup and the color build are
    // skipped.
    if(c==null) return c;
    Color opac = getColor(MatChannel.OPACITY);
    // Same formula as getAlphaFromDiffuseAndOpacity, with opacity red as a 0 to 255 scale factor
    // on the diffuse alpha.
    final int a = c.getAlpha() * opac.getRed() / 255;
    // With an opacity red of 255 the alpha is unchanged and the existing color instance is
    // returned; otherwise a new color with the scaled alpha is built.
    if(a==c.getAlpha()) return c;
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
  }
}
