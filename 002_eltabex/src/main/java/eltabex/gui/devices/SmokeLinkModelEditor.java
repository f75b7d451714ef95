/*
 * Edits a smoke link model in a two-tab panel: description, obscuration threshold, smoke species
 * and detector specification on one tab, and custom FDS parameters on the other. The specification
 * combo switches a `CardLayout` between the Heskestad length field and the four Cleary coefficient
 * fields. `init` fills every field from a model and clears the modified flag. Both `preview` and
 * `commit` write the fields back through `save`, and `commit` runs that write as a task of the
 * application's task manager. Observers register on the shared editor panel, which tracks the
 * modified state.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.Task;

/**
 * Provides a user interface for editing/creating SmokeLinkModels.
 *
 */
public class SmokeLinkModelEditor implements IEditor<SmokeLinkModel> {

	private final guiPanel d_edPanel;

	private final guiTextField d_fyi;
	private final ValueField<UnitDouble> d_ot;
	private final ExSpecComboBox d_smokeSpecies;	
	/**
	 * The selected string names the visible card and also decides which specification type `save`
	 * builds.
	 */
	private final guiComboBox<String> d_cb;
	private final ValueField<UnitDouble> d_hlen;
	private final ValueField<Double> d_cAlphaC;
	private final ValueField<Double> d_cBetaC;
	private final ValueField<Double> d_cAlphaE;
	private final ValueField<Double> d_cBetaE;
	
	private final CustomFDSPanel d_customPanel;
		
	/**
	 * These exact string instances serve as combo items, card names and `==` comparison keys in
	 * the listener and in `save`.
	 */
	private static final String HESKESTAD = Intl.intl("Heskestad Model");
	private static final String CLEARY    = Intl.intl("Cleary Model");

