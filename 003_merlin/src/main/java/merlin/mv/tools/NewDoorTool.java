/*
 * Places a door on occupiable egress objects. While the mouse moves without dragging, a one-point
 * door is tried at the cursor's snaps. Press and drag try a two-point door spanning the press
 * snaps (P0) and the current snaps (P1). Release adds the door if it is valid and then always
 * finishes the tool. Both cancel and finish clear the builder's second point before the base
 * handling runs.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IsectInfo;

public class NewDoorTool extends MerlinTool<DoorBuilder>
{
    public NewDoorTool(ModelView mv)
    {
        super(mv, new Func());
        setSnapInfo(SnapMode.FILTERED_TWO_PASS,
                new DefaultFilter(new Class[]{IEgressOccupiable.class}));
    }
    
    @Override
    public void cancel()
    {
        props().setP2(null);
        super.cancel();
    }
    
    @Override
    public void finish()
    {
        props().setP2(null);
        super.finish();
    }
    
    @Override
    protected void toggleModifier()
    {
        // Negates the maximum width, and toggling twice restores it.
        props().setMaxWidth(props().getMaxWidth().negate());
    }
    
    /**
     * Clears P2, then tries each current snap as P1 in order and returns on the first valid door.
     * If none is valid, P1 falls back to the reference snap. The finally block makes resume run
     * even on the early return.
     */
    private void createDoorOnePoint()
    {
        props().pause();
        try {
            props().setP2(null);
            Collection<IsectInfo> isects = getP1().snaps;
            for (IsectInfo ii : isects)
            {
                props().setP1(MerlinUtil.getUPoint3D(ii.isectPoint));
                if (props().isValidDoor()) {
                    return;
                }
            }
            props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
        } finally {
            props().resume();
        }
    }
    
    /**
     * Tries every pairing, with press snaps in the outer loop and current snaps in the inner loop,
     * and stops at the first valid door. For example, 2 press snaps and 3 current snaps give up to
     * 6 checks. The fallback sets only P1, to the current reference snap; P2 keeps the last value
     * tried.
     */
    private void createDoorTwoPoint()
    {
        props().pause();
        try {
            Collection<IsectInfo> isects0 = getP0().snaps;
            Collection<IsectInfo> isects1 = getP1().snaps;
            for (IsectInfo loc1 : isects0)
            {
                props().setP1(MerlinUtil.getUPoint3D(loc1.isectPoint));
                for (IsectInfo loc2 : isects1)
                {
                    props().setP2(MerlinUtil.getUPoint3D(loc2.isectPoint));
                    if (props().isValidDoor()) {
                        return;
                    }
                }
            }
            props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
        } finally {
            props().resume();
        }
    }
    
    protected static class Func extends AToolFunction<NewDoorTool>
    {
        @Override
        public Cursor getCursor(NewDoorTool tool)
        {
            return null;
        }
        
        @Override
        public void mouseMoved(NewDoorTool tool, MouseEvent e)
        {
            if (!tool.isDragging()) {
                tool.createDoorOnePoint();
            }
        }
        
        @Override
        public void mouseDragged(NewDoorTool tool, MouseEvent event)
        {
            tool.createDoorTwoPoint();
        }
        
        @Override
        public void mousePressed(NewDoorTool tool, MouseEvent event)
        {
            // A press uses the same two-point search as a drag.
            tool.createDoorTwoPoint();
        }
        
        @Override
        public void mouseReleased(NewDoorTool tool, MouseEvent e)
        {
            tool.props().pause();
            // A release within tolerance is treated as a click and reverts to one-point placement.
            // The door is added only if the result is valid.
            if (!tool.aboveTolerance(0)) {
                tool.createDoorOnePoint();
            }
            if (tool.props().isValidDoor()) {
                tool.props().addDoor(e.getComponent());
            }
            tool.props().resume();
            tool.finish();
        }
    }
}
