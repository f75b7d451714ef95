/*
 * Editor with no fields: it shows nothing, and saveValue always returns a new DisabledCurve in the
 * unit given to the constructor.
 */
package merlin.gui.value;

import merlin.data.stat.DisabledCurve;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;

public
class DisabledCurveEditor
      extends AValEditor<DisabledCurve>
{
 private final Unit d_unit;

 public
 DisabledCurveEditor(Unit unit)
  {
   super(DisabledCurve.class);
   d_unit = unit;
  }

 public void add(GridBagHelper gb){ }
 protected void loadValue(DisabledCurve value){ }
 protected DisabledCurve saveValue(){ return new DisabledCurve(d_unit); }
}
