/*
 * Draws an AgentVehicle with immediate-mode GL11 calls. renderOpaque draws debug overlays only for
 * a selected agent: the planned path from the current seek point, the seek curve, and the
 * navigation-mesh directions stored as debug properties in the KB. renderTranslucent extrudes the
 * vehicle's footprint polygon into a prism at the display height and picks a fill color. It then
 * hands the prism to renderBox when the footprint has four corners and to renderShape otherwise.
 * Both entry points hold the occupant object's lock while reading it, and all lines go through
 * lineTo.
 */
package inferno.vis.rend;

import inferno.data2.NavigateMeshData;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.sim.AgentVehicle;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;
import inferno.vis.GLView;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;

public class RendAgentVehicle {
   /**
    * While false, unselected agents get filled faces; selected agents always get only outlines.
    */
   private static boolean SEE_THROUGH_AGENTS = false;

   public RendAgentVehicle() {

   }

   public static void renderOpaque(GLView view, KB kb, AgentVehicle obj) throws Exception {
      final OccAgent agent = obj.getAgent();

      // Holds the occupant's monitor for the whole draw, so code synchronizing on the same object
      // cannot run in between.
      synchronized (obj.getOcc()) {
         if (agent.isSelected()) {
            // The debug seek point may be absent (null); that case is handled below.
            final Point3d ptSeek = kb.getProps().getDbgP3D(obj.getOcc(), "pt_seek");
            GL11.glColor3d(0.9, 0.2, 0.2);
            final PathFollow pf = agent.getPathFollow();
            if (pf != null && pf.getPath() != null) {
               // Points past the known part of the path are only shown with the full path
               final int numKnownPoints = pf.getPath().getNumPoints(false);
               final int numPoints = !view.getFilters().isFilteringAllOf(RendOccAgent.FULL_PATH_FILTER.class)
                        ? pf.getPath().getNumPoints(true) : numKnownPoints;
               final IPathSeek[] pts = new IPathSeek[numPoints];
               for (int m = 0; m < numPoints; m++) {
                  pts[m] = pf.getPath().pointAt(m);
               }
               // Finds the first path point whose seek point equals the debug seek point. If none
               // matches, ixSeek stays -1 and no path is drawn.
               int ixSeek = -1;
               for (int i = 0; i < pts.length; i++) {
                  final TriPoint p = pts[i].getSeekPt();
                  if (p != null && ptSeek != null && p.p.equals(ptSeek)) {
                     ixSeek = i;
                     break;
                  }
               }
               // With no recorded seek point, the whole path is drawn from its first point.
               if (ptSeek == null) {
                  ixSeek = 0;
               }
               if (ixSeek != -1) {
                  // Draw the path from the seek point on; the unknown part is drawn in purple
                  GL11.glColor3d(0.9, 0.2, 0.2);
                  RendOccAgent.point(pts[ixSeek].getSeekPt().p);
                  for (int i = ixSeek; i < numPoints - 1; i++) {
                     lineTo(pts[i].getSeekPt().p, pts[i + 1].getSeekPt().p);
                     // Worked case with 3 known points, 5 points in all and ixSeek 0: segments
                     // 0-1, 1-2 and 2-3 are red, and the color switches after drawing segment 2-3,
                     // so points 3 and 4 and segment 3-4 are purple.
                     if (i + 1 == numKnownPoints) {
                        GL11.glColor3d(0.9, 0.2, 0.9);
                     }
                     RendOccAgent.point(pts[i + 1].getSeekPt().p);
                  }
               }
            }
            if (ptSeek != null) {
               GL11.glColor3d(0.2, 0.8, 0.2);
               // Saves the line state so the width of 3 used for the seek curve is undone by the
               // pop below.
               GL11.glPushAttrib(GL11.GL_LINE_BIT);
               GL11.glLineWidth(3);
               final IParametric3D curve = agent.getSeekCurve();
               // A straight segment is drawn directly; any other curve is sampled at parameters 0,
               // 1/15, …, 1 and drawn as 15 short segments, each from pt0 along pt1 - pt0.
               if (curve instanceof LineSeg3D) {
                  final LineSeg3D seg = (LineSeg3D) curve;
                  lineTo(seg.p1, seg.p2);
               } else {
                  // Approximate the curve with line segments
                  final int n = 15;
                  for (int i = 0; i < n; i++) {
                     final Point3d pt0 = curve.get((double) i / n);
                     final Point3d pt1 = curve.get((double) (i + 1) / n);
                     final Vector3d dir = Util3D.vector(pt0, pt1);
                     RendOccAgent.lineSeg(pt0, dir);
                  }
               }
               GL11.glPushMatrix();
               GL11.glTranslated(ptSeek.x, ptSeek.y, ptSeek.z + 0.05);
               GL11.glPopMatrix();
               GL11.glPopAttrib();
            }
            // The navigation-mesh debug object is optional; when present it is cast to
            // NavigateMeshData.
            final Serializable navMeshDirsSer = kb.getProps().getDbgObj(obj.getOcc(), "NAVMESH_DIR");
            if (navMeshDirsSer != null) {
               // Best direction drawn thick, all candidate directions thin and blue
               GL11.glLineWidth(3);
               final NavigateMeshData navMeshDirs = (NavigateMeshData) navMeshDirsSer;
               final int best = navMeshDirs.getBestDirIndex();
               // The emptiness check comes before indexing with the best-direction index.
               if (!navMeshDirs.getData().isEmpty() && navMeshDirs.getData().get(best).dir != null) {
                  RendOccAgent.lineSeg(obj.getOcc().getDisplayLoc(), navMeshDirs.getData().get(best).dir);
               }
               GL11.glLineWidth(1);
               GL11.glColor3d(0, 0, 1);
               // Every candidate direction, the best one included, is then drawn thin and blue
               // from the display location.
               for (final NavigateMeshData.DirData dirData : navMeshDirs.getData()) {
                  if (dirData.dir != null) {
                     RendOccAgent.lineSeg(obj.getOcc().getDisplayLoc(), dirData.dir);
                  }
               }
            }
         }
      }
   }

