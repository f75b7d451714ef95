/*
 * Stores a nozzle's free point location, the spray model it uses and two flags, each exposed by a
 * read-only getter. Nothing here assigns the fields, so a nozzle that was read without them
 * returns null.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.sprayers.Nozzle}, as read from old model files. */
@Deprecated
public class Nozzle extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   private SprayModel d_sprayModel;
   public SprayModel getSprayModel() { return d_sprayModel; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
