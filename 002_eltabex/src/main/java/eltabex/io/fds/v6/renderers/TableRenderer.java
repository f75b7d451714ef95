package eltabex.io.fds.v6.renderers;

import java.util.List;
import java.util.Map;

import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes TABL records: one record a table row, all with the table's ID.
 */
public class TableRenderer
{
   /** @return a new TABL ID for the table field of the object with the given ID */
   public static String createID(FDSNameMap nameMap, String objID, String tableKey)
   {
      return nameMap.generateName("TABL", objID + "_" + tableKey);
   }

   /**
    * Each row of each table becomes one TABL record under the table's key, so a table with no rows
    * writes nothing. Rows keep their list order.
    */
   public static void render(IFDSRecordRenderer props, Map<String, List<List<Double>>> tables)
   {
      for (Map.Entry<String, List<List<Double>>> e : tables.entrySet())
      {
         for (List<Double> row : e.getValue())
         {
            FDSRenderRecord rec = FDS6Const.newRenderRecord("TABL");
            rec.setValue("ID", e.getKey());
            // The row is copied into an array, so later changes to the list do not reach the
            // record.
            rec.setValue("TABLE_DATA", new FDSArray<Double>(row.toArray(new Double[0])));
            props.render(rec, null);
         }
      }
   }
}
