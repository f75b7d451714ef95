package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

/** Creates dialog to configure a 2-column table:
 *   column 0 - independent variable
 *   column 1 - dependent variable 
 *  where, these 2 quantities are related together by a "ramp" function, ramp.
 *  <p>
 *  The ramping function is defined by table of input and output pairs.
 *  
 *  The editor also includes a selection from a variety of input variable options.  These
 *  inputs include the numeric device outputs as well as time.  The table values are
 *  shown and read in the units of the selected input and of the dependent value.
 *  An optional field for a constant value can be shown above the table.
 */
public class RampFuncDlg extends guiDialog {
	
	private static final long serialVersionUID = 8555427952325986796L;
	private guiTableEditor d_editor;
	private final guiComboBox<IRampInput> d_rampInputs;
	private final int d_fUnitType;
	/** default ramp input type. */
	private final IRampInput d_defRampInput;
	/** optional editor for a constant value; null if none is shown. */
	private ValueField<UnitDouble> d_constEditor;
	
	/**
	 * Construct an interpolation function 
	 * @param defRampInput default input variable
	 * @param valUnit  unit type
	 * @param valDesc description for the dependent Y value
	 * @param rampInputs list of possible input variables to select from
	 */
	public RampFuncDlg(IRampInput defRampInput, int valUnit, String valDesc, Collection<IRampInput> rampInputs) {
		// Passing the undefined unit as the constant's unit type makes the second constructor skip
		// the constant field, so this dialog shows only the input selector and the table.
		this(defRampInput, valUnit, valDesc, rampInputs, UnitSystem.getUndefinedUnit(), "");
	}
	/**
	 * Construct an interpolation function 
	 * @param defRampInput default input variable
	 * @param valUnit  unit type
	 * @param valDesc description for the dependent Y value
	 * @param rampInputs list of possible input variables to select from
	 * @param constUnitType unit type for an optional constant field
	 * @param constDesc label for the optional constant field
	 */
	public RampFuncDlg(IRampInput defRampInput, int valUnit, String valDesc, Collection<IRampInput> rampInputs, int constUnitType, String constDesc) {
		// The dialog is owned by the active frame; the button flag is passed through unchanged and
		// matches the one ReplaceDlg uses by default.
		super(Application.getApp().getActiveFrame(), Intl.intl("Ramping Function Values"), 9);
		
		d_defRampInput = defRampInput;
		// With no caller-supplied list, the choices are built from the current model's devices,
		// with the default input always first.
		if (rampInputs == null) rampInputs = getRampInputs(d_defRampInput);
		
		d_rampInputs = createInputCombo(rampInputs);
		d_fUnitType = valUnit;
		// The first header is left blank here and filled in by updateInputHeader once an input is
		// selected, because it depends on the selected input's name and units.
		String[] headers = new String[] {"", formatColHeader(valDesc,valUnit)};

		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(
				headers,new Class[] { Double.class,Double.class}), 30);
		// Both columns are typed Double and nulls are rejected, so getRamp can cast cells to
		// Double without a null check.
		d_editor.getTable().setNullValuesAllowed(false);
		d_editor.setPreferredSize(new Dimension(410, 250));
		GridBagHelper gb = new GridBagHelper(dlgPanel);
		// The constant row and its separator are added only for a valid unit type; otherwise
		// d_constEditor stays null and the constant accessors assert.
		if (UnitSystem.isValidUnit(constUnitType)) {
			guiLabel constLbl = new guiLabel(constDesc);
			d_constEditor = ValueFields.udFld(UnitSystem.getSource(constUnitType));
			gb.addRow(constLbl, d_constEditor);
			gb.addFilledRow(new JSeparator());
		} else {
			d_constEditor = null;
		}
		gb.addRow(Intl.intl("Function Input:"), d_rampInputs);
		gb.addRow(d_editor, new double[] {1.0,1.0}, GridBagHelper.REMAINING);

		d_editor.getTable().autoSizeColumns(200);
		// Selecting the default fires the combo's item listener, and the explicit header update
		// that follows covers the case where the item was already selected and no event fired.
		d_rampInputs.setSelectedItem(d_defRampInput);
		updateInputHeader();

		setResizable(true);
		
