/*
 * Renders a Voronoi density field in the opaque pass: a colored density layer, red Delaunay
 * triangle outlines and blue Voronoi occupancy-area outlines, each turned off by its display
 * filter marker class. The density layer is drawn in one of three ways, picked by filters in
 * priority order: a regular sample grid colored per grid point, Delaunay triangles textured by
 * per-vertex density, or Voronoi polygons with one texture coordinate each. The two textured modes
 * share a 256-entry 1D color-map texture that is built lazily on first use and then reused. Bounds
 * are cached for the most recent field instance.
 */
package inferno.vis.rend;

import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.geom.VorDensityField.Vertex;
import inferno.sim.KB;
import inferno.vis.DisplayFilter;
import inferno.vis.GLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.VoronoiInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.util.theTimer;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;

/**
 * This class contains the code for specialized renderer for VorDensityField
 * objects. This includes rendering the Delaunay triangulation information as
 * well as the Voronoi geometry.
 */
public class RendVorDensityField implements IRenderer<VorDensityField> {

	/**
	 * These member-less classes serve only as keys for DisplayFilter lookups.
	 */
	public static class TRI_OUTLINE_FILTER {
	}

	public static class VOR_OUTLINE_FILTER {
	}

	public static class DENSITY_FILTER {
	}

	/**
	 * Density is generated via regular grid sampling
	 */
	public static class DENSITY_SUBSAMPLE {
	}

	/**
	 * Density is drawn using only the Delaunay triangle vertex values
	 */
	public static class DENSITY_TRIANGLES {
	}

	/**
	 * Density is drawn using only the Voronoi vertex values
	 */
	public static class DENSITY_VOR {
	}

	/**
	 * The same color map feeds both the 1D texture and the per-point grid colors, so all density
	 * modes share one palette.
	 */
	private static final ColorMaps.IColorMap SHADER = ColorMaps.RAINBOW2;
	/**
	 * Together with d_bounds this caches the bounds of the last field passed to getBounds.
	 */
	private IDensityField d_prevField = null;
	private AABox d_bounds = null;
	private VorDensityField.Interpolation d_interp = VorDensityField.DEF_INTERP;
	private boolean d_fastSearch = true;
	/**
	 * A value of -1 means no GL texture has been generated yet.
	 */
	private int d_textureId = -1;
	/**
	 * This is the grid spacing in world units; for example, a width of 3 gives ceil(3 / 0.15) + 1
	 * = 21 sample columns.
	 */
	private static final double SAMPLE_RES = 0.15;

	public void setInterp(VorDensityField.Interpolation interp) {
		d_interp = interp;
	}

	public void setFastSearch(boolean fast) {
		d_fastSearch = fast;
	}

	@Override
	public AABox getBounds(VorDensityField obj) {
		// The cache is keyed on object identity, so changes inside the same field instance do not
		// refresh the bounds.
		if (d_bounds == null || obj != d_prevField)
			d_bounds = calcBounds(obj);
		d_prevField = obj;
		return d_bounds;
	}

	private static AABox calcBounds(VorDensityField vdf) {
		AABox bounds = new AABox();
		for (Vertex vert : vdf.getVerts()) {
			// Only x and y are used; z is flattened to 0.
			bounds.add(new Point3d(vert.p.x, vert.p.y, 0));
		}
		return bounds;
	}

	/**
	 * Returns false as soon as any polygon corner, looked up through poly's indices into
	 * polyPoints, lies outside bounds.
	 */
	private static boolean isValid(int[] poly, Point2d[] polyPoints, AABox bounds) {
		for (int m = 0; m < poly.length; m++) {
			Point2d p = polyPoints[poly[m]];
			if (!bounds.contains(new Point3d(p.x, p.y, 0)))
				return false;
		}
		return true;
	}

