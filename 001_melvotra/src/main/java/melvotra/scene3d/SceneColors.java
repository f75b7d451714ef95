/*
 * Declares the colour properties for tools, tool guides and snap points in the 3D views, each
 * under its own key with a shade of green as default.
 */
package melvotra.scene3d;

import java.awt.Color;

import melvotra.util.IPropertySet;

/**
 * Colour keys shared by the 3D views' colour schemes.
 */
public final class SceneColors
{
    private SceneColors() {}

    public static final IPropertySet.Prop<Color> TOOL_COLOR =
        new IPropertySet.Prop<>( "scene.tool", Color.GREEN );
    public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR =
        new IPropertySet.Prop<>( "scene.toolguides", Color.GREEN.darker() );
    public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR =
        new IPropertySet.Prop<>( "scene.snappoint", Color.GREEN.brighter() );
}
