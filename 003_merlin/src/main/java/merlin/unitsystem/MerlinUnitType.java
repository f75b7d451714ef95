/*
 * A unit source for one unit-type id that resolves against the application's current unit system
 * at each call, and falls back to SI when no application exists. It watches data events and marks
 * its own observers as changed when the unit system switches, so they can read getUnit again.
 */
package merlin.unitsystem;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

public class MerlinUnitType implements IUnitSrc, IEventObserver {
	private final ObservableProxy d_observable= new ObservableProxy(this);
	private final int d_id;

	public MerlinUnitType(int id) {
		d_id= id;
	}
	
	public void addObserver(IObserver observer, boolean weakRef) {
		d_observable.addObserver(observer, weakRef);
	}

	public void deleteObserver(IObserver observer) {
		d_observable.deleteObserver(observer);
	}

	@Override
	public Unit getUnit() {
		if (MerlinApp.getApp()!=null) {
			return MerlinApp.getApp().getUnitSystem().getUnit(d_id);
		} else {
			return SIUS.unit(d_id);
		}
	}

	@Override
	public void update(Events events) {
		// Only the unit-system change event is acted on; other data changes leave observers
		// untouched.
		if (events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED))
			d_observable.setChanged(true);
	}
}
