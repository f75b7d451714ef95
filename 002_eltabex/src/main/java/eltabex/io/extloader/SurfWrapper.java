/*
 * Adapts a surface for the external loader. Name and color pass straight through, and the
 * dimensions come from the appearance's width and height. Attributes are found through a static
 * table, filled once when the class loads, that maps each registered loader attribute key to an
 * appearance attribute. A texture found this way is replaced by the data store's object for that
 * texture.
 */
package eltabex.io.extloader;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;

import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.Texture;

import teltaria.IPyroSurface;
import teltaria.PyroTexture;

/**
 * Presents a surface to the external loader: its name, color, texture size and the attributes of
 * its appearance.
 */
public class SurfWrapper implements IPyroSurface
{
   /** The appearance attribute of each loader attribute. */
   private static final Map<String, IMatAttrs.MatProp<?>> ATTRS = new HashMap<>();
   /**
    * Only the keys registered here can be looked up; getAttribute returns null for any other
    * property.
    */
   static
   {
      put(BUMP, IMatAttrs.BUMP);
      put(BUMP_SCALE, IMatAttrs.BUMP_SCALE);
      put(AMBIENT_COLOR, IMatAttrs.AMBIENT_COLOR);
      put(AMBIENT_TEXTURE, IMatAttrs.AMBIENT_TEXTURE);
      put(AMBIENT_FADE, IMatAttrs.AMBIENT_FADE);
      put(DIFFUSE_COLOR, IMatAttrs.DIFFUSE_COLOR);
      put(DIFFUSE_TEXTURE, IMatAttrs.DIFFUSE_TEXTURE);
      put(DIFFUSE_FADE, IMatAttrs.DIFFUSE_FADE);
      put(EMISSIVE_COLOR, IMatAttrs.EMISSIVE_COLOR);
      put(EMISSIVE_TEXTURE, IMatAttrs.EMISSIVE_TEXTURE);
      put(EMISSIVE_FADE, IMatAttrs.EMISSIVE_FADE);
      put(NORMAL, IMatAttrs.NORMAL);
      put(OPACITY_COLOR, IMatAttrs.OPACITY_COLOR);
      put(OPACITY_TEXTURE, IMatAttrs.OPACITY_TEXTURE);
      put(OPACITY_FADE, IMatAttrs.OPACITY_FADE);
      put(REFLECTION_COLOR, IMatAttrs.REFLECTION_COLOR);
      put(REFLECTION_TEXTURE, IMatAttrs.REFLECTION_TEXTURE);
      put(REFLECTION_FADE, IMatAttrs.REFLECTION_FADE);
      put(SPECULAR_COLOR, IMatAttrs.SPECULAR_COLOR);
      put(SPECULAR_TEXTURE, IMatAttrs.SPECULAR_TEXTURE);
      put(SPECULAR_FADE, IMatAttrs.SPECULAR_FADE);
      put(SHININESS, IMatAttrs.SHININESS);
      put(SHININESS_TEXTURE, IMatAttrs.SHININESS_TEXTURE);
      put(OPTIONS, IMatAttrs.OPTIONS);
   }

   private static void put(Prop<?> prop, IMatAttrs.MatProp<?> matProp)
   {
      // Keyed by the property's key text rather than the Prop object, so any Prop with the same
      // key finds the entry; a second put with the same key would replace the first.
      ATTRS.put(prop.key, matProp);
   }

   private final DataStore d_store;
   private final Surface d_surf;

   public SurfWrapper(DataStore store, Surface surf)
   {
      d_store = store;
      d_surf = surf;
   }

   @Override
   public String getName()
   {
      return d_surf.getName();
   }

   @Override
   public Color getColor()
   {
      return d_surf.getColor();
   }

   /** @return the width and height in meters that the texture image covers, or null without a texture */
   @Override
   public double[] getDimensions()
   {
      Material app = d_surf.getAppearance();
      // Both width and height must be set; if either is missing the result is null, never a
      // half-filled array.
      if (app == null || app.getWidth() == null || app.getHeight() == null)
         return null;
      // Each side is read in meters, so the array is always { width, height } in that unit.
      return new double[] { app.getWidth().getValue(SI.METER), app.getHeight().getValue(SI.METER) };
   }

   @Override
   public PyroTexture getDiffuseTexture()
   {
      return getAttribute(DIFFUSE_TEXTURE);
   }

   /** @return the appearance's value of the attribute (textures with their image data), or null */
   @SuppressWarnings("unchecked")
   @Override
   public <T> T getAttribute(Prop<T> property)
   {
      IMatAttrs.MatProp<?> matProp = ATTRS.get(property.key);
      // Null both when the property has no mapping and when the surface holds no attributes at
      // all.
      if (matProp == null || d_surf.getAttributes() == null)
         return null;
      Object value = d_surf.getAttributes().get(matProp);
      if (value instanceof Texture)
         return (T) (((Texture) value).image == null ? null : d_store.getTexture((Texture) value));
      // The cast is unchecked, so a value of the wrong type fails only where the caller uses it.
      return (T) value;
   }
}
