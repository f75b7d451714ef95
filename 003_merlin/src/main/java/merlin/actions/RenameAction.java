/*
 * Renames every selected named object to one name entered by the user, as a single undoable step.
 * run() pre-fills an input dialog with the shared current name or a "<multiple>" placeholder. It
 * then calls rename() under the write lock and warns if some objects were skipped. rename()
 * excludes occupant profiles whose renaming would duplicate a profile name, applies a RenameOp and
 * records that op's reverse with Undo. The action is enabled while the selection holds any named
 * object.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

/**
 * Enables simultaneous renaming of INamed objects.
 */
public class RenameAction extends AMerlinOp implements IEventObserver {
    
    public static final UIHook UI_HOOK =
            new UIHook(new RenameAction(), Intl.intl("&Rename...,-,Rename selected objects"));

    public RenameAction() {
        SelectionObserver.add(this, INamed.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        MerlinSelectionModel sel = md.selection;
        // run() relies on a non-empty selection of INamed objects only; namedArr[0] below depends
        // on this.
        assert !sel.isEmpty();
        assert sel.isExclusive(INamed.class);
        Set<INamed> objs = sel.getSelected(INamed.class);
        INamed[] namedArr = new INamed[objs.size()];
        objs.toArray(namedArr);
        // The pre-filled text is the common name if every object shares it. Names "Room A" and
        // "Room B" give the placeholder instead.
        String name = namedArr[0].getName();
        String multiName = Intl.intl("<multiple>");
        for (int i = 1; i < namedArr.length; i++) {
            if (!name.equals(namedArr[i].getName())) {
                name = multiName;
                break;
            }
        }
        String result = (String)JOptionPane.showInputDialog(app.getActiveFrame(),
                                Intl.intl("Enter the new name:"), Intl.intl("Rename"),
                                JOptionPane.QUESTION_MESSAGE, null, null, name);
        // Cancelling, entering an empty name or leaving the placeholder unchanged does nothing.
        if (result != null && result.length() > 0 && !result.equals(multiName)) {
                
            md.beginWrite();
            boolean allRenamed = rename(md, objs, result);
            md.endWrite();
            // A false result from rename() means some objects were skipped, so the user is warned
            // after the write lock is released.
            if( !allRenamed )
            {
                JOptionPane.showMessageDialog(null,  
                        Intl.intl("Not all objects could be renamed."), 
                        Intl.intl("Warning"),
                        JOptionPane.WARNING_MESSAGE);
            }
        }
    }
    
    // Returns true if all objects were renamed
    public static boolean rename(MerlinData md,
                                 Collection<? extends INamed> objs,
                                 String newName)
    {
        // An empty collection counts as fully renamed, and no undo entry is made.
        if (objs.isEmpty())
            return true;
        
        // Membership is by object identity, so only the exact excluded objects are filtered out
        // below.
        Set<INamed> nonRenamable = new IdentityHashSet<>();
        
        Collection<OccProfile> profiles = theUtil.filter(objs, OccProfile.class);
        // Renaming two or more profiles would give them the same name, so none of them are
        // renamed.
        if (profiles.size() > 1) {
            nonRenamable.addAll(profiles);
        } else if (profiles.size() == 1) {
            OccProfile renProf = profiles.iterator().next();
            
            // If we're attempting to rename the occ prof to its current name, no worries
            // otherwise, see if a profile with that name exists.
            if (!newName.equals(renProf.getName())) {
                // A single profile is blocked only when a different profile in md.profiles already
                // has the new name.
                for (OccProfile prof : md.profiles.getDeepMembers(OccProfile.class)) {
                    if (prof == renProf || !prof.getName().equals(newName))
                        continue;
                    nonRenamable.add(renProf);
                    break;
                }
            }
        }
        
        ArrayList<INamed> renObjs = new ArrayList<>(objs.size());
        for (INamed obj : objs) {
            if (!nonRenamable.contains(obj))
                renObjs.add(obj);
        }
        
        // When every object is excluded, nothing is renamed and no undo entry is recorded.
        if (renObjs.isEmpty()) {
            return false;
        }
        
        renObjs.trimToSize();
        
        // The op is applied at once, and its reverse, which restores the old names, is what the
        // undo history stores.
        Undo.begin(Intl.intl("Rename"));
        RenameOp op = new RenameOp(renObjs, newName, true);
        op.perform(md.selection);
        Undo.insertEntry(md, op.getReverseOp());
        Undo.end(md);
        
        // The result is true only when no object was excluded.
        return renObjs.size() == objs.size();
    }
    
    /**
     * Undo operation over a fixed list of objects. When d_ascend is true, perform() applies
     * d_newName in list order. When it is false, perform() restores each captured old name in
     * reverse order.
     */
    private static class RenameOp implements Undo.UndoOp, Cloneable {
        private final List<INamed> d_objs;
        private final List<String> d_oldNames;
        private final String d_newName;
        private boolean d_ascend;
        
        public RenameOp(List<INamed> objs, String newName, boolean ascend) {
            d_objs = objs;
            d_oldNames = new ArrayList<String>(objs.size());
            // Old names are captured here, before any renaming. For a Floor the base name is
            // stored rather than getName(), so undo writes the base name back.
            for( INamed obj : objs )
            {
                if( obj instanceof Floor )
                    d_oldNames.add(((Floor)obj).getBaseName());
                else
                    d_oldNames.add(obj.getName());
            }
            d_newName = newName;
            d_ascend = ascend;
        }
        
        /**
         * The copy is shallow, so it shares d_objs and d_oldNames with this op, and only the
         * direction flag is flipped. Reversing a rename gives a restore, and reversing that gives
         * the rename again.
         */
        private Undo.UndoOp getReverseOp() {
            try {
                RenameOp clone = (RenameOp)this.clone();
                clone.d_ascend = !clone.d_ascend;
                return clone;
            } catch (CloneNotSupportedException e) {}
            return null;
        }
        
        @Override
        public Undo.UndoOp perform(MerlinSelectionModel sel) {
            // The reverse op can be built before the names change because it depends only on the
            // names captured at construction.
            Undo.UndoOp undo = getReverseOp();
            if( d_ascend )
            {
                for( int m = 0 ; m < d_objs.size() ; ++m )
                {
                    INamed obj = d_objs.get(m);
                    obj.setName(d_newName);
                }
            }
            else
            {
                for( int m = d_objs.size()-1 ; m >= 0 ; --m )
                {
                    INamed obj = d_objs.get(m);
                    String oldName = d_oldNames.get(m);
                    obj.setName(oldName);
                }
            }
            return undo;
        }
    }
    
    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        MerlinSelectionModel sel = data.selection;
        // The action is enabled when any INamed object is found in the selection, including nested
        // members.
        setEnabled(!sel.isDeepEmpty(INamed.class));
    }
}
