/*
 * Turns GEOM records into triangle-mesh geometry nodes, optionally with earlier GEOM records
 * nested as child components, and adds obstructions built from them. process reads VERTS as xyz
 * triples and FACES as groups of four, builds a SolidGeom, appends the nodes and surfaces of each
 * GEOM_IDS component, wraps everything in a node transformed by parseTransform, and records it in
 * d_components under its ID. A component can only be used by a GEOM processed after it, because
 * d_components is filled in process order. Records with COMPONENT_ONLY are registered but produce
 * no obstruction.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.SolidGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class GeomParser extends AFDSObjParser
{	
	public GeomParser(FDS6ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("GEOM");
	}

	@Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		String id = rec.getString("ID");
		if(id == null)
			id = "Geom";
		
		// Stays empty when FACES or VERTS is empty, so a GEOM can consist only of its child
		// components.
		IGeom geom = EmptyGeom.INSTANCE;
		
		Surface[] surfs = new Surface[0];
		
		// Need to create the SolidGeom...
		List<Integer> faces = rec.getList("FACES", true);
		List<Double> vertComps = rec.getList("VERTS", true);
		if(!faces.isEmpty() && !vertComps.isEmpty())
		{
			List<String> surfNames = rec.getList("SURF_ID", true);
			
			Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();
			
			// Make unique surfaces...
			List<Surface> uniqueSurfs = new ArrayList<>(surfNames.size());
			// uniqueSurfs keeps SURF_ID order, because FACES refers to surfaces by 1-based
			// position in this list.
			for(String surfName : surfNames)
				uniqueSurfs.add(getSurfaceSafe(rec, surfName, surfFilter));
			
			// Integer division drops any incomplete trailing triple; for example, 10 components
			// give 3 vertices.
			Point3d[] verts = new Point3d[vertComps.size() / 3];
			for(int c = 0, vix = 0; vix < verts.length; vix++) {
				verts[vix] = new Point3d(vertComps.get(c++), vertComps.get(c++), vertComps.get(c++));
			}
			
			// Each face uses four FACES entries. For FACES 1,2,3,1, 2,3,4,0 this gives nfaces 2,
			// indices {0,1,2,1,2,3}, and surfs {first SURF_ID, default material}.
			int nfaces = faces.size()/4;
			
			// setup surf list
			surfs = new Surface[nfaces];
			int soffset = 0;
			
			// Create geom; each face is three 1-based vertex indices and a 1-based surface index (0 = default)
			int[] indices = new int[nfaces*3];
			int ioffset = 0;
			for(int fc = 0; fc < faces.size(); ) {
				indices[ioffset++] = faces.get(fc++) - 1;
				indices[ioffset++] = faces.get(fc++) - 1;
				indices[ioffset++] = faces.get(fc++) - 1;
				
				int isurf = faces.get(fc++);
				// A surface index of 0 selects getDefaultMat(); any other value n takes the nth
				// SURF_ID entry.
				surfs[soffset++] = isurf == 0 ? getDefaultMat() : uniqueSurfs.get(isurf-1);
			}
			
			geom = new SolidGeom(new Mesh(verts, indices, (byte) 2));
		}
		
		// Collect list of components...
		List<String> compNames = rec.getList("GEOM_IDS", true);
		
		List<IGeomNode> childNodes = Collections.emptyList();
		if(!compNames.isEmpty()) {
			childNodes = new ArrayList<>(compNames.size());
			
			// The combined list holds this record's per-face surfaces first, then each found
			// component's surfaces in GEOM_IDS order.
			List<Surface> allSurfs = new ArrayList<>(Arrays.asList(surfs));
			
			for(String compName : compNames) {
				Pair<IGeomNode,Surface[]> comp = d_components.get(compName);
				if(comp == null) {
					continue; // Unknown components are skipped
				}
			
				allSurfs.addAll(Arrays.asList(comp.v2));
				childNodes.add(comp.v1);
			}
			
			// The cast is valid because childNodes was replaced by an ArrayList in this branch.
			surfs = theUtil.toArray(allSurfs, Surface.class);
			((ArrayList<IGeomNode>)childNodes).trimToSize();
		}
		
		ITransform xform = parseTransform(rec);
		IGeomNode geomNode = GeomNodeUtil.newNode(xform, geom, Elements.NONE, childNodes);
		// Registered before the COMPONENT_ONLY check so component-only geometry can still be
		// referenced. A repeated ID replaces the earlier entry.
		d_components.put(id, new Pair<IGeomNode,Surface[]>(geomNode, surfs));
		
		if(rec.getBoolean("COMPONENT_ONLY", true))
			return true;
		
		// Optimize surface list
		surfs = GeomUtil.optimize(surfs);
		
		// Build object
		Obstruction obst = new Obstruction(id, geomNode, surfs);
		
		// Set option flag 128
		obst.setOptions(128, true);
		
		// custom FDS props
		parseCustomFDSProps(obst, rec);
		
		addObject(obst);
		return true;
	}
	/**
	 * Builds one transform from SCALE, GAXIS/GROTATE, AZIM, ELEV, XYZ and XYZ0. Translations by
	 * XYZ0 and by -XYZ0 surround the scale and rotations, so these act about the XYZ0 point, and
	 * XYZ adds an overall offset. The elevation axis (cos AZIM, sin AZIM, 0) is horizontal and
	 * turns with the azimuth.
	 */
	private static ITransform parseTransform(final FDSParseRecord rec) {
		Function<String, Vector3d> getOffset = key -> {
			FDSArray<UnitDouble> offset = rec.getArray(key, true);
			// Offsets are converted to Geometry.LU and angles to Geometry.AU. GAXIS and SCALE are
			// read as plain numbers.
			return new Vector3d(offset.get(0).get(Geometry.LU), offset.get(1).get(Geometry.LU), offset.get(2).get(Geometry.LU));
		};
		
		ToDoubleFunction<String> getAngle = key -> rec.getUnitDouble(key, true).get(Geometry.AU);

		// SCALE
		FDSArray<Double> scale = rec.getArray("SCALE", true);

		// GAXIS => rotation axis
		FDSArray<Double> gaxis = rec.getArray("GAXIS", true);
		Vector3d axis = new Vector3d(gaxis.get(0), gaxis.get(1), gaxis.get(2));
		
		// Normalize rotation axis; a degenerate axis is left as is
		if(Util3D.safeNormalize(axis, 0) == 0) {
		}

		// GROTATE => rotate about axis
		double grotate = getAngle.applyAsDouble("GROTATE");

		// XYZ => translation
		// AZIM
		// ELEV
		Vector3d xyz = getOffset.apply("XYZ");
		double azim = getAngle.applyAsDouble("AZIM");
		double elev = getAngle.applyAsDouble("ELEV");

		// XYZ0 => origin
		Vector3d xyz0 = getOffset.apply("XYZ0");

		// Build final transform...
		ITransform xform =
				TransformUtil.translate( xyz.x,  xyz.y,  xyz.z).concatenate( // XYZ
				TransformUtil.translate(xyz0.x, xyz0.y, xyz0.z)).concatenate( // Origin
				TransformUtil.rotate(       axis.x,        axis.y,        axis.z, -grotate)).concatenate( // Axis/Rot
				TransformUtil.rotate(Math.cos(azim), Math.sin(azim), 0.0, elev)).concatenate( // Elev
				TransformUtil.rotate(0.0, 0.0, 1.0, azim)).concatenate( // Azim
				// Rotation = elev*azim*grotate
				TransformUtil.scale(scale.get(0), scale.get(1), scale.get(2))).concatenate( // Scale
				TransformUtil.translate(-xyz0.x, -xyz0.y, -xyz0.z)); // Origin (for scale)
		return xform;
	}
	/**
	 * Maps each GEOM ID to its node and surface array. It is shared across process calls so that
	 * later GEOM_IDS lists can resolve earlier records.
	 */
	private final Map<String,Pair<IGeomNode,Surface[]>> d_components = new HashMap<>();
}
