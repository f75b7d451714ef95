package eltabex.mv.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.util.Rectifier;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.RayPointProx;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

/**
 * Tool for adding grid cells to grid meshes.
 *
 */
public class DrawGridCellTool extends ADrawTool {
	/* Block id used for the temp block */
	private static final int TEMP_BLOCK_ID = -1;
	
	/* The pysim object */
	private final EltaBex d_pySim = (EltaBex)Application.getApp();
	
	/* The model */
	private final PyroMod d_pyMod = d_pySim.getMediator();
	
	/* Temp block */
	private AABoxGeom d_block;
	
	/* The polygon from the grid cell at the current location - may be null if the block was
	 * generated with no reference to the grid */
	private IPolygon d_gridCell;
	
	/* Set of coords used already in d_blocksToAdd to prevent placing 2 over each other */
	private final Set<Point3d> d_coordsUsed = new HashSet<>();
	
	/* List of blocks to add */
	private final List<AABoxGeom> d_blocksToAdd;
	
	/* True if the temp block is visible */
	private boolean d_blockVis;
	
	/* The direction of the block extrusion relative to the camera */
	private Orient d_orient = Orient.TOWARD_CAMERA;
	
	/* Orientation of extrusion */
	private enum Orient {
		TOWARD_CAMERA(Intl.intl("Extrude toward camera")),
		
		AWAYFROM_CAMERA(Intl.intl("Extrude away from camera"));
		
		private final String name;
		
		private Orient(String name) {
			this.name = name;
		}
		
		public Orient next() {
			switch(this) {
			case TOWARD_CAMERA: return AWAYFROM_CAMERA;
			case AWAYFROM_CAMERA: return TOWARD_CAMERA;
			default: return null;
			}
		}
	}
	
	public DrawGridCellTool(ModelView mv, DrawProps toolProps) {
		super(mv, toolProps, new Func(), DrawProps.GeomSpace.S3D);
		d_blocksToAdd = new ArrayList<>();
		d_blockVis = false;
		
		addToggleListener(new IToggleListener() {
			@Override public void toolToggled(IPyroTool tool) {
				setOrient(d_orient.next());
			}
		});
	}

