package melvotra.video;

import java.util.List;

/**
 * The video codecs installed, by container type.
 */
public interface IVideoCompressors
{
    enum Type {
        AVI,
        WMV
    }

    /**
     * The codecs usable for the given container type.
     */
    List<IVideoCompressor> getCompressors( Type type );
}
