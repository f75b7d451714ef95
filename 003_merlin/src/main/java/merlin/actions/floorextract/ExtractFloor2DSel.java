/*
 * Turns the curves of the selected imported geometry into egress rooms on a floor at a height the
 * user enters. run asks for a Z value, shows a cancellable progress monitor and calls extract.
 * extract first builds a planar model: a padded rectangle face covering the selection's XY bounds,
 * to which every line segment from the selected objects is added after being flattened. Each face
 * of that model then becomes its own room. The rooms go through SubtractAction.subtract, are
 * grouped, and are added to an existing or new floor inside one undo entry under the data write
 * lock. The field d_step selects the message updateProgress shows, so extract sets it before each
 * stage.
 */
package merlin.actions.floorextract;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import melvotra.util.CancelledException;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.guiInputDlg;
import melvotra.gui.guiProgressMonitor;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

public class ExtractFloor2DSel extends AMerlinOp {
	/**
	 * Stage indices read by updateProgress to pick the "Step 1" or "Step 2" message.
	 */
	private static final int STEP_ADDING_CURVES = 0;
	private static final int STEP_ADDING_ROOMS = 1;
	
	/**
	 * Shared with the progress monitor created in run and reset at the start of every run, so
	 * counts from an earlier run never show.
	 */
	private final TaskProgress d_progress = new TaskProgress();
	private int d_step = STEP_ADDING_CURVES;

	public ExtractFloor2DSel() {
		setEnabled(false);
	}
	public TaskProgress getProgress() {
		return d_progress;
	}
	
	/**
	 * Stores the current count and builds the message from the [current, max] pair that
	 * getProgress returns, giving an empty message when that pair is null. checkCancelled then
	 * gets the chance to throw CancelledException, which unwinds extract back to run.
	 */
	protected void updateProgress(int curr) throws CancelledException {
		TaskProgress prog = getProgress();
		prog.setProgress(curr);
		
		int[] progress = prog.getProgress();
		String msg = "";
		if(progress != null)
			switch(d_step) {
			case STEP_ADDING_CURVES:
				msg = String.format(Intl.intl("Step 1: Adding curve %d / %d"), progress[0], progress[1]);
				break;
			case STEP_ADDING_ROOMS:
				msg = String.format(Intl.intl("Step 2: Adding room %d / %d"), progress[0], progress[1]);
				break;
			default:
				break;
			}
		prog.setMessage(msg);
		
		super.checkCancelled(prog);
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		UnitDouble zLoc = guiInputDlg.getUnitDouble(app.getMainFrame(), 
			Intl.intl("Enter Z Location"),
			Intl.intl("Enter the z location on which to place the extracted rooms."), 
			new UnitDouble(0, SI.METER)
		);
		// A null result ends the action before any progress or data change.
		if(zLoc == null)
			return;
		
		long begin = System.nanoTime();
		
		d_progress.reset();
		guiProgressMonitor pm = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Extracting Room"), true, d_progress);
		pm.begin();

		// Cancellation is swallowed silently, and the finally block closes the monitor on every
		// path. A cancel during addRooms has already closed its undo entry and write lock in that
		// method's own finally block.
		try {
			extract(app, md, zLoc);
		} catch(CancelledException e) {
			
		} finally {
			pm.end();
		}
		
		long end = System.nanoTime();
		// Nanoseconds times 1E-9 gives seconds, e.g. 2,500,000,000 ns prints 2.5 s.
		System.out.println("Extraction took " + ((end - begin) * 1E-9) + " s");
	}
	
	/**
	 * Keeps an object only if it is not ignored in model generation, its getNumPrims(2) count is
	 * positive, and it is visible unless d_searchHidden is set.
	 */
	private static class ObjFilter implements Predicate<ImportedGeom> {
		public final MerlinData d_md;
		public final boolean d_searchHidden;
		
		public ObjFilter(MerlinData md, boolean searchHidden) {
			d_md = md;
			d_searchHidden = searchHidden;
		}
		
