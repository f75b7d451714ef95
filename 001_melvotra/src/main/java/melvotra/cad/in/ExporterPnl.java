/*
 * Panel that shows the exporter detected in an FBX file and lets the user pick the exporter the
 * file is read as, stored under EXPORTER. initExporter seeds that choice, init loads it into the
 * combo box and commit writes the selection back. User changes mark the panel modified in between.
 */
package melvotra.cad.in;

import java.util.Arrays;
import java.util.List;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.IPropertySet;

/**
 * Chooses the program that wrote an FBX file, which decides how its data is read.
 */
public class ExporterPnl
    extends guiPanel
    implements IEditor<IPropertySet>
{
    private static final long serialVersionUID = 3906164683045734301L;

    /** The exporter found in the file. */
    public static final IPropertySet.Prop<CadImporter.Exporter> DETECTED_EXPORTER =
        new IPropertySet.Prop<>( "ExporterPnl.DETECTED_EXPORTER", CadImporter.Exporter.UNKNOWN );
    /** The exporter the file is read as. */
    public static final IPropertySet.Prop<CadImporter.Exporter> EXPORTER =
        new IPropertySet.Prop<>( "ExporterPnl.EXPORTER", CadImporter.Exporter.UNKNOWN );

    /**
     * Only EXPORTER is edited; DETECTED_EXPORTER is read once, for the label.
     */
    public static final List<? extends IPropertySet.Prop<?>> PROPS = Arrays.asList( EXPORTER );

    private final guiComboBox<CadImporter.Exporter> d_exporter = new guiComboBox<>( CadImporter.Exporter.values() );

    public ExporterPnl( IPropertySet props ) {
        GridBagHelper gb = new GridBagHelper( this );
        // The detected exporter is fixed when the panel is built, so later changes to the props do
        // not update this label.
        gb.addRow( new guiLabel( String.format( Intl.intl( "Detected exporter: %s" ), props.get( DETECTED_EXPORTER ) ) ) );
        gb.addRow( new guiLabel( Intl.intl( "Read the file as written by:" ) ), d_exporter );
        gb.finalizeRows();
        d_exporter.addActionListener( e -> setModified( true ) );
    }

    /**
     * Reads the file as written by the detected exporter.
     */
    public static void initExporter( IPropertySet props, CadImporter.Exporter exporter ) {
        props.set( EXPORTER, exporter );
    }

    @Override
    public void init( IPropertySet props ) {
        d_exporter.setSelectedItem( props.get( EXPORTER ) );
        // Cleared after the selection, so a change event the selection may raise does not leave
        // the panel marked modified.
        setModified( false );
    }

    @Override
    public IPropertySet commit( IPropertySet props ) {
        // Writes into the given set and returns that same set.
        props.set( EXPORTER, d_exporter.getSelectedItem() );
        setModified( false );
        return props;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
