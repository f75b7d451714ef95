/*
 * Holds a decoded BufferedImage with its file name and, when cached, the encoded bytes it came
 * from. load decodes the bytes of a stream source and keeps them. fromFile decodes straight from
 * disk and keeps no bytes. cacheImage turns an uncached image into a cached one by encoding it as
 * PNG. The decoded image is transient: readObject rebuilds it from the kept bytes, or else from
 * the file named. save writes the decoded image in the format named by the path's extension.
 */
package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import melvotra.io.IOUtil;
import melvotra.io.streamsrc.ByteArrayStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;

/**
 * An image decoded with ImageIO. A cached image keeps its encoded bytes (and is serialized with
 * them); an uncached one is read again from its file after deserialization.
 */
public class Image
    implements IImage, Serializable
{
    private static final long serialVersionUID = -4610528843092937412L;

    private String d_filename;
    private byte[] d_data;
    /**
     * Null means the data could not be decoded or the file could not be read; isValid, getWidth
     * and getHeight all test it.
     */
    private transient BufferedImage d_image;

    protected Image( String filename, byte[] data, BufferedImage image ) {
        d_filename = filename;
        d_data = data;
        d_image = image;
    }

    /**
     * Decodes the image data of src; filename is the name it is known by.
     *
     * @throws IOException if the data cannot be read or decoded
     */
    public static Image load( String filename, IStreamSrc src ) throws IOException {
        // The first result of loadData is taken as a ByteBuffer; its remaining bytes are copied
        // into one array that is both decoded and kept.
        ByteBuffer buf = (ByteBuffer) IOUtil.loadData( src, 1, false, ByteOrder.nativeOrder() ).v1;
        byte[] data = new byte[buf.remaining()];
        buf.get( data );
        BufferedImage img = ImageIO.read( new ByteArrayInputStream( data ) );
        // ImageIO.read returns null when no reader knows the format; here that becomes an
        // IOException.
        if( img == null )
            throw new IOException( "Unsupported image format: " + filename );
        return new Image( filename, data, img );
    }

    /**
     * As load, or null when the image cannot be read.
     */
    public static Image loadUnchecked( String filename, IStreamSrc src ) {
        try {
            return load( filename, src );
        } catch( IOException e ) {
            return null;
        }
    }

    /**
     * Reads the file, not keeping its data; an unreadable file gives an invalid image.
     */
    static Image fromFile( String filename ) {
        BufferedImage img = null;
        try {
            // A read failure leaves img null, so the caller gets an invalid image and no
            // exception.
            img = ImageIO.read( new File( filename ) );
        } catch( IOException e ) {
            // invalid image
        }
        return new Image( filename, null, img );
    }

    @Override
    public String getFilename() {
        return d_filename;
    }

    public void setFilename( String filename ) {
        d_filename = filename;
    }

    @Override
    public boolean isValid() {
        return d_image != null;
    }

    @Override
    public int getWidth() {
        return d_image == null ? 0 : d_image.getWidth();
    }

    @Override
    public int getHeight() {
        return d_image == null ? 0 : d_image.getHeight();
    }

    @Override
    public BufferedImage toBufferedImage() {
        return d_image;
    }

    @Override
    public boolean save( String path, int options ) {
        File f = new File( path );
        // Option bit 1 allows overwriting; without it an existing file is left alone and false is
        // returned, even before validity is checked.
        if( f.exists() && (options & 1) == 0 )
            return false;
        if( d_image == null )
            return false;
        String name = f.getName();
        int dot = name.lastIndexOf( '.' );
        // A name with no extension is written as PNG; "photo.JPG" gives "jpg".
        String fmt = dot < 0 ? "png" : name.substring( dot + 1 ).toLowerCase();
        if( fmt.equals( "jpg" ) || fmt.equals( "jpeg" ) ) {
            // JPEG has no alpha
            BufferedImage rgb = new BufferedImage( getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB );
            rgb.getGraphics().drawImage( d_image, 0, 0, null );
            return write( rgb, "jpg", f );
        }
        // When ImageIO has no writer for fmt, write returns false and PNG is tried on the same
        // file, so "out.xyz" ends up holding PNG data.
        return write( d_image, fmt, f ) || write( d_image, "png", f );
    }

    private static boolean write( BufferedImage img, String fmt, File f ) {
        try {
            return ImageIO.write( img, fmt, f );
        } catch( IOException e ) {
            return false;
        }
    }

    @Override
    public boolean isCached() {
        return d_data != null;
    }

    @Override
    public IStreamSrc getSource() {
        return d_data == null ? null : new ByteArrayStreamSrc( d_data );
    }

    @Override
    public IImage cacheImage() {
        // An image that is already cached or is invalid is returned as it is; so is this image
        // when encoding fails.
        if( d_data != null || d_image == null )
            return this;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write( d_image, "png", out );
        } catch( IOException e ) {
            return this;
        }
        // The new Image shares the decoded image, and this one stays uncached.
        return new Image( d_filename, out.toByteArray(), d_image );
    }

    @Override
    public HashableImage makeHashable() {
        return new HashableImage( this );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        // Only the name and the bytes are written; the transient decoded image is not.
        out.defaultWriteObject();
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if( d_data != null ) {
            // Kept bytes take precedence over the file, so a cached image deserializes even when
            // its file is gone.
            d_image = ImageIO.read( new ByteArrayInputStream( d_data ) );
        } else if( d_filename != null ) {
            // With no bytes the file is read again; if it cannot be read, the image comes back
            // invalid.
            d_image = fromFile( d_filename ).d_image;
        }
    }
}
