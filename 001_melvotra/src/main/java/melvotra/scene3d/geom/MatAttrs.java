package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import melvotra.util.PropertySet;
import melvotra.util.theUtil;

/** Material attributes. */
public class MatAttrs implements IMatAttrs, Serializable {
  /**
   * Serialized data depends on this value; changing it makes existing streams unreadable.
   */
  static final long serialVersionUID = 1L;

  private final PropertySet d_props;

  public MatAttrs() {
    // An empty list is valid because the pair loop runs zero times, so every property reads as its
    // default.
    this(Collections.emptyList());
  }

  public MatAttrs(Color diffuseColor, Texture diffuseTex, double diffuseFade) {
    this(diffuseColor, diffuseTex, diffuseFade, NORMAL.defVal);
  }

  public MatAttrs(Color diffuseColor, Texture diffuseTex, double diffuseFade, Texture normal) {
    this(diffuseColor, diffuseTex, diffuseFade, SPECULAR_COLOR.defVal, SPECULAR_TEXTURE.defVal, SPECULAR_FADE.defVal, normal, OPTIONS.defVal);
  }

  public MatAttrs(Color diffuseColor, Texture diffuseTex, double diffuseFade, Color specColor, Texture specTex, double specFade, Texture normal, int options) {
    this(
        DIFFUSE_COLOR, diffuseColor,
        DIFFUSE_TEXTURE, diffuseTex,
        DIFFUSE_FADE, diffuseFade,
        SPECULAR_COLOR, specColor,
        SPECULAR_TEXTURE, specTex,
        SPECULAR_FADE, specFade,
        NORMAL, normal,
        OPTIONS, options
        );
  }

  public MatAttrs(Object... props) {
    this(Arrays.asList(props));
  }

  public MatAttrs(List<Object> props) {
    // Arguments are alternating property and value pairs. With assertions disabled, an odd count
    // fails at props.get(i+1) with an index exception.
    assert props.size()%2==0;

    d_props=new PropertySet();
    for(int i=0; i<props.size(); i+=2) {
      // Values are stored only when they differ from the property default, so a default value
      // leaves the property undefined.
      d_props.setIfNotDefault((Prop)props.get(i+0), props.get(i+1));
    }
  }

  /** Implement equals so MatAttrs can be used in Sets Maps */
  @Override public boolean equals(Object obj) {
    if(obj==this) return true;
    if(!(obj instanceof IMatAttrs)) return false;
    final IMatAttrs attrs = (IMatAttrs)obj;
    // Equality compares all properties in ALL by value, so a MatAttrs can equal another IMatAttrs
    // implementation with the same values. hashCode uses the same list, keeping the two
    // consistent.
    return compare(attrs, ALL);
  }

  @Override public int hashCode() {
    return hash(ALL);
  }

  /** Throws {@link UnsupportedOperationException}. Use {@link #apply} instead. */
  @Override public <T> void set(Prop<T> prop, T val) {
    // enforce immutable property set
    throw new UnsupportedOperationException();
  }

  /** Throws {@link UnsupportedOperationException}. Use {@link #apply} instead. */
  @Override public <T> void remove(Prop<T> prop) {
    // enforce immutable property set
    throw new UnsupportedOperationException();
  }

  /** Return a new {@link MatAttrs} which combined the properties of this object with those of the specified {@link IMatAttrs}.
   * In case a property override exists, the prop will take the property value of the specified {@link IMatAttrs}.
   *
   * @param attrs Source of properties that apply to the result object.
   * @param props List of properties the use defines for the result object.
   * @return New {@link MatAttrs} with properties from this object and applied properties from attrs.
   */
  public MatAttrs mergeWith(IMatAttrs attrs, Collection<? extends Prop<?>> props) {
    // The order matters: this object's values are copied first, then values from attrs for the
    // listed props override them.
    final MatAttrs result = new MatAttrs();
    result.d_props.merge(this.d_props, ALL);
    result.d_props.merge(attrs, props);
    return result;
  }

  @Override public <T> T get(Prop<T> prop) {
    return d_props.get(prop);
  }

  @Override public <T> boolean isDefined(Prop<T> prop) {
    return d_props.isDefined(prop);
  }

  public <T> MatAttrs apply(Prop<T> prop, T val) {
    final MatAttrs result = new MatAttrs();
    // Copies every property before the override, because the result starts out empty.
    result.d_props.merge(this.d_props, ALL);
    result.d_props.setIfNotDefault(prop, val);
    return result;
  }

  /**
   * Same pair layout as the List constructor: property, value, property, value.
   */
  public <T> MatAttrs apply(Object... props) {
    assert props.length%2==0;

    final MatAttrs result = new MatAttrs();
    result.d_props.merge(this.d_props, ALL);
    for(int i=0; i<props.length; i+=2) {
      result.d_props.setIfNotDefault((Prop)props[i+0], props[i+1]);
    }
    return result;
  }

  /** Apply new attributes to previous. */
  public <T> MatAttrs applyColor(MatChannel chnl, Color val) {
    final MatAttrs result = new MatAttrs();
    result.d_props.merge(this.d_props, ALL);

    // Channels without a matching color property, including SHININESS and ROUGHNESS, leave the
    // copy unchanged.
    switch(chnl) {
      case AMBIENT : break;
      case BUMP : break;
      case DIFFUSE : result.d_props.setIfNotDefault(DIFFUSE_COLOR, val); break;
      case EMISSIVE : result.d_props.setIfNotDefault(EMISSIVE_COLOR, val);break;
      case NORMAL : break;
      case OPACITY : result.d_props.setIfNotDefault(OPACITY_COLOR, val);break;
      case REFLECTION : result.d_props.setIfNotDefault(REFLECTION_COLOR, val);break;
      case SPECULAR : result.d_props.setIfNotDefault(SPECULAR_COLOR, val);break;
      case METALLIC : result.d_props.setIfNotDefault(METALLIC_COLOR, val);break;
    }

    return result;
  }

