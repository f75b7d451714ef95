package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Collection;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.SpecInjList}, as read from old model files. */
@Deprecated
public class SpecInjList implements Serializable
{
   private static final long serialVersionUID = 1L;
   private Collection<SpeciesInjection> d_injections;
   /**
    * Returns the stored collection itself, not a copy, and null if the stream held none.
    */
   public Collection<SpeciesInjection> getInjections() { return d_injections; }
   public int injType;
}
