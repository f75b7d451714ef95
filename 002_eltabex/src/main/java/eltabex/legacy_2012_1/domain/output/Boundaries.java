package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class Boundaries implements Serializable
{
   private static final long serialVersionUID = 1L;
   public <R> R getQuantities() { return null; } //?
   private UnitDouble d_gaugeTemperature;
   public UnitDouble getGaugeTemperature() { return d_gaugeTemperature; }
   private UnitDouble d_pressCoeffCharVel;
   public UnitDouble getPressCoeffCharVel() { return d_pressCoeffCharVel; }
   private VelocitySign d_velocitySign;
   public VelocitySign getVelocitySign() { return d_velocitySign; }
}
