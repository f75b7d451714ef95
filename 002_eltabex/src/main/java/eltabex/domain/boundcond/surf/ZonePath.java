package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Arrays;

import eltabex.domain.zones.Zone;

/**
 * The two pressure zones a leaky surface connects (SURF LEAK_PATH). A null zone stands for the
 * outer (ambient) zone.
 */
public class ZonePath implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Always two entries, from then to; either may be null for the outer zone.
	 */
	private final Zone[] d_zones;

	public ZonePath(Zone from, Zone to) {
		d_zones = new Zone[] { from, to };
	}

	/** A copy of the two zones, in order. */
	public Zone[] getZones() {
		// A copy, so callers cannot change the path.
		return d_zones.clone();
	}

	public Zone getFrom() {
		return d_zones[0];
	}

	public Zone getTo() {
		return d_zones[1];
	}

	@Override
	public boolean equals(Object o) {
		// Order matters: A to B does not equal B to A. Null zones compare equal to each other.
		return o instanceof ZonePath && Arrays.equals(d_zones, ((ZonePath) o).d_zones);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(d_zones);
	}
}
