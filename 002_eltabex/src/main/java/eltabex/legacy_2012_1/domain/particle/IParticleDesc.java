package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.IParticleDesc}, as read from old model files. */
@Deprecated
public interface IParticleDesc extends Serializable
{
   /**
    * Lets callers reach the output without testing the concrete description.
    */
   Output getOutput();
}
