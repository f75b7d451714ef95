/*
 * Edits one reaction in a Swing form: a description field, a reaction type selector and a tabbed
 * pane of sub-panels for fuel, fire suppression, byproducts, complex chemistry and advanced
 * properties. init loads every sub-panel from the reaction through loadReactions, then rebuilds
 * the tabs to match the reaction's type. Whenever the type selection changes, the tab pane is
 * rebuilt, and saveReaction writes back only the sub-panels currently present as tabs, so the tab
 * pane decides what reaches the reaction. preview validates quietly and writes into the given
 * reaction with isPreview true. commit runs the same save with isPreview false inside a one-time
 * task handed to the task manager.
 */
package eltabex.gui.reaction;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.variant.Variant;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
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
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.DoubleVR;
import melvotra.util.Task;

/**
 * Implements the init, preview and commit cycle of IEditor, using itself as the editor panel.
 */
public class ReactionConfigPanel extends guiPanel implements IEditor<Reaction> {

	private static final long serialVersionUID = 8520540044821832889L;
	private static final String FUEL_LABEL = Intl.intl("Fuel");
	private static final String SUPP_LABEL = Intl.intl("Fire Suppression");
	private static final String PROD_LABEL = Intl.intl("Byproducts");
	private static final String COMPLEX_LABEL = Intl.intl("Complex Chemistry");
	private static final String ADVANCED_LABEL = Intl.intl("Advanced");
	private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
	private ReactionList d_reacList;

	// Form components
	private final guiTextField d_fyiFld;

	/**
	 * Its selection decides which sub-panels are tabs, and so which of them saveReaction writes.
	 */
	private final guiComboBox<Reaction.ReacType> d_typeCB;
	
	/**
	 * Shared state between the type selector and saveReaction: a sub-panel's presence in this pane
	 * is what checkShouldSave tests.
	 */
	private final JTabbedPane d_tabs;
	private final FuelPanel d_fuelPanel;
	private final FireSupPanel d_fireSupPanel;
	private final ByproductsPanel d_byproductsPanel;
	private final ComplexReacEditor d_complexReacPanel;
	private final CustomFDSPanel d_advancedPnl;

	@SuppressWarnings("unchecked")
	public ReactionConfigPanel() {
		final EltaBex pySim = EltaBex.getApp();
		final PyroMod pyMod = pySim.getMediator();
		this.d_reacList = pyMod.getReactions();

		d_fuelPanel = new FuelPanel();
		d_fireSupPanel = new FireSupPanel();
		d_byproductsPanel = new ByproductsPanel();
		d_complexReacPanel = new ComplexReacEditor(pyMod.getExSpecList());
		d_advancedPnl = new CustomFDSPanel(7);

		d_tabs = new JTabbedPane();
		d_tabs.addTab(FUEL_LABEL, d_fuelPanel);
		d_tabs.addTab(SUPP_LABEL, d_fireSupPanel);
		d_tabs.addTab(PROD_LABEL, d_byproductsPanel);
		d_tabs.addTab(COMPLEX_LABEL, d_complexReacPanel);
		// All five panels are added at first so the size computed below can take every one of them
		// into account.
		d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		
		// The preferred size is set explicitly from all five panels, so the pane keeps one size
		// whichever subset updateActivePanels later shows.
		d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(
				d_fuelPanel, d_fireSupPanel, d_byproductsPanel, d_complexReacPanel,
				d_advancedPnl));

		getEditorPanel().setLayout(new GridBagLayout());
		d_fyiFld = new guiTextField();
		d_typeCB = new guiComboBox<>();

		d_typeCB.setRenderer(getReacTypeRenderer());
		// Fires on every selection change, including the programmatic one in loadReactions, and
		// rebuilds the tab set each time.
		d_typeCB.addActionListener((e) -> updateActivePanels());
		d_typeCB.add(Reaction.ReacType.SIMPLE);
		d_typeCB.add(Reaction.ReacType.COMPLEX);
		d_typeCB.setSelectedItem(Reaction.ReacType.SIMPLE);

		final GridBagHelper gb = new GridBagHelper(getEditorPanel());

		gb.addRow(Intl.intl("Description:"), d_fyiFld, 1.0);
		gb.addRow(Intl.intl("Reaction Type:"), d_typeCB, 1.0);
		gb.addRow(d_tabs, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
		gb.finalizeRows();

		// The form stays disabled until init receives a non-null reaction, and the
		// construction-time values do not count as user edits.
		this.setEnabled(false);
		this.setModified(false);
	}

