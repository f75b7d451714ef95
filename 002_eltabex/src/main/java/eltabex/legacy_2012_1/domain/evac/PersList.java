package eltabex.legacy_2012_1.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.evac.PersList}, as read from old model files. */
@Deprecated
public class PersList extends Composite<Pers>
{
   /**
    * Must stay 1L so that old model files still deserialize.
    */
   private static final long serialVersionUID = 1L;
}
