/*
 * Holds a background image of a 2012.1 model as read from an old file: the image itself, the
 * transform that places it in model space, and its opacity, all read through getters.
 */
package eltabex.legacy_2012_1.domain.texture;

import eltabex.legacy_2012_1.melvotra.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.melvotra.image.Image;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.texture.ModelImage}, as read from old model files. */
@Deprecated
public class ModelImage implements Serializable
{
   private static final long serialVersionUID = 1L;
   private Image d_image;
   public Image getImage() { return d_image; }
   private BGImageXform d_lWTransform;
   public BGImageXform getLWTransform() { return d_lWTransform; }
   private float d_opacity;
   public float getOpacity() { return d_opacity; }
}
