/*
 * Draws an occupancy source's bounding box as black wireframe outlines in the translucent pass and
 * draws nothing in the opaque pass. Each face of the box is traced as a closed loop of separate
 * line segments.
 */
package inferno.vis.rend;

import inferno.sim.KB;
import inferno.sim.OccSource;
import inferno.vis.GLView;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

import static org.lwjgl.opengl.GL11.*;

public class RendOccSource implements IRenderer<OccSource> {

	public RendOccSource() {
	}

	@Override
	public void renderOpaque(GLView view, KB world, OccSource obj) throws Exception {
		//nothing
	}
	
	@Override
	public void renderTranslucent(GLView view, KB world, OccSource obj) throws Exception {
		AABox box = obj.getBounds();
		Point3d[][] faces = box.getFaces();
		glColor3d(0, 0, 0);
		// Every face is walked using the first face's vertex count, so all faces returned by
		// getFaces must have the same number of corners.
		for (int i = 0; i < faces.length; i++) {
			for (int j = 0; j < faces[0].length - 1; j++) {
				lineTo(faces[i][j], faces[i][j + 1]);
			}
			// This closes the loop by joining the face's last corner back to its first.
			lineTo(faces[i][faces[0].length - 1], faces[i][0]);
		}
	}
	
	@Override
	public AABox getBounds(OccSource obj) {
		return obj.getBounds();
	}

	/**
	 * Each segment gets its own glBegin/glEnd pair.
	 */
	private void lineTo(Point3d p1, Point3d p2) {
		glBegin(GL_LINES);
		{
			glVertex3d(p1.x, p1.y, p1.z);
			glVertex3d(p2.x, p2.y, p2.z);
		}
		glEnd();
	}
}
