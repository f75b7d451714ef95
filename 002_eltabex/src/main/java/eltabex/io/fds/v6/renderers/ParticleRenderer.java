package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Writes particle types as PART records: a massless tracer, a liquid droplet of its species or a
 * solid particle of its surface, with its median diameter, colour, age and sampling, and its
 * additional fields. Other records (SURF, PROP, INIT, output) name them by their ID.
 */
public class ParticleRenderer extends AFDS6UniqueRenderer
{
   /** The unit type of particle diameters (µm). */
   private static final int DIAMETER_UNIT = 90;

   public ParticleRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Particle.class);
   }

   @Override
   public boolean markDependency(eltabex.domain.dependencies.DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
   {
      // Every particle is accepted as a dependency.
      return true;
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      Particle part = (Particle) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("PART");
      rec.setValue("ID", getNameMap().mapToName("PART", part));
      // At most one of MASSLESS, SPEC_ID and SURF_ID is written. A liquid without species or a
      // solid without surface gets none of them.
      if (part.isType(Particle.Type.TRACER))
         rec.setValue("MASSLESS", true);
      else if (part.isType(Particle.Type.LIQUID) && part.getSpecies() != null)
         rec.setValue("SPEC_ID", getNameMap().getName(part.getSpecies()));
      else if (part.isType(Particle.Type.SOLID) && part.getSurface() != null)
         rec.setValue("SURF_ID", getNameMap().getName(part.getSurface()));
      // DIAMETER is written only for a non-tracer with a constant diameter. The cast to UnitDouble
      // relies on that isConstant check.
      if (!part.isType(Particle.Type.TRACER) && part.getDiameter().isConstant())
         rec.setValue("DIAMETER", ((UnitDouble) part.getDiameter().val).getValue(SIUS.unit(DIAMETER_UNIT)));
      rec.setValue("STATIC", part.isStatic(), false);
      // AGE and SAMPLING_FACTOR are written only when the particle has output settings.
      if (part.getOutput() != null)
      {
         rec.setValue("AGE", part.getOutput().d_age, false);
         rec.setValue("SAMPLING_FACTOR", part.getOutput().d_samplingFactor, false);
      }
      // RGB is written only for a constant colouring that has a colour.
      if (part.getColoring() instanceof ConstColoring && ((ConstColoring) part.getColoring()).color != null)
         renderColor(rec, true, ((ConstColoring) part.getColoring()).color, "RGB", null, null);
      if (part.getFYI() != null && !part.getFYI().isEmpty())
         rec.setValue("FYI", part.getFYI());
      renderCustomFDSProps(rec, part);
      props.render(rec, part);
      return true;
   }
}
