/*
 * Import settings panel for DWG/DXF files that wraps a TeighaTriangulationPnl. init and commit
 * pass the property set through to it, and its change notices mark this panel modified.
 */
package melvotra.cad.in.teigha;

import java.util.ArrayList;
import java.util.List;

import melvotra.cad.in.IGeomImportSession;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiPanel;
import melvotra.util.IPropertySet;

/**
 * Import settings of DWG/DXF files: the triangulation of curved surfaces.
 */
public class TeighaPropEditor
    extends guiPanel
    implements IEditor<IPropertySet>
{
    private static final long serialVersionUID = -4185950810440412587L;

    public static final List<? extends IPropertySet.Prop<?>> PROPS;
    static {
        // Copies the nested panel's settings into a new list and then adds AUTO_CORRECT_NORMALS,
        // so the nested list is not changed.
        List<IPropertySet.Prop<?>> props = new ArrayList<>( TeighaTriangulationPnl.PROPS );
        props.add( IGeomImportSession.AUTO_CORRECT_NORMALS );
        PROPS = props;
    }

    private final TeighaTriangulationPnl d_triangulation = new TeighaTriangulationPnl();

    public TeighaPropEditor() {
        GridBagHelper gb = new GridBagHelper( this );
        gb.addFilledRow( d_triangulation );
        gb.finalizeRows();
        // Forwards every change notice from the nested panel as a modification of this one.
        d_triangulation.addObserver( (o, arg) -> setModified( true ) );
    }

    @Override
    public void init( IPropertySet props ) {
        d_triangulation.init( props );
        setModified( false );
    }

    @Override
    public IPropertySet commit( IPropertySet props ) {
        // The nested panel writes into the same set, so that set is returned.
        d_triangulation.commit( props );
        setModified( false );
        return props;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
