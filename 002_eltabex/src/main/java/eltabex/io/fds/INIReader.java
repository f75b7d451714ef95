package eltabex.io.fds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.util.FileWarning;
import melvotra.util.WarningReport;

/**
 * Reads the viewpoints (VIEWPOINT5 entries) of a Smokeview .ini file as views, the reverse of
 * {@link INIWriter}: Smokeview places points in a box scaled so that the longest mesh axis runs
 * from 0 to 1, and keeps an orbiting view's eye turned about its center by the view angles;
 * the section box is in model coordinates.
 */
public class INIReader
{
   /** Field of view of Smokeview's perspective camera. */
   private static final double FOV = Math.toRadians(65);

   private final AABox d_sceneBounds;
   private final AABox d_meshBounds;
   private final WarningReport<FileWarning> d_warnings = new WarningReport<>();

   /**
    * @param sceneBounds bounds of the model, for the camera's clipping distances
    * @param meshBounds bounds of all meshes of the case, which Smokeview coordinates are relative to
    */
   public INIReader(AABox sceneBounds, AABox meshBounds)
   {
      d_sceneBounds = sceneBounds;
      d_meshBounds = meshBounds;
   }

   public Collection<IPyroObject> read(InputStream in) throws IOException, ParseException
   {
      List<IPyroObject> views = new ArrayList<>();
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      // The line count is kept in a one-element array so that readViewpoint and nums can advance
      // it.
      int[] lineNo = { 0 };
      String line;
      while ((line = r.readLine()) != null)
      {
         ++lineNo[0];
         // Lines outside VIEWPOINT5 entries are skipped. After a failed viewpoint, reading goes on
         // after the lines it already consumed. IOException is not caught and ends the read.
         if (line.trim().equals("VIEWPOINT5"))
         {
            try
            {
               views.add(readViewpoint(r, lineNo));
            }
            catch (ParseException e)
            {
               // The error offset of these exceptions holds the line number, not a character
               // position.
               d_warnings.addWarning(new FileWarning(null, String.format(Intl.intl("Line %d: %s"), e.getErrorOffset(),
                  e.getMessage()), Intl.intl("The viewpoint was skipped.")));
            }
         }
      }
      return views;
   }

   /** The viewpoints that could not be read. */
   public WarningReport<FileWarning> getWarnings()
   {
      return d_warnings;
   }

