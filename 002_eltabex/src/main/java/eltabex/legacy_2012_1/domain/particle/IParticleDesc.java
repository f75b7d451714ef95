package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

public interface IParticleDesc extends Serializable
{
   Output getOutput();
}
