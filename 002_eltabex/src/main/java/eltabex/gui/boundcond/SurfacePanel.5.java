package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {

//===========================================================================
//	Fields
//===========================================================================
	
	private UnitSystem	d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

//===========================================================================
//	Class: SpecInjPanel
//===========================================================================

	private class SpecInjPanel extends guiPanel {

	//-----------------------------------------------------------------------
	//	Transfer Functions
	//-----------------------------------------------------------------------
		
		public SpecInjList saveData(PyroMod domain) {

			ArrayList<SpeciesInjection> specList = new ArrayList<SpeciesInjection>(d_table.getRowCount());

			// 0 = mass flux, 1 = mass fraction
			int type = 0;
			if (d_massFracRB.isSelected())
				type = 1;

			Unit massFluxUnit = d_currentUS.getUnit(45);

			for (int i = 0; i < d_table.getRowCount(); i++) {

				double dval = ((Double)d_table.getValueAt(i, 1)).doubleValue();

				TimeFunction func;
				Object val = d_table.getValueAt(i, 3);
				// A Ramp in column 3 means a custom ramp-up; a UnitDouble is the time value for a
				// t-squared or tanh ramp-up chosen in column 2. Any other value, including null,
				// skips the row.
				if (val instanceof Ramp) {
					func = new TimeFunction.Custom((Ramp)val);
				} else if (val instanceof UnitDouble) {
					Object stype = d_table.getValueAt(i, 2);
					if (TSQUARED.equals(stype)) {
						func = new TimeFunction.TSquared((UnitDouble)val);
					} else if (TANH.equals(stype)) {
						func = new TimeFunction.TanH((UnitDouble)val);
					} else
						func = TimeFunction.newDefault();
				} else
					continue;	//will skip this row

				// A row is kept only if it carries a nonzero amount or a non-default ramp-up; rows
				// that are all defaults produce no injection entry.
				if (dval != 0 || ! func.equals(TimeFunction.newDefault())) {
					ExSpec species = (ExSpec)d_table.getValueAt(i, 0);
					// Mass flux rows store a UnitDouble in the current unit system's unit, while
					// mass fraction rows store a bare Double.
					Object ival = (type == 0) ? new UnitDouble(dval, massFluxUnit) : Double.valueOf(dval);
					specList.add(new SpeciesInjection(species, ival, func));
				}
			}

			// Returns null rather than an empty list when no row survives, so callers must treat
			// null as "no species injection".
			if (specList.isEmpty()) return null;
			
			return new SpecInjList(type, specList);
		}

		public boolean isRampTableSet() {

			for (int i = 0; i < d_table.getRowCount(); i++) {
				Object obj = d_table.getValueAt(i, 3);
				// Fails when a custom ramp has no records, or when the type is Custom but no ramp
				// object has been assigned yet.
				if (obj instanceof Ramp && ((Ramp)obj).getRecords().isEmpty() ||
					CUSTOM.equals(d_table.getValueAt(i, 2)) && (obj == null)) {
					return false;
				}
			}
			
			return true;
		}

		
		/**
		 * Checks only the sum's upper bound, and only in mass fraction mode; mass flux values are
		 * never checked here.
		 */
		public boolean isMassFracOK() {
			
			if (d_massFracRB.isSelected()) {
				double sum = 0;
				for (int i = 0; i < d_table.getRowCount(); i++) {
					sum += ((Double)d_table.getValueAt(i, 1)).doubleValue();
				}
				// A sum of essentially zero counts as valid, so an all-zero mass fraction table
				// passes. Above 1 plus a 1e-8 tolerance fails, which lets rounding such as 0.3 +
				// 0.3 + 0.4 through.
				if (sum < 1.e-8) return true;
				if (sum > 1.00000001) return false;
			}

			return true;
		}
		
	//-----------------------------------------------------------------------
	//	Fields
	//-----------------------------------------------------------------------
	
		private guiTable			d_table;
		private guiRadioButton		d_massFracRB;
		private guiRadioButton		d_massFluxRB;

		private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
		private final String TANH = TimeFunctionEditor.STR_TANH;
		private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
		private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;
		
		private final String MASSFRAC = Intl.intl("Mass Fraction");
		private final String MASSFLUX = Intl.intl("Mass Flux");
	
	//-----------------------------------------------------------------------
	// Class: TableModel
	//-----------------------------------------------------------------------

		private class SpecInjTable extends guiDefaultTableModel {
	
			static private final long serialVersionUID = -6046344371348853951L;
	
			@Override
			public String getColumnName(int col) {
				switch (col) {
					case 0: return Intl.intl("Species");
					// The column 1 header follows the radio button state, so it shows mass flux in
					// the current rate-per-area unit or mass fraction with its unit.
					case 1: if (d_massFluxRB.isSelected())
								return MASSFLUX + " (" + d_currentUS.getMLRPUA().toString() + ")";
							else
								return MASSFRAC + " (" + d_currentUS.getMassFractionUnit() + ")";
					case 2: return Intl.intl("Ramp-Up Type");
					case 3: return Intl.intl("Ramp Value");
				}
				return null;
			}
	
			@Override
			public Class getColumnClass(int c) {
				switch (c) {
					case 0: return ExSpec.class;
					case 1: return Double.class;
					case 2: return String.class;
					case 3: return Object.class;
				}
				assert false;
				return null;
			}
	
			@Override
			public int getColumnCount() {
				return 4;
			}
	
			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == 0) return false;
				else if (column == 3) {
					// The ramp value cell is editable only when a ramp-up type other than Default
					// has been chosen.
					String selection = (String)d_table.getValueAt(row, 2);
					if (selection == null || selection.equals(DEFAULT) || selection.equals("")) {
						return false;
					}
				}
			
				return true;
			}

		} //SpecInjTable
	
	//-----------------------------------------------------------------------
	// Class: Cell Editors
	//-----------------------------------------------------------------------

		private String renderUD(JTable table, int row, int col, UnitDouble value, Unit u) {
			// Renders the value in unit u; a null value gives an empty cell.
			if (value != null)
				return "" + value.getValue(u);
			return "";
		}
		
		/**
		 * Returns null on unparsable text instead of throwing, so callers must handle a null
		 * result.
		 */
		private UnitDouble parseUD(String text, Unit u) {
			try {
				double value = Global.parseDouble(text);				
				return new UnitDouble(value, u);
			} catch (ParseException e) {}
			return null;
		}
		
		private class ExSpecRenderer extends DefaultTableCellRenderer {
			static private final long serialVersionUID = -9106653071693324395L;
	
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
	
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	
				setText(((ExSpec)value).getName());
				
				return comp;
			}
		}

	//-----------------------------------------------------------------------
	// Class: Cell Editors
	//-----------------------------------------------------------------------
		
		private UnitDouble getUDVal(TimeFunction value) {
			UnitDouble udVal = null;
			if (value instanceof TimeFunction.TanH) {
				udVal = ((TimeFunction.TanH)value).val;
			} else if (value instanceof TimeFunction.TSquared) {
				udVal = ((TimeFunction.TSquared)value).val;
			}
			return udVal;
		}
		/**
		 * Builds a fresh function of the chosen ramp-up type; a custom type starts with an empty
		 * time-based ramp, and any unknown type falls back to the default.
		 */
		private TimeFunction getDefaultValue(String type) {
			if (type.equals(CUSTOM)) {
				TimeFunction.Custom customVal = (new TimeFunction.Custom(new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28)));
				return customVal;
			} else if (type.equals(TSQUARED)) {
				TimeFunction.TSquared tsqVal = new TimeFunction.TSquared();  
				return tsqVal;
			} else if (type.equals(TANH)) {
				TimeFunction.TanH tanhVal = new TimeFunction.TanH();
				return tanhVal;
			} else {
				return TimeFunction.newDefault();
			}
		}
		/**
		 * Serves as both the editor and the renderer for the ramp column: the cell always shows an
		 * "Edit Values..." button, and a click opens the ramp editor instead of allowing text
		 * entry.
		 */
		private class RampTableCell extends DefaultCellEditor implements TableCellEditor, TableCellRenderer {
	
			static private final long serialVersionUID = -8038458482938900162L;
	
			private final TimeFunctionEditor.RampAction	d_rampAction;
			private final JButton					d_editButton		= new JButton(Intl.intl("Edit Values...")) ;
	
			private final DefaultTableCellRenderer		d_defRend			= new DefaultTableCellRenderer();
			private final JButton					d_renderButton		= new JButton(Intl.intl("Edit Values...")) ;
	
			public RampTableCell(Modifiable parent) {
				super(new JTextField());
	
				d_rampAction = new TimeFunctionEditor.RampAction(parent) {
					@Override
					protected void rampEdited(boolean committed) {
						super.rampEdited(committed);
						if (committed) RampTableCell.this.stopCellEditing();
						else RampTableCell.this.cancelCellEditing();
					}
				};
	
				d_editButton.addActionListener(d_rampAction);
			}
	
			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}
	
			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	
				Component defComp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
	
				Ramp ramp = (Ramp)value;
				//make the editor be the sample ramp provided here
				if (ramp == null) {
					ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
				}
	
				d_rampAction.setRamp(ramp);
				// Copies the default component's background so the button matches the row's
				// selection colouring.
				d_editButton.setBackground(defComp.getBackground());
	
				//use the edit button as the component for editing the table cell
				return d_editButton;
			}
	
			@Override
			public Object getCellEditorValue() {
				return d_rampAction.getRamp();
			}
	
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
	
				Component defComp = d_defRend.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	
				d_renderButton.setBackground(defComp.getBackground());
	
				//use the button as the renderer instead of its default renderer
				return d_renderButton;
			}
		}
	} //SpecInjPanel

