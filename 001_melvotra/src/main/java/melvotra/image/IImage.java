package melvotra.image;

import java.awt.image.BufferedImage;

import melvotra.io.streamsrc.IStreamSrc;

/**
 * A raster image known by the file it came from.
 */
public interface IImage
{
    String getFilename();

    /**
     * 0 for an invalid Image.
     */
    int getWidth();

    int getHeight();

    /**
     * False when the file could not be read.
     */
    boolean isValid();

    /**
     * Null for an invalid Image; HashableImage treats null as no pixels.
     */
    BufferedImage toBufferedImage();

    /**
     * Writes the image to the given path, in the format its extension names.
     *
     * @param options 1 overwrites an existing file
     * @return false when it could not be written
     */
    boolean save( String path, int options );

    /**
     * True when the image holds its encoded file data (see getSource).
     */
    boolean isCached();

    /**
     * The encoded file data of a cached image.
     */
    IStreamSrc getSource();

    /**
     * An image holding its own encoded data, so that it no longer depends on the file.
     */
    IImage cacheImage();

    /**
     * A view of this image that compares equal to images with the same pixels.
     */
    HashableImage makeHashable();
}
