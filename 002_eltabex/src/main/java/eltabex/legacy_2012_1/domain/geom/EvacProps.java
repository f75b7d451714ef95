package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.Grid;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.EvacProps}, as read from old model files. */
@Deprecated
public class EvacProps implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * These are public and not renamed, because the stream matches fields by name.
    */
   public int evacuation;
   public Grid mesh;
}
