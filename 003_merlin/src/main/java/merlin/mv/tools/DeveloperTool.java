/*
 * A developer tool that splits selected egress rooms with generated walls. On activation it adds a
 * yellow overlay actor to the scene and runs an undoable operation through UIHook. The operation
 * asks for a wall count. For each selected room, it picks two edges on every face with a single
 * loop. It joins evenly spaced points on those two edges with line segments, then splits the room
 * along them. Rooms that split are replaced in their parent by the pieces. The mouse handlers and
 * helper methods work on the actor and point fields for picking experiments.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg2D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.search.IResult;
import melvotra.gui.guiInputDlg;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.util.Pair;

public class DeveloperTool extends CursorTool
{
	public DeveloperTool(ModelView mv, MerlinData data)
	{
		super(mv, new Func());
		d_data = data;
		d_scene = mv.getMainScene();
		d_actor = new GenericActor();
		d_actor.setColor(Color.YELLOW);
		d_actor.setLineWidth(3);
		// Draws lines with a stipple pattern, so the overlay line appears dashed.
		d_actor.setLineStipplePattern(1, (short)0xFF00);
		d_actor.setPointSize(10);
	}
	
	@Override
	public void activate()
	{
        // The actor is put in the scene before super.activate, so it is present for any drawing
        // that activation triggers.
        d_scene.addRenderableObjects(d_actor);
        super.activate();
        
        try
		{
			this.doSomeWork();
		}
		catch (Exception t)
		{
			// Failures in the dev operation are only printed, so activation itself still
			// completes.
			t.printStackTrace();
		}
	}
	
	@Override
	public void deactivate()
	{
        d_scene.removeRenderableObjects(d_actor);
        super.deactivate();
	}

	private void doSomeWork() throws Exception{
		
		
		UIHook.run(getAttachedComponent(), "dev op", new AMerlinOp(){
			@Override
			public void run(MerlinApp app, MerlinData md) {
				addWalls(app, md);
			}
		}, 0);
	}

	/**
	 * The static count is kept across activations and used as the default value in the next
	 * dialog.
	 */
	private static int s_lastWallCount = 1;
	private void addWalls(MerlinApp app, MerlinData md) {
		Integer numWalls = md.ui(() -> guiInputDlg.getInteger(app.getActiveFrame(),
				"Num Walls",
				"Enter number of walls",
				s_lastWallCount));
		// A null result means the dialog was dismissed, so nothing is changed.
		if (numWalls == null)
			return;
		s_lastWallCount = numWalls;

		List<Pair<EgressRoom,List<ICurve>>> boundaries = new ArrayList<>();
		Collection<EgressRoom> rooms = md.selection.getDeepSelected(EgressRoom.class);
		for (EgressRoom room : rooms){
			List<ICurve> curves = new ArrayList<>();
			Model model = room.getModel();
			for (Face face : model.getFaces()){
				// Only faces with one loop of at least two edges qualify, which guarantees that
				// eus.get(1) exists below.
				if ((face.edgeLoops.size() == 1) && (face.edgeLoops.get(0).edges.size() >= 2)){
					for (FaceLoop loop : face.edgeLoops){
						List<EdgeUse> eus = new ArrayList<>(loop.edges);
						// Edges shared with another room sort first. Ties are broken by curve
						// length, longest first, so eu1 and eu2 are the best two edges.
						eus.sort((euA, euB) -> {
							boolean sharedA = isShared(md, room, euA);
							boolean sharedB = isShared(md, room, euB);
							if (sharedA != sharedB){
								if (sharedA) return -1; else if (sharedB) return 1;
							}
							return Double.compare(euB.edge.curve.length(), euA.edge.curve.length());
						});

						EdgeUse eu1 = eus.get(0), eu2 = eus.get(1);
						for (int m = 0; m < numWalls; m++){
							double t1 = (m + 1.0) / (numWalls + 1.0);
							// t2 runs opposite to t1 because the loop walks the two edges in
							// opposite directions. For example, with 3 walls t1 is 0.25, 0.5 and
							// 0.75, and t2 is 0.75, 0.5 and 0.25.
							double t2 = 1.0 - t1;
							Point3d p1 = eu1.curve().get(t1);
							Point3d p2 = eu2.curve().get(t2);
							// Each wall runs from the first edge across to the second edge.
							curves.add(new LineSeg(p1, p2));
						}
					}
				}
			}
			// Rooms with no qualifying face are left out, so they are never touched inside the
			// write block.
			if (!curves.isEmpty())
				boundaries.add(new Pair<>(room, curves));
		}
		// The write lock encloses the undo group, and they close in reverse order below.
		md.beginWrite();
		Undo.begin("Split Rooms");
		for (Pair<EgressRoom,List<ICurve>> pair : boundaries){
			EgressRoom geom = pair.v1;
			// The room's state is saved before addBoundary changes it, so undo can restore the
			// original shape.
			Undo.insertUndoEntry_restore(md, geom);
			List<EgressRoom> splitGeom = geom.addBoundary(pair.v2, MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
			// A result of one piece means no split happened. The room stays in place with its new
			// boundary, which the restore entry still covers.
			if (splitGeom.size() > 1){
				Composite<?> parent = (Composite<?>)md.hierarchy.getParent(geom);
				Undo.insertUndoEntry_add(md, geom);
				parent.remove(geom);
				Undo.insertUndoEntry_delete(md, parent, splitGeom);
				// Properties are assigned to the pieces before they join the parent, with names
				// drawn from the data's room name generator.
				RoomUtil.assignSeparatedProps(splitGeom, md.roomNameGen);
				parent.addAll(splitGeom);
			}
		}
		Undo.end(md);
		md.endWrite();
	}

	private static boolean isShared(MerlinData md, EgressRoom room, EdgeUse eu)
	{
		// The box covers the edge's curve endpoints at parameters 0 and 1, which limits the
		// locator search to nearby objects.
		AABox bounds = new AABox();
		bounds.add(eu.edge.curve.get(0));
		bounds.add(eu.edge.curve.get(1));
		// The one-element array lets the lambda report a result, because a lambda cannot assign to
		// a local variable.
		boolean[] result = {false};
		IResult<IDisplayableGeomSrc> fresult = (obj, ctmt) -> {
			// The room being tested and anything that is not an EgressRoom are skipped.
			if ((obj == room) || !(obj instanceof EgressRoom))
				return;
			EgressRoom room2 = (EgressRoom)obj;
			for (Face face : room2.getModel().getFaces()) {
				for (FaceLoop loop : face.edgeLoops)
					for (EdgeUse eu2 : loop.edges){
						double[] overlap = Inter3D.lineSeglineSegOverlap(eu.curve().get(0), eu.curve().get(1),
								eu2.curve().get(0), eu2.curve().get(1), 1.0e-9, 1.0e-12);
						if (overlap != null){
							result[0] = true;
							// This return leaves only the current callback, and the locator may
							// still call it for other objects.
							return;
						}
					}
			}
		};
		md.geomLocation.getLocator().find(bounds, fresult, 1);
		return result[0];
	}

	private void makeObj(List<ImportedGeom> objs, List<Point3d> points)
	{
		// Two or more points make a red polyline object named by its index and point count. A
		// single point is only reported, and an empty list is ignored.
		if (points.size() > 1)
		{
			PolyLine line = new PolyLine(points.toArray(new Point3d[points.size()]));
			IPrimProps props = new IPrimProps.Edge(
				Color.RED, 2, IPrimProps.DEF_STIPPLE, 0);
		    ImportedGeom ig = new ImportedGeom("Line " + (objs.size()+1) + ": " + points.size(),
		    	new DisplayGeom(GeomNodeUtil.newNode(line), props));
		    objs.add(ig);
		}
		else if (points.size() == 1)
		{
			System.err.println("Could not add point");
		}
	}
	
	
	private Point2d[] xformPoints(Matrix4d wlXform)
	{
		// Both stored points are mapped through the inverse of the given transform, and the z
		// value is dropped to give 2D points.
		Point3d p1 = ShapeUtil.invXform(wlXform, d_p1);
		Point3d p2 = ShapeUtil.invXform(wlXform, d_p2);
		return new Point2d[] {
			new Point2d(p1.x, p1.y), new Point2d(p2.x, p2.y)};
	}
	
	private void updateActor()
	{
		// The actor is rebuilt from scratch: the line from d_p1 to d_p2, then a point for each
		// stored intersection.
		d_actor.resetData();
		d_actor.addLine(d_p1, d_p2);
		for (Point3d isect : d_isects)
			d_actor.addPoint(isect);
		d_actor.finalizeData();
	}
	
    private final MerlinData d_data;
    private final ModelScene d_scene;
    private final GenericActor d_actor;

    private Plane3d d_isectPlane = null;
	
	private Point3d d_p1 = new Point3d();
	private Point3d d_p2 = new Point3d();
	private List<Point3d> d_isects = new ArrayList<Point3d>();
	
	private static Random s_random = new Random(0);
	
	private static List<LineSeg2D> allSegs = null;
	
    protected static class Func
    	extends AToolFunction<DeveloperTool>
    {
    	@Override
    	public Cursor getCursor(DeveloperTool tool)
    	{
    		return null;
    	}

    	@Override
    	public void mousePressed(DeveloperTool tool, MouseEvent e)
    	{
    		if (e.getButton() != MouseEvent.BUTTON1)
    			return;
    		// A left press clears the intersection plane.
    		tool.d_isectPlane = null;
    	}

    	@Override
    	public void mouseReleased(DeveloperTool tool, MouseEvent e)
    	{
    		if (e.getButton() != MouseEvent.BUTTON1)
    			return;
    		// Intersects the pick ray through P1's reference snap with the z = 0 plane.
    		Ray pickRay = tool.getPickRay(tool.getP1().referenceSnap);
    		Point3d isect = new Point3d();
    		Inter3D.linePlaneIntersection(isect, pickRay.begin, pickRay.dir,
    			new Plane3d(0, 0, 1, 0), 1e-9);
    	}

		@Override
		public void mouseMoved(DeveloperTool tool, MouseEvent e)
		{

		}

		@Override
		public void mouseDragged(DeveloperTool tool, MouseEvent e)
		{
			
		}
    }

	private static long d_lastTime;
	/**
	 * The start time is a single static field, so calls must come in pairs and cannot nest.
	 * endSubTask prints the elapsed time in seconds.
	 */
	private static void beginSubTask(String message)
	{
		System.out.println(message);
		d_lastTime = System.nanoTime();
	}
	private static void endSubTask()
	{
		long endTime = System.nanoTime();
		System.out.println("took " + (endTime - d_lastTime)*1.0e-9);
	}
}
