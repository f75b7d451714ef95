/*
 * Stores a named heat link model: unit-bearing rti, initial and activation temperatures and the
 * two mixture-fraction flags. HeatLinkModelMgr gathers these, and heat detectors refer to them.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.detectors.HeatLinkModel}, as read from old model files. */
@Deprecated
public class HeatLinkModel extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /**
    * All three values are UnitDouble and may be null on a new instance.
    */
   private UnitDouble d_rti;
   public UnitDouble getRti() { return d_rti; }
   private UnitDouble d_initialTemp;
   public UnitDouble getInitialTemp() { return d_initialTemp; }
   private UnitDouble d_activationTemp;
   public UnitDouble getActivationTemp() { return d_activationTemp; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
