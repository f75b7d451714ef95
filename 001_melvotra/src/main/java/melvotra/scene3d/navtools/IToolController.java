package melvotra.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import melvotra.animate.IAnimSession;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.tool.IDeviceManager;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.picking.GeomPicker;

/**
 * What the cursor tools of a 3D view need from it.
 */
public interface IToolController
{
    Component getRenderComp();

    ColorMgr getColors();

    /** Where tools show their messages; may be null. */
    guiStatusMessage getStatusMessage();

    /** The units lengths are shown in (display unit first). */
    Unit[] getLengthUnits();

    /** May be null. */
    IAnimSession getAnimSession();

    IDeviceManager getDevices();

    /** Scenes for tool feedback: [0] drawn with the model, [1] over it; either may be null. */
    ModelScene[] getToolScenes();

    GeomPicker getSnapper();
}
