package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.TimeFunction;
import java.io.Serializable;

public class SpeciesInjection implements Serializable
{
   private static final long serialVersionUID = 1L;
   public Object val;
   public TimeFunction func;
   public ExSpec species;
}
