/*
 * Edits an aspirator device: a data panel holds the bypass flow rate, and a table lists every
 * sampler device in the model, sorted by name, each with an enabled flag, transfer delay and
 * flowrate. load copies the aspirator's flow rate and sampler lines into the panels, and save
 * reads them back, rebuilding the aspirator's sampler line list from the enabled rows. The table
 * model keeps parallel arrays indexed by each sampler's position in the sorted cache, so row
 * order, array slots and cache order must stay aligned. Table values are plain doubles in the
 * current unit system's units and become UnitDouble values again only on save.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NamedSorter;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.util.SortCache;

/**
 * DevcEditor for Aspirator objects
 */
public class AspiratorEditor extends ADevcEditor<Aspirator> {
	private final AspiratorDataPanel d_dataPanel;
	/**
	 * Built once per editor, so the sampler rows come from the model's devices at the time this
	 * editor is constructed.
	 */
	private final SamplerPanel d_samplerPanel;
	
	public AspiratorEditor(PyroMod pyMod) {
		d_dataPanel = new AspiratorDataPanel();
		d_samplerPanel = new SamplerPanel(pyMod);
	}
	
	@Override
	public String getDesc() {
		return Intl.intl("Aspirator");
	}

	@Override
	public String getDefName() {
		return Intl.intl("ASP");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	/**
	 * A new wrapper panel is made on each call, but the same data and sampler panel instances are
	 * added to it; since a Swing component has one parent, a later call moves them into the newer
	 * wrapper.
	 */
	@Override
	public guiPanel getDataPanel() {
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		
		gb.addFilledRow(d_dataPanel);
		gb.addFilledRow(new TitleSeparator(Intl.intl("Input Samplers")));
		gb.addFilledRow(d_samplerPanel);
		gb.finalizeRows();
		
		return pnl;
	}

	@Override
	public boolean validateData(Component parent, Aspirator loadedObj,
			boolean showWarn, boolean allowModify) {
		// No checks are made here; the flow rate field and the table cells are the only places
		// values are limited.
		return true;
	}
	
	@Override
	public void load(Aspirator asp) {
		d_dataPanel.setFlowRate(asp.getBypassFlowrate());
        
		d_samplerPanel.load(asp);
	}
	
	@Override
	public Aspirator create() {
		// Only the flow rate is taken from the panels; sampler lines are written to an aspirator
		// only by save.
		return new Aspirator("", d_dataPanel.getFlowRate(), new FreePointLoc());
	}
	
	@Override 
	public void save(Aspirator asp) {
		asp.setBypassFlowrate(d_dataPanel.getFlowRate());
				
		d_samplerPanel.save(asp);
	}
	
	/** Panel for displaying Aspirator-specific data */
    public static class AspiratorDataPanel extends guiPanel {
        private static final long serialVersionUID = -1724769536556729000L;

        private final ValueField<UnitDouble> d_flowRate;

        public AspiratorDataPanel() {
            setLayout(new GridBagLayout());

            // The field starts at the bypass flow rate of a freshly built Aspirator, so the
            // initial value follows the domain default.
            d_flowRate = ValueFields.udFld(new Aspirator("", null).getBypassFlowrate(), UnitSystem.getSource(38));
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Bypass Flow Rate:"), d_flowRate);
            gb.finalizeRows();
        }

        public UnitDouble getFlowRate() {
            return d_flowRate.getValue();
        }

        public void setFlowRate(UnitDouble flowRate) {
            d_flowRate.setValue(flowRate);
        }
    }
	
	/**
	 * Panel for editing list of samplers
	 */
	private class SamplerPanel extends guiPanel {
		private static final long serialVersionUID = 5423362506775964122L;
		
		private final SamplerTableModel d_tableModel;
		private guiTable d_table;
		
		public SamplerPanel(PyroMod model) {
			super(new BorderLayout());
			
			d_tableModel = new SamplerTableModel(model);
			
			// The table is built only when the model has samplers; otherwise a label is shown and
			// d_table stays null, while the table model still exists and load and save still reach
			// it.
			if (d_tableModel.getRowCount() > 0) {
				// We have samplers, so create a table
				d_table = new guiTable(d_tableModel, 0);
				guiTableEditor editor = new guiTableEditor(d_table, 0);
				// autoSizeColumns returns the total column width, which sets the editor's
				// preferred width; the height is fixed at 100.
				int width = d_table.autoSizeColumns(true, 100);
				editor.setPreferredSize(new Dimension(width, 100));
				add(editor, BorderLayout.CENTER);
			} else {
				add(new guiLabel(Intl.intl("There are currently no samplers in the model.")), BorderLayout.CENTER);
			}
		}
		
		public void load(Aspirator asp) {
			d_tableModel.load(asp);
		}
		
		public void save(Aspirator asp) {
			d_tableModel.save(asp);
		}
		
		private class SamplerTableModel extends AbstractTableModel {
			private static final long serialVersionUID = -1056606631145984560L;
			
			private final Unit d_frUnit; 
			private final Unit d_delayUnit;
			private final boolean[] d_enabled;
			private final Double[] d_delays;
			private final Double[] d_flowrates; 
			private final SortCache<AspiratorSampler> d_samplers;
					
			public SamplerTableModel(PyroMod model) {
				// Every AspiratorSampler in the model's device tree is collected and ordered by
				// NamedSorter; that order fixes which array slot belongs to which sampler.
				d_samplers = new SortCache<AspiratorSampler>(
						model.getDevices().flatten(AspiratorSampler.class), new NamedSorter());
						d_enabled = new boolean[d_samplers.size()];
						UnitSystem us = EltaBex.getApp().getUnitSystem();
						d_frUnit = us.getUnit(38);
						d_delayUnit= us.getUnit(2);
						// Default line supplies the initial delay and flowrate for every sampler
						Aspirator.SamplerLine defSampLine = new Aspirator.SamplerLine(null); 

						// Every row starts disabled, with the default line's delay and flowrate
						// converted into the current display units.
						Arrays.fill(d_enabled,false);
					
						d_delays = new Double[d_samplers.size()];
						Arrays.fill(d_delays, defSampLine.d_delay.getValue(d_delayUnit));
						d_flowrates = new Double[d_samplers.size()];
						Arrays.fill(d_flowrates, defSampLine.d_flowrate.getValue(d_frUnit));
			}
			
			public void save(Aspirator aspirator) {
				List<Aspirator.SamplerLine> lines = new ArrayList<Aspirator.SamplerLine>();
				for (int i = 0; i < d_enabled.length; i++) {
					// A row counts only if it is enabled and both numbers are present; for
					// example, with three rows enabled but row 1's delay cleared to null, only
					// rows 0 and 2 become sampler lines.
					if (d_enabled[i] && (d_flowrates[i] != null) && (d_delays[i] != null)) {
						UnitDouble flowrate = new UnitDouble(d_flowrates[i], d_frUnit);
						UnitDouble delay = new UnitDouble(d_delays[i], d_delayUnit);
						lines.add(new Aspirator.SamplerLine(d_samplers.get(i), flowrate, delay));
					}
				}
				aspirator.setSamplerLines(lines);
			}
			
			public void load(Aspirator aspirator) {
				for (Aspirator.SamplerLine line : aspirator.getSamplerLines()) {
					// The sampler's position in the sorted cache gives its row; rows for samplers
					// missing from the aspirator's lines keep their current values, because
					// nothing is reset first.
					int index = d_samplers.indexOf(line.d_sampler);
					d_enabled[index] = true;
					d_delays[index] = line.d_delay.getValue(d_delayUnit);
					d_flowrates[index] = line.d_flowrate.getValue(d_frUnit);
				}
			}
			
			@Override
			public int getRowCount() {
				return d_samplers.size();
			}

			@Override
			public int getColumnCount() {
				return 4;
			}
			
			@Override
			public String getColumnName(int column) {
				switch(column) {
				case 0: return Intl.intl("Enabled");
				case 1: return Intl.intl("Sampler");
				// The header shows the unit the cell values are in, because the cells hold bare
				// doubles.
				case 2: return String.format(Intl.intl("Transfer Delay (%s)"), d_delayUnit.toString());
				case 3: return String.format(Intl.intl("Flowrate (%s)"), d_frUnit.toString());
				default: return null;
				}
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				switch(columnIndex) {
				case 0: return Boolean.class;
				case 1: return String.class;
				case 2: return Double.class;
				case 3: return Double.class;
				default: return null;
				}
			}
			
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// The sampler name column is read-only; only the flag, delay and flowrate can be
				// edited.
				return (columnIndex == 0)
						|| (columnIndex == 2)
						|| (columnIndex == 3);
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				switch(columnIndex) {
				case 0: return d_enabled[rowIndex];
				case 1: return d_samplers.get(rowIndex).getName();
				case 2: return d_delays[rowIndex];
				case 3: return d_flowrates[rowIndex];
				default: return null;
				}
			}
			
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				switch(columnIndex) {
				// A null enabled value is ignored, but a null delay or flowrate is stored, and
				// save then skips that row.
				case 0: if (aValue != null) d_enabled[rowIndex] = (Boolean)aValue; break;
				case 2: d_delays[rowIndex] = (Double)aValue; break;
				case 3: d_flowrates[rowIndex] = (Double)aValue; break;
				}
				// Signals that the row has changed so the table repaints it.
				fireTableChanged(new TableModelEvent(this, rowIndex));
			}
		}
		
	}
}