   /**
    * Used only as a filter key. When it is not filtered, renderTranslucent reorients the footprint
    * to displayOrient and moves it to the agent's position.
    */
   public static class DISPLAY_ORIENT {
   }

   public static void renderTranslucent(GLView view, KB kb, AgentVehicle obj) {
      // Nothing is drawn when the KB's properties are null or the occupant filter hides all
      // occupants.
      if (kb.getProps().isNull() || view.getFilters().isFilteringAllOf(RendOccAgent.OCC_FILTER.class))
         return;
      synchronized (obj.getOcc()) {
         final OccAgent agent = obj.getAgent();
         final double locZ = obj.getOcc().getDisplayLoc().z;
         double zOffset = 0;
         final double height = obj.getOcc().bodyShape.getHeight();
         // The vehicle's own footprint points are the default when orientation display is filtered
         // out.
         Point3d[] opoints = obj.getPoints();
         if (!view.getFilters().isFilteringAllOf(DISPLAY_ORIENT.class)) {
            PolygonShape oshape = obj.getShape().orientTo(obj.getOcc().displayOrient);
            oshape = (PolygonShape) oshape.moveTo(agent.getPos());
            opoints = oshape.getPoints();
         }
         
         // The first half holds the bottom ring and the second half the top ring, so a footprint
         // of n vertices yields 2n points.
         Point3d[] points = new Point3d[2 * opoints.length];
         for (int i = 0; i < opoints.length; i++) {
            points[i] = new Point3d(opoints[i]);
            // The offset comes from the first vertex only and is added to every bottom vertex,
            // which places that vertex at the display height. For example, display z 2.0 and first
            // vertex z 1.5 give an offset of 0.5 for all vertices.
            if (i == 0) {
               zOffset = locZ - points[i].z;
            }
            points[i].z += zOffset;
         }
         // Each top vertex sits directly above the bottom vertex with the same index, so points[i]
         // and points[i + n] form a vertical edge.
         for (int i = 0; i < opoints.length; i++) {
            Point3d p = points[i];
            points[i + opoints.length] = new Point3d(p.x, p.y, p.z + height);
         }
         Color cFill = RendOccAgent.toColor(obj.getOcc().visColor);
         if (!view.getFilters().isFilteringAllOf(RendOccAgent.COLOR_PRIORITY_FILTER.class)) {
            double agg = agent.getPriority(kb);

            // Priority bands are 0.5 wide: 1.2 gives yellow, 2.4 gives red. Negative values,
            // values of 2.5 or more, and NaN fall through to black.
            if (agg >= 0 && agg < 0.5)
               cFill = Color.BLUE;
            else if (agg >= 0.5 && agg < 1.0)
               cFill = Color.GREEN;
            else if (agg >= 1.0 && agg < 1.5)
               cFill = Color.YELLOW;
            else if (agg >= 1.5 && agg < 2.0)
               cFill = Color.ORANGE;
            else if (agg >= 2.0 && agg < 2.5)
               cFill = Color.RED;
            else
               cFill = Color.BLACK;

         }

         // Eight points means a four-corner footprint, which is drawn as a Box3d; any other vertex
         // count goes through the generic prism path.
         if (points.length == 8) {
            Box3d box = new Box3d(points);
            renderBox(box, obj, cFill, height);
         } else {
            renderShape(points, obj, cFill, height);
         }
      }
   }
   
