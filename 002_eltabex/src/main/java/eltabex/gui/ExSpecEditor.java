/*
 * Provides a Swing editor for one ExSpec species. The top holds fixed ID, description and initial
 * mass fraction fields, and below them is a tab pane whose tabs depend on the species' type code.
 * init loads a species, resets every sub-panel and adds only the tabs that type uses. save writes
 * the header fields and the primitive panel, then each property panel that reports itself modified
 * into the species' primitive parameters, then the lumped and advanced panels. preview saves into
 * a scratch object after silent validation, while commit runs save inside a one-time task sent to
 * the application's task manager; each private inner panel pairs an init that fills widgets and
 * clears its modified flag with a saveData that copies widgets back.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.DoubleVR;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Implements IEditor for ExSpec, so the host dialog drives it through init, validateData, preview
 * and commit, and getEditorPanel returns the editor itself.
 */
public class ExSpecEditor extends guiPanel implements IEditor<ExSpec>
{
	private static final long serialVersionUID = -412288340484103187L;

	/**
	 * Species list taken from the application mediator at construction; it is handed to
	 * LumpedPanel, which offers its entries as candidate components.
	 */
	private ExSpecList d_exSpecList;
	private guiDialog d_parent;
	private guiTextField d_ID;
	private guiTextField d_FYI;
	private ValueField<Double> d_massFrac;
	private PrimitivePanel d_primitivePanel;
	private LumpedPanel d_lumpedPanel;
	private CustomFDSPanel d_advancedPanel;
	private VisDifPanel d_visDifPanel;
	private RadiationPanel d_radiationPanel;
	private DepositionPanel d_depositionPanel;
	private LiquidPanel d_liquidPanel;
	private GasPanel d_gasPanel;
	/**
	 * Its tabs are rebuilt on every non-null init according to the species type; until then it
	 * holds one empty Properties tab.
	 */
	private JTabbedPane d_tabs;

    private static String CONST     = Intl.intl("Constant");
    private static String RAMP        = Intl.intl("Custom");

