/*
 * Edits gas-phase point measurers with a quantity combo and a thermocouple properties panel. That
 * panel is visible only while the thermocouple quantity is selected. The editor can be built with
 * a fixed quantity, which is preselected in the combo and becomes the alarm panel's current
 * measurement. create picks between a Thermocouple and a plain GasPointMeasurer according to the
 * selection. save writes either the bead properties or the quantity with its unit. In EDIT mode
 * the combo is disabled or filtered so an existing measurer cannot move between the thermocouple
 * and non-thermocouple kinds.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.Sets;

/**
 * Editor for gas-phase point measurers. The combo box selection dictates the measured quantity.
 */
public class GasPointDevcEditor extends ADevcEditor<GasPointMeasurer> {

    private final String d_desc, d_defName;
    private final GasPointDeviceDataPanel d_dataPanel;
    private final IQuantity d_fixedMsr;

    public GasPointDevcEditor(PyroMod pyMod, Mode mode) {
        // Passes null as the fixed quantity, so any gas quantity may be chosen.
        this(pyMod, Intl.intl("Gas-phase Device"), Intl.intl("GAS"), null, mode);
    }

    public GasPointDevcEditor(PyroMod pyMod, String desc, String defName, IQuantity type, Mode mode) {
        super();

        d_desc = desc;
        d_defName = defName;

        d_dataPanel = new GasPointDeviceDataPanel(pyMod, type, mode);
        d_fixedMsr = type;
    }

    @Override
    public String getDefName() {
        return d_defName;
    }

    @Override
    public String getDesc() {
        return d_desc;
    }

    @Override
    public Collection<String> getCustomTypes() {
        HashSet<String> types = new HashSet<>();
        // The custom types are derived from the currently selected quantity and collected into a
        // fresh set on each call.
        GasPointMeasurer.getCustomFDSTypes(d_dataPanel.d_measCombo.getSelectedItem(), types);
        return types;
    }

