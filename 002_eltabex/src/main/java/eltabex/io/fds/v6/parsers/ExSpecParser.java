package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Parses SPEC records into species, which the records read after them (REAC FUEL, SURF, VENT,
 * INIT, DEVC and output SPEC_ID) then name. A predefined species (PROPANE, SOOT, ...) is a copy of
 * the predefined one; the fields of the record are kept with the species and written back as read
 * (see {@link eltabex.io.fds.v6.renderers.ExSpecRenderer}).
 */
public class ExSpecParser extends AFDS6Parser
{
   public ExSpecParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("SPEC");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String id = parseName(rec, "ID", ExSpec.class);
      if (id == null || id.isEmpty())
      {
         addWarning(rec, Intl.intl("Species has no ID."), Intl.intl("Adding species to additional records section."));
         return false;
      }
      // a species the model has already (its AIR) takes the record's fields
      ExSpec spec = getParsingInfo().findObject(ExSpec.class, id);
      if (spec != null)
      {
         keepOtherFields(spec, rec, Set.of("ID"));
         spec.setForceWrite(true);
         return true;
      }
      if (ExSpecList.isPredefinedSpecies(id))
         spec = new ExSpec(ExSpecList.getPredefinedSpecies(id));
      else
         spec = new ExSpec(id, rec.contains("SPEC_ID")
            ? rec.contains("VOLUME_FRACTION") ? ExSpec.TYPE_LUMPED_VOLUME : ExSpec.TYPE_LUMPED_MASS
            : ExSpec.TYPE_PRIMITIVE);
      keepOtherFields(spec, rec, Set.of("ID"));

      // read from the file: written back even when nothing uses it
      spec.setForceWrite(true);

      int exists = existsStatus(rec, spec, ExSpec.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getExSpecList().add(spec);
      flagObjectAdded(spec);
      return true;
   }
}
