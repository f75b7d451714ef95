/*
 * Builds and maintains the displays for goto waypoints, each shown as geometry plus a text label
 * drawn through one text renderer that every display of this manager shares. A waypoint's label is
 * its 1-based position among the waypoints of its parent behavior, so editing a behavior's
 * children can change the labels of waypoints that were not themselves edited. update therefore
 * runs a second pass after the base update. It rebuilds everything when any action is removed.
 * Otherwise it refreshes the waypoints of each behavior that gained actions or reported a children
 * change.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;

import melvotra.scene3d.nativebuffered.TextRenderer;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;

public class BehaviorActionDispMgr extends AMerlinDispMgr<GotoWaypoint, GotoDisplay>
{
    private final ModelView d_mv;
    /**
     * One renderer is handed to every GotoDisplay this manager creates, so font and colour
     * settings made here reach all labels at once.
     */
    private final TextRenderer d_textRenderer;

    public BehaviorActionDispMgr(MerlinData md, ModelView mv, ISceneFinder<GotoWaypoint> sceneFinder)
    {
        super(md, GotoWaypoint.class, sceneFinder);
        d_mv = mv;

        d_textRenderer = new TextRenderer();
        d_textRenderer.setFontSize(12.0F);
        d_textRenderer.setLeaderEnabled(true);
        d_textRenderer.setMode(0);
        d_textRenderer.setRenderType(0);
        d_textRenderer.setPadding(new int[] {4,4,4,4});
        // Takes the font colour from the view's current colour scheme; updateAll calls this again
        // so a changed scheme reaches the shared renderer before the displays are rebuilt.
        updateColors();
    }

    private void updateColors()
    {
        d_textRenderer.setFontColor(d_mv.getColors().getColor(MerlinColors.AXIS_TEXT_COLOR));
    }

    @Override
    public void updateAll()
    {
        updateColors();
        super.updateAll();
    }

    @Override
    protected GotoDisplay createDisplay(GotoWaypoint obj, boolean visible, boolean selected)
    {
        GotoDisplay gd = new GotoDisplay(d_mv.getDisplayProps(), obj, d_textRenderer);
        gd.setVisible(visible);
        gd.setSelected(selected);
        return gd;
    }

    @Override
    public void update(Events events)
    {
        super.update(events);

        IEventRecord<IBehaviorAction> actionEvts = events.getEvents(IBehaviorAction.class);
        // A removal can renumber waypoints in any behavior, so the whole set is rebuilt rather
        // than tracking the affected behaviors.
        if (actionEvts.hasRemovedObjs())
        {
            updateAll();
        }
        else
        {
            IEventRecord<Behavior> behaviorEvts = events.getEvents(Behavior.class);

            //reorder children in changed behaviors
            Set<Behavior> reorderedActionParents = new LinkedIdentityHashSet<>();
            getParents(actionEvts.getAddedObjs(), reorderedActionParents);
            //hierarchical children changed event cannot get involved behaviors, track that event itself instead
            reorderedActionParents.addAll(behaviorEvts.getChangedObjs(MerlinData.CHILDREN_CHANGED));

            for (Behavior b : reorderedActionParents)
                updateDisplays(b.getMembers(GotoWaypoint.class));
        }
    }

    /**
     * Adds the hierarchy parent of each action to parents only when that parent is a Behavior;
     * actions with any other parent, or none, are skipped.
     */
    private void getParents(Collection<IBehaviorAction> actions, Collection<Behavior> parents)
    {
        for (IBehaviorAction action : actions)
        {
            Object parent = getData().hierarchy.getParent(action);

            if (parent instanceof Behavior)
                parents.add((Behavior)parent);
        }
    }
}
