/*
 * Builds the property editor for HVAC ducts inside a model-object dialog. load copies the values
 * shared by one or more selected ducts into Swing widgets, and save writes them back, leaving
 * length and shape untouched when no radio button is selected. Each duct property is reached
 * through a small prop object pairing a getter and a setter, so Composite can read or write it
 * across the whole selection. The Flow Model tab holds a card panel of flow device editors picked
 * from a combo box; on save, the props owned only by unchosen editors are reset before the chosen
 * one saves. Node ends are written last, and loss bridges at a node a duct no longer touches are
 * removed from the domain.
 */
package eltabex.gui.geom;

import static melvotra.util.Property.ofNullable;
import static eltabex.domain.hvac.HvacDuct.FrictionType.EXPLICIT;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import melvotra.util.Property;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuct.AirflowObj;
import eltabex.domain.hvac.HvacDuct.FrictionType;
import eltabex.domain.hvac.HvacDuct.Shape;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Pair;

/**
 * Implements the dialog's editor contract for HvacDuct: add lays out the main rows, getExtraTabs
 * supplies the Flow Model tab, and load and save move values between the widgets and a collection
 * of ducts that may hold several ducts at once.
 */
public class DuctEditor implements ModelObjectDialog.IEditor<HvacDuct> {
    private final PyroMod d_domain;
    private final guiTextField d_nameFld;
    private final guiTextField d_fyi;
    private final ValueField<UnitDouble> d_areaFld;
    private final ValueField<UnitDouble> d_perimeterFld;
    private final ValueField<UnitDouble> d_diaFld;
    private final guiRadioButton d_autoLenRB;
    private final guiRadioButton d_fixedLenRB;
    private final ValueField<UnitDouble> d_lengthFld;
    private final guiRadioButton d_circularBtn;
    private final guiRadioButton d_nonCircularBtn;
    private final guiComboBox<HvacNode> d_fromNodeCB;
    private final guiComboBox<HvacNode> d_toNodeCB;
    /**
     * Warning icons beside the two node combos; updateValidationFlares alone decides whether each
     * is visible.
     */
    private final guiLabel d_flare1;
    private final guiLabel d_flare2;
    private final guiPanel d_flowPnl;
    private final ValueField<UnitDouble> d_forwardLossFld;
    private final ValueField<UnitDouble> d_reverseLossFld;
    private final guiComboBox<FrictionType> d_roughnessTypeCB;
    private final ValueField<UnitDouble> d_roughFld;
    /**
     * Picks which flow device card is shown and, on save, which device type is written; its model
     * refuses editors whose panel is disabled.
     */
    private final guiComboBox<IFlowDevcEditor> d_flowDevcEditorCB;

    /**
     * Main properties panel. Its validateData runs guiPanel's own check first and then this
     * editor's, and the node listeners call it silently before refreshing the automatic length
     * label.
     */
    private guiPanel d_dlgPanel;
    /**
     * Read by updateValidationFlares: when it holds exactly one duct, an empty node end also
     * raises a flare.
     */
    private Collection<? extends HvacDuct> d_ducts = Collections.EMPTY_LIST;