	public ExSpecEditor(guiDialog parent)
	{
		// The species list comes from the application singleton's mediator, so the editor must be
		// built after the application and its mediator exist.
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		d_exSpecList = pyMod.getExSpecList();
		d_parent = parent;

		setLayout(new GridBagLayout());

		d_primitivePanel = new PrimitivePanel();
		d_lumpedPanel = new 	LumpedPanel(d_exSpecList);
		d_advancedPanel = new CustomFDSPanel(7/*params to edit*/);
		d_visDifPanel = new VisDifPanel();
		d_radiationPanel = new RadiationPanel();
		d_depositionPanel = new DepositionPanel();
		d_liquidPanel = new LiquidPanel();
		d_gasPanel = new GasPanel();

		guiLabel labID = new HTMLLabel(Intl.intl("Species ID")+":");
		labID.setToolTipText("ID");
		d_ID = new guiTextField();
		// The ID is display-only; init disables it again after rebuilding the tabs.
		d_ID.setEnabled(false);
		guiLabel labFYI = new HTMLLabel(Intl.intl("Description")+":");
		labFYI.setToolTipText("FYI");
		d_FYI = new guiTextField();
		guiLabel labMassFrac = new HTMLLabel(Intl.intl("Initial Mass Fraction")+":");
		labMassFrac.setToolTipText("MASS_FRACTION_O");
		// Mass fraction is validated against a range from 0.0 to 1.0.
		d_massFrac = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, true, true));

		d_tabs = new JTabbedPane();
		// Placeholder tab shown before any species is loaded; the first non-null init removes it.
		d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
		// The preferred size is computed once from all eight sub-panels, so the tab area is sized
		// for any tab set init may later install.
		d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(
			d_primitivePanel, d_lumpedPanel, d_advancedPanel, d_visDifPanel,
			d_radiationPanel, d_depositionPanel, d_liquidPanel, d_gasPanel));

		// r counts grid rows: each label shares its field's row and the post-increment on the
		// field moves on. ID, description and mass fraction take rows 0 to 2, so the tab pane
		// lands on row 3.
		int r = 0;
		GridBagUtil.add(this, labID,      0, r,  1, 1, 0, 0, 6, 12, 0,  0.0,0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_ID,       1, r++, 3, 1, 0, 0, 6,  1, 2,  1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, labFYI,     0, r,  1, 1, 0, 0, 6, 12, 0,  0.0,0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_FYI,      1, r++, 3, 1, 0, 0, 6,  1, 2,  1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, labMassFrac,0, r,  1, 1, 0, 0, 6, 12, 0,  0.0,0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_massFrac, 1, r++, 3, 1, 0, 0, 6,  1, 2,  1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_tabs,     0, r, 100, 1,     0, 0,     0,  0, 1, 1.0, 1.0);

		// Starts disabled and unmodified; init enables it only when given a non-null species.
		setEnabled(false);
		setModified(false);
	}



	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// Base validation runs first; if it fails, the AIR check below is never reached.
		if (!super.validateData(showWarn, allowModify)) return false;

		//Air should typically be set to 0, so that it will automatically
		//account for any remaining components of the air. So, warn the user
        //if they changed AIR.

		if (showWarn &&
			theUtil.equal(ExSpecList.Predefined.AIR.getName(), d_ID.getValue()) &&
			d_massFrac.getValue() != 0.0)
		{
			// The warning appears only when showWarn is true, the ID equals the predefined AIR
			// name and the fraction is non-zero. For example, AIR with 0.21 triggers it, but AIR
			// with 0.0 or any other species with 0.21 does not.
			guiLabel bgMsg = new guiLabel(
				PyroGuiUtil.encodeToHtmlLabel(Intl.intl(
"AIR is usually the background species and should be set to 0. It will\n" +
"automatically account for any unspecified mass fraction. If you have\n" +
"defined a custom background species other than AIR, click OK to ignore\n" +
"this warning."
				)));
			// Cancel and closing the dialog both return something other than OK_OPTION, so
			// validation fails; only OK lets the non-zero AIR fraction through.
			int option = JOptionPane.showConfirmDialog(ExSpecEditor.this, bgMsg,
				Intl.intl("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

			if (option != JOptionPane.OK_OPTION)
			{
				return false;
			}
		}

		return true;
	}


	@Override
	public ExSpec preview(ExSpec previewObj)
	{
		// Validation runs with warnings off, so preview never shows the AIR dialog; on failure the
		// caller gets null and the preview object is not written.
		if (!validateData(false, false)) return null;

		save(previewObj);

		return previewObj;
	}

	@Override
	public ExSpec commit(final ExSpec dataObj)
	{
		// The caller must pass a target and commit only after an edit; these checks only act when
		// assertions are enabled.
		assert dataObj != null;
		assert isModified();

		// The write happens inside a one-time task executed by the mediator's task manager under
		// the label Edit Species, and not directly on the caller's object.
		Task t = new AOneTimeTask() {
			@Override
			public void run()
			{
				ExSpecEditor.this.save(dataObj);
			}};
		EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Species"));

		// The modified flag is cleared after exec returns, and the same object is handed back to
		// the caller.
		setModified(false);

		return dataObj;
	}

	/**
	 * Description, mass fraction, the primitive panel and the advanced panel are written on every
	 * call. The five property panels and the lumped panel are written only when flagged modified,
	 * so a tab the user never touched leaves the species' stored values unchanged.
	 */
	protected void save(ExSpec dataObj)
	{
		dataObj.setFYI(d_FYI.getText());
		dataObj.setMassFrac0(d_massFrac.getValue());
		
		d_primitivePanel.saveData(dataObj);
		
		if (d_visDifPanel.isModified())
		{
			// The property panels write into the species' PrimitiveParams object, not the species
			// itself.
			d_visDifPanel.saveData(dataObj.getPrimParams());
		}
		if (d_radiationPanel.isModified())
		{
			d_radiationPanel.saveData(dataObj.getPrimParams());
		}
		if (d_depositionPanel.isModified())
		{
			d_depositionPanel.saveData(dataObj.getPrimParams());
		}
		if (d_gasPanel.isModified())
		{
			d_gasPanel.saveData(dataObj.getPrimParams());
		}
		if (d_liquidPanel.isModified())
		{
			d_liquidPanel.saveData(dataObj.getPrimParams());
		}
		if (d_lumpedPanel.isModified())
		{
			d_lumpedPanel.saveData(dataObj);
		}
		
		// The advanced panel receives a one-element set, matching the single-element set init
		// loads it with.
		d_advancedPanel.save(Collections.singleton(dataObj));
	}



	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}



	/**
	 * Returns a new empty panel on each call; it serves as the placeholder tab.
	 */
	public guiPanel getEmptyPanel()
	{
		return new guiPanel();
	}

	/**
	 * These accessors expose three of the sub-panels typed as plain guiPanel.
	 */
	public guiPanel getPrimitivePanel()
	{
		return d_primitivePanel;
	}

	public guiPanel getLumpedPanel()
	{
		return d_lumpedPanel;
	}

	public guiPanel getAdvancedPanel()
	{
		return d_advancedPanel;
	}

    //--------------------------------------------------------------------------
	private static void setEnabled(boolean state, JComponent... cs)
	{
		// The varargs signature makes this a separate overload from Component.setEnabled(boolean).
		// Inner panels must call it as ExSpecEditor.setEnabled, because their own inherited
		// setEnabled hides it.
		for (JComponent c : cs) {
			c.setEnabled(state);
		}
	}

	private void setEditable(boolean state, JTextField... fields)
	{
		// Changes editability, not enablement, of each given field; an empty argument list does
		// nothing.
		for (JTextField fld : fields) {
			fld.setEditable(state);
		}
	}

	@Override
	public void init(ExSpec exSpec)
	{
		// Enablement and the modified flag are reset first. A null species therefore leaves a
		// disabled, unmodified editor whose fields keep their old text.
		setEnabled(exSpec != null);
		setModified(false);

		if (exSpec == null) {
			return;
		}

		//Common stuff.
		d_ID.setValue(exSpec.getName());
		d_FYI.setValue(exSpec.getFYI());
		d_FYI.setEnabled(true);
		d_massFrac.setValue(exSpec.getMassFrac0());
		d_massFrac.setEnabled(true);

		// All tabs are removed and every panel reset before the type-specific tabs go in, so no
		// tab from the previous species survives.
		d_tabs.removeAll();

		clearPanels();

		d_ID.setEnabled(false);

		// The type code picks the tabs. Type 1 gets the primitive tab plus five property tabs, 0
		// only the primitive tab, 2 and 3 the lumped tab, and 4 an empty tab with locked header
		// fields; any other code gets only the Advanced tab added below.
		if (exSpec.getType() == 1)
		{
			//Primitive type
			d_tabs.addTab(Intl.intl("Primitive"), d_primitivePanel);
			// Each panel is initialised right after its tab is added. Its init clears that panel's
			// modified flag, so save skips it until the user edits it.
			d_primitivePanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Vis/Dif"), d_visDifPanel);
			d_visDifPanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Radiation"), d_radiationPanel);
			d_radiationPanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Soot"), d_depositionPanel);
			d_depositionPanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Liquid"), d_liquidPanel);
			d_liquidPanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Gas"), d_gasPanel);
			d_gasPanel.init(exSpec);
		}
		else if (exSpec.getType() == 0)
		{
			//Hard-code
			d_tabs.addTab(Intl.intl("Primitive"), d_primitivePanel);
			d_primitivePanel.init(exSpec);
		}
		else if (exSpec.getType() == 2 || exSpec.getType() == 3)
		{
			//Lumped (mass/vol)
			d_tabs.addTab(Intl.intl("Lumped"), d_lumpedPanel);
			d_lumpedPanel.init(exSpec);
		}
		else if (exSpec.getType() == 4)
		{
			//Reaction fuel
			d_tabs.addTab(Intl.intl("Reaction Fuel"), new guiPanel());
			// For this type the description and mass fraction fields are disabled; the Advanced
			// tab is also withheld below.
			d_FYI.setEnabled(false);
			d_massFrac.setEnabled(false);
		}

		if (exSpec.getType() != 4)
		{
			// The advanced panel is loaded with the species as a single-element set and a wrapper
			// built from its force-write flag and the value 1.
			d_advancedPanel.load(Collections.singleton(exSpec), 
					new CustomFDSPanel.AdvPropWrapper(Boolean.valueOf(exSpec.isForceWrite()),1));
			d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
		}
	}

