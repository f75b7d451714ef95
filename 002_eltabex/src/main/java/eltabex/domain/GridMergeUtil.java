package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;

/** Utility for merging meshes. */
public class GridMergeUtil {
	/** Result object of mesh merge operation. */
	public static class MergeResult {
		/** Merged 3D grids model. This is the result of merging all CFD meshes into a single model via a boolean union operation.
		 * Note that the output face's id values uniquely identify the face among all group of faces that were involved in the union operation
		 * and can be decoded into a [mesh id, CFD face id] pair via {@link GridMergeUtil#extractGridFaceId(int)}. */
		public final Model model;
		
		/** The boundary faces of each mesh. */
		public final Map<Grid, BoundaryInfo> faces;

		public MergeResult(Model model, Map<Grid, BoundaryInfo> faces) {
			this.model = model;
			this.faces = faces;
		}
		
	}
	
	/** The boundary info for a mesh in a model. */
	public static class BoundaryInfo {
		/** All faces occupying the boundary of the mesh. Any overlapping faces between meshes are removed. */
		public final List<Face> faces;
		
		/** All edges that occur on the boundary of this mesh. */
		public final List<Edge> boundaryEdges;

		public BoundaryInfo(List<Face> faces, List<Edge> bedges) {
			this.faces = faces;
			this.boundaryEdges = bedges;
		}
	}
	
	public static final int GRIDFACE_MINX = 0;
	public static final int GRIDFACE_MAXX = 1;
	public static final int GRIDFACE_MINY = 2;
	public static final int GRIDFACE_MAXY = 3;
	public static final int GRIDFACE_MINZ = 4;
	public static final int GRIDFACE_MAXZ = 5;
	
	/**
	 * This group id marks vent faces and edges. Code that decodes group ids tests for it first, so
	 * it is never treated as a [grid, face] pair.
	 */
	private static final int VENT_GROUPID = Integer.MAX_VALUE;
	
	/** Merges all input meshes into a single model via a boolean union operation and removes the areas covered by the vents.<br/>
	 * Note that the output face's id values uniquely identify the face among all meshes and CFD faces that were involved in the union operation
	 * and can be decoded into a [mesh id, CFD face id] pair via {@link GridMergeUtil#extractGridFaceId(int)}.<br/>
	 * This is useful to determine which mesh CFD faces occur for the geometry of the merged boundary.
	 * <br/>This method is used to obtain the mesh that physically encloses the volume occupied by all the meshes (with all overlapping/adjacent mesh faces deleted). */
	public static GridMergeUtil.MergeResult mergeGrids(Collection<? extends Grid> grids, Collection<? extends IPyroGeomSrc> vents) {
		List<Grid> gridsList = new ArrayList<Grid>(grids);
		List<AABox> boxes = new ArrayList<AABox>(grids.size());
		// The list index m becomes the grid id encoded into face groups. getGridBoundary relies on
		// the same order to map ids back to grids.
		for(int m = 0; m < grids.size(); ++m) {
			Grid g = gridsList.get(m);
			boxes.add(new AABox(g.getMinPoint().getPoint3dValue(Geometry.LU), g.getMaxPoint().getPoint3dValue(Geometry.LU)));
		}
		Model model = mergeBoxes(boxes, vents);
		return new MergeResult(model, getGridBoundary(gridsList, model));
	}
	
	/** Merges all input boxes into a single model via a boolean union operation and removes the areas covered by the vents.<br/>
	 * At each step the next box is united with the last merged model.<br/>
	 * This method is used to obtain the mesh that physically encloses the volume occupied by all the boxes (with all overlapping/adjacent mesh faces deleted). */
	public static Model mergeBoxes(List<AABox> gridBBs, Collection<? extends IPyroGeomSrc> vents) {
		Model mergeModel = null;
		Model model1, model2;
		List<Face> delFaces = new ArrayList<Face>();
		for(int m = 0; m < gridBBs.size(); ++m) {
			AABox grid = gridBBs.get(m);
			model2 = modelFromGrid(grid, m);
			if(m == 0) {
				mergeModel = model2;
			}
			else {
				// The union from before this box is cloned so that containment tests can ask
				// whether a face lies inside the earlier boxes or inside the new one.
				model1 = (Model)mergeModel.clone();
				mergeModel.merge(model2);
				
				// Faces are gathered first and deleted afterwards, so the face collection is not
				// modified while it is being iterated.
				delFaces.clear();
				for(Face face : mergeModel.getFaces()) {
					if(isMergeDeleteFace(model1, model2, m, mergeModel, face)) {
						delFaces.add(face);
					}
				}
				for(Face delFace : delFaces) {
					mergeModel.deleteFace(delFace, true, true);
				}
			}
		}
		
		// Vents are only subtracted when at least one box was merged. An empty box list yields an
		// empty Model.
		if(mergeModel != null) {
			deleteVents(mergeModel, vents);
		}
		
		if(mergeModel == null) {
			mergeModel = new Model();
		}
		
		return mergeModel;
	}
	
