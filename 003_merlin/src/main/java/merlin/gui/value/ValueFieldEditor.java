/*
 * Adapts one ValueField to the value-editor base: loading and saving go straight to the field's
 * setValue and getValue.
 */
package merlin.gui.value;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;

public class ValueFieldEditor<ValT> extends AValEditor<ValT>
{
    private final ValueField<ValT> d_field;
    
    public ValueFieldEditor(Class<ValT> type, ValueField<ValT> fld)
    {
        super(type);
        // Must be assigned before add(gb) below, which places this field in the grid.
        d_field = fld;
        
        GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.finalizeRows();
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(d_field, GridBagHelper.Fill.HORIZONTAL);
    }

    @Override
    protected void loadValue(ValT value)
    {
        d_field.setValue(value);
    }

    @Override
    protected ValT saveValue()
    {
        return d_field.getValue();
    }
}
