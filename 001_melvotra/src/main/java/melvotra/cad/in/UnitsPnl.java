/*
 * Panel for the length unit of an imported file. initProps maps the importer's numeric unit code
 * to a unit in SRC_LENGTH_UNIT, init shows that unit in a combo box, and commit writes the chosen
 * one back.
 */
package melvotra.cad.in;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.util.IPropertySet;

/**
 * Chooses the length unit of the imported file.
 */
public class UnitsPnl
    extends guiPanel
    implements IEditor<IPropertySet>
{
    private static final long serialVersionUID = -6213880434093011374L;

    public static final List<? extends IPropertySet.Prop<?>> PROPS = Arrays.asList( IGeomImportSession.SRC_LENGTH_UNIT );

    /** The units offered, by the codes the importer reports (0: not given). */
    private static final Unit[] UNITS = {
        SI.METER, NonSI.INCH, NonSI.FOOT, SI.MILLI( SI.METER ), SI.CENTI( SI.METER ), SI.METER,
        SI.KILO( SI.METER ), NonSI.YARD };

    private final guiComboBox<Unit> d_unit;

    public UnitsPnl( IUnitSrc lengthUnitSrc, boolean wizardStyle ) {
        // Leaves out entry 0, the metre for "not given", so the list shows each of its seven units
        // once, with metre taken from entry 5.
        d_unit = new guiComboBox<>( Arrays.copyOfRange( UNITS, 1, UNITS.length ) );
        GridBagHelper gb = new GridBagHelper( this );
        // The title appears only in wizard layout.
        if( wizardStyle )
            gb.addTitle( Intl.intl( "Units" ) );
        gb.addRow( new guiLabel( Intl.intl( "Length unit of the file:" ) ), d_unit );
        gb.finalizeRows();
        d_unit.addActionListener( e -> setModified( true ) );
    }

    /**
     * Sets the file's length unit from what the importer reads in it.
     */
    public static void initProps( IPropertySet props, String filename, CadImporter importer ) {
        int code = importer.getLengthUnit();
        // Codes outside 1..7 fall back to metre: code 3 gives millimetres, while 0, 8 or -1 give
        // metres.
        props.set( IGeomImportSession.SRC_LENGTH_UNIT, code > 0 && code < UNITS.length ? UNITS[code] : SI.METER );
    }

    @Override
    public void init( IPropertySet props ) {
        // The flag is cleared after selecting, so a change event raised by the selection does not
        // mark the panel modified.
        d_unit.setSelectedItem( props.get( IGeomImportSession.SRC_LENGTH_UNIT ) );
        setModified( false );
    }

    @Override
    public IPropertySet commit( IPropertySet props ) {
        // Stores whichever unit is selected, replacing the value initProps set.
        props.set( IGeomImportSession.SRC_LENGTH_UNIT, d_unit.getSelectedItem() );
        setModified( false );
        return props;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
