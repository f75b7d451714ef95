/*
 * Particle injection settings: a count per cell and an insert interval as public fields, plus a
 * time-based mass flux and a Particle read through getters.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.ParticleInjection}, as read from old model files. */
@Deprecated
public class ParticleInjection implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Defaults to 0 if the stream lacks this field.
    */
   public int d_numPartsPerCell;
   public UnitDouble d_dtInsert;
   private TimeBasedValue<UnitDouble> d_massFlux;
   public TimeBasedValue<UnitDouble> getMassFlux() { return d_massFlux; }
   private Particle d_particle;
   public Particle getParticle() { return d_particle; }
}
