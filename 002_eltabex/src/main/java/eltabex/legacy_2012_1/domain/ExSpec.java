/*
 * Holds one species as read from a 2012.1 model file, with its physical properties, and swaps the
 * species made by ExSpecList for the shared instances when it is read.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.ExSpec}, as read from old model files. */
@Deprecated
public class ExSpec extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /** A species of the program: a mixture fraction species, or a predefined one. */
   ExSpec(String name, boolean mixFracOnly)
   {
      setName(name);
      d_mixFracOnly = mixFracOnly;
      // A species made by this constructor is either a mixture fraction species or a predefined
      // one, never both.
      d_predefined = !mixFracOnly;
   }
   /** The program's own species are read as the one instance the program holds. */
   private Object readResolve()
   {
      // Java serialization calls readResolve and keeps its result in place of the read object. A
      // mixture fraction species takes the MIXFRAC_EXSPECS entry of the same name, so a stored
      // OXYGEN becomes MIXFRAC_EXSPECS[1]. A predefined one takes its PREDEFINED entry. A name
      // with no match keeps the read object, and a mixture fraction species is never looked up in
      // PREDEFINED.
      if (d_mixFracOnly)
      {
         for (ExSpec spec : ExSpecList.MIXFRAC_EXSPECS)
            if (spec.getName().equals(getName()))
               return spec;
      }
      else if (d_predefined && ExSpecList.PREDEFINED.containsKey(getName()))
         return ExSpecList.PREDEFINED.get(getName());
      return this;
   }
   private UnitDouble d_molWt;
   public UnitDouble getMolWt() { return d_molWt; }
   private int d_dNSType;
   public int getDNSType() { return d_dNSType; }
   private UnitDouble d_sigma;
   public UnitDouble getSigma() { return d_sigma; }
   private UnitDouble d_epsilonK;
   public UnitDouble getEpsilonK() { return d_epsilonK; }
   private UnitDouble d_diffusivity;
   public UnitDouble getDiffusivity() { return d_diffusivity; }
   private UnitDouble d_viscosity;
   public UnitDouble getViscosity() { return d_viscosity; }
   private Double d_massFrac0;
   public Double getMassFrac0() { return d_massFrac0; }
   private boolean d_absorb;
   public boolean getAbsorb() { return d_absorb; }
   private UnitDouble d_massExtinctionCoeff;
   public UnitDouble getMassExtinctionCoeff() { return d_massExtinctionCoeff; }
   private boolean d_predefined;
   public boolean isPredefined() { return d_predefined; }
   public double d_ambMassFracO2;
   public double d_hydrogen;
   public double d_carbon;
   public double d_oxygen;
   public double d_nitrogen;
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