	private static void deleteVents(Model model, Collection<? extends IPyroGeomSrc> vents) {
		for(IPyroGeomSrc vent : vents) {
			List<IFace> faces = melvotra.geometry.objs.GeomUtil.explode(vent.getGeom().flatten().getLocalGeom(), IFace.class);
			for(IFace face : faces) {
				List<IPolygon> polys = GeomUtil.toPolys(face, 0.1, true);
				for(IPolygon poly : polys) {
					Point3d[] verts = PolyUtil.getAllVerts(poly, false);
					// Vent polygons are imprinted into the model under VENT_GROUPID, so the areas
					// they cover can be picked out and removed below.
					model.addPolygonFace(VENT_GROUPID, poly.getPlane(true), verts);
				}
			}
		}
		
		List<Face> delFaces = new ArrayList<Face>(vents.size());
		for(Face face : model.getFaces()) {
			if(face.partOfGroup(VENT_GROUPID)) {
				delFaces.add(face);
			}
		}
		for(Face delFace : delFaces) {
			// Edges are kept here so the loops of the deleted faces can still be walked below.
			model.deleteFace(delFace, false, false);
		}
		for(Face delFace : delFaces) {
			for(FaceLoop loop : delFace.edgeLoops) {
				for(EdgeUse eu : loop.edges) {
					// Only edges that no longer touch any face are dropped. An edge shared between
					// the vent group and mesh groups survives.
					if(eu.edge.faces.isEmpty() && (!eu.edge.partOfGroup(VENT_GROUPID) || eu.edge.groups.length == 1)) {
						model.deleteEdge(eu.edge, true);
					}
				}
			}
		}
	}
	
	public static int encodeModelId(int gridid, int faceid) {
		assert faceid < 6 && faceid >= 0;
		assert gridid < Math.pow(2, 29) && gridid >= 0;
		
		// The face id goes in the top 3 bits and the grid id in the low 29 bits. For example, grid
		// 5, face 3 gives (3 << 29) | 5 = 1610612741. Face ids 4 and 5 set the sign bit, so
		// encoded ids can be negative.
		int id = faceid << 29;
		id |= gridid;
		return id;
	}
	
	public static int[] extractGridFaceId(int encodedModelId) {
		int gridid = encodedModelId & 0x1fffffff;
		// The unsigned shift is required because face ids 4 and 5 produce negative encoded ids. A
		// signed shift would return a negative face id for them.
		int faceid = encodedModelId >>> 29;
		
		return new int[] { gridid, faceid };
	}
	
	private static Model modelFromGrid(AABox grid, int gridid) {
		Model model = new Model();
		
		int[] faceids = new int[] { GRIDFACE_MINX, GRIDFACE_MAXX, GRIDFACE_MINY, GRIDFACE_MAXY, GRIDFACE_MINZ, GRIDFACE_MAXZ };
		Point3d[][] faces = grid.getFaces();
		assert faces.length == faceids.length;
		for(int m = 0; m < 6; ++m) {
			Point3d[] face = faces[m];
			Plane3d plane = new Plane3d(true, face);
			int id = encodeModelId(gridid, faceids[m]);
			model.addPolygonFace(id, plane, face);
		}
		
		return model;
	}
	
	/** Determines if a face of the merged model lies inside the other grid, or is shared by both grids and separates their interiors. */
	private static boolean isMergeDeleteFace(Model model1, Model model2, int mod2Id, Model mergeModel, Face mergeFace) {
		boolean partOfMod2 = false;
		for(int groupid : mergeFace.groups) {
			if(extractGridFaceId(groupid)[0] == mod2Id) {
				partOfMod2 = true;
				break;
			}
		}
		
		// A face belongs to the earlier union if it carries no group from the new box, or if it
		// carries more than one group, meaning the face is shared.
		boolean partOfMod1 = !partOfMod2 || mergeFace.groups.length > 1;
		
		// A face from the earlier union is deleted when it is covered by the new box.
		if(partOfMod1 && !partOfMod2 && NmtUtil.faceInSolid(model2, mergeModel, mergeFace)) {
			return true;
		}
		else if(!partOfMod1 && partOfMod2 && NmtUtil.faceInSolid(model1, mergeModel, mergeFace)) {
			return true;
		}
		else if(partOfMod2 && partOfMod1) {
			// For a shared face, one point is probed on each side of the face. The face is deleted
			// only when one side lies in the earlier union and the other side lies in the new box,
			// meaning it separates their interiors. If any probe cannot be found, the face is
			// kept.
			Point3d pInFace = mergeModel.findPointInFace(mergeFace);
			if(pInFace == null) {
				return false;
			}
			Vector3d normal = mergeFace.plane.getNormal();
			Point3d testPoint1 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
			if(testPoint1 == null) {
				return false;
			}
			
			normal.negate();
			Point3d testPoint2 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
			if(testPoint2 == null) {
				return false;
			}
			
			return (model1.contains(testPoint1) && model2.contains(testPoint2)) || (model1.contains(testPoint2) && model2.contains(testPoint1));
		}
		
		return false;
	}
	
