package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.TimeFunction;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.SpeciesInjection}, as read from old model files. */
@Deprecated
public class SpeciesInjection implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Typed as Object, so any stored value is accepted; callers must check its runtime type.
    */
   public Object val;
   public TimeFunction func;
   public ExSpec species;
}
