package merlin.actions.importgeom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.util.Pair;

public class PyroUtil
{
	/** Grid faces (corresponding to each direction) */
	public static final int GRIDFACE_MINX = 0, GRIDFACE_MAXX = 1, GRIDFACE_MINY = 2, GRIDFACE_MAXY = 3, GRIDFACE_MINZ = 4, GRIDFACE_MAXZ = 5;
	
	/**
	 * Merge grid boundaries.
	 * @param gridBBs
	 * @return   Model whose groups have been augmented to have a group IDs of the following format:
	 *             bits[29-31]: grid direction code, which should be one of PyroUtil.GRIDFACE_* 
	 *             bits[0-28]:  grid index  
	 *           Use encodeModelId() and  extractGridFaceId() to encode and decode these group IDs.
	 */
	public static Model mergeGrids(List<AABox> gridBBs)
	{
		Model mergeModel = null;
		List<Face> delFaces = new ArrayList<Face>();
		
		/* iteratively build grid model, merging in each new grid as it comes */
		for (int m=0; m<gridBBs.size(); m++)
		{
			Model model2 = modelFromGrid(gridBBs.get(m), m);
			if (m  == 0)
			{
				/* model2 is our initial merge model, we use it directly. */
				mergeModel = model2;
			}
			else
			{
				// A copy of the model before this merge is kept so faces can be tested against the
				// earlier grids alone.
				Model model1 = (Model)mergeModel.clone();
				
				/* do the merge */
				mergeModel.merge(model2);
				
				/* delete any overlapping shared faces */
				delFaces.clear();
				for (Face face : mergeModel.getFaces())
					if (isMergeDeleteFace(model1, model2, m, mergeModel, face))
						delFaces.add(face);
				for (Face delFace : delFaces)
					mergeModel.deleteFace(delFace, true, true);
			}
		}
		
		if (mergeModel == null)
			mergeModel = new Model();		
		
		return mergeModel;
	}
	
	/**
	 * Packs the face direction (0..5) into bits 29-31 and the grid index into bits 0-28. For
	 * example, grid 3 with GRIDFACE_MINZ (4) gives 4<<29 | 3 = 2147483651, which is negative as an
	 * int.
	 */
	public static int encodeModelId(int gridid, int faceid)
	{
		assert faceid < 6 && faceid >= 0;
		assert gridid < Math.pow(2, 29) && gridid >= 0;
		int id = faceid << 29;
		id |= gridid;
		return id;
	}
	
	public static int[] extractGridFaceId(int encodedModelId)
	{
		// The unsigned shift is needed because face ids 4 and 5 set the sign bit. A signed shift
		// would yield a negative face id.
		int gridid = encodedModelId & (int)(Math.pow(2, 29) - 1);
		int faceid = encodedModelId >>> 29;
		return new int[] {gridid, faceid};
	}
	
	private static Model modelFromGrid(AABox grid, int gridid)
	{
		Model model = new Model();
		
		/* lower left corner is minimum point */
		int[] faceids = new int[] {
				PyroUtil.GRIDFACE_MINX,
				PyroUtil.GRIDFACE_MAXX,
				PyroUtil.GRIDFACE_MINY,
				PyroUtil.GRIDFACE_MAXY,
				PyroUtil.GRIDFACE_MINZ,
				PyroUtil.GRIDFACE_MAXZ
		};
		// The loop pairs faces[m] with faceids[m], so getFaces() must return faces in MINX, MAXX,
		// MINY, MAXY, MINZ, MAXZ order.
		Point3d[][] faces = grid.getFaces();
		assert (faces.length == faceids.length);
		
		/* add grid in each direction to model */
		for (int m = 0; m < 6; ++m)
		{
			Point3d[] face = faces[m];
			Plane3d plane = new Plane3d(true, face);
			ArrayList<LineSeg3D> curves = new ArrayList<LineSeg3D>(face.length);
			for (int n = 0; n < face.length; ++n)
			{
				Point3d p1 = face[n];
				// Consecutive corners form the edges, and the modulo closes the loop from the last
				// corner back to the first.
				Point3d p2 = face[(n + 1) % face.length];
				curves.add(new LineSeg3D(p1, p2));
			}
			int id = encodeModelId(gridid, faceids[m]);
			GeomUtil.addFaceToModel(model, id, plane, curves);
		}
		
		return model;
	}
	
