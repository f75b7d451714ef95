package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
 * object's geometry, merged into boxes when the options allow large blocks (a thin object or
 * open surface takes the cells it passes through when it may be thickened, else thin plates on
 * the cell faces nearest to it). Each side of a block takes the surface and colour of the
 * object's face nearest to it. The results are kept until the object, the meshes or the options
 * change. Objects converted together may share their blocks (see {@link #rasterize(List)}).
 */
public class FDSRasterization {
	/** The option of obstructions that are written as GEOM rather than blocks. */
	private static final int OPT_WRITE_AS_GEOM = 128;

	private final PyroMod d_domain;
	/**
	 * This is keyed by identity because objects compare by value, so two equal objects still keep
	 * their own blocks.
	 */
	private final Map<IPyroObject, FDSObjectRasterization> d_cache = new IdentityHashMap<>();
	/** The options the cached blocks were made with. */
	private RasterizationOptions d_cacheOptions;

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
		// With rasterizeAligned even mesh-aligned boxes are converted.
		if (getRastOptions().rasterizeAligned) return true;
		return !isAlignedBlock(((FDSObject)obj).getGeom());
	}

	private static boolean isAlignedBlock(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		return geom instanceof AABoxGeom || geom.isAxisAlignedBlock(TransformUtil.IDENTITY_INFO);
	}

	/** The blocks of the object (computed once until it changes). */
	public synchronized FDSObjectRasterization rasterize(IPyroObject obj) {
		// options changed while the events telling it are held (Convert to Blocks)
		if (!getRastOptions().equals(d_cacheOptions)) {
			// The cache is dropped as a whole, because every cached result was made with the old
			// options.
			d_cache.clear();
			d_cacheOptions = getRastOptions();
		}
		FDSObjectRasterization result = d_cache.get(obj);
		if (result == null) {
			// The object must be an FDSObject, or the cast throws.
			result = compute(Collections.singletonList((FDSObject)obj));
			d_cache.put(obj, result);
		}
		return result;
	}

	/**
	 * The blocks of objects converted together, one rasterization for each group of objects that
	 * share their blocks. With mergeIdentical the objects of identical properties form a group,
	 * whose blocks are made once from the cells of all of them (overlaps are not repeated) and are
	 * carried by its first object; with separateDisconnected only objects whose blocks touch are
	 * grouped, so merged blocks that do not touch stay separate objects.
	 */
	public synchronized List<FDSObjectRasterization> rasterize(List<FDSObject> objs) {
		RasterizationOptions options = getRastOptions();
		List<List<FDSObject>> groups = new ArrayList<>();
		for (FDSObject obj : objs) {
			List<FDSObject> into = null;
			// An object is compared only with the first member of each group.
			for (Iterator<List<FDSObject>> it = groups.iterator(); it.hasNext();) {
				List<FDSObject> group = it.next();
				// Without mergeIdentical no group ever matches, so every object stands alone.
				if (!options.mergeIdentical || !identical(group.get(0), obj, options.ignoreMergeNames)) continue;
				if (options.separateDisconnected && !touches(group, obj)) continue;
				if (into == null) into = group;
				else {
					// the object joins two groups that it touches
					into.addAll(group);
					// The later group is folded into the first one it matched and then removed.
					// The iterator's remove keeps the loop valid.
					it.remove();
				}
			}
			if (into == null) groups.add(into = new ArrayList<>());
			into.add(obj);
		}
		List<FDSObjectRasterization> result = new ArrayList<>();
		for (List<FDSObject> group : groups)
			result.add(group.size() == 1 ? rasterize(group.get(0)) : compute(group));
		return result;
	}

	/**
	 * Whether the blocks of the objects may be merged: objects of one kind, equal as they compare
	 * themselves (colours, description, options, evacuation and FDS settings, and names unless
	 * ignoreNames), with the same surfaces and the same control (pieces of a wall cut by a hole
	 * that opens are not).
	 */
	private static boolean identical(FDSObject a, FDSObject b, boolean ignoreNames) {
		if (a.getClass() != b.getClass() || !a.getInputPin().equals(b.getInputPin())) return false;
		if (ignoreNames) {
			// a copy is outside the model, so renaming it changes nothing there
			b = (FDSObject)b.clone();
			b.setName(a.getName());
		}
		// Surfaces are compared here as well as by equals.
		return a.equals(b) && (!(a instanceof IObstruction) ||
			Arrays.equals(((IObstruction)a).getSurfaces(), ((IObstruction)b).getSurfaces()));
	}

	/** Whether the blocks of the object touch or overlap those of one of the group. */
	private boolean touches(List<FDSObject> group, FDSObject obj) {
		// This works on bounding boxes of each object's own cached blocks, so a box that only
		// touches another counts.
		for (FDSObject other : group)
			for (Pair<IGeom, FaceProps[]> a : rasterize(other).geoms)
				for (Pair<IGeom, FaceProps[]> b : rasterize(obj).geoms)
					if (a.v1.getBoundingBox(new AABox()).intersects(b.v1.getBoundingBox(new AABox()))) return true;
		return false;
	}

	/** Forgets the blocks of changed objects; all of them when meshes or the options changed. */
	public synchronized void update(Events events) {
		// A change to any mesh or to the options can alter every object's blocks.
		if (events.getEvents(Grid.class).isModified() || events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_RAST_PROPS)) {
			d_cache.clear();
			return;
		}
		// The keys are copied because entries are removed while iterating. Events are by class, so
		// a change to one object drops every cached object of that class.
		for (IPyroObject obj : new ArrayList<>(d_cache.keySet()))
			if (events.getEvents(obj.getClass()).isModified()) d_cache.remove(obj);
	}

	/** The blocks of the objects, made from the cells of all of them by the first one's generator. */
	@SuppressWarnings("unchecked")
	private FDSObjectRasterization compute(List<FDSObject> objs) {
		RasterizationOptions options = getRastOptions();
		IFragGenerator fragGen = objs.get(0).getFragGenerator().getFragGenerator(options);
		List<FaceProps> faceOf = new ArrayList<>();
		List<List<Point3d[]>> trisOf = new ArrayList<>();
		List<Point3d[]> tris = new ArrayList<>();
		for (FDSObject obj : objs) {
			// Triangles of all the objects go into one list, in step with faceOf, so triangle t of
			// tris has the face props at faceOf(t).
			trisOf.add(triangles(obj.getGeom(), obj.getFragGenerator(), faceOf));
			tris.addAll(trisOf.get(trisOf.size() - 1));
		}
		List<Pair<IGeom, FaceProps[]>> blocks = new ArrayList<>();
		// Each enabled mesh is filled on its own lines, so no block crosses from one mesh into
		// another.
		for (Grid grid : d_domain.getGridManager().flatten(g -> g.isEnabled())) {
			double[][] lines = new double[3][];
			for (int axis = 0; axis < 3; axis++)
				lines[axis] = eltabex.geom.Util.convertArray(grid.getLinePositions(axis), Geometry.LU);
			// the filled cells of all the objects, by thin axis (-1: none)
			Map<Integer, boolean[][][]> cellsOf = new TreeMap<>();
			for (int m = 0; m < objs.size(); m++) {
				AABox bounds = objs.get(m).getBounds();
				boolean[][][] cells = inside(lines, bounds, trisOf.get(m));
				// thin objects and open surfaces: the cells they pass through, or plates across them
				int thinAxis = -1;
				// No centre lies inside an open surface or an object thinner than a cell.
				if (isEmpty(cells)) {
					if (!objs.get(m).getFragGenerator().thickenEnabled() && !options.forceThicken)
						thinAxis = normalAxis(trisOf.get(m));
					cells = crossed(lines, bounds, trisOf.get(m), thinAxis);
				}
				// Cells with the same thin axis in the same mesh have the same shape, so they can
				// be OR-ed together.
				boolean[][][] all = cellsOf.putIfAbsent(thinAxis, cells);
				if (all != null) or(all, cells);
			}
			for (Map.Entry<Integer, boolean[][][]> e : cellsOf.entrySet())
				for (AABox block : merge(lines, e.getValue(), options.largeBlocks, e.getKey()))
					blocks.add(new Pair<>(new AABoxGeom(block), faces(block, tris, faceOf)));
		}
		return new FDSObjectRasterization(fragGen, objs, blocks.toArray(new Pair[0]));
	}

	/** Fills in all the cells that those of other fill. */
	private static void or(boolean[][][] all, boolean[][][] other) {
		for (int i = 0; i < all.length; i++)
			for (int j = 0; j < all[i].length; j++)
				for (int k = 0; k < all[i][j].length; k++)
					all[i][j][k] |= other[i][j][k];
	}

	/**
	 * The triangles of the geometry, in model coordinates; faceOf gets the surface and colour of
	 * each one's face.
	 */
	private static List<Point3d[]> triangles(IGeomNode node, IFDSObjProps props, List<FaceProps> faceOf) {
		List<Point3d[]> tris = new ArrayList<>();
		int ix = 0;
		for (Pair<TransformInfo, IGeom> part : GeomUtil.flatten(node)) {
			// ix counts faces across all parts in flatten order, and that number is what getFace
			// is asked for.
			for (IFace face : melvotra.geometry.objs.GeomUtil.explode(part.v2.transform(part.v1, 0), IFace.class)) {
				Mesh mesh = face.triangulate(1e-6);
				// Trailing indices that do not make a whole triangle are skipped.
				for (int m = 0; m + 2 < mesh.indices.length; m += 3) {
					tris.add(new Point3d[] { mesh.vertices[mesh.indices[m]], mesh.vertices[mesh.indices[m + 1]],
						mesh.vertices[mesh.indices[m + 2]] });
					faceOf.add(props.getFace(ix));
				}
				ix++;
			}
		}
		return tris;
	}

	/**
	 * The surface and colour of each side of the block (-x, +x, -y, +y, -z, +z): those of the
	 * objects' face nearest to the side's centre, of the faces turned the side's way; one entry when
	 * all sides are the same.
	 */
	private static FaceProps[] faces(AABox block, List<Point3d[]> tris, List<FaceProps> faceOf) {
		// Side s lies on axis s / 2, and even sides face minus. For example, side 3 is +y.
		FaceProps[] faces = new FaceProps[6];
		boolean same = true;
		for (int side = 0; side < 6; side++) {
			int axis = side / 2;
			double sign = side % 2 == 0 ? -1 : 1;
			Point3d c = new Point3d(block.getCenter());
			set(c, axis, sign < 0 ? get(block.getMin(), axis) : get(block.getMax(), axis));
			int best = -1;
			double bestDist = Double.MAX_VALUE;
			// Pass 0 looks only at triangles facing the side's way. Pass 1 takes any triangle, but
			// only when none faced that way. This needs at least one triangle, else best stays -1.
			for (int pass = 0; pass < 2 && best < 0; pass++)
				for (int t = 0; t < tris.size(); t++) {
					Point3d[] tri = tris.get(t);
					Vector3d n = normal(tri);
					// The tolerance scales with the normal's length, so triangles seen edge-on
					// from the side are skipped in pass 0.
					if (pass == 0 && sign * get(n, axis) <= 1e-9 * n.length()) continue;
					double d = c.distance(closestPoint(c, tri));
					if (d < bestDist) {
						bestDist = d;
						best = t;
					}
				}
			faces[side] = faceOf.get(best);
			same &= faces[side].equals(faces[0]);
		}
		return same ? new FaceProps[] { faces[0] } : faces;
	}

	/**
	 * The normal is not normalised: its length is twice the triangle's area, and its direction
	 * follows the vertex order.
	 */
	private static Vector3d normal(Point3d[] t) {
		Vector3d n = new Vector3d();
		n.cross(new Vector3d(t[1].x - t[0].x, t[1].y - t[0].y, t[1].z - t[0].z),
			new Vector3d(t[2].x - t[0].x, t[2].y - t[0].y, t[2].z - t[0].z));
		return n;
	}

	/** The point of the triangle closest to p. */
	private static Point3d closestPoint(Point3d p, Point3d[] t) {
		Vector3d ab = new Vector3d(), ac = new Vector3d(), ap = new Vector3d();
		ab.sub(t[1], t[0]);
		ac.sub(t[2], t[0]);
		ap.sub(p, t[0]);
		double d1 = ab.dot(ap), d2 = ac.dot(ap);
		if (d1 <= 0 && d2 <= 0) return t[0];
		Vector3d bp = new Vector3d();
		bp.sub(p, t[1]);
		double d3 = ab.dot(bp), d4 = ac.dot(bp);
		if (d3 >= 0 && d4 <= d3) return t[1];
		double vc = d1 * d4 - d3 * d2;
		if (vc <= 0 && d1 >= 0 && d3 <= 0) return along(t[0], ab, d1 / (d1 - d3));
		Vector3d cp = new Vector3d();
		cp.sub(p, t[2]);
		double d5 = ab.dot(cp), d6 = ac.dot(cp);
		if (d6 >= 0 && d5 <= d6) return t[2];
		double vb = d5 * d2 - d1 * d6;
		if (vb <= 0 && d2 >= 0 && d6 <= 0) return along(t[0], ac, d2 / (d2 - d6));
		double va = d3 * d6 - d5 * d4;
		if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
			Vector3d bc = new Vector3d();
			bc.sub(t[2], t[1]);
			return along(t[1], bc, (d4 - d3) / ((d4 - d3) + (d5 - d6)));
		}
		double denom = 1 / (va + vb + vc);
		Point3d q = along(t[0], ab, vb * denom);
		q.scaleAdd(vc * denom, ac, q);
		return q;
	}

	private static Point3d along(Point3d a, Vector3d d, double s) {
		Point3d q = new Point3d(a);
		q.scaleAdd(s, d, q);
		return q;
	}

	/** The axis most of the triangles' area faces along. */
	private static int normalAxis(List<Point3d[]> tris) {
		double[] sum = new double[3];
		for (Point3d[] t : tris) {
			Vector3d n = normal(t);
			for (int axis = 0; axis < 3; axis++)
				sum[axis] += Math.abs(get(n, axis));
		}
		// Sums are area-weighted, and ties go to x, then y. For example, sums (2, 2, 1) give 0.
		return sum[0] >= sum[1] && sum[0] >= sum[2] ? 0 : sum[1] >= sum[2] ? 1 : 2;
	}

	/** The range of cells [first, last] of an axis that overlap [min, max]; null when none. */
	private static int[] cellRange(double[] lines, double min, double max) {
		int first = -1, last = -1;
		// Both ends are inclusive, and a cell that only touches the range counts. For example,
		// lines {0, 1, 2, 3} with range [1, 1.5] give cells [0, 1].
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
				// The z offset differs from the y offset.
				double z = center(lines[2], k) + 2.345e-7;
				xs.clear();
				for (Point3d[] t : tris) {
					// d is the triangle's area in the yz plane. When it is zero the triangle lies
					// edge-on to the row and cannot be crossed.
					double d = (t[1].y - t[0].y) * (t[2].z - t[0].z) - (t[2].y - t[0].y) * (t[1].z - t[0].z);
					if (d == 0) continue;
					double u = ((y - t[0].y) * (t[2].z - t[0].z) - (t[2].y - t[0].y) * (z - t[0].z)) / d;
					double v = ((t[1].y - t[0].y) * (z - t[0].z) - (y - t[0].y) * (t[1].z - t[0].z)) / d;
					if (u < 0 || v < 0 || u + v > 1) continue;
					xs.add(t[0].x + u * (t[1].x - t[0].x) + v * (t[2].x - t[0].x));
				}
				// Sorted crossings pair up as (entry, exit) spans, and an odd last crossing is
				// ignored. This relies on the geometry being closed. Centres on a crossing count
				// as inside.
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

	/**
	 * The cells the triangles pass through; with a thin axis, the plates across them instead: along
	 * that axis, the index of the cell line nearest to the triangle's plane at the cell's centre.
	 */
	private static boolean[][][] crossed(double[][] lines, AABox bounds, List<Point3d[]> tris, int thinAxis) {
		int[] size = { lines[0].length - 1, lines[1].length - 1, lines[2].length - 1 };
		// Plates lie on cell lines, and n cells have n + 1 lines.
		if (thinAxis >= 0) size[thinAxis]++;
		boolean[][][] cells = new boolean[size[0]][size[1]][size[2]];
		for (Point3d[] t : tris) {
			int[][] r = new int[3][];
			for (int axis = 0; axis < 3; axis++) {
				double lo = Math.min(get(t[0], axis), Math.min(get(t[1], axis), get(t[2], axis)));
				double hi = Math.max(get(t[0], axis), Math.max(get(t[1], axis), get(t[2], axis)));
				r[axis] = cellRange(lines[axis], lo, hi);
				// Later axes stay null after the break, and the check below catches that.
				if (r[axis] == null) break;
			}
			if (r[0] == null || r[1] == null || r[2] == null) continue;
			Vector3d n = normal(t);
			for (int i = r[0][0]; i <= r[0][1]; i++)
				for (int j = r[1][0]; j <= r[1][1]; j++)
					for (int k = r[2][0]; k <= r[2][1]; k++) {
						if (!planeCrossesCell(t[0], n, lines, i, j, k)) continue;
						int[] ix = { i, j, k };
						if (thinAxis >= 0) {
							// A plane parallel to the thin axis has no place along it.
							if (get(n, thinAxis) == 0) continue;
							// the plane's place along the thin axis at the cell's centre
							double at = get(t[0], thinAxis);
							for (int axis = 0; axis < 3; axis++)
								if (axis != thinAxis)
									at -= get(n, axis) * (center(lines[axis], ix[axis]) - get(t[0], axis)) / get(n, thinAxis);
							double[] l = lines[thinAxis];
							int c = ix[thinAxis];
							ix[thinAxis] = Math.abs(at - l[c]) <= Math.abs(at - l[c + 1]) ? c : c + 1;
						}
						cells[ix[0]][ix[1]][ix[2]] = true;
					}
		}
		return cells;
	}

	/** Whether the plane through p with normal n meets the cell (its corners are not all on one side). */
	private static boolean planeCrossesCell(Point3d p, Vector3d n, double[][] lines, int i, int j, int k) {
		boolean below = false, above = false;
		// Bit 0 of c picks the x line, bit 1 the y line and bit 2 the z line. A corner on the
		// plane counts on both sides, so touching counts as crossing.
		for (int c = 0; c < 8; c++) {
			double d = n.x * (lines[0][i + (c & 1)] - p.x) + n.y * (lines[1][j + ((c >> 1) & 1)] - p.y)
				+ n.z * (lines[2][k + ((c >> 2) & 1)] - p.z);
			below |= d <= 0;
			above |= d >= 0;
		}
		return below && above;
	}

	private static double get(javax.vecmath.Tuple3d p, int axis) {
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	private static void set(Point3d p, int axis, double v) {
		if (axis == 0) p.x = v;
		else if (axis == 1) p.y = v;
		else p.z = v;
	}

	private static boolean isEmpty(boolean[][][] cells) {
		for (boolean[][] a : cells)
			for (boolean[] b : a)
				for (boolean c : b)
					if (c) return false;
		return true;
	}

	/**
	 * The filled cells as boxes: with large blocks, each grows along x, then y, then z while all
	 * its cells are filled; else each cell is a box. With a thin axis the cells are plates on the
	 * cell lines of that axis, which never grow along it.
	 */
	private static List<AABox> merge(double[][] lines, boolean[][][] cells, boolean large, int thinAxis) {
		List<AABox> boxes = new ArrayList<>();
		// These guards keep the sizes at zero for empty arrays.
		int nx = cells.length, ny = nx == 0 ? 0 : cells[0].length, nz = ny == 0 ? 0 : cells[0][0].length;
		boolean[][][] used = new boolean[nx][ny][nz];
		// The scan runs z, then y, then x, and growth is greedy, so the boxes depend on this order
		// and may not be the fewest.
		for (int k = 0; k < nz; k++)
			for (int j = 0; j < ny; j++)
				for (int i = 0; i < nx; i++) {
					if (!cells[i][j][k] || used[i][j][k]) continue;
					// A box grows one cell at a time along x, then a whole row at a time along y,
					// then a whole slab at a time along z. Only filled, unused cells are taken,
					// and it never grows along the thin axis.
					int i1 = i, j1 = j, k1 = k;
					while (large && thinAxis != 0 && i1 + 1 < nx && cells[i1 + 1][j][k] && !used[i1 + 1][j][k]) i1++;
					while (large && thinAxis != 1 && j1 + 1 < ny && filled(cells, used, i, i1, j1 + 1, j1 + 1, k, k)) j1++;
					while (large && thinAxis != 2 && k1 + 1 < nz && filled(cells, used, i, i1, j, j1, k1 + 1, k1 + 1)) k1++;
					for (int a = i; a <= i1; a++)
						for (int b = j; b <= j1; b++)
							for (int c = k; c <= k1; c++)
								used[a][b][c] = true;
					int[] lo = { i, j, k }, hi = { i1 + 1, j1 + 1, k1 + 1 };
					// For a plate, the index on the thin axis is a line, so the box is flat there.
					// For example, index 3 on z gives z from lines[2][3] to lines[2][3].
					if (thinAxis >= 0) hi[thinAxis] = lo[thinAxis];
					boxes.add(new AABox(new Point3d(lines[0][lo[0]], lines[1][lo[1]], lines[2][lo[2]]),
						new Point3d(lines[0][hi[0]], lines[1][hi[1]], lines[2][hi[2]])));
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
