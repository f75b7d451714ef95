/*
 * Panel that picks how an IFC import groups objects into nodes: by storey, by type or not at all.
 * The choice is an IfcGrouping under IFC_GROUPING, default BY_STOREY. init selects it in a combo
 * box and commit stores the selection.
 */
package melvotra.cad.in.ifc;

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
 * Import settings of IFC files: how the building's objects are grouped into nodes.
 */
public class IfcPropEditor
    extends guiPanel
    implements IEditor<IPropertySet>
{
    private static final long serialVersionUID = 8263521193016393584L;

    /**
     * The ordinal is sent to the importer.
     */
    public enum IfcGrouping {
        /**
         * Constants keep their order because the importer receives the ordinal: BY_STOREY is 0,
         * BY_TYPE 1 and NONE 2.
         */
        BY_STOREY( Intl.intl( "By storey" ) ),
        BY_TYPE( Intl.intl( "By type" ) ),
        NONE( Intl.intl( "None" ) );

        private final String d_desc;

        private IfcGrouping( String desc ) {
            d_desc = desc;
        }

        /**
         * Returns the localized label, which is looked up once when the enum is initialized.
         */
        @Override
        public String toString() {
            return d_desc;
        }
    }

    public static final IPropertySet.Prop<IfcGrouping> IFC_GROUPING =
        new IPropertySet.Prop<>( "IfcPropEditor.IFC_GROUPING", IfcGrouping.BY_STOREY );

    public static final List<? extends IPropertySet.Prop<?>> PROPS = Arrays.asList( IFC_GROUPING );

    /**
     * Lists all three constants in declaration order.
     */
    private final guiComboBox<IfcGrouping> d_grouping = new guiComboBox<>( IfcGrouping.values() );

    public IfcPropEditor() {
        GridBagHelper gb = new GridBagHelper( this );
        gb.addRow( new guiLabel( Intl.intl( "Group objects:" ) ), d_grouping );
        gb.finalizeRows();
        d_grouping.addActionListener( e -> setModified( true ) );
    }

    @Override
    public void init( IPropertySet props ) {
        d_grouping.setSelectedItem( props.get( IFC_GROUPING ) );
        // Cleared after selecting, so loading a value is not counted as an edit.
        setModified( false );
    }

    @Override
    public IPropertySet commit( IPropertySet props ) {
        props.set( IFC_GROUPING, d_grouping.getSelectedItem() );
        setModified( false );
        return props;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
