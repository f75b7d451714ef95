package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class ExSpec extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   private UnitDouble d_molWt;
   public UnitDouble getMolWt() { return d_molWt; }
   public <R> R getDNSType() { return null; } //?
   public <R> R getSigma() { return null; } //?
   public <R> R getEpsilonK() { return null; } //?
   private UnitDouble d_diffusivity;
   public UnitDouble getDiffusivity() { return d_diffusivity; }
   private UnitDouble d_viscosity;
   public UnitDouble getViscosity() { return d_viscosity; }
   private String d_fYI;
   public String getFYI() { return d_fYI; }
   private Double d_massFrac0;
   public Double getMassFrac0() { return d_massFrac0; }
   public <R> R getAbsorb() { return null; } //?
   public <R> R getMassExtinctionCoeff() { return null; } //?
   public <R> R isPredefined() { return null; } //?
}
