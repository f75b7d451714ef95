/*
 * Carries a surface's temperature regulation settings: a flag choosing net heat flux regulation,
 * plus public unit-bearing values for net heat flux, temperature and heat flux, an emissivity and
 * a ramp-up time function.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.TempRegulation}, as read from old model files. */
@Deprecated
public class TempRegulation implements Serializable
{
   private static final long serialVersionUID = 1L;
   private boolean d_netHeatFluxTR;
   public boolean isNetHeatFluxTR() { return d_netHeatFluxTR; }
   public UnitDouble d_netHeatFlux;
   public double d_emissivity;
   public UnitDouble d_temperature;
   public TimeFunction d_rampup;
   public UnitDouble d_heatFlux;
}
