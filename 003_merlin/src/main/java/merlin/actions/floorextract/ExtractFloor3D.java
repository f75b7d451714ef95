/*
 * Extracts a walkable floor region from imported geometry around a picked point and turns it into
 * an egress room. Starting from the picked polygon, findFloor grows a non-manifold Model face by
 * face. For each face it intersects nearby geometry into the model, cuts out anything within head
 * height above it by projecting that geometry down, and then crosses only non-wall edges into
 * neighbouring faces shallow enough to stand on. Group ids on faces and edges record which steps
 * each face has had, so the model, edited in place, is the state shared through the search.
 * extractFloor then tags boundary edges, closes gaps, and adds and subtracts the room within one
 * undo step under the write lock.
 */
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
import java.util.function.BiConsumer;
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
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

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
import melvotra.geometry.objs.IPolygon;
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

public class ExtractFloor3D extends AMerlinOp {

	/**
	 * Shared progress, reset by run and polled by checkCancelled, so stopping it from the monitor
	 * aborts the search at the next check.
	 */
	private final TaskProgress d_progress = new TaskProgress();

	private ImportedGeom d_pickGeom = null;
	private Point3d d_pickLoc = null;
	/**
	 * Steepest accepted floor slope in radians, measured from horizontal as getSlopeRad computes
	 * it; the constructor replaces this default.
	 */
	private double d_maxSlopeRad = 1.4835298641951802;
	/**
	 * Left false here, so findFloor lowers the slope limit by 1e-6 before comparing.
	 */
	private boolean d_slopeInclusive = false;
	/**
	 * Passed unchanged as the options argument of every geometry locator query.
	 */
	private int d_searchOptions = 3;
	/**
	 * Height of the clear space required above a floor face; geometry within it is subtracted from
	 * the floor.
	 */
	private double d_headHeight = 1.8;

	/**
	 * Gap size handed to CloseGapsAction.closeGaps.
	 */
	private double d_closeGapSize = 0.0;

	/**
	 * Carries one of three user-facing reasons; run shows its localized message in an error
	 * dialog.
	 */
	private static class ExtractException extends Exception {
		public enum Type {
			INVALIDSLOPE(Intl.intl("The slope of the chosen face exceeds the maximum allowable slope.")),
			NOT_ENOUGH_HEAD_ROOM(Intl.intl("There is insufficient head room at the chosen location.")),
			FAILED(Intl.intl("A room cannot be extracted from the chosen location."));

			public final String msg;

			Type(String msg) {
				this.msg = msg;
			}
		}

		public final Type type;

		public ExtractException(Type type) {
			super(type.msg);
			this.type = type;
		}
	}

	public ExtractFloor3D(ImportedGeom pickGeom, Point3d pickLoc, double maxSlopeRad, double maxHeadHeight, double closeGapSize) {
		d_pickGeom = pickGeom;
		d_pickLoc = pickLoc;
		d_maxSlopeRad = maxSlopeRad;
		d_headHeight = maxHeadHeight;

		d_closeGapSize = closeGapSize;
	}

	protected TaskProgress getProgress() { return d_progress; }

	/**
	 * Cancellation shows up as the progress no longer running; loops call this so a cancelled
	 * search unwinds through CancelledException.
	 */
	protected void checkCancelled() throws CancelledException {
		if(!d_progress.isRunning()) throw CancelledException.INSTANCE;
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		// Nothing to do without both a picked geometry and a location.
		if(d_pickGeom == null || d_pickLoc == null) return;

		theTimer timer = new theTimer();

		d_progress.reset();

		guiProgressMonitor pm = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Extracting Room"), true, d_progress);
		pm.begin();

		// A cancellation is swallowed silently, extraction errors are reported in a dialog, and
		// the monitor is ended in finally either way.
		try {
			extractFloor(app, md, d_pickGeom, d_pickLoc);
		}
		catch(ExtractException e) {
			pm.end();
			JOptionPane.showMessageDialog(app.getActiveFrame(), e.getLocalizedMessage(), Intl.intl("Error Extracting Room"), JOptionPane.ERROR_MESSAGE);
		}
		catch(CancelledException f) {

		}
		finally {
			pm.end();
		}

		System.out.println("Elapsed: " + timer.curr());
		System.out.println("Test time: " + time);
	}

	/**
	 * Maps each source geometry to the model group id its faces were added under, so getGroup
	 * returns null for geometry that was not included.
	 */
	private static class FaceExtraction {
		private final Map<ImportedGeom, Integer> geomGroupidMap;
		private final Model model;

		public FaceExtraction(Map<ImportedGeom, Integer> geomGroupidMap, Model model) {
			this.geomGroupidMap = geomGroupidMap;
			this.model = model;
		}

		public Model.Group getGroup(ImportedGeom geom) {
			Integer id = this.geomGroupidMap.get(geom);
			if(id == null) return null;
			return this.model.getGroup(id);
		}
	}

