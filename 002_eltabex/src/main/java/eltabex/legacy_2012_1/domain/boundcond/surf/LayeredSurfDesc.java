/*
 * A layered surface description whose public fields gather composition, geometry, injections, fuel
 * reaction and slip setting.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.LayeredSurfDesc}, as read from old model files. */
@Deprecated
public class LayeredSurfDesc implements ISurfDesc, Serializable
{
   private static final long serialVersionUID = 1L;
   public UnitDouble d_surfDensity;
   public Geometry d_geom;
   public boolean d_burnAway;
   public ZonePath d_leakPath;
   public ParticleInjection d_partInj;
   public SpecInjList d_specInj;
   public SurfComposition d_surfComp;
   public Fuel.IReaction d_iReac;
   public ISlip d_slip;

   public enum Geometry implements Serializable
   {
      /**
       * Enum constants are serialized by name, so renaming one breaks reading stored values; the
       * declared serialVersionUID has no effect for an enum.
       */
      FLAT, CYLINDRICAL, SPHERICAL;
      private static final long serialVersionUID = 1L;
   }
}
