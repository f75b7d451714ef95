package merlin.builders;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Shared properties to:
 * <ul>
 * <li>Define a Z location, so that new geometry added to the Map view may be
 * placed at the working Z</li>
 * </ul>
 */
public class WorkingPlane extends MerlinProps implements IEventObserver
{
	/**
	 * Listeners must match this key by identity, since it is a bare Object.
	 */
	public static final Object Z_LOC = new Object(); 
	
	/**
	 * The working floor elevation.
	 */
	private UnitDouble d_zLoc;
	
	public WorkingPlane( MerlinData md)
	{
		d_zLoc = new UnitDouble( 0.0, SI.METER);

		// Registers at construction time and never unregisters.
		md.getEvents().addObserver( this);
	}

	public void setZLoc( UnitDouble zLoc)
	{
		if ( !lock())
			return;
		
		d_zLoc = zLoc;
		firePropChanged( Z_LOC);
		
		release();
	}
	
	public UnitDouble getZLoc()
	{
		return d_zLoc;
	}
	
	@Override
	public void update( Events events)
	{
		// Only the first floor channel reporting an active-floor change is handled. The Z location
		// is then read from the application's active floor rather than from the event.
		for ( EventChannel< ? extends FloorComposite> channel : events.getAffectedChannels(
				FloorComposite.class))
		{
			if ( channel.hasChangedObjs( FloorComposite.ACTIVE_FLOOR_CHANGED))
			{
				setZLoc( MerlinApp.getApp().getData().activeFloor().getWorkingZ());
				return;
			}
		}
	}
}
