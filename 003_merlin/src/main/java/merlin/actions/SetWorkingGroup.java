/*
 * Changes a floor's working geometry group as an undoable step, applying the change at once and
 * recording its inverse.
 */
package merlin.actions;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;

public class SetWorkingGroup {
    private static class ChangeWorkingGroupOp implements Undo.UndoOp {
        private final Floor floor;
        private final GeomComposite<ICompElement> oldGroup;
        private final GeomComposite<ICompElement> newGroup;

        public ChangeWorkingGroupOp( Floor floor,
                                     GeomComposite<ICompElement> oldGroup,
                                     GeomComposite<ICompElement> newGroup ) {
            this.floor = floor;
            this.oldGroup = oldGroup;
            this.newGroup = newGroup;
        }

        @Override
        public Undo.UndoOp perform(MerlinSelectionModel sel) {
            floor.setWorkingGeomGroup( newGroup );
            // The returned operation has the groups swapped, so performing it restores the old
            // group and in turn yields the redo operation.
            return new ChangeWorkingGroupOp( floor, newGroup, oldGroup );
        }
    }

    public static void setWorkingGroup( MerlinData md, Floor floor, GeomComposite<ICompElement> group ) {
        ChangeWorkingGroupOp op = new ChangeWorkingGroupOp( floor, floor.getWorkingGeomGroup(), group );
        // The change is applied here, and only the inverse that perform returns is stored as the
        // undo entry.
        Undo.insertEntry( md, op.perform( md.selection ) );
    }
}
