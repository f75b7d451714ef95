/*
 * Drives an off-screen native render surface that shares resources with another surface. The size
 * and the root panel are kept in Java, and setSize also resizes the root panel's viewport.
 * writeFile renders at the full size and reads the pixels into a direct buffer through a native
 * call run by Native.invokeAndWait. It then flips the rows into a BufferedImage and writes it with
 * ImageIO.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import melvotra.io.nativexfer.Native;

/**
 * An off-screen surface sharing the resources of an on-screen one: it draws its root panel at a
 * given size and writes the picture to an image file.
 */
public class RenderFile
    extends ARenderSurface
{
    /** Largest side the off-screen surface can have. */
    private static final int MAX_SIZE = 8192;

    private enum Methods {
        setSharingSurface,
        render
    }

    private RenderPanel d_rootPanel;
    private Dimension d_size = new Dimension( 640, 480 );

    public RenderFile( IRenderSurface sharingSurface ) {
        Native.manager.execMethod( RenderFile.class, this, Methods.setSharingSurface, sharingSurface );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return RenderFile.class;
    }

    @Override
    public void setRootPanel( RenderPanel rootPanel ) {
        d_rootPanel = rootPanel;
        super.setRootPanel( rootPanel );
    }

    @Override
    public RenderPanel getRootPanel() {
        return d_rootPanel;
    }

    @Override
    public void setSize( int width, int height ) {
        d_size = new Dimension( width, height );
        super.setSize( width, height );
        // Only a panel that is already set has its viewport resized.
        if( d_rootPanel != null )
            d_rootPanel.setViewport( 0, 0, width, height );
    }

    @Override
    public Dimension getSize() {
        return new Dimension( d_size );
    }

    public Dimension getMaximumSize() {
        return new Dimension( MAX_SIZE, MAX_SIZE );
    }

    @Override
    protected void forceRender( Viewport clippingVP ) {
        Native.manager.execMethod( RenderFile.class, this, Methods.render, clippingVP );
        // The flush sends the render command before anything reads the result.
        Native.manager.flush();
    }

    @Override
    public void repaint() {
        render();
    }

    private native void readPixels( int key, int width, int height, ByteBuffer rgba );

    /**
     * Draws the picture and writes it to the file, in the format of its extension (PNG when it
     * has none that ImageIO writes).
     */
    public void writeFile( String path ) {
        final int w = d_size.width, h = d_size.height;
        forceRender( new Viewport( 0, 0, w, h ) );
        // Four bytes per pixel in native byte order, so 640 x 480 needs 1,228,800 bytes.
        final ByteBuffer rgba = ByteBuffer.allocateDirect( 4*w*h ).order( ByteOrder.nativeOrder() );
        Native.invokeAndWait( () -> readPixels( getKey(), w, h, rgba ) );

        // rows come bottom up
        BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
        for( int y = 0; y < h; y++ ) {
            for( int x = 0; x < w; x++ ) {
                // Byte offset of pixel (x, y) counted bottom up; the alpha at i+3 is dropped
                // because the image is RGB.
                int i = 4*(y*w + x);
                int r = rgba.get( i ) & 0xff, g = rgba.get( i+1 ) & 0xff, b = rgba.get( i+2 ) & 0xff;
                // Row y from the bottom goes to row h-1-y from the top, so y = 0 lands on the last
                // image row.
                img.setRGB( x, h - 1 - y, (r << 16) | (g << 8) | b );
            }
        }
        File f = new File( path );
        String name = f.getName();
        int dot = name.lastIndexOf( '.' );
        // Example: "shot.JPG" gives "jpg", and "shot" gives "png".
        String fmt = dot < 0 ? "png" : name.substring( dot + 1 ).toLowerCase();
        try {
            // When ImageIO has no writer for the format, write returns false and PNG is tried on
            // the same file; an IOException is raised only if that also fails.
            if( !ImageIO.write( img, fmt, f ) && !ImageIO.write( img, "png", f ) )
                throw new IOException( "Cannot write " + path );
        } catch( IOException e ) {
            // Wrapped unchecked because writeFile declares no exceptions.
            throw new UncheckedIOException( e );
        }
    }
}
