/*
 * Edits flow measurers through a nested data panel that holds two combo boxes: the measured
 * quantity and an integer flow direction. The editor hands load, save and create to that panel,
 * and create then calls save so the new measurer also gets its unit. The alarm panel follows the
 * quantity combo through a listener. For gas quantities, direction code 2 is shown as "Both" and
 * the row label reads "Flow Direction:"; for other quantities they read "Auto" and "Wall Normal:".
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.MappedListCellRenderer;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * Editor for all flow measurers. The combo box selection dictates what the type of flow measurer is.
 */
public class FlowMeasurerEditor extends ADevcEditor<FlowMeasurer> {
    private final FlowMeasurerDataPanel d_dataPanel;

    public FlowMeasurerEditor(PyroMod pyMod) {
        d_dataPanel = new FlowMeasurerDataPanel(pyMod);
    }

    @Override
    public String getDesc() {
        return Intl.intl("Flow Measuring Device");
    }

    @Override
    public String getDefName() {
        return Intl.intl("FLOW");
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The alarm panel starts with the current quantity, and the listener keeps it in step. The
        // listener does not check the state change, so it also runs on deselect events; each run
        // reads the combo's current selection.
        AlarmInfoPanel alarmPanel = new AlarmInfoPanel(d_dataPanel.d_measCombo.getSelectedItem());
        d_dataPanel.d_measCombo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                alarmPanel.setCurrentMsr(d_dataPanel.d_measCombo.getSelectedItem());
            }
        });

        return alarmPanel;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new AARectangleEditor(false);
    }

    @Override
    public FlowMeasurer create() {
        // The constructor is given no unit. Calling save afterwards sets the quantity again
        // together with the unit from the application's unit system, and rewrites the flow
        // direction.
        FlowMeasurer result = new FlowMeasurer("", d_dataPanel.getQuantity(),
                new AARectangle(), d_dataPanel.getFlowDir());
        save(result);
        return result;
    }

    @Override
    public void load(FlowMeasurer fm) {
        d_dataPanel.load(fm);
    }

    @Override
    public void save(FlowMeasurer msr) {
        d_dataPanel.save(msr);
    }

	@Override
	public boolean validateData(Component parent, FlowMeasurer loadedObj,
            boolean showWarn, boolean allowModify) {
		// Validation is delegated to the shared measuring-device helper, using the quantity
		// selected now rather than the one stored in loadedObj.
		return MsrDeviceEditorUtil.validateData(parent, loadedObj,
                d_dataPanel.getQuantity(), showWarn, allowModify);
	}

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    public static class FlowMeasurerDataPanel extends guiPanel {

        private static final long serialVersionUID = -5706326457562312359L;
        private final PyroMod d_domain;
        private final guiComboBox<IQuantity> d_measCombo;
        private final guiComboBox<Integer> d_directionCombo;
        private final String d_bothID, d_negID, d_posID;

        public FlowMeasurerDataPanel(PyroMod pyMod) {
            super();

            d_bothID = Intl.intl("Both");
            d_negID = Intl.intl("Negative");
            d_posID = Intl.intl("Positive");

            setLayout(new GridBagLayout());

            d_domain = pyMod;

            // The combo lists the quantities allowed by FlowMeasurer's output type and quantity
            // types.
            d_measCombo = new QuantityComboBox(FlowMeasurer.getOutputType(), FlowMeasurer.getQuantityTypes());
            // The minimum size is pinned to the preferred size so the grid-bag layout cannot
            // squeeze the combo.
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());

            final guiLabel directionLbl = new guiLabel("Flow Direction:");
            // 0 = positive, 1 = negative, 2 = both/auto
            d_directionCombo = new guiComboBox<>(new Integer[] {
                    Integer.valueOf(0),
                    Integer.valueOf(1),
                    Integer.valueOf(2)});
            // Maps each direction code to a label: 0 gives "Positive", 1 gives "Negative", and
            // null gives an empty string. Any other code, such as 2, reads the quantity combo, so
            // it shows "Both" for a gas quantity and "Auto" otherwise.
            d_directionCombo.setRenderer(new MappedListCellRenderer<Integer>(flowDir -> {
                if (flowDir == null) {
                    return "";
                }
                switch (flowDir) {
                    case 0: {
                        return Intl.intl("Positive");
                    }
                    case 1: {
                        return Intl.intl("Negative");
                    }
                    default: {
                        final IQuantity sel = d_measCombo.getSelectedItem();
                        return (sel.get().quantityType == QuantityType.GAS) ? Intl.intl("Both") : Intl.intl("Auto");
                    }
                }
            }));
            d_directionCombo.setMinimumSize(d_directionCombo.getPreferredSize());
            // Starts on code 2. The int is autoboxed, so it equals the Integer.valueOf(2) in the
            // item list.
            d_directionCombo.setSelectedItem(2);

            // Only SELECTED events change the label. The direction combo is then invalidated
            // because its rendered text for code 2 may change between "Both" and "Auto".
            d_measCombo.addItemListener(evt -> {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    final IQuantity quant = d_measCombo.getSelectedItem();
                    if (quant.get().quantityType == QuantityType.GAS) {
                        directionLbl.setText(Intl.intl("Flow Direction:"));
                    } else {
                        directionLbl.setText(Intl.intl("Wall Normal:"));
                    }
                    d_directionCombo.invalidate();
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
            gb.addRow(directionLbl, d_directionCombo, 0);
            gb.finalizeRows();
        }

        /**
         * Restores both combos from the measurer. The stored int direction is boxed so it matches
         * one of the Integer items.
         */
        public void load(FlowMeasurer fm) {
            d_measCombo.setSelectedItem(fm.getQuantity());
            d_measCombo.setEnabled(true);
            d_directionCombo.setSelectedItem(Integer.valueOf(fm.getFlowDir()));
        }

        /**
         * The unit is looked up in the application's unit system by the new quantity's unit type,
         * so the quantity and its unit are always set together.
         */
        public void save(FlowMeasurer fm) {
            IQuantity newMsr = d_measCombo.getSelectedItem();
            UnitSystem us = EltaBex.getApp().getUnitSystem();
            Unit newUnit = us.getUnit(newMsr.get().unitType);
            fm.setQuantity(newMsr, newUnit);
            fm.setFlowDir(d_directionCombo.getSelectedItem().intValue());
        }

        public IQuantity getQuantity() {
            return d_measCombo.getSelectedItem();
        }

        public int getFlowDir() {
            // Auto-unboxes the selected Integer code (0, 1 or 2).
            return d_directionCombo.getSelectedItem();
        }
    }
}
