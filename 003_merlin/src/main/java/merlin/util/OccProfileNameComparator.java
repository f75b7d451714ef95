package merlin.util;

import java.util.Comparator;

import merlin.data.egress.agents.OccProfile;

public class OccProfileNameComparator implements Comparator<OccProfile> {
    @Override
    public int compare(OccProfile p1, OccProfile p2) {
        // Null sorts before any profile; two nulls, or the same instance, compare equal.
        if (p1 == p2) {
            return 0;
        }
        if (p1 == null) {
            return -1;
        }
        if (p2 == null) {
            return 1;
        }
        // Names that differ only in case compare equal, so a sorted set keeps just one of those
        // profiles.
        return p1.getName().compareToIgnoreCase(p2.getName());
    }

}
