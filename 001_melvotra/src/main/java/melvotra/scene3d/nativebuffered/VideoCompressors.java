package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.util.Keyable;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;

/**
 * Asks the native side for its video codecs.
 */
public class VideoCompressors
    implements IVideoCompressors
{
    private enum Methods {
        getCompressors
    }

    /** The native codec registry has the fixed key 0. */
    private static final Keyable REGISTRY = () -> 0;

    public VideoCompressors() {}

    /**
     * The reply is a count and, per codec, its key; unknown keys get a new proxy.
     */
    @Override
    public List<IVideoCompressor> getCompressors( Type type ) {
        // The codec type is sent as its ordinal, so reordering Type changes what the native side
        // receives.
        return Native.manager.exec( VideoCompressors.class, REGISTRY, Methods.getCompressors,
                                    (NativeManager m) -> {
                List<IVideoCompressor> list = new ArrayList<>();
                // A count of 0 gives an empty list.
                int n = m.readInt();
                for( int i = 0; i < n; i++ ) {
                    int key = m.readInt();
                    // A key that resolves to a known compressor reuses that object; any other key
                    // gets a fresh proxy with cptr 0.
                    Object o = m.resolve( key );
                    list.add( o instanceof IVideoCompressor ? (IVideoCompressor) o
                              : new VideoCompressor( key, 0 ) );
                }
                return list;
            }, type.ordinal() );
    }
}
