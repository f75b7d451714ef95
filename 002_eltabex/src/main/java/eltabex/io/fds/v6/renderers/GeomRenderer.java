/*
 * Writes obstructions as GEOM records. It turns each obstruction's geometry node tree into nested
 * GEOM records that carry mesh data and transforms. Obstructions that are not written as records,
 * or clones holding only their shell parts, go to an ObstructionRenderer for rasterization. The
 * per-object render collects records in a per-pass RenderInfo; the two constructGeomRecords
 * overloads cache their results by geometry and optimized surface list. The batch render then
 * folds single-use component records into their parents, emits what remains and rasterizes the
 * rest. A node's local transform becomes SCALE, GAXIS, GROTATE and XYZ values only if it reduces
 * to a scale, then a rotation, then a translation; otherwise the node is flattened.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import lombok.SneakyThrows;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.IdentityXform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.RotateXform;
import melvotra.geometry.objs.transform.ScaleXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.objs.transform.TranslateXform;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class GeomRenderer extends AFDS6Renderer implements IObstructionRenderer {
	/**
	 * Longest ID the name map may generate for a GEOM record.
	 */
	public static final int MAX_ID_LENGTH = 30;
	
	private static final UnitDouble ZERO = new UnitDouble(0, SI.METER);
	
	/**
	 * Kept alongside d_obstRend, which is built with the same pin renderer.
	 */
	private final PinConnectionRenderer d_pinRenderer;
	/**
	 * Receives every obstruction or clone queued for rasterization, and owns the obstruction
	 * indexes reported by getObstIxes.
	 */
	private final ObstructionRenderer d_obstRend;
	
	public GeomRenderer(FDSRasterization raster, PinConnectionRenderer pinRenderer) {
		d_pinRenderer = pinRenderer;
		d_obstRend = new ObstructionRenderer(raster, pinRenderer);
	}
	
	@Override
	public Map<IObstruction, List<Integer>> getObstIxes() {
		return d_obstRend.getObstIxes();
	}

	/**
	 * True when the record already holds any placement or transform key, so a merge would risk two
	 * transforms landing in one record.
	 */
	private static boolean hasTransform(FDSRenderRecord rec) {
		return rec.contains("AZIM") || rec.contains("ELEV") || rec.contains("GAXIS") || rec.contains("GROTATE") || rec.contains("SCALE") || rec.contains("XYZ") || rec.contains("XYZ0");
	}
	
	/**
	 * Per-pass state; it must be fresh before super.render runs, because the per-object render
	 * writes into it.
	 */
	private RenderInfo d_ri;
	@Override
	public boolean render(final IFDSRecordRenderer props, final Collection<? extends IPyroObject> objs) {
		d_ri = new RenderInfo();
		
		boolean result = super.render(props, objs);
		
		RenderInfo ri = d_ri;
		
		// Multi-line rendering is switched on only for the GEOM records; the pop in the finally
		// block restores the previous settings even if rendering throws.
		props.props().pushProps();
		props.props().setRenderMultiLine(true);
		try {
			// clean up any unneeded records
			for (Iterator<Map.Entry<FDSRenderRecord, RecordInfo>> entryit = ri.records.entrySet().iterator(); entryit.hasNext();) {
				Map.Entry<FDSRenderRecord, RecordInfo> entry = entryit.next();
				FDSRenderRecord record = entry.getKey();
				RecordInfo recinfo = entry.getValue();
				
				// merge component records into the obstruction record
				if (recinfo.compOnly && recinfo.referencedBy.size() == 1 && ri.records.get(recinfo.referencedBy.get(0)).referencing.size() == 1 && (!hasTransform(record) || !hasTransform(recinfo.referencedBy.get(0)))) {
					// Removing through the iterator keeps the ongoing iteration over records
					// valid; the parent is still in the map for the lookup below.
					entryit.remove();
					
					FDSRenderRecord parent = recinfo.referencedBy.get(0);
					final RecordInfo parentInfo = ri.records.get(parent);
					// The parent takes over the child's children, and its GEOM_IDS entry naming
					// the removed child is cleared.
					parentInfo.referencing = recinfo.referencing;
					parent.setValue("GEOM_IDS", null);
					
					// Properties already on the parent, such as its ID and placement, win over the
					// child's.
					for (Map.Entry<String, Object> pentry : record.getProperties().entrySet()) {
						if (!parent.contains(pentry.getKey())) {
							parent.setValue(pentry.getKey(), pentry.getValue());
						}
					}
				}
			}

			// Records are emitted in creation order, with COMPONENT_ONLY marking records that are
			// only parts of another GEOM.
			for (Map.Entry<FDSRenderRecord, RecordInfo> entry : ri.records.entrySet()) {
				FDSRenderRecord rec = entry.getKey();
				RecordInfo recinfo = entry.getValue();
				rec.setValue("COMPONENT_ONLY", recinfo.compOnly, false);
				props.render(rec,  recinfo.obst);
			}
		}
		finally {
			props.props().popProps();
		}
		
		// Rasterization runs after all GEOM records are written; RenderInfo is then replaced so
		// the finished pass's records and caches are not kept.
		result |= d_obstRend.render(props, ri.toRasterize);
		d_ri = new RenderInfo();
		
		return result;
	}
	
	@Override
	@SneakyThrows
	protected boolean render(final IFDSRecordRenderer props, final IPyroObject obj) {
		IObstruction obst = (IObstruction)obj;
		
		// Only obstructions with option 128 set are written as GEOM records.
		if (!obst.getOptions(128)) {
			d_ri.toRasterize.add(obst);
			return true; // obstructions without this option are rasterized instead
		}
		
		RenderInfo ri = d_ri;
		
		String name = nextName(obst.getName());
		
		// Surfaces and colors are first matched to the obstruction's face count, so the recursive
		// builders can slice them per primitive.
		Pair<FDSRenderRecord, RasterizeGeom> result = constructGeomRecords(obst, obst.getGeom(), Arrays.asList(GeomUtil.matchPrimCount(obst.getSurfaces(), Surface.class, false, obst.getNumFaces())), Arrays.asList(GeomUtil.matchPrimCount(obst.getColors(), Color.class, false, obst.getNumFaces())));
		FDSRenderRecord rec = result.v1;
		RasterizeGeom rasterGeom = result.v2;
		
		// An empty rasterization result is treated like none, so no clone is made for it.
		if (rasterGeom != null && rasterGeom.isEmpty()) rasterGeom = null;
		
		if (rec == null && rasterGeom == null) return false; // no geometry on the whole obstruction
		
		if (rec != null) { // construct a root record named after the obstruction
			// The root wraps the built tree under the obstruction's name and is the only record
			// marked as not component-only.
			FDSRenderRecord root = newRec(name, obst, Collections.singletonList(rec));
			
			rec = root;
			ri.records.get(rec).compOnly = false;
		}
		if (rasterGeom != null) {
			// With no record, the whole obstruction is rasterized unchanged; otherwise a clone
			// holds just the shell parts.
			if (rec == null) {
				ri.toRasterize.add(obst);
			}
			else {
				IObstruction obstClone = (IObstruction)obst.clone();
				List<IGeom> geoms = new ArrayList<>(rasterGeom.geoms.size());
				for (Pair<TransformInfo, IGeom> geom : rasterGeom.geoms) {
					// Each collected shell is moved by its accumulated transform before grouping,
					// since the clone has no node transforms.
					geoms.add(geom.v2.transform(geom.v1, 0));
				}
				obstClone.setGeom(GeomNodeUtil.newNode(melvotra.geometry.objs.GeomUtil.group(geoms)));
				// The clone's surfaces and colors come from the shells only, in the same order as
				// the grouped geometries.
				obstClone.setSurfaces(GeomUtil.optimize(theUtil.toArray(rasterGeom.surfs, Surface.class)));
				obstClone.setColors(GeomUtil.optimize(theUtil.toArray(rasterGeom.colors, Color.class)));
				ri.toRasterize.add(obstClone);
			}
		}
		
		return true;
	}
	
	/**
	 * One node's placement in GEOM terms; the defaults are the identity, with unit scale, zero
	 * rotation and zero offset.
	 */
	private static class FDSTransform {
		public Double[] scale;
		public Double[] gaxis;
		public UnitDouble grotate;
		public UnitDouble[] xyz;
		
		public FDSTransform() {
			scale = new Double[] {1.0, 1.0, 1.0};
			gaxis = new Double[] {0.0, 0.0, 0.0};
			grotate = new UnitDouble(0, NonSI.DEGREE_ANGLE);
			xyz = new UnitDouble[] {ZERO, ZERO, ZERO};
		}
	}
	
	/**
	 * Folds one transform step into the FDSTransform; i is the last stage filled (0 none, 1 scale,
	 * 2 rotate, 3 translate). A stage may only follow an earlier one, and a repeat also throws.
	 * Example: scale then translate gives i 0, 1, 3, while translate then rotate throws at the
	 * rotation because i is 3.
	 */
	private static int addXform(FDSTransform transform, ITransform xform, int i) {
		if (xform instanceof IdentityXform) {
			return i;
		}
		else if (xform instanceof ScaleXform) {
			if (i > 0) throw new RuntimeException();
			ScaleXform s = (ScaleXform)xform;
			transform.scale = new Double[] {s.x, s.y, s.z};
			return 1;
		}
		else if (xform instanceof RotateXform) {
			if (i > 1) throw new RuntimeException();
			RotateXform r = (RotateXform)xform;
			AxisAngle4d aa = r.getAxisAngle();
			Vector3d axis = new Vector3d(aa.x, aa.y, aa.z);
			// Rotation is stored as a normalized axis and the negated angle in radians.
			Util3D.safeNormalize(axis, 0);
			transform.gaxis = new Double[] {axis.x, axis.y, axis.z};
			transform.grotate = new UnitDouble(-aa.angle, SI.RADIAN);
			return 2;
		}
		else if (xform instanceof TranslateXform) {
			if (i > 2) throw new RuntimeException();
			TranslateXform t = (TranslateXform)xform;
			// Translation components are in Geometry.LU units.
			transform.xyz = new UnitDouble[] {new UnitDouble(t.x, Geometry.LU), new UnitDouble(t.y, Geometry.LU), new UnitDouble(t.z, Geometry.LU)};
			return 3;
		}
		else if (xform instanceof MatrixXform) {
			MatrixXform m = (MatrixXform)xform;
			
			// decompose into scale, rotation and translation, which must be added in that order
			AxisAngle4d[] rotate = {null};
			Vector3d[] offset = {null};
			Vector3d[] scale = {null};
			Integer[] dcount = {0};
			melvotra.geometry.objs.GeomUtil.decompose(m.xform, 1e-9,
					translation -> { dcount[0] += 1; offset[0] = translation; },
					rotation -> { dcount[0] += 1; rotate[0] = rotation; },
					scaling -> { dcount[0] += 1; scale[0] = scaling; } );
			
			// All three parts must be reported, or the matrix cannot be split and the step throws.
			if (dcount[0] != 3) throw new RuntimeException();
			
			// The parts are re-added through the same checks, so a matrix after an earlier step
			// still obeys the stage order.
			i = addXform(transform, TransformUtil.scale(scale[0].x, scale[0].y, scale[0].z), i);
			i = addXform(transform, TransformUtil.rotate(rotate[0]), i);
			i = addXform(transform, TransformUtil.translate(offset[0].x, offset[0].y, offset[0].z), i);
			
			return i;
		}
		else {
			throw new RuntimeException();
		}
	}
	
	/**
	 * Shared identity result; it must never be modified, because every identity node returns this
	 * instance.
	 */
	private static final FDSTransform FDS_IDENTITY = new FDSTransform();
	
	private static FDSTransform getFDSTransform(TransformInfo ti) {
		if (ti.isIdentity()) return FDS_IDENTITY;
		
		try {
			FDSTransform transform = new FDSTransform();
			
			Integer[] iter = {0};
			// Steps are folded in first-to-last order, each passing on the stage reached by the
			// previous one.
			TransformUtil.iterateFirstToLast(ti.xform.optimize(), xform -> { iter[0] = addXform(transform, xform, iter[0]); });
			return transform;
		}
		catch (Throwable t) {
			// a matrix that can't be decomposed can't be expressed as an FDS transform
			if (ti.xform instanceof MatrixXform) {
				System.err.println("Non-standard transform");
				return null;
			}
			
			// A chain that breaks the stage order is retried once as a single matrix. The retry
			// either decomposes it or reaches the branch above and returns null.
			Matrix4d mat = ti.xform.toMatrix(false);
			
			return getFDSTransform(new MatrixXform(mat).getInfo());
		}
	}
	
	/**
	 * Builds records for a node tree. The result pairs the record for the node (null if it yields
	 * none) with the shells to rasterize beneath it.
	 */
	private Pair<FDSRenderRecord, RasterizeGeom> constructGeomRecords(IObstruction obst, IGeomNode node, List<Surface> surfs, List<Color> colors) {
		List<Surface> oSurfList = optimizeSurfList(surfs);
		// The cache key uses the optimized surface list, so a node reused with the same surfaces
		// gives back the same record; colors are not part of the key.
		Pair<FDSRenderRecord, RasterizeGeom> existing = d_ri.geomNodeRecords.get(new Pair<>(node, oSurfList)); 
			if (existing != null) return existing;
		
		// use any local transform, if possible
		FDSTransform fdsxform = getFDSTransform(node.getLocalTransform().getInfo());
		// A transform that cannot be expressed is baked into the geometry, and the node then gets
		// an identity placement.
		if (fdsxform == null) {
			node = node.flatten();
			fdsxform = FDS_IDENTITY;
		}
		
		// construct a record for each geometry
		List<FDSRenderRecord> childRecs = new ArrayList<>();
		// Shells gathered from the children are combined with this node's local transform as they
		// are added.
		RasterizeGeom childRG = new RasterizeGeom(node.getLocalTransform().getInfo());
		
		// part of this node handled locally, not using any geometry children
		IGeom lgeom = node.getLocalGeom();
		int nprims = lgeom.getNumPrims(7);
		
		// The local geometry owns the first nprims entries of the surface and color lists; each
		// child then takes the next slice of its own primitive count.
		Pair<FDSRenderRecord, RasterizeGeom> localGeomRec = constructGeomRecords(obst, lgeom, surfs.subList(0, nprims), colors.subList(0, nprims));
		if (localGeomRec.v1 != null) childRecs.add(localGeomRec.v1);
		if (localGeomRec.v2 != null) childRG.add(localGeomRec.v2);
		int propOffset = nprims;
		
		for (IGeomNode child : node.getChildren()) {
			int nChildPrims = child.getNumPrims(7);
			
			Pair<FDSRenderRecord, RasterizeGeom> rec = constructGeomRecords(obst, child, surfs.subList(propOffset, propOffset + nChildPrims), colors.subList(propOffset, propOffset + nChildPrims));
			if (rec.v1 != null) childRecs.add(rec.v1);
			if (rec.v2 != null) childRG.add(rec.v2);
			propOffset += nChildPrims;
		}
		
		FDSRenderRecord rec = null; 
		
		// no records for empty nodes
		if (!childRecs.isEmpty()) {
			// special case: only one child, no new root, no part name
			if (childRecs.size() == 1 && node.getLocalTransform().isIdentity()) {
				generateName(obst, childRecs.get(0));
				rec = childRecs.get(0);
			}
			else {
				String obstName = nextName(obst.getName());
				rec = newRec(obstName, obst, childRecs);
				rec.setValue("ID", obstName);
				
				// A wrapper carries the node's placement, even when it is the identity.
				rec.setValue("SCALE", new FDSArray(fdsxform.scale), false);
				rec.setValue("GAXIS", new FDSArray(fdsxform.gaxis), false);
				rec.setValue("GROTATE", fdsxform.grotate, false);
				rec.setValue("XYZ", new FDSArray(fdsxform.xyz), false);
			}
		}
		
		d_ri.geomNodeRecords.put(new Pair<>(node, oSurfList), new Pair<>(rec, childRG));
		
		return new Pair<>(rec, childRG);
	}
	
	/**
	 * Asks the per-pass name map for a GEOM ID built from baseName, limited to MAX_ID_LENGTH.
	 */
	private String nextName(String baseName) {
		return d_ri.nameMap.generateName("GEOM", baseName, MAX_ID_LENGTH);
	}
	
	/**
	 * Keeps an existing ID; otherwise assigns a unique name derived from the obstruction name plus
	 * "_part".
	 */
	private String generateName(IObstruction obst, final FDSRenderRecord rec) {
		String name = rec.getString("ID");
		if (name == null) {
			name = nextName( obst.getName() + "_part");
			rec.setValue("ID", name);
		}
		return name;
	}
	
	private List<String> generateNames(IObstruction obst, Collection<FDSRenderRecord> records) {
		List<String> names = new ArrayList<>();
		for (FDSRenderRecord rec : records) {
			names.add(generateName(obst, rec));
		}
		return names;
	}
	
	private interface IFaceConsumer { void add(Point3d vertex1, Point3d vertex2, Point3d vertex3, Surface surf); }
	
	/**
	 * Builds records for one geometry. Groups recurse, shells go to rasterization, and anything
	 * else becomes a triangle mesh record.
	 */
	private Pair<FDSRenderRecord, RasterizeGeom> constructGeomRecords(IObstruction obst, IGeom geom, List<Surface> surfList, List<Color> colorList) {
		final int nprims = geom.getNumPrims(7);
		// Empty geometries return before the cache and are never cached.
		if (nprims == 0) return new Pair<>(null, null); // empty node
		
		List<Surface> oSurfList = optimizeSurfList(surfList);
		Pair<FDSRenderRecord, RasterizeGeom> existing = d_ri.geomRecords.get(new Pair<>(geom, oSurfList)); 
			if (existing != null) return existing;
		
		if (geom instanceof GeomGroup) {
			GeomGroup group = (GeomGroup)geom;
			RasterizeGeom rg = new RasterizeGeom(TransformUtil.IDENTITY_INFO);
			
			List<FDSRenderRecord> childRecs = new ArrayList<>();
			int poffset = 0;
			for (IGeom child : group.children) {
				int pcount = child.getNumPrims(7);
					Pair<FDSRenderRecord, RasterizeGeom> childRec = constructGeomRecords(obst, child, surfList.subList(poffset, poffset + pcount), colorList.subList(poffset, poffset + pcount)); 
				if (childRec.v1 != null) childRecs.add(childRec.v1);
				if (childRec.v2 != null) rg.add(childRec.v2);
				poffset += pcount;
			}
			
			FDSRenderRecord rec = null;
			// no records for empty nodes
			if (!childRecs.isEmpty()) {
				rec = newRec(null, obst, childRecs);
			}
			
			d_ri.geomRecords.put(new Pair<>(geom, oSurfList), new Pair<>(rec, rg));
			
			return new Pair<>(rec, rg);
		}
		
		// Every primitive of a shell gets its surface and color, so the rasterized clone keeps
		// them aligned.
		if (geom.isShell()) { // shells are rasterized rather than written as records
			RasterizeGeom rg = new RasterizeGeom(nprims, TransformUtil.IDENTITY_INFO);
			rg.geoms.add(new Pair<>(TransformUtil.IDENTITY_INFO, geom));
			rg.surfs.addAll(surfList);
			rg.colors.addAll(colorList);
			
			d_ri.geomRecords.put(new Pair<>(geom, oSurfList), new Pair<>(null, rg));
			
			return new Pair<>(null, rg);
		}
		
		Iterator<Surface> surfit = surfList.iterator();
		// Maps a surface name to its 1-based SURF_ID position; a FACES entry refers to it by that
		// number.
		Map<String, Integer> surfs = new LinkedIdentityHashMap<>();
		// Point3d compares by value, so equal coordinates share one vertex index.
		Map<Point3d, Integer> verts = new LinkedHashMap<>();
		List<Integer> faces = new ArrayList<>();
		
		IFaceConsumer addFace = (vertex1, vertex2, vertex3, surf) -> {
			int i1 = indexOf(verts, vertex1);
			int i2 = indexOf(verts, vertex2);
			int i3 = indexOf(verts, vertex3);
			// Triangles that reuse a vertex index have zero area and are dropped.
			if (i1 == i2 || i1 == i3 || i2 == i3) return; // degeneracy
			faces.add(i1);
			faces.add(i2);
			faces.add(i3);
			faces.add(indexOf(surfs, surf.getName()));
		};
		
		for (IPrimitive prim : melvotra.geometry.objs.GeomUtil.explodeToTypes(geom, 7)) {
			// The surface iterator advances for every primitive, including skipped non-faces, so
			// surfaces stay aligned with primitives.
			Surface surf = surfit.next();
			
			if (!(prim instanceof IFace)) continue;
			
			IFace face = (IFace)prim;
			
			if (face instanceof Triangle) {
				Triangle tri = (Triangle)prim;
				addFace.add(tri.p1, tri.p2, tri.p3, surf);
			}
			else {
				// Non-triangle faces are triangulated with tolerance 0.1, and each mesh triangle
				// keeps the face's surface.
				Mesh triMesh = face.triangulate(0.1);
				Point3d[] mverts  = triMesh.vertices;
				int[] mtris = triMesh.indices;
				
				for (int m = 0; m < triMesh.indices.length; m += 3) {
					addFace.add(mverts[mtris[m + 0]], mverts[mtris[m + 1]], mverts[mtris[m + 2]], surf);
				}
			}
		}
		
		// The empty result is cached too, so later lookups return nothing at once.
		if (faces.isEmpty()) {
			d_ri.geomRecords.put(new Pair<>(geom, oSurfList), new Pair<>((FDSRenderRecord)null, (RasterizeGeom)null));
			return new Pair<>(null, null); // only degenerate faces
		}
			
		FDSRenderRecord rec = newRec(null, obst, Collections.emptyList());
		
		// Example: triangles A,B,C and A,C,D with surface S give SURF_ID [S], VERTS for A,B,C,D in
		// that order, and FACES [1,2,3,1, 1,3,4,1].
		rec.setValue("SURF_ID", new ArrayList<>(surfs.keySet()));
		List<Double> vertcomps = new ArrayList<>(verts.size() * 3);
		for (Point3d p : verts.keySet()) {
			vertcomps.add(p.x);
			vertcomps.add(p.y);
			vertcomps.add(p.z);
		}
		rec.setValue("VERTS", vertcomps);
		rec.setValue("FACES", faces);
		
		d_ri.geomRecords.put(new Pair<>(geom, oSurfList), new Pair<>(rec, null));
			
		return new Pair<>(rec, null);
	}
	
	/**
	 * The record is registered before its children are linked. Each child must already be
	 * registered, or the records lookup below returns null.
	 */
	private FDSRenderRecord newRec(String name, IObstruction obst, List<FDSRenderRecord> children) {
		FDSRenderRecord rec = FDS6Const.newRenderRecord("GEOM");
		d_ri.records.put(rec, new RecordInfo(obst, children));
		
		if (name != null) rec.setValue("ID", name);
		// Listing the children also gives an ID to any unnamed child.
		if (!children.isEmpty()) rec.setValue("GEOM_IDS", generateNames(obst, children));
		for (FDSRenderRecord child : children) {
			d_ri.records.get(child).referencedBy.add(rec);
		}
		return rec;
	}
	
	private static List<Surface> optimizeSurfList(List<Surface> surfs) {
		if (surfs.isEmpty()) return Collections.emptyList(); // empty geoms have no surfaces
		// A list of one repeated surface collapses to one element, so [S,S,S] becomes [S] and
		// cache keys match whatever the face count.
		if (theUtil.isUniform(surfs)) return Collections.singletonList(surfs.iterator().next());
		return surfs;
	}
	
	// returns the 1-based index of the key, adding it if not yet present
	private static <T> int indexOf(Map<T, Integer> verts, T p) {
		Integer ix = verts.get(p);
		if (ix == null) {
			// size+1 gives a new index because entries are only ever added.
			ix = verts.size() + 1;
			verts.put(p, ix);
		}
		return ix;
	}
	
	/**
	 * Shell geometries waiting to be rasterized, each with its accumulated transform, plus the
	 * surfaces and colors in primitive order.
	 */
	private static class RasterizeGeom {
		public final List<Pair<TransformInfo, IGeom>> geoms;
		public final List<Surface> surfs;
		public final List<Color> colors;
		
		/**
		 * The transform put in front of every entry taken in through add(RasterizeGeom).
		 */
		public TransformInfo defti;

		public RasterizeGeom(TransformInfo defti) {
			geoms = new ArrayList<>();
			surfs = new ArrayList<>();
			colors = new ArrayList<>();
			
			this.defti = defti;
		}
		
		public RasterizeGeom(int nprims, TransformInfo defti) {
			geoms = new ArrayList<>();
			surfs = new ArrayList<>(nprims);
			colors = new ArrayList<>(nprims);
			
			this.defti = defti;
		}
		
		public boolean isEmpty() {
			return geoms.isEmpty();
		}

		public void add(RasterizeGeom rg) {
			add(defti, rg);
			
		}

		public void add(TransformInfo ti, RasterizeGeom rg) {
			for (Pair<TransformInfo, IGeom> geom : rg.geoms) {
				// Each added entry's transform is combined with ti, so nested nodes build up their
				// full placement.
				geoms.add(new Pair<>(ti.concatenate(geom.v1.xform), geom.v2));
			}
			surfs.addAll(rg.surfs);
			colors.addAll(rg.colors);
		}
	}
	
	@SuppressWarnings("unused")
	private static class RecordInfo {
		public boolean compOnly = true;
		public final IObstruction obst;
		/**
		 * The child records named in GEOM_IDS; it is replaced when a child is merged in.
		 */
		public List<FDSRenderRecord> referencing;
		/**
		 * The records that list this one as a child; the merge step requires exactly one.
		 */
		public final List<FDSRenderRecord> referencedBy = new ArrayList<>();
		
		public RecordInfo(IObstruction obst, List<FDSRenderRecord> referencing) {
			this.obst = obst;
			this.referencing = referencing;
		}
	}
	
	private static class RenderInfo {
		/**
		 * Unique GEOM IDs within a single render pass.
		 */
		public final FDSNameMap nameMap = new FDSNameMap();
		public final List<IObstruction> toRasterize = new ArrayList<>();
		public final Map<Pair<IGeom, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>> geomRecords = new HashMap<>();
		public final Map<Pair<IGeomNode, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>> geomNodeRecords = new HashMap<>();
		/**
		 * Insertion order here sets the order records are written in.
		 */
		public final Map<FDSRenderRecord, RecordInfo> records = new LinkedIdentityHashMap<>();
	}
}
