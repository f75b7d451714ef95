package melvotra.scene3d.nativebuffered;

/**
 * Several option sets seen as one: values are set on all and read from the first.
 */
public class MultiSceneRenderOptions
    implements ISceneRenderOptions
{
    /**
     * The caller's array is kept as given. With no sets, get and isDefined throw
     * ArrayIndexOutOfBoundsException.
     */
    private final ISceneRenderOptions[] d_options;

    public MultiSceneRenderOptions( ISceneRenderOptions... options ) {
        d_options = options;
    }

    @Override
    public <T> void set( Prop<T> prop, T val ) {
        for( ISceneRenderOptions o : d_options )
            o.set( prop, val );
    }

    @Override
    public <T> boolean isDefined( Prop<T> prop ) {
        // Only the first set is asked, so sets that differ all report the first one's answer.
        return d_options[0].isDefined( prop );
    }

    @Override
    public <T> void remove( Prop<T> prop ) {
        for( ISceneRenderOptions o : d_options )
            o.remove( prop );
    }

    @Override
    public <T> T get( Prop<T> prop ) {
        return d_options[0].get( prop );
    }
}