public void clearPanels()
{
	// Resets each sub-panel with a null species. LumpedPanel empties its table and clears
	// modified, while the other six panels return at once on null and keep their prior widget
	// values; the advanced panel has its own clear.
	d_primitivePanel.init(null);
	d_lumpedPanel.init(null);
	d_visDifPanel.init(null);
	d_radiationPanel.init(null);
	d_depositionPanel.init(null);
	d_liquidPanel.init(null);
	d_gasPanel.init(null);
	d_advancedPanel.clear();
}

//==============================================================================
//Label whose text color follows its enabled state
private static class HTMLLabel extends guiLabel
{
	private static final long serialVersionUID = 2811808823405044338L;

	public HTMLLabel() {this("");}
	/**
	 * Both constructors pass the text straight through; the colour only changes when setEnabled is
	 * called, so a label that is never toggled keeps the default look.
	 */
	public HTMLLabel(String s){ super(s); }

	@Override
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// Colours are read from the look-and-feel defaults on each call, so they follow the
		// current UIManager settings.
		setForeground(b ? (Color)UIManager.get("Label.foreground")
							 : (Color)UIManager.get("Label.disabledForeground"));
	}
}

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
private class LumpedPanel extends guiPanel {
	private static final long serialVersionUID = 459896813178766128L;

	/**
	 * Source of candidate component species; it is flattened and re-sorted on every non-null init.
	 */
	private ExSpecList    d_exSpecs;
	private guiRadioButton d_rbMass;
	private guiRadioButton d_rbVolume;
	/**
	 * Two columns: the species object itself, shown by name and not editable, and its Double
	 * fraction.
	 */
	private guiTable       d_table;

