package eltabex.io;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Vent;

import melvotra.geometry.objs.IGeom;

/**
 * Writes the model geometry for the results viewer (.pyrogeom): the triangles of each
 * obstruction, vent and hole, with their colors, and for obstructions and vents the indexes of
 * the OBST and VENT records written for them, so that the viewer can link the FDS results
 * (removed obstructions, opened vents) to the real geometry.
 *
 * <pre>
 * PYROGEOM 1
 * LINKED 0|1
 * OBJECT OBST|VENT|HOLE name
 * RECORDS n ix1 ix2 ...
 * TRIANGLES n
 * x1 y1 z1 x2 y2 z2 x3 y3 z3 red green blue alpha
 * </pre>
 */
public class PyroGeomFile
{
   /**
    * @param linked the FDS file reads the geometry from this file (records are linked)
    * @param force write the file even when there is no geometry
    * @param holeFilter the holes written (those not cut into obstructions in advance)
    * @return true if the file was written
    */
   public static boolean write(File outDir, String filename, PyroMod model, Collection<? extends IPyroObject> allObjs,
      boolean linked, Map<IObstruction, List<Integer>> obstIxes, Map<Vent, Integer> ventIxes, boolean force,
      Predicate<IHole> holeFilter) throws IOException
   {
      // Holes pass through holeFilter while being collected, so holes left out by the filter never
      // reach the file.
      Collection<IObstruction> obsts = Hierarchy.flatten(allObjs, IObstruction.class);
      Collection<Vent> vents = Hierarchy.flatten(allObjs, Vent.class);
      Collection<IHole> holes = Hierarchy.flatten(allObjs, IHole.class, holeFilter);
      // Unless forced, a model with no obstruction, vent or hole gets no file, and false tells the
      // caller nothing was written.
      if (!force && obsts.isEmpty() && vents.isEmpty() && holes.isEmpty())
         return false;

      try (PrintWriter out = IOUtil.newPrintWriterUTF8(new File(outDir, filename)))
      {
         out.println("PYROGEOM 1");
         out.println("LINKED " + (linked ? 1 : 0));
         for (IObstruction obst : obsts)
            writeObject(out, "OBST", obst, obstIxes.getOrDefault(obst, Collections.emptyList()));
         for (Vent vent : vents)
            writeObject(out, "VENT", vent,
               ventIxes.containsKey(vent) ? Collections.singletonList(ventIxes.get(vent)) : Collections.emptyList());
         // Holes are written after obstructions and vents and always with no records. A hole that
         // is not an ISurfObj is skipped.
         for (IHole hole : holes)
            if (hole instanceof ISurfObj)
               writeObject(out, "HOLE", (ISurfObj) hole, Collections.emptyList());
      }
      return true;
   }

   private static void writeObject(PrintWriter out, String type, ISurfObj obj, List<Integer> recordIxes)
   {
      out.println("OBJECT " + type + " " + obj.getName());
      StringBuilder ixes = new StringBuilder("RECORDS " + recordIxes.size());
      for (int ix : recordIxes)
         ixes.append(' ').append(ix);
      out.println(ixes);

      int nfaces = obj.getGeom().getNumPrims(IGeom.PRIM_FACE);
      Surface[] surfs = GeomUtil.matchPrimCount(obj.getSurfaces(), Surface.class, false, nfaces);
      // With no colors, a one-element array holding null makes every face fall through to its
      // surface color or gray.
      Color[] colors = obj.getColors() == null || obj.getColors().length == 0 ? new Color[] { null }
         : GeomUtil.matchPrimCount(obj.getColors(), Color.class, false, nfaces);
      List<Point3d[]> faces = GeomFaces.faces(obj.getGeom());
      // The triangles are buffered because their count must be written before them.
      StringBuilder tris = new StringBuilder();
      int count = 0;
      for (int f = 0; f < faces.size(); ++f)
      {
         // Face color first, then the face's surface color, then gray.
         Color c = f < colors.length && colors[f] != null ? colors[f]
            : (f < surfs.length && surfs[f] != null ? surfs[f].getColor() : Color.GRAY);
         for (Point3d[] t : GeomFaces.triangles(faces.get(f)))
         {
            for (Point3d p : t)
               tris.append(String.format(Locale.ROOT, "%f %f %f ", p.x, p.y, p.z));
            tris.append(String.format("%d %d %d %d%n", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
            ++count;
         }
      }
      out.println("TRIANGLES " + count);
      out.print(tris);
   }
}
