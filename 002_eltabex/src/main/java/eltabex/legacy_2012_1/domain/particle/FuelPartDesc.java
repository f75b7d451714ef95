package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.FuelPartDesc}, as read from old model files. */
@Deprecated
public class FuelPartDesc extends GenericPartDesc
{
   private static final long serialVersionUID = 1L;
   /**
    * These hide the same-named GenericPartDesc fields, so code using a GenericPartDesc reference
    * reads the parent's copies.
    */
   public SizeDistribution d_sizeDist;
   public Pyrolysis d_pyrolysis;
   public ThermalProps d_thermalProps;
   public IColoring d_coloring;
   private Output d_output;
   public Output getOutput() { return d_output; }
}
