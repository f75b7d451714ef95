package melvotra.scene3d.gui;

import java.awt.GridLayout;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JPanel;

import melvotra.Intl;
import melvotra.gui.guiLabel;
import melvotra.scene3d.nativebuffered.IRenderSurface;

/**
 * Shows the graphics adapter and OpenGL versions of a render surface, read when the panel is made
 * or, when asked for, on a button press.
 */
public class GPUInfoPnl
    extends JPanel
{
    private static final long serialVersionUID = 4412006716935522149L;

    private final Supplier<IRenderSurface.OpenGLInfo> d_getInfo;
    private final guiLabel d_vendor = new guiLabel();
    private final guiLabel d_renderer = new guiLabel();
    private final guiLabel d_version = new guiLabel();
    private final guiLabel d_glsl = new guiLabel();

    /**
     * @param readNow true to read the information at once, false to read it on a button press
     */
    public GPUInfoPnl( Supplier<IRenderSurface.OpenGLInfo> getInfo, boolean readNow ) {
        // Any number of rows in two columns, one label and value per row.
        super( new GridLayout( 0, 2, 8, 2 ) );
        d_getInfo = getInfo;
        add( new guiLabel( Intl.intl( "Vendor:" ) ) );
        add( d_vendor );
        add( new guiLabel( Intl.intl( "Renderer:" ) ) );
        add( d_renderer );
        add( new guiLabel( Intl.intl( "OpenGL Version:" ) ) );
        add( d_version );
        add( new guiLabel( Intl.intl( "GLSL Version:" ) ) );
        add( d_glsl );
        if( readNow ) {
            update();
        } else {
            JButton read = new JButton( Intl.intl( "Read" ) );
            read.addActionListener( e -> update() );
            // The button takes the next grid cell, at the left of a new row.
            add( read );
        }
    }

    /**
     * Reads the information again; a failed read shows as unknown.
     */
    public void update() {
        IRenderSurface.OpenGLInfo info;
        try {
            info = d_getInfo.get();
        } catch( RuntimeException e ) {
            info = null;
        }
        if( info == null )
            info = new IRenderSurface.OpenGLInfo();
        String unknown = Intl.intl( "Unknown" );
        // An empty value shows as Unknown.
        d_vendor.setText( info.vendor.isEmpty() ? unknown : info.vendor );
        d_renderer.setText( info.renderer.isEmpty() ? unknown : info.renderer );
        d_version.setText( info.version.versionStr.isEmpty() ? unknown : info.version.versionStr );
        d_glsl.setText( info.glslVersion.versionStr.isEmpty() ? unknown : info.glslVersion.versionStr );
    }
}
