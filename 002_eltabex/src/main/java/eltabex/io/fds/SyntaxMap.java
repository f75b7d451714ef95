package eltabex.io.fds;

import java.util.Map;
import java.util.TreeMap;

/**
 * Syntax styles of rendered FDS text. Each entry gives the style name of the text that runs from
 * the previous entry's offset up to the entry's own offset.
 */
public class SyntaxMap
{
   /**
    * Sorted by offset. A second put at the same offset replaces its style.
    */
   private final TreeMap<Integer, String> d_map = new TreeMap<>();
   private int d_currIx = 0;

   /** Styles the text before ix, back to the previous entry, with the given style. */
   public void put(int ix, String style)
   {
      d_map.put(ix, style);
      // The current offset never moves back, even when an entry is put below it.
      d_currIx = Math.max(d_currIx, ix);
   }

   /** @return the offset of the last entry */
   public int getCurrIx()
   {
      return d_currIx;
   }

   public Map<Integer, String> getMap()
   {
      return d_map;
   }

   public void clearSyntax()
   {
      d_map.clear();
      d_currIx = 0;
   }

   /** Adds the entries of a record's map, whose offsets start at this map's current offset. */
   public void mergeSyntaxToRoot(SyntaxMap child)
   {
      // The base is read once, before the loop. With the root at 120 and child entries at 5 and
      // 12, the entries land at 125 and 132, and getCurrIx then returns 132.
      int base = d_currIx;
      for (Map.Entry<Integer, String> e : child.d_map.entrySet())
         put(base + e.getKey(), e.getValue());
   }
}
