package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.domain.IHeatBasedValue;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.ThermalProps}, as read from old model files. */
@Deprecated
public class ThermalProps implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Boxed, so null means no emissivity was stored. Specific heat and conductivity are
    * IHeatBasedValue rather than UnitDouble.
    */
   public Double d_emissivity;
   public UnitDouble d_absorptionCoeff;
   public IHeatBasedValue d_specificHeat;
   public UnitDouble d_density;
   public IHeatBasedValue d_conductivity;
}
