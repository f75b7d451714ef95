package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.SurfaceManager}, as read from old model files. */
@Deprecated
public class SurfaceManager extends Composite<Surface>
{
   private static final long serialVersionUID = 1L;
   /**
    * Linear search in flatten() order. Returns the first surface with an equal, case-sensitive
    * name, or null if none matches; a null argument never matches.
    */
   public Surface get(String name)
   {
      for (Surface surf : flatten())
         if (surf.getName().equals(name))
            return surf;
      return null;
   }
   /** Adds the predefined surfaces INERT, OPEN, MIRROR and HVAC. */
   public void addDefaults()
   {
      add(new Surface("INERT", new SurfDescStatic.Inert()));
      add(new Surface("OPEN", new SurfDescStatic.Open()));
      add(new Surface("MIRROR", new SurfDescStatic.Mirror()));
      add(new Surface("HVAC", new SurfDescStatic.Hvac()));
   }
}
