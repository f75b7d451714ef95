/*
 * Lets images serve as hash keys by comparing pixel contents instead of identity. The pixels are
 * read once, as packed ARGB ints, on first use and then kept, so later changes to the image go
 * unseen. equals also accepts a bare IImage and wraps it for the comparison.
 */
package melvotra.image;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Wraps an image so that equals and hashCode compare its size and pixels.
 */
public class HashableImage
{
    private final IImage d_image;
    private int[] d_pixels;

    public HashableImage( IImage image ) {
        d_image = image;
    }

    public IImage getImage() {
        return d_image;
    }

    /**
     * An image with no BufferedImage gives an empty array, so all such images share one hash and
     * compare by size alone.
     */
    private int[] pixels() {
        if( d_pixels == null ) {
            BufferedImage bi = d_image.toBufferedImage();
            d_pixels = bi == null ? new int[0]
                : bi.getRGB( 0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth() );
        }
        return d_pixels;
    }

    /**
     * Equal to another HashableImage or IImage with the same size and pixels.
     */
    @Override
    public boolean equals( Object obj ) {
        HashableImage other;
        if( obj instanceof HashableImage ) {
            other = (HashableImage) obj;
        } else if( obj instanceof IImage ) {
            other = new HashableImage( (IImage) obj );
        } else {
            return false;
        }
        // Size is checked first: a 2x3 and a 3x2 image whose pixel arrays match are still not
        // equal.
        return d_image.getWidth() == other.d_image.getWidth()
            && d_image.getHeight() == other.d_image.getHeight()
            && Arrays.equals( pixels(), other.pixels() );
    }

    @Override
    public int hashCode() {
        // The hash covers only the pixels, so images that are equal here also hash alike.
        return Arrays.hashCode( pixels() );
    }
}
