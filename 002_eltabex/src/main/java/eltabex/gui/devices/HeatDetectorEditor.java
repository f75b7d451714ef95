/*
 * Edits heat detectors, whose only setting is a heat link model chosen from the module's list. An
 * Edit button next to the list opens the link models for editing. Load, save and create simply
 * move the selected model between the panel and the detector. The editor-level validateData always
 * accepts, while the panel's own validateData rejects an empty link selection.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.HeatLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

/**
 * Editor for heat detectors.
 */
public class HeatDetectorEditor extends ADevcEditor<HeatDetector> {

    private final HeatDetectorDataPanel d_dataPanel;

    public HeatDetectorEditor(PyroMod pyMod) {
        d_dataPanel = new HeatDetectorDataPanel(pyMod);
    }

    @Override
    public String getDesc() {
        return Intl.intl("Heat Detector");
    }

    @Override
    public String getDefName() {
        return Intl.intl("HD");
    }

    @Override
    public void load(HeatDetector heatDetector) {
        d_dataPanel.setHeatLinkModel(heatDetector.getModel());
    }

    @Override
    public HeatDetector create() {
        // The detector is created with an empty name, the selected model (null if nothing is
        // selected) and a new free-point location.
        return new HeatDetector("", d_dataPanel.getHeatLinkModel(), new FreePointLoc());
    }

    @Override
    public void save(HeatDetector hd) {
        hd.setModel(d_dataPanel.getHeatLinkModel());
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
	public boolean validateData(Component parent, HeatDetector loadedObj,
            boolean showWarn, boolean allowModify) {
		// Always true here; the null-link check is done in the data panel's validateData.
		return true;
	}

    public static class HeatDetectorDataPanel extends guiPanel {

        private static final long serialVersionUID = -5913785177024606267L;
        private final guiComboBox<HeatLinkModel> d_linkCombo;

        public HeatDetectorDataPanel(PyroMod pyMod) {
            super();

            setLayout(new GridBagLayout());


            // The combo is filled from the module's heat link models.
            d_linkCombo = new HeatLinkModelComboBox(pyMod.getHeatLinkModels());
            d_linkCombo.setMinimumSize(d_linkCombo.getPreferredSize());

            final JButton d_editHeatLink = new JButton(Intl.intl("Edit")+"...");
            d_editHeatLink.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Actions.editHeatLinkModels(d_linkCombo.getSelectedItem());
                    // When the call returns with no selection, the first model is selected if the
                    // list is not empty, so the detector does not end up with no link. An empty
                    // list leaves the selection null.
                    if (d_linkCombo.getSelectedItem() == null && d_linkCombo.getItemCount() > 0) {
                        d_linkCombo.setSelectedIndex(0);
                    }
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Link:"), d_linkCombo, d_editHeatLink, 0);
            gb.finalizeRows();
        }

        public HeatLinkModel getHeatLinkModel() {
            return d_linkCombo.getSelectedItem();
        }

        public void setHeatLinkModel(HeatLinkModel hlm) {
            d_linkCombo.setSelectedItem(hlm);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {

            // The base checks run first; a failure there returns before the link is checked.
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            // A missing link always fails validation. showWarn only decides whether a message is
            // shown, and allowModify only decides whether focus moves to the combo so the user can
            // fix it.
            if (d_linkCombo.getSelectedItem() == null) {
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a link."));
                }

                if (allowModify) {
                    d_linkCombo.requestFocus();
                }
                return false;
            }

            return true;
        }
    }
}
