/*
 * Edits a constant one-dimensional function through a single unit-aware number field built from
 * the property's y unit type and filter. The field is registered, so each change to it rebuilds
 * the ConstFunction1d.
 */
package merlin.gui.value;

import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.gui.MerlinValueFields;
import merlin.unitsystem.SIUS;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.units.UnitDouble;

public
class ConstFunction1dEditor
         extends AValEditor<ConstFunction1d>
{
 private final ValueField<UnitDouble> d_valFld;

 public
 ConstFunction1dEditor(Function1dProp prop)
  {
   super(ConstFunction1d.class);

   // The field starts at zero in the y unit type until a value is loaded.
   d_valFld = registerEd(MerlinValueFields.udFld(SIUS.newud(0.,prop.y.unitType),
                                                 prop.y.filter,
                                                 prop.y.unitType));

   final GridBagHelper gb = new GridBagHelper(this);

   add(gb);

   gb.finalizeRows();
  }

 public void
 add(GridBagHelper gb)
  {
   gb.add( d_valFld ,GridBagHelper.Fill.HORIZONTAL);
  }

 protected void
 loadValue(ConstFunction1d value)
  {
   d_valFld.setValue( value.val );
  }

 protected ConstFunction1d
 saveValue()
  {
   return new ConstFunction1d( d_valFld.getValue() );
  }
}
