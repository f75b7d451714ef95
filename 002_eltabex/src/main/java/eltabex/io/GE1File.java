package eltabex.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;

import melvotra.geometry.objs.IGeom;
import melvotra.image.IImage;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.UnitPoint3D;

/**
 * Writes the Smokeview geometry file (.ge1) that shows textured surfaces: an [APPEARANCE] list
 * (name; red green blue texture-width texture-height alpha shininess texture-origin; texture
 * file) and a [FACES] list of quadrilaterals (triangles repeat their last corner) with the
 * 1-based index of their appearance.
 */
public class GE1File
{
   /**
    * @param imgFilenames the file names the texture images were written under
    * @return true if the model has textured faces and the file was written
    */
   public static boolean writeFile(String path, PyroMod model, Map<IImage, String> imgFilenames) throws IOException
   {
      // Insertion order keeps each surface's index equal to its position in the [APPEARANCE] list
      // that is written from this map.
      Map<Surface, Integer> apps = new LinkedHashMap<>();
      List<String> faces = new ArrayList<>();
      for (ISurfObj obj : model.getObstructions().flatten(ISurfObj.class))
      {
         if (!obj.isEnabled())
            continue;
         Surface[] surfs = GeomUtil.matchPrimCount(obj.getSurfaces(), Surface.class, false, obj.getGeom().getNumPrims(IGeom.PRIM_FACE));
         List<Point3d[]> objFaces = GeomFaces.faces(obj.getGeom());
         // The loop stops at the shorter of the face and surface lists, so faces with no matching
         // surface are never written.
         for (int f = 0; f < objFaces.size() && f < surfs.length; ++f)
         {
            Surface surf = surfs[f];
            if (textureOf(surf) == null)
               continue;
            // The size is taken before the surface is added, so the first surface gets 1, the
            // second 2, and a surface seen again keeps its index.
            int app = apps.computeIfAbsent(surf, s -> apps.size() + 1);
            for (Point3d[] quad : quads(objFaces.get(f)))
            {
               StringBuilder sb = new StringBuilder();
               for (Point3d p : quad)
                  sb.append(String.format(Locale.ROOT, "%f %f %f ", p.x, p.y, p.z));
               // Each line holds four corners as x y z, which is twelve numbers, followed by the
               // appearance index.
               faces.add(sb.append(app).toString());
            }
         }
      }
      // With no textured face the file is not created, and a file already at the path is left as
      // it is.
      if (faces.isEmpty())
         return false;

      UnitPoint3D origin = model.getSimParams().getMisc().getTextureOrigin();
      // Without a texture origin, textures start at 0 0 0.
      Point3d o = origin == null ? new Point3d() : origin.getPoint3dValue(SI.METER);
      try (PrintWriter out = IOUtil.newPrintWriterUTF8(new java.io.File(path)))
      {
         out.println("[APPEARANCE]");
         out.println(apps.size());
         for (Surface surf : apps.keySet())
         {
            Material app = surf.getAppearance();
            Texture tex = textureOf(surf);
            out.println(surf.getName());
            // Colour parts go from 0–255 to 0–1, so red 255 gives 1.0 and 128 gives about 0.502.
            // Shininess is always 0, and the last three numbers are the texture origin in metres.
            out.printf(Locale.ROOT, "%f %f %f %f %f %f %f %f %f %f%n", surf.getColor().getRed() / 255.0, surf.getColor().getGreen() / 255.0,
               surf.getColor().getBlue() / 255.0, app.getWidth().getValue(SI.METER), app.getHeight().getValue(SI.METER),
               surf.getColor().getAlpha() / 255.0, 0.0, o.x, o.y, o.z);
            // The name the image was written under comes first; otherwise the image's own file
            // name is used without its folder.
            String file = imgFilenames.get(tex.image);
            out.println(file != null ? file : new java.io.File(tex.image.getFilename()).getName());
         }
         out.println("[FACES]");
         out.println(faces.size());
         for (String face : faces)
            out.println(face);
      }
      return true;
   }

   private static Texture textureOf(Surface surf)
   {
      Material app = surf == null ? null : surf.getAppearance();
      // A surface counts as textured only when its appearance has a width, a height and a diffuse
      // image. Faces of any other surface are left out.
      if (app == null || app.getWidth() == null || app.getHeight() == null)
         return null;
      Texture tex = app.getAttributes().getTexture(MatChannel.DIFFUSE);
      return tex == null || tex.image == null ? null : tex;
   }

   /** The face as quadrilaterals: itself when it has four corners, else its triangles with the last corner doubled. */
   private static List<Point3d[]> quads(Point3d[] face)
   {
      List<Point3d[]> quads = new ArrayList<>();
      if (face.length == 4)
         quads.add(face);
      else
         for (Point3d[] t : GeomFaces.triangles(face))
            quads.add(new Point3d[] { t[0], t[1], t[2], t[2] });
      return quads;
   }
}