    @Override
    public Set<String> getFDSPreviewTypes() {
        // The preview always covers the same two record types.
        return Sets.fromArrayHS(new String[] {
                "PROP",
                "DEVC"});
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        AlarmInfoPanel alarmPanel = new AlarmInfoPanel(d_dataPanel.d_measCombo.getSelectedItem());
        d_dataPanel.d_measCombo.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only SELECTED events are handled, so each change of quantity updates the
                    // alarm panel once.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        alarmPanel.setCurrentMsr(d_dataPanel.d_measCombo.getSelectedItem());
                    }
                }
            });

        // When a fixed quantity was given, it replaces the initial selection as the alarm panel's
        // measurement.
        if (d_fixedMsr != null)
            alarmPanel.setCurrentMsr(d_fixedMsr);

        return alarmPanel;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }

    @Override
    public void load(GasPointMeasurer gpm) {
        d_dataPanel.load(gpm);
    }

    @Override
    public GasPointMeasurer create() {
        return d_dataPanel.create("");
    }

    @Override
    public void save(GasPointMeasurer msr) {
        d_dataPanel.save(msr);
    }

	@Override
	public boolean validateData(Component parent, GasPointMeasurer loadedObj, boolean showWarn, boolean allowModify) {
        return MsrDeviceEditorUtil.validateData(parent, loadedObj,
                (IQuantity)d_dataPanel.d_measCombo.getSelectedItem(),
                showWarn, allowModify);
	}

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    private static class ThermocoupleProps extends guiPanel {

        private static final long serialVersionUID = 904712893678455207L;
        private ValueField<UnitDouble> d_beadDiam;
        private ValueField<Double> d_emissivity;
        private ValueField<UnitDouble> d_beadDensity;
        private ValueField<UnitDouble> d_beadSpecHeat;

        public ThermocoupleProps() {
            super();

            // The bead diameter, density and specific heat fields carry units taken from the unit
            // system; emissivity is a plain double.
            d_beadDiam = ValueFields.udFld(UnitSystem.getSource(9));
            d_emissivity = ValueFields.doubleFld();
            d_beadDensity = ValueFields.udFld(UnitSystem.getSource(4));
            d_beadSpecHeat = ValueFields.udFld(UnitSystem.getSource(11));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Bead Diameter") + ":", d_beadDiam);
            gb.addRow(Intl.intl("Emissivity") + ":", d_emissivity);
            gb.addRow(Intl.intl("Bead Density:"), d_beadDensity);
            gb.addRow(Intl.intl("Bead Specific Heat:"), d_beadSpecHeat);
            gb.finalizeRows();

            // The fields start with the default values of a newly built, unnamed Thermocouple.
            load(new Thermocouple("", null));
        }

        public void load(Thermocouple tc) {
            d_beadDiam.setValue(tc.getBeadDiameter());
            d_emissivity.setValue(tc.getEmissivity());
            d_beadDensity.setValue(tc.getBeadDensity());
            d_beadSpecHeat.setValue(tc.getBeadSpecHeat());
        }

        public void save(Thermocouple tc) {
            tc.setBeadDiameter(d_beadDiam.getValue());
            tc.setEmissivity(d_emissivity.getValue().doubleValue());
            tc.setBeadDensity(d_beadDensity.getValue());
            tc.setBeadSpecHeat(d_beadSpecHeat.getValue());
        }
    }

    public static class GasPointDeviceDataPanel extends guiPanel {

        private static final long serialVersionUID = 3844599879929888196L;
        private final Mode d_mode;
        private final DeviceManager d_mgr;
        private final QuantityComboBox d_measCombo;
        private final ThermocoupleProps d_thermocouplePanel;

        /**
         * The listener is registered before defType is preselected, so that selection already
         * updates panel visibility. The final updateCardSelect covers the case where no selection
         * event fires, such as a null defType.
         */
        public GasPointDeviceDataPanel(PyroMod pyMod, IQuantity defType, Mode mode) {
            super();

            d_mgr = pyMod.getDevices();
            d_mode = mode;
            setLayout(new GridBagLayout());

            d_measCombo = new QuantityComboBox(GasPointMeasurer.getOutputType(), GasPointMeasurer.getQuantityType());
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
            d_thermocouplePanel = new ThermocoupleProps();

            d_measCombo.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    updateCardSelect();
                }
            });

            if (defType != null)
                d_measCombo.setSelectedItem(defType);
            // In EDIT mode the quantity starts locked; load may unlock it again for
            // non-thermocouple measurers.
            if (mode==Mode.EDIT)
                d_measCombo.setEnabled(false);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
            gb.addRow(d_thermocouplePanel, 0, 1.0);
            gb.finalizeRows();

            updateCardSelect();
        }

        /**
         * The bead properties are shown only for the thermocouple quantity. Packing resizes the
         * window to fit the panel's new content.
         */
        private void updateCardSelect() {
            d_thermocouplePanel.setVisible(
                    d_measCombo.getSelectedItem().get().equals(Quantity.THERMOCOUPLE));
            PyroGuiUtil.pack(this);
        }

        public void load(GasPointMeasurer gpm) {
            // Setting the quantity fires the listener, which shows or hides the thermocouple panel
            // before the branches below run.
            d_measCombo.setSelectedItem(gpm.getQuantity());

            if (gpm instanceof Thermocouple) {
                Thermocouple tc = (Thermocouple)gpm;
                d_thermocouplePanel.load(tc);
                // An existing thermocouple keeps its quantity in EDIT mode, because save only
                // writes bead properties for it.
                if (d_mode==Mode.EDIT) {
                    d_measCombo.setEnabled(false);
                }
            } else {
                if (d_mode==Mode.EDIT) {
                    // The new predicate rejects the thermocouple and is combined with the current
                    // filter. A non-thermocouple measurer can therefore change quantity but cannot
                    // become a thermocouple, which save could not turn into a Thermocouple.
                    // Loading again adds the same rejection again, which leaves the allowed set
                    // unchanged.
                    Predicate<Quantity> thcpFilter = Filters.reject(Quantity.THERMOCOUPLE);
                    Predicate<Quantity> filter = thcpFilter.and(d_measCombo.getFilter());
                    d_measCombo.setFilter(filter);
                }
                d_measCombo.setEnabled(true);
            }
        }

        public GasPointMeasurer create(String name) {
            // The subclass depends on the selection: the thermocouple quantity creates a
            // Thermocouple, which takes no quantity argument, and any other quantity creates a
            // GasPointMeasurer with that quantity. Both start at a new free-point location.
            if (d_measCombo.getSelectedItem().get().equals(Quantity.THERMOCOUPLE)) {
                return new Thermocouple(name, new FreePointLoc());
            } else {
                return new GasPointMeasurer(name, d_measCombo.getSelectedItem(), new FreePointLoc());
            }
        }

        public void save(GasPointMeasurer msr) {
            if (msr instanceof Thermocouple) {
                // For a thermocouple only the bead properties are written, and the assert checks
                // that the combo still shows the thermocouple quantity.
                assert(d_measCombo.getSelectedItem().get().equals(Quantity.THERMOCOUPLE));
                Thermocouple tc = (Thermocouple)msr;
                d_thermocouplePanel.save(tc);
            } else {
                IQuantity newMsr = d_measCombo.getSelectedItem();
                UnitSystem us = EltaBex.getApp().getUnitSystem();
                // As in the flow editor, the unit comes from the application's unit system by the
                // quantity's unit type.
                Unit newUnit = us.getUnit(newMsr.get().unitType);
                msr.setQuantity(newMsr, newUnit);
            }
        }
    }
}