		@Override
		public boolean test(ImportedGeom o) {
			if(o.isIgnoredInModelGeneration())
				return false;
			
			int numCurves = o.getGeom().getNumPrims(2);
			boolean keep = numCurves > 0 && (d_searchHidden || d_md.isVisible(o));
			return keep;
		}
	}
	private static Collection<ImportedGeom> getSelGeom(MerlinData md, boolean searchHidden) {
		// Uses the deep selection, so matching objects nested inside selected groups are included;
		// an empty set is returned as is without filtering.
		Set<ImportedGeom> selected = md.selection.getDeepSelected(ImportedGeom.class);
		if(selected.isEmpty())
			return selected;
		
		Collection<ImportedGeom> geom = theUtil.filter(selected, new ObjFilter(md, searchHidden));
		return geom;
	}
	private void extract(MerlinApp app, MerlinData md, UnitDouble zLoc) throws CancelledException {
		boolean searchHidden = true;
		
		d_step = STEP_ADDING_CURVES;
		// Both getSelGeom and extractModel receive true here, so hidden selected objects are
		// included. A null model (no usable objects or degenerate bounds) stops before any data is
		// written.
		Collection<ImportedGeom> geom = getSelGeom(md, true);
		Model model = extractModel(md, geom, true, zLoc);
		if(model == null)
			return;
		
		d_step = STEP_ADDING_ROOMS;
		addRooms(app, md, model, zLoc);
	}
	
	/**
	 * Returns null for invalid bounds or when the XY diagonal is zero. Otherwise it pads the box
	 * by 5% of that diagonal, so curves lying on the outer edge of the bounds fall strictly inside
	 * the rectangle. Example: min (0,0), max (3,4) gives a diagonal of 5 and padding of 0.25, so
	 * the quad runs from (-0.25,-0.25) to (3.25,4.25) at zLoc.
	 */
	public static Model getStartModel(AABox bounds, double zLoc, int faceid) {
		if(!bounds.isValid())
			return null;
		
		Point3d min = bounds.getMin();
		Point3d max = bounds.getMax();
		// Only x and y count, so a selection spread only in Z still yields 0 and returns null.
		double dist = new Point2d(min.x, min.y).distance(new Point2d(max.x, max.y));
		if(dist == 0)
			return null; // everything is coincident
		
		// pad the bounds by 5% of the diagonal
		dist *= 0.05;
		
		Quad poly = new Quad(
			new Point3d(min.x - dist, min.y - dist, zLoc),
			new Point3d(max.x + dist, min.y - dist, zLoc),
			new Point3d(max.x + dist, max.y + dist, zLoc),
			new Point3d(min.x - dist, max.y + dist, zLoc)
		);
		Model model = new Model();
		
		GeomUtil.addFaceToModel(poly, model, faceid, 0, 0);
		
		return model;
	}
	private Model extractModel(MerlinData md, Collection<ImportedGeom> geom, boolean searchHidden, UnitDouble z) throws CancelledException {
		if(geom.isEmpty())
			return null;
		
		// Converts to the model's length unit so zLoc matches the coordinates of the geometry
		// bounds.
		double zLoc = z.getValue(Geometry.LENGTH_UNIT);
		
		AABox bounds = new AABox();
		for(ImportedGeom obj : geom)
			bounds.add(obj.getBounds());
		
		Model model = getStartModel(bounds, zLoc, 0);
		if(model == null)
			return null;
		
		// Pairs a zero Z scale with a Z translation by zLoc, so every segment is flattened to a
		// single Z level before being added to the model.
		ITransform projectionXform = TransformUtil.translate(0, 0, zLoc).concatenate(TransformUtil.scale(1.0, 1.0, 0.0));
		TransformInfo ti = projectionXform.getInfo();
		
		getProgress().setMax(geom.size());
		// Starts at 1 so the last object reports n / n.
		int ix = 1;
		for(ImportedGeom obj : geom) {
			updateProgress(ix++);
			if(!searchHidden && !md.isVisible(obj))
				continue;
			
			// Curves are approximated by line segments within the simulation edgeError tolerance,
			// taken from the flattened local geometry of each object.
			for(LineSeg ls : melvotra.geometry.objs.GeomUtil.convertToLineSegs(
				md.simParams.edgeError, obj.getGeom().flatten().getLocalGeom()
			)) {
				ls = ls.transform(ti, 0);
				GeomUtil.addCurveToModel(ls, model, 0, 0);
			}
		}
		return model;
	}
	
