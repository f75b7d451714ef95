/*
 * Panel with two check boxes for whether an FBX import keeps the file's normals and crease flags.
 * init copies IMPORT_NORMALS and IMPORT_CREASES into the boxes, commit writes the boxes back, and
 * a click marks the panel modified.
 */
package melvotra.cad.in.fbx;

import java.util.Arrays;
import java.util.List;

import melvotra.Intl;
import melvotra.cad.in.IGeomImportSession;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.util.IPropertySet;

/**
 * Import settings of FBX files: whether the file's normals and creases are kept.
 */
public class FbxPropEditor
    extends guiPanel
    implements IEditor<IPropertySet>
{
    private static final long serialVersionUID = -1526713938498839315L;

    /**
     * The two settings init reads and commit writes.
     */
    public static final List<? extends IPropertySet.Prop<?>> PROPS =
        Arrays.asList( IGeomImportSession.IMPORT_NORMALS, IGeomImportSession.IMPORT_CREASES );

    private final guiCheckBox d_normals = new guiCheckBox( Intl.intl( "Import normals" ) );
    private final guiCheckBox d_creases = new guiCheckBox( Intl.intl( "Import creases" ) );

    public FbxPropEditor() {
        GridBagHelper gb = new GridBagHelper( this );
        gb.addRow( d_normals );
        gb.addRow( d_creases );
        gb.finalizeRows();
        // Any click on either box marks the panel modified, even one that restores the loaded
        // state.
        d_normals.addActionListener( e -> setModified( true ) );
        d_creases.addActionListener( e -> setModified( true ) );
    }

    @Override
    public void init( IPropertySet props ) {
        // Both props default to true.
        d_normals.setSelected( props.get( IGeomImportSession.IMPORT_NORMALS ) );
        d_creases.setSelected( props.get( IGeomImportSession.IMPORT_CREASES ) );
        // Cleared last, so the freshly loaded state counts as unmodified.
        setModified( false );
    }

    @Override
    public IPropertySet commit( IPropertySet props ) {
        // Both values are written on every commit, whether changed or not.
        props.set( IGeomImportSession.IMPORT_NORMALS, d_normals.isSelected() );
        props.set( IGeomImportSession.IMPORT_CREASES, d_creases.isSelected() );
        setModified( false );
        return props;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
