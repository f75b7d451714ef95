package eltabex.domain;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.output.StatGeom;
import eltabex.geom.Geometry;
import eltabex.geom.IGeomSource;
import eltabex.geom.IPyroDisplayProps;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.IProxyGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.ManifoldSolid;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;
import melvotra.units.UnitAABox;
import melvotra.util.AUndoableTask;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class GeomUtil extends melvotra.geometry.objs.GeomUtil
{

	public static AABox getBounds(IGeom gobj) {
		AABox b = new AABox();
		gobj.getBoundingBox(b);
		return b;
	}
	
	public static AABox getBounds(IGeomSource gobj) {
		return gobj.getBounds();
	}
	
	public static AABox getBounds(Collection<? extends IGeomSource> gobjs) {
		AABox bounds = new AABox();
		for (IGeomSource gobj : gobjs) {
			bounds.add(gobj.getBounds());
		}
		return bounds;
	}

	/** Gets the unit-based bounding box for a geometry source.
	* @param gobj the object to find the bounding box for.
	* @return the bounding box. 
	*/
	public static UnitAABox getUnitBounds(IGeomSource gobj)
	{
		return new UnitAABox(getBounds(gobj), Geometry.LU);
	}

	public static UnitAABox getUnitBounds(IGeom gobj)
	{
		return new UnitAABox(getBounds(gobj), Geometry.LU);
	}
	
	/** Determines if all items of an array uniformly have the same value.
	 * @param vals the array of values.
	 * @param identityEquals if true, then the identity operator is used; otherwise the equals() method is called.
	 * @return true if all values are the same; false for an empty array.
	 */
	public static <T> boolean isUniform(T[] vals, boolean identityEquals)
	{
		if (vals.length==0) return false;	// no target type is passed in.
		T base = vals[0];
		if (identityEquals) {
			for (int i=1; i<vals.length; ++i) {
				if (vals[i] != base) return false;
			}
		}
		else {
			for (int i=1; i<vals.length; ++i) {
				if (!theUtil.equal(base, vals[i])) return false;
			}
		}
		return true;
	}
	
	/** Optimizes an array of values by collapsing consistent values to a single-item array.
	 * @param vals the array of values.
	 * @param clazz the class type of the value array (must be passed in because of Java generic limitations).
	 * @param identityEquals if true, then the identity operator is used to determine consistency; otherwise the equals() method is called.
	 * @return the same array if can't be optimized, or a single-item array.
	 */
	public static <T> T[] optimizeArray(T[] vals, Class<T> clazz, boolean identityEquals)
	{
		// Arrays of length 0 or 1 are returned unchanged.
		if (isUniform(vals, identityEquals) && vals.length>1) {
			@SuppressWarnings("unchecked")
			T[] newVals = (T[]) Array.newInstance(clazz, 1);
			newVals[0] = vals[0];
			return newVals;
		}
		else
			return vals;
	}

	/** Determines if all items of an array are the same surface instance.
	 * @param surfs the array of surfaces.
	 * @return true if all values are the same; false for an empty array.
	 */
	public static boolean isUniform(Surface[] surfs)
	{ return isUniform(surfs, true); }
	
	/** Optimizes an array of surfaces by collapsing consistent values to a single-item array.
	 * @param surfs the array of surfaces.
	 * @return the same array if can't be optimized, or a single-item array.
	 */
	public static Surface[] optimize(Surface[] surfs)
	{ return optimizeArray(surfs, Surface.class, true); }
	

	/** Determines if all items of an array uniformly have equal colors.
	 * @param colors the array of colors.
	 * @return true if all values are equal; false for an empty array.
	 */
	public static boolean isUniform(Color[] colors)
	{ return isUniform(colors, false); }
	
	/** Optimizes an array of colors by collapsing consistent values to a single-item array.
	 * @param colors the array of colors.
	 * @return the same array if can't be optimized, or a single-item array.
	 */
	public static Color[] optimize(Color[] colors)
	{ return optimizeArray(colors, Color.class, false); }
	
	/**
	 * Returns single-item arrays when every face shares one material and color, otherwise one
	 * entry per face, collapsed again if each array turns out uniform on its own.
	 */
	public static Pair<Surface[], Color[]> getSurfsAndColors(int numFaces, IPropsSrc props)
	{
		// uniform materials have a single entry.
		Surface[] surfs;
		Color[] colors;
		// Surfaces are compared by identity and colors by equals, so the two arrays may collapse
		// independently.
		int nUniform = props.getUniformCount(0, numFaces);
		if (nUniform == numFaces) {
			IPrimProps first = props.iterator().next();
			surfs = new Surface[] {(Surface) first.getMaterial()};
			colors = new Color[] {first.getColor()};
		}
		
		// non-uniform materials have an entry for every face.
		else {
			surfs = new Surface[numFaces];
			colors = new Color[numFaces];
			int ix=0;
			for (IPrimProps pprops : props) {
				surfs[ix] = (Surface) pprops.getMaterial();
				colors[ix] = pprops.getColor();
				++ix;
			}

			// compress to single entries if all values are uniform.
			surfs = optimize(surfs);
			colors = optimize(colors);
		}
		
		return new Pair<Surface[], Color[]>(surfs, colors);
	}

	/**
	 * Produces a line-segment mesh from the creased polygon edges only; each kept edge adds two
	 * points and one property.
	 */
	public static DisplayGeom convertToOutline(DisplayGeom dispGeom) {
		IGeomNode fnode = dispGeom.node.flatten();
		List<IPrimitive> prims = explodeToTypes(fnode.getLocalGeom(), 7);
		IElemSource<Boolean> creaseElem = fnode.getElements(Elements.CREASE);
		IElemSource<Elements.Orient> orientElem = fnode.getElements(Elements.ORIENT);
		List<Point3d> resultGeom = new ArrayList<>();
		PropsBuilder resultProps = new PropsBuilder();

		Elements.processPolys(prims, (ufaces, start, allPolys)-> {
			// Batches that are not all polygons are skipped, so their primitives contribute no
			// outline.
			if (!allPolys)
				return;

			int pcount = ufaces.size();

			// check for creased edges.
			List<Boolean> creases = creaseElem.subset(start, pcount).generate(Boolean.class,
					ufaces, orientElem.subset(start, pcount),
					dispGeom.props.subset(start, pcount));
			Iterator<Boolean> creaseit = creases.iterator();

			// convert creased edges on polygons to line segments.
			Iterator<IPrimProps> propit = dispGeom.props.subset(start, pcount).iterator();
			for (IPrimitive prim : ufaces) {
				IPolygon poly = (IPolygon)prim;
				IPrimProps props1 = propit.next();

				int nloops = poly.getNumLoops();
				for (int loopIdx=0; loopIdx<nloops; ++loopIdx) {
					int nverts = poly.getNumPoints(loopIdx);
					for (int pointIdx=0; pointIdx<nverts; ++pointIdx) {
						// One crease flag is consumed per polygon vertex, in loop order, so the
						// iterator must stay in step with these nested loops.
						Boolean creased = creaseit.next();
						if (creased) {
							resultGeom.add(poly.getPoint(loopIdx, pointIdx));
							// The modulo closes the loop, pairing the last vertex with the first.
							resultGeom.add(poly.getPoint(loopIdx, (pointIdx+1)%nverts));
							resultProps.add(props1);
						}
					}
				}
			}
		});

		Mesh mesh = new Mesh(theUtil.toArray(resultGeom, Point3d.class),
				theUtil.sequentialList(0, resultGeom.size()), (byte) 1);
		IPropsSrc props = resultProps.finalizeProps();
		return new DisplayGeom(GeomNodeUtil.newNode(mesh), props);
	}
	
	public static boolean isCullGeom(IGeomNode node) {
		if (isCullGeom(node.getLocalGeom()))
			return true;
		for (IGeomNode child : node.getChildren()) {
			if (isCullGeom(child))
				return true;
		}
		return false;
	}
	
	/**
	 * A group counts only when every child is cull geometry; an empty group therefore counts as
	 * cull geometry.
	 */
	public static boolean isCullGeom(IGeom geom) {
		if (geom instanceof AABoxGeom)
			return true;
		else if (geom instanceof IProxyGeom)
			return isCullGeom(((IProxyGeom)geom).getBase());
		else if (geom instanceof GeomGroup) {
			for (IGeom child : ((GeomGroup)geom).children) {
				if (!isCullGeom(child))
					return false;
			}
			return true;
		}
		return false;
	}
	
	public static List<IPolygon> toPolys(IFace face, double errorTol, boolean triangulateIfHoles) {
		List<IPolygon> polys = new ArrayList<>();
		toPolys(face, errorTol, triangulateIfHoles, polys);
		return polys;
	}
	
	public static void toPolys(IFace face, double errorTol, boolean triangulateIfHoles, List<IPolygon> polys)
	{
		if (face instanceof IPolygon) {
			IPolygon poly = (IPolygon) face;
			// Polygons with holes are triangulated only when triangulateIfHoles is set; other
			// faces are always triangulated.
			if (!triangulateIfHoles || poly.getNumLoops()<=1) {
				polys.add(poly);
				return;
			}
		}
		polys.addAll(melvotra.geometry.objs.GeomUtil.getTriangles(errorTol, face));
	}
	
	/** Matches an array's length to the number of primitives in a given geom and converts to
	 * a single-item array. If already an appropriate length, can optionally copy it.
	 */
	public static <T> T[] matchPrimCount(IGeomNode geom, int primTypes, T[] vals, Class<T> type)
	{ return matchPrimCount(geom, primTypes, vals, type, false); }

	/** Matches an array's length to the number of primitives in a given geom and converts to
	 * a single-item array. If already an appropriate length, can optionally copy it.
	 */
	public static <T> T[] matchPrimCount(IGeomNode geom, int primTypes, T[] vals, Class<T> type, boolean newArray)
	{ return matchPrimCount(vals, type, newArray, geom.getNumPrims(primTypes)); }

	/** Matches an array's length, converting it to the specified length; padding can
	* be accomplished if the array is size one.
	*/
	public static <T> T[] matchPrimCount(T[] vals, Class<T> type, boolean newArray, int primCount)
	{
		// When lengths differ the input must be a single item, which is repeated primCount times;
		// e.g. {c} with primCount 3 gives {c, c, c}.
		if (vals.length==primCount)
			return newArray ? vals.clone() : vals;
		
		assert vals.length == 1;
		@SuppressWarnings("unchecked")
		T[] newVals = (T[]) Array.newInstance(type, primCount);
		for (int i=0; i<primCount; ++i)
			newVals[i] = vals[0];
		return newVals;
	}
	
	public static Task taskChanged(IPyroObject obj) {
		return new ChangedTask(obj);
	}
	
	/**
	 * Run and undo both fire the changed event, so the object is notified in either direction.
	 */
	private static class ChangedTask extends AUndoableTask {

		private final IPyroObject d_obj;
		
		public ChangedTask(IPyroObject obj) {
			d_obj = obj;
		}
		
		@Override
		public void run() {
			d_obj.changedEvt();
		}

		@Override
		public void undo() {
			d_obj.changedEvt();
		}
		
	}
	
	public static IPolygon toPoly(Face face) {
		return toPoly(face, i->{});
	}
	
	public static IPolygon toPoly(Face face, Consumer<int[]> edgeids) {
		List<Point3d[]> verts = new ArrayList<>();
		for (int i=0; i<face.edgeLoops.size(); ++i) {
			FaceLoop loop = face.edgeLoops.get(i);
			// Loops with fewer than three edges are dropped because they cannot enclose an area.
			if (loop.edges.size()<3)
				continue;
			
			Point3d[] loopVerts = new Point3d[loop.edges.size()];
			for (int j=0; j<loop.edges.size(); ++j) {
				EdgeUse eu = loop.edges.get(j);
				loopVerts[j] = eu.v1().loc;
				// Reports each edge's group ids in the order the loop vertices are emitted.
				edgeids.accept(eu.edge.groups);
			}
			verts.add(loopVerts);
		}
		return PolyUtil.newPoly(theUtil.toArray(verts, Point3d[].class));
	}
	
	/**
	 * Builds cap polygons where the clip region's planes cut through the solid parts of
	 * uncappedGeom; any exception is printed and yields an empty result, so a failed cap never
	 * breaks display.
	 */
	public static DisplayGeom generateClipCaps(IPyroDisplayProps drawProps, DisplayGeom uncappedGeom, ConvexHull region,
			IPropsSrc psrc, boolean autoOpacity, IElemSource<Point2d> capUV) {
		if (drawProps==null)
			return DisplayGeom.EMPTY;
		
		try {
			if (uncappedGeom.node.getNumPrims(1)==0)
				return DisplayGeom.EMPTY;
			
			Collection<Pair<TransformInfo, IGeom>> solidGeom = theUtil.filter(uncappedGeom.node.quickFlatten(1),
					pair -> !pair.v2.isShell());
			if (solidGeom.isEmpty())
				return DisplayGeom.EMPTY;
			
			AABox bounds = uncappedGeom.node.getBoundingBox(new AABox());
			if (region.test(bounds)!=Containment.INTERSECTS)
				return DisplayGeom.EMPTY;
			
			// determine the surface of the clip region based on the bounds of the object. 
			final int geomid = Integer.MAX_VALUE;
			Model model = null;
			Matrix4d wl = null, lw = null;
			Point3d tp = null;
			AABox lbounds = null;
			
			Plane3d[] planes = region.getPlanes();
			for (int planeIdx=0; planeIdx<planes.length; ++planeIdx) {
				Plane3d plane = planes[planeIdx];
				double side = Inter3D.testPlaneAABox(plane, bounds, 1e-06);
				// Only planes that straddle the geometry's bounds get a cutting face; planes
				// entirely to one side cannot produce a cap.
				if (side==0) {
					if (model==null) {
						model = new Model();
						wl = new Matrix4d();
						lw = new Matrix4d();
						tp = new Point3d();
						lbounds = new AABox();
					}
					else {
						lbounds.reset();
					}
					Util.getPlaneTransforms(plane, wl, lw);
					// Bounds are taken in the plane's local frame, so the square built below
					// covers the whole object as seen on that plane.
					for (int corner=0; corner<8; ++corner) {
						bounds.getCorner(corner, tp);
						wl.transform(tp);
						lbounds.add(tp);
					}
					// Scaled by 1.5 so the cutting face extends past the object on every side.
					lbounds = lbounds.scale(1.5);	// expand to ensure that our cutting models reach beyond the surface.

					// Local z is 0, so after the lw transform these corners lie on the clip plane
					// itself.
					Point3d[] fverts = new Point3d[] {
						new Point3d(lbounds.getMinX(), lbounds.getMinY(), 0),
						new Point3d(lbounds.getMaxX(), lbounds.getMinY(), 0),
						new Point3d(lbounds.getMaxX(), lbounds.getMaxY(), 0),
						new Point3d(lbounds.getMinX(), lbounds.getMaxY(), 0)
					};
					for (Point3d p : fverts)
						lw.transform(p);
					model.addPolygonFace(planeIdx, plane, fverts);
				}
			}
			if (model==null || model.getFaces().isEmpty())
				return DisplayGeom.EMPTY;

			// add the object model.
			List<IGeom> xformedSolidGeoms = new ArrayList<>(theUtil.map(solidGeom, pair -> pair.v2.transform(pair.v1,
					0)));
			List<IFace> solidFaces = melvotra.geometry.objs.GeomUtil.explode(xformedSolidGeoms, IFace.class);
			List<Face> delFaces = new ArrayList<Face>();
			for (IFace face : solidFaces) {
				boolean triangulate = true;
				if (face instanceof IPolygon) {
					IPolygon poly = (IPolygon) face;
					if (poly.getNumLoops()==1) {
						model.addPolygonFace(geomid, poly.getPlane(true), PolyUtil.getAllVerts(poly, false));
						triangulate = false;
					}
				}
				
				if (triangulate) {
					Mesh fmesh = face.triangulate(drawProps.getFaceError());
					// Indices are consumed three at a time, one triangle per step.
					for (int idx=0; idx<fmesh.indices.length; ) {
						Point3d p1 = fmesh.vertices[fmesh.indices[idx++]];
						Point3d p2 = fmesh.vertices[fmesh.indices[idx++]];
						Point3d p3 = fmesh.vertices[fmesh.indices[idx++]];
						model.addPolygonFace(geomid, new Plane3d(true, p1, p2, p3), p1, p2, p3);
					}
				}

				// clean-up non-intersecting internal geom.
				delFaces.clear();
				delFaces.addAll(model.getFaces(geomid));
				for (Face delFace : delFaces) {
					if (delFace.groups.length>1)
						continue;
					model.deleteFace(delFace, true, true);
				}
			}

			// determine the cap properties, and optionally the opacity, from the uncapped geometry's faces.
			int alpha = -1;
			if (psrc == null || autoOpacity) {
				IPropsSrc cprops = null;

				// seek a good example of surface coloring.
				int numPrims = uncappedGeom.node.getNumPrims(7);
				// Steps over runs of uniform properties so only one primitive per run is examined
				// until a face property is found.
				for (int offset=0; offset<numPrims; ) {
					int nuniform = uncappedGeom.props.getUniformCount(offset, numPrims-offset);
					IPrimProps pprops = uncappedGeom.props.get(offset);
					if (pprops instanceof IPrimProps.Face) {
						cprops = new UniformProps(pprops);
						break;
					}
					offset += nuniform;
				}

				if (cprops == null) {
					return DisplayGeom.EMPTY;
				}
				else if (psrc==null) {
					psrc = cprops;
				}
				else {
					// With autoOpacity the cap alpha follows the first face found: its color alpha
					// when it has no material, otherwise the material's diffuse and opacity.
					IPrimProps props0 = cprops.get(0);
					if (props0.getMaterial() == null) {
						alpha = props0.getColor().getAlpha();
					} else {
						IMatAttrs attrs = props0.getMaterial().getAttributes();
						alpha = attrs.getAlphaFromDiffuseAndOpacity();
					}
				}
			}
			
			// keep the faces that lie inside the clip region and inside a solid.
			List<ManifoldSolid> solidInfos = null;
			List<IGeom> geomResult = new ArrayList<>();
			PropsBuilder pbuilder = new PropsBuilder();
			for (Face face : model.getFaces()) {
				tp = model.findPointInFace(face);
				if (tp==null || !region.contains(tp, 1e-06))
					continue;
				
				// A face with a single group was not split by the object, so it is only kept when
				// a point in it lies inside some solid; such plane faces would otherwise cap empty
				// space.
				if (face.groups.length==1) {
					// Manifold solids are built lazily, only once such a face needs classifying.
					if (solidInfos==null) {
						solidInfos = new ArrayList<>();
						for (IGeom solid : xformedSolidGeoms) {
							solidInfos.add(new ManifoldSolid(solid, false));
						}
					}
					
					boolean inSolid = false;
					for (ManifoldSolid si : solidInfos) {
						if (si.classify(tp, 1e-06)!=ManifoldSolid.PointClassify.OUTSIDE) {
							inSolid = true;
							break;
						}
					}
					if (!inSolid)
						continue;
				}
				
				IPolygon poly = toPoly(face);
				geomResult.add(poly);

				// The first group other than geomid is the clip-plane index, used to look up the
				// cap's properties in psrc.
				int pid = -1;
				for (int id : face.groups) {
					if (id!=Integer.MAX_VALUE) {
						pid = id;
						break;
					}
				}
				assert pid!=-1;
				IPrimProps fprops = psrc.get(pid);
				// Only the alpha is replaced; red, green and blue stay from the plane's
				// properties.
				if (alpha!=-1) {
					if (alpha != fprops.getColor().getAlpha()) {
						Color c = fprops.getColor();
						fprops = fprops.setColor(new Color(c.getRed(),
								c.getGreen(), c.getBlue(), alpha));
					}
				}
				pbuilder.add(fprops);
			}
			
			if (geomResult.isEmpty())
				return DisplayGeom.EMPTY;

			IPropertySet elements = Elements.newElements("teciuv0x193fa", capUV);
			IGeomNode node = GeomNodeUtil.newNode(melvotra.geometry.objs.GeomUtil.group(geomResult), elements);
			return new DisplayGeom(node, pbuilder.finalizeProps());
		}
		catch (Throwable t) {
			t.printStackTrace();
			return DisplayGeom.EMPTY;
		}
	}
    
	public static List<Pair<TransformInfo, IGeom>> flatten(IGeomNode node) {
		return node.quickFlatten(1);
	}
	
	private static Point3d[] calcPointArray(Point3d p1, Point3d p2, int numPoints) {
		Point3d[] r = new Point3d[numPoints];
		// Spacing divides by numPoints-1, so numPoints must be at least 2; e.g. 0 to 10 with 3
		// points gives 0, 5, 10.
		double dx = (p2.x - p1.x) / (numPoints-1);
		double dy = (p2.y - p1.y) / (numPoints-1);
		double dz = (p2.z - p1.z) / (numPoints-1);
		// The ends are the given points themselves, not copies.
		r[0] = p1;
		r[numPoints-1] = p2;
		for (int i = 1; i<numPoints-1; i++) {
			r[i] = new Point3d(p1.x + dx*i, p1.y + dy*i, p1.z + dz*i);
		}
		return r;
	}
	
	public static DisplayGeom generateLinearArrayDisplayGeom(StatGeom.LinearArrayGeom geom, IPrimProps pointProp) {
		assert geom instanceof LineSeg;
		
		List<IGeom> geoms = new ArrayList<IGeom>();
		PropsBuilder gprops = new PropsBuilder();
		geoms.add(geom);
		// The line itself is drawn as an edge of width 3 in the point color, ahead of the points.
		gprops.add(new IPrimProps.Edge(pointProp.getColor(), 3.0, IPrimProps.DEF_STIPPLE, 0));
		
		Point3d [] r = calcPointArray(geom.p1, geom.p2, geom.d_numPoints);
		for(Point3d p:r) {
			geoms.add(new Point(p));
			gprops.add(pointProp);
		}
		IGeom geometry = melvotra.geometry.objs.GeomUtil.group(geoms);
		IGeomNode node = GeomNodeUtil.newNode(geometry);
		
		return new DisplayGeom(node, gprops.finalizeProps());	
	}
}
