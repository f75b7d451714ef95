/*
 * Drives a CorridorBuilder: point 0 follows snaps while hovering and on a left press, and point 1
 * follows snaps during a left drag. Snapping is limited to face, edge and vertex hits on
 * occupiable objects other than corridors. Every builder change rebuilds a preview in the first
 * tool scene until the builder reports COMPLETED, which finishes the tool. A release within
 * tolerance of the press clears point 1, so a plain click gives the builder a single point.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;

import melvotra.scene3d.nativebuffered.ISceneObject;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

public class NewCorrTool1Pt<T extends CorridorBuilder> extends MerlinTool<T> {
	/**
	 * The preview currently shown in the tool scene, or null when there is none; each update
	 * replaces it.
	 */
	private GeomDispMgr.Display d_lastDisplay = null;

	public NewCorrTool1Pt(ModelView mv) {
		super(mv, new Func<T>());
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new SnapFilter());
	}

	private class SnapFilter extends DefaultFilter {
		public SnapFilter() {
			super(new Class[] { IEgressOccupiable.class }, //
					new GeomType[] { GeomType.FACE_EDGE, GeomType.FACE_VERTEX, GeomType.FACE });
		}

		@Override
		public boolean acceptPickObjType(Class type) {
			// Types assignable to EgressCorridor are rejected even when the base filter accepts
			// them as occupiable.
			return super.acceptPickObjType(type) && !EgressCorridor.class.isAssignableFrom(type);
		}
	}

	@Override
	public void activate() {
		super.activate();
	}

	@Override
	public void deactivate() {
		// Repaints are paused so that removing the preview and deactivating cause a single redraw.
		pauseRepaint();
		removeLastDisplay();
		super.deactivate();
		resumeRepaint();
	}

	@Override
	protected void propsChanged(T props, Object arg) {
		// COMPLETED is checked before redrawing, so a finished corridor leaves the tool without
		// building a new preview.
		if (props().aPropChanged(CorridorBuilder.COMPLETED)) {
			// done
			finish();
			return;
		}
		updateDisplay();
	}

	@Override
	public void cancel() {
		props().cancel();
		super.cancel();
	}

	private void updateP1(Iterable<IsectInfo> isects) {
		props().pause();
		// Both points are cleared first, so a point 1 left over from an earlier drag does not
		// carry over; point 0 then takes the first snap for which the builder is valid.
		props().setPoint(0, null, true);
		props().setPoint(1, null, true);
		for (IsectInfo ii : isects) {
			props().setPoint(0, ii.isectPoint, true);
			if (props().isValid()) {
				break;
			}
		}
		props().resume();
		repaintSurface();
	}

	private boolean isOnePoint() {
		return !isDragging();
	}

	private boolean isTwoPoint() {
		return isDragging();
	}

	private void removeLastDisplay() {
		if (d_lastDisplay != null) {
			getModelView().getToolScenes()[0].removeSceneObjects(new ISceneObject[] { d_lastDisplay });
			d_lastDisplay = null;
			repaintSurface();
		}
	}

	private void updateDisplay() {
		pauseRepaint();
		removeLastDisplay();
		// When the builder produces nothing, the old preview is still removed and no new one is
		// added.
		if (props().build() != null) {
			GeomDispMgr.Display disp = new GeomDispMgr.Display(((ModelView) getModelView()).getDisplayProps(),
					props().build());
			getModelView().getToolScenes()[0].addSceneObjects(new ISceneObject[] { disp });
			d_lastDisplay = disp;
			repaintSurface();
		}
		resumeRepaint();
	}

	protected static class Func<PropT extends CorridorBuilder> extends AToolFunction<NewCorrTool1Pt<PropT>> {
		@Override
		public Cursor getCursor(NewCorrTool1Pt<PropT> tool) {
			return null;
		}

		@Override
		public void mouseMoved(NewCorrTool1Pt<PropT> tool, MouseEvent e) {
			tool.updateP1(tool.getP1().snaps);
		}

		@Override
		public void mousePressed(NewCorrTool1Pt<PropT> tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			// A press uses the snaps stored for P0, the press position, instead of the hover snaps
			// from P1.
			tool.updateP1(tool.getP0().snaps);
		}

		@Override
		public void mouseDragged(NewCorrTool1Pt<PropT> tool, MouseEvent e) {
			if (!tool.isDragging(MouseEvent.BUTTON1)) {
				return;
			}
			tool.props().pause();
			for (IsectInfo ii : tool.getP1().snaps) {
				tool.props().setPoint(1, ii.isectPoint, true);
				if (tool.props().isValid()) {
					break;
				}
			}
			tool.props().resume();
		}

		@Override
		public void mouseReleased(NewCorrTool1Pt<PropT> tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			tool.props().pause();
			// If the release is not above the screen-space tolerance from the press, the motion
			// counts as a click and point 1 is cleared before finishing.
			if (!CursorTool.aboveTolerance(0, tool.getP1().referenceSnapSc, tool.getP0().referenceSnapSc)) {
				tool.props().setPoint(1, null, true);
			}
			tool.props().finish(e.getComponent());
			tool.props().resume();
		}
	}
}
