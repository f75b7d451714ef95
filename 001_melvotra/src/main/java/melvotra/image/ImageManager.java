package melvotra.image;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import melvotra.io.FileSystem;

/**
 * Shares loaded images by file: each file is read once.
 */
public final class ImageManager
{
    /**
     * Never emptied: every image read stays held for the rest of the run.
     */
    private static final Map<String, IImage> s_images = new HashMap<>();

    private ImageManager() {}

    public static IImage getImage( String filename ) {
        return getImage( filename, 3, 0 );
    }

    /**
     * The image of the file, read through the file system with the given options (flags: 0, the
     * image as read). A file that cannot be read gives an invalid image.
     */
    public static synchronized IImage getImage( String filename, int fsOptions, int flags ) {
        // The absolute path is the key, so relative and absolute names of one file share an entry.
        // fsOptions and flags are not part of it; the first call's image is kept.
        String key = new File( filename ).getAbsolutePath();
        IImage img = s_images.get( key );
        if( img == null ) {
            try {
                img = Image.load( filename, FileSystem.INSTANCE.getStreamSrc( filename, fsOptions ) );
            } catch( IOException e ) {
                // If this read fails too, the invalid image is still stored, so the file is not
                // tried again.
                img = Image.fromFile( filename );
            }
            s_images.put( key, img );
        }
        return img;
    }
}
