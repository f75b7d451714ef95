/*
 * Loads a whole STL file into memory and treats it as binary only when the header's triangle count
 * fits the file size exactly; otherwise it is parsed as ASCII. Each solid's corners are collected
 * as a flat list, three per triangle. addMesh then transforms the corners, welds them through a
 * spatial hash grid in weld, and stores the triangles that remain as a Mesh. getName and
 * getGeometry give results only after read.
 */
package eltabex.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.Intl;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;

/**
 * Reads STL files (ASCII or binary) as triangle meshes, one a solid. Vertices closer than the
 * weld tolerance are joined, and triangles that collapse when welded are dropped.
 */
public class STLReader
{
   /** How the file is read. */
   public static class Options
   {
      /** transform applied to every vertex (unit scaling), or null */
      public final Matrix4d xform;
      /** distance under which vertices are joined, after the transform */
      public final double weldTol;

      public Options(Matrix4d xform, double weldTol)
      {
         this.xform = xform;
         this.weldTol = weldTol;
      }
   }

   private final File d_file;
   private final Options d_options;
   private String d_name = "";
   private final List<Mesh> d_geoms = new ArrayList<>();

   public STLReader(File file, Options options)
   {
      d_file = file;
      d_options = options;
   }

   /** @return the name of the first solid, or "" for none */
   public String getName()
   {
      return d_name;
   }

   /** @return the meshes read, one a solid */
   public List<? extends IGeom> getGeometry()
   {
      return d_geoms;
   }

   public void read() throws IOException
   {
      byte[] data;
      try (InputStream in = new BufferedInputStream(new FileInputStream(d_file)))
      {
         data = in.readAllBytes();
      }
      if (isBinary(data))
         readBinary(data);
      else
         readAscii(new String(data, StandardCharsets.US_ASCII));
   }

   /** Binary files give their triangle count at byte 80, which fixes their size. */
   private static boolean isBinary(byte[] data)
   {
      // An 80-byte header plus a 4-byte count is the smallest possible binary file.
      if (data.length < 84)
         return false;
      // The count is unsigned; the mask keeps large counts from turning negative.
      long count = ByteBuffer.wrap(data, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
      // Each record is 50 bytes (normal, three corners, 2-byte attribute), so a file with 2
      // triangles must be exactly 184 bytes.
      return 84 + count * 50 == data.length;
   }

   private void readBinary(byte[] data) throws IOException
   {
      d_name = new String(data, 0, 80, StandardCharsets.US_ASCII).trim();
      // A header that begins with "solid" has that word removed from the name.
      if (d_name.startsWith("solid"))
         d_name = d_name.substring(5).trim();
      ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
      int count = buf.getInt(80);
      List<Point3d> tris = new ArrayList<>(count * 3);
      int pos = 84;
      for (int t = 0; t < count; ++t, pos += 50)
         for (int v = 0; v < 3; ++v)
         {
            // The 12-byte normal is skipped and never read; corner v starts 12 + 12v bytes into
            // the record.
            int p = pos + 12 + v * 12;
            tris.add(new Point3d(buf.getFloat(p), buf.getFloat(p + 4), buf.getFloat(p + 8)));
         }
      addMesh(tris);
   }

   private void readAscii(String text) throws IOException
   {
      List<Point3d> tris = null;
      int lineNo = 0;
      for (String raw : text.split("\\r?\\n"))
      {
         ++lineNo;
         String line = raw.trim();
         // "endsolid" does not start with "solid", so this test does not catch it.
         if (line.startsWith("solid"))
         {
            tris = new ArrayList<>();
            // Only the first solid with a name gives the reader its name.
            if (d_geoms.isEmpty() && d_name.isEmpty())
               d_name = line.substring(5).trim();
         }
         else if (line.startsWith("endsolid"))
         {
            if (tris != null)
               addMesh(tris);
            tris = null;
         }
         else if (line.startsWith("vertex"))
         {
            String[] f = line.split("\\s+");
            // A vertex outside any solid, or one with fewer than three numbers, stops the read.
            if (f.length < 4 || tris == null)
               throw new IOException(String.format(Intl.intl("Invalid STL vertex on line %d."), lineNo));
            try
            {
               tris.add(new Point3d(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])));
            }
            catch (NumberFormatException e)
            {
               throw new IOException(String.format(Intl.intl("Invalid STL vertex on line %d."), lineNo));
            }
         }
      }
      // A last solid without endsolid is still kept.
      if (tris != null)
         addMesh(tris);
   }

   /** Welds the triangle corners and adds the mesh of the triangles that remain. */
   private void addMesh(List<Point3d> corners)
   {
      // A negative tolerance counts as zero. Cells the size of the tolerance put every vertex
      // within reach inside the 27 cells that weld searches; a zero tolerance uses a tiny cell, so
      // only equal points join.
      double tol = Math.max(d_options.weldTol, 0);
      double cell = tol > 0 ? tol : 1e-12;
      List<Point3d> verts = new ArrayList<>();
      Map<List<Long>, List<Integer>> grid = new HashMap<>();
      int[] map = new int[corners.size()];
      for (int i = 0; i < corners.size(); ++i)
      {
         Point3d p = new Point3d(corners.get(i));
         // The transform is applied first, so the tolerance is measured in transformed units.
         if (d_options.xform != null)
            d_options.xform.transform(p);
         map[i] = weld(p, verts, grid, cell, tol);
      }
      List<Integer> indices = new ArrayList<>();
      // Corners are taken three at a time, and a remainder of fewer than three is ignored.
      for (int t = 0; t + 2 < map.length; t += 3)
      {
         int a = map[t], b = map[t + 1], c = map[t + 2];
         // A triangle with two corners welded together has no area and is dropped.
         if (a == b || b == c || a == c)
            continue;
         indices.add(a);
         indices.add(b);
         indices.add(c);
      }
      // A solid whose triangles all collapsed adds no mesh.
      if (indices.isEmpty())
         return;
      int[] ix = new int[indices.size()];
      for (int i = 0; i < ix.length; ++i)
         ix[i] = indices.get(i);
      d_geoms.add(new Mesh(verts.toArray(new Point3d[0]), ix, (byte) 2));
   }

   private static int weld(Point3d p, List<Point3d> verts, Map<List<Long>, List<Integer>> grid, double cell, double tol)
   {
      // With tol 0.01, a point at x 0.015 lies in cell 1, and a stored vertex at x 0.009 in cell 0
      // is 0.006 away, so it is found in the neighboring cell and reused.
      long cx = (long) Math.floor(p.x / cell), cy = (long) Math.floor(p.y / cell), cz = (long) Math.floor(p.z / cell);
      for (long dx = -1; dx <= 1; ++dx)
         for (long dy = -1; dy <= 1; ++dy)
            for (long dz = -1; dz <= 1; ++dz)
            {
               List<Integer> near = grid.get(List.of(cx + dx, cy + dy, cz + dz));
               if (near == null)
                  continue;
               // The first vertex within tolerance in scan order is reused, which need not be the
               // nearest one.
               for (int ix : near)
                  if (verts.get(ix).distance(p) <= tol)
                     return ix;
            }
      // With no match, the point becomes a new vertex, listed in its own cell.
      verts.add(p);
      grid.computeIfAbsent(List.of(cx, cy, cz), k -> new ArrayList<>()).add(verts.size() - 1);
      return verts.size() - 1;
   }
}
