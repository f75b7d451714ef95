/*
 * Swaps each original object for its paired replacement while keeping the replacement at the
 * original's position among its parent's members. The first run finds each original's index in its
 * parent. runReplacements then removes, adds and reorders the members one parent at a time, and
 * each record swaps its two objects afterward. Undo therefore calls the same routine to swap them
 * back, and a later run reuses the stored indexes.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AUndoableTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;

public class ReplacePreserveTask extends AUndoableTask
{
    private final ReplaceRecord[] d_replacements;

    public ReplacePreserveTask(List<? extends IPyroObject> originals, List<? extends IPyroObject> replacements)
    {
        // Originals and replacements are paired by position, so replacements needs at least as
        // many elements as originals or get(i) throws.
        d_replacements = new ReplaceRecord[originals.size()];
        for ( int i = 0; i < originals.size(); i++ )
            d_replacements[i] = new ReplaceRecord(originals.get(i), replacements.get(i));
    }

    @Override
    public void run()
    {
        // Indexes are located only while the first record still holds -1, which means on the first
        // run; a redo keeps the positions found then.
        if ( d_replacements.length > 0 && d_replacements[0].index == -1 )
        {
            Map<IPyroObject,ReplaceRecord> objRecMap = new IdentityHashMap<>();
            // Holds the distinct parents by identity in first-seen order, so each parent's member
            // list is scanned once.
            Set<IPyroObject> groups = new LinkedIdentityHashSet<>();
            for ( ReplaceRecord rec : d_replacements )
            {
                objRecMap.put(rec.original, rec);
                groups.add(rec.original.getParent());
            }

            for ( IPyroObject group : groups )
            {
                int ix = 0;
                // ix counts every member, not just the replaced ones, so it is the absolute
                // position: members [a, b, c] with b replaced gives b index 1.
                for ( IPyroObject member : group.getMembers() )
                {
                    ReplaceRecord rec = objRecMap.get(member);
                    if ( rec != null )
                        rec.index = ix;
                    ix++;
                }
            }
        }

        runReplacements();
    }

    @Override
    public void undo()
    {
        runReplacements();
    }

    private void runReplacements()
    {

        // Groups the records by the parent of their current original, in first-seen order, before
        // any removal happens.
        Map<IPyroObject,List<ReplaceRecord>> parentRecMap = new LinkedIdentityHashMap<>();
        for ( ReplaceRecord rec : d_replacements )
        {
            IPyroObject parent = rec.original.getParent();
            List<ReplaceRecord> recs = parentRecMap.get(parent);
            if ( recs == null )
                parentRecMap.put(parent, recs = new ArrayList<>());
            recs.add(rec);
        }

        for ( Map.Entry<IPyroObject,List<ReplaceRecord>> entry : parentRecMap.entrySet() )
        {
            IPyroObject parent = entry.getKey();
            TVEntryPoint<IPyroObject> parentep = TVEntryPoints.ep(parent);
            // The snapshot is taken before the removals, so the stored indexes still line up with
            // the old order.
            List<IPyroObject> members = new ArrayList<>(parent.getMembers());
            for ( ReplaceRecord rec : entry.getValue() )
            {
                parentep.remove(parent, rec.original);
                parentep.add(parent, rec.replacement);
                // Wherever add places the replacement, the snapshot puts it in the original's
                // slot: replacing b with x in [a, b, c] gives [a, x, c], and reorder applies that
                // order.
                members.set(rec.index, rec.replacement);
                // After the swap, original holds the object now in the tree, so undo groups by
                // that object's parent and reverses each step.
                rec.swap();
            }

            parentep.reorder(parent, members);
        }
    }

    /**
     * A pair plus the index of the object being replaced in its parent; the index stays -1 until
     * run locates it.
     */
    private static class ReplaceRecord
    {
        public IPyroObject original;
        public IPyroObject replacement;
        public int index;

        public ReplaceRecord(IPyroObject original, IPyroObject replacement)
        {
            this.original = original;
            this.replacement = replacement;
            this.index = -1;
        }

        public void swap()
        {
            IPyroObject temp = this.original;
            this.original = this.replacement;
            this.replacement = temp;
        }
    }
}
