/*
 * Drives two-point builders from mouse input on the working plane. The first press sets P1. A
 * press after P1 is committed sets P2. Moving the mouse previews whichever point is still open,
 * with the commit flag false. On release, a drag past the tolerance commits P2. If the builder can
 * then complete, it is completed and the tool finishes. The status line describes one point or
 * both, depending on how far the input has got.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.ATwoPointBuilder;
import merlin.mv.ModelView;

public abstract class ANewTwoPointTool<T extends ATwoPointBuilder> extends NewPlanarGeomTool<T>
{
    public ANewTwoPointTool(ModelView mv) {
        this(mv, new Func<>());
    }
    
    public ANewTwoPointTool(ModelView mv, Func<T> func) {
        super(mv, func);
    }
    
	protected abstract int getTolMode();
	
	@Override
	protected String getStatusMessage()
	{
		// Until P1 is committed, its stored location may be missing, so the current add location
		// stands in for the message.
		Point3d p1 = getLoc(props().getP1());
		if (p1 == null)
			p1 = getAddLoc();
		if (!props().isP1Committed())
			return getOnePointMessage(p1);
		else
		{
			Point3d p2 = getLoc(props().getP2());
			// P2 has no location yet, so the inherited status message is shown instead of the
			// two-point one.
			if (p2 == null)
				return super.getStatusMessage();
			return getTwoPointMessage(p1, p2);
		}
	}
	
	protected abstract String getOnePointMessage(Point3d point);
	
	protected abstract String getTwoPointMessage(Point3d p1, Point3d p2);
	
	protected static class Func
		<PropT extends ATwoPointBuilder>
	extends NewPlanarGeomTool.Func<PropT, ANewTwoPointTool<PropT>>
	{
		
		@Override
		public void mousePressed(ANewTwoPointTool<PropT> tool, MouseEvent e)
		{
			// A null location means the cursor is not over the working plane, so the press is
			// ignored.
			Point2d point = tool.getPlanarAddLoc();
			if (point == null)
				return;
			
			if (!tool.props().isP1Committed())
				tool.props().setP1(point, true);
			else
				tool.props().setP2(point, true);
		}
		
		@Override
		public void mouseReleased(ANewTwoPointTool<PropT> tool, MouseEvent e)
		{
			boolean completed = false;
			
			// Pausing the builder groups the P2 update and completion into one change
			// notification, which is delivered by resume.
			tool.props().pause();
			
			Point2d point = tool.getPlanarAddLoc();
			// A press and release without enough drag leaves P2 open, so the next click supplies
			// it. A drag past the tolerance sets P2 at the release point.
			if (tool.dragAboveTolerance(tool.getTolMode()) && (point != null))
				tool.props().setP2(point, true);
			
			if (tool.props().canComplete())
			{
				tool.props().complete(e.getComponent());
				completed = true;
			}
			
			tool.props().resume();
			
			// finish runs only after resume, so listeners see the completed state before the tool
			// shuts down.
			if (completed)
				tool.finish();
		}
		
		@Override
		public void mouseMoved(ANewTwoPointTool<PropT> tool, MouseEvent e)
		{
			Point2d point = tool.getPlanarAddLoc();
			if (point == null)
				return;
			
			// The uncommitted point follows the cursor: P1 before the first click, P2 after it.
			if (tool.props().isP1Committed())
				tool.props().setP2(point, false);
			else
				tool.props().setP1(point, false);
		}
	}
}
