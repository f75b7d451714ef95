package merlin.treeview;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.data.MerlinData;

public class Util {

    /**
     * Get the TV entrypoint for the class of this object.  If value is null, this function returns
     * null.
     */
    public static TVEntryPoint<Object> getEP(Object value) {
        if (value == null) {
            return null;
        }
        EntryPoint<Object> ep = EntryPointFactory.get(value);
        return ep != null ? ep.tvEntryPoint : null;
    }

    /**
     * Returns true iff the parent of obj is also selected.
     */
    public static boolean objectsParentIsSelected(MerlinData md, Object obj) {
        TVEntryPoint<Object> ep = getEP(obj);
        if (ep == null) {
            // Without an entry point the object has no tree parent, so false.
            return false; // not visible
        }

        Object parent = ep.getParent(md, obj); // parent can be null
        if (parent == null) {
            return false; // no parent
        }

        return md.selection.isSelected(parent);
    }

}
