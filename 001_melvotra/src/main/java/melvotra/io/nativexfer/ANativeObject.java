package melvotra.io.nativexfer;

import melvotra.util.Keyable;

/**
 * A Java proxy of a native object. Constructing one creates its peer of class
 * {@link #resolveNativeClass()} under a new key; objects the native side made come with their
 * key (and native pointer).
 */
public abstract class ANativeObject
    implements Keyable, Cloneable
{
    private Integer d_key;
    private long d_cptr;

    /**
     * Calls resolveNativeClass before any subclass field is set, so it must not depend on instance
     * state. this is registered before subclass constructors run.
     */
    protected ANativeObject() {
        d_key = Native.keygen.nextKey();
        Native.manager.create( resolveNativeClass(), d_key, this );
    }

    /**
     * Registers under the existing key only. No OP_NEW is sent, because the peer already exists
     * natively.
     */
    protected ANativeObject( Integer key, long cptr ) {
        d_key = key;
        d_cptr = cptr;
        Native.manager.register( key, this );
    }

    /**
     * The class whose native peer stands for this object.
     */
    public abstract Class<?> resolveNativeClass();

    @Override
    public Integer getKey() {
        return d_key;
    }

    /**
     * Marks the end of the construction of the given class; when it is this object's own class a
     * natively mirrored object sends its first state.
     */
    public void nativeConstructed( Class<?> clazz ) {
        if( clazz == getClass() && this instanceof INativelyMirrored ) {
            ((INativelyMirrored) this).markNativeDirty();
        }
    }

    /**
     * Releases the native peer.
     */
    public void dispose() {
        // The key stays set, so getKey still returns it after release.
        Native.manager.release( d_key );
    }

    /**
     * A copy with a peer of its own.
     */
    @Override
    public ANativeObject clone() {
        try {
            ANativeObject copy = (ANativeObject) super.clone();
            // The copy must not share the original's key, or both proxies would drive one peer.
            // The native pointer belongs to the original's peer, hence 0.
            copy.d_key = Native.keygen.nextKey();
            copy.d_cptr = 0;
            Native.manager.create( copy.resolveNativeClass(), copy.d_key, copy );
            return copy;
        } catch( CloneNotSupportedException e ) {
            throw new AssertionError( e );
        }
    }
}
