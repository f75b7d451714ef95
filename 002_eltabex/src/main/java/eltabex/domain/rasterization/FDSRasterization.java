package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.Events;
import melvotra.util.Pair;

/**
 * Turns model objects whose geometry is not made of mesh-aligned boxes into the FDS blocks
 * (OBST) that stand for them: in each enabled mesh the object overlaps, the cells whose centres
 * lie within the object's extent form one block (a thin object that may be thickened becomes
 * one cell thick). The results are kept until the object or the meshes change.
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
		List<Pair<IGeom, FaceProps[]>> blocks = new ArrayList<>();
		for (Grid grid : d_domain.getGridManager().flatten(g -> g.isEnabled())) {
			AABox block = snap(grid, bounds, thicken);
			if (block != null) blocks.add(new Pair<>(new AABoxGeom(block), faces));
		}
		return new FDSObjectRasterization(fragGen, Collections.singletonList(obj), blocks.toArray(new Pair[0]));
	}

	/** The cells of the mesh whose centres lie in the box, as one box; null when there are none. */
	private static AABox snap(Grid grid, AABox bounds, boolean thicken) {
		double[] min = { bounds.getMinX(), bounds.getMinY(), bounds.getMinZ() };
		double[] max = { bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ() };
		double[] lo = new double[3], hi = new double[3];
		for (int axis = 0; axis < 3; axis++) {
			double[] lines = eltabex.geom.Util.convertArray(grid.getLinePositions(axis), Geometry.LU);
			int first = -1, last = -1;
			for (int c = 0; c + 1 < lines.length; c++) {
				double center = 0.5 * (lines[c] + lines[c + 1]);
				if (center >= min[axis] && center <= max[axis]) {
					if (first < 0) first = c;
					last = c;
				}
			}
			if (first < 0) {
				// thinner than a cell: the cell it lies in, when it may be thickened
				if (!thicken) return null;
				for (int c = 0; c + 1 < lines.length; c++)
					if (min[axis] <= lines[c + 1] && max[axis] >= lines[c]) {
						first = last = c;
						break;
					}
				if (first < 0) return null;
			}
			lo[axis] = lines[first];
			hi[axis] = lines[last + 1];
		}
		return new AABox(new Point3d(lo), new Point3d(hi));
	}
}
