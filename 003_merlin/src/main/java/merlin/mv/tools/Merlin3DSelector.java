/*
 * Turns single-click and box picks in the 3D view into selection changes. Each select method
 * builds an AMerlinOp and hands it to UIHook. When the op runs, it finds hits with
 * ISelectionLogic.find, using the filter from getSelectionFilter, and passes the hit objects to
 * MerlinSelectionLogic together with four flags read from the mouse event: Ctrl adds to the
 * selection, Alt selects the parent, a left double-click edits, and a popup trigger shows meta
 * information.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point2d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinSelectionLogic;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.ISelectionLogic;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.theUtil;

/**
 * Basic implementation of <code>ISelectionLogic</code> that computes
 * selected items using {@link GeomPicker} and {@link MerlinSelectionLogic}.
 */
public class Merlin3DSelector implements ISelectionLogic
{
	private static final double PICK_TOL_PX = 10;
	private final GeomPicker d_snapper;
	private final MerlinSelectionLogic d_selLogic;
	
	public Merlin3DSelector(GeomPicker snapper)
	{
		d_snapper = snapper;
		d_selLogic = new MerlinSelectionLogic();
	}
	
	/**
	 * Accepts only IMerlinObj instances; a subclass can override this to change which hits count
	 * for both single and multiple selection.
	 */
	protected IIsectFilter getSelectionFilter(final CursorTool tool)
	{
		return new DefaultFilter(IMerlinObj.class);
	}
	
	public void selectSingle(final CursorTool tool, final MouseEvent e, final Point2d viewPoint, final GeomPicker picker)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				// The pick is computed inside run, using the picker passed to selectSingle, and
				// its IsectInfo hits are reduced to their objects before handing off.
				Collection<IsectInfo> isects = ISelectionLogic.find(tool, picker, viewPoint, getSelectionFilter(tool));
				d_selLogic.handleSelectionSingle(
					app, md, e.getComponent(), e.getLocationOnScreen(),
					shouldAddToSel(e), shouldSelectParent(e), shouldEditObjs(e), shouldShowMeta(e),
					getSelectedFromIsects(isects));
			}
		};
		UIHook.run(e.getComponent(), "Merlin3DSelector.selectSingle", op, 4);
	}
	
	public void selectMultiple(final CursorTool tool, final MouseEvent e, final Point2d viewPoint1, final Point2d viewPoint2, final GeomPicker picker)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				// Box selection returns objects directly, so no IsectInfo conversion is needed
				// here.
				Collection<Object> objects = ISelectionLogic.find(tool, picker, viewPoint1, viewPoint2, getSelectionFilter(tool));
				d_selLogic.handleSelectionMultiple(
					app, md, e.getComponent(), e.getLocationOnScreen(),
					shouldAddToSel(e), shouldSelectParent(e), shouldEditObjs(e), shouldShowMeta(e), objects);
			}
		};
		UIHook.run(e.getComponent(), "Merlin3DSelector.selectMultiple", op, 4);
	}
	
	private boolean shouldAddToSel(MouseEvent e)
	{
		// Only the Ctrl bit is masked out, so extra modifiers such as Shift do not change the
		// result.
		return (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
	}
	
	private boolean shouldSelectParent(MouseEvent e)
	{
		return e.isAltDown();
	}
	
	private boolean shouldEditObjs(MouseEvent e)
	{
		// True only on the second click of a left-button sequence; a triple click (count 3)
		// returns false.
		return e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2;
	}
	
	private boolean shouldShowMeta(MouseEvent e)
	{
		// Popup-trigger detection is platform dependent in AWT: on some systems it is true on
		// press, on others on release.
		return e.isPopupTrigger();
	}
	
	private static Collection<Object> getSelectedFromIsects(Collection<IsectInfo> isects)
	{
		return theUtil.map(isects, (obj) -> obj.obj);
	}
}
