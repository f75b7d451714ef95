package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import melvotra.image.IImage;
import melvotra.util.IPropertySet;

/**
 * An image mapped onto faces through a UV set: how it combines with the colour (mode) and how it
 * wraps outside 0..1 (wrap, with a border colour for CLAMP).
 */
public class Texture
    implements Serializable
{
    /**
     * Streams written with another value cannot be read.
     */
    private static final long serialVersionUID = -1757410306812006516L;

    /**
     * Set on an object stream that is an IPropertySet to write the encoded image data with each
     * texture, so that the stream does not depend on the image files.
     */
    public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM =
        new IPropertySet.Prop<>( "texture.cacheInStream", false );

    public enum Mode {
        MODULATE,
        DECAL,
        BLEND,
        REPLACE
    }

    public enum Wrap {
        /**
         * Only CLAMP shows the border colour. REPEAT and CLAMP_TO_EDGE never sample it.
         */
        REPEAT( false ),
        CLAMP( true ),
        CLAMP_TO_EDGE( false );

        /** Whether the border colour shows outside 0..1. */
        public final boolean requiresBorderColor;

        private Wrap( boolean requiresBorderColor ) {
            this.requiresBorderColor = requiresBorderColor;
        }
    }

    /**
     * These fields are public and used by hashCode. Change them only while the texture is not a
     * key in a hash-based collection.
     */
    public IImage image;
    public Mode mode;
    public Wrap wrap;
    public Color borderColor;
    public String uvSet;

    public Texture( IImage image, Mode mode, Wrap wrap, Color borderColor, String uvSet ) {
        this.image = image;
        this.mode = mode;
        this.wrap = wrap;
        this.borderColor = borderColor;
        this.uvSet = uvSet;
    }

    public static Texture repeated( IImage image, String uvSet ) {
        // The border colour is unused with REPEAT and is only filled in.
        return new Texture( image, Mode.MODULATE, Wrap.REPEAT, Color.BLACK, uvSet );
    }

    public static Texture clampedToEdge( IImage image, String uvSet ) {
        return new Texture( image, Mode.MODULATE, Wrap.CLAMP_TO_EDGE, Color.BLACK, uvSet );
    }

    public static Texture clampedToBorder( IImage image, Color borderColor, String uvSet ) {
        return new Texture( image, Mode.MODULATE, Wrap.CLAMP, borderColor, uvSet );
    }

    public IImage getImage() {
        return image;
    }

    /**
     * The same texture with another image.
     */
    public Texture apply( IImage newImage ) {
        // Mode, wrap, border colour and UV set are kept.
        return new Texture( newImage, mode, wrap, borderColor, uvSet );
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof Texture) )
            return false;
        Texture t = (Texture) obj;
        return Objects.equals( image, t.image ) && mode == t.mode && wrap == t.wrap
            && Objects.equals( borderColor, t.borderColor ) && Objects.equals( uvSet, t.uvSet );
    }

    @Override
    public int hashCode() {
        return Objects.hash( image, mode, wrap, borderColor, uvSet );
    }

    /**
     * With PROP_CACHE_IN_STREAM set on the stream, the image is written with its data.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        // The cached image is only written to the stream. The field keeps the original image.
        IImage img = image;
        if( img != null && out instanceof IPropertySet
            && Boolean.TRUE.equals( ((IPropertySet) out).get( PROP_CACHE_IN_STREAM ) ) )
            img = img.cacheImage();
        // The order of writes must match readObject exactly.
        out.writeObject( img );
        out.writeObject( mode );
        out.writeObject( wrap );
        out.writeObject( borderColor );
        out.writeObject( uvSet );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // Reads in the order writeObject wrote.
        image = (IImage) in.readObject();
        mode = (Mode) in.readObject();
        wrap = (Wrap) in.readObject();
        borderColor = (Color) in.readObject();
        uvSet = (String) in.readObject();
    }
}
