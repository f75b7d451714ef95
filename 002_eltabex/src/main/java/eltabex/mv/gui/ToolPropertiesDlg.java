/*
 * Builds a property form for a drawing tool and shows only the rows for properties in the given
 * collection. Each control is filled from the DrawProps instance when the dialog is built.
 * validateData checks the name and particle entries. saveProps writes the control values back into
 * the same DrawProps. The constructor and saveProps both gate each property with propsAffected
 * against d_propTypes, so saveProps reads only controls the constructor created for that same set.
 * The particle choice drives updatePartCloudFields, which enables or disables the insertion and
 * droplet-count panels.
 */
package eltabex.mv.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JSeparator;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import melvotra.util.Property;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.QuantityType;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DevicePnl;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.geom.InitEditor;
import eltabex.gui.geom.PartCloudEditor;
import eltabex.mv.tools.DrawProps;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.Util;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.theUtil;

public class ToolPropertiesDlg extends guiDialog {
    static private final long serialVersionUID = 5542101197693312041L;
    
    /**
     * These are the two entries of the color-mode combo. saveProps compares the selection to
     * COLOR_FROM_SURF with ==, which works because the combo holds these exact String instances.
     */
    static private final String
        COLOR_FROM_SURF = Intl.intl("From Surface"),
        COLOR_SPECIFY   = Intl.intl("Specify");
    private guiTextField
        d_nameFld;
    private ValueField<UnitDouble>
        d_location,
        d_thick,
        d_height;
    private guiCheckBox
        d_cbSpecifySurf;
    private SurfaceComboBox
        d_surfCombo;
    private ParticleComboBox
        d_partCombo;
    private JButton
        d_editPartButton;
    private guiCheckBox
        d_cbSpecifyColor;
    private guiComboBox<String>
        d_cbColorSpec;
    private ColorButton
        d_cbColor;
    /**
     * Both checkboxes are created with defaults (unchecked and checked). The constructor replaces
     * the selection from props only when the property is in the edited set.
     */
    private guiCheckBox
        d_cbThicken = new guiCheckBox(Intl.intl("Thicken"), false),
        d_cbPermitHoles = new guiCheckBox(Intl.intl("Permit Holes"), true);
    /**
     * Holds one panel per point device type that has an editor, sorted by the editor description.
     * Each panel also serves as a card of the device card layout.
     */
    private guiComboBox<DevicePnl<? extends IDevice>>
        d_devcTypeCB;
    private guiComboBox<Geometry.Axis>
        d_axisCB;

    private QuantityComboBox
        d_sliceQuantityCB;
    private guiCheckBox
        d_sliceVectorCB,
        d_sliceCenteredCB;
    private guiRadioButton
        d_fixedCellSizeRB,
        d_fixedCellCountRB;
    private ValueField<UnitDouble>
        d_cellSizeX,
        d_cellSizeY,
        d_cellSizeZ;
    private ValueField<Integer>
        d_cellCountX,
        d_cellCountY,
        d_cellCountZ;
    private PartCloudEditor.InsertionPanel
        d_massDensPanel;
    private TitleSeparator
        d_movementTitle;
    private PartCloudEditor.DropletCountPanel
        d_dropCountPanel;
    private InitEditor
        d_initEditor;
    /**
     * Holds the properties this dialog edits. Every propsAffected call in the constructor and in
     * saveProps checks against it.
     */
    private final Set<DrawProps.Prop<?>>
        d_propTypes;
    private final DrawProps
        d_props;
    private final String
        d_nameKey;
    /**
     * Axis index used to pick the location label. The switch below expects 0, 1 or 2.
     */
    private final int
        d_axis;
    
