/*
 * Draws a blockage polygon onto rooms. Clicks go into a MouseHistory that rejects duplicates and
 * calls pointAdded, which redraws a green polyline preview; that preview is added to the first
 * tool scene on activate and removed on deactivate. A right release finishes the polygon when it
 * has three or more committed points and cancels otherwise. finish projects each polygon edge onto
 * rooms under a read lock, then under a write lock and a single undo step splits each affected
 * room and adds a blockage for the new face.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.MerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.ModelView;

import melvotra.geometry.Inter2D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class NewBlockageTool extends AMerlinTool implements MouseHistory.IListener {
	/**
	 * Holds both committed clicks and the in-progress point; the preview uses all of them, while
	 * finish uses only the committed ones.
	 */
	private final MouseHistory d_points;
	private final GeomDisplay d_display;

	public NewBlockageTool(ModelView mv, MerlinData md) {
		super(mv, new Func(md));
		// The right click is handled in Func.mouseReleased, where it closes the polygon instead of
		// simply cancelling.
		setCancelOnRightClick(false);
		d_points = new MouseHistory();
		d_points.setDuplicatesAllowed(false);
		d_display = new GeomDisplay(mv.getDisplayProps(), new ImportedGeom(""));
		d_points.addListener(this);
	}

	@Override
	public void activate() {
		super.activate();
		getModelView().getToolScenes()[0].addObjects(new IDisplayable[] { d_display });
	}

	@Override
	public void deactivate() {
		getModelView().getToolScenes()[0].removeObjects(new IDisplayable[] { d_display });
		super.deactivate();
	}

	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
		updateDisplay();
	}

	protected void updateDisplay() {
		List<Point3d> points = d_points.getAllPoints();
		IGeom geom = EmptyGeom.INSTANCE;
		IPropsSrc props = DisplayGeom.EMPTY.props;
		// With fewer than two points the preview is empty; from two points on it is a 3-wide green
		// polyline through every point.
		if (points.size() > 1) {
			geom = new PolyLine(points.toArray(new Point3d[points.size()]));
			props = new UniformProps(new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
		}
		ImportedGeom ig = (ImportedGeom) d_display.getSource();
		ig.setGeom(GeomNodeUtil.newNode(geom));
		ig.setDisplayProps(props);
		d_display.update();
	}

	@Override
	public void reset() {
		d_points.reset();
		updateDisplay();
		super.reset();
	}

	@Override
	public void finish() {
		final List<Point3d> points = d_points.getCommittedPoints();
		// With fewer than three committed points no operation runs, but the tool is still reset
		// and finished.
		if (points.size() >= 3) {
			MerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					md.beginRead();
					Map<EgressRoom, List<LineSeg>> projMap;
					try {
						List<RoomToolUtil.Projection> projections = new ArrayList<RoomToolUtil.Projection>();
						// Edges wrap around: with four points, m = 3 pairs point 3 with point 0,
						// which closes the polygon.
						for (int m = 0; m < points.size(); m++) {
							Point3d p1 = points.get(m);
							Point3d p2 = points.get((m + 1) % points.size());
							RoomToolUtil.project(MerlinApp.getApp().getData(), p1, p2, projections);
						}
						projMap = RoomToolUtil.convertToMap(projections);
					} finally {
						md.endRead();
					}
					// If no room was hit, the operation returns before taking the write lock, so
					// no undo step is created.
					if (projMap.isEmpty()) {
						return;
					}
					// Only x and y are kept, because the classifier tests faces against the
					// polygon in plan view.
					final Point2d[] points2d = new Point2d[points.size()];
					for (int m = 0; m < points.size(); m++) {
						Point3d p3d = points.get(m);
						points2d[m] = new Point2d(p3d.x, p3d.y);
					}
					md.beginWrite();
					Undo.begin(Intl.intl("Add Blockage"));
					try {
						// Decides whether a set of faces lies inside the drawn polygon. It starts
						// with the first face and switches to the first later face whose plane z
						// component is not near zero, finds a point inside that face, and tests
						// that point's x,y against points2d. An empty set or a face with no
						// interior point counts as outside.
						EgressRoom.IFaceClassifier classifier = new EgressRoom.IFaceClassifier() {
							@Override
							public boolean test(Model model, Collection<Face> faces) {
								if (faces.isEmpty()) {
									return false;
								}
								Iterator<Face> it = faces.iterator();
								Face nonVertFace = it.next();
								while (it.hasNext()) {
									Face face = it.next();
									if (!theUtil.eq0(face.plane.z, 1e-6)) {
										nonVertFace = face;
										break;
									}
								}
								Point3d p = model.findPointInFace(nonVertFace);
								if (p == null) {
									return false;
								}
								return Inter2D.pointInSimplePoly(1e-6, new Point2d(p.x, p.y), points2d);
							}
						};
						// One name is shared by the blockages this polygon creates in every room,
						// and the generator advances only if at least one blockage was actually
						// added.
						String blockageName = md.blockageNameGen.getCurrentName();
						boolean blockageAdded = false;
						// All rooms that are about to be split are recorded for undo before any of
						// them changes.
						Undo.insertUndoEntry_restore(md, projMap.keySet());
						md.selection.clear();
						for (Map.Entry<EgressRoom, List<LineSeg>> entry : projMap.entrySet()) {
							final EgressRoom room = entry.getKey();
							int fid;
							try {
								// If subdivide throws, the error is printed and the room is
								// skipped; a result of -1 also skips the room without adding a
								// blockage.
								fid = room.subdivide(classifier, entry.getValue(), 0.0);
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
							if (fid == -1) {
								continue;
							}
							EgressBlockage blockage = new EgressBlockage(room, blockageName, fid);
							room.addBlockage(blockage);
							blockageAdded = true;
							md.selection.select(blockage);
						}
						if (blockageAdded) {
							md.blockageNameGen.nextName();
						}
					} finally {
						// Ending the undo step and releasing the write lock happen in finally, so
						// both take place even if a room update throws.
						Undo.end(md);
						md.endWrite();
					}
				}
			};
			UIHook.run(null, "NewBlockageTool.finish", op, 4);
		}
		// reset clears the points and the preview whether or not a blockage was built.
		reset();
		super.finish();
	}

	@Override
	public void cancel() {
		reset();
		super.cancel();
	}

	protected static class Func extends AToolFunction<NewBlockageTool> {
		private final MerlinData d_data;

		public Func(MerlinData md) {
			d_data = md;
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(NewBlockageTool tool) {
			// Only rooms with getModificationsAllowed true can be snapped, so blockages are never
			// drawn onto locked rooms.
			return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, //
					new DefaultFilter(new Class[] { EgressRoom.class }) {
						@Override
						public boolean acceptPickObject(Object obj) {
							return super.acceptPickObject(obj) && ((EgressRoom) obj).getModificationsAllowed();
						}
					});
		}

		@Override
		public Cursor getCursor(NewBlockageTool tool) {
			return null;
		}

		@Override
		public void mousePressed(NewBlockageTool tool, MouseEvent e) {
			tool.d_points.mousePressed(tool, e, filter(tool.getP1()));
			tool.updateStatusMessage();
		}

		@Override
		public void mouseReleased(NewBlockageTool tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				// Three or more committed points finish the polygon and fewer cancel it; either
				// way the right release is not passed on to the point history.
				if (tool.d_points.committedSize() >= 3) {
					System.out.println("Constructing poly " + tool.d_points.committedSize());
					tool.finish();
				} else {
					tool.cancel();
				}
				return;
			}
			tool.d_points.mouseReleased(tool, e, filter(tool.getP1()));
			tool.updateStatusMessage();
		}

		@Override
		public void mouseDragged(NewBlockageTool tool, MouseEvent e) {
			tool.d_points.mouseDragged(tool, e, filter(tool.getP1()));
			tool.updateStatusMessage();
		}

		@Override
		public void mouseMoved(NewBlockageTool tool, MouseEvent e) {
			tool.d_points.mouseMoved(tool, e, filter(tool.getP1()));
			tool.updateStatusMessage();
		}

		/**
		 * Passes null instead of an unsnapped cursor position, so the point history never receives
		 * points that lie off a room.
		 */
		private CursorTool.SnapInfo filter(CursorTool.SnapInfo p) {
			if (!p.isSnapped()) {
				return null;
			}
			return p;
		}

		@Override
		public String getStatusMessage(NewBlockageTool tool) {
			List<Point3d> points = tool.d_points.getAllPoints();
			if (points.size() < 1) {
				return "";
			}
			// The number shown is the committed count plus one; for example, after two clicks it
			// reads "Point 3" with the coordinates of the most recent point.
			return String.format("Blockage - Point %d: %s", tool.d_points.committedSize() + 1,
					tool.toString(points.get(points.size() - 1)));
		}
	}
}
