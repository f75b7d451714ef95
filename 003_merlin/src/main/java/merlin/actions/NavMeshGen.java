package merlin.actions;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.JniTaskProgress;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

public class NavMeshGen extends ANativeObject {
	private static enum Methods {
		addTri,
		buildNavMesh,
	}
	
	public NavMeshGen() {
		// Flushes queued native calls so the native side is ready before this object receives
		// addTri or build calls.
		Native.manager.flush();
	}
	
	public Class<?> resolveNativeClass() {
		return NavMeshGen.class;
	}
	
	private native void setTaskProgress(int key, ByteBuffer taskProgress);
	private native Result getResult(int key);

	/**
	 * Type of triangle to be added to mesh
	 */
	public static enum TriType {
		FLOOR,
		OBSTRUCTION,
		BOTH
	}
	
	/**
	 * Add a triangle to the scene
	 * @param type type tracked
	 * @param p1 pt 1
	 * @param p2 pt 2
	 * @param p3 pt 3
	 */
	public void addTri(TriType type, Point3d p1, Point3d p2, Point3d p3) {
		// Calls are selected by enum ordinal, so reordering Methods or TriType breaks the native
		// mapping.
		Native.manager.execMethod(NavMeshGen.class, this, Methods.addTri.ordinal(),
				new Object[] { type.ordinal(), p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z });
	}
	
	public Result buildNavMesh(TaskProgress progress, double headHeight) {
		final JniTaskProgress jniProgress = new JniTaskProgress(progress);
		
		// hand the progress buffer to the native side
		Native.invokeAndWait(() -> setTaskProgress(getKey(), jniProgress.getBuffer()));
		try {
			Native.manager.execMethod(NavMeshGen.class, this, Methods.buildNavMesh.ordinal(), new Object[] { headHeight });
			// The build is queued. Flushing forces it to finish before the result is read.
			Native.manager.flush();
			return getResult(getKey());
		} finally {
			// Progress is marked finished even when the build or the result fetch throws.
			jniProgress.finished();
		}
	}
	
	public static class Result {
		public final List<Pair<IGeom, List<Boolean>>> result = new ArrayList<>();
		/**
		 * Holds one canonical Point3d for each coordinate triple, so polygons reuse the same
		 * vertex objects. The lookup key is changed in place and copied only when it is new.
		 */
		private final Map<Point3d, Point3d> d_uniqueVerts = new HashMap<>();
		private ArrayList<IPolygon> d_currPolyList;
		private ArrayList<Boolean> d_currBoundaryEdges;
		
		/**
		 * Set up for calls to {@link #addPoly(double[], int, boolean[]) }
		 * @param polyCount number of polys to add
		 */
		public void beginMesh(int polyCount) {
			d_currPolyList = new ArrayList<IPolygon>(polyCount);
			d_currBoundaryEdges = new ArrayList<Boolean>(polyCount);
		}
		
		/**
		 * Note completion of mesh
		 */
		public void endMesh() {
			// An empty mesh adds nothing to the result and leaves the current lists set.
			if (d_currPolyList.isEmpty())
				return;
			d_currPolyList.trimToSize();
			d_currBoundaryEdges.trimToSize();
			result.add(new Pair<IGeom, List<Boolean>>(GeomUtil.group(d_currPolyList), d_currBoundaryEdges));
			d_currPolyList = null;
			d_currBoundaryEdges = null;
		}
		
		/**
		 * Add a poly to the result
		 * @param coords pt data (xyz)
		 * @param count number of coordinate values (3 per pt)
		 * @param boundaryEdges flag specifying whether a given edge is a boundary edge
		 */
		public void addPoly(double[] coords, int count, boolean[] boundaryEdges) {
			// With count 9 there are 3 points. Trailing values beyond a multiple of 3 are dropped.
			Point3d[] points = new Point3d[count / 3];
			Point3d key = new Point3d();
			for (int m = 0; m < points.length; ++m) {
				int offset = m*3;
				key.set(coords[offset+0], coords[offset+1], coords[offset+2]);
				Point3d p = d_uniqueVerts.get(key);
				if (p == null) {
					p = new Point3d(key);
					d_uniqueVerts.put(p, p);
				}
				points[m] = p;
			}
			// Boundary flags are stored in one flat list, one per vertex, in polygon order.
			// getDebugObjects depends on this order to walk the list with a running offset.
			for (int m = 0; m < points.length; ++m)
				d_currBoundaryEdges.add(boundaryEdges[m]);
			d_currPolyList.add(PolyUtil.newPoly(points));
		}
		
		/**
		 * Generate debug entities
		 * @param md the merlin data
		 * @return debug entities
		 */
		@SuppressWarnings("unchecked")
		public Composite<ICompElement> getDebugObjects(MerlinData md) {
			String name = "NavMesh";
			IPrimProps.Face fprops = new IPrimProps.Face(Color.GREEN, null, 0);
			IPropsSrc oprops = new UniformProps(fprops);
			IPropsSrc lprops = new UniformProps(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
			
			Composite<ICompElement> group = (Composite<ICompElement>) md.sceneGeom.newGroup("NavMesh");
			for (Pair<IGeom, List<Boolean>> geom: this.result) {
				// create a list of line objects
				List<IGeom> lineGeom = new ArrayList<>();
				
				int boffset = 0;
				for (IPolygon poly: GeomUtil.explode(geom.v1, IPolygon.class)) {
					int nverts = poly.getNumVerts();
					// Takes this polygon's slice of the flat flag list. Flag m marks the edge from
					// vertex m to vertex m+1, wrapping around to vertex 0.
					List<Boolean> polyCreaseList = geom.v2.subList(boffset, boffset + nverts);
					for (int m = 0; m < nverts; ++m) {
						if (polyCreaseList.get(m)) {
							Point3d p1 = poly.getPoint(0, m);
							Point3d p2 = poly.getPoint(0, (m+1) % nverts);
							lineGeom.add(new LineSeg(p1, p2));
						}
					}
					boffset += nverts;
				}
				
				PropsBuilder propsBuilder = new PropsBuilder();
				List<IGeom> allGeoms = new ArrayList<>();
				allGeoms.add(geom.v1);
				// Face props cover the mesh's primitives; edge props follow with one per boundary
				// line, matching the order in allGeoms.
				propsBuilder.add(oprops, geom.v1.getNumPrims(7));
				allGeoms.addAll(lineGeom);
				propsBuilder.add(lprops, lineGeom.size());
				
				group.add(new ImportedGeom(name, GeomNodeUtil.newNode(GeomUtil.group(allGeoms)), propsBuilder.finalizeProps()));
			}
			return group;
		}
	}
}
