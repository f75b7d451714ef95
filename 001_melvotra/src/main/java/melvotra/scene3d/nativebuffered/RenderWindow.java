/*
 * Wraps a native render surface and keeps local copies of what the component reads back during
 * layout: the sharing surface, the root panel and the size. Each setter stores its value and then
 * forwards it, so the getters never call the native side. setSize also resizes the root panel's
 * viewport, so a root panel must be set before the first setSize.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;

import melvotra.io.nativexfer.Native;

/**
 * The native surface of a RenderComponent. Size and root panel are also kept here, since the
 * component asks for them while it lays itself out.
 */
public class RenderWindow
    extends ARenderSurface
    implements IConcreteRenderSurface
{
    private enum Methods {
        setSharingSurface,
        render,
        getZValue
    }

    private IRenderSurface d_sharingSurface;
    private RenderPanel d_rootPanel;
    private Dimension d_size;

    /**
     * Goes through the setter so the native side gets the sharing surface at construction.
     */
    public RenderWindow( IRenderSurface sharingSurface ) {
        setSharingSurface( sharingSurface );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return RenderWindow.class;
    }

    public IRenderSurface getSharingSurface() {
        return d_sharingSurface;
    }

    public void setSharingSurface( IRenderSurface sharingSurface ) {
        d_sharingSurface = sharingSurface;
        Native.manager.execMethod( RenderWindow.class, this, Methods.setSharingSurface, sharingSurface );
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
        // The viewport starts at 0,0 and spans the whole surface, so a 640x480 window gives the
        // root panel a 640x480 viewport.
        d_rootPanel.setViewport( 0, 0, width, height );
    }

    @Override
    public Dimension getSize() {
        // Returns a copy, so callers can't change the stored size; before any setSize it is 0x0.
        return d_size == null ? new Dimension() : new Dimension( d_size );
    }

    /**
     * Draws the root panel into the clipping viewport.
     */
    @Override
    protected void forceRender( Viewport clippingVP ) {
        Native.manager.execMethod( RenderWindow.class, this, Methods.render, clippingVP );
        Native.manager.flush();
    }

    @Override
    public float getZValue( int sx, int sy ) {
        // Unlike execMethod, exec returns a value: the call sends sx and sy, and the lambda reads
        // one float from the reply.
        return Native.manager.exec( RenderWindow.class, this, Methods.getZValue,
                                    m -> m.readFloat(), sx, sy );
    }

    @Override
    public void repaint() {
        render();
    }
}
