/*
 * Draws one mesh edge as a line whose width and color depend on its kind. Boundary edges are
 * thick. Doors are 2 pixels wide: red when physically closed, otherwise the exit or open-door
 * color. Interior edges are thin gray and are hidden by TRI_OUTLINE_FILTER. For non-boundary
 * edges, when an agent is selected and trimmed edges are not filtered out, the travellable pieces
 * of the edge, shortened by that agent's radius, are drawn over it in thick red.
 */
package inferno.vis.rend;

import inferno.data2.Mesh.SplitEdge;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;

import static org.lwjgl.opengl.GL11.*;

public class RendWingedEdge implements IRenderer<WingedEdge> {

	public static final class TRI_OUTLINE_FILTER {
	}

	public static final class TRIMMED_EDGE_FILTER {
	}

	/**
	 * bColorRoom and bColorStair currently hold identical values.
	 */
	private static final Color3f bColorRoom = new Color3f(0.8f, 0.6f, 0f), bColorStair = new Color3f(0.8f, 0.6f, 0f),
			iColor = new Color3f(0.7f, 0.7f, 0.7f), colorOpenDoor = new Color3f(0.9f, 0.7f, 0f),
			colorClosedDoor = new Color3f(1, 0, 0), colorExit = new Color3f(0.2f, 1f, 0.2f),
			trimmedColor = new Color3f(1, 0, 0);

	private static final float bwidth = 4, iwidth = 1;
	private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform(GeomConstants.IDENTITY4d);

	/**
	 * Returns the first selected active agent, or null if no agent is selected.
	 */
	private static OccAgent getSelectedAgent(KB kb) {
		for (OccAgent agent : kb.getActiveAgents())
			if (agent.isSelected())
				return agent;
		return null;
	}

	@Override
	public void renderOpaque(GLView view, KB world, WingedEdge obj) {
		WingedEdge e = obj;

		// The edge is skipped unless at least one adjacent triangle's room is visible.
		if (!RenderUtil.isComponentVisible(view, world, e.getAdjTris()))
			return;

		Color3f color;
		float lwidth;
		if (e.isBoundary()) {
			lwidth = bwidth;
			// Each side is null-checked because a boundary edge can have a triangle on only one
			// side.
			if ((e.t1 != null && e.t1.terrain.isStair()) || (e.t2 != null && e.t2.terrain.isStair()))
				color = bColorStair;
			else
				color = bColorRoom;
		}
		else if (e.isDoor()) {
			lwidth = 2f;
			if (e.data.node.isPhysicallyClosed())
				color = colorClosedDoor;
			else if (e.isExit())
				color = colorExit;
			else
				color = colorOpenDoor;
		}
		else {
			if (view.getFilters().isFilteringAllOf(TRI_OUTLINE_FILTER.class))
				return;
			lwidth = 1f;
			color = iColor;
		}

		// Pushing the line attributes restores the previous line width afterward, including the
		// width changed by the trimmed overlay.
		glPushAttrib(GL_LINE_BIT);
		glLineWidth(lwidth);
		glColor3d(color.x, color.y, color.z);

		Matrix4d animXform = RenderUtil.getAnimXform(view, world, e.getAdjTris());
		if (animXform != null) {
			glPushMatrix();
			glMultMatrix(RenderUtil.toGLTransform(animXform, d_matrixBuffer));
		}

		glBegin(GL_LINES);
		{
			glVertex3d(e.base.n1.p.x, e.base.n1.p.y, e.base.n1.p.z);
			glVertex3d(e.base.n2.p.x, e.base.n2.p.y, e.base.n2.p.z);
		}
		glEnd();

		if (!e.isBoundary() && !view.getFilters().isFilteringAllOf(TRIMMED_EDGE_FILTER.class)) {
			//draw stuff connected with the world model here
			OccAgent agent = getSelectedAgent(world);
			if (agent != null) {
				// Shortened edges are looked up by edge id for the selected agent's radius.
				SplitEdge[] sedges = world.getMesh().getShortenedEdges(agent.getGeometryRadius());
				SplitEdge sedge = sedges[e.id];
				if (sedge != null && sedge.isTravellable()) {
					glLineWidth(bwidth);
					glColor3d(trimmedColor.x, trimmedColor.y, trimmedColor.z);
					glBegin(GL_LINES);
					// splits holds pairs of parameters along the edge, each pair being the start
					// and end of one piece; the pairwise read requires an even length.
					for (int m = 0; m < sedge.splits.length; m += 2) {
						Point3d p1 = sedge.get(sedge.splits[m]);
						Point3d p2 = sedge.get(sedge.splits[m + 1]);
						glVertex3d(p1.x, p1.y, p1.z);
						glVertex3d(p2.x, p2.y, p2.z);
					}
					glEnd();
				}
			}
		}

		// The matrix is popped before the attributes, undoing the pushes in reverse order.
		if (animXform != null)
			glPopMatrix();

		glPopAttrib();
	}

	@Override
	public void renderTranslucent(GLView view, KB world, WingedEdge obj) {
		//empty method
	}

	@Override
	public AABox getBounds(WingedEdge e) {
		AABox bb = new AABox();
		bb.add(new Point3d[] { e.base.n1.p, e.base.n2.p });
		return bb;
	}
}
