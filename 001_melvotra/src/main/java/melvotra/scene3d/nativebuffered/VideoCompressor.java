/*
 * Proxies one native video codec, addressed by key and pointer. Each property call sends the
 * property key; get and isSupported read a reply, while set sends the value.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.util.RProp;
import melvotra.util.RWProp;
import melvotra.video.IVideoCompressor;

/**
 * A video codec of the native side.
 */
public class VideoCompressor
    extends ANativeObject
    implements IVideoCompressor
{
    static {
        // Registers the wire forms before any call on this class writes or reads them.
        nb3dUtil.registerTypes();
    }

    private enum Methods {
        get,
        set,
        isSupported
    }

    protected VideoCompressor( Integer key, long cptr ) {
        super( key, cptr );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return VideoCompressor.class;
    }

    @Override
    public <T> T get( RProp<T> prop ) {
        // The reply is read with the reader registered for the property's declared type.
        return Native.manager.exec( VideoCompressor.class, this, Methods.get,
                                    m -> m.read( prop.type ), prop.key );
    }

    @Override
    public <T> void set( RWProp<T> prop, T val ) {
        Native.manager.execMethod( VideoCompressor.class, this, Methods.set, prop.key, val );
    }

    @Override
    public boolean isSupported( RProp<?> prop ) {
        return Native.manager.exec( VideoCompressor.class, this, Methods.isSupported,
                                    m -> m.readBoolean(), prop.key );
    }
}
