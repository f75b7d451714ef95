package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.Output}, as read from old model files. */
@Deprecated
public class Output implements Serializable
{
   private static final long serialVersionUID = 1L;
   public UnitDouble d_age;
   /**
    * Reads as 0 when the stream lacks it.
    */
   public int d_samplingFactor;
}
