package melvotra.cad.out;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.io.FileSystem;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;

/**
 * Writes display geometry and background images to a geometry file for the results viewer; the
 * images go to files beside it.
 * <p>
 * Layout (big endian): "TECIGEOM", int version; int object count and per object its name, type,
 * FDS ids (count, ints) and geometry as GeomWriter writes it, materials as indices into the
 * material table; the material table (count, per material the diffuse colour as 4 floats and the
 * diffuse image file name, "" for none); the background images (count, per image name, opacity,
 * 16 doubles of its transform row by row, image file name).
 */
public final class TeciGeomWriter
{
    /**
     * Written right after the magic bytes. Any change to the layout described above needs a new
     * number here.
     */
    public static final int VERSION = 1;

    private TeciGeomWriter() {}

    public enum Type {
        GENERIC,
        OBSTRUCTION,
        VENT,
        HOLE
    }

    /** An object to write. */
    public interface IObject {
        DisplayGeom getDisplay();
        String getName();
        Type getType();
        Collection<Integer> getFDSRepIds();
    }

    /** A background image to write. */
    public interface BGImage {
        Matrix4d getLWXform();
        float getOpacity();
        String getName();
        IImage getImage();
    }

    /** How finely curves and curved faces are cut. */
    public static class Options {
        public final double curveError;
        public final double faceError;

        public Options( double curveError, double faceError ) {
            this.curveError = curveError;
            this.faceError = faceError;
        }
    }

