/*
 * Undo operation that sets a group's element order and returns its own inverse. perform() builds
 * the opposite op, with the old and new orders swapped, before calling reorder. Performing the
 * returned op restores the earlier order, and performing that op's result applies the new order
 * again.
 */
package merlin.actions;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinSelectionModel;

/**
 * Undo operation representing a change in the order of elements in a
 * group.
 */
public class ReorderGroupOp implements Undo.UndoOp {
    
    private final Composite<ICompElement> d_group;
    private final Collection<? extends ICompElement> d_oldOrder;
    private final Collection<? extends ICompElement> d_newOrder;
    
    @SuppressWarnings("unchecked")
    public ReorderGroupOp(Composite group,
                   Collection<? extends ICompElement> oldOrder,
                   Collection<? extends ICompElement> newOrder)
    {
        d_group = group;
        d_oldOrder = oldOrder;
        d_newOrder = newOrder;
    }

    @Override
    public Undo.UndoOp perform(MerlinSelectionModel sel) {
        Undo.UndoOp undo = new ReorderGroupOp(d_group, d_newOrder, d_oldOrder);
        d_group.reorder(d_newOrder);
        return undo;
    }
}
