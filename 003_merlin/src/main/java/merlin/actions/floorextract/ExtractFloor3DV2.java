package merlin.actions.floorextract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import melvotra.util.CancelledException;
import merlin.actions.CloseGapsAction;
import merlin.actions.NavMeshGen;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.guiProgressMonitor;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.TieBreaker;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class ExtractFloor3DV2 extends AMerlinOp {

	private static class ExtractException extends Exception {
		public static enum Type {
			INVALIDSLOPE(Intl.intl("The slope of the chosen face exceeds the maximum allowable slope.")),
			NOT_ENOUGH_HEAD_ROOM (Intl.intl("There is insufficient head room at the chosen location.")),
			FAILED(Intl.intl("A room cannot be extracted from the chosen location."));
	
			public final String msg;
			Type(String msg) {
				this.msg = msg;
			}
		};

		public final Type type;
		public ExtractException(Type type) {
			super(type.msg);
			this.type = type;
		}
	}
	
	private final TaskProgress d_progress = new TaskProgress();

	private ImportedGeom d_pickGeom = null;
	private Point3d d_pickLoc = null; // picked point (in absolute world coords)
	private double d_maxSlopeRad = 1.4835298641951802; // max slope (in radians) of floor faces to include
	private boolean d_slopeInclusive = false; // whether max slope is inclusive
	private boolean d_searchHidden = true; // whether to search hidden objects
	private double d_headHeight = 1.8; // head clearance above the room's floor
	
	private double d_closeGapSize = 0.0;
	
	public ExtractFloor3DV2(ImportedGeom pickGeom, Point3d pickLoc, double maxSlopeRad, double maxHeadHeight, double closeGapSize) {
		d_pickGeom = pickGeom;
		d_pickLoc = pickLoc;
		d_maxSlopeRad = maxSlopeRad;
		d_headHeight = maxHeadHeight;
		d_closeGapSize = closeGapSize;
	}
	
	protected TaskProgress getProgress() {
		return d_progress;
	}

	protected void checkCancelled() throws CancelledException {
		if (!d_progress.isRunning())
			throw CancelledException.INSTANCE;
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		if (d_pickGeom == null || d_pickLoc == null)
			return;
		
		theTimer timer = new theTimer();
		d_progress.reset();
		guiProgressMonitor pm = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Extracting Room"), true, d_progress);
		pm.begin();
		try {
			extractFloor(app, md, d_pickGeom, d_pickLoc);	

		} catch (ExtractException e) {
			pm.end();
			JOptionPane.showMessageDialog(
					app.getActiveFrame(),
					e.getLocalizedMessage(),
					Intl.intl("Error Extracting Room"),
					JOptionPane.ERROR_MESSAGE);
			
		} catch (CancelledException e) {
			// do nothing
		} finally {
			pm.end();
		}

		System.out.println("Elapsed: " + timer.curr());
		System.out.println("Test time: " + time);
	}

	private static class FaceExtraction {
		private final Map<ImportedGeom, Integer> geomGroupidMap;
		private final Model model;
		
		public FaceExtraction(Map<ImportedGeom, Integer> geomGroupidMap, Model model) {
			this.geomGroupidMap = geomGroupidMap;
			this.model = model;
		}
		
		public Model.Group getGroup(ImportedGeom geom) {
			Integer id = geomGroupidMap.get(geom);
			if (id == null)
				return null;
			return model.getGroup(id);
		}
	}

	public void extractFloor(MerlinApp app, MerlinData md, ImportedGeom pickGeom, Point3d loc) throws ExtractException, CancelledException {
		Composite<ICompElement> geoms;
		md.beginRead();
		try {
			geoms = findFloor(md, d_maxSlopeRad, d_slopeInclusive, d_headHeight, d_searchHidden, pickGeom, loc).getDebugObjects(md);
		} finally { md.endRead(); }
		
		md.beginWrite();
		try {
			Undo.begin(Intl.intl("Extract Room"));
			// Registers the new objects for undo before they are added to the scene.
			Undo.insertUndoEntry_delete(md, md.sceneGeom, geoms);
			md.sceneGeom.add(geoms);
			Undo.end(md);
		} finally {
			md.endWrite();
		}
	}

	/**
	 * Closes gaps in the given model.
	 * From the specified <code>pickPoint</code>, geometry is walked, where
	 * boundary edges are considered part of (i.e., cutting) the extracted model.
	 * This should only be used on a model whose groups are not important.
	 * @param model
	 * @param pickPoint
	 * @return Model that is closed from the given pickPoint
	 */
	private Model closeGaps(final Model model, Point3d pickPoint) {
		// An unchanged identity means no gaps were closed, so the original model is returned
		// untouched.
		final Model closedModel = CloseGapsAction.closeGaps(model, d_closeGapSize);
		
		if (closedModel == model)
			return model;
		
		final Face seedFace = closedModel.findFace(pickPoint);
		if (seedFace == null)
			return model;
		
		Set<Face> closed = new LinkedIdentityHashSet<>();
		Deque<Face> open = new ArrayDeque<>();
		
		open.push(seedFace);
		closed.add(seedFace);
		
		// flood-fill
		while (!open.isEmpty()) {
			Face face = open.pop();
			for (FaceLoop loop : face.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					// stop at boundary edges
					if (eu.edge.partOfGroup(1))
						continue;
					
					for (Face adjFace : eu.edge.faces)
						if (closed.add(adjFace))
							open.push(adjFace);
				}
			}
		}
		
		Model result = new Model();
		for (Face face : closed)
			result.addFace(face);
		
		return result;	
	}

	/**
	 * A wall-group edge is a boundary if any face still uses it; any other edge is a boundary when
	 * exactly one face uses it.
	 */
	private static boolean isBoundaryEdge(Edge edge) {
		return
				(edge.partOfGroup(Integer.MAX_VALUE) && !edge.faces.isEmpty())
				|| (!edge.partOfGroup(Integer.MAX_VALUE) && edge.faces.size() == 1);
	}
	
	private static Collection<Edge> getBoundaryEdges(Model model) {
		List<Edge> edges = new ArrayList<>();
		for (Edge edge : model.getEdges())
			if (isBoundaryEdge(edge))
				edges.add(edge);
		return edges;
	}

	private static class Locator<T extends IDisplayableGeomSrc> {
		public AABoxTest test = new AABoxTest(new AABox(), 1e-6);
		public final CollResult<IDisplayableGeomSrc,T> result;

		public Locator(Class<T> clazz, Predicate<T> filter) {
			result = new CollResult<> (clazz, filter);	
		}
		private void reset(AABox testBox) {
			test = new AABoxTest(testBox, 1e-6);
			result.coll.clear();
		}
		public Collection<T> getResult() {
			return result.coll;
		}
	}
	
	private static Collection<IPolygon> getFaces(MerlinData md, ImportedGeom geom) {
		List<IFace> faces = GeomUtil.explode(geom.getGeom().flatten().getLocalGeom(), IFace.class);
		List<IPolygon> polys = new ArrayList<>(faces.size());
		for (IFace face : faces) {
			if (face instanceof IPolygon)
				polys.add((IPolygon)face);
			else
			polys.addAll(GeomUtil.convertToTriangles(md.simParams.faceError, face));
		}
		return polys;
	}

	/**
	 * Extracts the faces from the specified geometry and makes a {@link Model}.
	 * @param md
	 * @return FaceExtraction object containing the extracted model and the geometry-to-group-id map
	 */
	private FaceExtraction extractFaces(MerlinApp app, MerlinData md, Map<ImportedGeom, Collection<IFace>> geomFaceMap) throws CancelledException {
		final long tbegin = System.nanoTime();
		
		List<Collection<IFace>> geomGroups = new ArrayList<>();
		Map<ImportedGeom, Integer> geomIdMap = new LinkedIdentityHashMap<>();
		int faceCount = 0;
		for (Map.Entry<ImportedGeom, Collection<IFace>> entry : geomFaceMap.entrySet()) {
			ImportedGeom geom = entry.getKey();
			Collection<IFace> faces = entry.getValue();
			
			faceCount += faces.size();
			
			int groupid = geomGroups.size();
			geomGroups.add(faces);
			
			geomIdMap.put(geom, groupid);
		}
		
		getProgress().setMax(faceCount);
		getProgress().setProgress(0);
		
		Model model = new Model();
		// faceix counts across all groups starting at 1, so the final progress value equals
		// faceCount; group m matches the id in geomIdMap.
		for (int faceix = 1, m = 0; m < geomGroups.size(); ++m) {
			for (IFace face : geomGroups.get(m)) {
				checkCancelled();
				getProgress().setProgress(faceix++);
				addFaceToModel(md, face, model, m);
			}
		}
		checkCancelled();
		
		getProgress().setIndeterminate(true);
		
		final long tend = System.nanoTime();
		System.out.printf("Face extraction took %g seconds.%n", (tend-tbegin)*1e-9);
		System.out.println("added " + faceCount + " faces");
		System.out.println("resulted in " + model.getFaces().size() + " faces");
		return new FaceExtraction(geomIdMap, model);
	}

	private static class FaceUse {
		public final Face face;
		public final boolean positive; // flag indicating if face orientation is positive
		public FaceUse(Face face, boolean positive) {
			this.face = face;
			this.positive = positive;
		}

		/**
		 * For a reversed face use the edge direction is flipped, keeping edge tangents consistent
		 * with the use's normal.
		 */
		public EdgeUse localEu(EdgeUse globalEu) {
			if (!positive)
				return new EdgeUse(globalEu.edge, !globalEu.orient);
			return globalEu;
		}

	}

	/**
	 * Finds the face in the model that was picked by MERLIN UI.
	 * @param model
	 * @param pickGroup
	 * @param pickLoc
	 * @return picked face
	 */
	private static Face findPickFace(Model model, int pickGroup, Point3d pickLoc) {
		List<Face> foundFaces = model.findFaces(new AABox(pickLoc));
		Face nearestFace = null;
		double nearestFaceDistSq = Double.MAX_VALUE;
		
		for (Face foundFace : foundFaces) {
			if (foundFace.partOfGroup(pickGroup)) {
				Point3d pointInFace = foundFace.plane.projectOntoPlane(pickLoc);
				// Faces whose plane does not pass through the pick point within the model
				// tolerance are skipped; of the rest the nearest face not classifying the point as
				// outside is kept.
				if (!Model.compare(pickLoc,  pointInFace))
					continue;
				double distsq = pickLoc.distanceSquared(pointInFace);
				if (distsq < nearestFaceDistSq) {
					final Model.FaceClassify fc = model.testPointOnFace(foundFace, pointInFace);
					if (!fc.outside) {
						// projected point is not outside the face
						nearestFaceDistSq = distsq;
						nearestFace = foundFace;
					}
				}
			}
		}
		return nearestFace;
	}

	private static class GeomFace {
		public final ImportedGeom geom;
		public final int faceix;
		public final IPolygon face;

		public GeomFace(ImportedGeom geom, IPolygon face, int faceix) {
			this.geom = geom;
			this.face = face;
			this.faceix = faceix;
		}

		@Override
		public int hashCode() {
			// Must agree with equals(), which compares geom by identity and faceix by value; the
			// sum keeps equal objects hashing alike.
			return System.identityHashCode(geom) + faceix;
		}
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof GeomFace))
				return false;
			final GeomFace gf = (GeomFace) obj;
			return geom == gf.geom && faceix == gf.faceix;
		}
	}
	/**
	 * Finds the face in the geometry that was picked by MERLIN UI.
	 * @param md
	 * @param geom
	 * @param pickLoc
	 * @return picked face
	 */
	private static GeomFace findPickFace(MerlinData md, ImportedGeom geom, Point3d pickLoc) {
		final Collection<IPolygon> faces = getFaces(md, geom);
		Iterator<IPolygon> fit = faces.iterator();
		int ix = 0;
		while (fit.hasNext()) {
			IPolygon face = fit.next();
			Plane3d plane = face.getPlane(true);
			Point3d projp = plane.projectOntoPlane(pickLoc);
			// The pick point must lie on the face plane within 1e-6 distance (1e-12 squared); the
			// first face whose region contains it wins, and ix is its index in getFaces order.
			if (projp.distanceSquared(pickLoc) < 1e-12) {
				if (face.classify(projp, 1e-6).positive)
					return new GeomFace(geom, face, ix);
			}
			++ix;
		}
		return null;
	}

	/**
	 * Get all faces that share a non-wall edge with the given face and that are not part of
	 * the given group id.
	 * @param face
	 * @param id
	 * @return neigboring faces
	 */
	private static Set<Face> getNeighborFaces(Face face, int id, int wallGroup) {
		Set<Face> adj = new LinkedIdentityHashSet<>();
		for (FaceLoop loop : face.edgeLoops) {
			for (EdgeUse eu : loop.edges) {
				// stop at boundary/wall edges
				if (eu.edge.partOfGroup(wallGroup))
					continue;
				
				for (Face edgeFace : eu.edge.faces)
					if (!edgeFace.partOfGroup(id))
						adj.add(edgeFace);
			}
		}
		return adj;
	}

	/**
	 * Makes sure the given face (<code>currfu</code>) exists in the model and is part of the
	 * given group (<code>fid</code>), where a new face group was added after scanning the
	 * faces.
	 * @param floorModel
	 * @param currfu
	 * @param fid
	 * @return FaceUse reference, or <code>null</code> if face lost
	 */
	private static FaceUse refindFace(Model floorModel, FaceUse currfu, int fid) {
		// Splitting replaces the face, so the temp group fid is used to find a surviving piece;
		// only one piece is returned, so other pieces depend on already having fid and
		// includeGroup.
		if (!floorModel.getFaces().contains(currfu.face) || !currfu.face.partOfGroup(fid)) { // face was split, recover
			Model.Group adjustedFaces = floorModel.getGroup(fid, true, false, false);
			if (adjustedFaces.faces.isEmpty()) {
				System.err.println("[239fd] Lost face during floor extraction.");
				return null;
			} else {
				currfu = new FaceUse(adjustedFaces.faces.iterator().next(), currfu.positive);
			}
		}
		return currfu;
	}

	private static Vector3d getNormal(IPlanarFace face, boolean orient) {
		Vector3d normal = face.getPlane(true).getNormal();
		if (!orient)
			normal.negate();
		return normal;
	}
	private static double getFaceSlopeRad(IPlanarFace face, boolean orient) {
		Vector3d normal = getNormal(face, orient);
		return getSlopeRad(normal);
	}

	private void beginTask(theTimer timer, int estimate, String format, Object... args) {
		String msg = String.format(format, args);
		System.out.print(msg + "...");
		System.out.flush();
		
		timer.reset();
		
		d_progress.setMessage(msg);
		d_progress.reset(estimate);
	}
	
	private void setTaskProgress(int progress) throws CancelledException {
		d_progress.setProgress(progress);
		checkCancelled();
	}

	private void endTask(theTimer timer) {
		System.out.printf("done (%g s)%n", timer.curr());
		System.out.flush();
	}

	private NavMeshGen.Result findFloor(MerlinData md,
							double maxFloorSlopeRad,
							boolean slopeInclusive,
							double headHeight,
							boolean searchInvisible,
							ImportedGeom geom, Point3d pickLoc)
			throws CancelledException {
		
		theTimer timer = new theTimer();
		
		NavMeshGen nmGen = new NavMeshGen();
		
		// When the limit is exclusive, it is reduced by 1e-6 so that the strict less-than test
		// rejects faces at exactly the maximum slope.
		final double maxSlope = !slopeInclusive ? maxFloorSlopeRad - 1e-6 : maxFloorSlopeRad;
		
		final Function<IPolygon, NavMeshGen.TriType> getTriType = face -> {
			Plane3d plane = face.getPlane(true);
			double slope = getSlopeRad(plane.getNormal());
			// Either orientation within the limit counts as walkable, so faces with flipped
			// normals still qualify.
			if (slope < maxSlope || Math.PI-slope < maxSlope)
				return NavMeshGen.TriType.BOTH;
			return NavMeshGen.TriType.OBSTRUCTION;
		};
		
		// first gather faces from all imported geoms that are not ignored in model gen
		beginTask(timer, md.sceneGeom.getDeepMembers(ImportedGeom.class).size(), "Gathering tris");
		int progress = 0, numTris = 0;
		for (ImportedGeom ig : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
			if (ig.isIgnoredInModelGeneration())
				continue;
			
			setTaskProgress(progress++);
			
			for (IFace face : GeomUtil.explode(ig.getGeom().flatten().getLocalGeom(), IFace.class)) {
				// add the triangulation of each face
				
				Mesh mesh = face.triangulate(md.simParams.faceError);
				int m=0;
				// Indices are read three at a time; each triple is one triangle, hence length / 3
				// triangles.
				while (m < mesh.indices.length) {
					Point3d p1 = mesh.vertices[mesh.indices[m++]];
					Point3d p2 = mesh.vertices[mesh.indices[m++]];
					Point3d p3 = mesh.vertices[mesh.indices[m++]];
					// add the original (non-transformed) points to navmesh builder
					NavMeshGen.TriType type = getTriType.apply(PolyUtil.newPoly(p1, p2, p3));
					nmGen.addTri(type, p1,  p2,  p3);
				}
				numTris += mesh.indices.length / 3;
			}
		}
		endTask(timer);
		System.out.printf("Found %d tris%n", numTris);
		
		beginTask(timer, 1, "Extracting");
		NavMeshGen.Result nresult = nmGen.buildNavMesh(d_progress, headHeight);
		endTask(timer);
		
		return nresult;
	}
	
	/**
	 * Finds the polygon faces that represent the floor of a room as depicted by the given picked
	 * geometry/location.  An {@link ExtractException} is thrown if no such floor could be found.
	 * <br/><br/>
	 * The first step of this algorithm involves flood filling the geometry (from the picked face)
	 * where the spreading is limited by slope; the result is a model with faces extracted from the
	 * original geometry that represent faces that have a slope not exceeding the maximum angle and 
	 * that represent faces that form a closed region.  These faces may contain obstructions that brush the
	 * floor of the room, or other nonfloor objects that float above the floor.  This operation
	 * is <i>intersection</i>-like because the boundaries of the resulting model consist of faces from the
	 * original geometry and boundary-caps.
	 * <br/><br/>
	 * The second step extrudes the faces from the previous step
	 * and finds obstructions that intersect the
	 * extruded faces.  These obstructions, along with their intersected boundary-caps, are subtracted from
	 * the model.  This operation is <i>difference</i>-like.
	 * <br/><br/>
	 * @param md
	 * @param maxFloorSlopeRad
	 * @param slopeInclusive
	 * @param headHeight
	 * @param options
	 * @param geom
	 * @param pickLoc
	 * @return the floor model
	 * @throws ExtractException
	 * @throws CancelledException
	 */
	private Model findFloor_legacy(MerlinData md,
							double maxFloorSlopeRad,
							boolean slopeInclusive,
							double headHeight,
							int options,
							ImportedGeom geom, Point3d pickLoc) throws ExtractException, CancelledException {
		
		if (!slopeInclusive)
			maxFloorSlopeRad -= 1e-6;

		GeomFace pickFace = findPickFace(md, geom, pickLoc);
		if (pickFace == null)
			throw new ExtractException(ExtractException.Type.FAILED);

		double slope = getSlopeRad(pickFace.face.getNormal(true));
		if (slope >= maxFloorSlopeRad && Math.PI-slope >= maxFloorSlopeRad)
			throw new ExtractException(ExtractException.Type.INVALIDSLOPE);
		
		// used to extrude the boundaries below the max slope from the beginning
		// plane of the region.
		Vector3d extrudeDir = new Vector3d (0, 0, headHeight); 
		
		final Locator<ImportedGeom> geomFinder = new Locator<>(ImportedGeom.class,
				o1 -> !o1.isIgnoredInModelGeneration());
		
		int id = 0;
		// Group ids are distinct small integers; faceID keeps counting from here, one new id per
		// processed face, and must stay below the reserved ids near Integer.MAX_VALUE.
		final int uninitGroup = id++; // all faces that are within initial face's bounds and below slope
		final int splitGroup = id++; // faces intersected by given face
		final int subtractedGroup = id++; // faces used to subtract given face
		final int closedGroup = id++; // faces that use same edges as "included" faces
		final int includeGroup = id++; // faces we found that are to be in extracted model
		final int beginGroup = id++; // initial face
		int faceID = id++;
		final int wallGroup = Integer.MAX_VALUE; // boundary caps for unintersected faces
		
		Model floorModel = new Model();
		Set<ImportedGeom> closedGeom = new IdentityHashSet<>();
		
		// init floorModel with initial face
		{
			for (IPolygon face : getFaces(md, geom))
				addFaceToModel(md, face, floorModel, beginGroup);
			closedGeom.add(geom);
		}
		
		// 1. find all faces that are crossed by the given face's plane

		Face beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		if (beginFace == null)
			throw new ExtractException(ExtractException.Type.FAILED);
		
		// intersect with faces of geoms near the begin face
		intersectFaces(md, floorModel, beginFace, geomFinder, closedGeom, options, maxFloorSlopeRad, uninitGroup, splitGroup);
		
		// intersectFaces can split or replace the begin face, so it is looked up again by point.
		beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		if (beginFace == null)
			throw new ExtractException(ExtractException.Type.FAILED);
		
		// 2. find all obstructions that come up above the plane

		// subtract obstructions that intersect projected faces
		subtractObstructions(md, floorModel, beginFace, geomFinder, extrudeDir, options, subtractedGroup, Integer.MAX_VALUE);

		// 3. from begin face, traverse other faces in same region. 
		
		beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		if (beginFace == null)
			throw new ExtractException(ExtractException.Type.NOT_ENOUGH_HEAD_ROOM);

		// stack of face uses still to process
		Stack<FaceUse> open = new Stack<>();
		
		double beginSlope = getFaceSlopeRad(beginFace, true);
		
		// see if one of the faces is below the max slope
		if (beginSlope < maxFloorSlopeRad)
			open.push(new FaceUse(beginFace, true));
		else if (Math.PI-beginSlope < maxFloorSlopeRad)
			open.push(new FaceUse(beginFace, false));
		else
			throw new ExtractException(ExtractException.Type.INVALIDSLOPE);
		
		// closedGroup marks faces already queued so each face is pushed at most once.
		beginFace.addGroup(closedGroup);

		while (!open.isEmpty()) {
			
			checkCancelled();
			
			FaceUse currfu = open.pop();

			currfu.face.addGroup(includeGroup);
			// create a temp group for current face in case it was/is split
			int fid = faceID++;
			currfu.face.addGroup(fid);

			// intersect "current group" with any neighbor faces that haven't
			// gotten intersected yet
			
			Set<Face> adjToSplit = getNeighborFaces(currfu.face, splitGroup, Integer.MAX_VALUE);
			for (Face adjFace : adjToSplit) {
				intersectFaces(md, floorModel, adjFace, geomFinder, closedGeom, options, maxFloorSlopeRad, uninitGroup, splitGroup);
				checkCancelled();
			}

			currfu = refindFace(floorModel, currfu, fid);
			if (currfu == null)
				continue;

			// subtract neighbor faces (from current face) that haven't yet been subtracted
			
			Set<Face> adjToSubtract = getNeighborFaces(currfu.face, subtractedGroup, Integer.MAX_VALUE);
			for (Face adjFace : adjToSubtract) {
				subtractObstructions(md, floorModel, adjFace, geomFinder, extrudeDir, options, subtractedGroup, Integer.MAX_VALUE);
				checkCancelled();
			}
			
			currfu = refindFace(floorModel, currfu, fid);
			if (currfu == null)
				continue;

			// traverse adjacent faces (from current face) and process them
			
			// find adjacent faces that are within slope
			for (FaceLoop loop : currfu.face.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					// skip wall edges
					if (eu.edge.partOfGroup(wallGroup))
						continue;
					
					FaceUse adjfu = getAdjacentFace(currfu, eu);
					if (adjfu == null)
						continue;
					
					// The slope test happens after marking, so a too-steep face is never
					// reconsidered from another side.
					if (!adjfu.face.partOfGroup(closedGroup)) {
						// mark as adjacent (so not processed again)
						adjfu.face.addGroup(closedGroup);
						if (getFaceSlopeRad(adjfu.face, adjfu.positive) < maxFloorSlopeRad)
							open.push(adjfu);
					}
				}
			}
			
			// NOTE: leave temp group on face in case another FaceUse references it
		}

		// 4. keep faces below the slope and discard other faces

		List<Face> allFaces = new ArrayList<>(floorModel.getFaces());
		// Iterates over a copy because deleteFace changes the model's face list.
		for (Face face : allFaces) {
			if (!face.partOfGroup(includeGroup))
				floorModel.deleteFace(face, true, true);
		}
		
		return floorModel;
	}

	private static FaceUse getAdjacentFace(FaceUse fu, EdgeUse eu) {
		// find minimum angle from currFace (measured from adjFace, in the
		// counter-clockwise face perpendicular direction)
		// find: min( angle from cn towards cross(+-cn,edir) )
		Vector3d normal = getNormal(fu.face, fu.positive); // currFaceUse
		Vector3d edgeDir = fu.localEu(eu).getTangent(0.5);
		double minAngle = Double.MAX_VALUE;
		FaceUse nextfu = null;
		for (Face adjFace : eu.edge.faces) {
			List<EdgeUse> adjeus = getEdgeUses(adjFace, eu.edge);
			assert !adjeus.isEmpty();
			for (EdgeUse adjeu : adjeus) {
				// skip the same edge use
				if (adjFace == fu.face && adjeu.orient == eu.orient)
					continue;

				// Two uses of an edge running in the same direction belong to oppositely oriented
				// neighbours, so the adjacent face's orientation is flipped relative to the
				// current one.
				boolean adjOrient = eu.orient == adjeu.orient ? !fu.positive : fu.positive;
				Vector3d nextNormal = getNormal(adjFace, adjOrient);
				// The smallest rotation about the edge picks the face met first, which is the one
				// bounding the same side of the space.
				double angle = Util3D.angle(normal, nextNormal, edgeDir);
				if (angle < minAngle) {
					minAngle = angle;
					nextfu = new FaceUse(adjFace, adjOrient);
				}
			}
		}
		return nextfu;
	}

	private static List<EdgeUse> getEdgeUses(Face face, Edge edge) {
		List<EdgeUse> eus = new ArrayList<> (2);
		for (FaceLoop loop : face.edgeLoops)
			for (EdgeUse eu : loop.edges)
				if (eu.edge == edge)
					eus.add(eu);
		return eus;
	}

	private static Vector3d getNormal(Face face, boolean orient) {
		Vector3d normal = face.plane.getNormal();
		if (!orient)
			normal.negate();
		return normal;
	}
	private static double getFaceSlopeRad(Face face, boolean orient) {
		Vector3d normal = getNormal(face, orient);
		return getSlopeRad(normal);
	}
	private static double getSlopeRad(Vector3d normal) {
		// Slope is the angle between the normal and +z: 0 for an up-facing floor, PI/2 for a wall,
		// PI for a down-facing face; hence callers also test PI - slope for reversed normals.
		double slope = Math.PI / 2 - Math.atan2(normal.z, Math.sqrt(normal.x*normal.x+normal.y*normal.y));
		return slope;
	}
	
	/**
	 * Finds faces that may intersect the given face and whose slope is within the given max slope.
	 * Found faces are added to the given model.
	 * @param md
	 * @param floorModel the destination model for found faces
	 * @param face the extracted face
	 * @param geomFinder
	 * @param closedGeoms - set of already processed geoms
	 * @param maxSlopeRad
	 * @param unintID the original unintersected group
	 * @param intersectedGroup the newly intersected id (for input faces)
	 * @throws CancelledException
	 */
	private void intersectFaces(MerlinData md,
			Model floorModel,
			Face face,
			Locator<ImportedGeom> geomFinder,
			Set<ImportedGeom> closedGeoms,
			int options,
			double maxSlopeRad,
			int unintID,
			int intersectedGroup) throws CancelledException {
		
		// Marked done before the early returns, so a face with no nearby geometry is not searched
		// again.
		face.addGroup(intersectedGroup); // mark face as being done
		
		AABox bounds = face.getBounds();
		
		// find imported geoms in bounding box of face
		geomFinder.reset(bounds);
		md.geomLocation.getLocator().find((ITest) geomFinder.test, geomFinder.result, options);
		
		if (geomFinder.getResult().isEmpty())
			return;
		
		Point3d[] fverts = getOuterVerts(face);
		
		// find all faces in geoms that intersect the given face
		//    where keep track of the geoms whose faces are below max slope... 
		
		// sorted by descending size of geom bounding box area
		NavigableMap<Double, List<IPolygon>> sortedFaces = new TreeMap<>(s_areaComp);
		
		for (ImportedGeom geom : geomFinder.getResult()) {
			checkCancelled();
			
			// Each geom contributes its faces at most once across all calls.
			if (closedGeoms.contains(geom))
				continue;
			
			// test bounding box for intersection with plane
			
			AABox facebb = geom.getBounds();
			Point3d[] verts = facebb.getVerts();
			PlaneCat bbcat = categorizePointsForIsect(face.plane, verts);
			// skip if bounding box is entirely above or below the face plane
			if (bbcat.equals(PlaneCat.PLANE_ABOVE) || bbcat.equals(PlaneCat.PLANE_BELOW))
				continue;
			
			// get faces that have slope less than +- max slope
			// that intersect the given face region
			
			Collection<IPolygon> faces = getFaces(md, geom);
			
			boolean addFaces = false; // only create geom if has an "intersecting" face
			List<IPolygon> validFaces = new ArrayList<>(faces.size());
			
			for (IPolygon nface : faces) {
				checkCancelled();
				Plane3d nplane = nface.getPlane(true);
				double slope = getSlopeRad(nplane.getNormal());
				// check if slope of new face is within the max slope
				if ((slope < maxSlopeRad || Math.PI-slope < maxSlopeRad) == false)
					continue;
				
				// see if faces may possibly intersect (broad phase)
				validFaces.add(nface);
				addFaces = addFaces || maybeIntersects(fverts, face.plane, getVerts(nface, false), nplane);
			}
			
			if (addFaces) {
				// Equal areas are kept apart by the TieBreaker comparator so no geom overwrites
				// another in the map.
				Double area = facebb.getWidth() * facebb.getDepth();
				sortedFaces.put(area, validFaces);
				closedGeoms.add(geom);
			}
		}
		
		// process the intersected geom ordered by largest to smallest size
		sortedFaces = sortedFaces.descendingMap();
		
		for (Collection<IPolygon> faces : sortedFaces.values()) {
			for (IPolygon nface : faces) {
				checkCancelled();
				addFaceToModel(md, nface, floorModel, unintID);
			}
		}
	}
	
	private static boolean maybeIntersects(Point3d[] face1, Plane3d plane1, Point3d[] face2, Plane3d plane2) {
		PlaneCat f1cat = categorizePointsForIsect(plane2, face1);		
		if (f1cat.equals(PlaneCat.PLANE_ABOVE) || f1cat.equals(PlaneCat.PLANE_BELOW))
			return false;

		PlaneCat f2cat = categorizePointsForIsect(plane1, face2);
		if (f2cat.equals(PlaneCat.PLANE_ABOVE) || f2cat.equals(PlaneCat.PLANE_BELOW))
			return false;
		
		return true;
	}
	
	// for sorting faces in descending bounding box size order
	private static final Comparator<Double> s_areaComp = new TieBreaker<>((o1, o2)->o1.compareTo(o2));

