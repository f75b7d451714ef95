/*
 * Edits a device that measures a quantity over a box. A single quantity combo, built with
 * OUTPUT_TYPE, makes up the whole data panel, and the box comes from an AABoxGeomEditor. create
 * builds a device with a unit box and then applies save; load and save move only the quantity
 * between the combo and the device.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.quantity.IQuantity;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;

/**
 * Editor of the heat release rate device: a DEVC over a box (XB) with a quantity that FDS
 * integrates over the box (output type 4, HRR). The box is edited by the geometry editor.
 */
public class AABoxMeasurerEditor extends ADevcEditor<AABoxMeasurer> {
    /** The output type of quantities measured over a box. */
    public static final long OUTPUT_TYPE = 4L;

    private final guiPanel d_panel = new guiPanel(new GridBagLayout());
    private final QuantityComboBox d_measCombo = new QuantityComboBox(OUTPUT_TYPE);

    public AABoxMeasurerEditor() {
        GridBagHelper gb = new GridBagHelper(d_panel);
        gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
        gb.finalizeRows();
    }

    @Override
    public String getDesc() { return Intl.intl("Heat Release Rate Device"); }

    @Override
    public String getDefName() { return Intl.intl("HRR"); }

    @Override
    public guiPanel getDataPanel() { return d_panel; }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new AABoxGeomEditor(false, true);
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The alarm panel starts with the quantity selected now and follows later selections
        // through an item listener on the combo.
        AlarmInfoPanel alarm = new AlarmInfoPanel(d_measCombo.getSelectedItem());
        d_measCombo.addItemListener(e -> alarm.setCurrentMsr(d_measCombo.getSelectedItem()));
        return alarm;
    }

    @Override
    public AABoxMeasurer create() {
        // The name is empty and the box is a unit cube at the origin; save then sets the quantity
        // again, this time with its unit.
        AABoxMeasurer result = new AABoxMeasurer("", d_measCombo.getSelectedItem(), new AABox(0, 0, 0, 1, 1, 1));
        save(result);
        return result;
    }

    @Override
    public void load(AABoxMeasurer devc) {
        d_measCombo.setSelectedItem(devc.getQuantity());
    }

    @Override
    public void save(AABoxMeasurer devc) {
        IQuantity q = d_measCombo.getSelectedItem();
        // With no quantity chosen, the device is left unchanged.
        if (q == null)
            return;
        // Without a running app the unit is null; otherwise it is the app unit system's unit for
        // the quantity's unit type.
        Unit unit = EltaBex.getApp() != null ? EltaBex.getApp().getUnitSystem().getUnit(q.get().unitType) : null;
        devc.setQuantity(q, unit);
    }

    @Override
    public boolean validateData(Component parent, AABoxMeasurer loadedObj, boolean showWarn, boolean allowModify) {
        // Delegates the check to MsrDeviceEditorUtil, passing the currently selected quantity.
        return MsrDeviceEditorUtil.validateData(parent, loadedObj, d_measCombo.getSelectedItem(), showWarn, allowModify);
    }
}
