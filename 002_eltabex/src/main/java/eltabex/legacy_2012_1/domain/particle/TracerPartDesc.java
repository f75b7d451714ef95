package eltabex.legacy_2012_1.domain.particle;

import java.awt.Color;
import java.io.Serializable;

public class TracerPartDesc implements IParticleDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public Color d_color;
   private Output d_output;
   public Output getOutput() { return d_output; }
}
