/*
 * Models three ways a wait-until behavior can give its release time: one time, a first time plus a
 * repeat interval, or an explicit list of times, each held as curves. The static converters turn
 * any source into a chosen kind and carry over whatever data fits. An input already of the target
 * kind is returned as the same object, not a copy. An unknown implementation trips an assertion
 * when assertions are enabled, and otherwise yields null.
 */
package merlin.data.egress.scripting;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merlin.data.stat.CurveUtil;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;

/**
 * Wait until source.
 */
public interface IWaitUntilSrc {

	/**
	 * Simple wait-until source holding a single time, which can be promoted
	 * to the other source types.
	 */
	public static class SimpleWaitUntilSrc implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1059401209432914162L;
		
		public final ICurve d_waitTime;
		public SimpleWaitUntilSrc(ICurve waitTime) {
			d_waitTime = waitTime;
		}
	}
	
	/**
	 * Initial time when behavior should continue, plus an interval for repeat
	 */
	public static class CycledWaitUntilSrc  implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1L;
		
		public final ICurve d_initialTime;
		public final ICurve d_intervalTime;
		
		public CycledWaitUntilSrc(ICurve initTime, ICurve intervalTime) {
			d_initialTime = initTime;
			d_intervalTime = intervalTime;
		}
	}
	
	public static class ListedWaitUntilSrc implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1L;
		
		public final List<ICurve> d_goTimes;
		public ListedWaitUntilSrc(List<ICurve> goTimes) {
			// Stores a read-only view, so no times can be added through this field, but later
			// changes to the list the caller passed in still show through.
			d_goTimes = Collections.unmodifiableList(goTimes);
		}
	}
	
	
	public static SimpleWaitUntilSrc convertToSimple(IWaitUntilSrc oldSrc) {
		if (oldSrc instanceof CycledWaitUntilSrc) {
			return new SimpleWaitUntilSrc(((CycledWaitUntilSrc)oldSrc).d_initialTime);
		} else if (oldSrc instanceof ListedWaitUntilSrc) {
			// An empty list falls back to a constant zero-second time.
			ICurve time = ((ListedWaitUntilSrc)oldSrc).d_goTimes.stream().findFirst().orElse(new ConstantCurve(new UnitDouble(0.0,SI.SECOND)));
			return new SimpleWaitUntilSrc(time);
		} else if (oldSrc instanceof SimpleWaitUntilSrc) {
			return (SimpleWaitUntilSrc)oldSrc;
		} else {
			assert false;
		}
		return null;
	}
	
	
	public static ListedWaitUntilSrc convertToList(IWaitUntilSrc oldSrc) {
		if (oldSrc instanceof CycledWaitUntilSrc) {
			// The stored curve is cast to IDistributedVal before conversion, so a curve that does
			// not implement it fails with ClassCastException; the result is a one-element list.
			return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve((IDistributedVal)((CycledWaitUntilSrc)oldSrc).d_initialTime,1)));
		} else if (oldSrc instanceof ListedWaitUntilSrc) {
			return (ListedWaitUntilSrc)oldSrc;
		} else if (oldSrc instanceof SimpleWaitUntilSrc) {
			return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve((IDistributedVal)((SimpleWaitUntilSrc)oldSrc).d_waitTime,1)));
		} else {
			assert false;
		}
		return null;
	}
	
	
	
	
	public static CycledWaitUntilSrc convertToIntervals(IWaitUntilSrc oldSrc) {
		if (oldSrc instanceof ListedWaitUntilSrc) {
			ICurve time = ((ListedWaitUntilSrc)oldSrc).d_goTimes.stream().findFirst().orElse(new ConstantCurve(new UnitDouble(0.0,SI.SECOND)));
			// Only the first listed time survives, and a fixed 5-second interval is supplied; for
			// example, times [10 s, 20 s] become initial 10 s with interval 5 s, and the 20 s
			// entry is dropped.
			return new CycledWaitUntilSrc(time,new ConstantCurve(new UnitDouble(5.0,SI.SECOND)));
		} else if (oldSrc instanceof CycledWaitUntilSrc) {
			return (CycledWaitUntilSrc)oldSrc;
		} else if (oldSrc instanceof SimpleWaitUntilSrc) {
			return new CycledWaitUntilSrc(((SimpleWaitUntilSrc)oldSrc).d_waitTime,new ConstantCurve(new UnitDouble(5.0,SI.SECOND)));
		} else {
			assert false;
		}
		return null;
	}
}
