package eltabex.legacy_2012_1.domain.particle;

import java.awt.Color;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.TracerPartDesc}, as read from old model files. */
@Deprecated
public class TracerPartDesc implements IParticleDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Carries no size, thermal or pyrolysis data, unlike the other descriptions.
    */
   public Color d_color;
   private Output d_output;
   public Output getOutput() { return d_output; }
}