	private static UnitSystem getUnits() {
		return EltaBex.getApp().getUnitSystem();
	}
	public SmokeLinkModelEditor() {

		guiPanel propPnl = new guiPanel(new GridBagLayout());
		guiLabel fyiLbl = new guiLabel(Intl.intl("Description:"));
		d_fyi = new guiTextField();
				
		// !!! parameterize columns
		d_customPanel = new CustomFDSPanel(6);
		
		d_ot = ValueFields.udFld(UnitSystem.getSource(31));

		// `r` is the `GridBagLayout` row of the properties tab and is advanced after each
		// label/field pair.
		int r = 1;
		GridBagUtil.add(propPnl, fyiLbl, 0, r, 1, 1, 0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(propPnl,  d_fyi, 1, r, 5, 1, 0, 0, 6,  6, 2, 1., 0., GridBagConstraints.WEST);
		r++;
		Component otLab = new guiLabel(Intl.intl("Obscuration Threshold") + ":");
		GridBagUtil.add(propPnl,   otLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(propPnl,     d_ot, 1, r, 1, 1, 0, 0, 6,  6, 0, 0., 0., GridBagConstraints.WEST);
		r++;
		guiLabel smokeSpecLbl = new guiLabel(Intl.intl("Smoke Species:"));
		d_smokeSpecies = new ExSpecComboBox(EltaBex.getApp().getMediator().getExSpecList(), null, Intl.intl("Default"));
		GridBagUtil.add(propPnl, smokeSpecLbl,  0, r, 1, 1, 0, 0, 6, 6, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(propPnl,  d_smokeSpecies,  1, r, 2, 1, 0, 0, 6, 0, 0, 1., 0., GridBagConstraints.WEST);
		
		
		
		r++;
		guiLabel optLab = new guiLabel(Intl.intl("Detector Specification") + ":");
		// Heskestad is listed first, so it is the initial selection, matching the listener's
		// starting `last` value.
		String[] options = {HESKESTAD, CLEARY};
		d_cb = new guiComboBox<String>(options);
		
		CardLayout cards = new CardLayout(0,0);
		guiPanel cardPanel = new guiPanel(cards);
		guiPanel hPanel = new guiPanel(new GridBagLayout());
		guiPanel cPanel = new guiPanel(new GridBagLayout());
		

		cardPanel.add(hPanel, HESKESTAD);
		cardPanel.add(cPanel, CLEARY);
		cards.addLayoutComponent(hPanel, HESKESTAD);
		cards.addLayoutComponent(cPanel, CLEARY);
		
		GridBagUtil.add(propPnl,    optLab,  0, r,  1, 1, 0, 0, 12, 12, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(propPnl,      d_cb,  1, r,  2, 1, 0, 0, 12,  6, 0, 0., 0., GridBagConstraints.WEST);
		r++;
		GridBagUtil.add(propPnl,  cardPanel,  0, r,  3, 1, 0, 30,  0,  0, 1, 1., 1., GridBagConstraints.NORTHWEST);



		// Shows the card matching the selected detector specification.
		d_cb.addActionListener(new ActionListener() {
			// `last` is compared by reference to skip events that do not change the item. A real
			// change flips the card and marks the editor modified.
			private Object last = HESKESTAD;
			@Override
			public void actionPerformed(ActionEvent evt) {
				Object cur = d_cb.getSelectedItem();
				if(cur != last) {
					cards.show(cardPanel, d_cb.getSelectedItem().toString());
					d_edPanel.setModified(true);
					last = cur;
				}
			}
		});
		
		d_hlen = ValueFields.udFld(UnitSystem.getSource(0));
		Component hlenLab = new guiLabel(Intl.intl("Characteristic Length") + ":");
		GridBagUtil.add(hPanel,   hlenLab, 0, 0, 1, 1, 0, 0, 0, 12, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(hPanel,     d_hlen, 1, 0, 1, 1, 0, 0, 0,  6, 0, 0., 0., GridBagConstraints.EAST);
		GridBagUtil.addGlue(hPanel);

		// Cleary coefficients are plain doubles without units, unlike the Heskestad length.
		d_cAlphaC = ValueFields.doubleFld();
		d_cBetaC  = ValueFields.doubleFld();
		d_cAlphaE = ValueFields.doubleFld();
		d_cBetaE  = ValueFields.doubleFld();
		
		Component alphaCLab = new guiLabel("Alpha C:");
		Component betaCLab  = new guiLabel("Beta C:");
		Component alphaELab = new guiLabel("Alpha E:");
		Component betaELab  = new guiLabel("Beta E:");

		GridBagUtil.add(cPanel, alphaCLab, 0, 0, 1, 1, 0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(cPanel,   d_cAlphaC, 1, 0, 1, 1, 0, 0, 6, 30, 2, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(cPanel, betaCLab,  0, 1, 1, 1, 0, 0, 0, 12, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(cPanel,   d_cBetaC,  1, 1, 1, 1, 0, 0, 0, 30, 2, 0., 0., GridBagConstraints.WEST);

		GridBagUtil.add(cPanel, alphaELab, 2, 0, 1, 1, 0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(cPanel,   d_cAlphaE, 3, 0, 1, 1, 0, 0, 6,  0, 2, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(cPanel, betaELab,  2, 1, 1, 1, 0, 0, 0, 12, 0, 0., 0., GridBagConstraints.WEST);
		GridBagUtil.add(cPanel,   d_cBetaE,  3, 1, 1, 1, 0, 0, 0,  0, 2, 0., 0., GridBagConstraints.WEST);
	
		GridBagUtil.addGlue(cPanel);
		// final assembly of UI elements.
		propPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(Intl.intl("Properties"), propPnl);
		tabs.addTab(Intl.intl("Advanced"   ), d_customPanel);
		
		d_edPanel = new guiPanel(new BorderLayout());
		d_edPanel.add(tabs, BorderLayout.CENTER);

		// With a null model the panel starts disabled, and the modified flag set by any earlier
		// event is cleared.
		init(null);
	}

	/**
	 * Adds observer to be notified of modifications to this editor
	 */
	public void addObserver(Observer o) {
		d_edPanel.addObserver(o);
	}

	/**
	 * Removes observer so that it is no longer notified of modifications to
	 * this object
	 */
	public void removeObserver(Observer o) {
		d_edPanel.removeObserver(o);
	}

	/**
	 * A null model only disables the panel and leaves the field values untouched.
	 */
	public void init(SmokeLinkModel model) {
		d_edPanel.setEnabled(model != null);
		if (model != null) {
			d_fyi.setText(model.getFYI());
			// Both specification cards are first reset from default instances, so the card the
			// model does not use shows defaults instead of values left from a previous model.
			initSpec(new SmokeLinkModel.Cleary());
			initSpec(new SmokeLinkModel.Heskestad());
			d_ot.setValue(model.getActivationObscuration());
			// The model's own specification is applied last, so its values and its combo selection
			// win over the defaults above.
			initSpec(model.getSpec());
			d_smokeSpecies.setSelectedItem(model.getSmokeSpecies());
			d_customPanel.load(model);
		}

		// Loading changes the combo and so fires the listener, which sets the modified flag.
		// Clearing the flag here keeps a freshly loaded model unmodified.
		d_edPanel.setModified(false);
	}
	/**
	 * Only Heskestad and Cleary specifications are handled, and any other `ISpec` leaves the
	 * fields as they are. Each branch also selects the matching combo item, which switches the
	 * card.
	 */
	private void initSpec(SmokeLinkModel.ISpec spec){
		if(spec instanceof SmokeLinkModel.Heskestad) {
			SmokeLinkModel.Heskestad hmodel = (SmokeLinkModel.Heskestad) spec;
			d_cb.setSelectedItem(HESKESTAD);
			d_hlen.setValue(hmodel.d_length);
		} else if(spec instanceof SmokeLinkModel.Cleary) {
			SmokeLinkModel.Cleary cmodel = (SmokeLinkModel.Cleary) spec;
			d_cb.setSelectedItem(CLEARY);
			d_cAlphaC.setValue(cmodel.d_cAlpha);
			d_cBetaC .setValue(cmodel.d_cBeta );
			d_cAlphaE.setValue(cmodel.d_eAlpha);
			d_cBetaE .setValue(cmodel.d_eBeta );
		}
	}

	/**
	 * Flag to monitor any modification in Model being edited
	 */
	public boolean isModified() {
		return d_edPanel.isModified();
	}

	/**
	 * Saves the editor's values into the given model as an undoable task.
	 * @param model the model to update
	 */
	public SmokeLinkModel commit(final SmokeLinkModel model) {
		// Callers must pass a model and commit only after a change, as these assertions require.
		assert(model != null);
		assert(isModified());

		Task t = new AOneTimeTask() {
			public void run() {
				save(model);
			}
		};
		// The write runs through the task manager under this label instead of being applied
		// directly, unlike `preview`.
		EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Smoke Detector Model"));
		// After committing, the editor counts as unmodified until the next change.
		d_edPanel.setModified(false);

		return model;
	}

	public boolean validateData(boolean showWarn, boolean allowModify) {
		return d_edPanel.validateData(showWarn, allowModify);
	}

	public guiPanel getEditorPanel() {
		return d_edPanel;
	}

	/**
	 * Saves the editor's values into the given object for previewing.
	 */
	public SmokeLinkModel preview(SmokeLinkModel previewObj) {
		// The values are written straight into `previewObj` without the task manager, and the
		// modified flag is left as it is.
		save(previewObj);
		return previewObj;
	}

	// helper method used for preview and commit.
	private void save(SmokeLinkModel model) {
		model.setFYI(d_fyi.getText());
		final UnitDouble obs = d_ot.getValue();
		model.setActivationObscuration(obs);
		final ExSpec spec = d_smokeSpecies.getSelectedItem();
		model.setSmokeSpecies(spec);
		// The specification is rebuilt from the card that is selected now, so values typed into
		// the hidden card are dropped. For example, choosing Cleary saves only the four
		// coefficients and discards the Heskestad length.
		if(d_cb.getSelectedItem() == HESKESTAD) {
			model.setSpec(new SmokeLinkModel.Heskestad(d_hlen.getValue()));
		} else if(d_cb.getSelectedItem() == CLEARY) {
			model.setSpec(new SmokeLinkModel.Cleary(d_cAlphaC.getValue(), d_cBetaC.getValue(), d_cAlphaE.getValue(), d_cBetaE.getValue()));
		}
		// The custom FDS panel writes its values last, after the standard properties are set.
		d_customPanel.save(model);
	}
}
