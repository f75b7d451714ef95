package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Parses PART records into particle types: MASSLESS gives a tracer, SURF_ID a solid particle of
 * the surface, otherwise a liquid droplet of its species (a predefined species the file does not
 * declare is added to the model, as for a new liquid particle). The diameter, colour, age,
 * sampling and STATIC are read; the other fields are kept with the particle as read.
 */
public class ParticleParser extends AFDS6Parser
{
   /** The unit type of particle diameters (µm). */
   private static final int DIAMETER_UNIT = 90;

   public ParticleParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("PART");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String id = parseName(rec, "ID", Particle.class);
      // With no ID the record returns false and is kept as an additional record.
      if (id == null || id.isEmpty())
      {
         addWarning(rec, Intl.intl("Particle has no ID."), Intl.intl("Adding particle to additional records section."));
         return false;
      }
      // These are the fields read here. SURF_ID, SPEC_ID and DIAMETER are added only when taken,
      // so an unknown surface or species, or a tracer's diameter, stays with the particle as an
      // additional field.
      Set<String> used = new HashSet<>(Set.of("ID", "MASSLESS", "STATIC", "AGE", "SAMPLING_FACTOR", "RGB", "COLOR", "FYI"));
      // MASSLESS takes precedence over SURF_ID.
      Particle.Type type = rec.getBoolean("MASSLESS", true) ? Particle.Type.TRACER
         : rec.contains("SURF_ID") ? Particle.Type.SOLID : Particle.Type.LIQUID;
      Output output = rec.contains("AGE") ? new Output(rec.getUnitDouble("AGE"), rec.getInteger("SAMPLING_FACTOR", true))
         : new Output(rec.getInteger("SAMPLING_FACTOR", true));
      Color color = parseColor(rec, "RGB", "COLOR", null, false);
      Particle part = new Particle(id, type, output, color != null ? new ConstColoring(color) : null);

      if (type == Particle.Type.SOLID)
      {
         Surface surf = getParsingInfo().findObject(Surface.class, rec.getString("SURF_ID"));
         if (surf != null)
         {
            part.setSurface(surf);
            used.add("SURF_ID");
         }
      }
      else if (type == Particle.Type.LIQUID && rec.contains("SPEC_ID"))
      {
         String specID = rec.getString("SPEC_ID");
         ExSpec spec = getParsingInfo().findObject(ExSpec.class, specID);
         // A predefined species is added to the model once, here, and later records find it
         // through findObject.
         if (spec == null && ExSpecList.isPredefinedSpecies(specID))
         {
            spec = new ExSpec(ExSpecList.getPredefinedSpecies(specID));
            getContainer().getExSpecList().add(spec);
            flagObjectAdded(spec);
         }
         if (spec != null)
         {
            part.setSpecies(spec);
            used.add("SPEC_ID");
         }
      }
      if (type != Particle.Type.TRACER && rec.contains("DIAMETER"))
      {
         part.setDiameter(new UnitDouble(((Number) rec.get("DIAMETER")).doubleValue(), SIUS.unit(DIAMETER_UNIT)));
         used.add("DIAMETER");
      }
      part.setStatic(rec.getBoolean("STATIC", true));
      if (rec.contains("FYI"))
         part.setFYI(rec.getString("FYI"));
      keepOtherFields(part, rec, used);

      // read from the file: written back even when nothing uses it
      part.setForceWrite(true);

      int exists = existsStatus(rec, part, Particle.class);
      // A particle that already exists is not added; convertToReturn gives the result for the
      // record.
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getPartList().add(part);
      flagObjectAdded(part);
      return true;
   }
}
