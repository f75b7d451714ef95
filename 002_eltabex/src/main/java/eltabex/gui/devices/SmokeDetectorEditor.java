/*
 * Edits smoke detectors by pairing a free-point geometry editor with a data panel whose only input
 * is a combo box of smoke link models taken from the `PyroMod`. `create` builds a detector with an
 * empty name and the selected model, while `load` and `save` copy the model between a detector and
 * the panel. The panel checks that a model is selected, and its Edit button opens the model editor
 * and then restores a selection if one is lost.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SmokeLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

public class SmokeDetectorEditor extends ADevcEditor<SmokeDetector> {
	private final SmokeDetectorDataPanel d_dataPanel;

	/**
	 * One data panel is built per editor and reused for every `create`, `load` and `save`, so the
	 * combo's selection carries over between detectors.
	 */
	public SmokeDetectorEditor(PyroMod pyMod) {
		d_dataPanel = new SmokeDetectorDataPanel(pyMod);
	}

	@Override
	public String getDesc() {
		return Intl.intl("Smoke Detector");
	}

	@Override
	public String getDefName() {
		return Intl.intl("SD");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override
	public boolean validateData(Component parent, SmokeDetector loadedObj, boolean showWarn, boolean allowModify) {
		return true;
	}

	/**
	 * The name is left empty here, and the model is whatever the combo currently holds, which may
	 * be null.
	 */
	@Override
	public SmokeDetector create() {
		return new SmokeDetector("", d_dataPanel.getSmokeLinkModel());
	}

	@Override
	public void load(SmokeDetector sd) {
		d_dataPanel.setSmokeLinkModel(sd.getModel());
	}

	@Override
	public void save(SmokeDetector sd) {
		sd.setModel(d_dataPanel.getSmokeLinkModel());
	}

	public static class SmokeDetectorDataPanel extends guiPanel {
		private static final long serialVersionUID = 1165057042647528613L;

		private final guiComboBox<SmokeLinkModel> d_modelCombo;
		public SmokeDetectorDataPanel(PyroMod pyMod) {
			setLayout(new GridBagLayout());
			
			// The combo lists the same smoke link model collection whose default model is selected
			// below.
			d_modelCombo = new SmokeLinkModelComboBox(pyMod.getSmokeLinkModels());
			// Pinning the minimum size to the preferred size stops `GridBagLayout` from collapsing
			// the combo when the dialog is narrow.
			d_modelCombo.setMinimumSize(d_modelCombo.getPreferredSize());
			setSmokeLinkModel(pyMod.getSmokeLinkModels().getDefaultModel());
			
			JButton d_editSmokeLink = new JButton(Intl.intl("Edit") + "...");
			d_editSmokeLink.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// The currently selected model is passed in so the model editor can start on
					// it.
					Actions.editSmokeLinkModels(d_modelCombo.getSelectedItem());
					// If the selection is null after editing and models remain, the first one is
					// selected, so the panel keeps a valid choice and passes `validateData`.
					if(d_modelCombo.getSelectedItem() == null && d_modelCombo.getItemCount() > 0) {
						SmokeDetectorDataPanel.this.d_modelCombo.setSelectedIndex(0);
					}
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Model:"), d_modelCombo, d_editSmokeLink, 0);
			gb.finalizeRows();
		}
		
		public SmokeLinkModel getSmokeLinkModel() {
			return d_modelCombo.getSelectedItem();
		}
		
		public void setSmokeLinkModel(SmokeLinkModel slm) {
			d_modelCombo.setSelectedItem(slm);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;
			
			// A null selection fails validation: `showWarn` controls the message and `allowModify`
			// controls moving focus to the combo.
			if (d_modelCombo.getSelectedItem() == null) {
				if (showWarn)
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a model."));
				if (allowModify)
					d_modelCombo.requestFocus();
				return false;
				
			}
			return true;
		}
	}
}
