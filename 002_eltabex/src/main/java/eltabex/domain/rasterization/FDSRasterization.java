package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.Events;
import melvotra.util.Pair;

/**
 * Turns model objects whose geometry is not made of mesh-aligned boxes into the FDS blocks
 * (OBST) that stand for them: in each enabled mesh, the cells whose centres lie inside the
 * object's geometry, merged into boxes (a thin object or open surface that may be thickened
 * takes the cells it passes through). The results are kept until the object or the meshes
 * change.
 */
public class FDSRasterization {
	/** The option of obstructions that are written as GEOM rather than blocks. */
	private static final int OPT_WRITE_AS_GEOM = 128;

	private final PyroMod d_domain;
	private final Map<IPyroObject, FDSObjectRasterization> d_cache = new IdentityHashMap<>();

	public FDSRasterization(PyroMod domain) {
		d_domain = domain;
	}

	public RasterizationOptions getRastOptions() {
		return d_domain.getRastOptions();
	}

	/** Whether the object is written as blocks made from its geometry. */
	public boolean shouldRasterize(IPyroObject obj) {
		if (!(obj instanceof FDSObject)) return false;
		if (obj instanceof IObstruction && ((IObstruction)obj).getOptions(OPT_WRITE_AS_GEOM)) return false;
		if (getRastOptions().rasterizeAligned) return true;
		return !isAlignedBlock(((FDSObject)obj).getGeom());
	}

	private static boolean isAlignedBlock(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		return geom instanceof AABoxGeom || geom.isAxisAlignedBlock(TransformUtil.IDENTITY_INFO);
	}

	/** The blocks of the object (computed once until it changes). */
	public synchronized FDSObjectRasterization rasterize(IPyroObject obj) {
		FDSObjectRasterization result = d_cache.get(obj);
		if (result == null) {
			result = compute((FDSObject)obj);
			d_cache.put(obj, result);
		}
		return result;
	}

