package merlin.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Utility methods for classes that manage visibility.
 */
public class Visibility
{
    /**
     * Sets the visibility of two collections of objects. 
     * @param md the data
     * @param toShow The objects to show/unhide, including their children.
     * @param toHide The objects to hide, including their children.
     * @param hideFirst true to hide the objects before unhiding, or false to do the opposite. 
     */
    public static void setVisibility(MerlinData md, Collection<?> toShow, Collection<?> toHide, boolean hideFirst)
    {
        // Identity sets avoid duplicates and keep the order in which objects were collected.
        Set<ICompElement> showObjs = new LinkedIdentityHashSet<ICompElement>(toShow.size());
        Set<ICompElement> hideObjs = new LinkedIdentityHashSet<ICompElement>(toHide.size());

        for (Object obj: toShow) collectVisibilityHierarchy(md, showObjs, obj);
        for (Object obj: toHide) collectVisibilityHierarchy(md, hideObjs, obj);
        // Groups without their own visibility property are dropped after collection, so their
        // descendants stay in the set.
        removeGroups(showObjs);
        removeGroups(hideObjs);

        // When anything shown is under scene geometry or behaviors, all floors are forced visible
        // as well.
        if (containsImports(md, toShow))
        {
            hideObjs.removeAll(md.floors.getMembers());
            showObjs.addAll(md.floors.getMembers());
        }

        // An object in both sets ends up in the state applied second, which is why it is taken out
        // of the set applied first. Both undo entries are recorded before any value changes, so
        // they capture the old values.
        if (hideFirst)
        {
            hideObjs.removeAll(showObjs);
            Undo.insertUndoEntry_propRestore(md, hideObjs, MerlinData.VISIBILITY);
            Undo.insertUndoEntry_propRestore(md, showObjs, MerlinData.VISIBILITY);
            setVisibility(hideObjs, false);
            setVisibility(showObjs, true);
        }
        else
        {
            showObjs.removeAll(hideObjs);
            Undo.insertUndoEntry_propRestore(md, showObjs, MerlinData.VISIBILITY);
            Undo.insertUndoEntry_propRestore(md, hideObjs, MerlinData.VISIBILITY);
            setVisibility(showObjs, true);
            setVisibility(hideObjs, false);
        }
    }

    /**
     * @return True if any object in the specified collection is a descendent
     *         of the scene geometry or of the behaviors.
     */
    private static boolean containsImports(MerlinData md, Collection<?> objs)
    {
        for (Object o: objs)
        {
            if (md.hierarchy.isDescendent(md.sceneGeom, o)
             || md.hierarchy.isDescendent(md.behaviors, o)) return true;
        }
        return false;
    }

    /**
     * Collect all the objects from a root to be used later for setting their
     * visibility. <code>coll</code> will contain all canaditates for visibilty
     * modification when this method returns (descendents, and egress objects).
     */
    private static void collectVisibilityHierarchy(MerlinData md, Set<ICompElement> coll, Object obj)
    {
        if (obj instanceof ICompElement)
        {
            // A false result means the object was seen before, which stops cycles and repeated
            // visits.
            if (coll.add((ICompElement)obj) != true) return;

            // add egress objects co-located within the object
            if (obj instanceof IEgressOccupiable)
            {
                IEgressOccupiable occu = (IEgressOccupiable)obj;
                for (EgressAgent agent : occu.getOccupants()) collectVisibilityHierarchy(md, coll, agent);
                for (GotoWaypoint gw : occu.getWaypoints()) collectVisibilityHierarchy(md, coll, gw);
            }
            
            // hunt for any descendents
            for (Object child : md.hierarchy.getChildren(obj))
            {
                collectVisibilityHierarchy(md, coll, child);
            }
        }
    }

    /**
     * Remove all groups that have no visibility property from a collection of model items.
     */
    private static void removeGroups(Set<ICompElement> coll)
    {
        Iterator<ICompElement> it = coll.iterator();
        while (it.hasNext())
        {
            ICompElement obj = it.next();
            // Passes 1 to getPropTypes as the code stands.
            if (obj instanceof Composite && !obj.getPropTypes(1).contains(MerlinData.VISIBILITY)) it.remove();   
        }
    }

    private static void setVisibility(Set<ICompElement> objs, boolean visibility)
    {
        Boolean val = visibility ? Boolean.TRUE : Boolean.FALSE;
        Composite.setProperty(MerlinData.VISIBILITY, val, objs);
    }
}