  /** Create a new material with the updated material attribute. */
  public <T> MatAttrs applyFade(MatChannel chnl, double val) {
    final MatAttrs result = new MatAttrs();
    result.d_props.merge(this.d_props, ALL);

    // Only channels that have a fade property are changed; the rest return an unchanged copy.
    switch(chnl) {
      case AMBIENT : break;
      case BUMP : break;
      case DIFFUSE : result.d_props.setIfNotDefault(DIFFUSE_FADE, val); break;
      case EMISSIVE : result.d_props.setIfNotDefault(EMISSIVE_FADE, val);break;
      case NORMAL : break;
      case OPACITY :  result.d_props.setIfNotDefault(OPACITY_FADE, val);break;
      case REFLECTION : result.d_props.setIfNotDefault(REFLECTION_FADE, val);break;
      case SPECULAR : result.d_props.setIfNotDefault(SPECULAR_FADE, val);break;
      case METALLIC : break;
    }

    return result;
  }

  /** Create a new material with the updated material attribute. */
  public <T> MatAttrs applyTexture(MatChannel chnl, Texture val) {
    final MatAttrs result = new MatAttrs();
    result.d_props.merge(this.d_props, ALL);

    switch(chnl) {
      case AMBIENT : break;
      case BUMP : result.d_props.setIfNotDefault(BUMP, val); break;
      case DIFFUSE : result.d_props.setIfNotDefault(DIFFUSE_TEXTURE, val); break;
      case EMISSIVE : result.d_props.setIfNotDefault(EMISSIVE_TEXTURE, val);break;
      case NORMAL : result.d_props.setIfNotDefault(NORMAL, val);break;
      case OPACITY : result.d_props.setIfNotDefault(OPACITY_TEXTURE, val);break;
      case REFLECTION : result.d_props.setIfNotDefault(REFLECTION_TEXTURE, val);break;
      case SPECULAR : result.d_props.setIfNotDefault(SPECULAR_TEXTURE, val);break;
      case METALLIC : result.d_props.setIfNotDefault(METALLIC_TEXTURE, val); break;
      case SHININESS: result.d_props.setIfNotDefault(SHININESS_TEXTURE, val); break;
      case ROUGHNESS: result.d_props.setIfNotDefault(ROUGHNESS_TEXTURE, val); break;
    }

    return result;
  }

  /** Create a new material with the updated material attribute. */
  public <T> MatAttrs applyValue(MatChannel chnl, double val) {
    final MatAttrs result = new MatAttrs();
    result.d_props.merge(this.d_props, ALL);

    switch(chnl) {
      case AMBIENT : break;
      case DIFFUSE : break;
      case EMISSIVE : break;
      case NORMAL : break;
      // The float Color constructor requires 0..1 and throws IllegalArgumentException outside that
      // range. getValue reads this back from the red component, e.g. 0.5 becomes red 128.
      case OPACITY :
        Color temp = new Color((float)val, (float)val, (float)val, 1.0f);
        result.d_props.setIfNotDefault(OPACITY_COLOR, temp); break;
      case REFLECTION : break;
      case SPECULAR : break;
      case METALLIC :
        temp = new Color((float)val, (float)val, (float)val, 1.0f);
        result.d_props.setIfNotDefault(METALLIC_COLOR, temp); break;
      case SHININESS:
        result.d_props.setIfNotDefault(SHININESS, val);
        break;
      case ROUGHNESS:
        temp = new Color((float) val, (float) val, (float) val, 1.0f);
        result.d_props.setIfNotDefault(ROUGHNESS_COLOR, temp);
        break;
    }

    return result;
  }

  /** Create a new material with the updated workflow. */
  public <T> MatAttrs applyWorkflow(Workflow wf) {
    final MatAttrs result = new MatAttrs();
    result.d_props.merge(this.d_props, ALL);

    result.d_props.setIfNotDefault(WORKFLOW, wf);

    return result;
  }

  /**
   * Streams written without d_props leave the final field null; it is replaced with an empty set
   * so get does not fail. The field is final, so it cannot be assigned directly here.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();

    if(d_props==null) {
      // field missing from the serialized data
      try {
        theUtil.assignFinalField(this, MatAttrs.class, "d_props", new PropertySet());
      } catch (Throwable t) {
        // If assignment fails, the error is only printed and d_props stays null, so later calls to
        // get will throw.
        t.printStackTrace();
      }
    }
  }

  /** Helper for a specific use case : set the color and opacity at once.
   * The color might contain alpha value, then the opacity is set too (and diffuse too).
   * <p>
   * Opacity texture is ignored, if the returned instance is assigned to a Material, this
   * should be taken into account.
   *
   * @param col Color that is to be applied to the attribute. Might contain alpha! May be null
   * @return Instance with applied changes.
   */
  public MatAttrs applyColorToDiffuseAndOpacity(Color col) {
    int a = 255;
    // A fully opaque or null color keeps opacity at 255; otherwise alpha moves into OPACITY_COLOR
    // and the diffuse color becomes opaque. For example, alpha 128 gives diffuse with alpha 255
    // and opacity gray (128,128,128).
    if(col!=null && col.getAlpha()!=a) {
      a = col.getAlpha();
      col = new Color(col.getRed(), col.getGreen(), col.getBlue());
    }
    // Passing a null col sets nothing for diffuse, so the existing diffuse color is kept in the
    // copy.
    return this.apply(DIFFUSE_COLOR, col, OPACITY_COLOR, new Color(a, a, a));
  }
}
