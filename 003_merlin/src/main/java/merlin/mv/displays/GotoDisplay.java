/*
 * Draws one goto waypoint as its geometry plus a number label placed at the waypoint's location.
 * The label is the waypoint's 1-based position among the GotoWaypoint members of its parent
 * behavior. That position is looked up through the application-wide data hierarchy each time
 * update runs, and the label is empty when the parent is not a Behavior. Selection affects only
 * the geometry, while visibility applies to both parts.
 */
package merlin.mv.displays;

import merlin.MerlinApp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.nativebuffered.TextRenderer;

public class GotoDisplay implements IMerlinDisplay
{
    private final GotoWaypoint d_waypoint;
    private final GeomDispMgr.Display d_geom;
    private final StringRenderer d_number;

    public GotoDisplay(MerlinDispProps dispProps, GotoWaypoint waypoint, TextRenderer textRenderer)
    {
        d_waypoint = waypoint;

        d_geom = new GeomDispMgr.Display(dispProps, waypoint);
        d_number = new StringRenderer();
        d_number.setRenderer(textRenderer);
        // Sets the location and text at construction, so the label is correct before the first
        // update call.
        update();
    }

    @Override
    public IDisplayable[] getDisplayObjs()
    {
        return new IDisplayable[] { d_geom, d_number };
    }

    @Override
    public void setSelected(boolean selected)
    {
        d_geom.setSelected(selected);
    }

    @Override
    public void setVisible(boolean visible)
    {
        d_geom.setVisible(visible);
        d_number.setVisible(visible);
    }

    @Override
    public void update()
    {
        d_geom.update();

        d_number.setLocation(d_waypoint.getLocation(), null);
        int ix = getIndex();
        // For example, the third waypoint of a behavior has index 2 and shows "3"; an index of -1
        // gives an empty label rather than "0".
        final String text = ix >= 0 ? Integer.toString(ix + 1) : "";
        d_number.setString(text);
    }

    /**
     * Returns the index of the waypoint within its parent behavior. Returns -1 if not found.
     */
    private int getIndex()
    {
        Object parent = MerlinApp.getApp().getData().hierarchy.getParent(d_waypoint);
        if (parent instanceof Behavior)
        {
            int ix = 0;
            for (GotoWaypoint gw : ((Behavior) parent).getMembers(GotoWaypoint.class))
            {
                if (gw == d_waypoint)
                    return ix;
                ix++;
            }
        }
        return -1;
    }

}
