/*
 * Keeps the native agent displays in step with the egress agents. The base manager uses this
 * type's filter to decide which agents get a display, and this subclass routes every creation,
 * removal, visibility, selection and refresh through the AgentRenderer in batches. Each update
 * pass has three steps in order: it first reconciles agents whose profile changed against the
 * filter, then runs the base update, then refreshes agents whose behavior changed. The
 * single-object hooks at the end assert false because only the batched versions are meant to be
 * used.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.Behavior;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import melvotra.geometry.AABox;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.Predicates;

public class AgentDispMgr extends AMerlinDispMgr<EgressAgent, AgentDisplay> {

    /**
     * Renderer that receives every batch of added, removed, updated and selected displays from
     * this manager.
     */
    private final AgentRenderer d_renderer;
    /**
     * Passed to each new AgentDisplay and, through getFilter, decides which agents get a display
     * at all.
     */
    private final AgentDisplayType d_type;

    public AgentDispMgr( MerlinData data, ModelScene egressScene,
                         AgentRenderer ar, AgentDisplayType type ) {
        // The filter comes from the display type: HUMAN accepts every agent, VEHICLE only agents
        // whose profile has a vehicle shape.
        super( data, EgressAgent.class, type.getFilter(),
               new DefSceneFinder( egressScene ) );
        this.d_renderer = ar;
        this.d_type = type;
    }

    // returns bounding box for these agents
    public AABox getBoundingBox( Collection<EgressAgent> agents ) {
        // An empty request returns a default AABox without calling into the renderer.
        if( agents.isEmpty() ) {
            return new AABox();
        }
        ArrayList<AgentDisplay> displays = new ArrayList<>( agents.size() );
        for( EgressAgent agent : agents ) {
            // Agents without a display, for example ones the filter rejected, are skipped, so the
            // box covers only displayed agents.
            AgentDisplay display = this.getDisplay( agent );
            if( display != null ) {
                displays.add( display );
            }
        }
        return this.d_renderer.getBoundingBox( displays );
    }

    @Override
    protected void addDisplays( ModelScene scene,
                                Collection<? extends EgressAgent> objs,
                                Collection<AgentDisplay> disps ) {
        // The displays are handed to the renderer first, and the selection flags for the same
        // agents are sent afterwards.
        this.d_renderer.addDisplays( disps );
        this.updateSelection( objs );
    }

    @Override
    protected void removeDisplays( ModelScene scene,
                                   Collection<AgentDisplay> disp ) {
        this.d_renderer.removeDisplays( disp );
    }

    @Override
    protected AgentDisplay createDisplay( EgressAgent obj, boolean visible,
                                          boolean selected ) {
        // The selected flag is not used here; selection reaches the renderer later through
        // updateSelection in addDisplays.
        AgentDisplay disp = new AgentDisplay( this.d_type, obj );
        disp.setVisible( visible );
        return disp;
    }

    public Object getSelectionObj() {
        return null;
    }

    /**
     * Every agent is expected to already have a display; with assertions disabled a null would be
     * added to the list.
     */
    protected List<AgentDisplay> getAgentDisplays( Collection<? extends EgressAgent> objs ) {
        List<AgentDisplay> displays = new ArrayList<>( objs.size() );
        for( EgressAgent agent : objs ) {
            AgentDisplay disp = this.getDisplay( agent );
            assert disp != null;
            displays.add( disp );
        }
        return displays;
    }

    @Override
    public void update( Events events ) {
        // check if any agent's need to be added or removed
        Predicate<EgressAgent> filter = this.getFilter();
        // Only a filter that is not the accept-all one can change which agents are shown when a
        // profile changes.
        if( !Predicates.alwaysTrue( filter ) ) {
            // some profile property changed, see if anybody needs to be turned on or off
            IEventRecord<EgressAgent> oevts = events.getEvents( this.getType() );
            List<EgressAgent> added = new ArrayList<>(), removed = new ArrayList<>();
            // Only agents whose PROFILE property changed are checked. For example, a VEHICLE-type
            // agent whose profile loses its vehicle shape still has a display but now fails the
            // filter, so it goes into removed.
            for( EgressAgent agent : oevts.getChangedObjs( EgressAgent.PROFILE ) ) {
                boolean isDisplayed = this.getDisplay( agent ) != null;
                boolean shouldDisplay = filter.test( agent );
                if( isDisplayed != shouldDisplay ) {
                    if( isDisplayed ) {
                        removed.add( agent );
                    } else {
                        added.add( agent );
                    }
                }
            }
            this.addDisplays( added );
            this.removeDisplays( removed );
        }

        // The base update runs after membership is reconciled, so it sees the added and removed
        // displays.
        super.update( events );
        // see if any behaviors have changed. to do this, first build set of changed behaviors, then loop
        // over all agents to see if they refer to a changed behavior
        List<EgressAgent> updateAgents = new ArrayList<>();
        // The changed behaviors are collected into a set first, so each agent in the loop needs
        // only one contains lookup.
        Set<Behavior> changedBehaviors = events.getEvents( Behavior.class ).getChangedObjs();
        if( !changedBehaviors.isEmpty() ) {
            for( EgressAgent agent : this.getObjs() ) {
                if( changedBehaviors.contains( agent.getBehavior() ) ) {
                    updateAgents.add( agent );
                }
            }
        }
        // When no behavior changed the list is empty, and updateDisplays returns before any native
        // call.
        this.updateDisplays( updateAgents );
    }

    @Override
    public void updateDisplays( Collection<? extends EgressAgent> objs ) {
        if( objs.isEmpty() ) {
            return;
        }
        // call update on displays, then set their visibility
        for( EgressAgent agent : objs ) {
            // Each agent passed in must have a display, because the result is used without a null
            // check.
            AgentDisplay disp = this.getDisplay( agent );
            disp.update();
            disp.setVisible( this.isVisible( agent ) );
        }
        // All displays are refreshed first and then reported in one CHANGE_GENERAL batch, after
        // which their selection is resent.
        this.d_renderer.agentsUpdated( this.getAgentDisplays( objs ),
                                       AgentRenderer.CHANGE_GENERAL );
        this.updateSelection( objs );
    }

    @Override
    protected void updateVisibility( Collection<? extends EgressAgent> objs ) {
        // we can batch these together to reduce number of native messages, so compile collection of displays here
        List<AgentDisplay> displays = new ArrayList<>( objs.size() );
        for( EgressAgent obj : objs ) {
            AgentDisplay display = this.getDisplay( obj );
            assert display != null;
            display.setVisible( this.isVisible( obj ) );
            displays.add( display );
        }
        this.d_renderer.agentsUpdated( displays, AgentRenderer.CHANGE_VISIBILITY );
    }

    @Override
    protected void updateSelection( Collection<? extends EgressAgent> objs ) {
        List<AgentDisplay> displays = new ArrayList<>( objs.size() );
        // selection[i] belongs to displays.get(i); the renderer asserts that both have the same
        // length.
        boolean[] selection = new boolean[objs.size()];
        int ix = 0;
        for( EgressAgent agent : objs ) {
            AgentDisplay disp = this.getDisplay( agent );
            assert disp != null;
            displays.add( disp );
            selection[ix++] = this.isSelected( agent );
        }
        this.d_renderer.updateAgentSelection( displays, selection );
    }

    /**
     * Per-object update, selection and visibility hooks are replaced by the batched overrides
     * above and assert if reached.
     */
    @Override
    protected void updateDisplay( EgressAgent obj, AgentDisplay disp ) {
        // shouldn't be called through this
        assert false;
    }

    @Override
    protected void updateSelection( EgressAgent obj, AgentDisplay display ) {
        assert false;
    }

    @Override
    protected void updateVisibility( EgressAgent obj, AgentDisplay display ) {
        assert false;
    }
}
