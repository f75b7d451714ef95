/*
 * Marks a distributed value as switched off: a constant NaN curve, which CurveUtil maps to zero.
 */
package merlin.data.stat;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;

public class DisabledCurve extends ConstantCurve {

  static final long serialVersionUID = 1L;
  
  public DisabledCurve(Unit unit) {
    super(new UnitDouble(Double.NaN, unit));
  }
}
