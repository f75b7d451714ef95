package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import java.io.Serializable;

public class Plot3d implements Serializable
{
   private static final long serialVersionUID = 1L;
   public <R> R getQuantities() { return null; } //?
   private VelocitySign d_velocitySign;
   public VelocitySign getVelocitySign() { return d_velocitySign; }
}
