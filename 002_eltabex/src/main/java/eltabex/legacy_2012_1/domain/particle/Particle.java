package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class Particle extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   private IParticleDesc d_description;
   public IParticleDesc getDescription() { return d_description; }
   private CustomFDSProps d_customFDSProps;
   public CustomFDSProps getCustomFDSProps() { return d_customFDSProps; }
   private String d_fYI;
   public String getFYI() { return d_fYI; }
}