	private void updateTexture() {
		// The texture is built only once per renderer, on the first textured draw.
		if (d_textureId != -1)
			return;
		d_textureId = glGenTextures();
		final int numColors = 256;
		ByteBuffer data = ByteBuffer.allocateDirect(numColors * 3).order(ByteOrder.nativeOrder());
		byte[] color = new byte[3];
		for (int m = 0; m < numColors; m++) {
			// m / 255 spreads the 256 entries over [0, 1], so entry 0 is the map's low end and
			// entry 255 its high end.
			ColorMaps.getColor(SHADER, m / (double) (numColors - 1), color);
			data.put(color);
		}
		data.position(0);

		glBindTexture(GL_TEXTURE_1D, d_textureId);
		// The texels are tightly packed 3-byte RGB values, so the unpack alignment is set to 1.
		glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
		glTexImage1D(GL_TEXTURE_1D, 0, GL_RGB, numColors, 0, GL_RGB, GL_UNSIGNED_BYTE, data);
		// Nearest filtering
		glTexParameteri(GL_TEXTURE_1D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_1D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		// Clamping means texture coordinates at or beyond 0 and 1 take the end colors instead of
		// wrapping around.
		glTexParameteri(GL_TEXTURE_1D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_1D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		glBindTexture(GL_TEXTURE_1D, 0);
	}

	@Override
	public void renderOpaque(GLView view, KB world, VorDensityField vdf) throws Exception {
		DisplayFilter filters = view.getFilters();
		// When all three layers are filtered out, the method returns before pushing any matrix.
		if (filters.isFilteringAllOf(TRI_OUTLINE_FILTER.class) && filters.isFilteringAllOf(VOR_OUTLINE_FILTER.class)
				&& filters.isFilteringAllOf(DENSITY_FILTER.class)) //all disabled
			return;

		// The density timing total restarts every frame; getDensity adds to it.
		d_densityTime = 0;
		glPushMatrix();
		// All layers are drawn 0.027 above z = 0, and the push/pop keeps this offset local.
		glTranslated(0, 0, 0.027);

		boolean renderDensity = !filters.isFilteringAllOf(DENSITY_FILTER.class);
		// The density layer is drawn first so that the outlines land on top of it.
		if (renderDensity)
			renderDensityField(view, world, vdf);
		if (!filters.isFilteringAllOf(TRI_OUTLINE_FILTER.class))
			renderTriOutlines(view, world, vdf);
		if (!filters.isFilteringAllOf(VOR_OUTLINE_FILTER.class))
			renderVorOutlines(view, world, vdf);

		glPopMatrix();
	}

	private void renderVorOutlines(GLView view, KB world, VorDensityField vdf) {
		// The pushed attributes restore polygon mode, smoothing, blending, hints and line width
		// when the method finishes.
		glPushAttrib(GL_POLYGON_BIT | GL_LINE_BIT | GL_ENABLE_BIT | GL_HINT_BIT);
		glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);
		glEnable(GL_LINE_SMOOTH);
		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		glHint(GL_LINE_SMOOTH_HINT, GL_NICEST);
		glLineWidth(2f);
		glColor3f(0.1f, 0.2f, 0.9f);
		for (Face f : vdf.getOccAreas().values()) {
			for (FaceLoop floop : f.edgeLoops) {
				// Each edge use in the loop is sent as its own two-vertex segment.
				glBegin(GL_LINES);
				{
					for (EdgeUse eu : floop.edges) {
						glVertex2d(eu.v1().loc.x, eu.v1().loc.y);
						glVertex2d(eu.v2().loc.x, eu.v2().loc.y);
					}
				}
				glEnd();
			}
		}
		glPopAttrib();
	}

	private void renderTriOutlines(GLView view, KB world, VorDensityField vdf) {
		glPushAttrib(GL_POLYGON_BIT);
		// Line polygon mode turns the filled triangles into outlines.
		glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);
		glColor3f(1f, 0f, 0f);
		int[] tris = vdf.getTris();
		Vertex[] verts = vdf.getVerts();
		glBegin(GL_TRIANGLES);
		{
			// tris is a flat list of vertex index triples, one triple per triangle.
			for (int m = 0; m < tris.length; m++) {
				Point2d p = verts[tris[m]].p;
				glVertex2d(p.x, p.y);
			}
		}
		glEnd();
		glPopAttrib();
	}

	/**
	 * If every density mode is filtered out, no density is drawn even though DENSITY_FILTER is
	 * off.
	 */
	private void renderDensityField(GLView view, KB world, VorDensityField vdf) {
		vdf.setFastSearchesEnabled(d_fastSearch);
		vdf.setInterpolation(d_interp);

		if (!view.getFilters().isFilteringAllOf(DENSITY_SUBSAMPLE.class)) {
			try {
				renderDensityFieldSampleGrid(view, world, vdf);
			}
			catch (OutOfMemoryError oome) {
				System.err.println("[renderDensityFieldSampleGrid] " + oome.getMessage());
			}
		}
		else if (!view.getFilters().isFilteringAllOf(DENSITY_TRIANGLES.class))
			renderDensityFieldTris(view, world, vdf);
		else if (!view.getFilters().isFilteringAllOf(DENSITY_VOR.class))
			renderDensityFieldVor(view, world, vdf);
	}

