package melvotra.io.nativexfer;

/**
 * Mirroring for an object that is not itself an ANativeObject: it owns the peer key and creates
 * the peer.
 */
public class NativelyMirroredHelper
    extends NativeMirroredHelper
{
    /**
     * Null until createPeer is called.
     */
    private Integer d_key;

    public NativelyMirroredHelper( INativelyMirrored owner ) {
        super( owner );
    }

    /**
     * Creates the owner's native peer under a new key.
     */
    public void createPeer() {
        d_key = Native.keygen.nextKey();
        Native.manager.create( d_owner.resolveNativeClass(), d_key, d_owner );
    }

    public Integer getKey() {
        return d_key;
    }

    /**
     * See ANativeObject.nativeConstructed.
     */
    public void nativeConstructed( Class<?> clazz ) {
        if( clazz == d_owner.getClass() )
            markNativeDirty();
    }
}
