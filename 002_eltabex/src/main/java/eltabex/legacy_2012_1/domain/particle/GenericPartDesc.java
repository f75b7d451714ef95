package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.GenericPartDesc}, as read from old model files. */
@Deprecated
public class GenericPartDesc implements IParticleDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public SizeDistribution d_sizeDist;
   public ThermalProps d_thermalProps;
   public Pyrolysis d_pyrolysis;
   public IColoring d_coloring;
   /**
    * FuelPartDesc redeclares all these fields, so its values live apart from these.
    */
   private Output d_output;
   public Output getOutput() { return d_output; }
}
