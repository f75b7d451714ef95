/*
 * Lets the user pick a point on existing geometry and reports it to a listener, which also
 * supplies the snap mode and filter. Moving, dragging and pressing do nothing. A left-button
 * release takes the first snap of P1, converts it to a unit point and passes it with its object to
 * the listener. Any other button, or a cancel, ends picking, and the status line shows the latest
 * constrained point.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

/**
* A cursor tool for selecting a point from existing geometry.
*/
public class PointPicker extends AToolFunction<CursorTool> {
	private final Component d_renderComp;
	private final MerlinData  d_data;
	/**
	 * May be null; then snapping is off, releases are ignored and cancel does nothing.
	 */
	private IPointPickListener d_listener;

	/**
	 * @param data The merlin data
	 * @param renderComp The render component
	 */
	public PointPicker(MerlinData data, Component renderComp) {
		d_data = data;
		d_renderComp = renderComp;
	}

	/**
	 * Set the listener for this action
	 */
	public void setListener(IPointPickListener listener) {
		d_listener = listener;
	}

	//----

	@Override
	public Cursor getCursor(CursorTool tool) {
		return null;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
		// Without a listener, snapping is NONE with no filter.
		return d_listener != null? d_listener.getSnapInfo(tool)
			: new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
	}

	@Override
	public boolean showDragGuides(CursorTool tool) {
		return false;
	}

	//----

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e) {
		// do nothing
	}
	
	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e) {
		// do nothing
	}
	
	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
		// do nothing
	}

	@SuppressWarnings("unchecked")
	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		// Nothing is reported until P0 exists and a listener is set.
		if (tool.getP0() == null || d_listener == null) {
			return;
		}
		if (e.getButton() != MouseEvent.BUTTON1) {
			// any other button ends picking
			d_listener.stopPicking();
			return;
		}

		Collection<IsectInfo> isects = tool.getP1().snaps;
		if (isects.isEmpty()) {
			return;
		}

		// Only the first snap is used, and its object must implement IMerlinGeomSrc for the cast
		// below to succeed.
		IsectInfo isect = isects.iterator().next();
		UnitPoint3D pickedPoint = MerlinUtil.getUPoint3D(isect.isectPoint);
		d_listener.pointPicked((IMerlinGeomSrc)isect.obj,pickedPoint);
	}

	//----


	@Override
	public void cancel() {
		if(d_listener != null) {
			d_listener.stopPicking();
		}
	}

	//----

	@Override
	public String getStatusMessage(CursorTool tool) {
		CursorTool.SnapInfo snap = tool.getP1();
		// P1's constrained points are preferred, with a fall back to P0 when P1 is absent or has
		// none; the last constrained point is shown.
		if(snap == null || snap.constrained.isEmpty()) {
			snap = tool.getP0();
		}
		if(snap != null && !snap.constrained.isEmpty()) {
			return String.format(Intl.intl("Pick Location: %s"), tool.toString((Point3d)snap.constrained.getLast()));
		}
		else {
			return super.getStatusMessage(tool);
		}
	}

}
