/*
 * Builds WaitUntil behaviour actions from one wait source. The source defaults to a simple source
 * wrapping a constant 10-second curve. setWaitSrc swaps the source under the builder lock and
 * fires TRIGGER_TIME_CHANGED, and create passes the current source to each new WaitUntil.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;

/**
 * IBuilder that creates {@link merlin.data.egress.scripting.WaitUntil} objects. 
 * Adds no additional parameters over those that {@link merlin.data.egress.scripting.WaitUntil}
 * objects
 * are allowed.
 * 
 */
public class WaitUntilActionBuilder extends ABehaviorActionBuilder
{
	public static final Object TRIGGER_TIME_CHANGED = 
			"WaitUntilActionBuilder.TRIGGER_TIME_CHANGED";
	
	private IWaitUntilSrc d_waitSrc;
	
	public WaitUntilActionBuilder( MerlinData md)
	{
		super( md);
		d_waitSrc = new IWaitUntilSrc.SimpleWaitUntilSrc(
				new ConstantCurve( new UnitDouble( 10.0, SI.SECOND)));
	}

	public IWaitUntilSrc getWaitSrc()
	{
		return d_waitSrc;
	}

	public void setWaitSrc( IWaitUntilSrc waitSrc)
	{
		// A failed lock leaves the source unchanged and fires no event.
		if ( !lock())
			return;
		
		d_waitSrc = waitSrc;
		firePropChanged( TRIGGER_TIME_CHANGED);
		
		release();
	}

	@Override
	protected IBehaviorAction create()
	{
		return new WaitUntil( d_waitSrc);
	}

	@Override
	protected void reset()
	{
	}

	/**
	 * Always reports valid; the source itself is not checked.
	 */
	@Override
	public boolean isValid()
	{
		return true;
	}
}
