/*
 * Builds Wait behaviour actions from a single wait-time distribution, which starts as a constant
 * 10-second curve. setWaitTime replaces the distribution under the builder lock and announces
 * WAIT_TIME_CHANGED, and create hands the current distribution to each new Wait.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;

/**
 * IBuilder that creates {@link merlin.data.egress.scripting.Wait} objects. 
 * Adds no additional parameters over those that {@link merlin.data.egress.scripting.Wait}
 * objects
 * have.
 * 
 */
public class WaitActionBuilder extends ABehaviorActionBuilder
{
	public static final Object WAIT_TIME_CHANGED = 
			"WaitActionBuilder.WAIT_TIME_CHANGED";
	
	private IDistributedVal< UnitDouble> d_waitTime; 
	
	public WaitActionBuilder( MerlinData md)
	{
		super( md);
		
		d_waitTime = (IDistributedVal< UnitDouble>)new ConstantCurve(
				new UnitDouble( 10.0, SI.SECOND));
	}
	
	/**
	 * When lock() fails, the value stays unchanged and no event fires; release() runs only after a
	 * successful lock.
	 */
	public void setWaitTime( IDistributedVal< UnitDouble> waitTime)
	{
		if ( !lock())
			return;
		
		d_waitTime = waitTime;
		firePropChanged( WAIT_TIME_CHANGED);
		
		release();
	}
	
	public IDistributedVal< UnitDouble> getWaitTime()
	{
		return d_waitTime;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	protected IBehaviorAction create()
	{
		return new Wait( d_waitTime);
	}

	/**
	 * Nothing is cleared here, so the wait time carries over between builds.
	 */
	@Override
	public void reset()
	{
	}
}
