package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Parses SURF records into surfaces: the ID, color and FYI; the other fields are kept with the
 * surface as its additional fields and written back as read. Surfaces that the model already
 * has with the same name (the predefined INERT, OPEN, MIRROR, ...) are not read again.
 */
public class SurfaceParser extends AFDS6Parser
{
   public SurfaceParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("SURF");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String id = parseName(rec, "ID", Surface.class);
      if (id == null || id.isEmpty())
      {
         addWarning(rec, Intl.intl("Surface has no ID."), Intl.intl("Adding surface to additional records section."));
         return false;
      }
      Surface existing = getParsingInfo().findObject(Surface.class, id);
      if (existing != null && existing.isPredefined())
         return true;

      Surface surf = new Surface(id);
      Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
      if (color != null && color != INVISIBLE_COLOR)
         surf.setColor(color);
      if (rec.contains("FYI"))
         surf.setFYI(rec.getString("FYI"));
      keepOtherFields(surf, rec, Set.of("ID", "RGB", "COLOR", "TRANSPARENCY", "FYI"));

      // read from the file: written back even when nothing uses it
      surf.setForceWrite(true);

      int exists = existsStatus(rec, surf, Surface.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getSurfaceMgr().add(surf);
      flagObjectAdded(surf);
      return true;
   }
}
