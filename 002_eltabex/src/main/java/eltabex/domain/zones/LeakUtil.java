package eltabex.domain.zones;

import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.bridge.BridgeList;

/**
 * Finds the leakage paths of pressure zones.
 */
public class LeakUtil {
	/** The leaks that connect to the zone. */
	public static List<Leak> getLeaks(BridgeList bridges, Zone zone) {
		List<Leak> result = new ArrayList<>();
		// Only Leak objects in the flattened bridges count.
		for (Object obj : bridges.flatten())
			if (obj instanceof Leak && ((Leak)obj).containsZone(zone)) result.add((Leak)obj);
		return result;
	}

	public static List<Leak> getLeaks(PyroMod domain, Zone zone) {
		return getLeaks(domain.getBridges(), zone);
	}

	/** The leak between the two zones, or null. */
	public static Leak getLeak(PyroMod domain, Zone zone1, Zone zone2) {
		// Compares the zones by identity, and the first matching leak wins.
		for (Leak leak : getLeaks(domain, zone1))
			if (leak.otherZone(zone1) == zone2) return leak;
		// Zone1 has no leak to zone2.
		return null;
	}
}
