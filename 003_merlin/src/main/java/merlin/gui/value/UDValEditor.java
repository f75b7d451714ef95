/*
 * Binds a UnitDouble ValueField to the generic field editor.
 */
package merlin.gui.value;

import melvotra.gui.ValueField;
import melvotra.units.UnitDouble;

public class UDValEditor
    extends ValueFieldEditor<UnitDouble>
{
    public UDValEditor(ValueField<UnitDouble> fld)
    {
        super(UnitDouble.class, fld);        
    }
}