    public ToolPropertiesDlg(JFrame parent, PyroMod mediator, Camera cam, String nameKey, String thicknessDesc,
                             Predicate<Surface> surfFilter, DrawProps props, Collection<DrawProps.Prop<?>> propTypes) {
        super(parent, Intl.intl("Tool Properties"), 9);
        d_props = props;
        d_nameKey = nameKey;
        // The collection is turned into a Set for the containsAll lookups. A Set argument is kept
        // as passed, so later changes made to it through the caller's reference are seen here.
        d_propTypes = propTypes instanceof Set
                ? (Set<DrawProps.Prop<?>>) propTypes : new HashSet<DrawProps.Prop<?>>(propTypes);
        // For an orthographic camera the label follows the axis closest to the view direction. Any
        // other camera falls back to 2, which gives "Z Location:".
        d_axis = cam instanceof OrthoCamera
                ? Util.getClosestAxis(cam.getViewVector()) : 2;
        String locStr;
        switch(d_axis) {
        case 0: locStr = Intl.intl("X Location:"); break;
        case 1: locStr = Intl.intl("Y Location:"); break;
        case 2: locStr = Intl.intl("Z Location:"); break;
        // The default case is never reached for the 0 to 2 values handled above; it only trips an
        // assertion.
        default: assert false; locStr = null; break;
        }
        
        //----------------------------------------------------------
        //Dialog pane setup:
        //----------------------------------------------------------
        final guiPanel dlgPane = getDialogPane();
        dlgPane.setLayout(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(dlgPane);

        // NAME only decides whether the row appears. The text itself is read and written under a
        // Prop built from nameKey, so different tools can keep their names under different keys.
        if(propsAffected(DrawProps.NAME)) {
            d_nameFld = new guiTextField(props.get(new DrawProps.Prop<>(nameKey)));
            gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0, 0);
        }
        if(propsAffected(DrawProps.LOCATION)) {
            // The location field is built from the stored UnitDouble and unit-system source 0, the
            // same source used by the other length fields.
            d_location = ValueFields.udFld(props.get(DrawProps.LOCATION), UnitSystem.getSource(0));
            gb.addRow(locStr, d_location, 0);
        }
        if(propsAffected(DrawProps.HEIGHT)) {
            UnitDouble height = props.get(DrawProps.HEIGHT);
            // Height is split into its value and unit so that a lower bound at zero can be
            // attached to the field. The stored unit is kept for display.
            d_height = ValueFields.udFld(height.getValueNoUnit(), DoubleVR.above(0., true), height.getUnit(),
                    UnitSystem.getSource(0));
            gb.addRow(Intl.intl("Height:"), d_height, 0);
        }
        if(propsAffected(DrawProps.THICKNESS)) {
            d_thick = ValueFields.udFld(props.get(DrawProps.THICKNESS), UnitSystem.getSource(0));
            gb.addRow(thicknessDesc + ":", d_thick, 0);
        }
        if(propsAffected(DrawProps.SURFACE)) {
            // The surface combo starts at the stored surface and lists only the surfaces accepted
            // by surfFilter.
            d_surfCombo = new SurfaceComboBox(mediator.getSurfaceMgr(), props.get(DrawProps.SURFACE));
            d_surfCombo.setFilter(surfFilter);
            if(propsAffected(DrawProps.SPECIFY_SURFACE)) {
                d_cbSpecifySurf = new guiCheckBox(Intl.intl("Apply Surface"),
                        props.get(DrawProps.SPECIFY_SURFACE));
                // When the apply-surface flag is also edited, the checkbox is linked to the combo
                // and replaces the plain label at the start of the row.
                LinkStatus.link(d_cbSpecifySurf, d_surfCombo);
            }
            Component lblComp = d_cbSpecifySurf != null
                    ? d_cbSpecifySurf : new guiLabel(Intl.intl("Surface:"));
            gb.addRow(lblComp, d_surfCombo, 0);
        }
        else if(propsAffected(DrawProps.SPECIFY_SURFACE)) {
            // With SPECIFY_SURFACE but no SURFACE, only a stand-alone "Pick Surface" checkbox is
            // shown. saveProps then stores just the flag.
            d_cbSpecifySurf = new guiCheckBox(Intl.intl("Pick Surface"),
                    props.get(DrawProps.SPECIFY_SURFACE));
            gb.addRow(d_cbSpecifySurf, 0);
        }
        if(propsAffected(DrawProps.COLOR)) {
            d_cbColorSpec = new guiComboBox<>(COLOR_FROM_SURF, COLOR_SPECIFY);
            // A null stored color means the color comes from the surface. Any non-null color
            // selects "Specify" and shows the color button preset to that color.
            d_cbColorSpec.setSelectedItem(props.get(DrawProps.COLOR) == null
                    ? COLOR_FROM_SURF : COLOR_SPECIFY);
            d_cbColor = new ColorButton();
            d_cbColor.setVisible(props.get(DrawProps.COLOR) != null);
            if(props.get(DrawProps.COLOR) != null) {
                d_cbColor.setColor(props.get(DrawProps.COLOR));
            }
            // Only SELECTED events are handled, because a combo change also fires a DESELECTED
            // event for the old item. Switching to "Specify" makes the button visible, opens the
            // color editor at once and repacks the dialog to fit the newly shown button.
            d_cbColorSpec.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if(e.getStateChange() == ItemEvent.SELECTED) {
                        d_cbColor.setVisible(d_cbColorSpec.getSelectedItem()
                                .equals(COLOR_SPECIFY));
                        if(d_cbColor.isVisible()) {
                            d_cbColor.editColor();
                            ToolPropertiesDlg.this.pack();
                        }
                    }
                }
            });
            // When the apply-color flag is also edited, its checkbox is linked to both the mode
            // combo and the button and is used as the row label.
            if(propsAffected(DrawProps.SPECIFY_COLOR)) {
                d_cbSpecifyColor = new guiCheckBox(Intl.intl("Apply Color"),
                        props.get(DrawProps.SPECIFY_COLOR));
                LinkStatus.link(d_cbSpecifyColor, d_cbColorSpec, d_cbColor);
            }
            Component lblComp = d_cbSpecifyColor != null
                ? d_cbSpecifyColor : new guiLabel(Intl.intl("Color:"));
            gb.addRow(lblComp, d_cbColorSpec, d_cbColor);
        }
        else if(propsAffected(DrawProps.SPECIFY_COLOR)) {
            // This branch covers SPECIFY_COLOR without COLOR. The color button is not preset from
            // props. saveProps stores this button's color only when the checkbox is checked and
            // stores null otherwise.
            d_cbSpecifyColor = new guiCheckBox(Intl.intl("Pick Color"),
                    props.get(DrawProps.SPECIFY_COLOR));
            d_cbColor = new ColorButton();
            LinkStatus.link(d_cbSpecifyColor, d_cbColor);
            gb.addRow(d_cbSpecifyColor, d_cbColor, 0);
        }
        if(propsAffected(DrawProps.THICKEN)) {
            d_cbThicken.setSelected(props.get(DrawProps.THICKEN));
            gb.addRow(d_cbThicken);
        }
        if(propsAffected(DrawProps.PERMIT_HOLES)) {
            d_cbPermitHoles.setSelected(props.get(DrawProps.PERMIT_HOLES));
            gb.addRow(d_cbPermitHoles);
        }
        if(propsAffected(DrawProps.PARTICLES)) {
            d_editPartButton = new JButton(Intl.intl("Edit Particles") + "...");
            // The listener refers to d_partCombo, which is assigned just below. It only runs on a
            // click, after construction has finished.
            d_editPartButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Editing particles can remove the selected entry. In that case the first
                    // remaining particle is selected, so validateData does not fail when particles
                    // still exist.
                    Actions.editParticles(d_partCombo.getSelectedItem());
                    if(d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0) {
                        d_partCombo.setSelectedIndex(0);
                    }
                    updatePartCloudFields();
                }
            });
            d_partCombo = new ParticleComboBox(mediator.getPartList(),
                    props.get(DrawProps.PARTICLES), null);
            d_partCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    updatePartCloudFields();
                }
            });
            // If props hold no particle, the first one in the list is preselected. The combo stays
            // empty only when the list itself has no particles.
            if(d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0) {
                d_partCombo.setSelectedIndex(0);
            }

            gb.addRow(Intl.intl("Particle:"), d_partCombo, 1.0, d_editPartButton, 0);
        }
        if(propsAffected(DrawProps.DROP_COUNT)) {
            d_dropCountPanel = new PartCloudEditor.DropletCountPanel(false);
            // The droplet count is wrapped with Property.of because the panel's loadData works on
            // Property values. saveData().get() unwraps it again in saveProps.
            d_dropCountPanel.loadData(Property.of(props.get(DrawProps.DROP_COUNT)));
            gb.addFilledRow(new TitleSeparator(Intl.intl("Droplet Count")));
            gb.addIdentRow(d_dropCountPanel, 0, 1.0);
        }
        if(propsAffected(DrawProps.INSERTION)) {
            // The insertion panel receives a function that ignores its input and yields the
            // current text of the name field.
            d_massDensPanel = new PartCloudEditor.InsertionPanel(mediator,
                    objStream -> Stream.of(d_nameFld.getText()), false);
            // The INSERTION value is a pair, and its two parts v1 and v2 are loaded into the panel
            // separately.
            d_massDensPanel.loadData(props.get(DrawProps.INSERTION).v1,
                    props.get(DrawProps.INSERTION).v2);
            gb.addFilledRow(new TitleSeparator(Intl.intl("Insertion")));
            gb.addIdentRow(d_massDensPanel, 0, 1.0);
        }
        if(propsAffected(DrawProps.INIT)) {
            d_initEditor = new InitEditor(mediator);
            // The init editor loads the single INIT value wrapped in a one-element list, using the
            // application's mediator. saveProps writes back into that same INIT object.
            d_initEditor.load(EltaBex.getApp().getMediator(), Arrays.asList(d_props.get(DrawProps.INIT)));
            d_initEditor.add(gb);
        }
        if(propsAffected(DrawProps.DEVC)) {
            List<DevicePnl<? extends IDevice>> panels = getDevicePanels(mediator, props);
            final CardLayout devcPnlCards = new CardLayout();
            final guiPanel devcPnl = new guiPanel(devcPnlCards);
            // Each device panel becomes a card keyed by its device type's name, so type names must
            // be unique. All panels start disabled, and only the selected one is enabled further
            // down.
            for(DevicePnl pnl : panels) {
                devcPnl.add(pnl, pnl.getDevcType().getName());
                pnl.setEnabled(false);
            }
            d_devcTypeCB = new guiComboBox<>(panels);
            // The renderer shows each panel by its editor's description instead of the panel's
            // toString text.
            d_devcTypeCB.setRenderer(new DefaultListCellRenderer() {
                static private final long serialVersionUID = -1242870236787131484L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
                    DevicePnl pnl = (DevicePnl) value;
                    setText(pnl.getDevcEditor().getDesc());
                    return this;
                }
            });
            // The item listener enables the newly selected panel, disables the deselected one and
            // brings the matching card to the front. This keeps only the visible device panel
            // enabled.
            d_devcTypeCB.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
                    if(e.getItem() != null) {
                        ((DevicePnl) e.getItem()).setEnabled(enabled);
                    }
                    if(e.getStateChange() == ItemEvent.SELECTED) {
                        DevicePnl pnl = d_devcTypeCB.getSelectedItem();
                        devcPnlCards.show(devcPnl, pnl.getDevcType().getName());
                    }
                }
            });
            // Only the first panel whose device type accepts the template is loaded and selected.
            // Without a template, or with no matching panel, the combo keeps its initial
            // selection.
            IDevice template = props.get(DrawProps.DEVC);
            if(template != null) {
                for(DevicePnl pnl : panels) {
                    if(pnl.getDevcType().isInstance(template)) {
                        pnl.load(template);
                        d_devcTypeCB.setSelectedItem(pnl);
                        break;
                    }
                }
            }
            // The combo already had a selection before the listener was added, and selecting an
            // item that is already selected fires no event. Without this step that panel would
            // stay disabled.
            DevicePnl selPnl = d_devcTypeCB.getSelectedItem();
            if(selPnl != null) {
                selPnl.setEnabled(true);
            }
            gb.addRow(Intl.intl("Device Type:"), d_devcTypeCB, 0);
            gb.addFilledRow(new JSeparator());
            gb.addFilledRow(devcPnl);
        }
        // The cell controls are built only when all three cell properties are edited, because
        // saveProps reads the radio buttons and both field triples together.
        if(propsAffected(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT)) {
            d_fixedCellCountRB = new guiRadioButton(Intl.intl("Fixed Count:"));
            d_fixedCellSizeRB = new guiRadioButton(Intl.intl("Fixed Size:"));
            // Index 0, 1 and 2 of the stored arrays map to X, Y and Z. Counts must be above zero,
            // and sizes must be above zero metres.
            d_cellCountX = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[0], IntVR.above(0, false));
            d_cellCountY = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[1], IntVR.above(0, false));
            d_cellCountZ = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[2], IntVR.above(0, false));
            d_cellSizeX = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[0],
                    UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(0));
            d_cellSizeY = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[1],
                    UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(0));
            d_cellSizeZ = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[2],
                    UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(0));

            guiLabel
                cx = new guiLabel(Intl.intl("X:")),
                cy = new guiLabel(Intl.intl("Y:")),
                cz = new guiLabel(Intl.intl("Z:")),
                sx = new guiLabel(Intl.intl("X:")),
                sy = new guiLabel(Intl.intl("Y:")),
                sz = new guiLabel(Intl.intl("Z:"));

            new guiButtonGroup(
                    d_fixedCellCountRB,
                    d_fixedCellSizeRB);
            // Each radio button is linked to its own labels and fields, so only the triple for the
            // chosen mode is active.
            LinkStatus.link(d_fixedCellCountRB, cx, d_cellCountX, cy, d_cellCountY, cz, d_cellCountZ);
            LinkStatus.link(d_fixedCellSizeRB, sx, d_cellSizeX, sy, d_cellSizeY, sz, d_cellSizeZ);
            guiPanel gridPanel = new guiPanel();
            GridBagHelper gb2 = new GridBagHelper(gridPanel);
            gb2.addFilledRow(new TitleSeparator(Intl.intl("Cells")));
            gb2.addIdentRow(d_fixedCellSizeRB,
                sx, d_cellSizeX, sy,
                    d_cellSizeY, sz, d_cellSizeZ, 0);
            gb2.addIdentRow(d_fixedCellCountRB,
                cx, d_cellCountX, cy,
                    d_cellCountY, cz, d_cellCountZ, 0);
            gb2.finalizeRows();
            gb.addFilledRow(gridPanel);

            // Any cell type other than FIXED_COUNT, including null, selects the fixed-size mode.
            if(props.get(DrawProps.CELL_TYPE) == DrawProps.MeshCellType.FIXED_COUNT) {
                d_fixedCellCountRB.setSelected(true);
            }
            else {
                d_fixedCellSizeRB.setSelected(true);
            }
        }
        if(propsAffected(DrawProps.AXIS)) {
            // A null entry at the head of the list stands for automatic axis choice. The renderer
            // below labels it "Automatic".
            final List<Geometry.Axis> axes = new ArrayList<>();
            axes.add(null);
            axes.addAll(Arrays.asList(Geometry.Axis.values()));
            d_axisCB =new guiComboBox(axes);
            d_axisCB.setRenderer(new DefaultListCellRenderer() {
                static private final long serialVersionUID = -5308765187220589086L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
                    if(value == null) {
                        setText(Intl.intl("Automatic"));
                    }
                    return this;
                }
            });
            gb.addRow(Intl.intl("Axis:"), d_axisCB, 0);
            // The selection is set from props, so a null AXIS selects the "Automatic" entry.
            d_axisCB.setSelectedItem(props.get(DrawProps.AXIS));
        }
        if(propsAffected(DrawProps.SLICE_QUANTITY)) {
            d_sliceQuantityCB = new QuantityComboBox(128L, new QuantityType[0]);
            d_sliceQuantityCB.setSelectedItem(props.get(DrawProps.SLICE_QUANTITY));
            gb.addRow(Intl.intl("Quantity:"), d_sliceQuantityCB, 0);
        }
        if(propsAffected(DrawProps.SLICE_VECTOR)) {
            d_sliceVectorCB = new guiCheckBox(Intl.intl("Include Vectors"),
                    props.get(DrawProps.SLICE_VECTOR));
            gb.addRow(d_sliceVectorCB, 0);

        }
        if(propsAffected(DrawProps.SLICE_CENTERED)) {
            d_sliceCenteredCB = new guiCheckBox(Intl.intl("Cell Centered"),
                    props.get(DrawProps.SLICE_CENTERED));
            gb.addRow(d_sliceCenteredCB, 0);
        }
        // finalizeRows runs after all rows have been added.
        gb.finalizeRows();
        // This runs last because the insertion and droplet panels are built after the particle
        // combo. Any earlier listener calls happened before those panels existed.
        if(d_partCombo != null) {
            updatePartCloudFields();
        }
    }

    /**
     * Returns true only when the selected surface has a layered description whose burn-away flag
     * is set. A missing surface or any other description type gives false.
     */
    private boolean isBurnAway(SurfaceComboBox box) {
        Surface surf = (Surface) box.getSelectedItem();
        if(surf != null && surf.getSurfDesc() instanceof LayeredSurfDesc) {
            LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
            return desc.d_burnAway;
        }
        return false;
    }

    /**
     * Builds a panel for each point device type for which DevcEditorFactory returns an editor in
     * CREATE mode. Types without an editor are skipped. The list is sorted case-insensitively by
     * editor description, so "alpha" comes before "Beta".
     */
    static private List<DevicePnl<? extends IDevice>> getDevicePanels(PyroMod pyMod, DrawProps props) {
        List<DevicePnl<? extends IDevice>>
                result = new ArrayList<>();

        for(Class<? extends IDevice> devcType : getPointDevcTypes(pyMod)) {
            IDevcEditor<? extends IDevice> editor = DevcEditorFactory.create(pyMod,
                    devcType, IDevcEditor.Mode.CREATE, 0);

            if(editor != null) {
                DevicePnl<? extends IDevice> pnl = new DevicePnl<>(pyMod, devcType, editor, 0);
                result.add(pnl);
            }
        }
        Collections.sort(result, new Comparator<DevicePnl<? extends IDevice>>() {
            @Override
            public int compare(DevicePnl<? extends IDevice> o1, DevicePnl<? extends IDevice> o2) {
                return o1.getDevcEditor().getDesc().compareToIgnoreCase(o2.getDevcEditor().getDesc());
            }
        });
        return result;
    }

    /**
     * Keeps the device classes that implement either the free-point or the attached-point device
     * interface, or both.
     */
    static protected Collection<Class<? extends IDevice>> getPointDevcTypes(PyroMod domain) {
        return theUtil.filter(DevcEditorFactory.getAllDevcTypes(), Class.class,
                new Predicate<Class>() {
                    @Override
                    public boolean test(Class o) {
                        return IFreePointDevice.class.isAssignableFrom(o) || IAttachedPointDevice.class.isAssignableFrom(o);
                    }
                });
    }

    /**
     * Returns true only when every listed property is in the edited set. Called with no arguments,
     * it returns true because an empty list is always contained.
     */
    private boolean propsAffected(DrawProps.Prop... props) {
        return d_propTypes.containsAll(Arrays.asList(props));
    }

    /**
     * A particle counts as massless when the selected one is of type TRACER, and geom3d is true
     * when the geometry space is S3D. Both flags go to whichever cloud panels exist. d_partCombo
     * must be non-null when this is called.
     */
    protected void updatePartCloudFields() {
        boolean
            massless = d_partCombo.getSelectedItem() != null
                    && d_partCombo.getSelectedItem().isType(Particle.Type.TRACER),
            geom3d = d_props.get(DrawProps.GEOM_SPACE) == DrawProps.GeomSpace.S3D;
        if(d_massDensPanel != null) {
            d_massDensPanel.updateEnabled(Property.of(massless), Property.of(geom3d));
        }
        if(d_dropCountPanel != null) {
            d_dropCountPanel.updateEnabled(Property.of(massless), Property.of(geom3d));
        }
        if(d_movementTitle != null) {
            d_movementTitle.setEnabled(!massless);
        }
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if(!super.validateData(showWarn, allowModify)) {
            return false;
        }

        if(propsAffected(DrawProps.NAME) && d_nameFld.getText().trim().isEmpty()) {
            if(showWarn) {
                showMessageBox(Intl.intl("The name must not be empty."));
            }
            if(allowModify) {
                d_nameFld.selectAll();
                d_nameFld.requestFocus();
            }
            return false;
        }
        if(propsAffected(DrawProps.PARTICLES) && d_partCombo.getSelectedItem() == null) {
            if(showWarn) {
                showMessageBox(Intl.intl("A particle must be chosen."));
            }
            return false;
        }

        return true;
    }

    /**
     * Writes each edited property from its control in a fixed order. It relies on the constructor
     * having built every control that the same propsAffected checks select.
     */
    public void saveProps() {
        if(propsAffected(DrawProps.NAME)) {
            d_props.set(new DrawProps.Prop<>(d_nameKey), d_nameFld.getText());
        }
        if (propsAffected(DrawProps.LOCATION)) {
            d_props.set(DrawProps.LOCATION, d_location.getValue());
        }
        if (propsAffected(DrawProps.HEIGHT)) {
            d_props.set(DrawProps.HEIGHT, d_height.getValue());
        }
        if (propsAffected(DrawProps.THICKNESS)) {
            d_props.set(DrawProps.THICKNESS, d_thick.getValue());
        }
        if(propsAffected(DrawProps.SPECIFY_SURFACE)) {
            d_props.set(DrawProps.SPECIFY_SURFACE, d_cbSpecifySurf.isSelected());
        }
        if(propsAffected(DrawProps.SURFACE)) {
            d_props.set(DrawProps.SURFACE, d_surfCombo.getSelectedItem());
        }
        // When COLOR is also edited, the COLOR block below runs afterwards and overwrites the
        // color stored here. In that case the mode combo decides the final color.
        if(propsAffected(DrawProps.SPECIFY_COLOR)) {
            d_props.set(DrawProps.SPECIFY_COLOR, d_cbSpecifyColor.isSelected());
            if(d_cbSpecifyColor.isSelected()) {
                d_props.set(DrawProps.COLOR, d_cbColor.getColor());
            }
            else {
                d_props.set(DrawProps.COLOR, null);
            }
        }
        if(propsAffected(DrawProps.COLOR)) {
            // The comparison is by identity. It matches because the combo's item is the same
            // COLOR_FROM_SURF instance it was built with.
            if(d_cbColorSpec.getSelectedItem() == COLOR_FROM_SURF) {
                d_props.set(DrawProps.COLOR, null);
            }
            else {
                d_props.set(DrawProps.COLOR, d_cbColor.getColor());
            }
        }
        if(propsAffected(DrawProps.THICKEN)) {
            d_props.set(DrawProps.THICKEN, d_cbThicken.isSelected());
        }
        if(propsAffected(DrawProps.PERMIT_HOLES)) {
            d_props.set(DrawProps.PERMIT_HOLES, d_cbPermitHoles.isSelected());
        }
        if(propsAffected(DrawProps.PARTICLES)) {
            d_props.set(DrawProps.PARTICLES, d_partCombo.getSelectedItem());
        }
        if(propsAffected(DrawProps.INSERTION)) {
            d_props.set(DrawProps.INSERTION, d_massDensPanel.saveData());
        }
        if(propsAffected(DrawProps.DROP_COUNT)) {
            d_props.set(DrawProps.DROP_COUNT, d_dropCountPanel.saveData().get());
        }
        if(propsAffected(DrawProps.INIT)) {
            // The init editor saves into the INIT object already held by props, rather than
            // storing a new value with set.
            d_initEditor.save(EltaBex.getApp().getMediator(),
                    Arrays.asList(d_props.get(DrawProps.INIT)));
        }
        if(propsAffected(DrawProps.DEVC)) {
            DevicePnl pnl = d_devcTypeCB.getSelectedItem();
            // The selected panel builds a new device from save(null). It is named with the
            // editor's default name and stored as the prototype device.
            IDevice protoDevc = (IDevice) pnl.save(null);
            protoDevc.setName(pnl
                    .getDevcEditor().getDefName());
            d_props.set(DrawProps.DEVC, protoDevc);
        }
        if(propsAffected(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT)) {
            // Only the active mode's values are written. For example, fixed count with fields 10,
            // 20 and 5 stores CELL_COUNT {10, 20, 5} and leaves the stored CELL_SIZE unchanged.
            DrawProps.MeshCellType cellType = d_fixedCellCountRB.isSelected()
                    ? DrawProps.MeshCellType.FIXED_COUNT : DrawProps.MeshCellType.FIXED_SIZE;
            d_props.set(DrawProps.CELL_TYPE, cellType);
            if(cellType == DrawProps.MeshCellType.FIXED_COUNT) {
                int[] counts = {
                        d_cellCountX.getValue(),
                    d_cellCountY.getValue(),
                    d_cellCountZ.getValue()
                };
                d_props.set(DrawProps.CELL_COUNT, counts);
            }
            else {
                UnitDouble[] sizes = {
                    d_cellSizeX.getValue(),
                    d_cellSizeY.getValue(),
                    d_cellSizeZ.getValue()
                };
                d_props.set(DrawProps.CELL_SIZE, sizes);
            }
        }
        if(propsAffected(DrawProps.AXIS)) {
            // The selected axis may be null, which is stored as automatic axis choice.
            d_props.set(DrawProps.AXIS, d_axisCB.getSelectedItem());
        }
        if(propsAffected(DrawProps.SLICE_QUANTITY)) {
            d_props.set(DrawProps.SLICE_QUANTITY, d_sliceQuantityCB.getSelectedItem());
        }
        if(propsAffected(DrawProps.SLICE_VECTOR)) {
            d_props.set(DrawProps.SLICE_VECTOR, d_sliceVectorCB.isSelected());
        }
        if(propsAffected(DrawProps.SLICE_CENTERED)) {
            d_props.set(DrawProps.SLICE_CENTERED, d_sliceCenteredCB.isSelected());
        }
    }
}
