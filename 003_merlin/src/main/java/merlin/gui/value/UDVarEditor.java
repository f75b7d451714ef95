/*
 * Edits variants whose values are UnitDouble, using one prototype formatted field both as the
 * template for the editing panel and as the source of the unit type used in descriptions.
 * getEditorPanel builds a DefaultVarEditorPnl from that field, and load and save cast the panel
 * they are given back to that type and delegate to it, so they expect a panel that came from
 * getEditorPanel. describe gives a one-line summary for constant and discrete variants.
 */
package merlin.gui.value;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.util.MerlinUtil;

import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiFormattedFld;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

public class UDVarEditor
    implements IVariantEditor<UnitDouble>
{
    private final guiFormattedFld<UnitDouble> d_protoField;
    
    public UDVarEditor(guiFormattedFld<UnitDouble> protoField)
    {
        // The next line assumes the field's formatter is a guiFormattedFld.Formatter; any other
        // formatter makes the cast throw ClassCastException during construction.
        d_protoField = protoField;
        // Force these guys to allow null (which occurs with empty fields)
        ((guiFormattedFld.Formatter)d_protoField.getFormatter()).setNullAllowed(true);
    }
    
    @Override
    public String describe(IVariant<UnitDouble> variant)
    {
        if (variant instanceof ConstVariant)
        {
            return String.format(Intl.intl("Always %s"),
                Global.format(((ConstVariant<UnitDouble>)variant).value));
        }
        if (variant instanceof DiscreteVariant)
        {
            // Only the initial value is shown, followed by an ellipsis, and it is formatted with
            // the prototype field's unit type, unlike the constant case above, which uses
            // Global.format.
            DiscreteVariant<UnitDouble> dvar = (DiscreteVariant<UnitDouble>)variant;
            return String.format(Intl.intl("t(0) = %s, ..."),
                MerlinUtil.format(dvar.initVal, getUnitType()));
        }
        // Any other variant kind, and a null variant (instanceof is false for null), gives an
        // empty description.
        return "";
    }
    
    // Helper gets the unit type from the prototype field's format
    private IUnitSrc getUnitType()
    {
        // Throws ClassCastException if the prototype field's format is not a UnitDoubleFormat.
        UnitDoubleFormat udFormat = (UnitDoubleFormat)d_protoField.getFormat();
        return udFormat.getUnitType();
    }

    @Override
    public guiPanel getEditorPanel(IUnitSrc timeUnit)
    {
        return DefaultVarEditorPnl.newPnl(timeUnit, UnitDouble.class, d_protoField);
    }

    @Override
    public void load(guiPanel editorPanel, IVariant<UnitDouble> variant)
    {
        // Cast to my guys
        DefaultVarEditorPnl<UnitDouble> epnl = (DefaultVarEditorPnl<UnitDouble>)editorPanel;
        epnl.load(variant);
    }

    @Override
    public IVariant<UnitDouble> save(guiPanel editorPanel)
    {
        // Cast to my guys
        DefaultVarEditorPnl<UnitDouble> epnl = (DefaultVarEditorPnl<UnitDouble>)editorPanel;
        return epnl.save();
    }
}