	public LumpedPanel(ExSpecList exSpecs) {

		d_exSpecs = exSpecs;

		//-----------GUI Stuff-----------------------------------------------//

		guiLabel labComposition   = new guiLabel(Intl.intl("Composition:"));
		d_rbMass		 = new guiRadioButton  (Intl.intl("by Mass"));
		d_rbMass.setToolTipText("MASS_FRACTION(:)");
		d_rbVolume      = new guiRadioButton  (Intl.intl("by Volume"));
		d_rbVolume.setToolTipText("VOLUME_FRACTION(:)");
		ButtonGroup bg  = new ButtonGroup    ();
			bg.add(d_rbMass);
			bg.add(d_rbVolume);

		d_table = guiTableUtil.fixedColumnTable(
			new String[]{Intl.intl("Primitive Species"), ""},
			new Class[]{ExSpec.class, Double.class});

		TableColumn nameCol = d_table.getColumnModel().getColumn(0);
		// The renderer shows only the species name; an empty cell renders as blank text.
		nameCol.setCellRenderer(new DefaultTableCellRenderer()
		{
			private static final long serialVersionUID = 8427323169820811293L;
			@Override
			public void setValue(Object value)
			{
				setText(value == null ? ""
					: (((ExSpec)value).getName()));
			}
		});
		d_table.setColumnEditable(0, false);

		// The fraction column's header follows the mass or volume choice. updateUI is called so
		// the changed header text is redrawn.
		d_rbMass.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (d_rbMass.isSelected())
				{
					d_table.getColumnModel().getColumn(1)
						.setHeaderValue(Intl.intl("Mass Fraction"));
				}
				else
				{
					d_table.getColumnModel().getColumn(1)
						.setHeaderValue(Intl.intl("Volume Fraction"));
				}
				d_table.updateUI();
			}});

		d_table.setPreferredScrollableViewportSize(new Dimension(150, 200));

		GridBagHelper gb = new GridBagHelper(this, true);

		gb.addRow(labComposition, d_rbMass, d_rbVolume);
		gb.addRow(new JScrollPane(d_table), new double[]{1.0, 1.0}, new int[]{0, 0});
		gb.indent();
		gb.finalizeRows();

	}


	//---------------------------------------------------------------------------
	public void saveData(ExSpec dataObj)
	{
		// Returns without touching the species when nothing on this panel was edited.
		if (!isModified()) return;
		// LinkedHashMap keeps the table's name-sorted row order in the saved composition.
		Map<ExSpec, Double> newCompMap = new LinkedHashMap<ExSpec, Double>();
		int numRows = d_table.getRowCount();
		if (numRows > 0)
		{
			for (int row=0; row<numRows; row++)
			{

				// Only rows with a positive fraction become components; zeros, which init puts in
				// for species absent from the composition, are dropped. For example, rows CO2 0.0,
				// N2 0.77 and O2 0.23 give a two-entry map holding N2 then O2.
				double tableVal = (Double)d_table.getValueAt(row, 1);
				if (tableVal > 0)
				{
					newCompMap.put((ExSpec)d_table.getValueAt(row,0), tableVal);
				}
			}
		}

		// The radio choice becomes the type code: 2 for mass and 3 for volume, the same codes init
		// reads back to pick the button.
		int newType = d_rbMass.isSelected() ? 2 : 3;

		dataObj.setComposition(newType, newCompMap);
	}

	//---------------------------------------------------------------------------
	public void init(ExSpec exspec)
	{
		if (exspec == null)
		{
			((guiDefaultTableModel)d_table.getModel()).setRowCount(0);
			setModified(false);
			return;
		}

		// Every species from the list is copied and sorted by name with String.compareTo, so
		// ordering is case-sensitive, with uppercase names before lowercase.
		List<ExSpec> specList = new ArrayList<ExSpec>(d_exSpecs.flatten());
		Collections.sort(specList, new Comparator<ExSpec>(){
			@Override
			public int compare(ExSpec o1, ExSpec o2)
			{
				return o1.getName().compareTo(o2.getName());
			}});
		
		int row=0; 
		for(ExSpec primSpec : specList)
		{
			// Species of type 2, 3 or 5 are skipped, so only species with other codes become rows.
			// row counts only kept species, which fills rows consecutively.
			if (primSpec.getType() != 2 
					&& primSpec.getType() != 3 
					&& primSpec.getType() != 5 /*not lumped*/)
			{
				d_table.getModel().setValueAt(primSpec, row, 0);

				// Fractions come from the edited species' composition map; species missing from it
				// show 0.0, which saveData drops again.
				if (exspec.getComposition().containsKey(primSpec))
				{
					d_table.getModel().setValueAt(exspec.getComposition().get(primSpec), row, 1);
				}
				else
				{
					d_table.getModel().setValueAt(0.0, row, 1);
				}
				row++;
			}
		}

		// The row limit is set to the number of rows filled, with a floor of 1 when no species
		// qualified.
		if (row > 0)
		{
			d_table.setRowLimit(row);
		}
		else
		{
			d_table.setRowLimit(1);
		}

		// Type 2 selects mass; any other type, 3 included, selects volume.
		if (exspec.getType() == 2)
		{
			d_rbMass.setSelected(true);
		}
		else
		{
			d_rbVolume.setSelected(true);
		}
		// Modified is cleared after filling, so save skips this panel unless the user edits it
		// afterwards.
		setModified(false);
	}
}

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
private class PrimitivePanel extends guiPanel
{
	private static final long serialVersionUID = -5637863651944340892L;

	private final ValueField<UnitDouble> d_molecularWeight;

	private final guiTextField d_formula;
	private final guiRadioButton d_rbMolecularWeight;
	private final guiRadioButton d_rbFormula;
	/**
	 * Offers every LUMPED_RULE value; the renderer below shows each one by its id field.
	 */
	private final guiComboBox<ExSpec.LUMPED_RULE> d_lumpedOnlyCB;
	