	@Override
	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		// Orthographic views skip object snapping, so the cell is picked directly from the pick
		// ray instead of from a snapped point.
		if(getView().getCamera() instanceof OrthoCamera) {
			return new Pair<>(SnapMode.NONE, null);
		}
		else {
			return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(GeomType.FACE));
		}
	}

	@Override
	public Point3d getAngledSnapBasis() {
		return null;
	}
	
	@Override
	public Class getGeomType() {
		return AABoxGeom.class;
	}
	
	@Override
	protected void initValueEditor(ValueEditor editor) {}
	
	@Override
	protected void addContextMenuActions(MenuBuilder builder) {
		builder.addMutuallyExclusive(
			new FlipExtrusion(Orient.AWAYFROM_CAMERA),
			new FlipExtrusion(Orient.TOWARD_CAMERA));
		
		super.addContextMenuActions(builder);
	}
	
	/* Callback for adjusting orientation of grid cell */
	protected class FlipExtrusion extends BooleanAction {
		private static final long serialVersionUID = 8125427830882845020L;
		
		private final Orient d_orient;
		
		public FlipExtrusion(Orient orient) {
			super(orient.name, DrawGridCellTool.this.d_orient == orient);
			d_orient = orient;
		}
		
		@Override protected void stateChanged() {
			if(isSelected()) {
				setOrient(d_orient);
			}
		}
	}
	
	/* Show the temp block to the user */
	private void showBlock() {
		if(!d_blockVis) {
			fireUpdate(TEMP_BLOCK_ID, GeomNodeUtil.newNode(d_block), null);
			d_blockVis = true;
		}
	}
	
	/* Hide the temp block from the user */
	private void hideBlock() {
		if(d_blockVis) {
			fireRemove(TEMP_BLOCK_ID);
			d_blockVis = false;
		}
	}
	
	/* Update the temp block, don't refresh screen */
	private void updateBlock() {
		// A null result leaves the previous temp block and grid cell in place, so the preview
		// stays at its last valid position.
		Pair<AABox, IPolygon> result = getBlockCoordsGeom();
		
		if(result != null) {
			AABox box = result.v1;
			// The temp block is rebuilt from the box corners each time; the trailing 0 is passed
			// as given by every construction in this tool.
			d_block = new AABoxGeom(box.getMin(), box.getMax(), 0);
			d_gridCell = result.v2;
			fireUpdate(TEMP_BLOCK_ID, GeomNodeUtil.newNode(d_block), null);
		}
	}
	
	@Override
	public void activate() {
		d_block = new AABoxGeom(new Point3d(0, 0, 0), new Point3d(0, 0, 0), 0);
		d_gridCell = null;
		super.activate();
	}
	
	/* Get the coordinates of the block */
	private Pair<AABox, IPolygon> getBlockCoordsGeom() {
		Unit u = Geometry.LU;
		
		// Get the geometry information
		DrawProps props = getProps();
		double depthMin = props.get(DrawProps.LOCATION).getValue(u);
		double height = props.get(DrawProps.HEIGHT).getValue(u);
		double halfThickness = props.get(DrawProps.THICKNESS).getValue(u) * 0.5;
		
		// Get the 3D pick ray
		CursorTool.Ray pickRay = getPickRay();
		
		// Pick the grid cell
		if(getView().getCamera() instanceof OrthoCamera) {
			// First see if we can hit an existing grid cell
			IsectInfo cellIsect = pickGridCell(pickRay.begin, pickRay.dir);
			IPolygon pickedCell = null;
			Vector3d extrudeDir;
			AABox bounds;

			if(cellIsect != null) {
				// The cell collector only produces face hits, so a hit here is expected to carry a
				// polygon primitive.
				assert(cellIsect.getPrim != null);
				IPrimitive prim = cellIsect.getPrim.get();
				assert(prim instanceof IPolygon);
				
				IPolygon poly = (IPolygon)prim;
				bounds = poly.getBoundingBox(new AABox());
				extrudeDir = poly.getNormal(true);
				pickedCell = poly;
			}
			else {
				// We didn't hit a grid cell - this should generate a cell going directly into
				// the screen
				// Find the intersection between the pick ray and a plane through the origin,
				// with normal equal to the camera view direction

				extrudeDir = new Vector3d(getView().getCamera().getViewVector());
				// Normalized so the plane built from it below is a unit-normal plane through the
				// origin.
				extrudeDir.normalize();
				
				Plane3d isectPlane = new Plane3d(extrudeDir.x, extrudeDir.y, extrudeDir.z, 0);
				
				Point3d pisect = Inter3D.linePlaneIntersection(
					pickRay.begin, pickRay.dir, isectPlane, 1e-06);

				// Null when the ray runs parallel to the plane within the 1e-06 tolerance; no
				// block is produced for that mouse position.
				if(pisect == null) {
					return null;
				}

				// Generate a temp block around the intersection point - the proper geometry cannot be
				// generated yet because only a single point (mouse location) is fixed
				bounds = new AABox(
					pisect.x - halfThickness, pisect.y - halfThickness, pisect.z - halfThickness,
					pisect.x + halfThickness, pisect.y + halfThickness, pisect.z + halfThickness);
			}

			// Update the grid cell
			Point3d min = bounds.getMin();
			Point3d max = bounds.getMax();
			
			// Generate the block as a regular block with thickness
			int closestAxis = Util.getClosestAxis(extrudeDir);

			// For example, with location 2 and height 3 on the Z axis, min.z becomes 2 and max.z
			// becomes 5 whatever the picked cell's own Z was.
			convertPointFromDepth(min, depthMin, closestAxis);
			convertPointFromDepth(max, depthMin + height, closestAxis);

			// Reorders the corners so min stays below max on every axis, which a negative height
			// would otherwise reverse.
			Rectifier.rectify(min, max);

			return new Pair<>(new AABox(min, max), pickedCell);
		}
		else {
			// First, check for snapped objects
			IsectInfo objIsect = null;
			// Only the first snapped object is used as the reference for the projection direction.
			Collection<IsectInfo> objIsects = getP1().snaps;
			if(!objIsects.isEmpty()) {
				objIsect = objIsects.iterator().next();
			}
			
			// Get the location point - if this was snapped, it's the (already-snapped)
			// reference snap.  Otherwise use the (already snapped) 3D point 1 mouse position
			Point3d loc = getP1().referenceSnap;
			
			/***** Determine the projection direction */
			// We use the intersected object as the reference cell, or project along Z-axis
			Vector3d projDir = new Vector3d(0, 0, -1);
			
			if(objIsect != null && objIsect.getPrim != null) {
				IPrimitive prim = objIsect.getPrim.get();
				
				if(prim instanceof IPolygon) {
					Vector3d normal = ((IPolygon)prim).getNormal(true);
					
					// Get the axis closest to perpendicular to the cell, and set the projection
					// direction equal to that axis
					int projAxis = Util3D.getClosestAxis(normal);
					
					// Any axis index other than 0 or 1 falls back to Z.
					switch(projAxis) {
					case 0: projDir = new Vector3d(1, 0, 0); break;
					case 1: projDir = new Vector3d(0, 1, 0); break;
					default: projDir = new Vector3d(0, 0, 1); break;
					}
				}
			}
			
			/***** Pick a grid cell in the pre-determined direction */
			IsectInfo cellIsect = pickGridCell(loc, projDir);
			
			/* If we found a suitable grid cell, move the polygon to the intersection location.
			 * Otherwise, generate a temp cell perpendicular to the projection direction */
			IPolygon pickedCell = null;
			IPolygon cell;
			
			if(cellIsect != null && cellIsect.getPrim != null) {
				IPrimitive prim = cellIsect.getPrim.get();
				assert(prim instanceof IPolygon);
				cell = (IPolygon)prim;
				pickedCell = cell;
				
				// The picked cell lies where the projection ray met it; translating by this vector
				// carries it to the snapped location so the block is drawn at the cursor.
				Vector3d moveVec = Util3D.vector(cellIsect.isectPoint, loc);
				ITransform xform = TransformUtil.translate(moveVec.x, moveVec.y, moveVec.z);
				cell = cell.transform(xform.getInfo(), 0);
			}
			else {
				Point3d p = loc;
				
				// With no grid cell hit, a square of side thickness centred on the location is
				// built perpendicular to the projection axis; the byte gives that axis.
				if(Math.abs(projDir.x) == 1) {
					cell = new AARectangle((byte)0, p.x, p.y - halfThickness, p.z - halfThickness,
						p.y + halfThickness, p.z + halfThickness, false);
				}
				else if(Math.abs(projDir.y) == 1) {
					cell = new AARectangle((byte)1, p.y, p.x - halfThickness, p.z - halfThickness,
						p.x + halfThickness, p.z + halfThickness, false);
				}
				else {
					cell = new AARectangle((byte)2, p.z, p.x - halfThickness, p.y - halfThickness,
						p.x + halfThickness, p.y + halfThickness, false);
				}
			}
			
			/***** Extrude the polygon to form the grid cell */
			// The extrusion direction is the cell normal, pointed toward or away from the
			// camera as chosen by the user
			Vector3d normal = cell.getNormal(true);
			Vector3d extrudeDir = Util3D.normalize(normal);

			// A positive dot means the normal points along the view ray, that is away from the
			// camera, so it is flipped when extrusion toward the camera is wanted, and the
			// reverse.
			double dot = extrudeDir.dot(pickRay.dir);
			if((dot > 0 && d_orient == Orient.TOWARD_CAMERA)
			|| (dot < 0 && d_orient == Orient.AWAYFROM_CAMERA)) {
				extrudeDir.negate();
			}
			// Scaling after the flip keeps the extrusion length equal to the height property in
			// either direction.
			extrudeDir.scale(height);

			// Now extrude the cell
			ExtrudedPoly epoly = new ExtrudedPoly(cell, extrudeDir);

			return new Pair<>(epoly.getBoundingBox(new AABox()), pickedCell);
		}
	}
	
	/**
	 * Replaces only the coordinate on the given axis; any axis outside 0 to 2 leaves the point
	 * unchanged.
	 */
	protected static void convertPointFromDepth(Point3d point, double depth, int axis) {
		switch(axis) {
		case 0: point.set(depth,   point.y, point.z); break;
		case 1: point.set( point.x, depth,   point.z); break;
		case 2: point.set( point.x,  point.y, depth); break;
		default: break;
		}
	}
	
	/**
	 * Set the extrusion orientation of this tool.
	 */
	protected void setOrient(Orient orient) {
		d_orient = orient;

		// The preview is rebuilt at once so a context menu or toggle change shows without moving
		// the mouse.
		updateBlock();
		repaintSurface();
	}
	
	/**
	 * Check for a hit on the currently-selected grid mesh object block cells.
	 */
	protected IsectInfo pickGridCell(Point3d rayBegin, Vector3d rayDir) {
		IGridSnapper gridSnapper = ((ModelView)getModelView()).getCurrentSnapperObj();
		
		// With no current grid snapper there are no cells to pick, and callers fall back to
		// generated geometry.
		if(gridSnapper == null) { return null; }
		
		// Setting screen depth to 1 projects the ray start onto the far depth, giving the segment
		// end used to limit the cell search.
		Point3d sc = getView().worldToScreen(rayBegin);
		sc.z = 1.;
		Point3d p2 = getView().screenToWorld(sc);
		
		// Pick the grid cell
		final List<IsectInfo> isects = new ArrayList<>();
		final TaskProgress progress = new TaskProgress();
		IIsectCollector isectsColl = new IIsectCollector() {
			@Override
			public void addFace(Object obj, Point3d p, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimProps props) {
				// Distance along the ray is stored as proximity so hits can be ordered nearest
				// first.
				double zDist = Util3D.tOnLine(rayBegin, rayDir, p);
				isects.add(new IsectInfo(GeomType.FACE, obj, p, (Supplier<IPrimitive>)(Supplier)getPrim, props, new RayPointProx(zDist, 0.)));
			}
			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type) {assert false;}
			@Override
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {assert false;}
			@Override
			public TaskProgress getProgress() {return progress;}
		};
		
		LineSegRTreeTest los = new LineSegRTreeTest(rayBegin, p2);
		gridSnapper.pickCells(isectsColl, rayBegin, rayDir, los);
		
		if(isects.isEmpty()) {
			return null;
		}
		else {
			// Sort by Z distance
			Collections.sort(isects, new Comparator<IsectInfo>() {
				@Override public int compare(IsectInfo o1, IsectInfo o2) {
					return o1.prox.compareTo(o2.prox);
				}
			});
			
			// After the ascending sort the first entry is the cell nearest the ray start.
			return isects.iterator().next();
		}
	}
	
	/* Add the new block to the block list */
	private void addBlock() {
		// Get the extents of the new block - if we have a grid cell, use that, otherwise use the block
		AABox bounds = d_gridCell != null ? d_gridCell.getBoundingBox(new AABox()) :
			d_block.getBoundingBox(new AABox());
		Point3d min = bounds.getMin();
		
		// If a block with similar coordinates has already been placed, skip
		if(d_coordsUsed.contains(min)) { return; }
		
		d_coordsUsed.add(min);
		// The current temp block object is stored directly; updateBlock replaces the field with a
		// new box rather than editing it, so stored blocks keep their shape.
		AABoxGeom newBlock = d_block;
		
		// The list index doubles as the display id, matching the removal loop on release that
		// clears ids 0 to size minus 1.
		fireUpdate(d_blocksToAdd.size(), GeomNodeUtil.newNode(newBlock), null);
		d_blocksToAdd.add(newBlock);
	}
	
	/* Get a message describing the current tool state to the user */
	@Override
	protected String getStatusMessage() {
		Pair<AABox, IPolygon> result = getBlockCoordsGeom();
		
		return result == null ? "" : String.format(Intl.intl("Grid cell: %1$s -> %2$s [%3$s x %4$s x %5$s]"),
			toString(result.v1.getMin()), toString(result.v1.getMax()),
			toString(result.v1.getWidth()), toString(result.v1.getDepth()),
			toString(result.v1.getHeight()));
	}
	
	@Override public void pointAdded(MouseHistory history, MouseHistory.Point p) {}
	
	/* Class for handling mouse events */
	protected static class Func extends APyroTool.ToolFunc<DrawGridCellTool> {
		@Override public void mouseEntered(DrawGridCellTool tool, MouseEvent e) {
			super.mouseEntered(tool, e);
			
			tool.showBlock();
			tool.updateBlock();
			tool.repaintSurface();
		}
		
		@Override public void mouseExited(DrawGridCellTool tool, MouseEvent e) {
			super.mouseExited(tool, e);
			
			tool.hideBlock();
			tool.repaintSurface();
		}
		
		@Override public void mouseMoved(DrawGridCellTool tool, MouseEvent e) {
			super.mouseMoved(tool, e);
			
			tool.updateBlock();
			tool.repaintSurface();
		}
		
		@Override public void mousePressed(DrawGridCellTool tool, MouseEvent e) {
			super.mousePressed(tool, e);
			
			// Only the left button places blocks; other buttons keep the base handling only.
			if(e.getButton() != MouseEvent.BUTTON1) { return; }
			
			tool.setConsumeEvents(true);
			// Adding on press as well as on release and drag makes a single click place a block.
			tool.addBlock();
			tool.repaintSurface();
		}
		
		@Override public void mouseReleased(DrawGridCellTool tool, MouseEvent e) {
			super.mouseReleased(tool, e);
			
			if(e.getButton() != MouseEvent.BUTTON1) { return; }
			
			// The release position is added before finishing; a duplicate of the press position is
			// skipped by the coordinate set.
			tool.addBlock();
			tool.hideBlock();
			tool.fireFinish(true);
			
			// The preview is shown again after finishing so the next placement stays visible while
			// the cursor remains in the view.
			tool.showBlock();
			for(int m = 0; m < tool.d_blocksToAdd.size(); m++) {
				tool.fireRemove(m);
			}
			
			// Both collections are cleared together so the duplicate check starts fresh for the
			// next stroke.
			tool.d_blocksToAdd.clear();
			tool.d_coordsUsed.clear();
			
			tool.setConsumeEvents(false);
			tool.finish();
			tool.repaintSurface();
		}
		
		@Override public void mouseDragged(DrawGridCellTool tool, MouseEvent e) {
			super.mouseDragged(tool, e);
			
			// Primarily concerned with adding blocks on left-drag
			if(!tool.isDragging(MouseEvent.BUTTON1)) { return; }
			
			tool.updateBlock();
			tool.addBlock();
			tool.repaintSurface();
		}
	}
}
