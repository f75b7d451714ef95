/*
 * Holds particle phase-change data: a melting temperature, whether the particle evaporates, a
 * vaporization temperature and heat, and a vaporization species. FuelPyrolysis extends it with a
 * heat of combustion.
 */
package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.Pyrolysis}, as read from old model files. */
@Deprecated
public class Pyrolysis implements Serializable
{
   private static final long serialVersionUID = 1L;
   public UnitDouble d_meltingTemp;
   private boolean d_evaporates;
   public boolean evaporates() { return d_evaporates; }
   public UnitDouble d_vapTemp;
   public UnitDouble d_heatOfVap;
   private ExSpec d_vaporizationSpecies;
   public ExSpec getVaporizationSpecies() { return d_vaporizationSpecies; }
}