static theTimer timer = new theTimer();
static double time = 0;
	
	/**
	 * Finds faces of geometries that intersect (in xy projection) the given face, within
	 * the region extruded from the face by <code>extrudeDir</code>.
	 * All intersecting faces are subtracted from the original face.
	 * @param md
	 * @param floorModel
	 * @param face
	 * @param geomFinder
	 * @param extrudeDir
	 * @param subtractedGroup mark given <code>face</code> as done-testing with this group
	 * @param wallGroup
	 * @throws CancelledException
	 */
	private void subtractObstructions(MerlinData md,
								Model floorModel,
								Face face,
								Locator<ImportedGeom> geomFinder,
								Vector3d extrudeDir,
								int options,
								int subtractedGroup,
								int wallGroup) throws CancelledException {
		face.addGroup(subtractedGroup);

		AABox extrudedBounds = face.getBounds();
		extrudedBounds = new AABox (extrudedBounds.getMin(), Util3D.add(extrudedBounds.getMax(), extrudeDir));
		geomFinder.reset(extrudedBounds);
		md.geomLocation.getLocator().find((ITest) geomFinder.test, geomFinder.result, options);
		
		if (geomFinder.getResult().isEmpty())
			return;
		
		// order the overhanging faces by size of their bounding box
		NavigableMap<Double, Pair<ImportedGeom, AABox>> overhangFaces = new TreeMap<>(s_areaComp);
		for (ImportedGeom potGeom : geomFinder.getResult()) {
			checkCancelled();
			AABox bb = potGeom.getBounds();
			double area = bb.getWidth()*bb.getDepth();
			overhangFaces.put(area, new Pair<>(potGeom, bb));
		}
		overhangFaces = overhangFaces.descendingMap();

		
		// create the bottom and top boundaries of our extruded region
		Plane3d bplane = face.plane;
		
		// need a upward-facing plane if the projected image is transformed such
		// that the face doesn't point up
		if (bplane.z < 0)
			bplane = bplane.negate();
		
		Matrix4d xform = Util.translateMat(extrudeDir.x, extrudeDir.y, extrudeDir.z);
		final Plane3d tplane = bplane.transformBy(xform);
		
		// used to project neighboring faces onto (before intersection) so that
		// all intersected faces live in same plane space
		Model newFaceModel = new Model();
		newFaceModel.addFace(face);
		
		// create the xform that projects onto the face's plane along z
		Plane3d floorPlane = face.plane;
		// Assumes the floor plane has a nonzero z component; a vertical face would make this
		// infinite. The matrix replaces z with the plane's height at (x,y): z = -(a*x + b*y + w)/c
		// for plane a,b,c,w, so points are projected straight down onto the floor plane.
		double iz = 1/floorPlane.z;
		final Matrix4d projectionXform = new Matrix4d(1, 0, 0, 0,
										0, 1, 0, 0,
										-floorPlane.x*iz, -floorPlane.y*iz, 0, -floorPlane.w*iz,
										0, 0, 0, 1);

		boolean modified = false;
		AABox facebb = new AABox(); // work var
		
		for (Pair<ImportedGeom, AABox> potGeom : overhangFaces.values()) {
			checkCancelled();
			
			AABox bb = potGeom.v2;
			
			Point3d[] points = bb.getVerts();
			
			// check the top and bottom side of the obstruction's
			// bounding box against the plane to see if it's worth
			// checking the actual faces in the object
			
			PlaneCat bcat = categorizePointsForSubtract(bplane, points);
			if (bcat.equals(PlaneCat.PLANE_BELOW) || bcat.equals(PlaneCat.PLANE_ALIGNED))
				continue;
			
			PlaneCat tcat = categorizePointsForSubtract(tplane, points);
			if (tcat.equals(PlaneCat.PLANE_ABOVE) || tcat.equals(PlaneCat.PLANE_ALIGNED))
				continue;

			Collection<IPolygon> gfaces = getFaces(md, potGeom.v1) ;
			
			// Bounding box strictly between the two planes means every face lies inside the slab,
			// so faces are projected without clipping.
			if (bcat.equals(PlaneCat.PLANE_ABOVE) && tcat.equals(PlaneCat.PLANE_BELOW)) {
				// simple case: all the points are definitely within the extruded region
				// so we don't have to clip any faces
				for (IPolygon gface : gfaces) {
					checkCancelled();
					gface.getBoundingBox(facebb);
					if (!extrudedBounds.intersects(facebb, 1e-6))
						continue;
					Point3d[] verts = getVerts(gface, false);
					modified |= projectAndSubtract(newFaceModel, verts, gface.getPlane(true), face.plane, projectionXform, wallGroup);
					// Once the floor face is fully subtracted, further obstructions cannot change
					// anything.
					if (newFaceModel.getFaces().isEmpty())
						break;
				}
			} else {
				// Clip faces and add to newFaceModel
				
				List<IPolygon> activeFaces = new ArrayList<>(2); // faces in this iteration
				List<IPolygon> clipFaces = new ArrayList<>(2); // faces to be recycled in next iteration
				
				// process all the faces for this element
				for (IPolygon gface : gfaces) {
					checkCancelled();

					facebb.reset();
					gface.getBoundingBox(facebb);
					if (!extrudedBounds.intersects(facebb, 1e-6))
						continue;
					
					Point3d[] verts = getVerts(gface, false);
					
					// skip the face if it is entirely below (or aligned with) the first
					// plane or entirely above (or aligned with) the second plane
					PlaneCat fbcat = categorizePointsForSubtract(bplane, verts);
					if (fbcat.equals(PlaneCat.PLANE_BELOW) || fbcat.equals(PlaneCat.PLANE_ALIGNED))
						continue;
					PlaneCat ftcat = categorizePointsForSubtract(tplane, verts);
					if (ftcat.equals(PlaneCat.PLANE_ABOVE) || ftcat.equals(PlaneCat.PLANE_ALIGNED))
						continue;
					
					activeFaces.clear();
					activeFaces.add(gface);
					
					// Faces crossing the bottom plane keep only the part above it, and faces
					// crossing the top plane keep only the part below it; the lists are swapped so
					// the second clip works on the first clip's output.
					if (fbcat.equals(PlaneCat.PLANE_INTERSECTING)) {
						clipFaces.clear();
						for (IPolygon poly : activeFaces)
							clipFace(poly, bplane, true, clipFaces);
						// swap lists for next iteration
						List<IPolygon> temp = activeFaces;
						activeFaces = clipFaces;
						clipFaces = temp;
					}
					
					if (ftcat.equals(PlaneCat.PLANE_INTERSECTING)) {
						clipFaces.clear();
						for (IPolygon poly : activeFaces)
							clipFace(poly, tplane, false, clipFaces);
						// swap lists for next iteration
						List<IPolygon> temp = activeFaces;
						activeFaces = clipFaces;
						clipFaces = temp;
					}
					
					Plane3d gfacePlane = gface.getPlane(true);
					for (IPolygon poly : activeFaces) {
						modified |= projectAndSubtract(newFaceModel, getVerts(poly, false), gfacePlane, face.plane, projectionXform, wallGroup);
					}
					if (newFaceModel.getFaces().isEmpty())
						break;
				}
			}
			
			if (newFaceModel.getFaces().isEmpty())
				break;
		}

		// The floor model is only touched when some subtraction removed area or added wall edges,
		// so an unobstructed face keeps its identity and groups.
		if (modified) {
			floorModel.deleteFace(face, true, true);
			for (Face newFace : newFaceModel.getFaces())
				floorModel.addFace(newFace);
		}
		
		checkCancelled();
	}

	private static Point3d[] getOuterVerts(Face face) {
		FaceLoop outerLoop = face.outerLoop();
		// A face without an outer loop yields no vertices; callers then get no plane crossing test
		// from it.
		if (outerLoop == null)
			return new Point3d[0];
		List<Point3d> verts = new ArrayList<> (outerLoop.edges.size());
		for (EdgeUse eu : outerLoop.edges)
			verts.add(eu.v1().loc);
		return verts.toArray(new Point3d[verts.size()]);
	}
	private static Point3d[] getVerts(IPolygon face, boolean copy) {
		return PolyUtil.getAllVerts(face, copy);
	}
	
	/**
	 * Sutherland-Hodgman style clip against one plane, valid only for convex single-loop polygons;
	 * others are triangulated first and each triangle is clipped.
	 */
	private static void clipFace(IPolygon poly, Plane3d plane, boolean keepAbove, Collection<IPolygon> resultPolys) {
		if (!isConvex(poly)) {
			// clip non-convex faces as triangles
			List<Triangle> tris = GeomUtil.convertToTriangles(0, poly);
			for (Triangle tri : tris)
				clipFace(tri, plane, keepAbove, resultPolys);
			return;
		}
		
		assert poly.getNumLoops() == 1; // convex polys can't have holes
		final int numPoints = poly.getNumPoints(0);
		
		List<Point3d> tempList = new ArrayList<> (numPoints);
		for (int m=0; m < numPoints; ++m) {
			Point3d p1 = poly.getPoint(0, m);
			Point3d p2 = poly.getPoint(0, (m+1)%numPoints);
			// Points within 1e-6 of the plane count as above, so a vertex on the plane is kept
			// when keepAbove is true and dropped otherwise.
			boolean p1Pos = theUtil.ge0(plane.dot(p1), 1e-6);
			boolean p2Pos = theUtil.ge0(plane.dot(p2), 1e-6);
			
			if (p1Pos == keepAbove) {
				tempList.add(p1);
			}
			
			if (p1Pos != p2Pos) {
				// edge crosses the plane: keep the crossing point
				Point3d intersection = Inter3D.lineSegPlaneIntersection(p1, p2, plane, 0);
				if (intersection != null)
					tempList.add(intersection);
			}
		}
		// Fewer than three points means the polygon lay on the discarded side or collapsed to an
		// edge, so nothing is emitted.
		if (tempList.size() > 2)
			resultPolys.add(PolyUtil.newPoly(tempList.toArray(new Point3d[tempList.size()])));
	}
	
	/**
	 * A triangle is always convex, so the general convexity test is only needed for four or more
	 * vertices.
	 */
	private static boolean isConvex(IPolygon poly) {
		if (poly.getNumLoops() > 1)
			return false;
		Point3d[] verts = PolyUtil.getAllVerts(poly, false);
		return verts.length == 3 || Util3D.isConvex(1e-6, verts);
	}
	
	/**
	 * Results are tested with equals() on enum constants, so identity and equals agree here.
	 */
	private static enum PlaneCat { PLANE_ABOVE, PLANE_BELOW, PLANE_INTERSECTING, PLANE_ALIGNED }
	
	/**
	 * Points on the plane count toward BELOW here, so a box or face resting on the floor plane is
	 * skipped as not obstructing; all-on-plane returns ALIGNED only because ABOVE is tested first
	 * and ALIGNED before BELOW.
	 */
	private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... points) {
		int aboveCount = 0;
		int belowCount = 0;
		int onCount = 0;
		
		for (Point3d p : points) {
			final double dot = plane.dot(p);
			if (theUtil.eq0(dot, 1e-6))
				++onCount;
			else if (dot > 0)
				++aboveCount;
			else
				++belowCount;
		}
		if (aboveCount == points.length)
			return PlaneCat.PLANE_ABOVE;
		if (onCount == points.length)
			return PlaneCat.PLANE_ALIGNED;
		// Example: 4 points with 2 on the plane and 2 below give BELOW; 4 on the plane gave
		// ALIGNED one check earlier.
		if (belowCount+onCount == points.length)
			return PlaneCat.PLANE_BELOW;

		return PlaneCat.PLANE_INTERSECTING;
	}
	/**
	 * Unlike the subtract variant, a mix of on-plane and below points gives INTERSECTING, so
	 * geometry touching the plane is still a candidate for intersection.
	 */
	private static PlaneCat categorizePointsForIsect(Plane3d plane, Point3d... points) {
		int aboveCount = 0;
		int belowCount = 0;
		int onCount = 0;
		
		for (Point3d p : points) {
			final double dot = plane.dot(p);
			if (theUtil.eq0(dot, 1e-6))
				++onCount;
			else if (dot > 0)
				++aboveCount;
			else
				++belowCount;
		}
		if (aboveCount == points.length)
			return PlaneCat.PLANE_ABOVE;
		if (belowCount == points.length)
			return PlaneCat.PLANE_BELOW;
		if (onCount == points.length)
			return PlaneCat.PLANE_ALIGNED;

		return PlaneCat.PLANE_INTERSECTING;
	}

	private static boolean contains(int[] arr, int val) {
		for (int m=0; m < arr.length; ++m)
			if (arr[m] == val)
				return true;
		return false;
	}

	/**
	 * Returns true when the projected outline removed measurable area from the floor faces or cut
	 * them with wall edges.
	 */
	private static boolean projectAndSubtract(Model floorModel,
			Point3d[] projectionFace,
			Plane3d projectionFacePlane,
			Plane3d projectionPlane,
			Matrix4d projectToPlaneXform,
			int wallGroup) {
		
		// project the intersected face(s) onto the plane and build model from its
		List<IParametric3D> curves = new ArrayList<> ();
		for (int m=0; m < projectionFace.length; ++m) {
			Point3d p1 = projectionFace[m];
			Point3d p2 = projectionFace[(m+1)%projectionFace.length];
			LineSeg3D ls = new LineSeg3D(
					Util3D.xform(projectToPlaneXform, p1),
					Util3D.xform(projectToPlaneXform, p2));
			curves.add(ls);
		}
		
		// if face is vertical (no z component in its normal), we use edges instead
		if (!theUtil.eq0(projectionFacePlane.z, 1e-6)) {
			
			// Temporary group id kept clear of the wall group at Integer.MAX_VALUE and the edge
			// group at MAX_VALUE - 2.
			int id = Integer.MAX_VALUE - 1;

			// caps are placed on the un-xformed plane
			boolean hasArea = addFaceToModel(floorModel, id, projectionPlane, curves);
			
			if (hasArea) {
				// subtract wall cap by getting its cap faces and deleting them
				double areaSubtracted = 0;
				Model.Group wallGroupa = floorModel.getGroup(id, true, false, false);
				for (Face subFace : wallGroupa.faces) {
					// A cap face that also belongs to another group overlapped an existing floor
					// face; only that area counts as subtracted, but every cap face is deleted.
					if (subFace.groups.length > 1) // see if face intersected other faces
						areaSubtracted += subFace.getArea();
					floorModel.deleteFace(subFace, true, true); // delete whether overlap or not
				}
				// Overlaps under 1e-6 in area are treated as no change.
				return theUtil.gt0(areaSubtracted, 1e-6);
			}
		}
		
		// add the polygon outline to the face model, but don't created composite faces
		
		Integer id = Integer.MAX_VALUE - 2;
		addEdgesToModel(floorModel, id, curves);
		
		boolean modified = false;
		int[] bound = new int[]{wallGroup};
		// Edges touching a face are retagged as wall edges, so later traversal stops at them;
		// edges that touch no face cut nothing and are removed.
		for (Edge e : floorModel.getGroup(id, false, true, false).edges) {
			if (!e.faces.isEmpty()) {
				e.groups = bound;
				modified = true;
			} else {
				floorModel.deleteEdge(e, true);
			}
		}
		
		return modified;
	}


	/**
	 * Convenience wrapper for {@link merlin.geom.GeomUtil#addFaceToModel(IFace, Model, int, double, double)}.
	 * @param md
	 * @param face
	 * @param model
	 * @param groupid
	 */
	private static boolean addFaceToModel(MerlinData md, IFace face, Model model, int groupid) {
		return merlin.geom.GeomUtil.addFaceToModel(face, model, groupid,
				md.simParams.edgeError, md.simParams.faceError);
	}

	private static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> curves) {
		return merlin.geom.GeomUtil.addFaceToModel(model, groupid, plane, curves);
	}
	
	/**
	 * Convenience wrapper for {@link Model#addEdges(int, Collection)}.
	 * @param model
	 * @param groupid
	 * @param curves
	 */
	private static void addEdgesToModel(Model model, int groupid, Collection<? extends IParametric3D> curves) {
		model.addEdges(groupid, curves);
	}

	private static List<LineSeg3D> adjustCurves(Collection<? extends IParametric3D> curves, Model model) {
		AABox searchBox = new AABox();
		double searchDist = 0.01;
		Map<Point3d, Point3d> pmap = new HashMap<>();
		
		List<LineSeg3D> adjustedCurves = new ArrayList<> (curves.size());
		for (IParametric3D curve : curves) {
			Point3d p1 = getModelPoint(model, curve.get(0), pmap, searchBox, searchDist);
			Point3d p2 = getModelPoint(model, curve.get(1), pmap, searchBox, searchDist);
			adjustedCurves.add(new LineSeg3D(p1, p2));
		}
		return adjustedCurves;
	}

	private static Point3d getModelPoint(Model model, Point3d p, Map<Point3d, Point3d> pmap, AABox searchBox, double searchDist) {

		// Input points are cached so the same coordinates always snap to the same model vertex;
		// the first vertex found within 0.01 on each axis is used, not the nearest.
		Point3d existing = pmap.get(p);
		if (existing == null) {
			searchBox.set(p.x-searchDist, p.y-searchDist, p.z-searchDist,
					p.x+searchDist, p.y+searchDist, p.z+searchDist);
			List<Vertex> closeVerts = model.findVerts(searchBox);
			if (closeVerts.isEmpty())
				existing = p;
			else
				existing = closeVerts.get(0).loc;
			pmap.put(p, existing);
		}
		return existing;
	}
}
