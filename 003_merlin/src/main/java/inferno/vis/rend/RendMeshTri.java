/*
 * Draws one navigation-mesh triangle as a flat-colored GL triangle. renderOpaque skips triangles
 * whose node is not visible and then chooses a color: by flag bits, or (when the flag view is
 * filtered out) by terrain, with open ground shaded by occupant density and darkened by the speed
 * modifier. render then draws the triangle, wrapping it in the node's animation transform while
 * that node is animating. Nothing is drawn in the translucent pass, and bounds are the box around
 * the three vertices.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.awt.Color;
import java.nio.DoubleBuffer;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;

public class RendMeshTri implements IRenderer<Tri> {
   /**
    * Used only as a filter key; while it is not filtered, triangles are colored by their flags
    * instead of by terrain.
    */
   public static class COLOR_BY_FLAGS {
   }

   /**
    * Level of service colors, indexed by {@link #getLoS}.
    */
   private static Point3d[] losColors = { new Point3d(1, 1, 1), new Point3d(1, 1, 0.517), new Point3d(1, 1, 0.129),
            new Point3d(1, 0.808, 0), new Point3d(1, 0.549, 0), new Point3d(1, 0.259, 0) };

   private Set<ANode> d_elevatorNodes;

   /**
    * Upper bounds are inclusive, so 1.076 gives 1 while 1.2 gives 2, and anything above 5.382
    * gives 5. The result, 0 to 5, indexes the six entries of losColors.
    */
   private static int getLoS(double density) {
      if (density <= 0.828)
         return 0;
      if (density <= 1.076)
         return 1;
      if (density <= 1.538)
         return 2;
      if (density <= 3.588)
         return 3;
      if (density <= 5.382)
         return 4;
      return 5;
   }

   /**
    * Starts as the identity transform and is passed to the two-argument toGLTransform in render
    * for animating triangles.
    */
   private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform(GeomConstants.IDENTITY4d);

   /**
    * Copies the color's float components in [0,1] into a point used as an RGB triple.
    */
   private static Point3d convert(Color c) {
      final float[] comps = new float[3];
      c.getColorComponents(comps);
      return new Point3d(comps[0], comps[1], comps[2]);
   }

   @Override
   public void renderOpaque(GLView view, KB kb, Tri mt) {
      if (!RenderUtil.isVisible(view, kb, mt.node))
         return;
      Point3d tColor = null;
      if (!view.getFilters().isFilteringAllOf(COLOR_BY_FLAGS.class)) {
         // color triangles that have been 'marked' to stand out
         if (mt.testAnyFlags(2)) {
            tColor = new Point3d(1, 0, 0);
         } else if (mt.testAnyFlags(1)) {
            tColor = convert(Color.ORANGE);
         } else {
            tColor = convert(Color.WHITE);
         }
      } else {
         // color by terrain type
         if (mt.terrain.isOpen()) {
            ANode n = mt.node;
            // level of service from the occupant density
            double d = n.getNumOccupants() / n.getArea();
            tColor = losColors[getLoS(d)];
         } else if (mt.terrain.isStair()) {
            tColor = new Point3d(0.9, 0.7, 0.6);
         } else if (mt.terrain.isRamp()) {
            tColor = new Point3d(0.6, 0.7, 0.6);
         } else {
            tColor = convert(Color.WHITE);
         }
         // Darkens the color by the speed factor, capped at 1; this runs after the terrain checks,
         // and tColor is white when no terrain case matched.
         if (mt.getSpeedModifier().allowsMovement(false)) {
            // A copy is scaled because the losColors entries are shared static points; scaling in
            // place would change the table for every triangle. A speed factor of 0.5 turns white
            // into (0.5, 0.5, 0.5).
            tColor = new Point3d(tColor);
            double scale = Math.min(1.0, mt.getSpeedModifier().getAbsoluteSpeed(1d, false));
            tColor.scale(scale);
         }
      }

      render(view, kb, mt, tColor);
   }

   @Override
   public void renderTranslucent(GLView view, KB kb, Tri mt) {
      // none
   }

   /**
    * Also callable with any color directly; tColor must be non-null.
    */
   public void render(GLView view, KB kb, Tri mt, Point3d tColor) {
      Point3d pt1 = mt.v[0].p, pt2 = mt.v[1].p, pt3 = mt.v[2].p;
      boolean animating = RenderUtil.isAnimating(view, kb, mt.node);
      if (animating) {
         // apply the node's animation transform
         Matrix4d xform = mt.node.getAnimXform();
         // The push/pop pair confines the animation transform to this one triangle.
         GL11.glPushMatrix();
         GL11.glMultMatrix(RenderUtil.toGLTransform(xform, d_matrixBuffer));
      }

      GL11.glColor3d(tColor.x, tColor.y, tColor.z);
      GL11.glBegin(GL11.GL_TRIANGLES);
      GL11.glVertex3d(pt1.x, pt1.y, pt1.z);
      GL11.glVertex3d(pt2.x, pt2.y, pt2.z);
      GL11.glVertex3d(pt3.x, pt3.y, pt3.z);
      GL11.glEnd();

      if (animating) {
         GL11.glPopMatrix();
      }
   }

   @Override
   public AABox getBounds(Tri mt) {
      // The box spans exactly the three vertices, ignoring any animation transform.
      Point3d pt1 = mt.v[0].p, pt2 = mt.v[1].p, pt3 = mt.v[2].p;
      return new AABox(new Point3d[] { pt1, pt2, pt3 });
   }
}
