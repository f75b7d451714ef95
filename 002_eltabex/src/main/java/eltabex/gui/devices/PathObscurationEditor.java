/*
 * Edits which quantity a beam detector measures, through a combo box limited to path obscuration
 * and transmission. DevicePnl embeds the panel, a line segment editor for the beam ends, and an
 * alarm panel that follows the combo's selection. On save the chosen quantity is stored with the
 * unit the application's unit system gives for its unit type. Validation only requires a quantity
 * to be chosen.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.IQuantity;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.LineSegGeomEditor;

import javax.vecmath.Point3d;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;

/**
 * Editor of the beam detector: a DEVC along a line (XB from one end to the other) measuring the
 * path obscuration or the transmission along the beam. The end points are edited by the geometry
 * editor.
 */
public class PathObscurationEditor extends ADevcEditor<PathObscurationMeasurer> {

    private final guiPanel d_panel = new guiPanel(new GridBagLayout());
    /**
     * The filter compares by identity, so only these two quantities appear in the list.
     */
    private final QuantityComboBox d_measCombo = new QuantityComboBox(
            q -> q == Quantity.PATH_OBSCURATION || q == Quantity.TRANSMISSION);

    public PathObscurationEditor() {
        GridBagHelper gb = new GridBagHelper(d_panel);
        gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
        gb.finalizeRows();
    }

    @Override
    public String getDesc() { return Intl.intl("Beam Detector Device"); }

    @Override
    public String getDefName() { return Intl.intl("BEAM"); }

    @Override
    public guiPanel getDataPanel() { return d_panel; }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new LineSegGeomEditor();
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The alarm panel starts on the current selection, and the listener keeps its measurement
        // in step with later combo changes, including the one made by load.
        AlarmInfoPanel alarm = new AlarmInfoPanel(d_measCombo.getSelectedItem());
        d_measCombo.addItemListener(e -> alarm.setCurrentMsr(d_measCombo.getSelectedItem()));
        return alarm;
    }

    @Override
    public PathObscurationMeasurer create() {
        // The segment from (0,0,0) to (1,0,0) is a placeholder that DevicePnl.save replaces when
        // the location editor is shown; save then stores the chosen quantity with its unit.
        PathObscurationMeasurer result = new PathObscurationMeasurer("", d_measCombo.getSelectedItem(), new LineSeg3D(new Point3d(0, 0, 0), new Point3d(1, 0, 0)));
        save(result);
        return result;
    }

    @Override
    public void load(PathObscurationMeasurer devc) {
        // Selecting the device's quantity also fires the item listener, so an alarm panel already
        // made switches to it before DevicePnl loads the set point.
        d_measCombo.setSelectedItem(devc.getQuantity());
    }

    @Override
    public void save(PathObscurationMeasurer devc) {
        IQuantity q = d_measCombo.getSelectedItem();
        // With nothing selected the device keeps its quantity; validateData reports the missing
        // choice.
        if (q == null)
            return;
        // Without an application instance the quantity is stored with a null unit.
        Unit unit = EltaBex.getApp() != null ? EltaBex.getApp().getUnitSystem().getUnit(q.get().unitType) : null;
        devc.setQuantity(q, unit);
    }

    @Override
    public boolean validateData(Component parent, PathObscurationMeasurer loadedObj, boolean showWarn, boolean allowModify) {
        // Fails, with a warning when showWarn, if no quantity is selected or the selected one
        // holds none.
        return MsrDeviceEditorUtil.validateData(parent, loadedObj, d_measCombo.getSelectedItem(), showWarn, allowModify);
    }
}
