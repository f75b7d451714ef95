/*
 * Helpers shared by the renderers. One part converts a vecmath matrix into the column-major buffer
 * that glMultMatrix reads. The other part decides whether a mesh component is visible or animated,
 * based on the animation filter, the room's animation id and the view's elevator nodes.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;
import inferno.vis.GLView.ANIMATION_FILTER;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;

public class RenderUtil {

	public static DoubleBuffer toGLTransform(Matrix4d xform) {
		// A fresh direct buffer of 16 doubles (128 bytes) is allocated on each call.
		DoubleBuffer buffer = ByteBuffer.allocateDirect(16 * 8).order(ByteOrder.nativeOrder())
				.asDoubleBuffer();
		toGLTransform(xform, buffer);
		return buffer;
	}

	/**
	 * Writing the four columns in turn produces OpenGL's column-major order. Rewinding to 0
	 * afterward lets callers reuse one buffer every frame, as long as it starts at position 0.
	 */
	public static DoubleBuffer toGLTransform(Matrix4d xform, DoubleBuffer buffer) {
		double[] temp = new double[4];
		for (int m = 0; m < 4; m++) {
			xform.getColumn(m, temp);
			buffer.put(temp);
		}
		buffer.position(0);
		return buffer;
	}
	
	public static boolean isVisible(GLView view, KB kb, ANode room) {
		boolean animating = !view.getFilters().isFilteringAllOf(ANIMATION_FILTER.class);
		// A room is hidden only while animation is on, the room has a negative animation id and it
		// is one of the view's elevator nodes.
		return !animating || room.getAnimationId() >= 0
				|| !view.getElevatorNodes(kb.getElevatorModel()).contains(room);
	}

	public static boolean isAnimating(GLView view, KB kb, ANode room) {
		boolean animating = !view.getFilters().isFilteringAllOf(ANIMATION_FILTER.class);
		return animating && room.getAnimationId() >= 0;
	}

	/**
	 * Returns true if any triangle's room is visible; with no triangles the result is false.
	 */
	public static boolean isComponentVisible(GLView view, KB kb, Tri... connectedTris) {
		for (Tri tri : connectedTris)
			if (RenderUtil.isVisible(view, kb, tri.node))
				return true;
		return false;
	}

	public static Matrix4d getAnimXform(GLView view, KB kb, Tri... connectedTris) {
		// A transform is returned only when every triangle belongs to the same room and that room
		// is animating; an edge shared by two rooms gets null.
		if (connectedTris.length == 0)
			return null;
		ANode node = connectedTris[0].node;
		for (int m = 1; m < connectedTris.length; m++)
			if (connectedTris[m].node != node)
				return null;

		if (RenderUtil.isAnimating(view, kb, node))
			return node.getAnimXform();
		return null;
	}
}
