package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.io.Serializable;

public interface FDSObject extends IModelObj
{
   private Color[] d_colors;
   public Color[] getColors() { return d_colors; }
   public <R> R getEvac() { return null; } //?
}