	public PrimitivePanel()
	{
		setLayout(new GridBagLayout());

		d_rbMolecularWeight = new guiRadioButton(Intl.intl("Molecular Weight:"));
		d_rbMolecularWeight.setToolTipText("MW");
		d_rbFormula = new guiRadioButton(Intl.intl("Chemical Formula:"));
		d_rbFormula.setToolTipText("FORMULA");

		d_molecularWeight = ValueFields.udFld(UnitSystem.getSource(17));
		d_formula = new guiTextField("");
		d_lumpedOnlyCB = new guiComboBox<ExSpec.LUMPED_RULE>(
			Arrays.asList(ExSpec.LUMPED_RULE.values()));
		d_lumpedOnlyCB.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Only LUMPED_RULE values have their text replaced by their id; other values keep
				// the default renderer text.
				if (value instanceof ExSpec.LUMPED_RULE)
					setText(((ExSpec.LUMPED_RULE)value).id);
				return this;
			}
		});

		ButtonGroup bgroup = new ButtonGroup();
		bgroup.add(d_rbMolecularWeight);
		bgroup.add(d_rbFormula);
		LinkStatus.link(d_rbMolecularWeight, new Component[]{d_molecularWeight});
		LinkStatus.link(d_rbFormula, new Component[]{d_formula});

		GridBagHelper gb = new GridBagHelper(this, true);

		gb.addRow(d_rbMolecularWeight, d_molecularWeight);
		gb.addRow(d_rbFormula, d_formula);
		gb.addRow(Intl.intl("Lumped Component Only:"), d_lumpedOnlyCB);
		gb.indent();
		gb.finalizeRows();


	}

	//---------------------------------------------------------------------------
	public void saveData(ExSpec dataObj)
	{
		// Only the selected source is written, either molecular weight or formula and never both;
		// with neither selected, neither is written. The lumped-component rule is written in every
		// case.
		if (d_rbMolecularWeight.isSelected())
		{
			dataObj.setMolecularWeight(d_molecularWeight.getValue());
		}
		else if (d_rbFormula.isSelected())
		{
			dataObj.setChemFormula(d_formula.getText());
		}
		dataObj.setLumpedComponentOnlyRule(d_lumpedOnlyCB.getSelectedItem());
	}

	//---------------------------------------------------------------------------
	public void init(ExSpec exspec)
	{
		if (exspec == null) return;

		// Both weight and formula are loaded whatever the weight type, so switching the radio
		// button shows the stored value.
		d_molecularWeight.setValue(exspec.getMolecularWeight());
		d_formula.setValue(exspec.getChemFormula());

		// A weight type of 2 selects the formula; any other value selects molecular weight.
		if (exspec.getWtType() == 2)
		{
			d_rbFormula.setSelected(true);
		}
		else
		{
			d_rbMolecularWeight.setSelected(true);
		}
		
		d_lumpedOnlyCB.setSelectedItem(exspec.getLumpedComponentOnlyRule());
		
		// For type 0 the four weight and formula controls are disabled, while the lumped-rule
		// combo stays enabled for every type.
		if (exspec.getType() == 0) //hard-code
		{
			ExSpecEditor.setEnabled(false, d_rbMolecularWeight, d_rbFormula,
					  d_formula, d_molecularWeight);
		}
		else
		{
			ExSpecEditor.setEnabled(true, d_rbMolecularWeight, d_rbFormula,
					d_formula, d_molecularWeight);
		}


		setModified(false);
	}

}

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
private class VisDifPanel extends guiPanel
{
	private static final long serialVersionUID = -2292736655909204022L;

	/**
	 * Each VariantEditor supplies a label, a combo and an editor, which the constructor lays out
	 * as one row.
	 */
	private VariantEditor d_diffEditor;
	private VariantEditor d_viscEditor;

	private ValueField<Double> d_sigma;
	private ValueField<Double> d_epsilonK;
	/**
	 * The checkboxes record whether each Lennard-Jones value is set. saveData passes both the
	 * field value and the flag, so the value is stored even when the box is unchecked.
	 */
	private guiCheckBox d_sigmaSet;
	private guiCheckBox d_epsilonSet;

	public VisDifPanel()
	{
		setLayout(new GridBagLayout());

		d_diffEditor = new VariantEditor(
			Intl.intl("Diffusivity"), ExSpec.DIFFUSIVITY_PROFILE, false);
		d_viscEditor = new VariantEditor(
			Intl.intl("Viscosity"), ExSpec.VISCOSITY_PROFILE, false);

		d_sigmaSet = new guiCheckBox(Intl.intl("<html>&#963;:"));
		d_sigmaSet.setToolTipText("SIGMALJ");
		d_sigma = ValueFields.doubleFld();
		LinkStatus.link(d_sigmaSet, new Component[]{d_sigma});
		d_epsilonSet = new guiCheckBox(Intl.intl("<html>&#949;/&#954;:"));
		d_epsilonSet.setToolTipText("EPSILONKLJ");
		d_epsilonK = ValueFields.doubleFld();
		LinkStatus.link(d_epsilonSet, new Component[]{d_epsilonK});

		GridBagHelper gb = new GridBagHelper(this, true);

		gb.addRow(
			d_diffEditor.getVisLabel(),
			d_diffEditor.getCombo(),
			d_diffEditor.getEditor());
		gb.addRow(
			d_viscEditor.getVisLabel(),
			d_viscEditor.getCombo(),
			d_viscEditor.getEditor());
		gb.addFilledRow(new TitleSeparator(Intl.intl("Leonard-Jones Parameters")));
		gb.addRow(d_sigmaSet,d_sigma);
		gb.addRow(d_epsilonSet,d_epsilonK);
		gb.finalizeRows();
	}

	public void init(ExSpec spec)
	{
		if (spec == null) return;
		
		ExSpec.PrimitiveParams initParams = spec.getPrimParams();
		d_diffEditor.init(initParams.getDiffusivity());
		d_viscEditor.init(initParams.getViscosity());
		d_sigma.setValue(initParams.getSigmaLJ());
		d_sigmaSet.setSelected(initParams.isSigmaLJSet());
		d_epsilonK.setValue(initParams.getEpsilonKLJ());
		d_epsilonSet.setSelected(initParams.isEpsilonKLJSet());
		setModified(false);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// The checks short-circuit: the variant editors are validated only if the base check
		// passes, and viscosity only if diffusivity passes.
		return super.validateData(showWarn, allowModify) &&
			d_diffEditor.validateData(showWarn, allowModify) &&
			d_viscEditor.validateData(showWarn, allowModify);
	}

