/*
 * Caches one NativeImage per image in a weak-keyed map, so an entry goes away once its image is no
 * longer strongly held.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Map;
import java.util.WeakHashMap;

import melvotra.image.IImage;

/**
 * Shares native images: one per image.
 */
public final class NativeImageMgr
{
    private static final Map<IImage, NativeImage> s_images = new WeakHashMap<>();

    private NativeImageMgr() {}

    public static synchronized NativeImage getImage( IImage image ) {
        return s_images.computeIfAbsent( image, NativeImage::new );
    }
}
