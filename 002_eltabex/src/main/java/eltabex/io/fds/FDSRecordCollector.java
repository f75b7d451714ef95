package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;

import melvotra.util.LinkedIdentityHashMap;

/**
 * Keeps the rendered records, in order and by the object each was made from.
 */
public class FDSRecordCollector implements IFDSRecordRenderer
{
   private final FDSRenderProps d_props;
   private final List<FDSRenderRecord> d_records = new ArrayList<>();
   private final Map<IPyroObject, List<FDSRenderRecord>> d_recordMap = new LinkedIdentityHashMap<>();

   public FDSRecordCollector(FDSRenderProps props)
   {
      d_props = props;
   }

   @Override
   public void render(FDSRenderRecord rec, IPyroObject src)
   {
      d_records.add(rec);
      // Each record goes both into the ordered list and into its source's list. Records of one
      // source stay in render order.
      d_recordMap.computeIfAbsent(src, s -> new ArrayList<>()).add(rec);
   }

   @Override
   public FDSRenderProps props()
   {
      return d_props;
   }

   public List<FDSRenderRecord> getRecords()
   {
      return d_records;
   }

   /** @return the records by source object; records with no source are under the null key */
   public Map<IPyroObject, List<FDSRenderRecord>> getRecordMap()
   {
      return d_recordMap;
   }
}
