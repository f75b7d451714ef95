package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.ReacByproducts}, as read from old model files. */
@Deprecated
public class ReacByproducts implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * These are boxed, so null means no value was stored. d_nuFuel, a primitive, reads as 0 in that
    * case.
    */
   public Double d_nuWater;
   public Double d_nuResidue;
   private NamedPyroObject d_residue;
   public NamedPyroObject getResidue() { return d_residue; }
   public double d_nuFuel;
   public UnitDouble d_heat;
}