	//-----------------------------------------------------------------------
	public void saveData(ExSpec.PrimitiveParams dataObj)
	{
		// Every field is written unconditionally; save calls this only when the panel is flagged
		// modified.
		dataObj.setDiffusivity(d_diffEditor.getValue());
		dataObj.setViscosity(d_viscEditor.getValue());
		dataObj.setSigmaLJ(d_sigma.getValue(), d_sigmaSet.isSelected());
		dataObj.setEpsilonKLJ(d_epsilonK.getValue(), d_epsilonSet.isSelected());
	}
}

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
private class RadiationPanel extends guiPanel
{
	private static final long serialVersionUID = -7784499667585708166L;

	private guiCheckBox d_cbRadCal;
	private guiComboBox d_surrogateCombo;
	
	public RadiationPanel()
	{
		setLayout(new GridBagLayout());

		d_cbRadCal = new guiCheckBox(Intl.intl("RadCal Surrogate:"));
		d_surrogateCombo = new guiComboBox<String>(ExSpecList.getRadCalSurrogates());
		d_surrogateCombo.setToolTipText("RADCAL_ID");
		LinkStatus.link(d_cbRadCal, new Component[]{d_surrogateCombo});

		GridBagHelper gb = new GridBagHelper(this, true);
		gb.addRow(d_cbRadCal,d_surrogateCombo);
		gb.finalizeRows();
	}

	public void init(ExSpec exSpec)
	{
		if (exSpec == null) return;

		ExSpec.PrimitiveParams initParams = exSpec.getPrimParams();
		// An empty surrogate string means none. In that case the box is cleared and the combo
		// shows METHANE, which is saved only if the user then checks the box.
		if (initParams.getRadCalSurrogate().length() > 0) {
			d_surrogateCombo.setSelectedItem(initParams.getRadCalSurrogate());
			d_cbRadCal.setSelected(true);
		}else{
			d_cbRadCal.setSelected(false);
			d_surrogateCombo.setSelectedItem("METHANE");
		}
		setModified(false);
	}

	//-----------------------------------------------------------------------
	public void saveData(ExSpec.PrimitiveParams dataObj)
	{
		// Unchecked saves an empty string, the same marker init reads as no surrogate, so the off
		// state survives a save and reload.
		if (d_cbRadCal.isSelected()) {
			dataObj.setRadCalSurrogate((String)d_surrogateCombo.getSelectedItem());
		}else{
			dataObj.setRadCalSurrogate("");
		}
	}

}

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
private class DepositionPanel extends guiPanel
{
	private static final long serialVersionUID = 3948098942033021371L;

	private guiCheckBox d_cbAerosol;
	private ValueField<UnitDouble> d_density;
	private ValueField<UnitDouble> d_conductivity;
	private ValueField<UnitDouble> d_diameter;

	public DepositionPanel()
	{
		setLayout(new GridBagLayout());

		d_cbAerosol = new guiCheckBox(Intl.intl("Aerosol"));
		d_cbAerosol.setToolTipText("AEROSOL");
		guiLabel labDensity       = new HTMLLabel(Intl.intl("Density (Solid):"));
		labDensity.setToolTipText("DENSITY_SOLID");

		guiLabel labConductivity  = new HTMLLabel(Intl.intl("Conductivity (Solid):"));
		labConductivity.setToolTipText("CONDUCTIVITY_SOLID");
		guiLabel labDiameter      = new HTMLLabel(Intl.intl("Mean Diameter:"));
		labDiameter.setToolTipText("MEAN_DIAMETER");

		d_density      = ValueFields.udFld(UnitSystem.getSource(4));
		d_conductivity = ValueFields.udFld(UnitSystem.getSource(19));
		d_diameter     = ValueFields.udFld(UnitSystem.getSource(0));
        LinkStatus.link(d_cbAerosol, new Component[] {d_density, d_conductivity, d_diameter});

		GridBagHelper gb = new GridBagHelper(this, true);
		gb.addRow(d_cbAerosol);
		gb.addIdentRow(labDensity,      d_density);
		gb.addIdentRow(labConductivity, d_conductivity);
		gb.addIdentRow(labDiameter,     d_diameter);
		gb.finalizeRows();
	}

	public void init(ExSpec exSpec)
	{
		if (exSpec == null) return;

		ExSpec.PrimitiveParams initParams = exSpec.getPrimParams();
		// Density, conductivity and diameter are loaded even when aerosol is off, so checking the
		// box shows the stored values.
		d_cbAerosol.setSelected(initParams.isAerosol());
		d_density.setValue(initParams.getDensitySolid());
		d_conductivity.setValue(initParams.getConductivitySolid());
		d_diameter.setValue(initParams.getMeanDiameter());

		setModified(false);
	}

	//-----------------------------------------------------------------------
	public void saveData(ExSpec.PrimitiveParams dataObj)
	{
		// Aerosol, Density (Solid), Conductivity (Solid), Mean Diameter
		dataObj.setAerosol(d_cbAerosol.isSelected());
		// The three solid values are written only when the parameters report aerosol after the
		// flag is set. Unchecking the box therefore leaves earlier solid values in place.
		if (dataObj.isAerosol())
		{
			dataObj.setDensitySolid(d_density.getValue());
			dataObj.setConductivitySolid(d_conductivity.getValue());
			dataObj.setMeanDiameter(d_diameter.getValue());
		}
	}
}

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
private class GasPanel extends guiPanel
{
	private static final long serialVersionUID = 4588646765321711448L;

