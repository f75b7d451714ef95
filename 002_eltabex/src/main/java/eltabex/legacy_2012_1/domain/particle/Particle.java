/*
 * Holds a named particle type from old files: a description, custom FDS properties and two flags.
 * The description is an IParticleDesc, such as the tracer, water, generic or fuel classes, and
 * each of these carries its own Output.
 */
package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.Particle}, as read from old model files. */
@Deprecated
public class Particle extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private IParticleDesc d_description;
   public IParticleDesc getDescription() { return d_description; }
   private CustomFDSProps d_customFDSProps;
   public CustomFDSProps getCustomFDSProps() { return d_customFDSProps; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