	private static Point3d findTestPoint(Model model, Face ignoreFace, Point3d raysrc, Vector3d raydir) {
		AABox bb = model.getBoundingBox();
		// The ray length is twice the bounding-box diagonal, so the ray always reaches past the
		// model. For a unit cube the diagonal is about 1.732, so extents is about 3.46.
		double extents = bb.getMin().distance(bb.getMax()) * 2.0;
		Vector3d scaledDir = Util3D.scale(raydir, extents);
		Point3d p2 = Util3D.add(raysrc, scaledDir);
		LineSeg3D testCurve = new LineSeg3D(raysrc, p2);
		double neart = Double.MAX_VALUE;
		for(Face face : model.getFaces()) {
			if(face == ignoreFace) {
				continue;
			}
			
			Pair<Double, Model.FaceClassify>[] isects = model.isect(testCurve, face, NmtUtil.acceptPointsOnFace(), 1e-06);
			if(isects.length > 0 && isects[0].v1 < neart) {
				neart = isects[0].v1;
			}
		}
		
		// Taking the midpoint to the nearest other face places the point strictly inside the
		// region adjacent to this face, not on another face.
		return testCurve.get(neart * 0.5);
	}
	
	public static List<Face> getGridFaces(Model mergedGrids, int gridid) {
		List<Face> faces = new ArrayList<Face>();
		for(Face face : mergedGrids.getFaces()) {
			for(int groupid : face.groups) {
				if(extractGridFaceId(groupid)[0] == gridid) {
					faces.add(face);
					break;
				}
			}
		}
		
		return faces;
	}
	
	/** Gets the faces and edges on the boundary (hull) of each mesh of a merged mesh model. */
	public static Map<Grid, BoundaryInfo> getGridBoundary(List<Grid> grids, Model mergedGrids) {
		List<BoundaryInfo> faces = new ArrayList<BoundaryInfo>();
		for(int m = 0; m < grids.size(); ++m) {
			// There is one BoundaryInfo per grid, indexed by grid id, with the same order as the
			// grids list.
			faces.add(new BoundaryInfo(new ArrayList<Face>(0), new ArrayList<Edge>(0)));
		}
		for(Face face : mergedGrids.getFaces()) {
			for(int groupid : face.groups) {
				int grid = extractGridFaceId(groupid)[0];
				assert grid >= 0 && grid < grids.size();
				// A face carrying several groups, meaning it is shared, is added to every grid it
				// belongs to.
				faces.get(grid).faces.add(face);
			}
		}
		
		for(Edge edge : mergedGrids.getEdges()) {
			boolean isBoundary = true;
			// An edge between two coplanar faces is not a boundary edge, whichever way the faces
			// point, unless it is a vent edge.
			if(!edge.partOfGroup(VENT_GROUPID) && edge.faces.size() == 2) {
				Plane3d plane1 = edge.faces.get(0).plane;
				Plane3d plane2 = edge.faces.get(1).plane;
				if(plane1.epsilonEquals(plane2, 1e-06) ||
					new Plane3d(plane1).negate().epsilonEquals(plane2, 1e-06))
				{
					isBoundary = false;
				}
			}
			if(isBoundary) {
				for(int groupid : edge.groups) {
					if(groupid != VENT_GROUPID) {
						int grid = extractGridFaceId(groupid)[0];
						faces.get(grid).boundaryEdges.add(edge);
					}
				}
				for(Face attachedFace : edge.faces) {
					for(int groupid : attachedFace.groups) {
						int grid = extractGridFaceId(groupid)[0];
						faces.get(grid).boundaryEdges.add(edge);
					}
				}
			}
		}
		
		// The map is keyed by Grid identity and keeps input order.
		Map<Grid, BoundaryInfo> gridFaces = new LinkedIdentityHashMap<Grid, BoundaryInfo>(grids.size());
		for(int m = 0; m < grids.size(); ++m) {
			gridFaces.put(grids.get(m), faces.get(m));
		}
		
		return gridFaces;
	}
}
