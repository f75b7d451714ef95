/*
 * Builds the save and load behaviour of material properties over a TeciProps store, and answers
 * questions about material attributes. Each maker closes over a key and a default. It returns a
 * MatProp whose saver writes or removes entries and whose loader reads them back, falling back to
 * the default when text is absent or unreadable. Textures span five keys and go through
 * caller-given image saver and loader functions. The other helpers read an IMatAttrs: the UV sets
 * of its textures, which channels belong to its workflow, and a copy whose texture images compare
 * by pixels.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.util.TeciProps;
import melvotra.util.TriConsumer;

/**
 * Helpers for material attributes: the property makers of IMatAttrs with their XML forms, the UV
 * sets a material needs, the channels of its workflow and a pixel-comparing copy.
 * <p>
 * In XML a colour is "r,g,b,a" (0..255), a number its decimal text, a texture the image name the
 * saver gives plus ".mode", ".wrap", ".border" and ".uvset" entries; values equal to the default
 * are not written.
 */
public final class MatUtil
{
    private MatUtil() {}

    private static final String PREFIX = "mat.";

    /**
     * Every stored key is the XML name behind the prefix, so xmlName "diffuse" gives
     * "mat.diffuse".
     */
    private static String key( String xmlName ) {
        return PREFIX + xmlName;
    }

    /**
     * A number, integer, boolean or enum property.
     */
    public static <T> IMatAttrs.MatProp<T> newProp( int key, String xmlName, T defVal ) {
        // A null value is removed just like the default. Enums are written by constant name so
        // that the loader's Enum.valueOf can read them back; other values are written by toString.
        TriConsumer<TeciProps, Function<IImage, String>, T> saver = (props, imgSaver, val) -> {
            if( val == null || val.equals( defVal ) )
                props.remove( key( xmlName ) );
            else
                props.setProperty( key( xmlName ), val instanceof Enum ? ((Enum<?>) val).name() : val.toString() );
        };
        BiFunction<TeciProps, Function<String, IImage>, T> loader = (props, imgLoader) -> {
            String s = props.getProperty( key( xmlName ) );
            return s == null ? defVal : parse( s, defVal );
        };
        return new IMatAttrs.MatProp<>( key, defVal, saver, loader );
    }

    /**
     * The parser is chosen by the runtime type of the default, so the default also fixes the
     * loaded type. NumberFormatException and an unknown enum name are both
     * IllegalArgumentExceptions, so both give the default. Boolean.valueOf reads any text but
     * "true" (in any case) as false. A null default, or one of another type such as a String,
     * always comes back as the default.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <T> T parse( String s, T defVal ) {
        try {
            if( defVal instanceof Double )  return (T) Double.valueOf( s );
            if( defVal instanceof Integer ) return (T) Integer.valueOf( s );
            if( defVal instanceof Boolean ) return (T) Boolean.valueOf( s );
            // getDeclaringClass is used rather than getClass, so enum constants with their own
            // bodies still resolve to the enum type.
            if( defVal instanceof Enum )    return (T) Enum.valueOf( ((Enum) defVal).getDeclaringClass(), s );
        } catch( IllegalArgumentException e ) {
            // bad text: default
        }
        return defVal;
    }

    public static IMatAttrs.MatProp<Color> newColorProp( int key, String xmlName, Color defVal ) {
        // Equality with the default uses Color.equals, which compares the RGBA value.
        TriConsumer<TeciProps, Function<IImage, String>, Color> saver = (props, imgSaver, c) -> {
            if( c == null || c.equals( defVal ) )
                props.remove( key( xmlName ) );
            else
                props.setProperty( key( xmlName ), toString( c ) );
        };
        // Text that parseColor rejects also gives the default, for example "10,20" with too few
        // parts.
        BiFunction<TeciProps, Function<String, IImage>, Color> loader = (props, imgLoader) -> {
            String s = props.getProperty( key( xmlName ) );
            Color c = s == null ? null : parseColor( s );
            return c == null ? defVal : c;
        };
        return new IMatAttrs.MatProp<>( key, defVal, saver, loader );
    }

    public static IMatAttrs.MatProp<Texture> newTexProp( int key, String xmlName ) {
        String k = key( xmlName );
        TriConsumer<TeciProps, Function<IImage, String>, Texture> saver = (props, imgSaver, t) -> {
            // With no texture or no image, all five keys are cleared, so no stale suffix entries
            // stay behind.
            if( t == null || t.image == null ) {
                for( String sfx : new String[] { "", ".mode", ".wrap", ".border", ".uvset" } )
                    props.remove( k + sfx );
                return;
            }
            // The base entry holds whatever name the image saver returns; the load side must
            // resolve that same name through its image loader.
            props.setProperty( k, imgSaver.apply( t.image ) );
            props.setProperty( k + ".mode", t.mode.name() );
            props.setProperty( k + ".wrap", t.wrap.name() );
            // A null border colour is written as opaque black and a null UV set as empty text, so
            // both read back as non-null values.
            props.setProperty( k + ".border", toString( t.borderColor == null ? Color.BLACK : t.borderColor ) );
            props.setProperty( k + ".uvset", t.uvSet == null ? "" : t.uvSet );
        };
        // Returns null when the base key is absent or the image loader cannot resolve the name;
        // suffix keys alone never make a texture.
        BiFunction<TeciProps, Function<String, IImage>, Texture> loader = (props, imgLoader) -> {
            String name = props.getProperty( k );
            if( name == null )
                return null;
            IImage img = imgLoader.apply( name );
            if( img == null )
                return null;
            // Missing suffix entries fall back to MODULATE, REPEAT, opaque black and an empty UV
            // set. A mode or wrap name that parse cannot resolve also gives these defaults.
            Texture.Mode mode = parse( props.getProperty( k + ".mode", "MODULATE" ), Texture.Mode.MODULATE );
            Texture.Wrap wrap = parse( props.getProperty( k + ".wrap", "REPEAT" ), Texture.Wrap.REPEAT );
            Color border = parseColor( props.getProperty( k + ".border", "0,0,0,255" ) );
            return new Texture( img, mode, wrap, border == null ? Color.BLACK : border,
                                props.getProperty( k + ".uvset", "" ) );
        };
        return new IMatAttrs.MatProp<>( key, null, saver, loader );
    }

    private static String toString( Color c ) {
        return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
    }

    /**
     * Reads three or four comma-separated integers, trimming surrounding spaces; alpha is 255 when
     * only three are given, so "10, 20, 30" is opaque. With fewer than three parts, a non-number,
     * or a component outside 0..255, parseInt or Color throws and the result is null.
     */
    private static Color parseColor( String s ) {
        String[] p = s.split( "," );
        try {
            return new Color( Integer.parseInt( p[0].trim() ), Integer.parseInt( p[1].trim() ),
                              Integer.parseInt( p[2].trim() ),
                              p.length > 3 ? Integer.parseInt( p[3].trim() ) : 255 );
        } catch( RuntimeException e ) {
            return null;
        }
    }

