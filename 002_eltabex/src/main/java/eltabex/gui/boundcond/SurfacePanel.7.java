package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.SimParams.Environment;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.AirFlow.AtmosphericProf;
import eltabex.domain.boundcond.surf.AirFlow.ExSpecMassFlux;
import eltabex.domain.boundcond.surf.AirFlow.IProfile;
import eltabex.domain.boundcond.surf.AirFlow.NormalVel;
import eltabex.domain.boundcond.surf.AirFlow.ParabolicProf;
import eltabex.domain.boundcond.surf.AirFlow.Rate;
import eltabex.domain.boundcond.surf.AirFlow.TopHatProf;
import eltabex.domain.boundcond.surf.AirFlow.TotalMassFlux;
import eltabex.domain.boundcond.surf.AirFlow.VolumeFlux;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.TimeFunctionEditor;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

@SuppressWarnings("serial")
public class SurfacePanel extends guiPanel implements IEditor<Surface> {

	/**
	 * Panel configuration that also says whether the total mass flux rate option is offered.
	 */
	private interface IAirflowConfig extends IPanelConfig<AirFlowPanel> {
		/** Whether or not total mass flux should be enabled */
		boolean supportTotalMassFlux();
	}

	private final guiComboBox<String> d_profileListBox;
	private final SpecInjPanel	      d_specInjPanel;

	public static final String GENERAL = Intl.intl("General Surface");
	public static final String SUPPLY  = Intl.intl("Supply");
	public static final String EXHAUST = Intl.intl("Exhaust");

	private class AirFlowPanel extends guiPanel
	{
		private static final long serialVersionUID = -2598076021382714315L;

		private guiRadioButton d_velRB,
							   d_volumeFluxRB,
							   d_massFluxTotalRB,
							   d_exSpecMassFluxRB;

		private final ValueField<UnitDouble> d_vel,
											 d_volumeFlux,
											 d_massFluxTotal,
											 d_velT,
											 d_velBT,
											 d_atmProfOrig;
		private ValueField<Double> d_atmProfExp;

		private guiComboBox d_windCombo;
		private final ComponentGroup d_windGroup;

		private final TimeFunctionEditor  d_RampTimeEditor;

		private IAirflowConfig d_typeConfig;

