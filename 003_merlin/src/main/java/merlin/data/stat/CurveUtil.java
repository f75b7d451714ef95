/*
 * Converts a distributed value between curve kinds: constant, uniform, normal, log-normal and
 * discrete urn. Each to... method first maps null or DisabledCurve to zeros, returns the value
 * itself when it already has the target type, and otherwise builds the target from the source's
 * min, max, average and spread. An unknown type raises RuntimeException. Urns are summarised by
 * getUrnStats into min, max and unweighted mean of their unique values, which the other
 * conversions reuse.
 */
package merlin.data.stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;
import melvotra.util.stat.UrnUtil;

public class CurveUtil {
  public static ConstantCurve toConstantCurve(IDistributedVal<UnitDouble> val, int unitType) {
    // DisabledCurve must be tested before ConstantCurve, since it is a subclass and would
    // otherwise pass through with its NaN value.
    if(val == null || val instanceof DisabledCurve)
      return new ConstantCurve(SIUS.newud(0, unitType));
    
    if(val instanceof ConstantCurve)return (ConstantCurve) val;
    
    if(val instanceof UniformCurve) {
      UniformCurve uc = (UniformCurve) val;
      // Midpoint of the range; min 2 and max 6 give 4.
      return new ConstantCurve(uc.getMax().add(uc.getMin()).scale(0.5));
    }
    
    if(val instanceof StdNormCurve) {
      return new ConstantCurve(((StdNormCurve)val).getAvg()); 
    }
    
    if(val instanceof LogNormCurve) {
      return new ConstantCurve(((LogNormCurve)val).getAvg());
    }
    
    if(val instanceof IUrn) {
      return new ConstantCurve(getUrnStats((IUrn)val, unitType).avg);
    }
    
    throw new RuntimeException("No conversion exists for type " + val.getClass().getName());
  }
  
  public static UniformCurve toUniformCurve(IDistributedVal<UnitDouble> val, int unitType) {
    if(val == null || val instanceof DisabledCurve)
      return new UniformCurve(SIUS.newud(0, unitType), SIUS.newud(0, unitType));
    
    if(val instanceof ConstantCurve) {
      ConstantCurve cc = (ConstantCurve) val;
      // A constant becomes a zero-width range at its value, read through getMax.
      return new UniformCurve(cc.getMax(), cc.getMax());
    }
    
    if(val instanceof UniformCurve)return (UniformCurve) val;
    
    if(val instanceof StdNormCurve) {
      StdNormCurve snc = (StdNormCurve) val;
      return new UniformCurve(snc.getMin(), snc.getMax());
    }
    
    if(val instanceof LogNormCurve) {
      LogNormCurve lc = (LogNormCurve) val;
      return new UniformCurve(lc.getMin(), lc.getMax());
    }
    
    if(val instanceof IUrn) {
      UrnStats urnStats = getUrnStats((IUrn)val, unitType);
      return new UniformCurve(urnStats.min, urnStats.max);
    }
    
    throw new RuntimeException("No conversion exists for type " + val.getClass().getName());
  }
  
  public static StdNormCurve toStdNormCurve(IDistributedVal<UnitDouble> val, int unitType) {
    if(val == null || val instanceof DisabledCurve) {
      UnitDouble zero = SIUS.newud(0, unitType);
      return new StdNormCurve(zero, zero, zero, zero);
    }
    
    if(val instanceof ConstantCurve) {
      ConstantCurve cc = (ConstantCurve) val;
      // Mean, min and max all at the constant, with zero standard deviation.
      return new StdNormCurve(cc.getMax(), cc.getMax(), cc.getMax(), SIUS.newud(0, unitType));
    }
    
    if(val instanceof UniformCurve) {
      UniformCurve uc = (UniformCurve) val;
      // Mean at the midpoint and standard deviation a sixth of the width, so the range spans three
      // deviations each side; 2..8 gives mean 5, deviation 1.
      return new StdNormCurve(uc.getMin(), uc.getMax(),
          uc.getMax().add(uc.getMin()).scale(0.5),
          uc.getMax().sub(uc.getMin()).scale(1.0/6.0));
      // TODO: Main issue here is does range for uniform define max standard deviation but min for normal?
    }
    
    if(val instanceof StdNormCurve) {return (StdNormCurve) val;}
    
    if(val instanceof LogNormCurve) {
      LogNormCurve lc = (LogNormCurve) val;
      // Parameters are copied slot for slot with no transformation.
      return new StdNormCurve(lc.getMin(), lc.getMax(), lc.getAvg(), lc.getStdDev());
    }
    
    if(val instanceof IUrn) {
      UrnStats urnStats = getUrnStats((IUrn)val, unitType);
      // Same rule as for a uniform range: the urn's own mean is ignored. Urn {1,2,9} gives mean 5
      // and deviation about 1.33, not its average 4.
      return new StdNormCurve(urnStats.min, urnStats.max, 
          urnStats.max.add(urnStats.min).scale(0.5),
          urnStats.max.sub(urnStats.min).scale(1.0/6.0));
      // TODO: Main issue here is does range for uniform define max standard deviation but min for normal?
    }
    
    throw new RuntimeException("No conversion exists for type " + val.getClass().getName());
  }
  