	/**
	 * Specific heat uses a VariantEditor with the SPECHEAT_PROFILE, the same profile LiquidPanel
	 * uses for its own specific heat.
	 */
	private VariantEditor d_specHeat;
	private ValueField<UnitDouble> d_referenceTemperature;
	private ValueField<UnitDouble> d_referenceEnthalpy;
	private guiCheckBox d_refTempSet;
	private guiCheckBox d_refEnthalpySet;

	public GasPanel()
	{
		d_specHeat = new VariantEditor(
			Intl.intl("Specific Heat"), ExSpec.SPECHEAT_PROFILE, false);
		d_referenceTemperature = ValueFields.udFld(UnitSystem.getSource(1));

		d_refTempSet = new guiCheckBox(Intl.intl("Reference Temperature:"));
		d_refTempSet.setToolTipText("REFERENCE_TEMPERATURE");
		LinkStatus.link(d_refTempSet, new Component[]{d_referenceTemperature});
		
		d_referenceEnthalpy    = ValueFields.udFld(UnitSystem.getSource(65));
		d_refEnthalpySet = new guiCheckBox(Intl.intl("Reference Enthalpy:"));
		d_refEnthalpySet.setToolTipText("REFERENCE_ENTHALPY");
		LinkStatus.link(d_refEnthalpySet, new Component[]{d_referenceEnthalpy});

		GridBagHelper gb = new GridBagHelper(this, true);
		gb.addRow(
			d_specHeat.getVisLabel(),
			d_specHeat.getCombo(),
			d_specHeat.getEditor());
		// A null takes the combo's column in these rows, so each value field sits in the same
		// column as the specific-heat editor.
		gb.addRow(
				d_refTempSet,
				null,
				d_referenceTemperature);
		gb.addRow(
				d_refEnthalpySet,
				null,
				d_referenceEnthalpy);
		gb.finalizeRows();
		}


	public void init(ExSpec exSpec)
	{
		if (exSpec == null) return;
		
		ExSpec.PrimitiveParams initParams = exSpec.getPrimParams();
		d_specHeat.init(initParams.getSpecHeat());
		d_referenceTemperature.setValue(initParams.getRefTemp());
		d_refTempSet.setSelected(initParams.isRefTempSet());

		// Reference enthalpy is shown only when stored as a constant; otherwise the field keeps
		// whatever value it already held.
		if (initParams.getRefEnthalpy().isConstant()) {
			d_referenceEnthalpy.setValue((UnitDouble)initParams.getRefEnthalpy().val);	//should only contain one value
		}
		d_refEnthalpySet.setSelected(initParams.isRefEnthalpySet());
		setModified(false);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// Only the specific-heat editor adds validation beyond the base check.
		return super.validateData(showWarn, allowModify) &&
			d_specHeat.validateData(showWarn, allowModify);
	}

	//-----------------------------------------------------------------------
	public void saveData(ExSpec.PrimitiveParams dataObj)
	{
		dataObj.setSpecHeat(d_specHeat.getValue());
		// Reference temperature is stored with its set flag, while reference enthalpy is cleared
		// with null when unchecked.
		dataObj.setRefTemp(d_referenceTemperature.getValue(), d_refTempSet.isSelected());
		if (d_refEnthalpySet.isSelected())
		{
			dataObj.setRefEnthalpy(d_referenceEnthalpy.getValue());
		} else {
			dataObj.setRefEnthalpy(null);
		}
	}
}

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
private class LiquidPanel extends guiPanel
{
	private static final long serialVersionUID = 451490820008081996L;

	/**
	 * Six optional liquid properties follow, each a unit field paired with a checkbox declared
	 * below it.
	 */
	private VariantEditor d_specHeatLiquid;
	private ValueField<UnitDouble> d_density;
	private ValueField<UnitDouble> d_vapTemp;
	private ValueField<UnitDouble> d_meltTemp;
	private ValueField<UnitDouble> d_HoV;
	private ValueField<UnitDouble> d_EoF;
	private ValueField<UnitDouble> d_HVRefTemp;
	private guiCheckBox d_densitySet;
	private guiCheckBox d_vapTempSet;
	private guiCheckBox d_meltTempSet;
	private guiCheckBox d_HoVSet;
	private guiCheckBox d_EoFSet;
	private guiCheckBox d_HVRefTempSet;

