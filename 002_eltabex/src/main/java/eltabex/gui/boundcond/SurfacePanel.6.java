package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.gui.TimeFunctionEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;

public class SurfacePanel extends guiPanel implements IEditor<Surface>
    {
    public static final String BURNER = Intl.intl("Burner");
    public static final String CONSTANT_TEMP = Intl.intl("Heater / Cooler");
    public static final String GENERAL = Intl.intl("General Surface");
    public static final String LAYERED = Intl.intl("Layered");
    public static final String SUPPLY = Intl.intl("Supply");
    public static final String EXHAUST = Intl.intl("Exhaust");
    public static final String CALC_TEMP_OPT = Intl.intl("Temperature Calculated");
    public static final String ADIABATIC_OPT = Intl.intl("Adiabatic");
    public static final String FIXED_TEMP_OPT = Intl.intl("Fixed Temperature");
    public static final String NETFLUX_OPT = Intl.intl("Net Heat Flux");
    public static final String TOTALFLUX_OPT = Intl.intl("Total Heat Flux");

    private class ThermalPanel extends guiPanel
        {
        private static final long serialVersionUID = 1360048921292861572L;
        private final guiRadioButton d_defaultHTModelRb, d_logHTModelRb, d_userHTModelRb;
        private final ValueField<UnitDouble> d_heatTransCoef;

        private final guiComboBox<String> d_bcOptCombo;
        private final ValueField<UnitDouble> d_surfaceTemp, d_netFlux, d_convFlux;
        private final ValueField<Double> d_emissivity;
        private final TimeFunctionEditor d_tempRampEditor, d_netRampEditor, d_convRampEditor;

		public ThermalPanel()
            {
            setLayout(new GridBagLayout());

            d_defaultHTModelRb = new guiRadioButton(Intl.intl("Default"));
            d_logHTModelRb =  new guiRadioButton(Intl.intl("Logarithmic"));
            d_userHTModelRb = new guiRadioButton(Intl.intl("Specify Heat Transfer Coefficient"));

            // The group makes the three heat transfer model buttons mutually exclusive; it needs
            // no variable because the buttons keep their link to it.
            new guiButtonGroup(d_defaultHTModelRb, d_logHTModelRb, d_userHTModelRb);
            d_defaultHTModelRb.setSelected(true);

            // The heat transfer coefficient field is enabled only while the user-specified model
            // button is selected, through the link below.
            d_heatTransCoef = ValueFields.udFld(UnitSystem.getSource(81));
            LinkStatus.link(d_userHTModelRb, new Component[]{d_heatTransCoef});
			// Choosing the user-specified model fills an empty coefficient field with 0.0 so that
			// saveData never reads an empty coefficient for that model.
			d_userHTModelRb.addActionListener(e -> {
				if (d_heatTransCoef.isEmpty()) {
					d_heatTransCoef.setValue(SIUS.newud(0.0, 81));
				}
				d_heatTransCoef.requestFocusInWindow();
			});
			guiLabel bcModelLbl = new guiLabel(Intl.intl("Boundary Condition Model:"));
			d_bcOptCombo = new guiComboBox<>(
				new String[] {ADIABATIC_OPT, FIXED_TEMP_OPT, NETFLUX_OPT, TOTALFLUX_OPT});
			guiLabel surfTempLbl = new guiLabel(Intl.intl("Surface Temperature:"));
			guiLabel emissivityLbl = new guiLabel(Intl.intl("Emissivity:"));
			guiLabel netFluxLbl = new guiLabel(Intl.intl("Net Heat Flux:"));
			guiLabel convFluxLbl = new guiLabel(Intl.intl("Convective Heat Flux:"));
			d_surfaceTemp = ValueFields.udFld(UnitSystem.getSource(1));
			d_surfaceTemp.setNullAllowed(true);
			// An empty surface temperature is held as null and shown as "TMPA", so leaving the
			// field blank is accepted instead of being rejected.
			ValueFields.getFormat(d_surfaceTemp).alias(null, "", "TMPA");
			d_netFlux = ValueFields.udFld(UnitSystem.getSource(33));
			d_convFlux = ValueFields.udFld(UnitSystem.getSource(33));
			d_emissivity = ValueFields.doubleFld();

			d_tempRampEditor = newTimeFuncEditor(Intl.intl("Temperature Ramp-Up Time"));
			d_netRampEditor = newTimeFuncEditor(Intl.intl("Net Flux Ramp-Up Time"));
			d_convRampEditor = newTimeFuncEditor(Intl.intl("Convective Flux Ramp-Up Time"));

            // Enable only the inputs used by the selected boundary condition model.
            d_bcOptCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Every field is disabled first, and each branch below then enables only what
					// its model reads, so switching models never leaves fields from the previous
					// choice editable.
					surfTempLbl.setEnabled(false);
					emissivityLbl.setEnabled(false);
					netFluxLbl.setEnabled(false);
					convFluxLbl.setEnabled(false);
					d_surfaceTemp.setEnabled(false);
					d_emissivity.setEnabled(false);
					d_netFlux.setEnabled(false);
					d_convFlux.setEnabled(false);
					d_tempRampEditor.setEnabled(false);
					d_netRampEditor.setEnabled(false);
					d_convRampEditor.setEnabled(false);
					// Adiabatic uses no temperature, flux or emissivity input; emissivity is reset
					// to 1.0 while its field stays disabled.
					if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
						d_emissivity.setValue(1.0);
					} else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
						surfTempLbl.setEnabled(true);
						emissivityLbl.setEnabled(true);
						d_surfaceTemp.setEnabled(true);
						d_tempRampEditor.setEnabled(true);
						d_emissivity.setEnabled(true);
					} else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
						netFluxLbl.setEnabled(true);
						emissivityLbl.setEnabled(true);
						d_netFlux.setEnabled(true);
						d_netRampEditor.setEnabled(true);
						d_emissivity.setEnabled(true);
					} else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
						convFluxLbl.setEnabled(true);
						surfTempLbl.setEnabled(true);
						emissivityLbl.setEnabled(true);
						d_convFlux.setEnabled(true);
						d_convRampEditor.setEnabled(true);
						d_surfaceTemp.setEnabled(true);
						d_tempRampEditor.setEnabled(true);
						d_emissivity.setEnabled(true);
					}
				}
            });
            // The combo still holds its initial four options here, so defaults are loaded for the
            // fixed temperature model before the panel is laid out.
            loadData(null);

            int row = 0;
            TitleSeparator convTitle = new TitleSeparator(Intl.intl("Convective Heat Transfer Model"));
            // A grid width of 0 lets the title separator span the full row; the radio buttons and
            // labels take two columns and their input fields sit in column 2.
            GridBagUtil.add(this, convTitle, 0, row++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_defaultHTModelRb, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_logHTModelRb, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_userHTModelRb, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatTransCoef, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            TitleSeparator bcTitle = new TitleSeparator(Intl.intl("Thermal Boundary Conditions"));
            GridBagUtil.add(this, bcTitle, 0, row++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, bcModelLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_bcOptCombo, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, emissivityLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivity, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, surfTempLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_surfaceTemp, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            d_tempRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);
			GridBagUtil.add(this, convFluxLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_convFlux, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
			d_convRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);
			GridBagUtil.add(this, netFluxLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_netFlux, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
			d_netRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);
            GridBagUtil.addGlue(this);
            }

		/**
		 * The surface type picks which thermal boundary models can be chosen; a layered surface
		 * allows only the calculated temperature model. An unrecognised type leaves the options
		 * unchanged.
		 */
		public void setSurfDesc(String surfType) {
			if (surfType.equals(LAYERED)) {
				setBCComboOptions(CALC_TEMP_OPT);
			} else if (surfType.equals(EXHAUST)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			} else if (surfType.equals(SUPPLY)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			} else if (surfType.equals(CONSTANT_TEMP)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			} else if (surfType.equals(GENERAL)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			} else if (surfType.equals(BURNER)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			}
		}

		/**
		 * Replacing the combo items resets every field to the default for the first matching
		 * model, so the selection always names one of the new options.
		 */
		private void setBCComboOptions(String... options) {
			d_bcOptCombo.setItems(options);
			loadData(null);
		}

        /**
         * Fills the panel from tr. Defaults are loaded first and then overwritten by tr, so fields
         * that tr's model leaves untouched keep default values instead of values from an earlier
         * surface. A null tr loads defaults only.
         */
        public void loadData(TempRegulation tr)
            {
            TempRegulation defTempReg = null;
            // The order of these checks sets which default wins when several options are present:
            // with the usual option list the fixed temperature default is used even though
            // adiabatic is listed too.
            if (d_bcOptCombo.contains(FIXED_TEMP_OPT)) {
            	defTempReg = TempRegulation.defaultFixedTempTR();
            } else if (d_bcOptCombo.contains(CALC_TEMP_OPT)) {
            	defTempReg = TempRegulation.defaultCalcTempTR();
            } else if (d_bcOptCombo.contains(NETFLUX_OPT)) {
            	defTempReg = TempRegulation.defaultNetHeatFluxTR();
            } else if (d_bcOptCombo.contains(ADIABATIC_OPT)) {
            	defTempReg = TempRegulation.defaultAdiabaticTR();
            } else if (d_bcOptCombo.contains(TOTALFLUX_OPT)) {
            	defTempReg = TempRegulation.defaultFixedHeatFluxTR();
            } else {
        		// Reaching this means the combo holds none of the known options; with assertions
        		// disabled defTempReg stays null and forceLoad fails on it.
        		assert(false);
            }

            forceLoad(defTempReg);

            if (tr == null) {
            	return;
            } else {
            	forceLoad(tr);
            }
            }

        /**
         * Loads tr without resetting, so only the fields that tr's model uses are overwritten and
         * the rest keep their previous contents.
         */
        private void forceLoad(TempRegulation tr) {
			// A logarithmic setting wins over a stored coefficient; the coefficient is shown only
			// when the model is not logarithmic.
			if (tr.d_logarithmic) {
				d_logHTModelRb.setSelected(true);
			} else if (tr.d_htCoef != null) {
				d_userHTModelRb.setSelected(true);
				d_heatTransCoef.setValue(tr.d_htCoef);
			} else {
				d_defaultHTModelRb.setSelected(true);
			}

			// Selecting the combo item fires its listener, which enables the fields matching tr's
			// model before they are filled in.
			if (tr.isAdiabaticTR()) {
				d_bcOptCombo.setSelectedItem(ADIABATIC_OPT);
			} else if (tr.isNetHeatFluxTR()) {
				d_bcOptCombo.setSelectedItem(NETFLUX_OPT);
				d_netFlux.setValue(tr.d_thermalBCs.d_netHeatFlux);
				d_netRampEditor.loadFunction(tr.d_thermalBCs.d_netFluxRamp);
				d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
			} else if (tr.isGrossFluxTR()) {
				d_bcOptCombo.setSelectedItem(TOTALFLUX_OPT);
				d_surfaceTemp.setValue(tr.d_thermalBCs.d_temp);
				d_tempRampEditor.loadFunction(tr.d_thermalBCs.d_tempRamp);
				d_convFlux.setValue(tr.d_thermalBCs.d_convHeatFlux);
				d_convRampEditor.loadFunction(tr.d_thermalBCs.d_convFluxRamp);
				d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
			} else if (tr.isCalcTempTR()) {
				d_bcOptCombo.setSelectedItem(CALC_TEMP_OPT);
				d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
			} else if (tr.isFixedTempTR()) {
				d_bcOptCombo.setSelectedItem(FIXED_TEMP_OPT);
				d_surfaceTemp.setValue(tr.d_thermalBCs.d_temp);
				d_tempRampEditor.loadFunction(tr.d_thermalBCs.d_tempRamp);
				d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
			}
        }

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			return super.validateData(showWarn, allowModify);
		}

		public TempRegulation saveData()
            {
            // The coefficient is passed on only when the user-specified model is selected;
            // otherwise it is null, matching how forceLoad reads a default or logarithmic model.
            UnitDouble htCoef = null;
            if (d_userHTModelRb.isSelected()) {
                htCoef = d_heatTransCoef.getValue();
            }

            // Each branch reads only the fields its model enables, so values left in disabled
            // fields are not saved.
            if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                return TempRegulation.newAdiabaticTR(htCoef, d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                return TempRegulation.newFixedTempTR(d_surfaceTemp.getValue(),
                    d_tempRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                    d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(CALC_TEMP_OPT)) {
            	return TempRegulation.newCalcTempTR(d_emissivity.getValue(),
            			htCoef, d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                return TempRegulation.newNetHeatFluxTR(d_netFlux.getValue(),
                    d_netRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                    d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
            	return TempRegulation.newFixedHeatFluxTR(d_surfaceTemp.getValue(),
                    		d_tempRampEditor.saveFunction(), d_convFlux.getValue(), d_convRampEditor.saveFunction(),
                    		d_emissivity.getValue(), htCoef, d_logHTModelRb.isSelected());
            }
            // Reached only when the selected option is none of the five known models.
            return null;
            }
    }

}