	public void extractFloor(MerlinApp app, MerlinData md, ImportedGeom pickGeom, Point3d loc)
		throws ExtractException, CancelledException
	{
		Model result = null;

		// The search only reads MerlinData, so it runs under the read lock; the write lock is
		// taken only once a result exists.
		md.beginRead();
		try {
			result = findFloor(md, d_maxSlopeRad, d_slopeInclusive, d_headHeight, d_searchOptions, pickGeom, loc);
		}
		finally {
			md.endRead();
		}

		md.beginWrite();
		try {
			Undo.begin(Intl.intl("Extract Room"));

			// Group 1 marks boundary edges so that closeGaps' flood fill stops at them; faces,
			// other edges and vertices get group 0. One array instance is shared by every element
			// given it.
			int[] boundGroup = new int[] { 1 };
			int[] nonBoundGroup = new int[] { 0 };
			for(Face face : result.getFaces())
				face.groups = nonBoundGroup;
			for(Edge edge : result.getEdges())
				edge.groups = isBoundaryEdge(edge) ? boundGroup : nonBoundGroup;
			for(Vertex vert : result.getVerts())
				vert.groups = nonBoundGroup;

			Model resultModel = closeGaps(result, loc);

			// The room takes the generator's current name, then the generator advances so the next
			// room gets a different one.
			EgressRoom room = new EgressRoom(md.roomNameGen.getCurrentName(), resultModel);
			room.setColor(theUtil.newRandomColor());

			md.roomNameGen.nextName();

			List<EgressRoom> toClean = new ArrayList<>();

			toClean.add(room);

			List<EgressRoom> toSelect = new ArrayList<>();
			// SubtractAction may split the new room; children reported for this room are collected
			// so they can be selected in its place.
			BiConsumer<EgressRoom, EgressRoom> selectFunc = (originalRoom, child) -> {
				if(originalRoom.equals(room))
					toSelect.add(child);
			};

			NewCompUtil.addEgressComp(md, false, new IEgressComp[] { room });
			// Rooms passed to the first callback go into toClean for the cleanup below.
			SubtractAction.subtract(app, md, 0, toClean::add, selectFunc, new EgressRoom[] { room });

			// If the room is still in this domain after subtraction it is selected; otherwise the
			// pieces reported for it are.
			if(room.getDomain() == md)
				md.selection.set(room);
			else
				md.selection.set(toSelect);

			EgressRoom.cleanup(md, toClean);

			Undo.end(md);
		}
		finally {
			md.endWrite();
		}
	}

	/**
	 * Returns the original model when CloseGapsAction returns the same instance or no face of the
	 * closed model contains the pick point. Otherwise it keeps only the faces of the closed model
	 * reachable from the picked face without crossing an edge in group 1, the boundary group set
	 * by extractFloor.
	 */
	private Model closeGaps(Model model, Point3d pickPoint) {
		Model closedModel = CloseGapsAction.closeGaps(model, d_closeGapSize);
		if(closedModel == model) return model;

		Face seedFace = closedModel.findFace(pickPoint);
		if(seedFace == null) return model;

		// flood fill from the picked face, not crossing boundary edges
		Set<Face> closed = new LinkedIdentityHashSet<>();
		Deque<Face> open = new ArrayDeque<>();
		open.push(seedFace);
		closed.add(seedFace);

		while(!open.isEmpty()) {
			final Face face = open.pop();
			for(FaceLoop loop : face.edgeLoops) {
				for(EdgeUse eu : loop.edges) {
					if(eu.edge.partOfGroup(1)) continue;
					for(Face adjFace : eu.edge.faces)
						if(closed.add(adjFace))
							open.push(adjFace);
				}
			}
		}

		// The reached faces go into a fresh model with no group ids.
		Model result = new Model();
		for(Face face : closed)
			result.addFace(face, new int[0]);
		return result;
	}

	/**
	 * Wall edges (group Integer.MAX_VALUE) count as boundary whenever they touch any face, other
	 * edges only when exactly one face uses them. Example: a non-wall edge shared by two floor
	 * faces is interior, but the same edge tagged as a wall is boundary.
	 */
	private static boolean isBoundaryEdge(Edge edge) {
		return edge.partOfGroup(Integer.MAX_VALUE) && !edge.faces.isEmpty()
			|| !edge.partOfGroup(Integer.MAX_VALUE) && edge.faces.size() == 1;
	}

	/**
	 * Collects every edge isBoundaryEdge accepts, in the model's edge order.
	 */
	private static Collection<Edge> getBoundaryEdges(Model model) {
		List<Edge> edges = new ArrayList<>();
		for(Edge edge : model.getEdges())
			if(isBoundaryEdge(edge))
				edges.add(edge);
		return edges;
	}

	/**
	 * Reusable box query. reset swaps in a new test box with 1e-6 tolerance and clears previous
	 * hits, so getResult holds only the hits of the latest find, restricted by the class and
	 * filter given here.
	 */
	private static class Locator<T extends IDisplayableGeomSrc> {
		public AABoxTest test = new AABoxTest(new AABox(), 1e-06);
		public final CollResult<IDisplayableGeomSrc, T> result;

		public Locator(Class<T> clazz, Predicate<T> filter) {
			this.result = new CollResult<>(clazz, filter);
		}

		private void reset(AABox testBox) {
			this.test = new AABoxTest(testBox, 1e-06);
			this.result.coll.clear();
		}

		public Collection<T> getResult() {
			return this.result.coll;
		}
	}

	/**
	 * Flattens the geometry and takes every face, keeping polygons as they are and triangulating
	 * other faces with the faceError tolerance, so callers always get polygons. GeomFace indexes
	 * rely on this order.
	 */
	private static Collection<IPolygon> getFaces(MerlinData md, ImportedGeom geom) {
		List<IFace> faces = GeomUtil.explode(geom.getGeom().flatten().getLocalGeom(), new Class[] { IFace.class });
		List<IPolygon> polys = new ArrayList<>(faces.size());
		for(IFace face : faces) {
			if(face instanceof IPolygon)
				polys.add((IPolygon)face);
			else
				polys.addAll(GeomUtil.convertToTriangles(md.simParams.faceError, face));
		}
		return polys;
	}

