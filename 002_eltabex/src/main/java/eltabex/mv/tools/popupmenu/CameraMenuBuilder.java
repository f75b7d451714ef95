package eltabex.mv.tools.popupmenu;

import eltabex.gui.MenuBuilder;
import eltabex.mv.tools.IPyroTool;
import melvotra.scene3d.nativebuffered.OrthoCamera;

/**
 * Builds the context menu with one builder in the 2D (orthographic) views and
 * another in the 3D (perspective) view; a null builder adds nothing.
 */
public class CameraMenuBuilder implements IPopupMenuBuilder {
    private final IPopupMenuBuilder d_orthoBuilder;
    private final IPopupMenuBuilder d_perspBuilder;

    public CameraMenuBuilder(IPopupMenuBuilder orthoBuilder, IPopupMenuBuilder perspBuilder) {
        d_orthoBuilder = orthoBuilder;
        d_perspBuilder = perspBuilder;
    }

    @Override
    public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
        // The camera is checked each time the menu is built, so switching the view switches the
        // builder. Every camera other than OrthoCamera takes the perspective builder.
        IPopupMenuBuilder builder = tool.getView().getCamera() instanceof OrthoCamera ? d_orthoBuilder : d_perspBuilder;
        if (builder != null)
            builder.buildMenu(tool, menuBuilder);
    }
}
