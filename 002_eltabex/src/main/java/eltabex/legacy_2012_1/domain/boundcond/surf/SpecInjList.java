package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Collection;

public class SpecInjList implements Serializable
{
   private static final long serialVersionUID = 1L;
   private Collection<SpeciesInjection> d_injections;
   public Collection<SpeciesInjection> getInjections() { return d_injections; }
   public int injType;
}
