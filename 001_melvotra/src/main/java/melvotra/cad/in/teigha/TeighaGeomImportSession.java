package melvotra.cad.in.teigha;

import melvotra.cad.in.GeomImportSession;
import melvotra.util.IPropertySet;

/**
 * The import session of DWG/DXF files. Drawings come as blocks referenced many times, so nodes
 * without information of their own are combined.
 */
public class TeighaGeomImportSession
    extends GeomImportSession
{
    public TeighaGeomImportSession( GeomImportSession.ICallback callback, IPropertySet props ) {
        // combined runs before the superclass constructor, so that constructor already sees
        // COMBINE_NODES set.
        super( callback, combined( props ) );
    }

    private static IPropertySet combined( IPropertySet props ) {
        // The flag is set on the caller's set itself, so that set keeps COMBINE_NODES true
        // afterwards.
        props.set( GeomImportSession.COMBINE_NODES, true );
        return props;
    }
}
