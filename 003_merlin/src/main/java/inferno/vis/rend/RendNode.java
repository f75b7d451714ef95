/*
 * Draws a node's submesh as a black wireframe and, when the door-distance filters allow, as a
 * filled overlay that colours each vertex by its distance value. The door-distance field takes
 * precedence over the all-doors field. Colours are normalized by the largest value in the field.
 * That maximum is cached per node together with a weak reference to the field it came from, and it
 * is recomputed when the node yields a different field object. When the node is animating, all
 * drawing happens inside a pushed matrix multiplied by the animation transform.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.geom.ConnectedMesh;
import inferno.geom.ValueFld;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.lang.ref.WeakReference;
import java.nio.DoubleBuffer;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;

public class RendNode implements IRenderer<ANode>{
	public static class FILTER_SUBMESH{}
	public static class FILTER_DOOR_DISTS{}
	public static class FILTER_ALL_DOOR_DISTS{}
	/**
	 * Turns each vertex's normalized distance into the RGBA values written into the colour array.
	 */
	private ColorMaps.IColorMap d_colors = ColorMaps.RAINBOW2;
	/** Max distances for door dists normalization. */ 
	private final WeakHashMap<ANode, Float> d_maxDists = new WeakHashMap<>();
	/** Distance field that each cached maximum in d_maxDists was computed from. */
	private final WeakHashMap<ANode, WeakReference<ValueFld>> d_maxDistFlds = new WeakHashMap<>();
	/**
	 * Shared across calls as the buffer argument of toGLTransform for the animation transform.
	 */
	private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform(GeomConstants.IDENTITY4d);

	@Override
	public void renderOpaque(GLView view, KB kb, ANode obj) throws Exception {
		if(!RenderUtil.isVisible(view, kb, obj)) return;
		ANode.SubMesh subMesh = obj.hasSubMesh() ? obj.getSubMesh(kb) : null;
		final boolean animating = RenderUtil.isAnimating(view, kb, obj); 
		// Everything below is drawn inside this pushed matrix, so the pop at the end must stay
		// paired with this push.
		if(animating) {
/* Animation transform. */
			GL11.glPushMatrix();
			GL11.glMultMatrix(RenderUtil.toGLTransform(obj.getAnimXform(), d_matrixBuffer));		
		}
		// Door distances win over all-door distances when both are unfiltered and present, so at
		// most one overlay is drawn.
		final boolean showDoorDists = !view.getFilters().isFilteringAllOf(FILTER_DOOR_DISTS.class) && obj.hasDoorDistMap();
		final boolean showAllDoorDists = !view.getFilters().isFilteringAllOf(FILTER_ALL_DOOR_DISTS.class) && obj.hasAllDoorDistMap(kb);
		if(subMesh != null) {
			Consumer<ValueFld> showDists = dists -> {
				GL11.glPushAttrib(
						GL11.GL_CURRENT_BIT | GL11.GL_POLYGON_BIT);
				// The cached maximum is valid only for the field it came from. If the node now
				// yields a different field object (compared by identity), or the weak reference
				// was cleared, the old maximum is dropped so computeIfAbsent below recomputes it.
				final WeakReference<ValueFld> cachedFld = d_maxDistFlds.get(obj);
				if(cachedFld == null || cachedFld.get() != dists) {
					d_maxDists.remove(obj);
					d_maxDistFlds.put(obj, new WeakReference<>(dists));
				}
				// The maximum is taken in parallel over every vertex of the field's mesh; an empty
				// mesh gives 0.
				final float maxDist = d_maxDists.computeIfAbsent(obj, k -> (float)IntStream.range(0, dists.mesh.verts.length)
						.mapToDouble(dists.vertVals).parallel().max().orElse(0));
				// A maximum of 0 makes every intensity 0 instead of dividing by zero. For example,
				// a maximum of 8 gives 0.125, so a vertex at distance 4 gets intensity 0.5.
				final float imaxdist = (maxDist == 0) ? 0 : (1.f / maxDist);
				// A negative offset pulls the fill toward the viewer; the wireframe below uses -2
				// so it sits in front of this fill.
				GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
				GL11.glPolygonOffset(-1.f, -1.f);
				GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
				GL11.glBegin(GL11.GL_TRIANGLES);
				float[] color = {0, 0, 0, 1};
				for(ConnectedMesh.Tri tri : subMesh.mesh.tris) {
					for(ConnectedMesh.Vertex vert : tri.verts) {
						final float dist = (float) dists.vertVals.applyAsDouble(vert.id);
						final float intensity = dist * imaxdist;
						d_colors.getColor(intensity, color);
						GL11.glColor4f(color[0], color[1], color[2], color[3]);
						GL11.glVertex3d(vert.p.x, vert.p.y, vert.p.z);
					}
				}
				GL11.glEnd();
				GL11.glPopAttrib();
			};
			if(showDoorDists)
				showDists.accept(obj.getDoorDistMap(kb).dists);
			else if(showAllDoorDists)
				showDists.accept(obj.getAllDoorsDistMap(kb).dists);
		}
		// The attribute push restores colour, point and polygon mode and offset state after the
		// black wireframe.
		if(!view.getFilters().isFilteringAllOf(FILTER_SUBMESH.class) && subMesh != null) {
			GL11.glPushAttrib(
					GL11.GL_CURRENT_BIT | GL11.GL_POINT_BIT | GL11.GL_POLYGON_BIT);
			GL11.glColor4f(0, 0, 0, 1);
			GL11.glEnable(GL11.GL_POLYGON_OFFSET_LINE);
			GL11.glPolygonOffset(-2.f, -2.f);
			GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
			GL11.glBegin(GL11.GL_TRIANGLES);
			for(ConnectedMesh.Tri tri : subMesh.mesh.tris) {
				for(ConnectedMesh.Vertex vert : tri.verts)
					GL11.glVertex3d(vert.p.x, vert.p.y, vert.p.z);
			}
			GL11.glEnd();
			GL11.glPopAttrib();
		}
		if(animating) GL11.glPopMatrix();
	}
	/**
	 * Nodes draw nothing in the translucent pass.
	 */
	@Override
	public void renderTranslucent(GLView view, KB kb, ANode obj) throws Exception {
	}
	@Override
	public AABox getBounds(ANode obj) {
		return obj.getGeometryBounds();
	}

}
