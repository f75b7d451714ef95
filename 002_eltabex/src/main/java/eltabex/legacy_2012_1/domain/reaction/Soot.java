package eltabex.legacy_2012_1.domain.reaction;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.reaction.Soot}, as read from old model files. */
@Deprecated
public class Soot implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Only the maximum visibility carries a unit; the other two are plain numbers.
    */
   public UnitDouble d_maxVisibility;
   public double d_visFactor;
   public double d_hydrogenFrac;
}
