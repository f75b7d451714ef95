/*
 * Copies a layer zoning device's three measurement flags between three check boxes and the device.
 * DevicePnl embeds the data panel, asks for a line segment editor for the end points, then calls
 * load, save and validateData around its own name and location fields. create builds a device with
 * a placeholder vertical segment and copies the current box states into it.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.LineSegGeomEditor;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;

/**
 * Editor of the layer zoning device: along a line (XB from one end to the other) it measures the
 * layer height and the upper and lower temperatures, each one chosen here. The end points are
 * edited by the geometry editor.
 */
public class LayerMeasurerEditor extends ADevcEditor<LayerMeasurer> {

    /**
     * The same panel instance is returned by every getDataPanel call, so DevicePnl enabling or
     * disabling it reaches all three boxes.
     */
    private final guiPanel d_panel = new guiPanel(new GridBagLayout());
    /**
     * Each box starts selected, so a new device measures all three quantities until the user
     * clears one.
     */
    private final guiCheckBox d_heightCB = new guiCheckBox(Intl.intl("Layer Height"), true);
    private final guiCheckBox d_upperTempCB = new guiCheckBox(Intl.intl("Upper Temperature"), true);
    private final guiCheckBox d_lowerTempCB = new guiCheckBox(Intl.intl("Lower Temperature"), true);

    public LayerMeasurerEditor() {
        GridBagHelper gb = new GridBagHelper(d_panel);
        // Only the first box carries the "Measure:" label; the other two are indented under it as
        // part of the same group.
        gb.addRow(Intl.intl("Measure:"), d_heightCB, 0);
        gb.addIdentRow(d_upperTempCB, 0);
        gb.addIdentRow(d_lowerTempCB, 0);
        gb.finalizeRows();
    }

    @Override
    public String getDesc() { return Intl.intl("Layer Zoning Device"); }

    @Override
    public String getDefName() { return Intl.intl("LAYER"); }

    @Override
    public guiPanel getDataPanel() { return d_panel; }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        // A new editor is built on each call; DevicePnl calls it once, with SHOW_GEOM, and keeps
        // the instance.
        return new LineSegGeomEditor();
    }

    @Override
    public LayerMeasurer create() {
        // The empty name and the unit segment from (0,0,0) to (0,0,1) are placeholders; save
        // overwrites the flags at once, and DevicePnl.save later writes name and end points when
        // those panels are shown.
        LayerMeasurer result = new LayerMeasurer("", true, true, true, new LineSeg3D(new Point3d(0, 0, 0), new Point3d(0, 0, 1)));
        save(result);
        return result;
    }

    @Override
    public void load(LayerMeasurer devc) {
        d_heightCB.setSelected(devc.measureHeight());
        d_upperTempCB.setSelected(devc.measureUpperTemp());
        d_lowerTempCB.setSelected(devc.measureLowerTemp());
    }

    @Override
    public void save(LayerMeasurer devc) {
        // The three flags are written in one call, in the same height, upper, lower order that
        // load reads them.
        devc.setMeasurements(d_heightCB.isSelected(), d_upperTempCB.isSelected(), d_lowerTempCB.isSelected());
    }

    @Override
    public boolean validateData(Component parent, LayerMeasurer loadedObj, boolean showWarn, boolean allowModify) {
        // Any combination of boxes is accepted, including all three cleared.
        return true;
    }
}