   /**
    * Draws an extruded polygon: filled side quads plus bottom and top polygons, black outlines of
    * the side quads, and a facing line. It requires the bottom-ring/top-ring layout built in
    * renderTranslucent.
    */
   private static void renderShape(Point3d[] points, AgentVehicle obj, Color c, double height) {
      assert (points.length % 2) == 0;
      Point3d[][] sides = new Point3d[points.length/2][4];
      // Each side quad is bottom i, bottom i+1, top i+1, top i, with the index wrapping to close
      // the ring. With n = 4 and i = 3 it uses points 3, 0, 4 and 7.
      for (int i = 0; i < points.length/2; i++) {
         sides[i][0] = points[i];
         sides[i][1] = points[(i+1)%(points.length/2)];
         sides[i][2] = points[(i+1)%(points.length/2)+points.length/2];
         sides[i][3] = points[i+points.length/2];
      }
      OccAgent agent = obj.getAgent();
      if (!SEE_THROUGH_AGENTS && !agent.isSelected()) {
         // Faces
         GL11.glBegin(GL11.GL_QUADS);
         int r = c.getRed();
         int g = c.getGreen();
         int b = c.getBlue();
         if (r == 102 && g == 102 && b == 255) {
            // Special-cased fill color
            r = 0;
         }
         // glColor3d expects values in [0,1], so the 0–255 integers are scaled into that range.
         GL11.glColor3d(r / 255.0, g / 255.0, b / 255.0);
         for (Point3d[] face : sides) {
            for (int m = 0; m < 4; m++) {
               Point3d p = face[m];
               GL11.glVertex3d(p.x, p.y, p.z);
            }
         }
         GL11.glEnd();
         
         // Bottom
         GL11.glBegin(GL11.GL_POLYGON);
         // The bottom and top are drawn as single polygons in footprint order.
         for (int i = 0; i < points.length/2; i++) {
            Point3d p = points[i];
            GL11.glVertex3d(p.x, p.y, p.z);
         }
         GL11.glEnd();
         
         // Top
         GL11.glBegin(GL11.GL_POLYGON);
         for (int i = points.length/2; i < points.length; i++) {
            Point3d p = points[i];
            GL11.glVertex3d(p.x, p.y, p.z);
         }
         GL11.glEnd();
      }
      // Outlines are drawn in black for every agent, selected or not.
      GL11.glColor3d(0, 0, 0);
      for (Point3d[] face: sides) {
         for (int m = 0; m < 4; m++) {
            int n = (m+1)%4;
            Point3d p = face[m];
            Point3d p2 = face[n];
            lineTo(p, p2);
         }
      }
      
      // Direction vector
      Point3d center = new Point3d(obj.getOcc().getDisplayLoc());
      center.z += height;
      final Point3d dirP = new Point3d(center);
      final double length = obj.getBody().length / 2;
      // The facing line starts at the top centre, extends half the body length along the facing
      // direction, and is then flattened to the top's height. For example, facing (3,4,0) and body
      // length 4 put the end at centre + (1.2, 1.6, 0).
      final Vector3d add = new Vector3d(agent.getDirFacing());
      add.normalize();
      add.scale(length);
      dirP.add(add);
      dirP.z = center.z;
      lineTo(center, dirP);
   }
   