    public DuctEditor(PyroMod mod, guiTextField nameFld) {
        d_dlgPanel = new guiPanel() {
            private static final long serialVersionUID = 9115036219863490523L;

            @Override
            public boolean validateData(boolean showWarn, boolean allowModify) {
                // Short-circuits, so the editor-level check runs only after the base check passes.
                if (!super.validateData(showWarn, allowModify)) {
                    return false;
                }
                return DuctEditor.this.validateData(d_dlgPanel, showWarn, allowModify);
            }
        };
        d_domain = mod;
        d_nameFld = nameFld;

        d_fyi = new guiTextField();
        d_fyi.setToolTipText(Intl.intl("FYI"));

        // Offers every FrictionType; the renderer below shows each constant's displayName in place
        // of its toString.
        d_roughnessTypeCB = new guiComboBox<>(FrictionType.values());
        d_roughnessTypeCB.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The default renderer sets text from toString first; displayName then replaces it
                // for FrictionType values, while anything else, such as null, keeps the default
                // text.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof FrictionType) {
                    setText(((FrictionType) value).displayName);
                }
                return this;
            }
        });
        // Null is allowed because load puts null here when the ducts share no single roughness.
        d_roughFld = ValueFields.udFld(UnitSystem.getSource(0));
        d_roughFld.setNullAllowed(true);
        // Shows the roughness value only while EXPLICIT is selected; a null selection, which load
        // sets for mixed ducts, hides it. Validating the parent lets the layout close or reopen
        // the gap, and before the field is added to a panel there is no parent to validate.
        d_roughnessTypeCB.addItemListener(e -> {
            FrictionType type = (FrictionType) d_roughnessTypeCB.getSelectedItem();
            boolean showField = type != null && type.equals(EXPLICIT);
            d_roughFld.setEnabled(showField);
            d_roughFld.setVisible(showField);
            if (d_roughFld.getParent() != null) {
                d_roughFld.getParent().validate();
            }
        });
        // Set after the listener is attached, so any selection change it causes also sets the
        // field's visibility.
        d_roughnessTypeCB.setSelectedItem(EXPLICIT);

        d_circularBtn = new guiRadioButton(Intl.intl("Circular"));
        d_nonCircularBtn = new guiRadioButton(Intl.intl("Non-circular"));
        new guiButtonGroup(d_circularBtn, d_nonCircularBtn);
        guiLabel areaLbl = new guiLabel(Intl.intl("Area:"));
        d_areaFld = ValueFields.udFld(UnitSystem.getSource(79));
        guiLabel diaLbl = new guiLabel(Intl.intl("Diameter:"));
        d_diaFld = ValueFields.udFld(UnitSystem.getSource(0));
        guiLabel perLbl = new guiLabel(Intl.intl("Perimeter:"));
        d_perimeterFld = ValueFields.udFld(UnitSystem.getSource(0));
        LinkStatus.link(d_nonCircularBtn, areaLbl, d_areaFld, perLbl, d_perimeterFld);
        LinkStatus.link(d_circularBtn, diaLbl, d_diaFld);

        // Null lets load show an empty field for a mixed selection; save passes these values
        // through ofNullable.
        Stream.of(d_areaFld, d_diaFld, d_perimeterFld).forEach(fld -> fld.setNullAllowed(true));

        d_autoLenRB = new guiRadioButton(Intl.intl("Automatic"));
        d_autoLenRB.setToolTipText(Intl.intl("Length is calculated as the distance"
                + " between the connected nodes."));
        d_fixedLenRB = new guiRadioButton(Intl.intl("Fixed:"));
        // Null is allowed for mixed lengths; load fills in 1.0 metre when the ducts share
        // automatic length, so choosing Fixed starts from a value.
        d_lengthFld = ValueFields.udFld(UnitSystem.getSource(0));
        d_lengthFld.setNullAllowed(true);
        LinkStatus.link(d_fixedLenRB, d_lengthFld);
        new guiButtonGroup(d_autoLenRB, d_fixedLenRB);

        d_fromNodeCB = new PyroComboBox<>(mod.getObstructions(), HvacNode.class);
        d_flare1 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
        d_flare1.setToolTipText(Intl.intl("Node must be unique."));

        d_toNodeCB = new PyroComboBox<>(mod.getObstructions(), HvacNode.class);
        d_flare2 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
        d_flare2.setToolTipText(Intl.intl("Node must be unique."));

        // Both combos share one listener, so changing either end re-checks both flares.
        ItemListener flareListener = e -> updateValidationFlares();
        d_fromNodeCB.addItemListener(flareListener);
        d_toNodeCB.addItemListener(flareListener);

        // Item listeners also fire on deselection, so only the SELECTED event goes on. The panel
        // is then validated with warnings and focus changes off, and the label is refreshed only
        // if that passes.
        ItemListener autoLenLnr = e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;  // not selection event
            }
            if (!d_dlgPanel.validateData(false, false)) {
                return;  // not yet valid
            }
            updateAutoLbl();
        };
        d_fromNodeCB.addItemListener(autoLenLnr);
        d_toNodeCB.addItemListener(autoLenLnr);

        d_forwardLossFld = ValueFields.udFld(UnitSystem.getSource(28));
        d_reverseLossFld = ValueFields.udFld(UnitSystem.getSource(28));
        Stream.of(d_forwardLossFld, d_reverseLossFld).forEach(fld -> fld.setNullAllowed(true));

        /* flow device editors */
        CardLayout flowDevcLayout = new CardLayout();
        // The list order is the combo order; index 0, NoDevcPnl, is where load falls back when the
        // current editor is disabled.
        final List<? extends IFlowDevcEditor> flowDevcEditors = Arrays.asList(
                new NoDevcPnl(), new DamperPnl(mod), new BasicFanPnl(mod), new AircoilPnl(mod),
                new FanPnl(mod));
        guiPanel flowDevcPnl = new guiPanel(flowDevcLayout);
        // Each card is keyed by the editor's toString, the same string the item listener later
        // passes to show, so the editors' labels must differ from one another.
        for (IFlowDevcEditor editor : flowDevcEditors) {
            flowDevcPnl.add(editor.getPanel(), editor.toString());
        }
        d_flowDevcEditorCB = new guiComboBox<>();
        d_flowDevcEditorCB.setModel(new DefaultComboBoxModel(new Vector<>(flowDevcEditors)) {
            private static final long serialVersionUID = -3777719222507922189L;

            @Override public void setSelectedItem(Object anObject) {
                // don't allow disabled editors to be selected
                if (anObject instanceof IFlowDevcEditor) {
                    IFlowDevcEditor editor = (IFlowDevcEditor) anObject;
                    if (!editor.getPanel().isEnabled()) {
                        return;
                    }
                }
                // Null and any enabled editor reach the default model;
                // JComboBox.setSelectedIndex(-1) arrives here as null and clears the selection.
                super.setSelectedItem(anObject);
            }
        });
        // Switches the card only on the SELECTED half of the event pair, so a deselection never
        // flips the panel.
        d_flowDevcEditorCB.addItemListener(new ItemListener() {
            @Override public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                IFlowDevcEditor editor = (IFlowDevcEditor) e.getItem();
                flowDevcLayout.show(flowDevcPnl, editor.toString());
            }
        });
        // Greys out editors whose panel is disabled, matching the model's refusal to select them.
        d_flowDevcEditorCB.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 3922086684266902999L;

            @Override public Component getListCellRendererComponent(JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                IFlowDevcEditor editor = (IFlowDevcEditor) value;
                if (editor != null) {
                    setEnabled(editor.getPanel().isEnabled());
                }
                return this;
            }
        });
        /* END flow device editors */

        final GridBagHelper gbProps = new GridBagHelper(d_dlgPanel, false);
        gbProps.addFilledRow(new TitleSeparator(Intl.intl("Length")));
        gbProps.addIdentRow(d_autoLenRB, 0);
        gbProps.addIdentRow(d_fixedLenRB, d_lengthFld, 0);

        gbProps.addFilledRow(new TitleSeparator(Intl.intl("Shape")));
        gbProps.indent();
        gbProps.addRow(d_circularBtn, 0);
        gbProps.addIdentRow(diaLbl, d_diaFld, 0);
        gbProps.addRow(d_nonCircularBtn, 0);
        gbProps.addIdentRow(areaLbl, d_areaFld, 0);
        gbProps.addIdentRow(perLbl, d_perimeterFld, 0);
        gbProps.finalizeRows();

        // The forward field maps to LOSS index 0 and the reverse field to index 1 in both load and
        // save.
        final guiLabel fwdLossLbl = PyroGuiUtil.label(Intl.intl("Foward Loss:"),
                Intl.intl("The flow loss from Node 1 to Node 2."));
        final guiLabel revLossLbl = PyroGuiUtil.label(Intl.intl("Reverse Loss:"),
                Intl.intl("The flow loss from Node 2 to Node 1."));
        // Becomes the Flow Model tab returned by getExtraTabs.
        d_flowPnl = new guiPanel();
        final GridBagHelper gbFlow = new GridBagHelper(d_flowPnl, true);
        gbFlow.addRow(fwdLossLbl, d_forwardLossFld, 0);
        gbFlow.addRow(revLossLbl, d_reverseLossFld, 0);
        gbFlow.addRow(Intl.intl("Roughness:"), d_roughnessTypeCB, d_roughFld, 0);
        gbFlow.addRow(Intl.intl("Flow Device:"), d_flowDevcEditorCB, 0);
        gbFlow.addIdentRow(flowDevcPnl, new int[]{0, 0}, new double[]{1.0, 1.0});
        gbFlow.finalizeRows();
    }

    /**
     * Accepts any state, so the result of d_dlgPanel's check is that of guiPanel.validateData.
     */
    @Override public boolean validateData(Component parent, boolean showWarn, boolean allowModify) {
        return true;
    }

    /**
     * With both ends chosen, the label shows HvacDuct.getDistance between them, formatted by
     * PyroGuiUtil inside the localized 'Automatic (%s)'. With either end missing the plain label
     * returns, so no distance is left over from an earlier pair of nodes.
     */
    private void updateAutoLbl() {
        HvacNode fromNode = d_fromNodeCB.getSelectedItem();
        HvacNode toNode = d_toNodeCB.getSelectedItem();
        if (fromNode == null || toNode == null) {
            d_autoLenRB.setText(Intl.intl("Automatic"));
            return;
        }

        UnitDouble dist = HvacDuct.getDistance(fromNode, toNode);
        String txt = String.format(Intl.intl("Automatic (%s)"), PyroGuiUtil.format(dist, 0));
        d_autoLenRB.setText(txt);
    }

    /**
     * Places the FYI row and the two node rows, each combo followed by its flare, above the main
     * properties panel in the dialog's own grid.
     */
    @Override public void add(ModelObjectDialog dlg, GridBagHelper gb) {
        gb.addRow(Intl.intl("FYI:"), d_fyi, 1.0, 0);
        gb.addRow(Intl.intl("Node 1:"), d_fromNodeCB, d_flare1);
        gb.addRow(Intl.intl("Node 2:"), d_toNodeCB, d_flare2);
        gb.addFilledRow(d_dlgPanel);
    }

    @Override public String getDialogTitle() {
        return Intl.intl("HVAC Duct Properties");
    }

    @Override public Class<HvacDuct> getType() {
        return HvacDuct.class;
    }

    /**
     * The Flow Model tab is the only extra tab.
     */
    @Override public List<Pair<String, guiPanel>> getExtraTabs() {
        return Arrays.asList(
            new Pair<>(Intl.intl("Flow Model"), d_flowPnl)
        );
    }

    @Override public boolean isControllable(HvacDuct obj) {
        return true;
    }

    /**
     * same holds only when both ends are the identical node object, compared with == rather than
     * equals; a null first end never counts as same. With one duct loaded an empty end also shows
     * its flare; otherwise only the shared-node case does, since load leaves a combo empty when
     * the ducts differ.
     */
    private void updateValidationFlares() {
        boolean same = d_fromNodeCB.getSelectedItem() != null
            && d_fromNodeCB.getSelectedItem() == d_toNodeCB.getSelectedItem();

        if (d_ducts.size() == 1) {
            d_flare1.setVisible(d_fromNodeCB.getSelectedItem() == null || same);
            d_flare2.setVisible(d_toNodeCB.getSelectedItem() == null || same);
        } else {
            d_flare1.setVisible(same);
            d_flare2.setVisible(same);
        }
    }

    /**
     * FALSE renders as Node 1 to Node 2 and TRUE as Node 2 to Node 1. FanPnl stores the choice
     * under REVERSE, and BasicFanPnl stores it as the sign of the volume flow. A null selection,
     * shown when the ducts disagree, keeps the default text.
     */
    private static guiComboBox<Boolean> newDirCB() {
        guiComboBox<Boolean> dirCB = new guiComboBox<>(
            new Boolean[]{Boolean.FALSE, Boolean.TRUE}
        );
        DefaultListCellRenderer dirRenderer = new DefaultListCellRenderer() {
            private static final long serialVersionUID = -8808010086343633670L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    Boolean bval = (Boolean) value;
                    String text = bval.booleanValue() ? Intl.intl("Node 2 to Node 1")
                            : Intl.intl("Node 1 to Node 2");
                    setText(text);
                }
                return this;
            }
        };
        dirCB.setRenderer(dirRenderer);
        return dirCB;
    }

    /**
     * Exposes flow direction as a Boolean derived from the sign of the stored volume flow rather
     * than from a separate key.
     */
    private static class ReverseVolFlowProp extends Composite.AObjectProp<HvacDuct,Boolean> {
        /**
         * Built from unit source 24, the same source as BasicFanPnl's volume-flow field, so the
         * comparison is between like values.
         */
        private static final UnitDouble ZERO = SIUS.newud(0.0, 24);

        public ReverseVolFlowProp() {
            super(HvacDuct.class);
        }

        @Override public void set(HvacDuct obj, Boolean prop) {
            // Setting true forces the current flow negative and false forces it non-negative, so
            // the magnitude is kept. For example, -0.5 stays -0.5 when set to true.
            TimeBasedValue<UnitDouble> vf = obj.getVolflow();
            UnitDouble mag = vf.val.abs();
            vf = new TimeBasedValue<>(prop ? mag.negate() : mag, vf.func);
            obj.setVolflow(vf);
        }

        /**
         * True when the stored flow is below zero: -0.5 gives true, and 0.0 or 0.5 give false.
         */
        @Override public Object get(HvacDuct obj) {
            return obj.getVolflow().val.lt(ZERO, 0);
        }
    }

    /**
     * Reads and writes one keyed duct property through getProp and setProp; the type parameter is
     * not checked against what is stored.
     */
    private static class GenericProp<T> extends Composite.AObjectProp<HvacDuct,T> {
        private final String d_propKey;

        public GenericProp(String propKey) {
            super(HvacDuct.class);
            d_propKey = propKey;
        }

        @Override public Object get(HvacDuct obj) {
            return obj.getProp(d_propKey);
        }

        @Override public void set(HvacDuct obj, T prop) {
            obj.setProp(d_propKey, prop);
        }
    }

    /**
     * Wraps a getter and setter pair; used here for the description held by HvacComponent.
     */
    private static class StandardProp<T> extends Composite.AObjectProp<HvacDuct,T> {
        private final Function<HvacDuct,T> d_getter;
        private final BiConsumer<HvacDuct,T> d_setter;

        public StandardProp(Function<HvacDuct,T> getter, BiConsumer<HvacDuct,T> setter) {
            super(HvacDuct.class);
            d_setter = setter;
            d_getter = getter;
        }

        @Override public Object get(HvacDuct obj) {
            return d_getter.apply(obj);
        }

        @Override public void set(HvacDuct obj, T prop) {
            d_setter.accept(obj, prop);
        }
    }

    /**
     * Addresses one slot of a list-valued duct property, such as the two LOSS or NODE_ID entries;
     * the stored list must have more than index elements.
     */
    private static class ListProp<T> extends Composite.AObjectProp<HvacDuct,T> {
        private final String d_key;
        private final int d_index;

        public ListProp(String key, int index) {
            super(HvacDuct.class);
            d_key = key;
            d_index = index;
        }

        @Override public Object get(HvacDuct obj) {
            List<T> vals = (List<T>) obj.getProp(d_key);
            return vals.get(d_index);
        }

        @Override public void set(HvacDuct obj, T prop) {
            // Copies the stored list, changes one slot and writes the copy back through setProp,
            // so the list the duct already holds is not edited; for example, LOSS [a, b] with
            // index 1 and value c becomes [a, c].
            List<T> loss = new ArrayList<>((List<T>) obj.getProp(d_key));
            loss.set(d_index, prop);
            obj.setProp(d_key, loss);
        }
    }

    /**
     * Index 0 is the forward loss, Node 1 to Node 2, and index 1 the reverse loss, as the field
     * labels state.
     */
    private static class LossProp extends ListProp<UnitDouble> {
        public LossProp(int index) {
            super("LOSS", index);
        }
    }

    /**
     * Reads resolved nodes from getNodes but inherits ListProp's write into the NODE_ID list.
     */
    private static class NodeProp extends ListProp<HvacNode> {
        /**
         * Repeats the index because ListProp keeps its own copy private.
         */
        private final int d_end;

        public NodeProp(int index) {
            super("NODE_ID", index);
            d_end = index;
        }

        // An end that keeps a node name as text shows no node.
        @Override
        public Object get(HvacDuct obj) {
            return obj.getNodes().get(d_end);
        }
    }

    /**
     * Presents the volume flow as a magnitude and leaves the sign to revVolFlowProp; set replaces
     * the value and keeps the ramp function. For example, a stored -0.5 loads as 0.5.
     */
    private static final Composite.IObjectProp<HvacDuct,UnitDouble> volflowProp = new Composite.AObjectProp<HvacDuct,UnitDouble>(
            HvacDuct.class) {
        @Override public Object get(HvacDuct obj) {
            return obj.getVolflow().val.abs();
        }

        @Override public void set(HvacDuct obj, UnitDouble prop) {
            obj.setVolflow(new TimeBasedValue<>(prop, obj.getVolflow().func));
        }
    };

    /**
     * Swaps only the ramp function, keeping the current flow value and its sign.
     */
    private static final Composite.IObjectProp<HvacDuct,TimeFunction> volflowRampProp = new Composite.AObjectProp<HvacDuct,TimeFunction>(
            HvacDuct.class) {
        @Override public Object get(HvacDuct obj) {
            return obj.getVolflow().func;
        }

        @Override public void set(HvacDuct obj, TimeFunction prop) {
            obj.setVolflow(new TimeBasedValue<>(obj.getVolflow().val, prop));
        }
    };

    private static final StandardProp<String> fyiProp = new StandardProp<>(
        HvacComponent::getDesc, HvacComponent::setDesc
    );
    private static final GenericProp<UnitDouble> lossProp = new GenericProp<>("LOSS");
    private static final GenericProp<UnitDouble> lengthProp = new GenericProp<>("LENGTH");
    private static final GenericProp<Shape> shapeProp = new GenericProp<>("opt_shape");
    private static final GenericProp<UnitDouble> areaProp = new GenericProp<>("AREA");
    private static final GenericProp<UnitDouble> diamProp = new GenericProp<>("DIAMETER");
    private static final GenericProp<UnitDouble> perimProp = new GenericProp<>("PERIMETER");
    private static final GenericProp<UnitDouble> roughnessProp = new GenericProp<>("ROUGHNESS");
    private static final GenericProp<FrictionType> roughTypeProp = new GenericProp<>(
        "opt_friction_type");
    private static final GenericProp<AirflowObj> airflowProp = new GenericProp<>(
        "opt_none_damper_fan");
    /**
     * Two direction props exist: revVolFlowProp encodes direction in the volume-flow sign for
     * BasicFanPnl, while revProp stores the REVERSE key for FanPnl.
     */
    private static final ReverseVolFlowProp revVolFlowProp = new ReverseVolFlowProp();
    private static final GenericProp<Boolean> revProp = new GenericProp<>("REVERSE");
    private static GenericProp<HvacAircoil> aircoilProp = new GenericProp<>("AIRCOIL_ID");
    private static final GenericProp<HvacFan> fanProp = new GenericProp<>("FAN_ID");
    /**
     * Shared by DamperPnl, FanPnl and AircoilPnl, so when one of them is chosen, the control
     * survives the reset of the others on save.
     */
    private static final Composite.IObjectProp<HvacDuct,ControlBridge> ctrlProp =
        ControlSelPnl.getControlProp(HvacDuct.class);

    /**
     * Fills every widget from the given ducts; where they disagree, a control is cleared or left
     * with no selection. Device availability is refreshed first so the model's disabled-editor
     * rule sees the model's current fans and aircoils.
     */
    @Override public void load(PyroMod domain, Collection<? extends HvacDuct> objs) {
        // ensure proper enabling of flow device editors before loading
        for (int m=0; m<d_flowDevcEditorCB.getItemCount(); ++m) {
            IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(m);
            editor.updateEnabled(d_domain);
        }
        // fall back to the first editor if the current one is disabled
        IFlowDevcEditor currEditor = (IFlowDevcEditor) d_flowDevcEditorCB.getSelectedItem();
        if (currEditor != null && !currEditor.getPanel().isEnabled()) {
            d_flowDevcEditorCB.setSelectedIndex(0);
        }

        Property<String> fyi = Composite.getProp(fyiProp, objs);
        d_fyi.setText(fyi.orElse(Intl.intl("<multiple>")));

        // Index 0 is Node 1 and 1 is Node 2, matching NodeProp's slot; a mixed or unresolved end
        // leaves its combo empty.
        guiComboBox<HvacNode> nodeCombos[] = new guiComboBox[] {d_fromNodeCB, d_toNodeCB};
        for (int m=0; m<nodeCombos.length; ++m) {
            Property<HvacNode> node = Composite.getProp(new NodeProp(m), objs);
            nodeCombos[m].setSelectedItem(node.orElse(null));
        }

        // Three cases: mixed lengths select neither button, so save leaves LENGTH alone; a shared
        // null means automatic and primes the fixed field with 1.0 metre; a shared value selects
        // Fixed and shows that value.
        Property<UnitDouble> len = Composite.getProp(lengthProp, objs);
        if (!len.isUniform()) {
            d_fixedLenRB.setSelected(false);
            d_autoLenRB.setSelected(false);
        } else if (len.get() == null) {
            d_autoLenRB.setSelected(true);
            d_lengthFld.setValue(new UnitDouble(1.0, SI.METER));
        } else {
            d_fixedLenRB.setSelected(true);
            d_lengthFld.setValue(len.get());
        }

        // Mixed shapes clear both buttons, and save then writes no shape fields.
        Property<Shape> shape = Composite.getProp(shapeProp, objs);
        if (shape.isUniform()) {
            switch (shape.get()) {
            case CIRCULAR:
                d_circularBtn.setSelected(true);
                break;
            case NON_CIRCULAR:
                d_nonCircularBtn.setSelected(true);
                break;
            }
        } else {
            d_circularBtn.setSelected(false);
            d_nonCircularBtn.setSelected(false);
        }

        // Parallel arrays: each field takes the shared value of the prop at the same index, or
        // null when the ducts differ.
        ValueField<UnitDouble> shapeFlds[] = new ValueField[]{d_areaFld, d_diaFld, d_perimeterFld};
        GenericProp<UnitDouble> shapeProps[] = new GenericProp[]{areaProp, diamProp, perimProp};
        for (int m=0; m<shapeFlds.length; ++m) {
            Property<UnitDouble> prop = Composite.getProp(shapeProps[m], objs);
            shapeFlds[m].setValue(prop.orElse(null));
        }

        // Same pairing: indexes 0 and 1 are the LOSS slots and index 2 is the roughness value.
        ValueField<UnitDouble> flowFlds[] = new ValueField[]{d_forwardLossFld, d_reverseLossFld, d_roughFld};
        Composite.IObjectProp<HvacDuct,UnitDouble> flowProps[] = new Composite.IObjectProp[]{
            new LossProp(0),
            new LossProp(1),
            roughnessProp,
        };
        for (int m=0; m<flowFlds.length; ++m) {
            Property<UnitDouble> prop = Composite.getProp(flowProps[m], objs);
            flowFlds[m].setValue(prop.orElse(null));
        }

        Property<FrictionType> friction = Composite.getProp(roughTypeProp, objs);
        // A null here hides the roughness field through the listener set up in the constructor.
        d_roughnessTypeCB.setSelectedItem(friction.orElse(null));

        // Looks for the editor whose device type is the ducts' shared airflow object. With mixed
        // types or no match the index stays -1, which clears the selection, so save then skips
        // device properties.
        Property<AirflowObj> airflow = Composite.getProp(airflowProp, objs);
        int airflowIx = -1;
        if (airflow.isUniform()) {
            for (int m=0; m<d_flowDevcEditorCB.getItemCount(); ++m) {
                IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(m);
                AirflowObj edAirflow = editor.getDevcType();
                if (edAirflow == airflow.get()) {
                    airflowIx = m;
                    break;
                }
            }
        }
        d_flowDevcEditorCB.setSelectedIndex(airflowIx);

        // Every editor loads, not only the selected one, so switching cards shows the ducts'
        // stored values and each editor's validation knows which ducts it covers.
        for (int m=0; m<d_flowDevcEditorCB.getItemCount(); ++m) {
            IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(m);
            editor.load(objs, d_nameFld);
        }

        // Run once the node combos are set, because the listener skips updates while the panel
        // fails validation.
        updateAutoLbl();
        d_dlgPanel.setModified(false);
    }

    @Override public void save(PyroMod domain, Collection<? extends HvacDuct> objs) {
        // Only an edited description is written, so the '<multiple>' text shown for a mixed
        // selection is not copied onto the ducts unless the user changes it.
        if (d_fyi.isModified()) {
            Composite.setProperty(fyiProp, d_fyi.getText(), objs);
        }

        // Automatic stores a null LENGTH; with neither button selected, as after loading mixed
        // lengths, LENGTH is left alone.
        if (d_autoLenRB.isSelected()) {
            Composite.setProperty(lengthProp, null, objs);
        } else if (d_fixedLenRB.isSelected()) {
            Composite.setProp(lengthProp, ofNullable(d_lengthFld.getValue()), objs);
        }

        // Only the chosen shape's fields are written; the other shape's stored values stay as they
        // were.
        if (d_circularBtn.isSelected()) {
            Composite.setProperty(shapeProp, Shape.CIRCULAR, objs);
            Composite.setProp(diamProp, ofNullable(d_diaFld.getValue()), objs);
        } else if (d_nonCircularBtn.isSelected()) {
            Composite.setProperty(shapeProp, Shape.NON_CIRCULAR, objs);
            Composite.setProp(areaProp, ofNullable(d_areaFld.getValue()), objs);
            Composite.setProp(perimProp, ofNullable(d_perimeterFld.getValue()), objs);
        }

        // loss
        Composite.setProp(new LossProp(0), ofNullable(d_forwardLossFld.getValue()), objs);
        Composite.setProp(new LossProp(1), ofNullable(d_reverseLossFld.getValue()), objs);
        Composite.setProp(roughnessProp, ofNullable(d_roughFld.getValue()), objs);
        Composite.setProp(roughTypeProp, ofNullable(d_roughnessTypeCB.getSelectedItem()), objs);

        // With no device selected, as after loading mixed device types, all device props are left
        // as stored.
        IFlowDevcEditor flowDevcEditor = (IFlowDevcEditor) d_flowDevcEditorCB.getSelectedItem();
        if (flowDevcEditor != null) {
            // clear extra flow device properties
            Set<Composite.IObjectProp> remProps = new HashSet<>();
            for (int m=0; m<d_flowDevcEditorCB.getItemCount(); ++m) {
                d_flowDevcEditorCB.getItemAt(m).getProps(remProps);
            }
            Set<Composite.IObjectProp> keepProps = new HashSet<>();
            flowDevcEditor.getProps(keepProps);
            remProps.removeAll(keepProps);
            // Each editor resets only its own props found in remProps, so a prop shared with the
            // chosen editor is never cleared.
            for (int m=0; m<d_flowDevcEditorCB.getItemCount(); ++m) {
                if (d_flowDevcEditorCB.getItemAt(m) != flowDevcEditor) {
                    d_flowDevcEditorCB.getItemAt(m).resetProps(remProps, objs);
                }
            }

            // The device type and the chosen editor's values are written after the resets, so they
            // are what remains on the ducts.
            Composite.setProperty(airflowProp, flowDevcEditor.getDevcType(), objs);
            flowDevcEditor.save(objs);
        }

        // A null combo, as loaded for mixed ends, means each duct keeps its own end.
        HvacNode newNode1 = d_fromNodeCB.getSelectedItem();
        HvacNode newNode2 = d_toNodeCB.getSelectedItem();
        List<HvacDuctLoss> removeLosses = new ArrayList<>();
        for (HvacDuct duct : objs) {
            // An end that names no node keeps its text.
            List<?> oldNodes = (List<?>) duct.getProp("NODE_ID");
            // getNodes gives resolved nodes, null for an end held as text, while oldNodes keeps
            // the raw stored entries that are carried over when an end is not changed.
            HvacNode oldNode1 = duct.getNodes().get(0);
            HvacNode oldNode2 = duct.getNodes().get(1);
            List<Object> newNodes = Arrays.asList(
                newNode1 != null ? newNode1 : oldNodes.get(0),
                newNode2 != null ? newNode2 : oldNodes.get(1));

            // Assertions, active only with -ea, check that each chosen node lies in the model's
            // obstructions.
            assert newNode1 == null || d_domain.getObstructions().containsDeep(newNode1);
            assert newNode2 == null || d_domain.getObstructions().containsDeep(newNode2);

            // clean up old losses
            if (oldNode1 != null && !newNodes.contains(oldNode1)) {
                removeLosses.addAll(HvacUtil.getDuctLosses(d_domain.getBridges(), oldNode1, duct));
            }
            if (oldNode2 != null && !newNodes.contains(oldNode2)) {
                removeLosses.addAll(HvacUtil.getDuctLosses(d_domain.getBridges(), oldNode2, duct));
            }

            duct.setProp("NODE_ID", newNodes);
        }

        // Removed in one call once every duct is handled, so the bridge list stays unchanged while
        // later ducts are still being examined.
        d_domain.getBridges().removeAll(removeLosses);
    }

    /**
     * Owns no props and saves nothing, so choosing it makes save reset every prop of the other
     * editors.
     */
    private static class NoDevcPnl extends guiPanel implements IFlowDevcEditor {
        private static final long serialVersionUID = 7170816517958924562L;

        @Override public AirflowObj getDevcType() {
            return AirflowObj.NONE;
        }

        @Override public String toString() {
            return Intl.intl("<none>");
        }

        @Override public guiPanel getPanel() {
            return this;
        }

        @Override public void updateEnabled(PyroMod mod) { }
        @Override public void getProps(Set<Composite.IObjectProp> props) { }
        @Override public void resetProps(Set<Composite.IObjectProp> props,
                Collection<? extends HvacDuct> ducts) { }
        @Override public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) { }
        @Override public void save(Collection<? extends HvacDuct> ducts) { }
    }

    /**
     * Holds only an activation control picker.
     */
    private static class DamperPnl extends guiPanel implements IFlowDevcEditor {
        private static final long serialVersionUID = 4536444679561931622L;

        private final ControlSelPnl d_controlPnl;

        /**
         * Set by load and read by validateData.
         */
        private Collection<? extends HvacDuct> d_ducts = Collections.EMPTY_LIST;

        public DamperPnl(PyroMod mod) {
            d_controlPnl = new ControlSelPnl(mod.getControls());

            GridBagHelper gb = new GridBagHelper(this);
            d_controlPnl.add(gb);
            gb.finalizeRows();
        }

        @Override public AirflowObj getDevcType() {
            return AirflowObj.DAMPER;
        }

        @Override public String toString() {
            return Intl.intl("Damper");
        }

        @Override public guiPanel getPanel() {
            return this;
        }

        @Override public void updateEnabled(PyroMod mod) { }

        @Override public void getProps(Set<Composite.IObjectProp> props) {
            props.add(ctrlProp);
        }

        @Override public void resetProps(Set<Composite.IObjectProp> props,
                Collection<? extends HvacDuct> ducts) {
            if (props.contains(ctrlProp)) {
                Composite.setProperty(ctrlProp, null, ducts);
            }
        }

        @Override public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
            d_ducts = ducts;

            d_controlPnl.setNameSrc(nameSrc, ducts);
            d_controlPnl.load(Composite.getProp(ctrlProp, ducts));
        }

        /**
         * Activation is required only if some loaded duct is not already a damper, that is, when
         * the device type is being changed; with no ducts loaded, anyMatch is false and nothing is
         * required. A non-uniform control selection fails.
         */
        @Override public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            // if NOT all ducts are this flow type (damper)
            if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType())) {
                if (!d_controlPnl.save().isUniform()) {
                    return error(showWarn, allowModify, d_controlPnl.getComboBox(),
                            () -> Intl.intl("Activation must be specified."));
                }
            }
            return true;
        }

        @Override public void save(Collection<? extends HvacDuct> ducts) {
            Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
        }
    }

    /**
     * Picks a fan from the model's HVAC list, a flow direction and an activation control.
     */
    private static class FanPnl extends guiPanel implements IFlowDevcEditor {
        private static final long serialVersionUID = 6320057201436867513L;

        private final guiComboBox<HvacFan> d_fanCB;
        private final guiComboBox<Boolean> d_dirCB;
        private final ControlSelPnl d_controlPnl;

        private Collection<? extends HvacDuct> d_ducts = Collections.EMPTY_LIST;

        public FanPnl(PyroMod mod) {
            d_fanCB = new PyroComboBox<>(mod.getHvacList(), HvacFan.class);
            d_dirCB = newDirCB();
            d_controlPnl = new ControlSelPnl(mod.getControls());

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Fan:"), d_fanCB, 0);
            gb.addRow(Intl.intl("Flow Direction:"), d_dirCB, 0);
            d_controlPnl.add(gb);

            gb.finalizeRows();
        }

        @Override public AirflowObj getDevcType() {
            return AirflowObj.FAN;
        }

        @Override public String toString() {
            return Intl.intl("Fan");
        }

        @Override public guiPanel getPanel() {
            return this;
        }

        /**
         * Disables the card when the model has no fans, and the combo model then refuses to select
         * it; otherwise it preselects the first fan if none is chosen. load may set the combo back
         * to null when the ducts' fans differ.
         */
        @Override public void updateEnabled(PyroMod mod) {
            setEnabled(d_fanCB.getItemCount() > 0);
            if (d_fanCB.getSelectedIndex() < 0 && d_fanCB.getItemCount() > 0) {
                d_fanCB.setSelectedIndex(0);
            }
        }

        @Override public void getProps(Set<Composite.IObjectProp> props) {
            props.add(fanProp);
            props.add(revProp);
            props.add(ctrlProp);
        }

        /**
         * Clears the fan and the control and sets REVERSE to FALSE, each only if that prop is in
         * the given set.
         */
        @Override public void resetProps(Set<Composite.IObjectProp> props,
                Collection<? extends HvacDuct> ducts) {
            if (props.contains(fanProp)) {
                Composite.setProperty(fanProp, null, ducts);
            }
            if (props.contains(revProp)) {
                Composite.setProperty(revProp, Boolean.FALSE, ducts);
            }
            if (props.contains(ctrlProp)) {
                Composite.setProperty(ctrlProp, null, ducts);
            }
        }

        /**
         * Mixed fans or directions leave the combos empty, which validateData rejects only when
         * some duct is not yet a fan.
         */
        @Override public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
            d_ducts = ducts;

            Property<HvacFan> fan = Composite.getProp(fanProp, ducts);
            d_fanCB.setSelectedItem(fan.orElse(null));

            Property<Boolean> rev = Composite.getProp(revProp, ducts);
            d_dirCB.setSelectedItem(rev.orElse(null));

            d_controlPnl.setNameSrc(nameSrc, ducts);

            Property<ControlBridge> control = Composite.getProp(ctrlProp, ducts);
            d_controlPnl.load(control);
        }

        /**
         * Checks fan, then direction, then activation, stopping at the first failure, and only
         * when some duct is not yet a fan.
         */
        @Override public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            // if NOT all ducts are this flow type (fan)
            if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType())) {
                if (d_fanCB.getSelectedItem() == null) {
                    return error(showWarn, allowModify, d_fanCB,
                            () -> Intl.intl("A fan must be chosen."));
                } else if (d_dirCB.getSelectedItem() == null) {
                    return error(showWarn, allowModify, d_dirCB,
                            () -> Intl.intl("A Flow Direction must be chosen."));
                } else if (!d_controlPnl.save().isUniform()) {
                    return error(showWarn, allowModify, d_controlPnl.getComboBox(),
                            () -> Intl.intl("Activation must be specified."));
                }
            }
            return true;
        }

        @Override public void save(Collection<? extends HvacDuct> ducts) {
            HvacFan fan = d_fanCB.getSelectedItem();
            Composite.setProp(fanProp, ofNullable(fan), ducts);

            Boolean rev = d_dirCB.getSelectedItem();
            Composite.setProp(revProp, ofNullable(rev), ducts);

            Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
        }
    }

    /**
     * Follows FanPnl's pattern with an aircoil in place of the fan and no direction.
     */
    private static class AircoilPnl extends guiPanel implements IFlowDevcEditor {
        private static final long serialVersionUID = -9020985968423659050L;

        private final guiComboBox<HvacAircoil> d_aircoilCB;
        private final ControlSelPnl d_controlPnl;

        private Collection<? extends HvacDuct> d_ducts = Collections.EMPTY_LIST;

        public AircoilPnl(PyroMod mod) {
            d_aircoilCB = new PyroComboBox<>(mod.getHvacList(), HvacAircoil.class);
            d_controlPnl = new ControlSelPnl(mod.getControls());

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Aircoil:"), d_aircoilCB, 0);
            d_controlPnl.add(gb);

            gb.finalizeRows();
        }

        @Override public AirflowObj getDevcType() {
            return AirflowObj.AIRCOIL;
        }

        @Override public String toString() {
            return Intl.intl("Aircoil");
        }

        @Override public guiPanel getPanel() {
            return this;
        }

        /**
         * Disables the card when the model lists no aircoils, and preselects the first aircoil
         * when none is chosen.
         */
        @Override public void updateEnabled(PyroMod mod) {
            setEnabled(d_aircoilCB.getItemCount() > 0);
            if (d_aircoilCB.getSelectedIndex() < 0 && d_aircoilCB.getItemCount() > 0) {
                d_aircoilCB.setSelectedIndex(0);
            }
        }

        @Override public void getProps(Set<Composite.IObjectProp> props) {
            props.add(aircoilProp);
            props.add(ctrlProp);
        }

        @Override public void resetProps(Set<Composite.IObjectProp> props,
                Collection<? extends HvacDuct> ducts) {
            if (props.contains(aircoilProp)) {
                Composite.setProperty(aircoilProp, null, ducts);
            }
            if (props.contains(ctrlProp)) {
                Composite.setProperty(ctrlProp, null, ducts);
            }
        }

        @Override public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
            d_ducts = ducts;

            Property<HvacAircoil> aircoil = Composite.getProp(aircoilProp, ducts);
            d_aircoilCB.setSelectedItem(aircoil.orElse(null));

            d_controlPnl.setNameSrc(nameSrc, ducts);
            d_controlPnl.load(Composite.getProp(ctrlProp, ducts));
        }

        /**
         * Aircoil, then activation, are required only when some duct is not yet an aircoil.
         */
        @Override public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            // if NOT all ducts are this flow type (aircoil)
            if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType())) {
                if (d_aircoilCB.getSelectedItem() == null) {
                    return error(showWarn, allowModify, d_aircoilCB,
                            () -> Intl.intl("An aircoil must be chosen."));
                } else if (!d_controlPnl.save().isUniform()) {
                    return error(showWarn, allowModify, d_controlPnl.getComboBox(),
                            () -> Intl.intl("Activation must be specified."));
                }
            }
            return true;
        }

        @Override public void save(Collection<? extends HvacDuct> ducts) {
            HvacAircoil aircoil = d_aircoilCB.getSelectedItem();
            Composite.setProp(aircoilProp, ofNullable(aircoil), ducts);

            Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
        }
    }

    /**
     * Edits a fixed volume flow, its ramp-up time function and its direction, all held together as
     * one signed TimeBasedValue.
     */
    private static class BasicFanPnl extends guiPanel implements IFlowDevcEditor {
        private static final long serialVersionUID = -1347270971426334846L;

        private final ValueField<UnitDouble> d_volFlowFld;
        private final TimeFunctionEditor d_ramp;
        private final guiComboBox<Boolean> d_dirCB;

        private Collection<? extends HvacDuct> d_ducts = Collections.EMPTY_LIST;

        public BasicFanPnl(PyroMod mod) {
            // Uses unit source 24, matching ZERO, with a range built from zero; null is allowed
            // for mixed selections.
            d_volFlowFld = ValueFields.udFld(UnitSystem.getSource(24),
                    UnitDoubleVR.above(SIUS.newud(0.0, 24), true));
            d_volFlowFld.setNullAllowed(true);
            d_ramp = new TimeFunctionEditor(
                Intl.intl("Ramp up time"),
                29
            );
            d_dirCB = newDirCB();

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Volume Flow:"), d_volFlowFld, 2);
            gb.addRow(d_ramp.getLabel(), d_ramp.getCombo(), 1.0, d_ramp.getEditor());
            gb.addRow(Intl.intl("Flow Direction:"), d_dirCB, 0);

            gb.finalizeRows();
        }

        @Override public AirflowObj getDevcType() {
            return AirflowObj.VOLFLOW;
        }

        @Override public String toString() {
            return Intl.intl("Basic Fan");
        }

        @Override public guiPanel getPanel() {
            return this;
        }

        @Override public void updateEnabled(PyroMod mod) { }

        @Override public void getProps(Set<Composite.IObjectProp> props) {
            props.add(volflowProp);
            props.add(volflowRampProp);
            props.add(revVolFlowProp);
        }

        /**
         * Resets to zero flow, the default ramp and forward direction; with zero flow the sign
         * reset keeps zero.
         */
        @Override public void resetProps(Set<Composite.IObjectProp> props,
                Collection<? extends HvacDuct> ducts) {
            if (props.contains(volflowProp)) {
                Composite.setProperty(volflowProp, SIUS.newud(0.0, 24), ducts);
            }
            if (props.contains(volflowRampProp)) {
                Composite.setProperty(volflowRampProp, TimeFunction.newDefault(), ducts);
            }
            if (props.contains(revVolFlowProp)) {
                Composite.setProperty(revVolFlowProp, Boolean.FALSE, ducts);
            }
        }

        @Override public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
            d_ducts = ducts;

            // Shows only the magnitude; the sign reaches the direction combo through
            // revVolFlowProp.
            Property<UnitDouble> volflow = Composite.getProp(volflowProp, ducts);
            d_volFlowFld.setValue(volflow.orElse(null));

            Property<TimeFunction> volflowRamp = Composite.getProp(volflowRampProp, ducts);
            d_ramp.loadFunction(volflowRamp.orElse(null));

            Property<Boolean> rev = Composite.getProp(revVolFlowProp, ducts);
            d_dirCB.setSelectedItem(rev.orElse(null));
        }

        /**
         * Both the base check and the ramp editor must pass. Then, only when some duct is not yet
         * a basic fan, flow, direction and ramp must each be set, checked in that order.
         */
        @Override public boolean validateData(boolean showWarn, boolean allowModify) {
            if (super.validateData(showWarn, allowModify)
                    && d_ramp.validateData(showWarn, allowModify)) {
                // if NOT all ducts are this flow type (basic fan)
                if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType())) {
                    if (d_volFlowFld.getValue() == null) {
                        return error(showWarn, allowModify, d_volFlowFld,
                                () -> Intl.intl("Volume Flow must not be empty."));
                    } else if (d_dirCB.getSelectedItem() == null) {
                        return error(showWarn, allowModify, d_dirCB,
                                () -> Intl.intl("A Flow Direction must be chosen."));
                    } else if (d_ramp.saveFunction() == null) {
                        return error(showWarn, allowModify, d_ramp.getCombo(),
                                () -> Intl.intl("A ramp-up time must be chosen."));
                    }
                }
                return true;
            }
            return false;
        }

        @Override public void save(Collection<? extends HvacDuct> ducts) {
            UnitDouble volFlow = d_volFlowFld.getValue();
            // Order matters here. The magnitude is written first, then the direction sets its
            // sign. Reversing those two lines would sign a stale value that the magnitude write
            // then overwrites.
            Composite.setProp(volflowProp, ofNullable(volFlow), ducts);

            // The ramp write between the two keeps the value and its sign untouched.
            TimeFunction volFlowRamp = d_ramp.saveFunction();
            Composite.setProp(volflowRampProp, ofNullable(volFlowRamp), ducts);

            Boolean rev = d_dirCB.getSelectedItem();
            Composite.setProp(revVolFlowProp, ofNullable(rev), ducts);
        }
    }

    /**
     * Shared failure path: it shows a warning over the component's window when showWarn is set,
     * focuses the component when allowModify is set, and always returns false so callers can
     * return it directly. The Supplier builds the message only when it is shown.
     */
    private static boolean error(boolean showWarn, boolean allowModify, Component badComponent,
            Supplier<String> error) {
        if (showWarn) {
            guiDialog.showInvalidEntryMessage(
                SwingUtilities.getWindowAncestor(badComponent), error.get());
        }
        if (allowModify) {
            badComponent.requestFocus();
        }
        return false;
    }

    /**
     * Contract for flow device cards: toString is both the combo label and the card key, and
     * getPanel's enabled state controls selection. getProps adds the props an editor owns to a
     * set, and resetProps resets only its own props found there. load receives every loaded duct,
     * and save runs only on the chosen editor.
     */
    private interface IFlowDevcEditor {
        AirflowObj getDevcType();
        void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc);
        void save(Collection<? extends HvacDuct> ducts);
        String toString();
        guiPanel getPanel();
        void updateEnabled(PyroMod mod);
        void getProps(Set<Composite.IObjectProp> props);
        void resetProps(Set<Composite.IObjectProp> props, Collection<? extends HvacDuct> ducts);
    }
}