   private View readViewpoint(BufferedReader r, int[] lineNo) throws IOException, ParseException
   {
      // An entry is a fixed sequence of lines with a set count of numbers on each, read in this
      // order. A first number of 1 in the head line marks a roaming view.
      double[] head = nums(r, lineNo, 3);
      boolean roam = (int) head[0] == 1;
      double[] locZoom = nums(r, lineNo, 4);
      double[] dirs = nums(r, lineNo, 4);
      double[] refv = nums(r, lineNo, 3);
      double[] angles = nums(r, lineNo, 2);
      // These four lines are read only to move past them; their values are not used.
      for (int i = 0; i < 4; ++i)
         nums(r, lineNo, 4);
      double[] clipOn = nums(r, lineNo, 1);
      double[] clip = nums(r, lineNo, 6);
      // The name line closes the entry. Surrounding blanks are trimmed off.
      String name = r.readLine();
      ++lineNo[0];
      if (name == null)
         throw new ParseException(Intl.intl("The viewpoint has no name."), lineNo[0]);

      Point3d loc = new Point3d(locZoom[0], locZoom[1], locZoom[2]);
      Point3d ref = new Point3d(refv[0], refv[1], refv[2]);
      // Only orbit views store a turned eye. Roaming views hold the eye position as it is.
      if (!roam)
      {
         // the writer turned the eye about the center by the view angles: turn it back
         Matrix4d xform = new Matrix4d();
         // The matrix is T(ref)·Rx(angles[1])·Rz(angles[0])·T(-ref), a turn about the center. Its
         // inverse moves the eye back.
         xform.setIdentity();
         xform.mul(Util.translateMat(ref.x, ref.y, ref.z));
         xform.mul(Util.rotMat(1, 0, 0, Math.toRadians(angles[1])));
         xform.mul(Util.rotMat(0, 0, 1, Math.toRadians(angles[0])));
         xform.mul(Util.translateMat(-ref.x, -ref.y, -ref.z));
         xform.invert();
         xform.transform(loc);
      }
      // The turn is undone in Smokeview's scaled box first, then both points are moved to model
      // coordinates.
      loc = toModel(loc);
      ref = toModel(ref);

      // A value of 0 in the fourth number of this line selects the perspective camera.
      boolean persp = (int) dirs[3] == 0;
      // With FOV 65°, aperatureToZoom gives tan(22.5°)/tan(32.5°) ≈ 0.65, so a stored 1.3 becomes
      // zoom 2.
      double zoom = persp ? locZoom[3] / aperatureToZoom(FOV) : locZoom[3];
      // The near clipping distance scales with the longest scene extent. For a 50 m scene it is
      // 0.005 m, and the far distance is unbounded.
      double size = Math.max(d_sceneBounds.getWidth(), Math.max(d_sceneBounds.getHeight(), d_sceneBounds.getDepth()));
      CameraRecord.IFrustumRecord frustum = persp ? new PerspectiveCamera.FrustumRecord(FOV)
         : new OrthoCamera.FrustumRecord(FOV);
      // Up is always +z.
      CameraRecord cam = new CameraRecord(loc, ref, new Vector3d(0, 0, 1), zoom, new Point2d(0, 0), size * 1e-4,
         Double.POSITIVE_INFINITY, frustum);

      View view = new View(name.trim());
      view.set(View.PROP_CAMERA, new CameraState(cam));
      view.set(View.PROP_NAV_TOOL, roam ? View.NavTool.ROAM : View.NavTool.ORBIT);
      // clip holds one corner and then the opposite corner, already in model coordinates, so it is
      // not scaled.
      if ((int) clipOn[0] != 0)
         view.set(View.PROP_SECTION_BOX, new SectionBox(new AABoxGeom(new AABox(
            new Point3d(clip[0], clip[1], clip[2]), new Point3d(clip[3], clip[4], clip[5])))));
      return view;
   }

   /** From Smokeview's scaled coordinates to model coordinates. */
   private Point3d toModel(Point3d p)
   {
      // Scales every axis by the longest mesh extent, which keeps shapes undistorted. For meshes
      // from (-10,0,0) to (30,20,5), len is 40, and (0.5,0.25,0.1) maps to (10,10,4).
      double len = Math.max(d_meshBounds.getWidth(), Math.max(d_meshBounds.getHeight(), d_meshBounds.getDepth()));
      return new Point3d(p.x * len + d_meshBounds.getMinX(), p.y * len + d_meshBounds.getMinY(), p.z * len + d_meshBounds.getMinZ());
   }

   private static double aperatureToZoom(double fovRad)
   {
      return Math.tan(Math.toRadians(45) / 2) / Math.tan(fovRad / 2);
   }

   /** The first n numbers of the next line. */
   private static double[] nums(BufferedReader r, int[] lineNo, int n) throws IOException, ParseException
   {
      String line = r.readLine();
      ++lineNo[0];
      if (line == null)
         throw new ParseException(Intl.intl("Unexpected end of the viewpoint."), lineNo[0]);
      // Numbers past the first n are ignored. A blank line gives one empty field, which fails to
      // parse and is reported the same way.
      String[] f = line.trim().split("\\s+");
      if (f.length < n)
         throw new ParseException(String.format(Intl.intl("Expected %d numbers: %s"), n, line), lineNo[0]);
      double[] v = new double[n];
      try
      {
         for (int i = 0; i < n; ++i)
            v[i] = Double.parseDouble(f[i]);
      }
      catch (NumberFormatException e)
      {
         throw new ParseException(String.format(Intl.intl("Expected %d numbers: %s"), n, line), lineNo[0]);
      }
      return v;
   }
}
