/*
 * Mirrors one material to a native peer. Construction registers it, update marks it dirty, and
 * writeNativeData writes the current attributes each time it runs.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;

/**
 * The native peer of a material: its channels (colour, fade, texture image) mirrored.
 */
public class NativeMaterial
    extends ANativelyMirrored
{
    static {
        nb3dUtil.registerTypes();
    }

    private final IMaterial d_mat;

    public NativeMaterial( IMaterial mat ) {
        d_mat = mat;
        nativeConstructed( NativeMaterial.class );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return NativeMaterial.class;
    }

    public IMaterial getMaterial() {
        return d_mat;
    }

    public void update() {
        markNativeDirty();
    }

    /**
     * Per channel (in MatChannel order): has colour, colour, fade, texture image (0 for none),
     * texture wrap; then shininess and options.
     */
    @Override
    public void writeNativeData( INativeStream writer ) {
        IMatAttrs attrs = d_mat.getAttributes();
        for( MatChannel chnl : MatChannel.values() ) {
            Color c = attrs.getColor( chnl );
            // The flag says whether the colour is real. Black fills the four float slots when
            // there is none, so every channel has the same layout.
            writer.writeBoolean( c != null );
            writer.writeFloats( (c == null ? Color.BLACK : c).getComponents( new float[4] ) );
            writer.writeDouble( attrs.getFade( chnl ) );
            Texture t = attrs.getTexture( chnl );
            // Textures share native images through NativeImageMgr, so materials using the same
            // image send the same peer. Null is written when the texture or its image is missing.
            writer.write( t == null || t.image == null ? null : NativeImageMgr.getImage( t.image ) );
            // The wrap is sent as its ordinal, or 0 without a texture, so reordering the wrap enum
            // changes the value the native side reads.
            writer.writeInt( t == null ? 0 : t.wrap.ordinal() );
        }
        writer.writeDouble( attrs.get( IMatAttrs.SHININESS ) );
        writer.writeInt( attrs.getOptions() );
    }
}
