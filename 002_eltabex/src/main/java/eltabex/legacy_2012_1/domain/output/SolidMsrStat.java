/*
 * Represents a solid-phase measurement statistic in its old form. Like GasMsrStat it has a
 * quantity, a list of Integer statistics and a geometry, and it adds a set of surfaces. Both
 * classes implement IMeasurementStat, so StatisticMgr can hold either one.
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.SolidMsrStat}, as read from old model files. */
@Deprecated
public class SolidMsrStat extends NamedPyroObject implements IMeasurementStat
{
   private static final long serialVersionUID = 1L;
   /**
    * Held as a Set, so the same surface is not listed twice.
    */
   private Set<Surface> d_surfaces;
   public Set<Surface> getSurfaces() { return d_surfaces; }
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private List<Integer> d_stats;
   public List<Integer> getStats() { return d_stats; }
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