	/** Forgets the blocks of changed objects; all of them when meshes or the options changed. */
	public synchronized void update(Events events) {
		if (events.getEvents(Grid.class).isModified() || events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_RAST_PROPS)) {
			d_cache.clear();
			return;
		}
		for (IPyroObject obj : new ArrayList<>(d_cache.keySet()))
			if (events.getEvents(obj.getClass()).isModified()) d_cache.remove(obj);
	}

	@SuppressWarnings("unchecked")
	private FDSObjectRasterization compute(FDSObject obj) {
		IFDSObjProps props = obj.getFragGenerator();
		IFragGenerator fragGen = props.getFragGenerator(getRastOptions());
		boolean thicken = props.thickenEnabled() || getRastOptions().forceThicken;
		AABox bounds = obj.getBounds();
		FaceProps[] faces = { props.getFace(0) };
		List<Point3d[]> tris = triangles(obj.getGeom());
		List<Pair<IGeom, FaceProps[]>> blocks = new ArrayList<>();
		for (Grid grid : d_domain.getGridManager().flatten(g -> g.isEnabled())) {
			double[][] lines = new double[3][];
			for (int axis = 0; axis < 3; axis++)
				lines[axis] = eltabex.geom.Util.convertArray(grid.getLinePositions(axis), Geometry.LU);
			boolean[][][] cells = inside(lines, bounds, tris);
			// thin objects and open surfaces: the cells they pass through, when they may be thickened
			if (isEmpty(cells)) {
				if (!thicken) continue;
				cells = crossed(lines, bounds, tris);
			}
			for (AABox block : merge(lines, cells))
				blocks.add(new Pair<>(new AABoxGeom(block), faces));
		}
		return new FDSObjectRasterization(fragGen, Collections.singletonList(obj), blocks.toArray(new Pair[0]));
	}

	/** The triangles of the geometry, in model coordinates. */
	private static List<Point3d[]> triangles(IGeomNode node) {
		List<Point3d[]> tris = new ArrayList<>();
		for (Pair<TransformInfo, IGeom> part : GeomUtil.flatten(node)) {
			for (IFace face : melvotra.geometry.objs.GeomUtil.explode(part.v2.transform(part.v1, 0), IFace.class)) {
				Mesh mesh = face.triangulate(1e-6);
				for (int m = 0; m + 2 < mesh.indices.length; m += 3)
					tris.add(new Point3d[] { mesh.vertices[mesh.indices[m]], mesh.vertices[mesh.indices[m + 1]],
						mesh.vertices[mesh.indices[m + 2]] });
			}
		}
		return tris;
	}

	/** The range of cells [first, last] of an axis that overlap [min, max]; null when none. */
	private static int[] cellRange(double[] lines, double min, double max) {
		int first = -1, last = -1;
		for (int c = 0; c + 1 < lines.length; c++)
			if (lines[c + 1] >= min && lines[c] <= max) {
				if (first < 0) first = c;
				last = c;
			}
		return first < 0 ? null : new int[] { first, last };
	}

	private static double center(double[] lines, int c) {
		return 0.5 * (lines[c] + lines[c + 1]);
	}

	/**
	 * The cells whose centres lie inside the closed geometry: along each row of cells in x, the
	 * crossings of the row's line with the triangles bound the inside.
	 */
	private static boolean[][][] inside(double[][] lines, AABox bounds, List<Point3d[]> tris) {
		boolean[][][] cells = new boolean[lines[0].length - 1][lines[1].length - 1][lines[2].length - 1];
		int[] ry = cellRange(lines[1], bounds.getMinY(), bounds.getMaxY());
		int[] rz = cellRange(lines[2], bounds.getMinZ(), bounds.getMaxZ());
		if (ry == null || rz == null) return cells;
		List<Double> xs = new ArrayList<>();
		for (int j = ry[0]; j <= ry[1]; j++) {
			// off the centre by a little, so that the line does not run along the triangles' edges
			double y = center(lines[1], j) + 1.234e-7;
			for (int k = rz[0]; k <= rz[1]; k++) {
				double z = center(lines[2], k) + 2.345e-7;
				xs.clear();
				for (Point3d[] t : tris) {
					double d = (t[1].y - t[0].y) * (t[2].z - t[0].z) - (t[2].y - t[0].y) * (t[1].z - t[0].z);
					if (d == 0) continue;
					double u = ((y - t[0].y) * (t[2].z - t[0].z) - (t[2].y - t[0].y) * (z - t[0].z)) / d;
					double v = ((t[1].y - t[0].y) * (z - t[0].z) - (y - t[0].y) * (t[1].z - t[0].z)) / d;
					if (u < 0 || v < 0 || u + v > 1) continue;
					xs.add(t[0].x + u * (t[1].x - t[0].x) + v * (t[2].x - t[0].x));
				}
				Collections.sort(xs);
				for (int n = 0; n + 1 < xs.size(); n += 2)
					for (int i = 0; i < cells.length; i++) {
						double x = center(lines[0], i);
						if (x >= xs.get(n) && x <= xs.get(n + 1)) cells[i][j][k] = true;
					}
			}
		}
		return cells;
	}

	/** The cells the triangles pass through. */
	private static boolean[][][] crossed(double[][] lines, AABox bounds, List<Point3d[]> tris) {
		boolean[][][] cells = new boolean[lines[0].length - 1][lines[1].length - 1][lines[2].length - 1];
		for (Point3d[] t : tris) {
			int[][] r = new int[3][];
			for (int axis = 0; axis < 3; axis++) {
				double lo = Math.min(get(t[0], axis), Math.min(get(t[1], axis), get(t[2], axis)));
				double hi = Math.max(get(t[0], axis), Math.max(get(t[1], axis), get(t[2], axis)));
				r[axis] = cellRange(lines[axis], lo, hi);
				if (r[axis] == null) break;
			}
			if (r[0] == null || r[1] == null || r[2] == null) continue;
			Vector3d n = new Vector3d();
			n.cross(new Vector3d(t[1].x - t[0].x, t[1].y - t[0].y, t[1].z - t[0].z),
				new Vector3d(t[2].x - t[0].x, t[2].y - t[0].y, t[2].z - t[0].z));
			for (int i = r[0][0]; i <= r[0][1]; i++)
				for (int j = r[1][0]; j <= r[1][1]; j++)
					for (int k = r[2][0]; k <= r[2][1]; k++)
						if (!cells[i][j][k] && planeCrossesCell(t[0], n, lines, i, j, k)) cells[i][j][k] = true;
		}
		return cells;
	}

	/** Whether the plane through p with normal n meets the cell (its corners are not all on one side). */
	private static boolean planeCrossesCell(Point3d p, Vector3d n, double[][] lines, int i, int j, int k) {
		boolean below = false, above = false;
		for (int c = 0; c < 8; c++) {
			double d = n.x * (lines[0][i + (c & 1)] - p.x) + n.y * (lines[1][j + ((c >> 1) & 1)] - p.y)
				+ n.z * (lines[2][k + ((c >> 2) & 1)] - p.z);
			below |= d <= 0;
			above |= d >= 0;
		}
		return below && above;
	}

	private static double get(Point3d p, int axis) {
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	private static boolean isEmpty(boolean[][][] cells) {
		for (boolean[][] a : cells)
			for (boolean[] b : a)
				for (boolean c : b)
					if (c) return false;
		return true;
	}

	/** The filled cells as few boxes: each grows along x, then y, then z while all its cells are filled. */
	private static List<AABox> merge(double[][] lines, boolean[][][] cells) {
		List<AABox> boxes = new ArrayList<>();
		int nx = cells.length, ny = nx == 0 ? 0 : cells[0].length, nz = ny == 0 ? 0 : cells[0][0].length;
		boolean[][][] used = new boolean[nx][ny][nz];
		for (int k = 0; k < nz; k++)
			for (int j = 0; j < ny; j++)
				for (int i = 0; i < nx; i++) {
					if (!cells[i][j][k] || used[i][j][k]) continue;
					int i1 = i, j1 = j, k1 = k;
					while (i1 + 1 < nx && cells[i1 + 1][j][k] && !used[i1 + 1][j][k]) i1++;
					while (j1 + 1 < ny && filled(cells, used, i, i1, j1 + 1, j1 + 1, k, k)) j1++;
					while (k1 + 1 < nz && filled(cells, used, i, i1, j, j1, k1 + 1, k1 + 1)) k1++;
					for (int a = i; a <= i1; a++)
						for (int b = j; b <= j1; b++)
							for (int c = k; c <= k1; c++)
								used[a][b][c] = true;
					boxes.add(new AABox(new Point3d(lines[0][i], lines[1][j], lines[2][k]),
						new Point3d(lines[0][i1 + 1], lines[1][j1 + 1], lines[2][k1 + 1])));
				}
		return boxes;
	}

	private static boolean filled(boolean[][][] cells, boolean[][][] used, int i0, int i1, int j0, int j1, int k0,
		int k1) {
		for (int a = i0; a <= i1; a++)
			for (int b = j0; b <= j1; b++)
				for (int c = k0; c <= k1; c++)
					if (!cells[a][b][c] || used[a][b][c]) return false;
		return true;
	}
}
