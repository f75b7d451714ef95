package inferno.data2;

import java.io.Serializable;

import melvotra.util.theUtil;

/** Defines a drawable material that can be assigned for a particular GF's tris */
public class Material implements Serializable
{
  /** Serial version id */
  static final long serialVersionUID = 1L;

  /** Material image name, a background image that defines the coordinate system for the tris */
  public final String imageName;

  /** World width of the image given tri coordinates */
  public final double worldWidth;

  /** World height of the image given tri coordinates */
  public final double worldHeight;


  public Material(String imageName, double worldWidth, double worldHeight)
  {
    this.imageName = imageName;
    this.worldWidth = worldWidth;
    this.worldHeight = worldHeight;
  }

  @Override
  public boolean equals(Object obj)
  {
    // The image name and both world dimensions must all match, and imageName must not be null.
    return obj == this
        || obj instanceof Material
        && ((Material)obj).imageName.equals(imageName)
        && ((Material)obj).worldWidth == worldWidth
        && ((Material)obj).worldHeight == worldHeight;
  }

  @Override
  public int hashCode()
  {
    // Adds the hashes of the same three fields that equals compares, so equal materials hash the
    // same.
    return 153311119
      + imageName.hashCode()
      + theUtil.hashCode(worldWidth)
      + theUtil.hashCode(worldHeight);
  }
}