		setMinimumSizeEnabled(true);
	}
	
	/**
	 * Builds a dialog whose dependent column uses unit type 28 and no constant field, then fills
	 * it with the ramp's input and entries.
	 */
	public static RampFuncDlg newTimeFracDlg(Ramp r) {
		RampFuncDlg dlg = new RampFuncDlg(r.getDefaultInput(),
				28, Intl.intl("Fraction"), null);
		dlg.loadData(r);
		return dlg;
	}
	
	private guiComboBox<IRampInput> createInputCombo(Collection<IRampInput> inputs) {
		// for the combo box to edit the different ramp inputs
		guiComboBox<IRampInput> combo = new guiComboBox<IRampInput>(inputs);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -2828821800298865042L;
	        public Component getListCellRendererComponent(
	            JList list, Object value, int index, boolean isSelected,
	            boolean cellHasFocus)
	        {
	            Component c = super.getListCellRendererComponent(list,
	                value, index, isSelected, cellHasFocus);
	            // Every combo item is an IRampInput, so this cast holds; a null value would fail
	            // at getName.
	            IRampInput input = (IRampInput)value;
	            String text = input.getName();
	            if (input instanceof SignalInput) {
	            	SignalInput si = (SignalInput) input;
	            	// A signal of unit type 2 that comes from the time input or the clock is shown
	            	// under the shared time name, so time-based choices read alike; other signals
	            	// are labelled as devices.
	            	if (si.getUnitType() == 2 && 
	            			(si.input.getAttachedSource() instanceof RampInputs.TimeInput
	            					|| si.input.getAttachedSource() instanceof Clock)) {
	            		text = RampInputs.TIME.getName();
	            	} else {
	            		text = String.format(Intl.intl("Device: %s"),input.getName());
	            	}
	            }
	            setText(text);
	            return c;
	        }
	    });
		/* We listen to this combo box so that the header of the first column
		 * shows the name and units of the newly selected input.
		 */
	    combo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					updateInputHeader();
				}
			}
		});
		return combo;
	}
	
	/**
	 * Hack to return a list of all available ramp inputs.
	 * Currently, this list contains all the numeric outputs of all the devices.
	 * TODO Better - the list should be obtained from an interface
	 * 
	 * @param defaultInput the default input to make sure is always on the list
	 * @return the list
	 */
	private Collection<IRampInput> getRampInputs(IRampInput defaultInput) {
		List<IRampInput> extraInputs = new ArrayList<IRampInput>();
        PyroMod domain = EltaBex.getApp().getMediator();
        // Only numeric output pins of signal-source devices can drive a ramp, so other devices and
        // non-double pins are skipped.
        for (IDevice devc : domain.getDevices().flatten()) {
        	if (devc instanceof ISignalSource) {
        		ISignalSource cpos = (ISignalSource)devc;
        		for (IOutPin pin : cpos.getOutputPins()) {
        			if (pin instanceof IDoubleOutPin) {
        				SignalInput input = new SignalInput((IDoubleOutPin)pin);
        				extraInputs.add(input);
        			}
        		}
        	}
        }
        IRampInput[] inputsArr = extraInputs.toArray(new IRampInput[extraInputs.size()]);
        // Device inputs are sorted by name, ignoring case, so the list order does not depend on
        // device order in the model.
        Arrays.sort(inputsArr, new Comparator<IRampInput>() {
			public int compare(IRampInput o1, IRampInput o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
        });
        
        Collection<IRampInput> inputs = new ArrayList<IRampInput>();
        /** always ensure an instance of the default is in the list */
        inputs.add(defaultInput);
        /** always return a clock function in addition to the time if the default is not time.
         *  hacky.
         *  TODO better
         */
        if (defaultInput.getUnitType() != 2) {
            IDoubleOutPin clock = (IDoubleOutPin) Clock.INSTANCE.getOutputPins().get(0);
        	inputs.add(new SignalInput(clock));
        }
        for (IRampInput input : inputsArr) inputs.add(input);
        return inputs;
	}

	/** Update the header of the first column */
	private void updateInputHeader() {
		IRampInput input = d_rampInputs.getSelectedItem();
		// Builds the header as "name (unit)", for example "Time (s)"; when the unit's text is
		// empty, only the name is used.
		String desc = formatColHeader(input.getName(), input.getUnitType());
		d_editor.getTable().getColumnModel().getColumn(0).setHeaderValue(desc);
		repaint();
	}
	private String formatColHeader(String header, int unitType) {
		Unit unit = getUnit(unitType);
		String unitStr = unit.toString();
		// A unit with an empty string would otherwise give a header ending in "()".
		return unitStr.isEmpty() ? header : String.format("%s (%s)",header, unitStr);
	}
	
	private Unit getTUnit() {
		IRampInput input = d_rampInputs.getSelectedItem();
		return getUnit(input.getUnitType());
	}
	private Unit getFUnit() {
		return getUnit(d_fUnitType);
	}
	private Unit getUnit(int type) {
		return EltaBex.getApp().getUnitSystem().getUnit(type);
	}

	/* override, to add a preference to remember the dialog size */
	public int doModal() {
		// The size is saved after the dialog closes, whatever the result, so the next dialog
		// reopens at the last size the user left.
		int result = super.doModal();
		savePreferredSize(PyroPrefs.LastRampDlgSizeX.key.toString(),
				PyroPrefs.LastRampDlgSizeY.key.toString());
		return result;
	}

	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify))
			return false;

		TableModel model = d_editor.getTable().getModel();

		// An empty table is rejected here, although getRamp returns null for zero rows when called
		// without validation.
		if (model.getRowCount() == 0) {
			String msg = Intl.intl("Error: At least one point must be entered for the function.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		if (!noDuplicates(model)) {
			String msg = Intl.intl("Error: Duplicate function time points are not permitted.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		return true;
	}

	/** entries can't be duplicated as this makes the ramp invalid. */
	private boolean noDuplicates(TableModel model) {
		int numLines = model.getRowCount();
		for (int i = 0; i < numLines; i++) {
			for (int j = 0; j < i; j++) {
				if (guiTableUtil.getDouble(model, i, 0) == guiTableUtil.getDouble(model, j,
						0)
						&& guiTableUtil.getDouble(model, i, 1) == guiTableUtil.getDouble(model,
								j, 1))
					return false;
			}
		}
		return true;
	}

	public void loadData(Ramp ramp) {
		guiDefaultTableModel model = (guiDefaultTableModel)d_editor.getTable().getModel();
		if (ramp != null) {
			// The ramp's input is selected before the units are read, because getTUnit converts
			// stored values into the units of the selected input.
			d_rampInputs.setSelectedItem(ramp.getInput());
			Unit tUnit = getTUnit();
			Unit fUnit = getFUnit();
			int numRecsAdded = 0;
			Collection<Ramp.Entry> entries = ramp.getRecords();
			for (Ramp.Entry rampRec : entries) {
				UnitDouble t = rampRec.t;
				UnitDouble f = rampRec.f;
				// Rows are written at consecutive indices from zero. This relies on the model
				// growing on setValueAt, and any rows already in the table are overwritten rather
				// than cleared.
				model.setValueAt(t.getValue(tUnit),numRecsAdded, 0);
				model.setValueAt(f.getValue(fUnit),numRecsAdded, 1);
				numRecsAdded++;
			}
		}
		updateInputHeader();
	}

	public Ramp getRamp() {
		TableModel model = d_editor.getTable().getModel();
		int numRows = model.getRowCount();
		if (numRows <= 0) return null;
		Vector<Ramp.Entry> recs = new Vector<Ramp.Entry>(numRows);
		IRampInput input = d_rampInputs.getSelectedItem();
		Unit tUnit = getTUnit();
		Unit fUnit = getFUnit();
		for (int i=0;i < numRows;i++) {
			// Table values are read in the units that are selected now, so changing the input
			// after loading reinterprets the same numbers in the new input's units.
			UnitDouble t = new UnitDouble((Double)model.getValueAt(i, 0), tUnit);
			UnitDouble f = new UnitDouble((Double)model.getValueAt(i, 1), fUnit);
			Ramp.Entry rampRec = new Ramp.Entry(t,f);
			recs.add(rampRec);
		}
		// The ramp keeps both the dialog's default input and the input the user selected.
		Ramp r = new Ramp(recs, d_defRampInput, input, d_fUnitType);
		return r;
	}
	
	public void loadData(UnitDouble constVal) {
		if (d_constEditor == null) {
			// Calling this without a constant editor is a programming error; with assertions off
			// the call does nothing.
			assert false: "No editor specified for constant fields.";
			return;
		}
		d_constEditor.setValue(constVal);
	}
	
	public UnitDouble getConstVal() {
		if (d_constEditor == null) {
			assert false: "No editor specified for constant fields.";
			return null;
		}
		return d_constEditor.getValue();
	}
}
