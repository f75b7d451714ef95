package eltabex.legacy_2012_1.domain.hvac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.hvac.HvacList}, as read from old model files. */
@Deprecated
public class HvacList extends Composite<IPyroObject>
{
   /**
    * Accepts any IPyroObject; the element type is not narrowed further.
    */
   private static final long serialVersionUID = 1L;
}
