package melvotra.scene3d.nativebuffered;

import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

import melvotra.image.IImage;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * The native copy of an image: width, height and RGBA pixels, rows bottom up. The image is held
 * weakly, so that NativeImageMgr lets go of it once the program drops the image.
 */
public class NativeImage
    extends ANativelyMirrored
{
    /**
     * Weak reference: holding this peer does not keep the image alive.
     */
    private final WeakReference<IImage> d_image;

    NativeImage( IImage image ) {
        d_image = new WeakReference<>( image );
        nativeConstructed( NativeImage.class );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return NativeImage.class;
    }

    /** The image, or null once the program has dropped it. */
    public IImage getBaseImage() {
        return d_image.get();
    }

    @Override
    public void writeNativeData( INativeStream writer ) {
        IImage image = d_image.get();
        BufferedImage img = image == null ? null : image.toBufferedImage();
        // A dropped image is written as 0 by 0 with no pixels.
        int w = img == null ? 0 : img.getWidth();
        int h = img == null ? 0 : img.getHeight();
        writer.writeInts( w, h );
        int[] rgba = new int[w*h];
        for( int y = 0; y < h; y++ ) {
            for( int x = 0; x < w; x++ ) {
                // Rows are flipped, so output row 0 is the image's bottom row.
                int argb = img.getRGB( x, h - 1 - y );
                // ARGB to RGBA. For example, 0x80FF2010 becomes 0xFF201080: the alpha moves from
                // the top byte to the bottom byte.
                rgba[y*w + x] = (argb << 8) | (argb >>> 24);
            }
        }
        writer.writeInts( rgba );
    }
}