	private void addRooms(MerlinApp app, MerlinData md, Model model, UnitDouble zLoc) throws CancelledException {
		// An empty model returns before the write lock or undo entry is opened.
		if(model.getFaces().isEmpty())
			return;
		
		md.beginWrite();
		try {
			// Undo.begin and beginWrite are paired with the finally block, so a CancelledException
			// thrown mid-loop still closes both.
			Undo.begin(Intl.intl("Extract Room"));
			
			int[] boundGroup = new int[] { 1 };
			int[] nonBoundGroup = new int[] { 0 };
			
			// mark boundary edges with group 1, all other edges and vertices with group 0
			for(Edge edge : model.getEdges())
				edge.groups = isBoundaryEdge(edge) ? boundGroup : nonBoundGroup;
			for(Vertex vert : model.getVerts())
				vert.groups = nonBoundGroup;
			
			Set<EgressRoom> newRooms = new LinkedIdentityHashSet<>(model.getFaces().size());
			Composite<?> group = new GeomComposite<>(Intl.intl("2D Room Extraction"));
			
			getProgress().setMax(model.getFaces().size());
			int faceix = 1;
			for(Face face : model.getFaces()) {
				updateProgress(faceix++);
				
				face.groups = nonBoundGroup;
					
				// Each face gets its own model and a room whose name is the generator's current
				// name; nextName then advances it so the next room's name comes from the
				// generator's next step.
				Model roomMod = new Model();
				roomMod.addFace(face, new int[] {});
				EgressRoom room = new EgressRoom(md.roomNameGen.getCurrentName(), roomMod);
				room.setColor(theUtil.newRandomColor());
				md.roomNameGen.nextName();
				
				newRooms.add(room);
			}
			
			
			// Starts with every new room; subtract may append more rooms through toClean::add, and
			// the whole list is cleaned up only after the group is placed on a floor.
			List<EgressRoom> toClean = new ArrayList<>(newRooms);
			
			SubtractAction.subtract(app, md, 0, toClean::add, newRooms);
			group.addAll(newRooms);
			
			// When no floor matches zLoc, a new one is created with the group, and its undo delete
			// entry is recorded before it is added. Otherwise the undo entry targets only the
			// group inside the existing floor.
			Floor floor = md.floors.getFloor(zLoc);
			if(floor == null) {
				floor = new Floor(zLoc);
				floor.add(group);
				
				Undo.insertUndoEntry_delete(md, md.floors, floor);
				md.floors.add(floor);
			} else {
				Undo.insertUndoEntry_delete(md, floor, group);
				floor.add(group);
			}
			
			EgressRoom.cleanup(md, toClean);
		} finally {
			Undo.end(md);
			md.endWrite();
		}
	}
	/**
	 * Because && binds tighter than ||, an edge in group 0 counts with any attached face, and any
	 * other edge only with exactly one face. Example: a group-0 edge with two faces is a boundary,
	 * while a non-group-0 edge with two faces is not.
	 */
	private static boolean isBoundaryEdge(Edge edge) {
		return edge.partOfGroup(0) && !edge.faces.isEmpty() ||
			   !edge.partOfGroup(0) && edge.faces.size() == 1;
	}
	@SuppressWarnings("unused")
	private static Collection<Edge> getBoundaryEdges(Model model) {
		List<Edge> edges = new ArrayList<>();
		for(Edge edge : model.getEdges())
			if(isBoundaryEdge(edge))
				edges.add(edge);
		return edges;
	}
	
	@SuppressWarnings("unused")
	private static void createEdgeTestGeom(MerlinData md, String name, Collection<Edge> edges) {
		List<ImportedGeom> lines = new ArrayList<>(edges.size());
		
		for(Edge edge : edges) {
			LineSeg line = new LineSeg(edge.v1.loc, edge.v2.loc);
			IPropsSrc src = new UniformProps(new IPrimProps.Edge(Color.RED, 2, IPrimProps.DEF_STIPPLE, 0));
			lines.add(new ImportedGeom("", new DisplayGeom(GeomNodeUtil.newNode(line), src)));
		}
		addTestGeom(md, name, lines);
	}
	@SuppressWarnings("unused")
	private static void addTestGeom(MerlinData md, String name, Collection<? extends ImportedGeom> geom) {
		if(geom.isEmpty())
			return;
		
		GeomComposite<ImportedGeom> geomGroup = new GeomComposite<ImportedGeom>(name);
		geomGroup.addAll(geom);
		
		TransformInfo xform = TransformUtil.translate(0, 0, 0.01).getInfo();
		for(ImportedGeom geomObj : geom)
			geomObj.transform(xform);
		
		Undo.begin(Intl.intl("Extract Room"));
		Undo.insertUndoEntry_delete(md, md.sceneGeom, geomGroup);
		md.sceneGeom.add(geomGroup);
		Undo.end(md);
	}
}