  public static LogNormCurve toLogNormCurve(IDistributedVal<UnitDouble> val, int unitType) {
    if(val == null || val instanceof DisabledCurve) {
      UnitDouble zero = SIUS.newud(0, unitType);
      return new LogNormCurve(zero, zero, zero, zero);
    }
    
    if(val instanceof ConstantCurve) {
      ConstantCurve cc = (ConstantCurve) val;
      // Constant maps to a zero-deviation log-normal at that value.
      return new LogNormCurve(cc.getMax(), cc.getMax(), cc.getMax(), SIUS.newud(0, unitType));
    }
    
    if(val instanceof UniformCurve) {
      UniformCurve uc = (UniformCurve) val;
      return new LogNormCurve(uc.getMin(), uc.getMax(),
          uc.getMax().add(uc.getMin()).scale(0.5),
          uc.getMax().sub(uc.getMin()).scale(1.0/6.0));
      // TODO: Main issue here is does range for uniform define max standard deviation but min for normal?
    }
    
    if(val instanceof StdNormCurve) {
      StdNormCurve sc = (StdNormCurve) val;
      // Normal parameters go straight into the log-normal slots, untransformed.
      return new LogNormCurve(sc.getMin(), sc.getMax(), sc.getAvg(), sc.getStdDev());
    }
    
    if(val instanceof LogNormCurve) { return (LogNormCurve) val; }
    
    if(val instanceof IUrn) {
      UrnStats urnStats = getUrnStats((IUrn)val, unitType);
      // Midpoint mean and sixth-of-width deviation, as in toStdNormCurve.
      return new LogNormCurve(urnStats.min, urnStats.max, 
          urnStats.max.add(urnStats.min).scale(0.5),
          urnStats.max.sub(urnStats.min).scale(1.0/6.0));
      // TODO: Main issue here is does range for uniform define max standard deviation but min for normal?
    }
    
    throw new RuntimeException("No conversion exists for type " + val.getClass().getName());
  }
  
  /**
   * Immutable summary of an urn's unique values in their own unit.
   */
  public static class UrnStats {
    public final UnitDouble min, max, avg;

    public UrnStats(UnitDouble min, UnitDouble max, UnitDouble avg) {
      this.min = min;
      this.max = max;
      this.avg = avg;
    }
  }
  
  public static IUrn<UnitDouble> toDiscreteCurve(IDistributedVal<UnitDouble> val, int unit) {
    // Urns come back unchanged through a raw cast.
    if(val instanceof IUrn)return (IUrn) val;
    
    // Other kinds collapse to their constant value, then to a one-value urn of weight 1.0; null
    // thus becomes an urn holding zero.
    ConstantCurve cc = toConstantCurve(val, unit);
    return UrnUtil.newUrn(Collections.singletonMap(cc.getAvg(), 1.0));
  }
  
  public static UrnStats getUrnStats(IUrn<UnitDouble> urn, int unitType) {
    List<UnitDouble> vals = new ArrayList<UnitDouble>();
    urn.getUnique(vals);
    
    // An empty urn gives zero for all three stats in the requested unit type.
    if(vals.isEmpty())
      return new UrnStats(
          SIUS.newud(0,unitType), SIUS.newud(0,unitType), SIUS.newud(0,unitType));
    
    // The sum starts at zero in the first value's unit, and the average is read back in that unit.
    Unit unit = vals.get(0).getUnit();
    UnitDouble avg = new UnitDouble(0.0, unit);
    UnitDouble min = vals.get(0), max = vals.get(0);
    for(UnitDouble v : vals) {
      avg = avg.add(v);
      // Strict comparisons, so on ties the first value seen is kept.
      if(v.lt(min, 0.0))min = v;
      if(v.gt(max, 0.0))max = v;
    } avg = new UnitDouble(avg.get(unit) / vals.size(), unit);
    return new UrnStats(min, max, avg);
  }
}
