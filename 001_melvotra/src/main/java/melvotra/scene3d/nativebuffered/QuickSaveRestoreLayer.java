package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

/**
 * A panel whose drawing is saved and restored (colour and/or depth) when only layers above it
 * change.
 */
public class QuickSaveRestoreLayer
    extends RenderPanel
{
    private enum Methods {
        setColorEnabled,
        setDepthEnabled
    }

    public QuickSaveRestoreLayer() {}

    @Override
    public Class<?> resolveNativeClass() {
        return QuickSaveRestoreLayer.class;
    }

    /**
     * Colour and depth saving are switched independently. Neither setting is recorded on the Java
     * side.
     */
    public void setColorEnabled( boolean enabled ) {
        Native.manager.execMethod( QuickSaveRestoreLayer.class, this, Methods.setColorEnabled, enabled );
    }

    public void setDepthEnabled( boolean enabled ) {
        Native.manager.execMethod( QuickSaveRestoreLayer.class, this, Methods.setDepthEnabled, enabled );
    }
}
