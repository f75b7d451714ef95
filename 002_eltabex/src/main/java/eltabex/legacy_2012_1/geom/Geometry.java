package eltabex.legacy_2012_1.geom;

import java.io.Serializable;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** The EltaBex 2012.1 form of {@code eltabex.geom.Geometry}, as read from old model files. */
@Deprecated
public class Geometry implements Serializable
{
   /**
    * Static fields are not written, so LU is never taken from a file.
    */
   private static final long serialVersionUID = 1L;
   /** The length unit of model geometry. */
   public static final Unit LU = SI.METER;
}