//===========================================================================
//	PartInjPanel - widget for particle injection
//===========================================================================

	private class PartInjPanel extends guiPanel {
	
		/**
		 * serial version UID. 
		 */
		private static final long serialVersionUID = 1785549285173004487L;
		
	//-----------------------------------------------------------------------
	//	Fields
	//-----------------------------------------------------------------------
		
		private guiCheckBox						d_emitPartCB;
		private ValueField<Integer>				d_nppc;
		private final ValueField<UnitDouble>	d_dtInsert;
		private final guiLabel					d_massFluxLab;
		private final ValueField<UnitDouble>	d_massFlux;
		private final TimeFunctionEditor		d_mfFuncEditor;

		private final ParticleComboBox			d_particleCombo;
	
	//-----------------------------------------------------------------------
	//	Construction
	//-----------------------------------------------------------------------
	
		public PartInjPanel() {

			setLayout(new GridBagLayout());
			int row = 0;
	
			d_emitPartCB = new guiCheckBox(Intl.intl("Emit Particles"));
	
			guiLabel partTypeLab = new guiLabel(Intl.intl("Particle Type") + ":");

			d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList(), null, null);
				
			JButton editParticles = new JButton(Intl.intl("Edit Particles") + "...");
	
			guiLabel nppcLab = new guiLabel(Intl.intl("Number of Particles Per Cell") + ":");
			d_nppc = ValueFields.intFld(Integer.valueOf(1));
			
			guiLabel dtInsertLab = new guiLabel(Intl.intl("Insertion Interval:"));
			d_dtInsert = ValueFields.udFld(0.01, SI.SECOND, UnitSystem.getSource(2));
			
			d_mfFuncEditor = newTimeFuncEditor();
			d_massFluxLab = new guiLabel(Intl.intl("Mass Flux") + ":");
			d_massFluxLab.setToolTipText("PARTICLE_MASS_FLUX");
			d_massFlux = ValueFields.udFld(UnitSystem.getSource(44));

			d_massFluxLab.setEnabled(false);
			d_massFlux.setEnabled(false);
			
			ActionListener massAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {

					//if the edit button was clicked
					if (arg0.getSource() instanceof JButton) {
						Actions.editParticles((Particle)d_particleCombo.getSelectedItem());

						//set the particle combo to first item possible, if selected item is now NULL
						if (d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount() > 0)
							d_particleCombo.setSelectedIndex(0);
					}

					// Runs last so the enabled state reflects any particle change made above.
					updateMassFluxStatus();
				}
			};

			//gui stuff
			GridBagUtil.add(this, d_emitPartCB, 0, row++, 2, 1, 12, 12, 6, 12,
					0, 0.0, 0.0, 17);
	
			GridBagUtil.add(this, partTypeLab, 0, row, 2, 1, 0, 30, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_particleCombo, 2, row, 1, 1, 0, 0, 6, 12,
					2, 0.0, 0.0, 17);
			GridBagUtil.add(this, editParticles, 3, row++, 1, 1, 0, 0, 6, 12,
					0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, nppcLab, 0, row, 2, 1, 0, 30, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_nppc, 2, row++, 1, 1, 0, 0, 6, 12,
					2, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, dtInsertLab, 0, row, 2, 1, 0, 30, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_dtInsert, 2, row++, 1, 1, 0, 0, 6, 12,
					2, 0.0, 0.0, 17);
	
			GridBagUtil.add(this, d_massFluxLab, 0, row, 2, 1, 0, 30, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_massFlux, 2, row++, 1, 1, 0, 0, 6, 12,
					2, 0.0, 0.0, 17);

			d_mfFuncEditor.addToPanel(this, 0, row++, 0, 48, 6, 12);

			GridBagUtil.addGlue(this);

			LinkStatus.link(d_emitPartCB, new Component[] { partTypeLab,
					d_particleCombo, editParticles, nppcLab, d_nppc, dtInsertLab, d_dtInsert, d_massFluxLab, d_massFlux });
			LinkStatus.link(d_emitPartCB, d_mfFuncEditor.getComponents());

			d_emitPartCB.addActionListener(massAction);
			d_particleCombo.addActionListener(massAction);
			editParticles.addActionListener(massAction);
		}

		private void updateMassFluxStatus() {
			Particle part = (Particle)d_particleCombo.getSelectedItem();
			// Mass flux applies only when emission is on and a non-tracer particle is selected.
			boolean enabled = d_emitPartCB.isSelected() && (part != null) && ! part.isType(Particle.Type.TRACER);

			d_massFluxLab.setEnabled(enabled);
			d_massFlux.setEnabled(enabled);

			for (Component c: d_mfFuncEditor.getComponents()) {
				c.setEnabled(enabled);
			}
		}
		
		public void loadData(ParticleInjection pInj) {
			
			// Fields are reset to a new ParticleInjection's defaults first, so values from a
			// previously loaded surface do not carry over.
			d_nppc.setValue((new ParticleInjection()).d_numPartsPerCell);

			TimeBasedValue<UnitDouble> defMF = (new ParticleInjection()).getMassFlux();
			d_massFlux.setValue(defMF != null ? defMF.val : null);
			d_mfFuncEditor.loadFunction(defMF != null ? defMF.func : TimeFunction.newDefault());
				
			// With no injection, emission is switched off and the combo preselects the first
			// tracer particle, if there is one.
			if (pInj == null || pInj.getParticle() == null) {
				d_emitPartCB.setSelected(false);
				for (int m = 0; m < d_particleCombo.getItemCount(); m++) {
					Particle p = d_particleCombo.getItemAt(m);
					if (p.isType(Particle.Type.TRACER)) {
						d_particleCombo.setSelectedIndex(m);
						break;
					}
				}
				// This early return skips updateMassFluxStatus, so the enabled state comes from
				// the unchecked box and the links to it.
				return;
			}
			
			d_emitPartCB.setSelected(true);

			d_particleCombo.setSelectedItem(pInj.getParticle());
			d_nppc.setValue(pInj.d_numPartsPerCell);
			d_dtInsert.setValue(pInj.d_dtInsert);		
			TimeBasedValue<UnitDouble> mf = pInj.getMassFlux();
			// With no stored mass flux, the defaults loaded above stay in place.
			if (mf != null) {
				d_massFlux.setValue(mf.val);
				d_mfFuncEditor.loadFunction(mf.func);
			}
			
			updateMassFluxStatus();
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// The time function editor is validated as well as the panel's own fields.
			return super.validateData(showWarn, allowModify) && d_mfFuncEditor.validateData(showWarn, allowModify);
		}

		public ParticleInjection saveData() {
			if (d_emitPartCB.isSelected()) {
				TimeBasedValue<UnitDouble> massFlux = null;
				// Mass flux is saved only while its field is enabled, so tracer particles save a
				// null mass flux.
				if (d_massFlux.isEnabled()) {
					UnitDouble mf = d_massFlux.getValue();
					massFlux = new TimeBasedValue<UnitDouble>(mf, d_mfFuncEditor.saveFunction());
				}					
				
				return new ParticleInjection(d_particleCombo.getSelectedItem(), d_nppc.getValue().intValue(), 
							massFlux, d_dtInsert.getValue());
			}
			// Returns null when emission is off, meaning the surface has no particle injection.
			return null;
		}
	} //PartInjPanel
	
}
