package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.Material;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Parses MATL records into materials: the ID; the other fields are kept with the material as its
 * additional fields and written back as read.
 */
public class MaterialParser extends AFDS6Parser
{
   public MaterialParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("MATL");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String id = parseName(rec, "ID", Material.class);
      if (id == null || id.isEmpty())
      {
         addWarning(rec, Intl.intl("Material has no ID."), Intl.intl("Adding material to additional records section."));
         return false;
      }
      Material matl = new Material(id);
      keepOtherFields(matl, rec, Set.of("ID"));

      // read from the file: written back even when nothing uses it
      matl.setForceWrite(true);

      int exists = existsStatus(rec, matl, Material.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getMaterialMgr().add(matl);
      flagObjectAdded(matl);
      return true;
   }
}