		public AirFlowPanel()
		{
			setLayout(new GridBagLayout());

			d_velRB = new guiRadioButton(Intl.intl("Specify Velocity") + ":");
			d_vel = ValueFields.udFld(UnitSystem.getSource(8));

			d_volumeFluxRB = new guiRadioButton(Intl.intl("Specify Volume Flow") + ":");
			d_volumeFlux = ValueFields.udFld(UnitSystem.getSource(24));

			d_massFluxTotalRB = new guiRadioButton(Intl.intl("Specify Total Mass Flux") + ":");
			d_massFluxTotal = ValueFields.udFld(UnitSystem.getSource(44));
			d_massFluxTotal.setPreferredSize(new Dimension(150, 20));

			d_exSpecMassFluxRB = new guiRadioButton(Intl.intl("Specify Mass Flux of Individual Species"));

			d_velT = ValueFields.udFld(UnitSystem.getSource(8));
			d_velBT = ValueFields.udFld(UnitSystem.getSource(8));
			setColumns(6,d_velT,d_velBT);

			d_RampTimeEditor = newTimeFuncEditor();

			final guiLabel atmProfExpLab = new guiLabel(Intl.intl("Atmospheric Profile Exponent")+":");
			d_atmProfExp = ValueFields.doubleFld(0.3);
			final guiLabel atmProfOrigLab = new guiLabel(Intl.intl("Atmospheric Profile Origin")+":");
			d_atmProfOrig = ValueFields.udFld(UnitSystem.getSource(0));

			d_windGroup = new ComponentGroup();
			d_windGroup.add(atmProfExpLab);
			d_windGroup.add(d_atmProfExp);
			d_windGroup.add(atmProfOrigLab);
			d_windGroup.add(d_atmProfOrig);
			// The atmospheric exponent and origin stay hidden until the wind combo selects the
			// atmospheric profile.
			d_windGroup.setVisible(false);

			final guiLabel windLab = new guiLabel(Intl.intl("Wind Profile")+":");

			final String topHatID = Intl.intl("Top Hat (Default)");
			final String parabolicID = Intl.intl("Parabolic");
			final String atmosphericID = Intl.intl("Atmospheric");
			final String[] windOpts = new String[]{topHatID, parabolicID, atmosphericID};
			d_windCombo = new guiComboBox(windOpts);
			d_windCombo.addItemListener(new ItemListener(){
				@Override
				public void itemStateChanged(ItemEvent e) {
					final String choice = e.getItem().toString();
					// Item events fire for both deselection and selection. Going by the item on
					// each event, visibility ends matching the newly selected entry.
					if (atmosphericID.equals(choice)) {
						d_windGroup.setVisible(true);
					}
					else
						d_windGroup.setVisible(false);
				}
			});

			int row = 0;
			TitleSeparator velocityTitle = new TitleSeparator(Intl.intl("Normal Flow Rate"));
			GridBagUtil.add(this, velocityTitle, 0, row++, 10, 1, 12, 12, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.add(this, d_volumeFluxRB, 	0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_volumeFlux,  	2, row++, 2, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.add(this, d_velRB, 	        0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_vel,   	        2, row++, 2, 1, 0, 0,  6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.add(this, d_massFluxTotalRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_massFluxTotal,   2, row++, 2, 1, 0, 0,  6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.add(this, d_exSpecMassFluxRB, 0, row++, 10, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );

			// tangential vel
			guiPanel tanVelPanel = new guiPanel(new GridBagLayout());
			GridBagUtil.add(tanVelPanel, d_velT, 0, 0, 1, 1, 0, 0,  0,  12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(tanVelPanel, d_velBT, 1, 0, 1, 1, 0, 0,  0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, new guiLabel(Intl.intl("Tangential Velocity:")), 	0, row, 2, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, tanVelPanel,   	2, row++, 2, 1, 0, 0,  6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			d_RampTimeEditor.addToPanel(this, 0, row++, 0, 12, 6, 12);

			GridBagUtil.add(this, windLab,     0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_windCombo, 1, row++, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, new JSeparator(JSeparator.HORIZONTAL), 0, row++, 10, 1, 0, 12, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, atmProfExpLab,  0, row,     2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_atmProfExp,   2, row++,   1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, atmProfOrigLab, 0, row,     2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_atmProfOrig,  2, row++,   1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.addGlue(this);

			// The four rate options are mutually exclusive, and exactly one is selected from the
			// start, so saveData always finds a selection.
			ButtonGroup bg = new ButtonGroup();
			bg.add(d_velRB);
			bg.add(d_volumeFluxRB);
			bg.add(d_massFluxTotalRB);
			bg.add(d_exSpecMassFluxRB);


			d_velRB.setSelected(true);

			// Each value field is linked to its radio button. The species option has no field of
			// its own.
			LinkStatus.link(d_velRB, d_vel);
			LinkStatus.link(d_volumeFluxRB, d_volumeFlux);
			LinkStatus.link(d_massFluxTotalRB, d_massFluxTotal);

			// Any change of rate option updates the species injection options and the ramp
			// editor's enabled state together.
			ActionListener blowerMassFluxListener = new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					updateBlower();
					updateRampEditorEnabled();
				}
			};

			d_volumeFluxRB.addActionListener(blowerMassFluxListener);
			d_velRB.addActionListener(blowerMassFluxListener);
			d_massFluxTotalRB.addActionListener(blowerMassFluxListener);
			d_exSpecMassFluxRB.addActionListener(blowerMassFluxListener);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;
			if (!d_RampTimeEditor.validateData(showWarn, allowModify))
				return false;

			// The ground-level check runs only when warnings are shown. Validating silently never
			// rejects an atmospheric origin below ground level.
			if (showWarn)
			{
				final PyroMod pyMod = EltaBex.getApp().getMediator();
				final SimParams sp = pyMod.getSimParams();
				final Environment env = sp.getEnvironment();
				final UnitDouble udGroundLevel = env.getGroundLevel();

				final UnitDouble udZ0 = d_atmProfOrig.getValue();
				// Cancel rejects the data. OK, or closing the dialog, accepts the origin even
				// though it is below ground level.
				if (udZ0.compareTo(udGroundLevel) < 0)
				{
					String msg = Intl.intl("Warning: Atmospheric profile origin below simulation\n" +
							"parameter GROUND_LEVEL.");
					int choice = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Warning"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

					if (choice == JOptionPane.CANCEL_OPTION)
						return false;
				}
			}

			return true;
		}

		private void enableExSpecMassFlux(boolean enable)
		{
			// If the species option is being hidden while it is selected, normal velocity is
			// selected first so a hidden option is never left as the choice.
			if (!enable && d_exSpecMassFluxRB.isSelected())
				d_velRB.setSelected(true);

			d_exSpecMassFluxRB.setVisible(enable);
		}

		public void setSurfaceDescription(String surfType)
		{
			// This setter controls whether or not to make Total Mass Flux option available
			// to users based on whether or not the surface is supply vs general/exhaust.

			// For "Supply", disable total mass flux option
			if(SurfacePanel.SUPPLY.equals(surfType))
			{
				d_massFluxTotalRB.setVisible(false);
				d_massFluxTotal.setVisible(false);
				if(d_massFluxTotalRB.isSelected())
					d_velRB.setSelected(true);
			}
			// For "Exhaust" or "General Surface", enable total mass flux option
			else
			{
				d_massFluxTotalRB.setVisible(true);
				d_massFluxTotal.setVisible(true);
			}
		}

		/**
		 * Only JTextField instances are resized; other components passed in are skipped without
		 * error.
		 */
		private void setColumns(int numCols, Component... components)
		{
			for (Component c : components)
			{
				if (c instanceof JTextField)
					((JTextField)c).setColumns(numCols);
			}
		}

		public void updateBlower() {
			// Species injection options change only for supply and general surfaces. For exhaust,
			// the species panel keeps whatever options it had.
			if (SurfacePanel.this.d_profileListBox.getSelectedItem().equals(SUPPLY) ||
			    SurfacePanel.this.d_profileListBox.getSelectedItem().equals(GENERAL) )
			{
				// The two flags to setInjectionOptions are swapped depending on whether individual
				// species mass flux is the selected rate.
				if (d_exSpecMassFluxRB.isSelected())
					d_specInjPanel.setInjectionOptions(true, false);
				else
					d_specInjPanel.setInjectionOptions(false, true);
			}
		}

		private void setVelAboveZeroOnly(boolean velAboveZero) {
			setVelAboveZero(d_vel, velAboveZero);
			setVelAboveZero(d_volumeFlux, velAboveZero);
			setVelAboveZero(d_massFluxTotal, velAboveZero);
		}
		private void setVelAboveZero(ValueField<UnitDouble> field, boolean velAboveZero)
		{
			// Swapping the filter may reformat or reject the current text, so the text is captured
			// first and re-entered so it is validated under the new filter. The bound uses the
			// field's own unit, so zero is compared in the same units.
			final UnitDoubleFormat prevForm = ((UnitDoubleFormat)field.getFormat());
			final Unit u = prevForm.getUnitType().getUnit();
			final String text = field.getText();
			field.setFilter(velAboveZero ? UnitDoubleVR.above(0.0, u, true) : UnitDoubleVR.UNBOUNDED);
			field.setText(text);
		}

		public void updateRampEditorEnabled() {
			if (d_exSpecMassFluxRB.isSelected())
				d_RampTimeEditor.setEnabled(false);
			else
				d_RampTimeEditor.setEnabled(true);
		}

		public void loadData(AirFlow af, boolean velAboveZero) {

			// set fields to default
			AirFlow defAirFlow = new AirFlow();
			d_volumeFlux.setValue(new VolumeFlux().val);
			// The tangential defaults are read through a VolumeFlux cast, so this relies on a new
			// AirFlow's rate being a VolumeFlux; any other default rate type would throw a
			// ClassCastException.
			d_velT.setValue(((VolumeFlux) defAirFlow.d_rate).tanVelU);
			d_velBT.setValue(((VolumeFlux) defAirFlow.d_rate).tanVelV);
			d_vel.setValue(new NormalVel().val);
			d_massFluxTotal.setValue(new TotalMassFlux().val);
			d_atmProfExp.setValue(new AtmosphericProf().d_exponent);
			d_atmProfOrig.setValue(new AtmosphericProf().d_origin);

			d_velRB.setSelected(true);
			updateBlower();
			d_windCombo.setSelectedIndex(0);
			// The filter is applied after the defaults are set. setVelAboveZero re-enters each
			// field's text, so the values are rechecked under the new bound.
			setVelAboveZeroOnly(velAboveZero);

			if (af == null)
				return;

			// Any rate type not matched below falls through to individual species mass flux.
			if(af.d_rate instanceof NormalVel)
			{
				d_velRB.setSelected(true);
				d_vel.setValue(((NormalVel) af.d_rate).val);
			}
			else if(af.d_rate instanceof VolumeFlux)
			{
				d_volumeFluxRB.setSelected(true);
				d_volumeFlux.setValue(((VolumeFlux) af.d_rate).val);
			}
			else if(af.d_rate instanceof TotalMassFlux)
			{
				d_massFluxTotalRB.setSelected(true);
				d_massFluxTotal.setValue(((TotalMassFlux) af.d_rate).val);
			}
			else
			{
				d_exSpecMassFluxRB.setSelected(true);
			}

			// Reference comparison: this only matches when the selected item is the same EXHAUST
			// constant instance, not an equal string. Exhaust surfaces never load species
			// injection data.
			if (d_profileListBox.getSelectedItem() != EXHAUST)
				d_specInjPanel.loadData(af.d_rate.specInj);

			updateRampEditorEnabled();

			d_velT.setValue(af.d_rate.tanVelU);
			d_velBT.setValue(af.d_rate.tanVelV);
			d_RampTimeEditor.loadFunction(af.d_rate.func);

			// The combo index is tied to the option order built in the constructor: 0 top hat, 1
			// parabolic, 2 atmospheric. Saved profiles of any other type show as top hat.
			if(af.d_profile instanceof ParabolicProf)
			{
				d_windCombo.setSelectedIndex(1);
				d_windGroup.setVisible(false);
			}
			else if(af.d_profile instanceof AtmosphericProf)
			{
				d_windCombo.setSelectedIndex(2);
				d_windGroup.setVisible(true);

				final AtmosphericProf atmProf = (AtmosphericProf)af.d_profile;
				d_atmProfExp.setValue(atmProf.d_exponent);
				d_atmProfOrig.setValue(atmProf.d_origin);
			}
			else
			{
				d_windCombo.setSelectedIndex(0);
				d_windGroup.setVisible(false);
			}
		}

		public AirFlow saveData(PyroMod domain) {

			SpecInjList specInj = null;
			// Exhaust surfaces get a null species injection list; every other type takes it from
			// the species panel. This uses the same reference comparison as loadData.
			if (d_profileListBox.getSelectedItem() != EXHAUST)
				specInj = d_specInjPanel.saveData(domain);

			TimeFunction rateRampup;
			// The ramp editor is disabled while individual species mass flux is selected, so that
			// rate always gets the default time function and any edited ramp is dropped.
			if (d_RampTimeEditor.isEnabled())
				rateRampup = d_RampTimeEditor.saveFunction();
			else
				rateRampup = TimeFunction.newDefault();
			UnitDouble tanVelU = d_velT.getValue();
			UnitDouble tanVelV = d_velBT.getValue();
			Rate rate;
			if(d_velRB.isSelected())
				rate = new NormalVel(d_vel.getValue(), tanVelU, tanVelV, rateRampup, specInj);
			else if(d_volumeFluxRB.isSelected())
				rate = new VolumeFlux(d_volumeFlux.getValue(), tanVelU, tanVelV, rateRampup, specInj);
			else if(d_massFluxTotalRB.isSelected())
				rate = new TotalMassFlux(d_massFluxTotal.getValue(), tanVelU, tanVelV, rateRampup, specInj);
			else
				rate = new ExSpecMassFlux(tanVelU, tanVelV, rateRampup, specInj);

			// Indexes must match the windOpts order in the constructor; anything other than 1 or 2
			// saves as top hat.
			final int index = d_windCombo.getSelectedIndex();
			final IProfile profile;
			if(index == 1)
				profile = new ParabolicProf();
			else if(index == 2)
				profile = new AtmosphericProf(d_atmProfExp.getValue(), d_atmProfOrig.getValue() );
			else
				profile = new TopHatProf();
			return new AirFlow(rate, profile);
		}
	}
}
