/*
 * Builds a POV-Ray scene from the captured camera and the enabled, visible surface objects, then
 * starts POV-Ray on it and waits for it to finish. writePOVRayFile controls the scene file from
 * start to end: writeScene fills it, the process reads it, and the finally step deletes it unless
 * it is to be kept or the run failed. Points go through vec, which swaps y and z so that the
 * model's z axis becomes POV-Ray's up axis.
 */
package eltabex.io;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;

import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;

/**
 * Makes a snapshot of the model with POV-Ray: writes the visible geometry as a POV-Ray scene
 * seen from the current camera, with a light at the eye, and runs the POV-Ray program
 * ("povray" on the PATH) to render it into the image file.
 */
public class POVRayWriter
{
   /**
    * @param imageFile the image to make (PNG)
    * @param keepPovFile keep the scene file (next to the image, ending in .pov)
    */
   public static void writePOVRayFile(EltaBex app, String imageFile, int width, int height, boolean antiAlias,
      boolean shadows, boolean keepPovFile)
   {
      // Only the last extension is replaced: "out/snap.png" gives "out/snap.pov", while
      // "out.d/snap" has no extension and gives "out.d/snap.pov".
      File pov = new File(imageFile.replaceAll("\\.[^.\\\\/]*$", "") + ".pov");
      try
      {
         CameraRecord cam = app.getModelView().getCurrentViewMode().getCamera(app.getModelView()).capture();
         writeScene(pov, app.getMediator(), cam, width, height, shadows);
         // +FN asks for PNG output and -D for no preview window; inheritIO sends POV-Ray's
         // messages to this program's console.
         Process p = new ProcessBuilder("povray", "+I" + pov.getAbsolutePath(), "+O" + imageFile, "+W" + width,
            "+H" + height, "+FN", antiAlias ? "+A" : "-A", "-D").inheritIO().start();
         // waitFor blocks until POV-Ray ends; a nonzero exit code becomes an IOException so that
         // it reaches the same error dialog.
         if (p.waitFor() != 0)
            throw new IOException(String.format(Intl.intl("POV-Ray ended with code %d."), p.exitValue()));
      }
      catch (IOException | InterruptedException e)
      {
         JOptionPane.showMessageDialog(app.getActiveFrame(),
            String.format(Intl.intl("Could not make the POV-Ray image:\n%s"), e.getMessage()), Intl.intl("POV-Ray"),
            JOptionPane.ERROR_MESSAGE);
         // After a failed run the scene file stays on disk, so it can be rendered or inspected by
         // hand.
         keepPovFile = true;
      }
      finally
      {
         if (!keepPovFile)
            pov.delete();
      }
   }

   private static void writeScene(File pov, PyroMod model, CameraRecord cam, int width, int height, boolean shadows)
      throws IOException
   {
      try (PrintWriter out = IOUtil.newPrintWriterUTF8(pov))
      {
         out.println("// EltaBex snapshot scene");
         out.println("global_settings { assumed_gamma 1.0 }");
         out.println("background { color rgb <1,1,1> }");
         // The perspective field of view is held in radians; any other kind of frustum falls back
         // to 45 degrees.
         double fov = cam.frustum instanceof PerspectiveCamera.FrustumRecord
            ? Math.toDegrees(((PerspectiveCamera.FrustumRecord) cam.frustum).fov) : 45;
         // POV-Ray's angle is horizontal, so the vertical angle is widened by the aspect ratio: 45
         // degrees at 800 by 600 gives about 57.8 degrees, and a zoom of 2 then halves that.
         double hfov = Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(fov) / 2) * width / height));
         // POV-Ray is left-handed: y and z are swapped
         out.printf(Locale.ROOT, "camera { location %s look_at %s sky %s right x*%f angle %f }%n", vec(cam.loc),
            vec(cam.ref), String.format(Locale.ROOT, "<%f,%f,%f>", cam.up.x, cam.up.z, cam.up.y),
            (double) width / height, hfov / cam.zoom);
         out.printf("light_source { %s color rgb <1,1,1> %s}%n", vec(cam.loc), shadows ? "" : "shadowless ");
         // A dim, shadowless fill light far above the model, since POV-Ray's y is the model's z.
         out.println("light_source { <0,10000,0> color rgb <0.4,0.4,0.4> shadowless }");

         for (ISurfObj obj : model.getObstructions().flatten(ISurfObj.class))
         {
            if (!obj.isEnabled() || !obj.isVisible())
               continue;
            int nfaces = obj.getGeom().getNumPrims(IGeom.PRIM_FACE);
            Surface[] surfs = GeomUtil.matchPrimCount(obj.getSurfaces(), Surface.class, false, nfaces);
            Color[] colors = obj.getColors() == null || obj.getColors().length == 0 ? null
               : GeomUtil.matchPrimCount(obj.getColors(), Color.class, false, nfaces);
            List<Point3d[]> faces = GeomFaces.faces(obj.getGeom());
            // Each object becomes one mesh of fan triangles from GeomFaces.triangles.
            out.println("mesh {");
            for (int f = 0; f < faces.size(); ++f)
            {
               // A face takes its object color first, then its surface's color, and gray when
               // neither is set; the index checks allow for arrays shorter than the face list.
               Color c = colors != null && f < colors.length && colors[f] != null ? colors[f]
                  : (f < surfs.length && surfs[f] != null ? surfs[f].getColor() : Color.GRAY);
               // The filter value is the color's transparency: alpha 255 gives 0 (opaque) and
               // alpha 128 gives about 0.498.
               for (Point3d[] t : GeomFaces.triangles(faces.get(f)))
                  out.printf(Locale.ROOT, "  triangle { %s, %s, %s texture { pigment { color rgbf <%f,%f,%f,%f> } } }%n", vec(t[0]),
                     vec(t[1]), vec(t[2]), c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0,
                     1 - c.getAlpha() / 255.0);
            }
            out.println("}");
         }
      }
   }

   private static String vec(Point3d p)
   {
      return String.format(Locale.ROOT, "<%f,%f,%f>", p.x, p.z, p.y);
   }
}