	/**
	 * Gives each geometry a group id equal to its position in the map's iteration (0, 1, 2 and so
	 * on) and adds all its faces to one model under that id, advancing progress per face. The
	 * returned FaceExtraction resolves a geometry back to its group.
	 */
	private FaceExtraction extractFaces(MerlinApp app, MerlinData md, Map<ImportedGeom, Collection<IFace>> geomFaceMap) throws CancelledException {
		long tbegin = System.nanoTime();

		final List<Collection<IFace>> geomGroups = new ArrayList<>();
		final Map<ImportedGeom, Integer> geomIdMap = new LinkedIdentityHashMap<>();

		int faceCount = 0;
		for(Map.Entry<ImportedGeom, Collection<IFace>> entry : geomFaceMap.entrySet()) {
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

		int faceix = 1;
		for(int i = 0; i < geomGroups.size(); i++) {
			for(IFace face : geomGroups.get(i)) {
				checkCancelled();

				getProgress().setProgress(faceix++);

				addFaceToModel(md, face, model, i);
			}
		}

		checkCancelled();

		getProgress().setIndeterminate(true);

		long tend = System.nanoTime();

		System.out.printf("Face extraction took %g seconds.%n", (tend - tbegin) * 1E-9);

		System.out.println("added " + faceCount + " faces");
		System.out.println("resulted in " + model.getFaces().size() + " faces");

		return new FaceExtraction(geomIdMap, model);
	}

	/**
	 * A face together with the side being walked: positive means the plane's normal, negative its
	 * opposite.
	 */
	private static class FaceUse {
		public final Face face;
		public final boolean positive;

		public FaceUse(Face face, boolean positive) {
			this.face = face;
			this.positive = positive;
		}

		/**
		 * Walking the negative side runs the loops the other way round, so the edge use is
		 * reversed; on the positive side it is returned as is.
		 */
		public EdgeUse localEu(EdgeUse globalEu) {
			if(!this.positive)
				return new EdgeUse(globalEu.edge, !globalEu.orient);
			else
				return globalEu;
		}
	}

	/**
	 * Among faces of pickGroup whose bounds contain the point, keeps those whose plane projection
	 * of the point compares equal to it under Model.compare and is not classified outside the
	 * face. Returns the one with the smallest squared distance, or null.
	 */
	private static Face findPickFace(Model model, int pickGroup, Point3d pickLoc) {
		List<Face> foundFaces = model.findFaces(new AABox(pickLoc));
		Face nearestFace = null;
		double nearestFaceDistSq = Double.MAX_VALUE;
		for(Face foundFace : foundFaces) {
			if(foundFace.partOfGroup(pickGroup)) {
				Point3d pointInFace = foundFace.plane.projectOntoPlane(pickLoc);
				if(!Model.compare(pickLoc, pointInFace))
					continue;

				double distsq = pickLoc.distanceSquared(pointInFace);
				if(distsq >= nearestFaceDistSq) continue;

				Model.FaceClassify fc = model.testPointOnFace(foundFace, pointInFace);
				if(fc.outside)
					continue;

				nearestFaceDistSq = distsq;
				nearestFace = foundFace;
			}
		}
		return nearestFace;
	}

	/**
	 * Identifies a polygon by its source geometry instance and its index in getFaces order; the
	 * polygon itself takes no part in equality or hashing.
	 */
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
			return System.identityHashCode(this.geom) + this.faceix;
		}

		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof GeomFace)) return false;
			GeomFace gf = (GeomFace)obj;
			return this.geom == gf.geom && this.faceix == gf.faceix;
		}
	}

	/**
	 * Returns the first polygon in getFaces order whose plane passes within 1e-6 of the pick point
	 * (squared distance below 1e-12) and that classifies the projected point as inside with 1e-6
	 * tolerance; if several qualify, it is not necessarily the nearest.
	 */
	private static GeomFace findPickFace(MerlinData md, ImportedGeom geom, Point3d pickLoc) {
		Collection<IPolygon> faces = getFaces(md, geom);
		Iterator<IPolygon> fit = faces.iterator();
		int ix = 0;
		while(fit.hasNext()) {
			IPolygon face = fit.next();
			Plane3d plane = face.getPlane(true);
			Point3d projp = plane.projectOntoPlane(pickLoc);
			if(projp.distanceSquared(pickLoc) < 1e-12 && face.classify(projp, 1e-06).positive) {
				return new GeomFace(geom, face, ix);
			}
			++ix;
		}
		return null;
	}

	/**
	 * Faces reached across any non-wall edge that are not yet in group id; the face itself is
	 * included when it lacks the group. findFloor uses this to find neighbours still needing
	 * intersection or subtraction.
	 */
	private static Set<Face> getNeighborFaces(Face face, int id, int wallGroup) {
		Set<Face> adj = new LinkedIdentityHashSet<>();
		for(FaceLoop loop : face.edgeLoops) {
			for(EdgeUse eu : loop.edges) {
				if(eu.edge.partOfGroup(wallGroup)) continue;
				for(Face edgeFace : eu.edge.faces) {
					if(!edgeFace.partOfGroup(id))
						adj.add(edgeFace);
				}
			}
		}
		return adj;
	}

	/**
	 * Intersection and subtraction can remove or replace the current face. If it is gone or no
	 * longer tagged fid, the first face still carrying fid is used with the same side; if none
	 * does, null makes the caller skip this face.
	 */
	private static FaceUse refindFace(Model floorModel, FaceUse currfu, int fid) {
		if(!floorModel.getFaces().contains(currfu.face)
			|| !currfu.face.partOfGroup(fid))
		{
			Model.Group adjustedFaces = floorModel.getGroup(fid, true, false, false);
			if(adjustedFaces.faces.isEmpty()) {
				System.err.println("[239fd] Lost face during floor extraction.");
				return null;
			}

			currfu = new FaceUse(adjustedFaces.faces.iterator().next(), currfu.positive);
		}
		return currfu;
	}

	/**
	 * Builds the floor model for a pick. Throws FAILED when no pick face is found, INVALIDSLOPE
	 * when neither side of it is shallow enough, and NOT_ENOUGH_HEAD_ROOM when subtraction removes
	 * the picked face.
	 */
	private Model findFloor(MerlinData md, double maxFloorSlopeRad, boolean slopeInclusive, double headHeight, int options, ImportedGeom geom, Point3d pickLoc)
		throws ExtractException, CancelledException
	{
		// Lowering the limit by 1e-6 makes the strict comparisons below also reject slopes within
		// that margin under the limit.
		if(!slopeInclusive) maxFloorSlopeRad -= 1e-06;

		GeomFace pickFace = findPickFace(md, geom, pickLoc);

		if(pickFace == null) throw new ExtractException(ExtractException.Type.FAILED);

		// Either side of the polygon may serve as floor. Example: normal (0,0,-1) gives slope pi,
		// and pi - pi = 0 is below any positive limit, so a downward-facing polygon is accepted.
		final double slope = getSlopeRad(pickFace.face.getNormal(true));
		if(slope >= maxFloorSlopeRad && Math.PI - slope >= maxFloorSlopeRad)
			throw new ExtractException(ExtractException.Type.INVALIDSLOPE);

		// Obstructions are searched in a box raised by head height along +z.
		Vector3d extrudeDir = new Vector3d(0, 0, headHeight);

		final Locator<ImportedGeom> geomFinder = new Locator<>(ImportedGeom.class, o -> !o.isIgnoredInModelGeneration());

		// Tag ids 0 to 5 are fixed; faceID starts at 6 and each processed face takes the next
		// value, so its pieces can be found again by refindFace. The wall id and the temporary ids
		// in projectAndSubtract sit at the top of the int range, far from these.
		int id = 0;
		final int uninitGroup = id++;
		final int splitGroup = id++;
		final int subtractedGroup = id++;
		final int closedGroup = id++;
		final int includeGroup = id++;
		final int beginGroup = id++;
		int faceID = id++;

		final int wallGroup = Integer.MAX_VALUE;

		Model floorModel = new Model();

		// Geometry whose faces are already in the model; intersectFaces skips it so nothing is
		// added twice.
		Set<ImportedGeom> closedGeom = new IdentityHashSet<>();
		for(IPolygon face : getFaces(md, geom))
			addFaceToModel(md, face, floorModel, beginGroup);
		closedGeom.add(geom);

		Face beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		if(beginFace == null)
			throw new ExtractException(ExtractException.Type.FAILED);

		// Each step that edits the model can replace beginFace, so it is looked up again by pick
		// location after intersection and again after subtraction.
		intersectFaces(md, floorModel, beginFace, geomFinder, closedGeom, options, maxFloorSlopeRad, uninitGroup, splitGroup);

		beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		if(beginFace == null)
			throw new ExtractException(ExtractException.Type.FAILED);

		subtractObstructions(md, floorModel, beginFace, geomFinder, extrudeDir, options, subtractedGroup, wallGroup);

		beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		// Losing the picked face here means obstructions covered the whole area under the pick.
		if(beginFace == null)
			throw new ExtractException(ExtractException.Type.NOT_ENOUGH_HEAD_ROOM);

		Stack<FaceUse> open = new Stack<>();

		// Chooses the side to walk from: the positive side if it is shallow, otherwise the
		// negative side if that one is.
		double beginSlope = getFaceSlopeRad(beginFace, true);
		if(beginSlope < maxFloorSlopeRad)
			open.push(new FaceUse(beginFace, true));
		else if(Math.PI - beginSlope < maxFloorSlopeRad)
			open.push(new FaceUse(beginFace, false));
		else
			throw new ExtractException(ExtractException.Type.INVALIDSLOPE);

		// closedGroup marks a face as already queued or rejected, so the walk never revisits it.
		beginFace.addGroup(closedGroup);

		// Depth-first walk. Each popped face is kept (includeGroup), its unprocessed neighbours
		// are intersected with nearby geometry and then cut by obstructions, and only then are its
		// edges followed, so adjacency is read from the updated model.
		while(!open.isEmpty()) {
			checkCancelled();

			FaceUse currfu = open.pop();
			currfu.face.addGroup(includeGroup);

			int fid = faceID++;
			currfu.face.addGroup(fid);

			// Splitting or subtracting neighbours may replace the current face itself, so it is
			// refound by its fid after each pass.
			Set<Face> adjToSplit = getNeighborFaces(currfu.face, splitGroup, wallGroup);
			for(Face adjFace : adjToSplit) {
				intersectFaces(md, floorModel, adjFace, geomFinder, closedGeom, options, maxFloorSlopeRad, uninitGroup, splitGroup);
				checkCancelled();
			}

			currfu = refindFace(floorModel, currfu, fid);
			if(currfu == null) continue;

			Set<Face> adjToSubtract = getNeighborFaces(currfu.face, subtractedGroup, wallGroup);
			for(Face adjFace : adjToSubtract) {
				subtractObstructions(md, floorModel, adjFace, geomFinder, extrudeDir, options, subtractedGroup, wallGroup);
				checkCancelled();
			}

			currfu = refindFace(floorModel, currfu, fid);
			if(currfu == null) continue;

			for(FaceLoop loop : currfu.face.edgeLoops) {
				for(EdgeUse eu : loop.edges) {
					// Wall edges made from vertical obstructions stop the walk.
					if(eu.edge.partOfGroup(wallGroup)) continue;

					FaceUse adjfu = getAdjacentFace(currfu, eu);
					if(adjfu != null) {
						// A neighbour is closed even when too steep, so a steep face is tested
						// once and then ignored.
						if(!adjfu.face.partOfGroup(closedGroup)) {
							adjfu.face.addGroup(closedGroup);

							if(getFaceSlopeRad(adjfu.face, adjfu.positive) < maxFloorSlopeRad)
								open.push(adjfu);
						}
					}
				}
			}
		}

		// Copied first because deleting faces changes the model's collection; only faces actually
		// walked survive.
		final List<Face> allFaces = new ArrayList<>(floorModel.getFaces());
		for(Face face : allFaces) {
			if(!face.partOfGroup(includeGroup))
				floorModel.deleteFace(face, true, true);
		}

		return floorModel;
	}

	/**
	 * An edge in a non-manifold model may be shared by many faces. Among all other uses of the
	 * edge, this picks the face whose side-adjusted normal makes the smallest Util3D.angle with
	 * the current normal about the edge tangent at its midpoint. The current use itself (same
	 * face, same orientation) is skipped.
	 */
	private static FaceUse getAdjacentFace(FaceUse fu, EdgeUse eu) {
		final Vector3d normal = getNormal(fu.face, fu.positive);
		final Vector3d edgeDir = fu.localEu(eu).getTangent(0.5);

		double minAngle = Double.MAX_VALUE;
		FaceUse nextfu = null;

		for(Face adjFace : eu.edge.faces) {
			List<EdgeUse> adjeus = getEdgeUses(adjFace, eu.edge);
			assert !adjeus.isEmpty();

			for(EdgeUse adjeu : adjeus) {
				if(adjFace == fu.face && adjeu.orient == eu.orient) continue;

				// Consistently oriented neighbours run a shared edge in opposite directions, so a
				// neighbour use running the same way continues from its other side. Example:
				// current side positive and same orientation gives the neighbour's negative side.
				final boolean adjOrient = eu.orient == adjeu.orient ? !fu.positive : fu.positive;
				final Vector3d nextNormal = getNormal(adjFace, adjOrient);
				final double angle = Util3D.angle(normal, nextNormal, edgeDir);
				if(angle < minAngle) {
					minAngle = angle;
					nextfu = new FaceUse(adjFace, adjOrient);
				}
			}
		}

		return nextfu;
	}

	/**
	 * An edge can occur more than once in one face's loops, so every use is returned.
	 */
	private static List<EdgeUse> getEdgeUses(Face face, Edge edge) {
		List<EdgeUse> eus = new ArrayList<>(2);
		for(FaceLoop loop : face.edgeLoops) {
			for(EdgeUse eu : loop.edges) {
				if(eu.edge == edge)
					eus.add(eu);
			}
		}
		return eus;
	}

	private static Vector3d getNormal(Face face, boolean orient) {
		Vector3d normal = face.plane.getNormal();
		if(!orient) normal.negate();
		return normal;
	}

	private static double getFaceSlopeRad(Face face, boolean orient) {
		Vector3d normal = getNormal(face, orient);
		return getSlopeRad(normal);
	}

	/**
	 * Angle of the normal from straight up: pi/2 minus its elevation. Up (0,0,1) gives 0,
	 * horizontal (1,0,0) gives pi/2 and down gives pi, so results lie in [0, pi].
	 */
	private static double getSlopeRad(Vector3d normal) {
		final double slope = Math.PI / 2 - Math.atan2(normal.z, Math.sqrt(normal.x * normal.x + normal.y * normal.y));
		return slope;
	}

	/**
	 * Tags the face first so it is intersected only once. Geometry whose bounds overlap the face
	 * is skipped if already closed or lying wholly on one side of the face plane. Otherwise its
	 * faces with an acceptable slope on either side are kept, provided at least one may cross the
	 * face; such geometry is closed and its kept faces are added under unintID, largest xy
	 * footprint first.
	 */
	private void intersectFaces(MerlinData md, Model floorModel, Face face, Locator<ImportedGeom> geomFinder, Set<ImportedGeom> closedGeoms, int options, double maxSlopeRad, int unintID, int intersectedGroup) throws CancelledException {
		face.addGroup(intersectedGroup);

		AABox bounds = face.getBounds();
		geomFinder.reset(bounds);
		md.geomLocation.getLocator().find((ITest)geomFinder.test, geomFinder.result, options);

		if(geomFinder.getResult().isEmpty())
			return;

		Point3d[] fverts = getOuterVerts(face);

		NavigableMap<Double, List<IPolygon>> sortedFaces = new TreeMap<>(s_areaComp);

		for(ImportedGeom geom : geomFinder.getResult()) {
			checkCancelled();

			if(closedGeoms.contains(geom)) continue;

			final AABox facebb = geom.getBounds();
			final Point3d[] verts = facebb.getVerts();
			final PlaneCat bbcat = categorizePointsForIsect(face.plane, verts);
			if(bbcat.equals(PlaneCat.PLANE_ABOVE)
				|| bbcat.equals(PlaneCat.PLANE_BELOW))
				continue;

			final Collection<IPolygon> faces = getFaces(md, geom);
			boolean addFaces = false;
			List<IPolygon> validFaces = new ArrayList<>(faces.size());
			for(IPolygon nface : faces) {
				checkCancelled();

				Plane3d nplane = nface.getPlane(true);
				double slope = getSlopeRad(nplane.getNormal());

				if(slope >= maxSlopeRad && Math.PI - slope >= maxSlopeRad)
					continue;

				validFaces.add(nface);
				addFaces =  addFaces
					|| maybeIntersects(fverts, face.plane, getVerts(nface, false), nplane);
			}

			if(addFaces) {
				// Key is the bounding box's width times depth, ordered by s_areaComp.
				Double area = Double.valueOf(facebb.getWidth() * facebb.getDepth());
				sortedFaces.put(area, validFaces);
				closedGeoms.add(geom);
			}
		}

		sortedFaces = sortedFaces.descendingMap();
		for(Collection<IPolygon> faces : sortedFaces.values()) {
			for(IPolygon nface : faces) {
				checkCancelled();

				addFaceToModel(md, nface, floorModel, unintID);
			}
		}
	}

	/**
	 * Conservative test: false only when one polygon lies strictly on one side of the other's
	 * plane, while touching or crossing counts as maybe. An empty vertex list categorises as
	 * above, so a face without an outer loop never matches.
	 */
	private static boolean maybeIntersects(Point3d[] face1, Plane3d plane1, Point3d[] face2, Plane3d plane2) {
		PlaneCat f1cat = categorizePointsForIsect(plane2, face1);
		if(f1cat.equals(PlaneCat.PLANE_ABOVE) || f1cat.equals(PlaneCat.PLANE_BELOW)) return false;

		PlaneCat f2cat = categorizePointsForIsect(plane1, face2);
		if(f2cat.equals(PlaneCat.PLANE_ABOVE) || f2cat.equals(PlaneCat.PLANE_BELOW)) return false;

		return true;
	}

	private static final Comparator<Double> s_areaComp = new TieBreaker<>((o1, o2) -> o1.compareTo(o2));

	static theTimer timer = new theTimer();
	static double time = 0.0;

	/**
	 * Removes from the face every area that geometry within head height above it would cover, by
	 * projecting that geometry straight down onto the face plane. The face is cut in a scratch
	 * model, and only if something changed is it replaced in floorModel by the remaining pieces.
	 */
	private void subtractObstructions(MerlinData md, Model floorModel, Face face,
		Locator<ImportedGeom> geomFinder, Vector3d extrudeDir,
		int options, int subtractedGroup, int wallGroup) throws CancelledException
	{
		face.addGroup(subtractedGroup);

		AABox extrudedBounds = face.getBounds();
		extrudedBounds = new AABox(
			extrudedBounds.getMin(),
			Util3D.add(extrudedBounds.getMax(), extrudeDir)
		);

		geomFinder.reset(extrudedBounds);
		md.geomLocation.getLocator().find((ITest)geomFinder.test, geomFinder.result, options);

		if(geomFinder.getResult().isEmpty())
			return;

		// Geometry is visited in order of descending footprint area.
		NavigableMap<Double, Pair<ImportedGeom, AABox>> overhangFaces = new TreeMap<>(s_areaComp);
		for(ImportedGeom potGeom : geomFinder.getResult()) {
			checkCancelled();

			final AABox bb = potGeom.getBounds();
			final double area = bb.getWidth() * bb.getDepth();
			overhangFaces.put(area, new Pair<>(potGeom, bb));
		}

		overhangFaces = overhangFaces.descendingMap();

		// Orients the floor plane upwards so that above means above the floor; tplane is the same
		// plane lifted by head height.
		Plane3d bplane = face.plane;
		if(bplane.z < 0.0)
			bplane = bplane.negate();

		final Matrix4d xform = Util.translateMat(extrudeDir.x, extrudeDir.y, extrudeDir.z);
		final Plane3d tplane = bplane.transformBy(xform);

		Model newFaceModel = new Model();
		newFaceModel.addFace(face, new int[0]);

		// projects points along z onto the floor plane
		final Plane3d floorPlane = face.plane;
		// Maps (x, y, z) to (x, y, -(a x + b y + w)/c) for plane coefficients (a, b, c, w), the
		// point on the plane straight above or below. Example: plane z = 2, stored as (0, 0, 1,
		// -2), sends every point to z = 2. Needs a non-zero z component.
		final double iz = 1.0 / floorPlane.z;
		final Matrix4d projectionXform = new Matrix4d(
			1.0, 0.0, 0.0, 0.0,
			0.0, 1.0, 0.0, 0.0,
			-floorPlane.x * iz, -floorPlane.y * iz, 0.0, -floorPlane.w * iz,
			0.0, 0.0, 0.0, 1.0);

		// Set once any projection subtracts area or marks a wall edge.
		boolean modified = false;

		AABox facebb = new AABox();

		for(Pair<ImportedGeom, AABox> potGeom : overhangFaces.values()) {
			checkCancelled();

			AABox bb = potGeom.v2;
			final Point3d[] points = bb.getVerts();

			// Geometry whose box is on or below the floor plane, or on or above the top plane,
			// cannot obstruct.
			final PlaneCat bcat = categorizePointsForSubtract(bplane, points);
			if(bcat.equals(PlaneCat.PLANE_BELOW) || bcat.equals(PlaneCat.PLANE_ALIGNED))
				continue;

			final PlaneCat tcat = categorizePointsForSubtract(tplane, points);
			if(tcat.equals(PlaneCat.PLANE_ABOVE) || tcat.equals(PlaneCat.PLANE_ALIGNED))
				continue;

			final Collection<IPolygon> gfaces = getFaces(md, potGeom.v1);

			// A box lying fully between the two planes means each face overlapping the search box
			// is projected whole.
			if(bcat.equals(PlaneCat.PLANE_ABOVE)
			&& tcat.equals(PlaneCat.PLANE_BELOW))
			{
				for(IPolygon gface : gfaces) {
					checkCancelled();

					gface.getBoundingBox(facebb);
					if(!extrudedBounds.intersects(facebb, 1e-06)) continue;

					Point3d[] verts = getVerts(gface, false);

					modified |= projectAndSubtract(newFaceModel, verts, gface.getPlane(true), face.plane, projectionXform, wallGroup);

					if(newFaceModel.getFaces().isEmpty()) break;
				}
			}
			else
			{
				// The box straddles a plane, so faces are classified one by one and their parts
				// outside the slab are clipped away before projection. Example: a face crossing
				// the floor plane is clipped, keeping its part above it.
				List<IPolygon> activeFaces = new ArrayList<>(2);
				List<IPolygon> clipFaces = new ArrayList<>(2);

				for(IPolygon gface : gfaces) {
					checkCancelled();

					facebb.reset();
					gface.getBoundingBox(facebb);
					if(!extrudedBounds.intersects(facebb, 1e-06)) continue;

					Point3d[] verts = getVerts(gface, false);

					final PlaneCat fbcat = categorizePointsForSubtract(bplane, verts);
					if(fbcat.equals(PlaneCat.PLANE_BELOW)
						|| fbcat.equals(PlaneCat.PLANE_ALIGNED))
						continue;

					final PlaneCat ftcat = categorizePointsForSubtract(tplane, verts);
					if(ftcat.equals(PlaneCat.PLANE_ABOVE)
						|| ftcat.equals(PlaneCat.PLANE_ALIGNED))
						continue;

					activeFaces.clear();
					activeFaces.add(gface);

					if(fbcat.equals(PlaneCat.PLANE_INTERSECTING)) {
						clipFaces.clear();
						for(IPolygon poly : activeFaces)
							clipFace(poly, bplane, true, clipFaces);
						List<IPolygon> temp = activeFaces;
						activeFaces = clipFaces;
						clipFaces = temp;
					}

					if(ftcat.equals(PlaneCat.PLANE_INTERSECTING)) {
						clipFaces.clear();
						for(IPolygon poly : activeFaces)
							clipFace(poly, tplane, false, clipFaces);
						List<IPolygon> temp = activeFaces;
						activeFaces = clipFaces;
						clipFaces = temp;
					}

					// The source face's plane, not the clipped piece's, decides in
					// projectAndSubtract whether the piece counts as vertical.
					Plane3d gfacePlane = gface.getPlane(true);
					for(IPolygon poly : activeFaces)
						modified |= projectAndSubtract(newFaceModel, getVerts(poly, false), gfacePlane, face.plane, projectionXform, wallGroup);

					if(newFaceModel.getFaces().isEmpty()) break;
				}
			}

			// Stops as soon as nothing of the face remains.
			if(newFaceModel.getFaces().isEmpty()) break;
		}

		if(modified) {
			floorModel.deleteFace(face, true, true);

			for(Face newFace : newFaceModel.getFaces())
				floorModel.addFace(newFace, new int[0]);
		}

		checkCancelled();
	}

	/**
	 * Start vertex of each edge use in the outer loop, or an empty array when the face has none.
	 */
	private static Point3d[] getOuterVerts(Face face) {
		FaceLoop outerLoop = face.outerLoop();
		if(outerLoop == null) return new Point3d[0];

		List<Point3d> verts = new ArrayList<>(outerLoop.edges.size());
		for(EdgeUse eu : outerLoop.edges)
			verts.add(eu.v1().loc);
		return verts.toArray(new Point3d[verts.size()]);
	}

	private static Point3d[] getVerts(IPolygon face, boolean copy) {
		return PolyUtil.getAllVerts(face, copy);
	}

	/**
	 * Clips a polygon by one plane, keeping the part above it (keepAbove) or below it. Non-convex
	 * or multi-loop polygons are triangulated and each triangle clipped. Points within 1e-6 of the
	 * plane count as above.
	 */
	private static void clipFace(IPolygon poly, Plane3d plane, boolean keepAbove, Collection<IPolygon> resultPolys) {
		if(!isConvex(poly)) {
			final List<Triangle> tris = GeomUtil.convertToTriangles(0.0, poly);
			for(Triangle tri : tris)
				clipFace(tri, plane, keepAbove, resultPolys);
			return;
		}

		assert poly.getNumLoops() == 1;
		int numPoints = poly.getNumPoints(0);
		List<Point3d> tempList = new ArrayList<>(numPoints);
		// Walks each edge, keeping its start point when on the kept side and adding the crossing
		// point when the ends differ. Example: plane dots (1, -1, -1) with keepAbove give p0, the
		// p0-p1 crossing and the p2-p0 crossing, a triangle.
		for(int i = 0; i < numPoints; i++) {
			Point3d p1 = poly.getPoint(0, i);
			Point3d p2 = poly.getPoint(0, (i + 1) % numPoints);

			boolean p1Pos = theUtil.ge0(plane.dot(p1), 1e-06);
			boolean p2Pos = theUtil.ge0(plane.dot(p2), 1e-06);

			if(p1Pos == keepAbove)
				tempList.add(p1);

			if(p1Pos != p2Pos) {
				Point3d intersection = Inter3D.lineSegPlaneIntersection(p1, p2, plane, 0.0);
				if(intersection != null) tempList.add(intersection);
			}
		}

		// Fewer than three points means no area remains.
		if(tempList.size() > 2) {
			resultPolys.add(PolyUtil.newPoly(tempList.toArray(new Point3d[tempList.size()])));
		}
	}

	/**
	 * Multi-loop polygons count as non-convex; triangles are convex without further checks.
	 */
	private static boolean isConvex(IPolygon poly) {
		if(poly.getNumLoops() > 1)
			return false;

		Point3d[] verts = PolyUtil.getAllVerts(poly, false);

		return verts.length == 3 || Util3D.isConvex(1e-06, verts);
	}

	private enum PlaneCat {
		PLANE_ABOVE,
		PLANE_BELOW,
		PLANE_INTERSECTING,
		PLANE_ALIGNED
	}

	/**
	 * Points within 1e-6 of the plane count as on it. Unlike categorizePointsForIsect, points
	 * touching from below still give PLANE_BELOW, so an object resting on the floor is ignored.
	 * Example: dots (0, -0.5) give BELOW here but INTERSECTING there; (0, 0.5) give INTERSECTING
	 * in both.
	 */
	private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... points) {
		int aboveCount = 0;
		int belowCount = 0;
		int onCount = 0;
		for(Point3d p : points) {
			final double dot = plane.dot(p);
			if(theUtil.eq0(dot, 1e-06))
				++onCount;
			else if(dot > 0.0)
				++aboveCount;
			else
				++belowCount;
		}

		if(aboveCount == points.length)
			return PlaneCat.PLANE_ABOVE;
		else if(onCount == points.length)
			return PlaneCat.PLANE_ALIGNED;
		else if(belowCount + onCount == points.length)
			return PlaneCat.PLANE_BELOW;
		else
			return PlaneCat.PLANE_INTERSECTING;
	}

	/**
	 * A mix of on-plane points and points on one side gives PLANE_INTERSECTING, so touching
	 * geometry stays a candidate.
	 */
	private static PlaneCat categorizePointsForIsect(Plane3d plane, Point3d... points) {
		int aboveCount = 0;
		int belowCount = 0;
		int onCount = 0;
		for(Point3d p : points) {
			final double dot = plane.dot(p);
			if(theUtil.eq0(dot, 1e-06))
				++onCount;
			else if(dot > 0.0)
				++aboveCount;
			else
				++belowCount;
		}

		if(aboveCount == points.length)
			return PlaneCat.PLANE_ABOVE;
		else if(belowCount == points.length)
			return PlaneCat.PLANE_BELOW;
		else if(onCount == points.length)
			return PlaneCat.PLANE_ALIGNED;
		else
			return PlaneCat.PLANE_INTERSECTING;
	}

	private static boolean contains(int[] arr, int val) {
		for(int i = 0; i < arr.length; ++i) {
			if(arr[i] == val)
				return true;
		}
		return false;
	}

	/**
	 * Projects the polygon's closed outline onto the floor plane. For a non-vertical source face
	 * the outline becomes a temporary face in group Integer.MAX_VALUE - 1. Faces in that group
	 * carrying another id too are summed as subtracted area, and every face in the group is
	 * deleted, cutting the footprint out. Returns whether more than 1e-6 of area went.
	 */
	private static boolean projectAndSubtract(Model floorModel, Point3d[] projectionFace, Plane3d projectionFacePlane, Plane3d projectionPlane, Matrix4d projectToPlaneXform, int wallGroup) {
		final List<IParametric3D> curves = new ArrayList<>();
		for(int i = 0; i < projectionFace.length; ++i) {
			final Point3d p1 = projectionFace[i];
			final Point3d p2 = projectionFace[(i + 1) % projectionFace.length];
			final LineSeg3D ls = new LineSeg3D(
				Util3D.xform(projectToPlaneXform, p1),
				Util3D.xform(projectToPlaneXform, p2));

			curves.add(ls);
		}

		if(!theUtil.eq0(projectionFacePlane.z, 1e-06)) {
			int id = Integer.MAX_VALUE - 1;
			boolean hasArea = addFaceToModel(floorModel, id, projectionPlane, curves);
			if(hasArea) {
				double areaSubtracted = 0.0;

				Model.Group hitGroup = floorModel.getGroup(id, true, false, false);
				for(Face subFace : hitGroup.faces) {
					if(subFace.groups.length > 1)
						areaSubtracted += subFace.getArea();
					floorModel.deleteFace(subFace, true, true);
				}

				return theUtil.gt0(areaSubtracted, 1e-06);
			}
		}

		// Vertical faces, and outlines enclosing no area, project to lines. Their segments are
		// added as edges under a temporary id; those lying on a face become wall edges that stop
		// the walk, and the rest are deleted. Returns whether any wall was made.
		Integer id = Integer.MAX_VALUE - 2;
		addEdgesToModel(floorModel, id, curves);

		boolean modified = false;

		// All new wall edges share this one array, which replaces their previous groups.
		int[] bound = { wallGroup };
		for(Edge e : floorModel.getGroup(id, false, true, false).edges) {
			if(!e.faces.isEmpty()) {
				e.groups = bound;
				modified = true;
			}
			else
				floorModel.deleteEdge(e, true);
		}

		return modified;
	}

	/**
	 * Adds a source face using the data's edge and face tolerances, passing back the boolean from
	 * merlin.geom.GeomUtil.
	 */
	private static boolean addFaceToModel(MerlinData md, IFace face, Model model, int groupid) {
		return merlin.geom.GeomUtil.addFaceToModel(face, model, groupid, md.simParams.edgeError, md.simParams.faceError);
	}

	private static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> curves) {
		return merlin.geom.GeomUtil.addFaceToModel(model, groupid, plane, curves);
	}

	private static void addEdgesToModel(Model model, int groupid, Collection<? extends IParametric3D> curves) {
		model.addEdges(groupid, curves);
	}

	/**
	 * Rebuilds each curve as a straight segment between its endpoints, snapping each endpoint to a
	 * model vertex within 0.01 on each axis; points between the ends are dropped.
	 */
	private static List<LineSeg3D> adjustCurves(Collection<? extends IParametric3D> curves, Model model) {
		final AABox searchBox = new AABox();
		final double searchDist = 0.01;
		final Map<Point3d, Point3d> pmap = new HashMap<>();
		final List<LineSeg3D> adjustedCurves = new ArrayList<>(curves.size());
		for(IParametric3D curve : curves) {
			Point3d p1 = getModelPoint(model, curve.get(0.0), pmap, searchBox, searchDist);
			Point3d p2 = getModelPoint(model, curve.get(1.0), pmap, searchBox, searchDist);

			adjustedCurves.add(new LineSeg3D(p1, p2));
		}
		return adjustedCurves;
	}

	/**
	 * Memoised by point value in pmap, so a shared endpoint snaps the same way each time. When
	 * several vertices are in the box, the first returned by findVerts is used, not the nearest; a
	 * point with none nearby maps to itself.
	 */
	private static Point3d getModelPoint(Model model, Point3d p, Map<Point3d, Point3d> pmap, AABox searchBox, double searchDist) {
		Point3d existing = pmap.get(p);
		if(existing == null) {
			searchBox.set(
				p.x - searchDist, p.y - searchDist, p.z - searchDist,
				p.x + searchDist, p.y + searchDist, p.z + searchDist);

			List<Vertex> closeVerts = model.findVerts(searchBox);
			if(closeVerts.isEmpty()) {
				existing = p;
			}
			else {
				existing = closeVerts.get(0).loc;
			}

			pmap.put(p, existing);
		}

		return existing;
	}

}
