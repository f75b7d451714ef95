/*
 * Builds an action and inserts it into a Behavior, with subclasses supplying `create`, `reset` and
 * `isValid`. Selection changes call `update`, which records the target Behavior and the action
 * after which to insert. `commit` creates the action and adds it through an undoable operation.
 * Each state change fires the matching property event, so the UI can follow along.
 */
package merlin.builders;

import java.awt.Component;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public abstract class ABehaviorActionBuilder extends MerlinProps implements IEventObserver
{
    public final static Object BEHAVIOR_CHANGED = "ABehaviorActionBuilder.BEHAVIOR_CHANGED";
    
    public final static Object COMMITTED = "ABehaviorActionBuilder.COMMITTED";
    
    public final static Object CANCELLED = "ABehaviorActionBuilder.CANCELLED";

    public final static Object VALIDITY = "ABehaviorActionBuilder.VALID";
    
    private final MerlinData d_data;

    private Behavior d_currentBehavior;
    
    private IBehaviorAction d_insertAfterAction;
    
    public ABehaviorActionBuilder(MerlinData md)
    {
        d_data = md;
        SelectionObserver.add(this, Behavior.class, IBehaviorAction.class);
    }
    
    protected abstract IBehaviorAction create();
    
    protected abstract void reset();
    
    @Override
    public void update(Events events)
    {
        Behavior behavior = null;
        IBehaviorAction action = null;
        // When the selection is only Behaviors, the first becomes the target and there is no
        // insert point. When it is only actions, the first is the insert point and its hierarchy
        // parent, cast to Behavior, is the target. Otherwise both are null.
        if( d_data.selection.isExclusive(Behavior.class) )
            behavior = d_data.selection.getSelected(Behavior.class).iterator().next();
        else if( d_data.selection.isExclusive(IBehaviorAction.class) )
        {
            action = d_data.selection.getSelected(IBehaviorAction.class).iterator().next();
            //find the parent Behavior
            behavior = (Behavior)d_data.hierarchy.getParent(action);
        }
        
        setCurrentBehavior(behavior, action);
    }

    protected void setCurrentBehavior(Behavior behavior, IBehaviorAction insertAfterAction)
    {
        // If `lock()` fails, the state is left as it was and no event fires.
        if( !lock() ) return;
        this.d_currentBehavior = behavior;
        this.d_insertAfterAction = insertAfterAction;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
    }

    public Behavior getCurrentBehavior() {return d_currentBehavior;}

    public IBehaviorAction getInsertAfterAction() {return d_insertAfterAction;}
    
    public void cancel()
    {
        reset();
        firePropChanged(CANCELLED);
    }

    public abstract boolean isValid();
    
    public void commit(Component c)
    {
        assert d_currentBehavior != null;
        // The assert is checked only when assertions are enabled. An invalid builder returns
        // silently without firing `COMMITTED`.
        if( !isValid() ) return;
        
        // The action is created before the operation runs, so `create` sees the builder state
        // before `reset` clears it.
        final IBehaviorAction newAction = create();
        
        AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                md.beginWrite();
                try
                {
                    Undo.begin(Intl.intl("Add Action"));
                    int ix = 0;
                    
                    IBehaviorAction insertAfter = d_insertAfterAction;
                    // A terminal action ignores the chosen insert point and goes after the last
                    // flattened action.
                    if( newAction.isTerminal() )
                        for(IBehaviorAction ba : d_currentBehavior.flatten(IBehaviorAction.class))
                            insertAfter = ba;
                    
                    // The index counts members up to and including `insertAfter`, but it stops
                    // before the first terminal member, so nothing is placed after one. With
                    // members A, B, T (terminal) and `insertAfter` = A, the index is 1. With
                    // `insertAfter` null, the index is 2, just before T.
                    for(IBehaviorAction ba : d_currentBehavior.getMembers(IBehaviorAction.class))
                    {
                        if( ba.isTerminal() ) break;
                        ix++;
                        if( ba == insertAfter ) break;
                    }
                    
                    AddObject.add(md, d_currentBehavior, ix, newAction);
                    Undo.end(md);
                }
                finally {md.endWrite();}
                // The builder is reset only after the write section ends, and only inside the
                // operation.
                reset();
            }
        };
        
        UIHook.run(c, "ABehaviorActionBuilder.commit", op, 4);
        
        firePropChanged(COMMITTED);
    }
}
