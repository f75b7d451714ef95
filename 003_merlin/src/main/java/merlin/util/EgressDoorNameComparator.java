/*
 * Orders doors by name, ignoring case, with null doors sorting before any door.
 */
package merlin.util;

import java.util.Comparator;

import merlin.data.egress.geom.EgressDoor;

public class EgressDoorNameComparator implements Comparator<EgressDoor> {
    @Override
    public int compare(EgressDoor ed1, EgressDoor ed2) {
        // The same reference, including two nulls, compares equal before any name is read.
        if (ed1 == ed2) {
            return 0;
        }
        if (ed1 == null) {
            return -1;
        }
        if (ed2 == null) {
            return 1;
        }
    
        String s1 = ed1.getName();
        String s2 = ed2.getName();
        return s1.compareToIgnoreCase(s2);
    }
    
}