	private void renderDensityFieldTris(GLView view, KB world, VorDensityField vdf) {
		Vertex[] verts = vdf.getVerts();
		int[] tris = vdf.getTris();
		updateTexture();
		double[] densBounds = {0.5, 3.5};
		double minDensity = densBounds[0];
		double maxDensity = densBounds[1];
		// da is 1 / 3 here, so a density of 2 maps to (2 - 0.5) / 3 = 0.5 on the color map.
		double da = maxDensity == minDensity ? 0 : 1 / (maxDensity - minDensity);

		// Direct native-order buffers are used because LWJGL passes their memory straight to the
		// GL array pointers.
		DoubleBuffer vertBuffer = ByteBuffer.allocateDirect(verts.length * 2 * 8) // x,y
				.order(ByteOrder.nativeOrder()).asDoubleBuffer();
		FloatBuffer texuvBuffer = ByteBuffer.allocateDirect(verts.length * 4) // u
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		IntBuffer triBuffer = ByteBuffer.allocateDirect(tris.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		triBuffer.put(tris);

		for (Vertex vert : verts) {	
			// piecewise linear interpolation
			double dens = vert.area <= 0 ? 0 : vert.val / vert.area;
			double intensity = (dens - minDensity) * da;
			if (intensity > 1)
				intensity = 1;
			else if (intensity < 0)
				intensity = 0;
			texuvBuffer.put((float) intensity);

			vertBuffer.put(vert.p.x);
			vertBuffer.put(vert.p.y);
		}
		// The buffers are rewound so GL reads them from their first element.
		vertBuffer.position(0);
		texuvBuffer.position(0);
		triBuffer.position(0);

		glPushAttrib(GL_ENABLE_BIT);
		glEnableClientState(GL_VERTEX_ARRAY);
		glEnableClientState(GL_TEXTURE_COORD_ARRAY);
		glEnable(GL_TEXTURE_1D);
		glEnable(GL_COLOR_MATERIAL);
		glColor3f(1, 1, 1);
		glBindTexture(GL_TEXTURE_1D, d_textureId);
		// One float of 4 bytes per vertex serves as the 1D texture coordinate.
		glTexCoordPointer(1, 4, texuvBuffer);
		// Each vertex is two doubles, giving a stride of 16 bytes.
		glVertexPointer(2, 2 * 8, vertBuffer);
		glDrawElements(GL_TRIANGLES, triBuffer);
		glDisableClientState(GL_VERTEX_ARRAY);
		glDisableClientState(GL_TEXTURE_COORD_ARRAY);
		glBindTexture(GL_TEXTURE_1D, 0);
		glPopAttrib();
	}

	private void renderDensityFieldVor(GLView view, KB world, VorDensityField vdf) {
		Vertex[] verts = vdf.getVerts();
		VoronoiInfo vi = vdf.getVoronoiInfo();
		updateTexture();
		double[] densBounds = {0.5, 3.5};
		double minDensity = densBounds[0];
		double maxDensity = densBounds[1];
		double da = maxDensity == minDensity ? 0 : 1 / (maxDensity - minDensity);
		glPushAttrib(GL_ENABLE_BIT);
		glEnable(GL_TEXTURE_1D);
		glEnable(GL_COLOR_MATERIAL);
		glColor3f(1, 1, 1);
		glBindTexture(GL_TEXTURE_1D, d_textureId);
		// Polygon m is colored from verts[m], so Voronoi cells must be indexed in the same order
		// as the vertices.
		for (int m = 0; m < vi.polys.length; m++) {
			Vertex v = verts[m];
			double dens = v.area <= 0 ? 0 : v.val / v.area;
			// Intensity is not clamped here; clamp-to-edge wrapping maps values outside [0, 1] to
			// the end colors.
			double intensity = (dens - minDensity) * da;
			glTexCoord1f((float) intensity);
			int[] poly = vi.polys[m];
			glBegin(GL_POLYGON);
			{
				for (int i : poly) {
					Point2d p = vi.points[i];
					glVertex2d(p.x, p.y);
				}
			}
			glEnd();
		}
		glBindTexture(GL_TEXTURE_1D, 0);
		glPopAttrib();
	}

	private void renderDensityFieldSampleGrid(GLView view, KB world, VorDensityField vdf) {
		AABox geomBounds = vdf.getGeometryBounds().scale(0.99999);
		double width = geomBounds.getWidth();
		double depth = geomBounds.getDepth();
		Point3d min = geomBounds.getMin();
		// A degenerate box with zero width or depth draws nothing.
		if (width == 0 || depth == 0)
			return;

		// update grid resolution
		final int nx = Math.max(3, (int) Math.ceil(width / SAMPLE_RES) + 1);
		final int ny = Math.max(3, (int) Math.ceil(depth / SAMPLE_RES) + 1);
		double[] densBounds = {0, 6};
		double minDensity = densBounds[0];
		double maxDensity = densBounds[1];
		// da is 1 / 6 here, so a density of 3 maps to intensity 0.5.
		double da = maxDensity == minDensity ? 0 : 1 / (maxDensity - minDensity);

		glPushAttrib(GL_ENABLE_BIT);
		glEnableClientState(GL_VERTEX_ARRAY);
		glEnableClientState(GL_COLOR_ARRAY);

		int numVerts = nx * ny;
		DoubleBuffer vertBuffer = ByteBuffer.allocateDirect(numVerts * 2 * 8) // x,y
				.order(ByteOrder.nativeOrder()).asDoubleBuffer();
		ByteBuffer colorBuffer = ByteBuffer.allocateDirect(numVerts * 3 * 1).order(ByteOrder.nativeOrder());
		byte[] cbuf = new byte[3];

		// With nx - 1 steps the samples run from min.x to min.x + width, including both ends.
		final double invx = width / (nx - 1.0);
		final double invy = depth / (ny - 1.0);
		Point2d tempp = new Point2d();
		for (int iy = 0; iy < ny; iy++) {
			double y = iy * invy;
			for (int ix = 0; ix < nx; ix++) {
				double x = ix * invx;
				tempp.set(min.x + x, min.y + y);
				// Each sample is a timed call into the field.
				double density = getDensity(vdf, tempp);
				double intensity = (density - minDensity) * da;
				if (intensity < 0)
					intensity = 0;
				else if (intensity > 1)
					intensity = 1;
				ColorMaps.getColor(SHADER, intensity, cbuf);
				colorBuffer.put(cbuf);
				vertBuffer.put(tempp.x);
				vertBuffer.put(tempp.y);
			}
		}

		// The grid point at (ix, iy) has index iy * nx + ix, and each quad lists its four corners
		// in order around the cell; with nx = 3 the first quad is 0, 1, 4, 3.
		int numQuads = (nx - 1) * (ny - 1);
		IntBuffer ixBuffer = ByteBuffer.allocateDirect(numQuads * 4 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		for (int iy = 0; iy < ny - 1; iy++) {
			int yoffset = nx * iy;
			int yoffset2 = nx * (iy + 1);
			for (int ix = 0; ix < nx - 1; ix++) {
				ixBuffer.put(yoffset + ix);
				ixBuffer.put(yoffset + ix + 1);
				ixBuffer.put(yoffset2 + ix + 1);
				ixBuffer.put(yoffset2 + ix);
			}
		}
		vertBuffer.position(0);
		colorBuffer.position(0);
		ixBuffer.position(0);

		// Colors are unsigned bytes with a stride of 3, and GL normalizes them to [0, 1]; no
		// texture is used in this mode.
		glColorPointer(3, true, 3, colorBuffer);
		glVertexPointer(2, 16, vertBuffer);
		glDrawElements(GL_QUADS, ixBuffer);
		glDisableClientState(GL_VERTEX_ARRAY);
		glDisableClientState(GL_COLOR_ARRAY);
		glPopAttrib();
	}

	private final theTimer d_timer = new theTimer();
	private double d_densityTime = 0;

	/**
	 * Adds the time taken by each density query to d_densityTime, which renderOpaque resets to 0
	 * at the start of each frame.
	 */
	private double getDensity(VorDensityField vdf, Point2d p) {
		d_timer.reset();
		double val = vdf.getDensity(p);
		d_densityTime += d_timer.curr();
		return val;
	}

	@Override
	public void renderTranslucent(GLView view, KB KB, VorDensityField obj) throws Exception {
		//nothing
	}
}