	/**
	 * Lists each reaction type by its id field instead of its toString text.
	 */
	private static ListCellRenderer getReacTypeRenderer() {
		return new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
				// The superclass call keeps the selection colours and focus state; only the text
				// is replaced, and only for ReacType values.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof Reaction.ReacType) {
					setText(((Reaction.ReacType) value).id);
				}
				return this;
			}
		};
	}

	/**
	 * SIMPLE gives the fuel, suppression, byproducts and advanced tabs; any other type gives the
	 * complex and advanced tabs. The advanced tab is in both sets, and a panel dropped here is
	 * skipped by saveReaction even though it still holds loaded values.
	 */
	private void updateActivePanels() {
		d_tabs.removeAll();
		if (d_typeCB.getSelectedItem().equals(Reaction.ReacType.SIMPLE)) {
			d_tabs.addTab(FUEL_LABEL, d_fuelPanel);
			d_tabs.addTab(SUPP_LABEL, d_fireSupPanel);
			d_tabs.addTab(PROD_LABEL, d_byproductsPanel);
			d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		} else {
			d_tabs.addTab(COMPLEX_LABEL, d_complexReacPanel);
			d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		d_fyiFld.setEnabled(enable);
		d_byproductsPanel.setEnabled(enable);
		d_fireSupPanel.setEnabled(enable);
		d_fuelPanel.setEnabled(enable);
		d_complexReacPanel.setEnabled(enable);
		d_advancedPnl.setEnabled(enable);
	}

	/**
	 * Saves the form into {@code dataObj} through an undoable task.
	 */
	@Override
	public Reaction commit(final Reaction dataObj) {
		// The save is wrapped in a task so it runs through the task manager under the label "Edit
		// Reaction". Here isPreview is false, which lets the default-fuel branch in
		// FuelPanel.saveData ask for the stored default fuel.
		Task t = new AOneTimeTask() {
			@Override
			public void run() {
				saveReaction(dataObj, false);
			}
		};

		EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Reaction"));
		// Cleared after the task runs, so the form reads as saved until the next user edit.
		this.setModified(false);
		return dataObj;
	}

	/**
	 * Returns this panel.
	 */
	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void init(final Reaction dataObj) {
		// A null reaction only disables the form; the fields keep whatever they last showed.
		this.setEnabled(dataObj != null);
		if (dataObj != null) {
			loadReactions(dataObj);
			// Called explicitly so the tab set matches the loaded reaction's type even if the
			// combo selection did not change.
			updateActivePanels();
		}
		// Loading sets fields programmatically, so the modified flag is reset afterwards.
		this.setModified(false);
	}

	/**
	 * Checks the validity of all data fields, writes the form fields into the
	 * given reaction as a preview and returns it, or null if the data is invalid.
	 */
	@Override
	public Reaction preview(Reaction reaction) {
		// Both flags are false, so the validateData overrides shown here raise no dialog and
		// switch no tab; an invalid form simply yields null.
		if (!this.validateData(false, false)) {
			return null;
		}

		// The preview is written straight into the reaction passed in, not into a copy made here.
		saveReaction(reaction, true);
		return reaction;
	}

	/**
	 * Loads the specified reaction into the associated GUI components.
	 */
	public void loadReactions(Reaction dataObj) {
		d_fyiFld.setText(dataObj.getFYI());
		// Setting the type first fires the combo listener; every panel below is still loaded
		// regardless of type, so switching type later shows the reaction's values.
		d_typeCB.setSelectedItem(dataObj.getReacType());
		d_fuelPanel.loadData(dataObj);
		d_fireSupPanel.loadData(dataObj);
		d_byproductsPanel.loadData(dataObj);
		d_complexReacPanel.loadData(dataObj);
		// Cleared first so entries from a previously loaded reaction do not remain when the next
		// one loads.
		d_advancedPnl.clear();
		d_advancedPnl.load(Collections.singleton(dataObj), new CustomFDSPanel.AdvPropWrapper(dataObj.isForceWrite(), 1));
	}

	/**
	 * Save contents of the form into the reaction.
	 * 
	 * @param reac
	 * @param isPreview whether the reaction is only being previewed
	 */
	public void saveReaction(Reaction reac, boolean isPreview) {
		// Description and type are always written; the four tabbed panels only when
		// checkShouldSave finds them in the tab pane. Only the fuel panel receives isPreview.
		reac.setFYI(d_fyiFld.getText());
		reac.setReacType(d_typeCB.getSelectedItem());
		if (checkShouldSave(d_fuelPanel)) {
			d_fuelPanel.saveData(reac, isPreview);
		}

		if (checkShouldSave(d_fireSupPanel)) {
			d_fireSupPanel.saveData(reac);
		}

		if (checkShouldSave(d_byproductsPanel)) {
			d_byproductsPanel.saveData(reac);
		}

		if (checkShouldSave(d_complexReacPanel)) {
			d_complexReacPanel.saveData(reac);
		}

		// Saved without a check because updateActivePanels puts the advanced panel in both tab
		// sets.
		d_advancedPnl.save(Collections.singleton(reac));
	}

	private boolean checkShouldSave(guiPanel pnl) {
		// indexOfComponent returns -1 for a component that is not currently a tab.
		return d_tabs.indexOfComponent(pnl) != -1;
	}

	/**
	 * Offers three fuel modes from one combo: the default model, a predefined species or a
	 * user-defined species. Two card layouts show or blank the species selector and the
	 * composition fields for each mode, and a filter on the species combo limits its choices.
	 */
	private class FuelPanel extends guiPanel {

		private static final long serialVersionUID = 177924900571047191L;
		private final CardLayout d_specCL;
		private final CardLayout d_compCL;
		private final guiPanel d_specCardPanel;
		private final guiPanel d_compCardPanel;

		private final String DEFAULT = Intl.intl("Simple Chemistry Model");
		private final String PREDEF = Intl.intl("Predefined");
		private final String USERDEF = Intl.intl("User Defined");

		/**
		 * Card names; SHOWNULL is registered in both card panels so either area can be blanked
		 * independently.
		 */
		private final String SHOWCOMP = "COMPOSITION";
		private final String SHOWSPEC = "SPECIES";
		private final String SHOWNULL = "BLANK";

		private final guiLabel d_specLab, d_carbonLab, d_hydrogenLab, d_oxygenLab, d_nitrogenLab;
		private final guiComboBox d_fuelTypeCombo;
		private guiComboBox d_specCombo;

		private final JButton d_editSpecs;

		private final ValueField<Double> d_carbon;
		private final ValueField<Double> d_hydrogen;
		private final ValueField<Double> d_oxygen;
		private final ValueField<Double> d_nitrogen;

		@SuppressWarnings("unchecked")
		public FuelPanel() {
			// Setup layout and sections
			setLayout(new GridBagLayout());
			// card layouts for composition and species selection
			d_specCL = new CardLayout();
			d_compCL = new CardLayout();

			// subpanels for the cards
			final guiPanel specCard = new guiPanel(new GridBagLayout());
			final guiPanel compCard = new guiPanel(new GridBagLayout());

			// card managing panels
			d_specCardPanel = new guiPanel(d_specCL);
			d_compCardPanel = new guiPanel(d_compCL);

			// Shown in the species area when the default model is chosen, with an italic note in
			// place of the selector.
			final guiPanel nullPanel = new guiPanel(new GridBagLayout());

			// initial text for null panel
			final guiLabel nullLabel = new guiLabel(Intl.intl("Fuel assumed to contain only C, O, H, and N."));
			nullLabel.setFont(nullLabel.getFont().deriveFont(Font.ITALIC));
			GridBagUtil.add(nullPanel, nullLabel, 0, 0, 1, 1, 6, 12, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.addGlue(nullPanel);

			// Add to card managers
			d_specCardPanel.add(specCard, SHOWSPEC);
			d_compCardPanel.add(compCard, SHOWCOMP);
			// Add blanks
			d_specCardPanel.add(nullPanel, SHOWNULL);
			d_compCardPanel.add(new guiPanel(), SHOWNULL);

			final guiLabel fuelLab = new guiLabel(Intl.intl("Fuel Type:"));
			d_specLab = new guiLabel(Intl.intl("Fuel Species:"));

			d_fuelTypeCombo = new guiComboBox<>(DEFAULT, PREDEF, USERDEF);
			final PyroMod pySim = EltaBex.getApp().getMediator();
			d_specCombo = new ExSpecComboBox(pySim.getExSpecList());
			// Only the height comes from the combo's own preferred size; the width is fixed at 100
			// so long species names do not widen the card.
			d_specCombo.setPreferredSize(new Dimension(100, d_specCombo.getPreferredSize().height));
			d_editSpecs = new JButton(Intl.intl("Edit Species") + "...");
			ActionListener editAction = new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					final Object src = e.getSource();
					if (src instanceof JButton) {
						// Opens the species editor on whatever species is selected in the combo at
						// click time.
						Actions.editSpecies((ExSpec) d_specCombo.getSelectedItem());
					}
				}
			};
			d_editSpecs.addActionListener(editAction);

			// Each atom count field is range-checked against a lower bound of 0.0.
			d_carbon = ValueFields.doubleFld(DoubleVR.above(0.0, true));
			d_hydrogen = ValueFields.doubleFld(DoubleVR.above(0.0, true));
			d_oxygen = ValueFields.doubleFld(DoubleVR.above(0.0, true));
			d_nitrogen = ValueFields.doubleFld(DoubleVR.above(0.0, true));

			TitleSeparator speciesTitle = new TitleSeparator(Intl.intl("Composition"));
			d_carbonLab = new guiLabel(Intl.intl("Carbon atoms") + ":");
			d_hydrogenLab = new guiLabel(Intl.intl("Hydrogen atoms") + ":");
			d_oxygenLab = new guiLabel(Intl.intl("Oxygen atoms") + ":");
			d_nitrogenLab = new guiLabel(Intl.intl("Nitrogen atoms") + ":");

			// A combo fires item events for both deselection and selection; each handler call
			// branches on the current selection, so repeated calls give the same result.
			d_fuelTypeCombo.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(final ItemEvent e) {
					if (d_fuelTypeCombo.getSelectedItem().equals(DEFAULT)) {
						defaultSelected();
					} else if (d_fuelTypeCombo.getSelectedItem().equals(PREDEF)) {
						predefSelected();
					} else {
						userDefSelected();
					}
				}
			});

			int row = 0;
			GridBagUtil.add(specCard, d_specLab, 0, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(specCard, d_specCombo, 1, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(specCard, d_editSpecs, 2, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.addGlue(specCard);

			row = 0;
			GridBagUtil.add(compCard, speciesTitle, 0, row++, 5, 1, 12, 0, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(compCard, d_carbonLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(compCard, d_carbon, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(compCard, d_hydrogenLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(compCard, d_hydrogen, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(compCard, d_oxygenLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(compCard, d_oxygen, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(compCard, d_nitrogenLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(compCard, d_nitrogen, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.addVerticalGlue(compCard);

			row = 0;
			GridBagUtil.add(this, fuelLab, 0, row, 1, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fuelTypeCombo, 1, row++, 1, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_specCardPanel, 0, row++, 2, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTHWEST);
			GridBagUtil.add(this, d_compCardPanel, 0, row, 5, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.NORTHWEST);
			GridBagUtil.addVerticalGlue(this);
		}

		/**
		 * Every species passes the filter, the composition card is shown, the species selector is
		 * blanked, and the default fuel is selected.
		 */
		private void defaultSelected() {
			((PyroComboBox) d_specCombo).setFilter(new Predicate<ExSpec>() {
				@Override
				public boolean test(final ExSpec o) {
					return true;
				}
			});

			d_compCL.show(d_compCardPanel, SHOWCOMP);
			d_specCL.show(d_specCardPanel, SHOWNULL);
			d_specCombo.setSelectedItem(ExSpecList.getDefaultFuel(false));
		}

		/**
		 * Only species with predefined names pass the filter; the selector is shown and the
		 * composition fields are blanked, because saveData zeroes composition for this mode.
		 */
		private void predefSelected() {
			((PyroComboBox) d_specCombo).setFilter(new Predicate<ExSpec>() {
				@Override
				public boolean test(final ExSpec spec) {
					return ExSpecList.isPredefinedSpecies(spec.getName());
				}
			});
			d_specCL.show(d_specCardPanel, SHOWSPEC);
			d_compCL.show(d_compCardPanel, SHOWNULL);
		}

		/**
		 * Keeps species whose names are not predefined and whose type is not 4. Both the selector
		 * and the composition fields are shown, since saveData writes composition for this mode.
		 */
		private void userDefSelected() {
			((PyroComboBox) d_specCombo).setFilter(new Predicate<ExSpec>() {
				@Override
				public boolean test(final ExSpec spec) {
					return !ExSpecList.isPredefinedSpecies(spec.getName()) && spec.getType() != 4;
				}
			});

			d_compCL.show(d_compCardPanel, SHOWCOMP);
			d_specCL.show(d_specCardPanel, SHOWSPEC);
		}

		public void loadData(final Reaction reac) {
			// A missing fuel, or a fuel of type 4, is loaded as the default model; otherwise the
			// mode follows whether the fuel's name is predefined.
			if (reac.getFuel() == null || reac.getFuel().getType() == 4) {
				d_fuelTypeCombo.setSelectedItem(DEFAULT);
				defaultSelected();
			} else if (ExSpecList.isPredefinedSpecies(reac.getFuel().getName())) {
				d_fuelTypeCombo.setSelectedItem(PREDEF);
				// The mode helper is called directly as well, because a combo fires no item event
				// when the item being set is already selected.
				predefSelected();
			} else {
				d_fuelTypeCombo.setSelectedItem(USERDEF);
				userDefSelected();
			}
			// Set after the filter so the reaction's own fuel is chosen among the filtered
			// entries; this replaces the default fuel chosen by defaultSelected.
			d_specCombo.setSelectedItem(reac.getFuel());
			d_carbon.setValue(reac.getC());
			d_hydrogen.setValue(reac.getH());
			d_oxygen.setValue(reac.getO());
			d_nitrogen.setValue(reac.getN());
		}

		/**
		 * Save selected fuel into the reaction.
		 * @param reac
		 * @param isPreview whether the reaction is only being previewed
		 */
		public void saveData(Reaction reac, boolean isPreview) {

			// In default mode the fuel comes from ExSpecList.getDefaultFuel with the negated
			// preview flag: commit passes isPreview false, so the call receives true.
			if (d_fuelTypeCombo.getSelectedItem().equals(DEFAULT)) {
				// Special Handling here to prevent modifying internal fuel
				// defn, unless the activity requested is "save".
				reac.setFuel(ExSpecList.getDefaultFuel(!isPreview));
			} else {
				final ExSpec spec = (ExSpec) d_specCombo.getSelectedItem();
				reac.setFuel(spec);
			}

			// Default and user-defined modes take the four atom counts from the fields; predefined
			// mode stores zeros for all four through setFuelComp.
			if (!d_fuelTypeCombo.getSelectedItem().equals(PREDEF)) {
				reac.setC(d_carbon.getValue().doubleValue());
				reac.setH(d_hydrogen.getValue().doubleValue());
				reac.setO(d_oxygen.getValue().doubleValue());
				reac.setN(d_nitrogen.getValue().doubleValue());
			} else {
				reac.setFuelComp(0, 0, 0, 0);
			}
		}

		@Override
		public boolean validateData(final boolean showWarn, final boolean allowModify) {
			boolean validSpec = true;
			// The species check and its dialog run only when warnings are requested, so a quiet
			// preview relies on the superclass check alone.
			if (showWarn) {
				validSpec = Actions.isValidSpecies((ExSpec) d_specCombo.getSelectedItem());
				if (!validSpec) {
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Species."));
					return false;
				}
			}

			return validSpec && super.validateData(showWarn, allowModify);
		}
	}

	/**
	 * Holds the suppression switch and two optional temperatures; LinkStatus ties the temperature
	 * fields and labels to the checkbox.
	 */
	private class FireSupPanel extends guiPanel {

		private static final long serialVersionUID = 7271780612622304827L;
		private guiCheckBox d_fireSupCB;
		private ValueField<UnitDouble> d_critFlameTemp;
		private ValueField<UnitDouble> d_autoIgnitionTemp;

		public FireSupPanel() {
			setLayout(new GridBagLayout());

			d_fireSupCB = new guiCheckBox(Intl.intl("Enable Fire Suppression"));
			d_critFlameTemp = ValueFields.udFld(UnitSystem.getSource(1));
			// Both temperature fields may be left empty, and an empty field is saved as null.
			d_critFlameTemp.setNullAllowed(true);
			d_autoIgnitionTemp = ValueFields.udFld(UnitSystem.getSource(1));
			d_autoIgnitionTemp.setNullAllowed(true);

			guiLabel critFlameLab = new guiLabel(Intl.intl("Critical Flame Temperature:"));
			guiLabel autoIgniteLab = new guiLabel(Intl.intl("Autoignition Temperature:"));

			int row = 0;
			GridBagUtil.add(this, d_fireSupCB, 0, row, 1, 1, 12, 12, 6, 6, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, new JSeparator(SwingConstants.HORIZONTAL), 1, row++, 3, 1, 12, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, critFlameLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_critFlameTemp, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, autoIgniteLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_autoIgnitionTemp, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.addGlue(this);

			// the critical flame temperature and autoignition temperatures
			// are only enabled when fire suppression is.
			LinkStatus.link(d_fireSupCB, critFlameLab);
			LinkStatus.link(d_fireSupCB, d_critFlameTemp);
			LinkStatus.link(d_fireSupCB, autoIgniteLab);
			LinkStatus.link(d_fireSupCB, d_autoIgnitionTemp);
		}

		public void loadData(final Reaction reac) {
			// Whatever the checkbox state, the critical flame temperature is loaded as stored.
			d_fireSupCB.setSelected(reac.allowSuppression());
			d_critFlameTemp.setValue(reac.getCritFlameTemp());
			// Only a constant autoignition temperature can be shown; any other kind leaves the
			// field empty.
			if (reac.getAutoIgnitionTemp().getType() == Variant.Type.CONSTANT) {
				d_autoIgnitionTemp.setValue((UnitDouble) reac.getAutoIgnitionTemp().val);
			} else {
				d_autoIgnitionTemp.setValue(null);
			}
		}

		public void saveData(final Reaction reac) {
			// The temperatures are written even when suppression is off; the checkbox only
			// disables the fields.
			reac.setSuppression(d_fireSupCB.isSelected());
			reac.setCritFlameTemp(d_critFlameTemp.getValue());
			reac.setAutoIgnitionTemp(d_autoIgnitionTemp.getValue());
		}
	}

	/**
	 * Edits energy release, radiative fraction and yields; two radio buttons choose how energy is
	 * specified and each enables only its own field.
	 */
	private class ByproductsPanel extends guiPanel {

		private static final long serialVersionUID = 1217278318223851207L;
		private guiRadioButton d_epumRB;
		private guiRadioButton d_hocRB;
		private guiCheckBox d_ideal;
		private ValueField<UnitDouble> d_epum;
		private ValueField<UnitDouble> d_hoc;
		private guiCheckBox d_radFracCB;
		private ValueField<Double> d_radFraction;
		private ValueField<Double> d_co;
		private ValueField<Double> d_soot;
		private ValueField<Double> d_hFraction;

		public ByproductsPanel() {
			setLayout(new GridBagLayout());

			// Form fields
			guiLabel energyLab = new guiLabel(Intl.intl("Energy Released") + ":");
			d_epumRB = new guiRadioButton(Intl.intl("Specify release per unit mass oxygen") + ":");
			d_hocRB = new guiRadioButton(Intl.intl("Specify heat of combustion") + ":");
			d_epum = ValueFields.udFld(UnitSystem.getSource(48));
			d_hoc = ValueFields.udFld(UnitSystem.getSource(48));
			// Only the heat of combustion may be empty; the release per unit mass oxygen field
			// needs a value.
			d_hoc.setNullAllowed(true);
			d_radFracCB = new guiCheckBox(Intl.intl("Radiative Fraction:"));
			d_radFraction = ValueFields.doubleFld(SimParams.RadiationTransport.RADIATIVE_FRACTION_RANGE);
			d_ideal = new guiCheckBox(Intl.intl("<html>Energy is Ideal (does not account for yields of CO, H<sub>2</sub>, or Soot)</html>"));
			// The CO, soot and hydrogen fraction fields each accept values from 0 to 1; the sum
			// rule lives in validateData.
			d_co = ValueFields.doubleFld(DoubleVR.between(0, 1.0, true, true));
			d_soot = ValueFields.doubleFld(DoubleVR.between(0, 1.0, true, true));
			d_hFraction = ValueFields.doubleFld(DoubleVR.between(0, 1.0, true, true));
			guiLabel coLab = new guiLabel(Intl.intl("<html>CO Yield (Y<sub>co</sub>):</html>"));
			guiLabel sootLab = new guiLabel(Intl.intl("<html>Soot Yield (Y<sub>s</sub>):</html>"));
			guiLabel hfracLab = new guiLabel(Intl.intl("Hydrogen Fraction:"));

			int row = 0;
			GridBagUtil.add(this, energyLab, 0, row++, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_epumRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_epum, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_hocRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_hoc, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_radFracCB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_radFraction, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_ideal, 0, row++, 4, 1, 0, 30, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, coLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_co, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, sootLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_soot, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, hfracLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_hFraction, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

			GridBagUtil.addGlue(this);
			// The button group makes the two energy choices mutually exclusive.
			ButtonGroup group = new ButtonGroup();
			group.add(d_epumRB);
			group.add(d_hocRB);
			LinkStatus.link(d_epumRB, d_epum);
			LinkStatus.link(d_hocRB, d_hoc);
			LinkStatus.link(d_radFracCB, d_radFraction);
		}

		private void loadData(final Reaction reac) {
			d_epum.setValue(reac.getEpumo2());
			// Only a constant heat of combustion is loaded; otherwise the field is left empty.
			if (reac.getHeatOfCombustion().getType() == Variant.Type.CONSTANT) {
				d_hoc.setValue((UnitDouble) reac.getHeatOfCombustion().val);
			} else {
				d_hoc.setValue(null);
			}
			// EPUMO2 selects the first radio button; any other energy type selects the heat of
			// combustion button.
			if (reac.getEnergyType() == Reaction.EnergyRelease.EPUMO2) {
				d_epumRB.setSelected(true);
			} else {
				d_hocRB.setSelected(true);
			}

			d_ideal.setSelected(reac.isIdeal());
			
			// radiative fraction
			Variant radFrac = reac.getRadiativeFraction();
			// When the reaction uses the default radiative fraction, the checkbox is cleared and
			// the disabled field is filled with 0.35; otherwise the stored raw value is shown with
			// the checkbox on.
			if (radFrac.getType() == Variant.Type.DEFAULT) {
				d_radFracCB.setSelected(false);
				d_radFraction.setValue(0.35);
			} else {
				d_radFracCB.setSelected(true);
				d_radFraction.setValue(((UnitDouble) radFrac.val).getRawValue());
			}
			
			
			d_co.setValue(reac.getCOYield());
			d_soot.setValue(reac.getSootYield());
			d_hFraction.setValue(reac.getSootHFraction());
		}

		public void saveData(final Reaction reac) {
			// Both energy values are saved whatever the radio selection; the selection only sets
			// the energy type. The heat of combustion goes first, because an empty one resets the
			// release per unit mass oxygen to its default.
			reac.setHeatOfCombustion(d_hoc.getValue());
			reac.setEpumo2(d_epum.getValue());
			if (d_epumRB.isSelected()) {
				reac.setEnergyType(Reaction.EnergyRelease.EPUMO2);
			} else {
				reac.setEnergyType(Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
			}
			
			// save radiative fraction
			if (d_radFracCB.isSelected()) {
				reac.setRadiativeFraction(SIUS.newud(d_radFraction.getValue().doubleValue(), 28));
			} else {
				reac.setRadiativeFraction(null);
			}
			
			
			// Yields are stored as plain doubles; the hydrogen fraction is range-checked per field
			// and is not part of the yield sum.
			reac.setCOYield(d_co.getValue().doubleValue());
			reac.setSootYield(d_soot.getValue().doubleValue());
			reac.setSootHFraction(d_hFraction.getValue().doubleValue());
			reac.setIdeal(d_ideal.isSelected());
		}

		@Override
		public boolean validateData(final boolean showWarn, final boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}

			if (d_co.getValue().doubleValue() + d_soot.getValue().doubleValue() > 1) {
				if (showWarn) {
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Yield values must add up to one or less."));
				}

				if (allowModify) {
					// With allowModify set, the enclosing form switches to this tab so the
					// offending fields are visible.
					d_tabs.setSelectedComponent(d_byproductsPanel);
				}

				return false;
			}
			return true;
		}
	}

	/**
	 * Static nested editor for complex chemistry; it takes the species list through its
	 * constructor and shows one table row for every species in it.
	 */
	private static class ComplexReacEditor extends guiPanel {

		private static final long serialVersionUID = 1L;
		private final ExSpecList d_specList;
		private final guiComboBox<ExSpec> d_fuelCombo;
		private final guiTable d_chemTable;
		private final guiCheckBox d_heatOfCombustionCB;
		private final ValueField<UnitDouble> d_heatOfCombustionVF;

		private static final String OPT_REACTANT = Intl.intl("Reactant");
		private static final String OPT_PRODUCT = Intl.intl("Product");

		public ComplexReacEditor(final ExSpecList specList) {
			d_specList = specList;
			d_fuelCombo = new ExSpecComboBox(specList);
			d_heatOfCombustionCB = new guiCheckBox(Intl.intl("Heat of Combustion:"));
			d_heatOfCombustionVF = ValueFields.udFld(UnitSystem.getSource(48));			
			
			LinkStatus.link(d_heatOfCombustionCB, d_heatOfCombustionVF);
			// The table has three columns: species, a Reactant or Product choice, and the
			// magnitude of the stoichiometric coefficient.
			d_chemTable = guiTableUtil.fixedColumnTable(new String[] { Intl.intl("Species"), Intl.intl("Type"), Intl.intl("NU") }, new Class[] { ExSpec.class, String.class, Double.class }, 16);
			d_chemTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public void setValue(final Object value) {
					// Species cells show the species name, and an empty cell shows blank text.
					setText(value == null ? "" : ((ExSpec) value).getName());
				}
			});
			// Species rows are fixed by loadData; only the type and coefficient columns can be
			// edited.
			d_chemTable.setColumnEditable(0, false);

			d_chemTable.setColumnOptions(1, new String[] { OPT_REACTANT, OPT_PRODUCT });
			d_chemTable.setPreferredScrollableViewportSize(new Dimension(150, 200));

			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(d_heatOfCombustionCB, d_heatOfCombustionVF, 1.0);
			gb.addRow(Intl.intl("Fuel Species:"), d_fuelCombo, 1.0);
			gb.addRow(Intl.intl("Stoichiometric Coefficients:"));
			gb.addRow(new JScrollPane(d_chemTable), new double[] { 1.0, 1.0 }, new int[] { 0, 0 });
			gb.finalizeRows();
		}

		public void loadData(final Reaction reac) {
			Variant hoc = reac.getHeatOfCombustion();
			// A default heat of combustion clears the checkbox and shows zero in the current unit
			// system's unit; a constant one ticks the box and shows its value. Any other type
			// leaves both as they were.
			if (hoc.getType().equals(Variant.Type.DEFAULT)) {
				Unit hocUnit = ((EltaBex) Application.getApp()).getUnitSystem().getHeatOfCombustion();
				d_heatOfCombustionCB.setSelected(false);
				d_heatOfCombustionVF.setValue(new UnitDouble(0, hocUnit));
			} else if (hoc.getType().equals(Variant.Type.CONSTANT)) {
				d_heatOfCombustionCB.setSelected(true);
				d_heatOfCombustionVF.setValue(hoc.val);
			}
			
			d_fuelCombo.setSelectedItem(reac.getFuel());
			// Complex reactions, in contrast to simple reactions, have a sorted
			// species
			// list that is built during the load operation. This list is derived
			// from a flattening, then a sorting of the spec list.
			List<ExSpec> sortedSpecs = d_specList.flatten().stream().sorted((s1, s2) -> s1.getName().compareTo(s2.getName())).collect(Collectors.toList());

			// OK, now load the table with data!
			d_chemTable.clearRows();
			Map<ExSpec, Double> reactionChem = reac.getComplexStoichiometry();
			int row = 0;
			for (ExSpec spec : sortedSpecs) {
				// Set species and lookup nu value.
				d_chemTable.getModel().setValueAt(spec, row, 0);
				if (reactionChem.containsKey(spec)) {
					Double specLookup = reactionChem.get(spec);
					if (specLookup != null) {
						// The coefficient's sign picks the type and its magnitude goes in the NU
						// column: -2.0 shows Reactant 2.0, 1.5 shows Product 1.5, and 0.0 shows
						// Product 0.0.
						String sign = (specLookup < 0.0) ? OPT_REACTANT : OPT_PRODUCT;
						double abs = Math.abs(specLookup);
						d_chemTable.getModel().setValueAt(sign, row, 1);
						d_chemTable.getModel().setValueAt(abs, row, 2);
					} else {
						// In this case, we have a null entry for the species.
						// Default these values
						d_chemTable.getModel().setValueAt(OPT_REACTANT, row, 1);
						d_chemTable.getModel().setValueAt(0.0, row, 2);
					}
				} else {
					// The species is not part of the reaction.
					// Default these values
					d_chemTable.getModel().setValueAt(OPT_REACTANT, row, 1);
					d_chemTable.getModel().setValueAt(0.0, row, 2);
				}

				row++;
			}

			// Set the row boundary
			if (row > 0) {
				d_chemTable.setRowLimit(row);
			} else {
				d_chemTable.setRowLimit(1);
			}

			// Programmatic table filling is not a user edit, so the modified flag is reset.
			setModified(false);
		}

		public void saveData(final Reaction reac) {
			// Unchecked stores null as the heat of combustion; the field value is written only
			// when the box is ticked.
			if (d_heatOfCombustionCB.isSelected()) {
				reac.setHeatOfCombustion(d_heatOfCombustionVF.getValue());
			} else {
				reac.setHeatOfCombustion(null);
			}
			reac.setFuel(d_fuelCombo.getSelectedItem());
			Map<ExSpec, Double> newCompMap = new LinkedHashMap<>();
			int numRows = d_chemTable.getRowCount();
			if (numRows > 0) {
				for (int row = 0; row < numRows; row++) {
					Double tableVal = ((Double) d_chemTable.getValueAt(row, 2));
					// Rows with an empty or zero coefficient are skipped, so unused species never
					// enter the map.
					if (tableVal != null && tableVal != 0.0) {
						double val = tableVal;
						String sign = (String) d_chemTable.getValueAt(row, 1);
						if (sign != null) {
							// Reactants are stored as negative values, so Reactant 2.0 becomes
							// -2.0; a row with no type chosen is skipped.
							if (sign.equals(OPT_REACTANT)) {
								val *= -1.0;
							}
							newCompMap.put((ExSpec) d_chemTable.getValueAt(row, 0), val);
						}
					}
				}
			}
			// The map is rebuilt from the whole table and passed to the reaction on every save.
			reac.setComplexStoichiometry(newCompMap);
		}
	}
}
