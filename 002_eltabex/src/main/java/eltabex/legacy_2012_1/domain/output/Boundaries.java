/*
 * Holds boundary output settings read from old model files: a list of quantities, a gauge
 * temperature, a pressure-coefficient characteristic velocity, a velocity sign, and enabled and
 * mix-fraction flags.
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.jscience.physics.units.SI;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.Boundaries}, as read from old model files. */
@Deprecated
public class Boundaries implements IPyroObject, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * These initializers run only when the object is built with new. Default deserialization of a
    * Serializable class skips them, so an object read from a file carries the stored values, and a
    * field missing from the stream stays null or false rather than 20 °C, 1 m/s, ALWAYS_POSITIVE
    * or true.
    */
   private List<IQuantity> d_quantities = new ArrayList<IQuantity>();
   public List<IQuantity> getQuantities() { return d_quantities; }
   private UnitDouble d_gaugeTemperature = new UnitDouble(20, SI.CELSIUS);
   public UnitDouble getGaugeTemperature() { return d_gaugeTemperature; }
   private UnitDouble d_pressCoeffCharVel = new UnitDouble(1, SI.METER.divide(SI.SECOND));
   public UnitDouble getPressCoeffCharVel() { return d_pressCoeffCharVel; }
   private VelocitySign d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
   public VelocitySign getVelocitySign() { return d_velocitySign; }
   private boolean d_enabled = true;
   public boolean isEnabled() { return d_enabled; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
