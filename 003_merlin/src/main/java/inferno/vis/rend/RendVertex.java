/*
 * Draws a mesh vertex as a 4-pixel point in the opaque pass. The point is skipped when its
 * component is not visible, and it is wrapped in the component's animation transform when one
 * applies. Its bounds are a zero-size box at the point.
 */
package inferno.vis.rend;

import inferno.data2.Vertex;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;

import static inferno.vis.rend.RenderUtil.*;
import static org.lwjgl.opengl.GL11.*;

public class RendVertex implements IRenderer<Vertex> {
	private double sinArg = 0;
	/**
	 * This buffer is refilled in place each frame instead of being allocated per draw.
	 */
	private final DoubleBuffer d_matrixBuffer = toGLTransform(GeomConstants.IDENTITY4d);
	
	@Override
	public AABox getBounds(Vertex obj) {
		return new AABox(obj.p, obj.p);
	}

	@Override
	public void renderOpaque(GLView view, KB world, Vertex obj) throws Exception {
		if (!isComponentVisible(view, world, obj.t))
			return;

		Matrix4d animXform = getAnimXform(view, world, obj.t);
		if (animXform != null) {
			// The push and the matching pop keep the animation transform local to this point.
			glPushMatrix();
			glMultMatrix(toGLTransform(animXform, d_matrixBuffer));
		}

		// The gray level is |sin(sinArg)|, so it lies in [0, 1]; with sinArg at 0 the level is 0
		// and the point is black.
		double mod = Math.abs(Math.sin(sinArg));
		glColor3d(mod, mod, mod);
		glPointSize(4);
		glBegin(GL_POINTS);
		{
			glVertex3d(obj.p.x, obj.p.y, obj.p.z);
		}
		glEnd();

		if (animXform != null)
			glPopMatrix();
	}

	@Override
	public void renderTranslucent(GLView view, KB KB, Vertex obj) throws Exception {
	}
}
