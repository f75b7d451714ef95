/*
 * Makes one floor the active floor as an undoable change, then hides the agents and floors
 * composites while showing that floor. The action is enabled only when exactly one object is
 * selected and it is a Floor; run then applies setActiveFloor2 under the write lock.
 * setActiveFloor does the same for a floor passed in directly, handing the work to UIHook as its
 * own operation.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

public class SetActiveFloor extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook( new SetActiveFloor(),
                                                     Intl.intl( "Set as Active Floor" ) );

    public SetActiveFloor() {
        // Subscribing for Object.class means any selection change, addition or removal re-runs
        // update; the update( null ) call sets the initial state, which works because update never
        // reads its argument.
        SelectionObserver.add( this, Object.class );
        update( null );
    }

    @Override
    public void update( Events events ) {
        Set<Object> sel = MerlinApp.getApp().getData().selection.getSelected( Object.class );
        // Selected only floor.
        setEnabled( sel.size() == 1 && sel.iterator().next() instanceof Floor );
    }

    @Override
    public void run( MerlinApp app, MerlinData md ) {
        md.beginWrite();
        try {
            Collection<Floor> selFloors = md.selection.getSelected( Floor.class );
            // Returning here still runs the finally block, so the write lock is released even when
            // no floor is selected.
            if( selFloors.isEmpty() ) return;

            Floor floor = selFloors.iterator().next();
            setActiveFloor2( md, floor );
        } finally {
            md.endWrite();
        }
    }

    public static void setActiveFloor( Component c, Floor floor ) {
        final AMerlinOp op = new AMerlinOp() {
            @Override
            public void run( MerlinApp app, MerlinData md ) {
                md.beginWrite();
                try {
                    setActiveFloor2( md, floor );
                } finally {
                    md.endWrite();
                }
            }
        };
        UIHook.run( c, "SetActiveFloor.setActiveFloor", op, 0 );
    }

    public static void setActiveFloor2( MerlinData md, Floor floor ) {
        Undo.begin( Intl.intl( "Change Floor" ) );
        // Restore entries for the floors composite and for every floor are recorded before
        // setActive and the visibility change, so undo can put back both the active floor and each
        // floor's state.
        Undo.insertUndoEntry_restore( md, md.floors );

        Set<Floor> allFloors = new LinkedIdentityHashSet<>( md.floors.getMembers( Floor.class ) );
        Undo.insertUndoEntry_restore( md, allFloors );

        // Update the list of active floors.
        md.floors.setActive( floor );

        // Update the visibility of floors, agents, paths, geometry, etc.
        List<?> toHide = Arrays.asList( new Composite[] { md.agents, md.floors } );
        List<?> toShow = Arrays.asList( floor );
        Visibility.setVisibility( md, toShow, toHide, true );

        Undo.end( md );
    }
}
