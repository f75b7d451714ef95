/*
 * Stores a time-delay control: a unit-bearing delay, one input pin and the two mixture-fraction
 * flags, all read-only.
 */
package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.controls.TimeDelayCtrl}, as read from old model files. */
@Deprecated
public class TimeDelayCtrl extends NamedPyroObject implements IControl
{
   private static final long serialVersionUID = 1L;
   /**
    * Held as UnitDouble rather than a bare number, so the stored unit travels with the value; a
    * new instance reports null.
    */
   private UnitDouble d_timeDelay;
   public UnitDouble getTimeDelay() { return d_timeDelay; }
   private IInPin d_inputPin;
   public IInPin getInputPin() { return d_inputPin; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
