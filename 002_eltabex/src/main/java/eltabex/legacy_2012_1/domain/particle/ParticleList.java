package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class ParticleList extends Composite<Particle>
{
   private static final long serialVersionUID = 1L;
   /** Adds the default particle, a tracer. */
   public void addDefaults()
   {
      Particle tracer = new Particle();
      tracer.setName("Tracer");
      add(tracer);
   }
}
