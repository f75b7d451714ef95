/*
 * Edits sprinkler devices through one data panel that the editor builds once and reuses for every
 * create, load and save. The panel holds a spray model combo, a dry pipe combo and a
 * LinkModelPanel that picks the activator. The activator is either a temperature link model or a
 * measured quantity with a setpoint, plus latch and initial-state flags. load pushes a sprinkler's
 * spray model, link model and pipe into these widgets, and save and create read them back.
 * LinkModelPanel builds a new link model object on every read rather than changing the one it
 * loaded.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.DryPipeComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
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
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;

public class SprinklerEditor extends ADevcEditor<Sprinkler> {
    /**
     * Created once in the constructor; create, load and save all read or write this single panel,
     * so its widgets carry over between edited sprinklers.
     */
    private final SprinklerDataPanel d_sprinklerDataPanel;

    public SprinklerEditor(PyroMod pyMod) {
        d_sprinklerDataPanel = new SprinklerDataPanel(pyMod);
    }

    public String getDesc() {
        return Intl.intl("Sprinkler");
    }

    public String getDefName() {
        return Intl.intl("SPRK");
    }

    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }

    public guiPanel getDataPanel() {
        return d_sprinklerDataPanel;
    }

    /**
     * Always accepts; the required-selection checks sit in the panels' own validateData methods
     * below.
     */
    public boolean validateData(Component parent, Sprinkler loadedObj, boolean showWarn, boolean allowModify) {
        return true;
    }

    /**
     * The base set is copied into a new HashSet, so adding "PROP" and "CTRL" leaves the set
     * returned by super unchanged.
     */
    public Set<String> getFDSPreviewTypes() {
        Set<String> types = new HashSet<String>(super.getFDSPreviewTypes());
        types.add("PROP");
        types.add("CTRL");
        return types;
    }

    /**
     * The new sprinkler starts with an empty name and a FreePointLoc, and takes its spray and link
     * models from the panel's current selections.
     */
    public Sprinkler create() {
        return new Sprinkler("", d_sprinklerDataPanel.getSprayModel(), d_sprinklerDataPanel.getLinkModel(), new FreePointLoc());
    }

    public void load(Sprinkler sprinkler) {
        d_sprinklerDataPanel.setSprayModel(sprinkler.getSprayModel());
        d_sprinklerDataPanel.setLinkModel(sprinkler.getLinkModel());
        d_sprinklerDataPanel.setPipe(sprinkler.getDryPipe());
    }

    /**
     * Writes the panel state into an existing sprinkler; unlike load, the link model is stored
     * together with a unit.
     */
    public void save(Sprinkler sprk) {
        UnitSystem us = EltaBex.getApp().getUnitSystem();

        // getLinkModel builds a fresh model on each call, so it is read once and the same object
        // serves both the unit lookup and the setter.
        Sprinkler.LinkModel newLinkModel = d_sprinklerDataPanel.getLinkModel();
        // The unit is looked up in the application's unit system at save time, from the unit type
        // of the link model's output quantity.
        sprk.setLinkModel(newLinkModel, us.getUnit(newLinkModel.getOutputQuantity().get().unitType));

        sprk.setSprayModel(d_sprinklerDataPanel.getSprayModel());
        sprk.setDryPipe(d_sprinklerDataPanel.getPipe());
    }

    // ------------------------------- GUI ----------------------------------

    public static class LinkModelPanel extends guiPanel {
        private static final long serialVersionUID = 1109286038572904723L;

        /**
         * In the ButtonGroup built below, this button and d_quantRB select which branch save and
         * validateData take.
         */
        private final guiRadioButton d_tradRB;
        private final guiComboBox<SprinklerLinkModel> d_linkCombo;
        private final guiRadioButton d_quantRB;
        private final guiComboBox<IQuantity> d_msrCombo;
        private final ValueField<UnitDouble> d_setpointFld;
        /**
         * Shared by both activator modes; save maps this box to the latch flag and d_initOnCB to
         * the initial state.
         */
        private final guiCheckBox d_triggerOnceCB = new guiCheckBox(Intl.intl("Trigger Only Once"));
        private final guiCheckBox d_initOnCB = new guiCheckBox(Intl.intl("Initially Activated"));

        /**
         * Defaults are applied only after the listener on d_msrCombo is registered. Selecting
         * TEMPERATURE then fires that listener, which switches the setpoint field's units before
         * the 74 °C default is stored.
         */
        public LinkModelPanel(PyroMod pyMod) {
            super(new GridBagLayout());

            d_tradRB = new guiRadioButton(Intl.intl("Temperature Link:"));
            d_linkCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
            JButton editLinkBtn = new JButton(Intl.intl("Edit..."));
            // Opens the link model editor on the current choice; if the combo has no selection
            // afterwards but still holds items, the first item is selected.
            editLinkBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Actions.editSprinklerLinkModels((SprinklerLinkModel)d_linkCombo.getSelectedItem());
                    if (d_linkCombo.getSelectedItem() == null && d_linkCombo.getItemCount() > 0) {
                        d_linkCombo.setSelectedIndex(0);
                    }
                }
            });
            LinkStatus.link(d_tradRB, new Component[] { d_linkCombo, editLinkBtn });

            d_quantRB = new guiRadioButton(Intl.intl("Quantity:"));
            // Restricts the quantity combo to the quantities that Sprinkler.QuantityModel's filter
            // accepts.
            Predicate<Quantity> filter = Sprinkler.QuantityModel.getQuantityFilter();
            d_msrCombo = new QuantityComboBox(filter);

            d_setpointFld = ValueFields.udFld(UnitSystem.getSource(28));

            // Each selection change fires both DESELECTED and SELECTED events; acting only on
            // SELECTED switches the setpoint field's unit source once, to the new quantity's unit
            // type.
            d_msrCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        IQuantity m = (IQuantity)d_msrCombo.getSelectedItem();
                        IUnitSrc u = UnitSystem.getSource(m.get().unitType);
                        ValueFields.setUnitSource(d_setpointFld, u);
                    }
                }
            });

            LinkStatus.link(d_quantRB, new Component[] { d_msrCombo, d_setpointFld });

            // Makes the two modes mutually exclusive, so exactly one branch of save applies.
            ButtonGroup bg = new ButtonGroup();
            bg.add(d_tradRB);
            bg.add(d_quantRB);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_tradRB, d_linkCombo, 1.0, editLinkBtn, 0);
            gb.addRow(d_quantRB, d_msrCombo, 1.0, d_setpointFld, 0);
            gb.addRow(d_triggerOnceCB, 0);
            gb.addRow(d_initOnCB, 0);
            gb.finalizeRows();

            d_tradRB.setSelected(true);
            d_msrCombo.setSelectedItem(Quantity.TEMPERATURE.create());
            d_setpointFld.setValue(new UnitDouble(74.0, SI.CELSIUS));
            d_triggerOnceCB.setSelected(true);
        }

        /**
         * The model must be a TraditionalModel or a QuantityModel; any other subtype reaches the
         * QuantityModel cast.
         */
        public void load(Sprinkler.LinkModel model) {
            if (model instanceof Sprinkler.TraditionalModel) {
                d_tradRB.setSelected(true);
                d_linkCombo.setSelectedItem(((Sprinkler.TraditionalModel)model).d_link);
            } else {
                Sprinkler.QuantityModel qmodel = (Sprinkler.QuantityModel)model;
                d_quantRB.setSelected(true);
                // Selecting the quantity first fires the item listener, which sets the setpoint
                // units before the next line stores the value.
                d_msrCombo.setSelectedItem(qmodel.d_quantity);
                d_setpointFld.setValue(qmodel.d_setPoint);
            }

            // Both flags live on the base LinkModel and are restored whichever mode was loaded.
            d_initOnCB.setSelected(model.d_initState);
            d_triggerOnceCB.setSelected(model.d_latch);
        }

        /**
         * Returns a new model built from the selected mode only. With the temperature button
         * selected, the quantity and setpoint widgets are ignored.
         */
        public Sprinkler.LinkModel save() {
            boolean initOn = d_initOnCB.isSelected();
        	boolean latch = d_triggerOnceCB.isSelected();

        	if (d_tradRB.isSelected()) {
        	    return new Sprinkler.TraditionalModel(d_linkCombo.getSelectedItem(), initOn, latch);
        	}

        	return new Sprinkler.QuantityModel(d_msrCombo.getSelectedItem(), d_setpointFld.getValue(), initOn, latch);
        }

        /**
         * Only temperature mode has its own check here, for an empty link combo. Quantity mode
         * passes unless super fails.
         */
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            if (d_tradRB.isSelected()) {
                if (d_linkCombo.getSelectedItem() == null) {
                    // showWarn controls the message dialog and allowModify controls moving focus;
                    // both are independent, and false is returned either way.
                    if (showWarn) {
                        guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a link model."));
                    }

                    if (allowModify) {
                        d_linkCombo.requestFocus();
                    }

                    return false;
                }
            }

            return true;
        }
    }

    public static class SprinklerDataPanel extends guiPanel {
        private static final long serialVersionUID = -555686495219689805L;

        private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

        private final LinkModelPanel d_linkModPnl;
        private final SprayModelComboBox d_sprayCombo;
        private final guiComboBox<DryPipe> d_dryPipeCombo;

        /**
         * Lays out four rows in order: spray model, dry pipe, the Activator title, and the
         * LinkModelPanel.
         */
        public SprinklerDataPanel(PyroMod pyMod) {
            setLayout(new GridBagLayout());

            int row = 0;

            guiLabel sprayLab = new guiLabel(Intl.intl("Spray Model") + ":");

            d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels());

            JButton d_editSpray = new JButton(Intl.intl("Edit") + "...");
            // After the spray model editor closes, an empty selection with items still present
            // gets the same default rule as at construction, not simply the first item.
            d_editSpray.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Actions.editSprayModel((SprayModel)d_sprayCombo.getSelectedItem());
                    if (d_sprayCombo.getSelectedItem() == null && d_sprayCombo.getItemCount() > 0) {
                        selectDefault(pyMod);
                    }
                }
            });

            // Gives the combo an initial selection before any sprinkler is loaded.
            selectDefault(pyMod);

            guiLabel pipeLbl = new guiLabel(Intl.intl("Dry Pipe:"));
            // Offers dry pipes drawn from the model's device list; "New..." runs the shared
            // NEW_DRY_PIPE_ACTION.
            d_dryPipeCombo = new DryPipeComboBox(pyMod.getDevices());
            JButton newPipeBtn = new JButton(Intl.intl("New..."));
            newPipeBtn.addActionListener(Actions.NEW_DRY_PIPE_ACTION);

            TitleSeparator linkTitle = new TitleSeparator(Intl.intl("Activator"));

            d_linkModPnl = new LinkModelPanel(pyMod);

            // now let's add the components...
            ++row;
            // row is incremented before use, so the first grid row is 1; the title and link panel
            // rows span all three columns.
            GridBagUtil.add(this, sprayLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_sprayCombo, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_editSpray, 2, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            ++row;
            GridBagUtil.add(this, pipeLbl, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_dryPipeCombo, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, newPipeBtn, 2, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            ++row;
            GridBagUtil.add(this, linkTitle, 0, row, 3, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            ++row;
            GridBagUtil.add(this, d_linkModPnl, 0, row, 3, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        }

        /**
         * Prefers the default water spray that the spray model list derives from the particle
         * list. If it returns null, the first entry of LIQUID particle type is chosen.
         */
        private void selectDefault(PyroMod pyMod) {
            SprayModel defSpray = pyMod.getSprayModels().getDefaultWaterSpray(pyMod.getPartList());
            
            if (defSpray != null) {
                d_sprayCombo.setSelectedItem(defSpray);
            } else {
                d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
            }
        }

        public SprayModel getSprayModel() {
            return d_sprayCombo.getSelectedItem();
        }

        public void setSprayModel(SprayModel spray) {
            d_sprayCombo.setSelectedItem(spray);
        }

        public DryPipe getPipe() {
            return d_dryPipeCombo.getSelectedItem();
        }

        public void setPipe(DryPipe pipe) {
            d_dryPipeCombo.setSelectedItem(pipe);
        }

        /**
         * Delegates to LinkModelPanel.save, so each call returns a new link model object.
         */
        public Sprinkler.LinkModel getLinkModel() {
        	return d_linkModPnl.save();
        }

        public void setLinkModel(Sprinkler.LinkModel spkLink) {
            d_linkModPnl.load(spkLink);
        }

        /**
         * A spray model is required; the dry pipe selection is not checked, so a null pipe passes.
         */
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
            	return false;
            }

            if (d_sprayCombo.getSelectedItem() == null) {
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a spray model."));
                }

                if (allowModify) {
                    d_sprayCombo.requestFocus();
                }

                return false;
            }

            return true;
        }
    }
}
