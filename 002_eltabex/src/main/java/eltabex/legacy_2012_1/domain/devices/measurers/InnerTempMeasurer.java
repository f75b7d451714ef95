/*
 * Holds the attached point location and depth of an inner temperature device, plus two flags, each
 * behind a read-only getter. Nothing in this class writes the fields, so unread ones stay null or
 * false.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.measurers.InnerTempMeasurer}, as read from old model files. */
@Deprecated
public class InnerTempMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private AttachedPointLoc d_attachedLocation;
   public AttachedPointLoc getAttachedLocation() { return d_attachedLocation; }
   private UnitDouble d_depth;
   public UnitDouble getDepth() { return d_depth; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
