package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.FloorManager}, as read from old model files. */
@Deprecated
public class FloorManager extends Composite<Floor>
{
   /**
    * Adds nothing but the type; flatten returns its floors.
    */
   private static final long serialVersionUID = 1L;
}
