package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class ParticleInjection implements Serializable
{
   private static final long serialVersionUID = 1L;
   public Object d_numPartsPerCell; //?
   public UnitDouble d_dtInsert;
   public <R> R getMassFlux() { return null; } //?
   public <R> R getParticle() { return null; } //?
}