    public static void writeVis( File f, Options options, Collection<? extends IObject> objs,
                                 Collection<? extends BGImage> bgImages ) throws IOException {
        // Made absolute first, because a bare file name would have no parent folder.
        File dir = f.getAbsoluteFile().getParentFile();
        List<IMaterial> mats = new ArrayList<>();
        // An identity map: two distinct material objects with equal attributes still get separate
        // table entries.
        Map<IMaterial, Integer> matIds = new IdentityHashMap<>();
        try( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( f ) ) ) ) {
            // writeBytes writes the low byte of each char, giving 8 ASCII bytes.
            out.writeBytes( "TECIGEOM" );
            out.writeInt( VERSION );
            // The count is written before the loop, so objs must not change while it is being
            // written.
            out.writeInt( objs.size() );
            // Materials are collected as the geometry is written. Indices follow the order of
            // first use across all objects, so the table can only be written after every object.
            ObjectOutput oout = new MaterialIndexOutput( out, mats, matIds );
            for( IObject obj : objs ) {
                // writeUTF uses modified UTF-8 with a two-byte length and throws on names longer
                // than 65535 encoded bytes.
                out.writeUTF( obj.getName() );
                // The ordinal is written, so the order of Type is part of the format: GENERIC 0,
                // VENT 2, HOLE 3.
                out.writeInt( obj.getType().ordinal() );
                // The ids are fetched twice, so getFDSRepIds must return the same elements for the
                // count and the loop.
                out.writeInt( obj.getFDSRepIds().size() );
                for( int id : obj.getFDSRepIds() )
                    out.writeInt( id );
                DisplayGeom dg = obj.getDisplay();
                GeomWriter.write( oout, dg.node, dg.props, options.curveError, options.faceError );
            }
            out.writeInt( mats.size() );
            for( IMaterial mat : mats ) {
                IMatAttrs attrs = mat.getAttributes();
                Color c = attrs.getDiffuseColorWithOpacity();
                // A missing colour is written as opaque white. Components are RGBA in 0 to 1, so
                // white is written as 1, 1, 1, 1.
                for( float v : (c == null ? Color.WHITE : c).getComponents( new float[4] ) )
                    out.writeFloat( v );
                Texture t = attrs.getTexture( MatChannel.DIFFUSE );
                // An empty string marks a material with no diffuse image.
                out.writeUTF( t == null || t.image == null ? "" : writeImage( dir, t.image.getFilename(), t.image ) );
            }
            out.writeInt( bgImages.size() );
            for( BGImage bg : bgImages ) {
                out.writeUTF( bg.getName() );
                out.writeFloat( bg.getOpacity() );
                // Row-major order: for each of the 4 rows, the 4 entries left to right.
                double[] row = new double[4];
                for( int i = 0; i < 4; i++ ) {
                    bg.getLWXform().getRow( i, row );
                    for( double v : row )
                        out.writeDouble( v );
                }
                out.writeUTF( writeImage( dir, bg.getImage().getFilename(), bg.getImage() ) );
            }
        }
    }

    /**
     * Writes the image into the folder under the name of its file; when another image already
     * has that name, under a name made of the name's hash and the size. Returns the name used.
     */
    public static String writeImage( File outDir, String imgName, IImage img ) {
        // The file name comes from the image's own path without its folders; imgName only feeds
        // the fallback name.
        String name = new File( img.getFilename() ).getName();
        File out = new File( outDir, name );
        if( out.exists() ) {
            Image existing = Image.loadUnchecked( out.getPath(), FileSystem.INSTANCE.getStreamSrc( out.getPath(), 3 ) );
            // An existing file holding an equal image is reused, so the same image written twice
            // is stored once. An unreadable file counts as different.
            if( existing != null && new HashableImage( img ).equals( existing ) )
                return name;
            // For example, a name hash of -123 and a 640 by 480 image give "-123-640x480.png".
            name = String.format( "%d-%dx%d.png", imgName.hashCode(), img.getWidth(), img.getHeight() );
            out = new File( outDir, name );
        }
        img.save( out.getAbsolutePath(), 1 );
        return name;
    }

    /**
     * What GeomWriter writes, with each material replaced by its index in the table.
     */
    private static class MaterialIndexOutput
        implements ObjectOutput
    {
        private final DataOutputStream d_out;
        private final List<IMaterial> d_mats;
        private final Map<IMaterial, Integer> d_ids;

        MaterialIndexOutput( DataOutputStream out, List<IMaterial> mats, Map<IMaterial, Integer> ids ) {
            d_out = out;
            d_mats = mats;
            d_ids = ids;
        }

        @Override
        public void writeObject( Object obj ) throws IOException {
            // A null material is written as index -1.
            if( obj == null ) {
                d_out.writeInt( -1 );
                return;
            }
            IMaterial mat = (IMaterial) obj;
            Integer id = d_ids.get( mat );
            // The first sight of a material appends it to the table and gives it the next free
            // index.
            if( id == null ) {
                id = d_mats.size();
                d_mats.add( mat );
                d_ids.put( mat, id );
            }
            d_out.writeInt( id );
        }

        /**
         * Everything except materials passes straight through to the data stream.
         */
        @Override public void write( int b ) throws IOException { d_out.write( b ); }
        @Override public void write( byte[] b ) throws IOException { d_out.write( b ); }
        @Override public void write( byte[] b, int off, int len ) throws IOException { d_out.write( b, off, len ); }
        @Override public void writeBoolean( boolean v ) throws IOException { d_out.writeBoolean( v ); }
        @Override public void writeByte( int v ) throws IOException { d_out.writeByte( v ); }
        @Override public void writeShort( int v ) throws IOException { d_out.writeShort( v ); }
        @Override public void writeChar( int v ) throws IOException { d_out.writeChar( v ); }
        @Override public void writeInt( int v ) throws IOException { d_out.writeInt( v ); }
        @Override public void writeLong( long v ) throws IOException { d_out.writeLong( v ); }
        @Override public void writeFloat( float v ) throws IOException { d_out.writeFloat( v ); }
        @Override public void writeDouble( double v ) throws IOException { d_out.writeDouble( v ); }
        @Override public void writeBytes( String s ) throws IOException { d_out.writeBytes( s ); }
        @Override public void writeChars( String s ) throws IOException { d_out.writeChars( s ); }
        @Override public void writeUTF( String s ) throws IOException { d_out.writeUTF( s ); }
        @Override public void flush() throws IOException { d_out.flush(); }
        /**
         * Does nothing, so a close from the geometry writer leaves the file open; the try block in
         * writeVis owns the stream.
         */
        @Override public void close() {}
    }
}
