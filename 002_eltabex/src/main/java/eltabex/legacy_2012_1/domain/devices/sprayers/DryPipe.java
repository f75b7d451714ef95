/*
 * Keeps a dry pipe's delay, stored as a UnitDouble so it carries its unit, and two flags, each
 * behind a getter. Nothing in this class assigns them, so unread values stay null or false.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.sprayers.DryPipe}, as read from old model files. */
@Deprecated
public class DryPipe extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   private UnitDouble d_delay;
   public UnitDouble getDelay() { return d_delay; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
