/*
 * Edits the boundary output settings: the inherited quantity table, plus three extra values that
 * are needed only when particular quantities are chosen. These are a characteristic velocity for
 * the pressure coefficient, and a gauge temperature and emissivity for gauge heat flux. The
 * constructor builds the fields and lays them out, then hooks the table so that updateSelection
 * shows or hides each value group as quantities are ticked. loadBoundariesValues fills the fields
 * from the model's Boundaries. taskSaveValues returns a composite task that applies the base
 * quantity save and then replaces the stored values for whichever of those quantities are still
 * selected.
 */
package eltabex.gui.output;

import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.DoubleVR;
import melvotra.util.Task;

public class BoundariesDlg extends QuantitySetDlg {

	private static final long serialVersionUID = -271997241733077513L;
	// -- instance members --
	private final Boundaries d_boundaries;
	private final ValueField<UnitDouble> d_charVelFld;
	private final ValueField<UnitDouble> d_gaugeTempFld;
	private final ValueField<Double> d_gaugeEmissivityFld;
	private final ComponentGroup d_charVelGroup;
	private final ComponentGroup d_gaugeTempGroup;

	// -------------------------------------------------------------------------
	// -- constructor --

	public BoundariesDlg(JFrame owner, PyroMod model) {
		super(owner, Intl.intl("Animated Boundary Quantities"),
				model.getBoundaryOutput(), Integer.MAX_VALUE,
				PyroPrefs.LastBndfDlgSizeX, PyroPrefs.LastBndfDlgSizeY);

		d_boundaries = model.getBoundaryOutput();

		// -- create fields --
		d_charVelFld = ValueFields.udFld(UnitSystem
				.getSource(8));

		d_gaugeTempFld = ValueFields
				.udFld(UnitSystem.getSource(1));
		// A blank gauge-temperature field is accepted and yields null, which lets
		// loadBoundariesValues show an empty field when gauge heat flux is not stored.
		ValueFields.getFormat(d_gaugeTempFld).alias(null, "TMPA");
		d_gaugeTempFld.setNullAllowed(true);

		// Emissivity input is bounded by 0 and 1.
		d_gaugeEmissivityFld = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0,
				false, true));

		// -- create controls --
		guiLabel charVelLbl = new guiLabel(Intl.intl("Characteristic Velocity "
				+ "for Pressure Coefficient:"));
		guiLabel gaugeTempLbl = new guiLabel(Intl.intl("Temperature for "
				+ "Measuring Gauge Heat Flux:"));
		guiLabel gaugeEmissLbl = new guiLabel(Intl.intl("Emissivity for "
				+ "Measuring Gauge Heat Flux:"));

		// -- build layout --
		guiPanel panel = getDialogPane();
		panel.setLayout(new GridBagLayout());
		int row = 0;

		// row 0
		GridBagUtil.add(panel, getResetButton(), 2, row++, 1, 1, 0, 12, 6,
				12, 0, 0.0, 0.0, 13);

		GridBagUtil.add(panel, getspEnabledQuantities(), 0, row++, 3, 1, 0,
				0, 6, 12, 1, 1.0, 1.0, 17);

		GridBagUtil.add(panel, getNumberQuansChosen(), 2, row++, 1, 1, 0, 12,
				6, 12, 0, 1.0, 0.0, 13);

		// The velocity-sign label and combo box are placed only when the quantity set contains
		// velocity; otherwise no row is used for them.
		if (containsQauntity(Quantity.VELOCITY.create())) {
			GridBagUtil.add(panel, getVelSignLbl(), 0, row, 1, 1, 0, 12,
					6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(panel, getVelSignCB(), 1, row++, 1, 1, 0, 0,
					6, 12, 0, 0.0, 0.0, 17);
		}

		// Jumping to row 50 keeps the value rows below the rows above however many were added;
		// GridBagLayout gives unused row indices no height, so the jump leaves no visible gap.
		row = 50;
		GridBagUtil.add(panel, charVelLbl, 0, row, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(panel, d_charVelFld, 1, row++, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);

		GridBagUtil.add(panel, gaugeTempLbl, 0, row, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(panel, d_gaugeTempFld, 1, row++, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);

		GridBagUtil.add(panel, gaugeEmissLbl, 0, row, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(panel, d_gaugeEmissivityFld, 1, row++, 1, 1, 0, 6,
				6, 6, 0, 0.0, 0.0, 17);

		// Each group pairs labels with their fields so that updateSelection can hide or show them
		// together.
		d_charVelGroup = new ComponentGroup(charVelLbl, d_charVelFld);
		d_gaugeTempGroup = new ComponentGroup(gaugeTempLbl, d_gaugeTempFld,
				gaugeEmissLbl, d_gaugeEmissivityFld);

		// -- finishing touches --
		pack();
		// The packed size is the smallest the dialog can shrink to, so no control is clipped.
		setMinimumSize(getPreferredSize());

		// Visibility is recomputed on every table change, so ticking gauge heat flux reveals its
		// two fields at once.
		getQuantitiesTable().getModel().addTableModelListener(e -> updateSelection());

		// Loading runs last because it ends with updateSelection, which needs both component
		// groups to exist.
		loadBoundariesValues();
	}

	// -------------------------------------------------------------------------

	@Override
	protected String getTaskDesc() {
		return Intl.intl("Save Boundary Quantities");
	}

	// -------------------------------------------------------------------------
	// -- instance --

	protected void updateSelection() {
		d_gaugeTempGroup.setVisible(isMsrSelected(Quantity.GAUGE_HEAT_FLUX
				.create()));
		d_charVelGroup.setVisible(isMsrSelected(Quantity.PRESSURE_COEFFICIENT
				.create()));
	}

	/**
	 * Stored values are used only for quantities already saved in Boundaries; otherwise the fields
	 * get defaults. The default for characteristic velocity is 1.0, the gauge temperature is left
	 * blank, and the emissivity is 0.9.
	 */
	public void loadBoundariesValues() {
		// -- read in Boundaries values --
		if (d_boundaries.getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create())) {
			d_charVelFld.setValue(d_boundaries.getPressCoeffCharVel());
		} else {
			d_charVelFld.setValue(SIUS.newud(1.0, 8));
		}

		if (d_boundaries.getQuantities().contains(Quantity.GAUGE_HEAT_FLUX.create())) {
			d_gaugeTempFld.setValue(d_boundaries.getGaugeTemperature());
			d_gaugeEmissivityFld.setValue(d_boundaries.getGaugeEmissivity());
		} else {
			d_gaugeTempFld.setValue(null);
			d_gaugeEmissivityFld.setValue(0.9);
		}

		updateSelection();

	}

	// -------------------------------------------------------------------------

	public Task taskSaveValues() {
		// The base quantity save is added first, and the value replacements follow it in the same
		// composite.
		CompositeTask<PyroMod> task = new CompositeTask<PyroMod>(getPyroMod());
		task.addTask(super.getSaveTask());

		// Values are written only for quantities still selected, so the stored value of a quantity
		// that was unticked is left as it was.
		Set<IQuantity> quantities = new HashSet<>(getSelectedQuantities());

		if (quantities.contains(Quantity.PRESSURE_COEFFICIENT.create())) {
			// The replacement task receives the currently stored value and the field's value; its
			// set override is the only place it writes into d_boundaries.
			task.addTask(new AReplaceRefTask<UnitDouble>(
					d_boundaries.getPressCoeffCharVel(), 
					d_charVelFld.getValue()) {

				@Override
				protected void set(UnitDouble obj) {
					d_boundaries.setPressCoeffCharVel(obj);
				}
			});
		}

		if (quantities.contains(Quantity.GAUGE_HEAT_FLUX.create())) {
			task.addTask(new AReplaceRefTask<UnitDouble>(
					d_boundaries.getGaugeTemperature(), 
					d_gaugeTempFld.getValue()) {

				@Override
				protected void set(UnitDouble obj) {
					d_boundaries.setGaugeTemperature(obj);
				}
			});

			// Emissivity follows the same replacement pattern as the gauge temperature, with
			// Double in place of UnitDouble.
			task.addTask(new AReplaceRefTask<Double>(
					d_boundaries.getGaugeEmissivity(), 
					d_gaugeEmissivityFld.getValue()) {

				@Override
				protected void set(Double obj) {
					d_boundaries.setGaugeEmissivty(obj);
				}
			});
		}

		return task;
	}

}