	public LiquidPanel()
	{
		d_specHeatLiquid = new VariantEditor(
			Intl.intl("Specific Heat"), ExSpec.SPECHEAT_PROFILE, false);
			
		
		d_density = ValueFields.udFld(UnitSystem.getSource(4));
		d_densitySet = new guiCheckBox(Intl.intl("Density:"));

		d_densitySet.setToolTipText("DENSITY_LIQUID");
		LinkStatus.link(d_densitySet, new Component[]{d_density});

		d_vapTemp = ValueFields.udFld(UnitSystem.getSource(1));
		d_vapTempSet = new guiCheckBox(Intl.intl("Vaporization Temperature:"));

		d_vapTempSet.setToolTipText("VAPORIZATION_TEMPERATURE");
		LinkStatus.link(d_vapTempSet, new Component[]{d_vapTemp});

		d_meltTemp = ValueFields.udFld(UnitSystem.getSource(1));
		d_meltTempSet = new guiCheckBox(Intl.intl("Melting Temperature:"));

		d_meltTempSet.setToolTipText("MELTING_TEMPERATURE");
		LinkStatus.link(d_meltTempSet, new Component[]{d_meltTemp});

		d_HoV = ValueFields.udFld(UnitSystem.getSource(46));
		d_HoVSet = new guiCheckBox(Intl.intl("Heat of Vaporization:"));

		d_HoVSet.setToolTipText("HEAT_OF_VAPORIZATION");
		LinkStatus.link(d_HoVSet, new Component[]{d_HoV});

		d_EoF = ValueFields.udFld(UnitSystem.getSource(86));
		d_EoFSet = new guiCheckBox(Intl.intl("Enthalpy of Formation:"));

		d_EoFSet.setToolTipText("ENTHALPY_OF_FORMATION");
		LinkStatus.link(d_EoFSet, new Component[]{d_EoF});

		d_HVRefTemp = ValueFields.udFld(UnitSystem.getSource(1));
		d_HVRefTempSet = new guiCheckBox(Intl.intl("H-V Reference Temperature:"));

		d_HVRefTempSet.setToolTipText("H_V_REFERENCE_TEMPERATURE");
		LinkStatus.link(d_HVRefTempSet, new Component[]{d_HVRefTemp});

		GridBagHelper gb = new GridBagHelper(this, true);
		gb.addRow(
			d_specHeatLiquid.getVisLabel(),
			d_specHeatLiquid.getCombo(),
			d_specHeatLiquid.getEditor());
		gb.addRow(d_densitySet,  null, d_density);
		gb.addRow(d_vapTempSet,  null, d_vapTemp);
		gb.addRow(d_meltTempSet, null, d_meltTemp);
		gb.addRow(d_HoVSet,      null, d_HoV);
		gb.addRow(d_EoFSet,      null, d_EoF);
		gb.addRow(d_HVRefTempSet,null, d_HVRefTemp);
		gb.finalizeRows();
	}

	public void init(ExSpec exSpec)
	{
		if (exSpec == null) return;

		ExSpec.PrimitiveParams initParams = exSpec.getPrimParams();
		d_specHeatLiquid.init(initParams.getSpecHeatLiquid());

		// Each property follows this pattern: a constant value is loaded into its field, a
		// non-constant one leaves the field unchanged, and the checkbox follows the separate set
		// flag.
		if (initParams.getDensityLiquid().isConstant()) {
			d_density.setValue((UnitDouble)initParams.getDensityLiquid().val);	//should only contain one value
		}
		d_densitySet.setSelected(initParams.isDensityLiquidSet());

		if (initParams.getVapTemp().isConstant()) {
			d_vapTemp.setValue((UnitDouble)initParams.getVapTemp().val);	//should only contain one value
		}
		d_vapTempSet.setSelected(initParams.isVapTempSet());

		if (initParams.getMeltTemp().isConstant()) {
			d_meltTemp.setValue((UnitDouble)initParams.getMeltTemp().val);	//should only contain one value
		}
		d_meltTempSet.setSelected(initParams.isMeltingTempSet());

		if (initParams.getHoVaporization().isConstant()) {
			d_HoV.setValue((UnitDouble)initParams.getHoVaporization().val);	//should only contain one value
		}
		d_HoVSet.setSelected(initParams.isHoVaporizationSet());

		if (initParams.getEoFormation().isConstant()) {
			d_EoF.setValue((UnitDouble)initParams.getEoFormation().val);	//should only contain one value
		}
		d_EoFSet.setSelected(initParams.isEoFormationSet());

		if (initParams.getHVRefTemp().isConstant()) {
			d_HVRefTemp.setValue((UnitDouble)initParams.getHVRefTemp().val);	//should only contain one value
		}
		d_HVRefTempSet.setSelected(initParams.isHVRefTempSet());

		setModified(false);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// Only the liquid specific-heat editor adds validation beyond the base check.
		return super.validateData(showWarn, allowModify) &&
			d_specHeatLiquid.validateData(showWarn, allowModify);
	}

	//-----------------------------------------------------------------------
	public void saveData(ExSpec.PrimitiveParams dataObj)
	{
		// Specific heat is always written; after it, each checked property writes its field value
		// and each unchecked one writes null.
		dataObj.setSpecHeatLiquid(d_specHeatLiquid.getValue());
		if (d_densitySet.isSelected())
		{
			dataObj.setDensityLiquid(d_density.getValue());
		} else {
			dataObj.setDensityLiquid(null);		//means unset
		}
		if (d_vapTempSet.isSelected())
		{
			dataObj.setVapTemp(d_vapTemp.getValue());
		} else {
			dataObj.setVapTemp(null);		//means unset
		}
		if (d_meltTempSet.isSelected())
		{
			dataObj.setMeltingTemp(d_meltTemp.getValue());
		} else {
			dataObj.setMeltingTemp(null);		//means unset
		}
		if (d_HoVSet.isSelected())
		{
			dataObj.setHoVaporization(d_HoV.getValue());
		} else {
			dataObj.setHoVaporization(null);		//means unset
		}
		if (d_EoFSet.isSelected())
		{
			dataObj.setEoFormation(d_EoF.getValue());
		} else {
			dataObj.setEoFormation(null);		//means unset
		}
		if (d_HVRefTempSet.isSelected())
		{
			dataObj.setHVRefTemp(d_HVRefTemp.getValue());
		} else {
			dataObj.setHVRefTemp(null);		//means unset
		}
	}
}

}
