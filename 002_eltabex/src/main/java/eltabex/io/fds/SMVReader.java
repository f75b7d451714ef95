/*
 * Scans a Smokeview text stream line by line and builds one MeshInfo for each GRID entry that a
 * PDIM entry follows. Each MeshInfo pairs the GRID entry's name and cell counts with the PDIM
 * entry's extents. The value lines are read through next and split by ints or doubles, and all
 * other lines are skipped. The stream is read as UTF-8 and is not closed here.
 */
package eltabex.io.fds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.AABox;

/**
 * Reads the meshes of a Smokeview (.smv) file: each GRID entry (name, cell counts) and the PDIM
 * entry after it (extents).
 */
public class SMVReader
{
   /** One mesh of the file. */
   public static class MeshInfo
   {
      public final String name;
      public final int[] ijk;
      public final AABox bounds;

      public MeshInfo(String name, int[] ijk, AABox bounds)
      {
         this.name = name;
         this.ijk = ijk;
         this.bounds = bounds;
      }
   }

   /** What the file holds. */
   public static class SMVInfo
   {
      public final List<MeshInfo> meshes = new ArrayList<>();
   }

   public SMVInfo read(InputStream in) throws IOException
   {
      SMVInfo info = new SMVInfo();
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      // gridName and ijk carry a GRID entry forward until its PDIM entry. ijk stays null until a
      // GRID entry is read, so a PDIM entry that comes before any GRID entry is skipped.
      String gridName = null;
      int[] ijk = null;
      String line;
      while ((line = r.readLine()) != null)
      {
         String key = line.trim();
         if (key.startsWith("GRID"))
         {
            // The name is whatever follows the four key letters on the same line, trimmed; the
            // cell counts are on the next line.
            gridName = key.substring(4).trim();
            ijk = ints(next(r), 3);
         }
         else if (key.startsWith("PDIM") && ijk != null)
         {
            double[] d = doubles(next(r), 6);
            // The six values are passed in the order 0, 2, 4, 1, 3, 5, so the line "0 2 0 3 0 1"
            // becomes the arguments 0, 0, 0, 2, 3, 1.
            info.meshes.add(new MeshInfo(gridName, ijk, new AABox(d[0], d[2], d[4], d[1], d[3], d[5])));
            // Clearing ijk makes each GRID entry yield at most one mesh.
            ijk = null;
         }
      }
      return info;
   }

   private static String next(BufferedReader r) throws IOException
   {
      String line = r.readLine();
      if (line == null)
         throw new IOException(eltabex.Intl.intl("Unexpected end of SMV file."));
      // Trimming drops leading blanks, so the split in ints and doubles does not start with an
      // empty field.
      return line.trim();
   }

   private static int[] ints(String line, int n) throws IOException
   {
      // Fields past the first n are ignored. A field that is not a number throws
      // NumberFormatException, which is not turned into an IOException.
      String[] f = line.split("\\s+");
      if (f.length < n)
         throw new IOException(String.format(eltabex.Intl.intl("Invalid SMV line: %s"), line));
      int[] v = new int[n];
      for (int i = 0; i < n; ++i)
         v[i] = Integer.parseInt(f[i]);
      return v;
   }

   private static double[] doubles(String line, int n) throws IOException
   {
      String[] f = line.split("\\s+");
      if (f.length < n)
         throw new IOException(String.format(eltabex.Intl.intl("Invalid SMV line: %s"), line));
      double[] v = new double[n];
      for (int i = 0; i < n; ++i)
         v[i] = Double.parseDouble(f[i]);
      return v;
   }
}
