/*
 * Edits sprinkler link devices, whose only data is a sprinkler link model picked from PyroMod's
 * list in one combo box. create builds a new link with an empty name, the selected model and a
 * FreePointLoc. load and save copy just that model between the device and the combo. The
 * editor-level validateData always accepts, while the panel rejects an empty selection.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

public class SprinklerLinkEditor extends ADevcEditor<SprinklerLink> {
    /**
     * Built once and shared by create, load and save, so the last selected model carries over to
     * the next new link.
     */
    private final SprinklerLinkDataPanel d_dataPanel;

    public SprinklerLinkEditor(PyroMod pyMod) {
        d_dataPanel = new SprinklerLinkDataPanel(pyMod);
    }

    public String getDesc() {
        return Intl.intl("Sprinkler Link");
    }

    public String getDefName() {
        return Intl.intl("SLINK");
    }

    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }

    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    /**
     * Always accepts; the empty-selection check is in SprinklerLinkDataPanel.validateData.
     */
    public boolean validateData(Component parent, SprinklerLink loadedObj, boolean showWarn, boolean allowModify) {
        return true;
    }

    public SprinklerLink create() {
        return new SprinklerLink("", d_dataPanel.getSprinklerLinkModel(), new FreePointLoc());
    }

    public void load(SprinklerLink sl) {
        d_dataPanel.setSprinklerLinkModel(sl.getModel());
    }

    public void save(SprinklerLink link) {
        link.setModel(d_dataPanel.getSprinklerLinkModel());
    }

    // ------------------------------- GUI ----------------------------------

    public static class SprinklerLinkDataPanel extends guiPanel {
        private static final long serialVersionUID = 7485619082615631763L;

        private final guiComboBox<SprinklerLinkModel> d_typeCombo;

        public SprinklerLinkDataPanel(PyroMod pyMod) { 
            setLayout(new GridBagLayout());

            d_typeCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
            // GridBagLayout falls back to minimum sizes when space is short, so pinning the
            // minimum to the preferred size stops the combo from collapsing.
            d_typeCombo.setMinimumSize(d_typeCombo.getPreferredSize());
            JButton d_editSprinkLink = new JButton(Intl.intl("Edit") + "...");
            d_editSprinkLink.addActionListener(new ActionListener() {
                // After editing, if nothing is selected but items remain, the first model is
                // selected so the combo does not stay empty.
                public void actionPerformed(ActionEvent e) {
                    Actions.editSprinklerLinkModels((SprinklerLinkModel)d_typeCombo.getSelectedItem());
                    if (d_typeCombo.getSelectedItem() == null && d_typeCombo.getItemCount() > 0) {
                        d_typeCombo.setSelectedIndex(0);
                    }
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Type:"), d_typeCombo, d_editSprinkLink, 0);
            gb.finalizeRows();
        }

        public SprinklerLinkModel getSprinklerLinkModel() {
            return d_typeCombo.getSelectedItem();
        }

        public void setSprinklerLinkModel(SprinklerLinkModel spl) {
            d_typeCombo.setSelectedItem(spl);
        }

        /**
         * Runs super's checks first, then requires a selected type. It shows a warning only when
         * showWarn is set and moves focus only when allowModify is set.
         */
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            } else if (d_typeCombo.getSelectedItem() == null) {
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a type."));
                }

                if (allowModify) {
                    d_typeCombo.requestFocus();
                }

                return false;
            } else {
                return true;
            }
        }
    }
}