	/**
	 * @param mod2Id  model id of model2, since model1 will always come first in a merge this is simply the model index
	 */
	private static boolean isMergeDeleteFace(Model model1, Model model2, int mod2Id, Model mergeModel, Face mergeFace)
	{
		/* check whether the merged face belongs to model2 */
		boolean partOfMod2 = false;
		for (int groupid : mergeFace.groups)
		{
			if (PyroUtil.extractGridFaceId(groupid)[0] == mod2Id)
			{
				partOfMod2 = true;
				break;
			}
		}
		
		// A face without a grid-m group can only come from earlier grids. A face with several
		// groups is treated as shared.
		boolean partOfMod1 = !partOfMod2;
		
		/* a face with more than one group also belongs to model1 */
		partOfMod1 = partOfMod1 || mergeFace.groups.length > 1;
			
		/* if face only exists on one model, and that face is entirely contained within the other model, then delete it */
		if ((partOfMod1 && !partOfMod2 && NmtUtil.faceInSolid(model2, mergeModel, mergeFace))
				||
				(!partOfMod1 && partOfMod2 && NmtUtil.faceInSolid(model1, mergeModel, mergeFace)))
			
		{
			return true;
		}
		/* if part of both models, pick a point on each side of the face and check if one is inside model1 and the other inside model2 */
		else if (partOfMod2 && partOfMod1)
		{
			/* choose a point in the face; if none can be found, delete the face */
			Point3d pInFace = mergeModel.findPointInFace(mergeFace);
			// If no point in the face can be found, the face is deleted.
			if (pInFace == null)
				return true;
			
			/* traverse plane normal for a test point on each side of the plane */
			Vector3d normal = mergeFace.plane.getNormal();
			
			Point3d testPoint1 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
			if (testPoint1 == null)
				return false;
			
			normal.negate();
			Point3d testPoint2 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
			if(testPoint2 == null)
				return false;
			
			// A shared face separating one model's inside from the other's is an internal wall
			// between adjacent grids.
			if ((model1.contains(testPoint1) && model2.contains(testPoint2))
					|| (model1.contains(testPoint2) && model2.contains(testPoint1)))
				return true;
		}		
		
		return false;
	}
	
	private static Point3d findTestPoint(Model model, Face ignoreFace, Point3d raysrc, Vector3d raydir)
	{
		/* find extents */
		AABox bb = model.getBoundingBox();
		// Twice the bounding box diagonal makes sure the ray leaves the model from any point
		// inside it.
		double extents = bb.getMin().distance(bb.getMax()) * 2;
		Vector3d scaledDir = Util3D.scale(raydir, extents);
		Point3d p2 = Util3D.add(raysrc, scaledDir);
		LineSeg3D testCurve = new LineSeg3D(raysrc, p2);
		
		/* find the closest intersection with this test curve */
		double neart = Double.MAX_VALUE;
		for (Face face : model.getFaces())
		{
			/* intersect with all faces */
			if (face == ignoreFace)
				continue;
			@SuppressWarnings("unchecked")
			Pair<Double, Model.FaceClassify>[] isects = model.isect(testCurve, face, NmtUtil.acceptPointsOnFace(), 1e-06);
			if (isects.length > 0)
			{
				if (isects[0].v1 < neart)
					neart = isects[0].v1;
			}
		}
		
		/* if no intersections then we have an invalid model */
		return testCurve.get(neart * 0.5);
	}
	
	/**
	 * Removes all grid boundary faces that are not on the bottom (GRIDFACE_MINZ side) of a grid.
	 *  
	 * @param mergedGridModel
	 */
	public static void deleteNonFloorBoundaries(Model mergedGridModel)
	{
		List<Face> delFaces = new ArrayList<Face>();
		// Keeps every face that carries at least one GRIDFACE_MINZ group, even if it also carries
		// groups for other directions.
		for (Face face : mergedGridModel.getFaces())
		{
			/* delete only those faces that are not part of any grid's GRIDFACE_MINZ face */
			boolean partOfMinZ = false;
			for (int groupid : face.groups)
			{
				/* extract face id */
				int faceid = PyroUtil.extractGridFaceId(groupid)[1];
				if (faceid == PyroUtil.GRIDFACE_MINZ)
				{
					partOfMinZ = true;
					break;
				}
			}
			if (partOfMinZ == false)
				delFaces.add(face);
		}
		for (Face delFace : delFaces)
			mergedGridModel.deleteFace(delFace, true, true);
	}
	
	/**
	 * Returns the faces that carry any group of the given grid, including faces shared with other
	 * grids.
	 */
	public static List<Face> getGridFaces(Model mergedGrids, int gridid)
	{
		List<Face> faces = new ArrayList<Face>();
		for (Face face : mergedGrids.getFaces())
		{
			for (int groupid : face.groups)
			{
				if (PyroUtil.extractGridFaceId(groupid)[0] == gridid)
				{
					faces.add(face);
					break;
				}
			}
		}
		return faces;
	}
}
