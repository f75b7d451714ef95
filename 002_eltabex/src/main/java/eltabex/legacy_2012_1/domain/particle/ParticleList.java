package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.ParticleList}, as read from old model files. */
@Deprecated
public class ParticleList extends Composite<Particle>
{
   private static final long serialVersionUID = 1L;
   /** Adds the default particle, a tracer. */
   public void addDefaults()
   {
      // Each call adds another tracer; nothing here looks for an existing one.
      Particle tracer = new Particle();
      tracer.setName("Tracer");
      add(tracer);
   }
}
