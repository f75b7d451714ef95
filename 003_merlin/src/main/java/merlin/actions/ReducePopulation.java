/*
 * Lets the user cut the occupants in the current selection down to a chosen count. Directly
 * selected agents and the occupants of selected occupiable geometry are flattened into one list. A
 * modal dialog asks for the new count and which occupants to keep. The surplus is then taken from
 * the end, the start or a shuffled order of that list and passed to Delete.uiDelete. The action
 * watches the selection and is enabled only while that flattened list is non-empty.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IntVR;
import melvotra.util.Pair;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

/**
 * Reduces the selected occupant population.
 */
public class ReducePopulation extends AMerlinOp implements IEventObserver {
    
    /**
     * Shared instance built when the class loads. Its constructor registers it with the selection
     * observer.
     */
    public static final UIHook UI_HOOK =
        new UIHook(new ReducePopulation(), Intl.intl("Reduce Population..."));

    public ReducePopulation() {
        SelectionObserver.add(this, IMerlinObj.class);
        // update() ignores its argument, so passing null just sets the initial enabled state.
        update(null);
    }
    
    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(!getSelection(md).isEmpty());
    }
    
    @SuppressWarnings("unchecked")
    private Collection<EgressAgent> getSelection(MerlinData md) {
        // Only agents and occupiable geometry pass the filter. Each agent contributes itself and
        // each geometry contributes its occupants, so a room with 5 occupants plus 2 selected
        // agents gives 7.
        Collection<IMerlinObj> sel = md.selection.flatten(IMerlinObj.class,
                new TypeFilter(new Class[] { EgressAgent.class, IEgressOccupiable.class }));
        return theUtil.flatMap(sel, x -> {
            if (x instanceof EgressAgent)
                return Collections.singleton((EgressAgent)x);
            else
                return ((IEgressOccupiable)x).getOccupants();
        });
    }
    
    /**
     * A fixed seed makes the sequence of RANDOM choices repeat from one run of the application to
     * the next.
     */
    private static final Random s_rand = new Random(4204460082L);

    @Override
    public void run(MerlinApp app, MerlinData md) {
        List<EgressAgent> selGeom;
        // The read lock is held only while the selection is copied. The dialog and the deletion
        // run after it is released, working on the copy.
        md.beginRead();
        try {
            Collection<EgressAgent> agents = getSelection(md);
            if (agents.isEmpty())
                return;
            selGeom = new ArrayList<>(agents);
        } finally {
            md.endRead();
        }
        
        // Obtain occupant count
        Pair<Integer, NewCountDlg.Position> newCount = md.ui(() -> {
            NewCountDlg dlg = new NewCountDlg(app.getActiveFrame(), selGeom.size());
            // A doModal result other than 1 yields null, which ends the action with no change.
            if (dlg.doModal() != 1)
                return null;
            return new Pair<>(dlg.getCount(), dlg.getPosition());            
        });
        if (newCount == null)
            return;
        
        // Example: 10 selected and a new count of 7 gives 3 to remove. The count field is bounded
        // to 0..size, so removeCount lies in that range, and a count equal to size removes
        // nothing.
        int removeCount = selGeom.size() - newCount.v1;
        if (removeCount == 0)
            return;

        List<EgressAgent> toRemove;
        // A new count of 0 removes every occupant, whatever position was chosen.
        if (removeCount == selGeom.size()) {
            toRemove = selGeom;
        } else {
            switch (newCount.v2) {
            // FRONT keeps the first items, so the tail is removed; with 10 items and 3 to remove,
            // that is indices 7 to 9.
            case FRONT:
                toRemove = selGeom.subList(selGeom.size() - removeCount, selGeom.size());
                break;
            // BACK keeps the last items, so indices 0 to removeCount-1 are removed.
            case BACK:
                toRemove = selGeom.subList(0, removeCount);
                break;
            case RANDOM:
                // The shuffle reorders selGeom in place, and the first removeCount items of the
                // new order are removed.
                Collections.shuffle(selGeom, s_rand);
                toRemove = selGeom.subList(0, removeCount);
                break;
            default:
                assert false;
                toRemove = Collections.emptyList();
            }
        }
        
        // toRemove may be a subList view backed by selGeom rather than a separate list.
        Delete.uiDelete(app, md, toRemove); 
   }
    
    /** Dialog for selecting the new occupant count and which occupants to keep */
    private static class NewCountDlg extends guiDialog {
        
        /**
         * Which occupants survive the reduction. desc is the label shown in the combo box.
         */
        private enum Position {
            RANDOM(Intl.intl("Random")),
            FRONT(Intl.intl("First items in selection")),
            BACK(Intl.intl("Last items in selection"));
            
            public final String desc;
            Position(String desc) {
                this.desc = desc;
            }
        }

        private final guiComboBox<Position> positionCB;
        private final ValueField<Integer> countFld;
        
        public NewCountDlg(Window parent, int maxValue) {
            super(parent, Intl.intl("Occupant Count"), 9);
            
            // The field starts at the current occupant count and accepts only 0 through maxValue,
            // both inclusive.
            countFld = ValueFields.intFld(maxValue, IntVR.between(0, maxValue, true, true));
            positionCB = new guiComboBox<Position>(Position.values());
            // The renderer replaces the enum constant's default text with its desc label.
            positionCB.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setText(((Position)value).desc);
                    return this;
                }
            });
                                        
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(new Object[] { Intl.intl("New occupant count:"), countFld, 1.0D });
            gb.addRow(new Object[] { Intl.intl("Occupants to keep:"), positionCB, 1.0D });
            gb.finalizeRows();
        }
        
        /** Returns the new count */
        public int getCount() {
            return countFld.getValue();
        }
        
        /** Get the position */
        public Position getPosition() {
            return (Position)positionCB.getSelectedItem();
        }
    }
}