    /**
     * The UV sets the material's textures use.
     */
    public static Set<String> getUVSets( IMatAttrs attrs ) {
        // The LinkedHashSet drops repeated names and keeps MatChannel declaration order, so a set
        // shared by several channels appears once, at its first channel.
        Set<String> sets = new LinkedHashSet<>();
        for( MatChannel chnl : MatChannel.values() ) {
            Texture t = attrs.getTexture( chnl );
            if( t != null && t.uvSet != null )
                sets.add( t.uvSet );
        }
        return sets;
    }

    /**
     * Whether the channel belongs to the material's workflow: specular and shininess to the
     * specular one, metallic and roughness to the metallic one, the rest to both.
     */
    public static boolean isSupported( IMatAttrs attrs, MatChannel chnl ) {
        IMatAttrs.Workflow wf = attrs.getWorkflow();
        switch( chnl ) {
        case SPECULAR:
        case SHININESS:
            return wf == IMatAttrs.Workflow.SPECULAR;
        case METALLIC:
        case ROUGHNESS:
            return wf == IMatAttrs.Workflow.METALLIC;
        default:
            return true;
        }
    }

    /**
     * A copy whose textures compare their images by pixels, for equals and hashCode.
     */
    public static IMatAttrs makeImagesHashable( IMatAttrs attrs ) {
        // The list alternates property and value, one pair for every property in IMatAttrs.ALL.
        List<Object> vals = new ArrayList<>();
        for( IMatAttrs.MatProp<?> prop : IMatAttrs.ALL ) {
            Object v = attrs.get( prop );
            // Images that are already wrapped are left alone so repeated calls do not nest
            // wrappers. Texture.apply builds a new Texture, so the source attributes keep their
            // own textures.
            if( v instanceof Texture && ((Texture) v).image != null
                && !(((Texture) v).image instanceof HashableTexImage) )
                v = ((Texture) v).apply( new HashableTexImage( ((Texture) v).image ) );
            vals.add( prop );
            vals.add( v );
        }
        return new MatAttrs( vals );
    }

    /**
     * An image that is equal to images with the same pixels.
     */
    private static class HashableTexImage
        implements IImage, java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        private final IImage d_img;
        /**
         * Built on first use and transient, so it is not serialised and is rebuilt from the
         * wrapped image afterwards.
         */
        private transient HashableImage d_hash;

        HashableTexImage( IImage img ) {
            d_img = img;
        }

        private HashableImage hash() {
            if( d_hash == null )
                d_hash = d_img.makeHashable();
            return d_hash;
        }

        @Override
        public boolean equals( Object obj ) {
            IImage other = obj instanceof HashableTexImage ? ((HashableTexImage) obj).d_img : null;
            return other != null && hash().equals( other );
        }

        @Override
        public int hashCode() {
            return hash().hashCode();
        }

        /**
         * Everything except equality and hashing passes straight to the wrapped image;
         * makeHashable returns the cached form.
         */
        @Override public String getFilename() { return d_img.getFilename(); }
        @Override public int getWidth() { return d_img.getWidth(); }
        @Override public int getHeight() { return d_img.getHeight(); }
        @Override public boolean isValid() { return d_img.isValid(); }
        @Override public java.awt.image.BufferedImage toBufferedImage() { return d_img.toBufferedImage(); }
        @Override public boolean save( String path, int options ) { return d_img.save( path, options ); }
        @Override public boolean isCached() { return d_img.isCached(); }
        @Override public melvotra.io.streamsrc.IStreamSrc getSource() { return d_img.getSource(); }
        @Override public IImage cacheImage() { return d_img.cacheImage(); }
        @Override public HashableImage makeHashable() { return hash(); }
    }
}
