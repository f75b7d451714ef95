/*
 * Holds the model's raster images as a composite whose elements are screened by a shared filter
 * built from the RasterImage and GeomComposite types. getName always reports the localized
 * "Background Images", not the empty name given to the superclass.
 */
package merlin.data.image;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import melvotra.util.TypeFilter;

/**
 * Container to group the background images in the model.
 */
public class ImageGroup extends GeomComposite<RasterImage> {
  public static final long serialVersionUID_old = -4652532199843815353L;
  public static final long serialVersionUID = 9212342643049677319L;

  public ImageGroup() {
    super("");
  }
  
  private static final Predicate<ICompElement> s_filter =
      new TypeFilter(RasterImage.class, GeomComposite.class);
  
  @Override public Predicate<ICompElement> getFilter() {
    return s_filter;
  }
  
  @Override public String getName() {
    return Intl.intl("Background Images");
  }
}