   /**
    * Bounds come straight from the vehicle's current bounding box.
    */
   public static AABox getBounds(AgentVehicle obj) {
      return obj.getCurrentBoundingBox();
   }

   /**
    * Draws the box prism with filled faces, black face outlines, the facing line, and the
    * occupant-radius circle at the display location.
    */
   private static void renderBox(Box3d box, AgentVehicle obj, final Color c, double height) {
      // Saves the current color so the black used for outlines here does not carry over to later
      // drawing.
      GL11.glPushAttrib(GL11.GL_CURRENT_BIT);
      final OccAgent agent = obj.getAgent();
      if (!SEE_THROUGH_AGENTS && !agent.isSelected()) {
         GL11.glBegin(GL11.GL_QUADS);
         int r = c.getRed();
         int g = c.getGreen();
         int b = c.getBlue();
         if (r == 102 && g == 102 && b == 255) {
            // Special-cased fill color
            r = 0;
         }
         GL11.glColor3d(r / 255.0, g / 255.0, b / 255.0);
         // Only the box's own faces are filled; unlike renderShape, no separate top or bottom
         // polygon is drawn.
         for (Point3d[] face : box.getFaces()) {
            for (int m = 0; m < 4; m++) {
               Point3d p = face[m];
               GL11.glVertex3d(p.x, p.y, p.z);
            }
         }
         GL11.glEnd();
      }
      GL11.glColor3d(0, 0, 0);
      for (Point3d[] face: box.getFaces()) {
         for (int m = 0; m < 4; m++) {
            int n = (m+1)%4;
            Point3d p = face[m];
            Point3d p2 = face[n];
            lineTo(p, p2);
         }
      }
      
      // Direction vector
      Point3d center = new Point3d(obj.getOcc().getDisplayLoc());
      center.z += height;
      final Point3d dirP = new Point3d(center);
      final double length = obj.getBody().length / 2;
      final Vector3d add = new Vector3d(agent.getDirFacing());
      add.normalize();
      add.scale(length);
      dirP.add(add);
      dirP.z = center.z;
      lineTo(center, dirP);

      // Draw the occupant radius circle at the agent's display location
      GL11.glPushMatrix();
     double radius = agent.getOccupantRadius();
     center = new Point3d(obj.getOcc().getDisplayLoc());
      // The circle is drawn at the display location's own height, not at the raised top, inside a
      // push/pop so the translation stays local.
      GL11.glTranslated(center.x, center.y, center.z);
      RendOccAgent.renderCircle(radius, 16);
      GL11.glPopMatrix();
      // This pops the current-state attributes pushed at the start of this method.
      GL11.glPopAttrib();
   }

   /**
    * Both endpoints are raised by 0.01 so lines drawn on a surface at the same height sit slightly
    * above it.
    */
   private static void lineTo(Point3d loc, Point3d pt) {
      GL11.glBegin(GL11.GL_LINES);
      GL11.glVertex3d(loc.x, loc.y, loc.z + 0.01);
      GL11.glVertex3d(pt.x, pt.y, pt.z + 0.01);
      GL11.glEnd();
   }
}
