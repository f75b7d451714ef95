/*
 * Summarizes a fixed collection of rooms for occupant statistics. Occupants are gathered from
 * every room once, at construction. Total area and area per occupant are computed on first request
 * and cached, so later changes to the rooms are not reflected.
 */
package merlin.data.egress.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

public class Occupancy {
	public static final int OCCSPAC_UNIFORM = 0;
	public static final int OCCSPAC_RANDOM = 1;

	private final Collection<? extends IEgressOccupiable> d_rooms;
	private Collection<EgressAgent> d_occupants;
	private UnitDouble d_totalArea;
	private IOccArea d_occDensity = null;
	private Integer d_spacing = null;

	public Occupancy(IEgressOccupiable... rooms) {
		this(Arrays.asList(rooms));
	}

	public Occupancy(Collection<? extends IEgressOccupiable> rooms) {
		d_rooms = rooms;

		// Counting first lets the list be sized exactly before the second pass copies each room's
		// occupants.
		int occCount = 0;
		for (IEgressOccupiable room : rooms) {
			occCount += room.getOccupants().size();
		}

		d_occupants = new ArrayList<EgressAgent>(occCount);
		for (IEgressOccupiable room : d_rooms) {
			d_occupants.addAll(room.getOccupants());
		}
	}

	public int getNumOccupants() {
		return d_occupants.size();
	}

	public UnitDouble getRoomArea() {
		if (d_totalArea == null) {
			d_totalArea = new UnitDouble(0, SI.METER.pow(2));

			for (IEgressOccupiable room : d_rooms) {
				d_totalArea = d_totalArea.add(room.getArea());
			}
		}
		return d_totalArea;
	}

	public IOccArea getOccDensity() {
		return getOccDensity(null);
	}

	/**
	 * The first call fixes the cached result, so a later call with a different mgr, or none, gets
	 * the same object. With no occupants the area is infinite; otherwise an area value of 30 over
	 * 3 occupants gives 10.
	 */
	public IOccArea getOccDensity(OccAreaMgr mgr) {
		if (d_occDensity == null) {
			// total room area divided by the number of occupants
			double density = d_occupants.isEmpty() ? Double.POSITIVE_INFINITY :
			                 getRoomArea().getValue(SIUS.unit(4)) / d_occupants.size();
			UnitDouble densityU = new UnitDouble(density, SIUS.unit(2));
			d_occDensity = mgr == null ? new OccArea(densityU) : mgr.get(densityU);
		}
		return d_occDensity;
	}

	public int getSpacing() {
		// The first call sets the spacing to 1, the value of OCCSPAC_RANDOM, and nothing else
		// changes it.
		if (d_spacing == null) {
			d_spacing = 1;
		}
		return d_spacing;
	}

}
