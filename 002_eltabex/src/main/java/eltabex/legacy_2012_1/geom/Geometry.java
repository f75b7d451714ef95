package eltabex.legacy_2012_1.geom;

import java.io.Serializable;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

public class Geometry implements Serializable
{
   private static final long serialVersionUID = 1L;
   /** The length unit of model geometry. */
   public static final Unit LU = SI.METER;
}
