/*
 * Provides a Swing editor for one particle definition: a description field, a control selector, a
 * particle-type combo and a tabbed set of sub-panels that shows only the settings relevant to the
 * chosen type. init clears every sub-panel and then, for a non-null particle, loads each sub-panel
 * from it. Changing the type combo rebuilds the tabs. preview validates and then writes the fields
 * straight into the given particle, while commit writes them inside a task handed to the
 * application's task manager. On save, only the sub-panels for the selected type copy their values
 * into the particle, so settings on hidden tabs stay as the particle already had them.
 */
package eltabex.gui.particle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.variant.Variant;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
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
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.AOneTimeTask;
import melvotra.util.DoubleVR;
import melvotra.util.Task;

/**
 * The ParticleParamPanel class represents parameter panel for particles.
 *
 */
public class ParticleParamPanel extends guiPanel implements IEditor<Particle>
{

    private static final long serialVersionUID = 3131792268053380236L;

    /** Master Description */
    private final guiTextField d_fyi;

    /**
     * Selects the controls wired to the particle's input pin; loadParticle and saveParticle both
     * hand it a one-element list holding that pin, cast to OneLogicInPin.
     */
    private final ControlSelPnl d_ctrl;

    /** tabbed pane which contains sub-panels */
    private final JTabbedPane d_tabs;

    /** reference to Particle dialog which holds particle panel */
    private final guiDialog d_parent;

    /** database reference to ParticleList in project model */
    private final ParticleList d_partList;

    /**
     * Combo box which contains the list of possible particle classes: liquid,
     * solid, and tracer
     */
    private final PartDescCombo d_particleCombo;

    // sub-panels
    private DropletsPanel d_dropletsPanel;
    private InjectionPanel d_injectionPanel;
    private SizeDistributionPanel d_sizeDistPanel;
    private LiquidPropsPanel d_liquidPropsPanel;
    private SolidPropsPanel d_solidPropsPanel;
    /**
     * Shared by the liquid and solid tab sets that updateTabs builds; the constructor does not add
     * it to the initial tab set.
     */
    private DragPropsPanel d_dragPropsPanel;
    private TracerPropsPanel d_tracerPropsPanel;
    /**
     * Advanced tab; updateTabs appends it last in every branch, including the unmatched one.
     */
    private CustomFDSPanel d_advancedPnl;

    /** Current Unit System. */
    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

    // Tab names
    private final String LIQUID = Intl.intl("Liquid");
    private final String SOLID = Intl.intl("Solid");
    private final String DRAG = Intl.intl("Drag");
    private final String COLORING = Intl.intl("Coloring");
    private final String SIZE_DISTRIBUTION = Intl.intl("Size Distribution");
    /**
     * Despite the field name, this title reads "Tracer" and is used both for the tracer panel and
     * for the empty placeholder tab shown when the selection matches no known type.
     */
    private final String PROPERTIES = Intl.intl("Tracer");
    private final String INJECTION = Intl.intl("Injection");
    private final String ADVANCED = Intl.intl("Advanced");



    /**
      * Construct a new instance of {@code ParticleParamPanel}.
      * @param parent - Parent {@code guiDialog}.
      */
    public ParticleParamPanel(guiDialog parent)
    {
        // The mediator supplies the particle list and the control list; the species and surface
        // sub-panels fetch their own lists from the same mediator when they are built.
        final EltaBex pySim = EltaBex.getApp();
        final PyroMod pyMod = pySim.getMediator();
        d_partList = pyMod.getPartList();
        setLayout(new GridBagLayout());
        d_parent = parent;
        d_fyi = new guiTextField();
        d_ctrl = new ControlSelPnl(pyMod.getControls());
        d_dropletsPanel = new ParticleParamPanel.DropletsPanel();
        d_injectionPanel = new ParticleParamPanel.InjectionPanel();
        d_sizeDistPanel = new ParticleParamPanel.SizeDistributionPanel();
        d_liquidPropsPanel = new ParticleParamPanel.LiquidPropsPanel();
        d_solidPropsPanel = new ParticleParamPanel.SolidPropsPanel();
        d_dragPropsPanel = new ParticleParamPanel.DragPropsPanel();
        d_tracerPropsPanel = new ParticleParamPanel.TracerPropsPanel();
        d_advancedPnl = new CustomFDSPanel(7);
        d_tabs = new JTabbedPane();
        // Initial tab set shown before any type is chosen; it matches none of the sets updateTabs
        // builds and is replaced as soon as the type combo fires an item event.
        d_tabs.addTab(COLORING, d_dropletsPanel);
        d_tabs.addTab(LIQUID, d_liquidPropsPanel);
        d_tabs.addTab(SOLID, d_solidPropsPanel);
        d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
        d_tabs.addTab(INJECTION, d_injectionPanel);
        d_tabs.addTab(ADVANCED, d_advancedPnl);
        // Preferred size is derived from the listed sub-panels, not from whichever tabs happen to
        // be shown at the moment.
        d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(d_dropletsPanel, d_injectionPanel, d_liquidPropsPanel, d_solidPropsPanel, d_tracerPropsPanel,d_advancedPnl));
        d_particleCombo = new PartDescCombo();
        // Every item event rebuilds the tabs; updateTabs reads the current selection each time, so
        // repeated events for one change end with the same tab set.
        d_particleCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                updateTabs();
            }

        }
        );
        // Rows run top to bottom: description, the control selector's own rows, the type combo,
        // then the tabbed pane.
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Description:"), d_fyi, 1.0D, 0);
        d_ctrl.add(gb);
        gb.addRow(Intl.intl("Particle Type:"), d_particleCombo, 0);
        gb.addRow(d_tabs, new double[] {
            1.0D, 1.0D
        }
        , new int[] {
            0, 0
        }
        );
        gb.finalizeRows();
        // Stays disabled until init receives a non-null particle; the modified flag starts
        // cleared.
        setEnabled(false);
        setModified(false);
    }

    /**
     * Saves data to the Object contained by this editor, the uncommited applied
     * Object is passed in and data is input. This is else wise known as
     * committing the changes to Object.
     */
    @Override
    public Particle commit(final Particle dataObj)
    {
        // Saving runs inside a one-time task executed by the task manager under the title "Edit
        // Particle", with isPreview false.
        Task t = new AOneTimeTask()
        {

            public void run()
            {
                saveParticle(dataObj, false);
            }

        }
        ;
        EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Particle"));
        // The modified flag is cleared and dataObj returned right after exec hands the task over.
        setModified(false);
        return dataObj;
    }

    /**
     * Return the guiPanel which contains all the editing Components.
     */
    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }

    /**
     * Initialize the current editor guiDialog with the data object contained
     * within.
     */
    @Override
    public void init(Particle dataObj)
    {
        // Editing is enabled only for a non-null particle; the panels are cleared first so no
        // value from the previously edited particle survives when the new one lacks it.
        setEnabled(dataObj != null);
        clearPanels();
        if(dataObj != null)
            loadParticle(dataObj);
        // Cleared after loading, because filling the fields from the particle is not a user edit.
        setModified(false);
    }

    /**
     * Preview saves the editor's data into the given uncommitted Object.
     */
    @Override
    public Particle preview(Particle particle)
    {
        // Validation runs with warnings off and without refocusing fields; on failure null is
        // returned and the particle is left untouched.
        if(!validateData(false, false))
            return null;
        // isPreview is true here; in the shown save path it is passed on only to the liquid
        // sub-panel.
        saveParticle(particle, true);
        return particle;
    }

    /**
     * Update the JTabbedPane in the top of the panel.
     */
    private void updateTabs()
    {
        // The selection is compared by reference against the PartDescCombo constants, so the combo
        // must return those same String objects; an equal but distinct string falls through to the
        // placeholder branch.
        String selection = d_particleCombo.getSelectedItem();
        // All tabs are removed first, but the sub-panel objects are kept and re-added, so their
        // field values survive a change of type.
        d_tabs.removeAll();
        if(selection == PartDescCombo.LIQUID)
        {
            d_tabs.addTab(LIQUID, d_liquidPropsPanel);
            d_tabs.addTab(DRAG, d_dragPropsPanel);
            d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
            d_tabs.addTab(COLORING, d_dropletsPanel);
            d_tabs.addTab(INJECTION, d_injectionPanel);
        } else
        if(selection == PartDescCombo.MASSLESS_TRACER)
            d_tabs.addTab(PROPERTIES, d_tracerPropsPanel);
        else
        if(selection == PartDescCombo.SOLID)
        {
            d_tabs.addTab(SOLID, d_solidPropsPanel);
            d_tabs.addTab(DRAG, d_dragPropsPanel);
            d_tabs.addTab(COLORING, d_dropletsPanel);
            d_tabs.addTab(INJECTION, d_injectionPanel);
        } else
        {
            // Unmatched or empty selection: a fresh empty panel is shown under the "Tracer" title,
            // next to the Advanced tab.
            d_tabs.addTab(PROPERTIES, new guiPanel());
        }
        // Added in every branch, so Advanced is always the last tab.
        d_tabs.addTab(ADVANCED,d_advancedPnl);
    }

    /**
      * Load Particle in to the current editor.
      * @param partPtr - The Particle whose data is displayed for editing.
      */
    private void loadParticle(Particle partPtr)
    {
        // Every sub-panel is loaded whatever the particle type, so switching the type combo
        // afterwards shows the particle's stored values for the other types too.
        d_fyi.setText(partPtr.getFYI());
        // The same single particle is set as the source object before its pin is loaded.
        d_ctrl.setSourceObjs(Arrays.asList(new Particle[] {
            partPtr
        }
        )
                             );
        d_ctrl.load(Arrays.asList(new OneLogicInPin[] {
            (OneLogicInPin)partPtr.getInputPin()
        }
        )
                   );
        d_sizeDistPanel.loadData(partPtr);
        d_dragPropsPanel.loadData(partPtr);
        d_dropletsPanel.loadColorPanel(partPtr.getColoring());
        d_injectionPanel.loadOutput(partPtr.getOutput());
        d_liquidPropsPanel.loadData(partPtr.getSpecies(), partPtr.isStatic());
        d_solidPropsPanel.loadData(partPtr.getSurface(), partPtr.isStatic());
        d_tracerPropsPanel.loadData(partPtr.getOutput(),partPtr.getColoring());
        // The type is set on the combo only after the sub-panels are filled; the combo's item
        // listener then rebuilds the tab set for it.
        d_particleCombo.initDesc(partPtr.getType());
        // Cleared before loading so entries from the previous particle are not kept; the wrapper
        // carries the particle's force-write flag.
        d_advancedPnl.clear();
        d_advancedPnl.load(Collections.singleton(partPtr),new CustomFDSPanel.AdvPropWrapper(Boolean.valueOf(partPtr.isForceWrite()),1));
    }

    /**
     * Resets all sub-panels to empty values.
     */
    private void clearPanels()
    {
        // Null inputs drive each sub-panel to its empty or default state: default coloring,
        // default Output values, no species or surface, neither movement button selected and no
        // distribution chosen.
        d_fyi.setText("");
        d_sizeDistPanel.loadData(null);
        d_dropletsPanel.loadColorPanel(null);
        d_injectionPanel.loadOutput(null);
        d_liquidPropsPanel.loadData(null, null);
        d_solidPropsPanel.loadData(null, null);
        d_tracerPropsPanel.loadData(null, null);
        d_advancedPnl.clear();
    }

    /**  Saves everything from the {@code ParticleParamPanel} and
      * {@code ParticleSubPanels} in to the specified particle.
    @param part (Particle)
     */
    private void saveParticle(Particle part, boolean isPreview)
    {
        // Description and control pin are written for every particle type.
        part.setFYI(d_fyi.getText());
        // The pin is cast to OneLogicInPin, as in loadParticle; a pin of another class would throw
        // ClassCastException.
        d_ctrl.save(Arrays.asList(new OneLogicInPin[] {
            (OneLogicInPin)part.getInputPin()
        }
        )
                   );
        String selection = d_particleCombo.getSelectedItem();
        // Only the sub-panels of the selected type write to the particle; for a tracer, the drag,
        // size, species and surface values already on the particle stay as they were.
        if(selection == PartDescCombo.MASSLESS_TRACER)
        {
            part.setType(Particle.Type.TRACER);
            part.setColoring(d_tracerPropsPanel.getColoring());
            part.setOutput(d_tracerPropsPanel.getOutput());
        } else
        if(selection == PartDescCombo.LIQUID)
        {
            // Size distribution is saved only in this liquid branch; the solid branch never calls
            // the size panel.
            part.setType(Particle.Type.LIQUID);
            d_dragPropsPanel.saveData(part);
            d_sizeDistPanel.saveData(part);
            // The liquid branch takes its static flag from the liquid tab and the solid branch
            // takes it from the solid tab, so each type keeps its own movement radio pair.
            d_liquidPropsPanel.saveData(part, isPreview);
            part.setColoring(d_dropletsPanel.saveIColoring());
            part.setOutput(d_injectionPanel.saveOutput());
        } else
        if(selection == PartDescCombo.SOLID)
        {
            part.setType(Particle.Type.SOLID);
            d_dragPropsPanel.saveData(part);
            part.setSurface(d_solidPropsPanel.getSurf());
            part.setStatic(d_solidPropsPanel.getStatic());
            part.setColoring(d_dropletsPanel.saveIColoring());
            part.setOutput(d_injectionPanel.saveOutput());
        }
        // Advanced settings are saved whatever the type, even when no type branch matched.
        d_advancedPnl.save(Collections.singleton(part));
    }

    /**
     * SubPanel in ParticleParamPanel for setting Particle Injection parameters.
     */
    private class InjectionPanel extends guiPanel
    {

        private static final long serialVersionUID = -831451803607726793L;
        /**
         * Wraps its own OutputPanel; the tracer tab holds a separate OutputPanel instance, so the
         * two do not share values.
         */
        private final ParticleParamPanel.OutputPanel d_outputPanel;

        /**
         * Create ParicleParamPanel.InjectionPanel with all of its controls.
         */
        public InjectionPanel()
        {
            setLayout(new GridBagLayout());
            d_outputPanel = new ParticleParamPanel.OutputPanel();
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addFilledRow(d_outputPanel);
            gb.finalizeRows();
        }

        /**
         * Loads Output data in to Output panel.
         */
        public void loadOutput(Output output)
        {
            // A null output makes the panel show the defaults of a new Output(10).
            d_outputPanel.loadData(output);
        }

        /**
          * Returns new Output containing data from Output panel.
          * @return (Output)
         */
        public Output saveOutput()
        {
            // Each call builds a new Output from the current field values.
            return d_outputPanel.saveData();
        }
    }

    /*
     * Sub-Panel for Movement of a particle.
     */
    private static class MovementPanel extends guiPanel
    {

        private static final long serialVersionUID = 7584064701758365701L;

        private final guiRadioButton d_cantMoveRB;
        private final guiRadioButton d_canMoveRB;
        private ButtonGroup d_groupMovement;

        public MovementPanel()
        {
            d_canMoveRB = new guiRadioButton(Intl.intl("Particles Can Move"));
            d_cantMoveRB = new guiRadioButton(Intl.intl("Particles Are Stationary"));
            // Movable is selected at first; once in the ButtonGroup, the two buttons are
            // exclusive.
            d_canMoveRB.setSelected(true);
            d_groupMovement = new ButtonGroup();
            d_groupMovement.add(d_canMoveRB);
            d_groupMovement.add(d_cantMoveRB);
            setLayout(new GridBagLayout());
            int row = 0;
            GridBagUtil.add(this, d_canMoveRB, 0, row++, 2, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_cantMoveRB, 0, row++, 2, 1, 0, 0, 0, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.addGlue(this);
        }

        /**
         * Null clears both buttons, as clearPanels needs; TRUE selects stationary and FALSE
         * selects movable.
         */
        public void setStatic(Boolean isStatic)
        {
            if(isStatic == null)
                unselect();
            else
            {
                d_canMoveRB.setSelected(!isStatic.booleanValue());
                d_cantMoveRB.setSelected(isStatic.booleanValue());
            }
        }

        /**
         * Returns TRUE only when the stationary button is selected; with neither selected, as
         * after setStatic(null), it returns FALSE, so saving an untouched cleared panel stores a
         * movable particle.
         */
        public Boolean isStatic()
        {
            return d_cantMoveRB.isSelected() ? Boolean.valueOf(true) : Boolean.valueOf(false);
        }

        /**
         * Clears both radio buttons; they are taken out of the group first
         * because a ButtonGroup keeps one button selected.
         */
        public void unselect()
        {
            d_groupMovement.remove(d_canMoveRB);
            d_groupMovement.remove(d_cantMoveRB);
            d_canMoveRB.setSelected(false);
            d_cantMoveRB.setSelected(false);
            d_groupMovement.add(d_canMoveRB);
            d_groupMovement.add(d_cantMoveRB);
        }

    }

    // sub-panels
    /**
     * SubPanel for setting Liquid Particle parameters.
     */
    private class LiquidPropsPanel extends guiPanel
    {

        private static final long serialVersionUID = 7274442464895531032L;
        private final guiComboBox d_specCombo;
        private final ParticleParamPanel.MovementPanel d_movementPnl;

        /**
         * Creates the panel for liquid Particle parameters.
         */
        public LiquidPropsPanel()
        {
            setLayout(new GridBagLayout());
            PyroMod pySim = EltaBex.getApp().getMediator();
            d_specCombo = new ExSpecComboBox(pySim.getExSpecList());
            // Preferred width is pinned to 100 while the combo's own preferred height is kept, so
            // long species names do not widen the row.
            d_specCombo.setPreferredSize(new Dimension(100, d_specCombo.getPreferredSize().height));
            JButton editSpecs = new JButton((new StringBuilder()).append(Intl.intl("Edit Species")).append("...").toString());
            ActionListener editAction = new ActionListener()
            {

                public void actionPerformed(ActionEvent event)
                {
                    // Passes the currently selected species, possibly null, to the species editor
                    // action.
                    if(event.getSource() instanceof JButton)
                        Actions.editSpecies((ExSpec)d_specCombo.getSelectedItem());
                }

            };
            editSpecs.addActionListener(editAction);
            d_movementPnl = new ParticleParamPanel.MovementPanel();
            GridBagHelper gb = new GridBagHelper(this, true);
            // Species row with its edit button, then a Movement title and the indented movement
            // panel.
            gb.addRow(Intl.intl("Species:"), d_specCombo, editSpecs);
            gb.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
            gb.indent();
            gb.addFilledRow(d_movementPnl);
            gb.finalizeRows();
        }

        /**
         * Loads data in to LiquidPropsPanel from ExSpec and Boolean determining
         * if particle is static or not(Both come from a Liquid Particle).
         * @param spec (ExSpec)
         * @param isStatic (Boolean)
         */
        public void loadData(ExSpec spec, Boolean isStatic)
        {
            // A null species is handed to the combo as the selection, and a null static flag
            // clears both movement buttons.
            d_specCombo.setSelectedItem(spec);
            d_movementPnl.setStatic(isStatic);
        }

        /**
         * Takes data from the species combobox and movement panel and saves it
         * in the specified particle.
         * @param part (Particle)
         */
        public void saveData(Particle part, boolean isPreview)
        {
            // The selected species is stored even when null; validateData rejects a null species
            // only when warnings are on.
            ExSpec spec = (ExSpec)d_specCombo.getSelectedItem();
            part.setSpecies(spec);
            part.setStatic(d_movementPnl.isStatic());
        }

        /**
         * Determines if species is valid.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            // Species checks run only when showWarn is true: with it off, as in preview, validSpec
            // stays true and the inherited checks alone decide. With it on, a selected species
            // goes to Actions.isValidSpecies, and a null one shows a message and fails.
            boolean validSpec = true;
            if(showWarn)
                if(d_specCombo.getSelectedItem() != null)
                    validSpec = Actions.isValidSpecies((ExSpec)d_specCombo.getSelectedItem());
                else
                {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Species."));
                    validSpec = false;
                }
            return validSpec && super.validateData(showWarn, allowModify);
        }

    }

    /**
     * This is the Solid Particle Properties Sub Tab.
     */
    private class SolidPropsPanel extends guiPanel
    {

        private static final long serialVersionUID = 8213330190161215232L;
        private final guiComboBox d_surfCombo;
        private final ParticleParamPanel.MovementPanel d_movementPnl;

        /** Creates the Panel for setting Solid Particle Properties */
        public SolidPropsPanel()
        {
            setLayout(new GridBagLayout());
            PyroMod pySim = EltaBex.getApp().getMediator();
            d_surfCombo = new SurfaceComboBox(pySim.getSurfaceMgr(), null);
            JButton editSurfaces = new JButton((new StringBuilder()).append(Intl.intl("Edit Surfaces")).append("...").toString());
            ActionListener editAction = new ActionListener()
            {

                public void actionPerformed(ActionEvent event)
                {
                    if(event.getSource() instanceof JButton)
                        Actions.editSurfaces((Surface)d_surfCombo.getSelectedItem());
                }

            };
            editSurfaces.addActionListener(editAction);
            d_movementPnl = new ParticleParamPanel.MovementPanel();
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(Intl.intl("Surface:"), d_surfCombo, editSurfaces);
            gb.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
            gb.indent();
            gb.addFilledRow(d_movementPnl);
            gb.finalizeRows();
        }

        /**
          * Loads data from Surface from a Solid Particle.
         * @param surf (Surface)
         * @param isStatic (Boolean)
         */
        public void loadData(Surface surf, Boolean isStatic)
        {
            d_surfCombo.setSelectedItem(surf);
            d_movementPnl.setStatic(isStatic);
        }

        /* return the currently selected surface*/
        public Surface getSurf()
        {
            // May return null when nothing is selected; validateData checks for that.
            return (Surface)d_surfCombo.getSelectedItem();
        }
        /* Get the status of the static radiobutton*/
        public Boolean getStatic()
        {
            return d_movementPnl.isStatic();
        }
        /**
         * Ensures that a surface is selected.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            // Unlike the liquid tab, a missing surface fails whether or not warnings are shown;
            // showWarn only controls the message.
            if(getSurf() == null)
            {
                if(showWarn)
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Surface."));
                return false;
            }
            return super.validateData(showWarn, allowModify);
        }
    }

    /**
     * This is the DragProps Panel and is a subtab of liquid and solid particles.
     */
    private class DragPropsPanel extends guiPanel
    {

        private static final long serialVersionUID = -1513256999197008249L;
        /**  Cylinder drag radio button */
        private guiRadioButton d_cylinderDragRB;
        /**  Screen drag radio button */
        private guiRadioButton d_screenDragRB;
        /**  Sphere drag radio button */
        private guiRadioButton d_sphereDragRB;
        /**  Drag dragCoefficient radio button */
        private guiRadioButton d_coefDragRB;
        /**  value field for dragCoefficient */
        private ValueField<Double> d_dragCoef;
        /**  value field for dense volume fraction */
        private ValueField<UnitDouble> d_denseVolFrac;

        public DragPropsPanel()
        {
            setLayout(new GridBagLayout());
            d_cylinderDragRB = new guiRadioButton(Intl.intl("Cylinder"));
            d_screenDragRB = new guiRadioButton(Intl.intl("Screen"));
            d_sphereDragRB = new guiRadioButton(Intl.intl("Sphere"));
            d_coefDragRB = new guiRadioButton(Intl.intl("Specify Drag Coefficient"));
            // The coefficient field accepts values above zero, and the dense volume fraction field
            // is limited to the range 0 to 1 in the unit system's unit.
            d_dragCoef = ValueFields.doubleFld(DoubleVR.above(0.0D, true));
            d_denseVolFrac = ValueFields.udFld(DoubleVR.between(0.0D, 1.0D, true, true), SIUS.unit(87), UnitSystem.getSource(87));
            // The group object is created for its effect on the four drag buttons and is not
            // stored.
            new guiButtonGroup(new guiRadioButton[] {
                d_cylinderDragRB, d_screenDragRB, d_sphereDragRB, d_coefDragRB
            }
                               );
            // Ties the coefficient field's status to the Specify Drag Coefficient button through
            // LinkStatus.
            LinkStatus.link(d_coefDragRB, new Component[] {
                d_dragCoef
            }
                           );
            GridBagHelper gbh = new GridBagHelper(this, true);
            gbh.addFilledRow(new TitleSeparator(Intl.intl("Drag Options")));
            gbh.indent();
            gbh.addRow(d_sphereDragRB);
            gbh.addRow(d_cylinderDragRB);
            gbh.addRow(d_screenDragRB);
            gbh.addRow(d_coefDragRB, d_dragCoef);
            gbh.addRow(new guiLabel(Intl.intl("Dense Volume Fraction")), d_denseVolFrac);
            gbh.finalizeRows();
        }

        /**
         * Loads data into Drag Properties panel. Specifically, drag type and
         * dense volume fraction.
         * @param part (Particle)
         */
        public void loadData(Particle part)
        {
            // The coefficient is reset to 0 first, so for sphere, cylinder or screen drag the
            // field shows 0 instead of a value left over from another particle.
            d_dragCoef.setValue(Double.valueOf(0.0D));
            // A drag type matching none of the four leaves the previous radio selection unchanged.
            if(part.getDragType() == Particle.Drag.CYLINDER)
                d_cylinderDragRB.setSelected(true);
            else
            if(part.getDragType() == Particle.Drag.SPHERE)
                d_sphereDragRB.setSelected(true);
            else
            if(part.getDragType() == Particle.Drag.SCREEN)
                d_screenDragRB.setSelected(true);
            else
            if(part.getDragType() == Particle.Drag.COEF)
            {
                d_coefDragRB.setSelected(true);
                d_dragCoef.setValue(part.getDragCoef());
            }
            // The particle stores the fraction as a bare number; it is wrapped here in the current
            // unit system's unit for display, and saveData strips the unit again with
            // getValueNoUnit.
            d_denseVolFrac.setValue(new UnitDouble(part.getDenseVolumeFraction(), d_currentUS.getUnit(87)));
        }

        /**
         * Save Drag type and dense volume fraction from panel into the
         * particle.
         * @param part (Particle)
         */
        public void saveData(Particle part)
        {
            // Dense volume fraction is written first, for every drag type; the coefficient is
            // written only for COEF, so choosing another type leaves the particle's previous
            // coefficient in place.
            part.setDenseVolumeFraction(d_denseVolFrac.getValue().getValueNoUnit());
            if(d_cylinderDragRB.isSelected())
                part.setDrag(Particle.Drag.CYLINDER);
            else
            if(d_sphereDragRB.isSelected())
                part.setDrag(Particle.Drag.SPHERE);
            else
            if(d_screenDragRB.isSelected())
                part.setDrag(Particle.Drag.SCREEN);
            else
            if(d_coefDragRB.isSelected())
            {
                part.setDrag(Particle.Drag.COEF);
                part.setDragCoef(d_dragCoef.getValue().doubleValue());
            } else
            {
                // Reached only when no drag button is selected; with assertions enabled this
                // throws AssertionError, otherwise the particle's drag type stays unchanged.
                assert false;
            }
        }

        /*
         * Determine if inner class slots are valid.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            // Adds no checks beyond the inherited ones.
            return super.validateData(showWarn, allowModify);
        }

    }

    /**
     * This panel contains UI controls for a massless tracer particle.
     */
    private class TracerPropsPanel extends guiPanel
    {

        private static final long serialVersionUID = 390889945969660698L;
        private ParticleParamPanel.OutputPanel d_outputPanel;
        private ColorButton d_colorButton;
        private guiCheckBox d_colorCB;

        /**
         * Creates the TracerPropsPanel with its controls.
         */
        public TracerPropsPanel()
        {
            setLayout(new GridBagLayout());
            d_outputPanel = new ParticleParamPanel.OutputPanel();
            d_colorButton = new ColorButton();
            // Minimum size is pinned to the preferred size, so the layout cannot shrink the color
            // swatch.
            d_colorButton.setMinimumSize(d_colorButton.getPreferredSize());
            d_colorCB = new guiCheckBox((new StringBuilder()).append(Intl.intl("Color")).append(":").toString());
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(d_colorCB, d_colorButton, 0);
            gb.addFilledRow(new TitleSeparator(Intl.intl("Injection")));
            gb.indent();
            gb.addFilledRow(d_outputPanel);
            gb.finalizeRows();
            // The color button's status follows the Color check box via LinkStatus.
            LinkStatus.link(d_colorCB, new Component[] {
                d_colorButton
            }
                           );
        }

        /**
         * Loads the coloring and Output into the TracerPropsPanel.
         * @param output (Output)
         * @param coloring (IColoring)
         */
        public void loadData(Output output, IColoring coloring)
        {
            // Only a ConstColoring fills the button and ticks the box; null or a DropletColoring
            // shows the panel background and an unticked box, so saving afterwards yields no
            // coloring.
            if(coloring != null && (coloring instanceof ConstColoring))
            {
                d_colorButton.setColor(((ConstColoring)coloring).color);
                d_colorCB.setSelected(true);
            } else
            {
                d_colorButton.setColor(getBackground());
                d_colorCB.setSelected(false);
            }
            d_outputPanel.loadData(output);
        }

        /**
         * Retrieves a new coloring from the color button, or null if no color
         * is specified.
         * @return (IColoring)
         */
        public IColoring getColoring()
        {
            // Null when unticked; any color picked on the button is then not stored.
            if(d_colorCB.isSelected())
                return new ConstColoring(d_colorButton.getColor());
            else
                return null;
        }

        /**
         * Returns a new Output from outputPanel.
         * @return (Output)
         */
        public Output getOutput()
        {
            return d_outputPanel.saveData();
        }

    }

    /**
     * The output panel.
     */
    private class OutputPanel extends guiPanel
    {

        private static final long serialVersionUID = 1855642288511461510L;
        private ValueField<UnitDouble> d_duration;
        private ValueField<Integer> d_samplingFactor;

        /** Creates the Panel for output. */
        public OutputPanel()
        {
            setLayout(new GridBagLayout());
            int row = 1;
            d_duration = ValueFields.udFld(UnitSystem.getSource(2));
            d_samplingFactor = ValueFields.intFld();
            guiLabel durationLab = new guiLabel((new StringBuilder()).append(Intl.intl("Duration")).append(":").toString());
            guiLabel samplingFactorLab = new guiLabel((new StringBuilder()).append(Intl.intl("Sampling Factor")).append(":").toString());
            GridBagUtil.add(this, durationLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_duration, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, samplingFactorLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_samplingFactor, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.addGlue(this);
        }

        /**
         * Loads the Output in to the output panel, or the defaults if it is null.
         * @param output (Output)
         */
        public void loadData(Output output)
        {
            // Defaults from a fresh Output(10) are written first; a non-null output then
            // overwrites both fields, so a null output leaves the defaults showing.
            Output defOutput = new Output(10);
            d_duration.setValue(defOutput.d_age);
            d_samplingFactor.setValue(defOutput.d_samplingFactor);
            if(output == null)
                return;
            d_duration.setValue(output.d_age);
            d_samplingFactor.setValue(output.d_samplingFactor);
        }

        /**
          * Returns a new Output built from the panel's values.
         * @return (Output)
         */
        public Output saveData()
        {
            // The sampling factor is unboxed with intValue, so that field must hold a value when
            // saving.
            return new Output(d_duration.getValue(), d_samplingFactor.getValue().intValue());
        }

    }

    /**
     * This is the Droplet Panel which is the coloring subtab of liquid and
     * solid particles.
     */
    private class DropletsPanel extends guiPanel
    {

        private static final long serialVersionUID = -4557273216401335452L;
        private ParticleParamPanel.ColorPanel d_colorPanel;

        /**
         * Creates the Droplet Panel, which contains the color options.
         */
        public DropletsPanel()
        {
            setLayout(new GridBagLayout());
            int row = 0;
            d_colorPanel = new ParticleParamPanel.ColorPanel();
            TitleSeparator colorTitle = new TitleSeparator(Intl.intl("Color"));
            GridBagUtil.add(this, colorTitle, 0, row++, 1, 1, 12, 12, 6, 12, 2, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_colorPanel, 0, row++, 1, 1, 0, 30, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.addGlue(this);
        }

        /**
         * This function is used to load a coloring into the color panel.
         * @param color (IColoring)
         */
        public void loadColorPanel(IColoring color)
        {
            // Delegates to ColorPanel.loadData; null selects the Default button.
            d_colorPanel.loadData(color);
        }

        /**
         * This function is used to extract a coloring from the color panel.
         * @return (IColoring)
         */
        public IColoring saveIColoring()
        {
            // Returns null when Default is chosen, which the particle then stores as its coloring.
            return d_colorPanel.saveData();
        }
    }

    /**
     * This is the Size Distribution sub-panel for liquid particles.
     */
    private class SizeDistributionPanel extends guiPanel
    {

        private static final long serialVersionUID = 4627992393007325702L;
        /**
         * Diameter settings and distribution parameters.
         */
        private ValueField<UnitDouble> d_medDiameter;
        private ValueField<UnitDouble> d_minDiameter;
        private ValueField<UnitDouble> d_maxDiameter;
        private ValueField<Double> d_sigma;
        private ValueField<Double> d_gamma;
        /**
         * Median Particle guiLabel, need to store as constant distribution
         * enables/disables.
         */
        private final guiLabel d_medDiameterLbl;
        private guiComboBox d_distributionCB;
        /**
         * Combo entries are compared with equals against these localized strings, both in the item
         * listener and in saveData, so the four texts must stay distinct.
         */
        private final String CONST = Intl.intl("Constant");
        private final String ROSIN = Intl.intl("Rosin-Rammler ");
        private final String LOGNORMAL = Intl.intl("Lognormal");
        private final String ROSINLOGNORMAL = Intl.intl("Rosin-Rammler-Lognormal");

        /**
         * Creates the SizeDistribution subPanel of ParticleParamPanel.
         */
        public SizeDistributionPanel()
        {
            setLayout(new GridBagLayout());
            int row = 0;
            d_medDiameterLbl = new guiLabel(Intl.intl("Median Diameter:"));
            final guiLabel minLbl = new guiLabel(Intl.intl("Minimum Diameter:"));
            final guiLabel maxLbl = new guiLabel(Intl.intl("Maximum Diameter:"));
            final guiLabel sigmaLbl = new guiLabel(Intl.intl("Sigma D:"));
            final guiLabel gammaLbl = new guiLabel(Intl.intl("Gamma D:"));
            // The positive-only range is built in the current unit system's diameter unit and
            // shared by all three diameter fields; only the median field may be left empty.
            Unit diamUnit = d_currentUS.getUnit(61);
            UnitDoubleVR diamRange = UnitDoubleVR.above(new UnitDouble(0.0D, diamUnit), false);
            d_medDiameter = ValueFields.udFld(UnitSystem.getSource(90), diamRange);
            d_medDiameter.setNullAllowed(true);
            d_minDiameter = ValueFields.udFld(UnitSystem.getSource(90), diamRange);
            d_maxDiameter = ValueFields.udFld(UnitSystem.getSource(90), diamRange);
            // Positive infinity in the maximum field is aliased to the text "Infinity", so an
            // unbounded upper diameter can be shown.
            ValueFields.getFormat(d_maxDiameter).alias(new UnitDouble(Double.POSITIVE_INFINITY, diamUnit), "Infinity");
            d_sigma = ValueFields.doubleFld();
            d_gamma = ValueFields.doubleFld();
            guiLabel comboLbl = new guiLabel(Intl.intl("Distribution:"));
            d_distributionCB = new guiComboBox(new String[] {
                CONST, ROSIN, LOGNORMAL, ROSINLOGNORMAL
            }
                                              );
            d_distributionCB.addItemListener(new ItemListener()
            {

                // Constant disables sigma, gamma, minimum and maximum; Rosin-Rammler enables
                // gamma, minimum and maximum; Lognormal enables sigma, minimum and maximum; any
                // other entry, such as Rosin-Rammler-Lognormal, is handled like Rosin-Rammler. The
                // median field is not touched here; loadData enables or disables it by particle
                // type.
                public void itemStateChanged(ItemEvent e)
                {
                    // ItemEvent.DESELECTED has the value 2; the deselection of the old entry is
                    // ignored, so each change is handled on the SELECTED event for the new entry.
                    if(e.getStateChange() == 2)
                        return;
                    else
                    if(((String)d_distributionCB.getSelectedItem()).equals(CONST))
                    {
                        d_sigma.setEnabled(false);
                        sigmaLbl.setEnabled(false);
                        d_gamma.setEnabled(false);
                        gammaLbl.setEnabled(false);
                        d_minDiameter.setEnabled(false);
                        minLbl.setEnabled(false);
                        d_maxDiameter.setEnabled(false);
                        maxLbl.setEnabled(false);
                    } else
                    if(((String)d_distributionCB.getSelectedItem()).equals(ROSIN))
                    {
                        d_sigma.setEnabled(false);
                        sigmaLbl.setEnabled(false);
                        d_gamma.setEnabled(true);
                        gammaLbl.setEnabled(true);
                        d_minDiameter.setEnabled(true);
                        minLbl.setEnabled(true);
                        d_maxDiameter.setEnabled(true);
                        maxLbl.setEnabled(true);
                    } else
                    if(((String)d_distributionCB.getSelectedItem()).equals(LOGNORMAL))
                    {
                        d_sigma.setEnabled(true);
                        sigmaLbl.setEnabled(true);
                        d_gamma.setEnabled(false);
                        gammaLbl.setEnabled(false);
                        d_minDiameter.setEnabled(true);
                        minLbl.setEnabled(true);
                        d_maxDiameter.setEnabled(true);
                        maxLbl.setEnabled(true);
                    } else
                    {
                        d_sigma.setEnabled(false);
                        sigmaLbl.setEnabled(false);
                        d_gamma.setEnabled(true);
                        gammaLbl.setEnabled(true);
                        d_minDiameter.setEnabled(true);
                        minLbl.setEnabled(true);
                        d_maxDiameter.setEnabled(true);
                        maxLbl.setEnabled(true);
                    }
                }

            }
            );
            GridBagUtil.add(this, d_medDiameterLbl, 0, row, 1, 1, 12, 12, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_medDiameter, 1, row++, 1, 1, 12, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, comboLbl, 0, row, 1, 1, 0, 12, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_distributionCB, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, minLbl, 0, row, 1, 1, 0, 30, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_minDiameter, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, maxLbl, 0, row, 1, 1, 0, 30, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_maxDiameter, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, sigmaLbl, 0, row, 1, 1, 0, 30, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_sigma, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, gammaLbl, 0, row, 1, 1, 0, 30, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_gamma, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.addGlue(this);
        }

        /*
        * Determines if slots are valid.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            // Inherited checks run first; the diameter range is compared only if they pass.
            if(!super.validateData(showWarn, allowModify))
                return false;
            UnitDouble max = d_maxDiameter.getValue();
            UnitDouble min = d_minDiameter.getValue();
            // Fails when the maximum is below the minimum, for example a minimum of 2 mm with a
            // maximum of 1 mm; equal values pass, and a maximum of Infinity passes any finite
            // minimum.
            if(max.compareTo(min) < 0)
            {
                if(showWarn)
                    JOptionPane.showMessageDialog(ParticleParamPanel.this, Intl.intl("The minimum diameter must be less than or equal to the maximum diameter."), Intl.intl("Diameter Range Error"), 0);
                if(allowModify)
                    d_minDiameter.grabFocus();
                return false;
            } else
            {
                return true;
            }
        }

        /**
         * Takes a particle and loads data into various distribution parameters
         * control.
         */
        public void loadData(Particle part)
        {
            // Null only clears the distribution selection; the diameter, sigma and gamma fields
            // keep whatever they showed before.
            if(part == null)
            {
                d_distributionCB.setSelectedItem(null);
                return;
            }
            // Non-solid particles get an enabled median field, filled only when the diameter
            // variant is CONSTANT; otherwise the field keeps its earlier content.
            if(part.getType() != Particle.Type.SOLID)
            {
                d_medDiameter.setEnabled(true);
                d_medDiameterLbl.setEnabled(true);
                if(part.getDiameter().getType() == Variant.Type.CONSTANT)
                    d_medDiameter.setValue((UnitDouble)part.getDiameter().val);
            } else
            {
                // Solid particles show an empty, disabled median field.
                d_medDiameter.setValue(null);
                d_medDiameter.setEnabled(false);
                d_medDiameterLbl.setEnabled(false);
            }
            d_minDiameter.setValue(part.getMinDiameter());
            d_maxDiameter.setValue(part.getMaxDiameter());
            // Sigma falls back to 0 when the particle has none, while gamma is set exactly as
            // returned.
            d_sigma.setValue(Double.valueOf(0.0D));
            if(part.getSigmaD() != null)
                d_sigma.setValue(part.getSigmaD());
            d_gamma.setValue(part.getGammaD());
            // Any distribution other than CONST, ROSIN and LOGNORMAL selects the
            // Rosin-Rammler-Lognormal entry.
            if(part.getDistribution() == Particle.Distribution.CONST)
                d_distributionCB.setSelectedItem(CONST);
            else
            if(part.getDistribution() == Particle.Distribution.ROSIN)
                d_distributionCB.setSelectedItem(ROSIN);
            else
            if(part.getDistribution() == Particle.Distribution.LOGNORMAL)
                d_distributionCB.setSelectedItem(LOGNORMAL);
            else
                d_distributionCB.setSelectedItem(ROSINLOGNORMAL);
        }

        /**
         * Saves data from Size Distribution panel, setting the selected
         * distribution on the particle.
         */
        public void saveData(Particle part)
        {
            // A distribution must be selected, since a null selection throws NullPointerException
            // at the first equals. Sigma and gamma are unboxed with doubleValue, so the field a
            // branch reads must hold a value. The Rosin-Rammler-Lognormal branch passes gamma as
            // its fourth argument, as the Rosin-Rammler branch does.
            if(d_distributionCB.getSelectedItem().equals(CONST))
                part.setConstDistribution(d_medDiameter.getValue());
            else
            if(d_distributionCB.getSelectedItem().equals(ROSIN))
                part.setRosinRammler(d_medDiameter.getValue(), d_minDiameter.getValue(), d_maxDiameter.getValue(), d_gamma.getValue().doubleValue());
            else
            if(d_distributionCB.getSelectedItem().equals(LOGNORMAL))
                part.setLognormal(d_medDiameter.getValue(), d_minDiameter.getValue(), d_maxDiameter.getValue(), d_sigma.getValue().doubleValue());
            else
            if(d_distributionCB.getSelectedItem().equals(ROSINLOGNORMAL))
                part.setRosinRammlerLognormal(d_medDiameter.getValue(), d_minDiameter.getValue(), d_maxDiameter.getValue(), d_gamma.getValue().doubleValue());
        }
    }

    /**
     * This panel displays control for setting particle color.
     *
     */
    private class ColorPanel extends guiPanel
    {

        private static final long serialVersionUID = -7265518323123983717L;
        private ColorButton d_colorButton;
        private guiRadioButton d_defaultRB;
        private guiRadioButton d_specifyRB;
        private guiRadioButton d_byDropletRB;
        private guiCheckBox d_ageCB;
        private guiCheckBox d_tempCB;
        private guiCheckBox d_diamCB;
        private guiCheckBox d_velCB;
        private guiCheckBox d_massCB;

        /**
         * This panel displays control for setting particle coloring.
         */
        public ColorPanel()
        {
            setLayout(new GridBagLayout());
            int row = 0;
            d_colorButton = new ColorButton();
            // Minimum size is pinned to the preferred size, so the layout cannot shrink the color
            // swatch.
            d_colorButton.setMinimumSize(d_colorButton.getPreferredSize());
            d_defaultRB = new guiRadioButton(Intl.intl("Default"));
            d_defaultRB.setSelected(true);
            d_specifyRB = new guiRadioButton((new StringBuilder()).append(Intl.intl("Specify")).append(":").toString());
            d_byDropletRB = new guiRadioButton((new StringBuilder()).append(Intl.intl("By Droplet Property")).append(":").toString());
            // The group keeps Default, Specify and By Droplet Property exclusive, with Default as
            // the initial choice.
            ButtonGroup group = new ButtonGroup();
            group.add(d_defaultRB);
            group.add(d_specifyRB);
            group.add(d_byDropletRB);
            d_ageCB = new guiCheckBox(Intl.intl("Age"));
            d_tempCB = new guiCheckBox(Intl.intl("Temperature"));
            d_diamCB = new guiCheckBox(Intl.intl("Diameter"));
            d_velCB = new guiCheckBox(Intl.intl("Velocity"));
            d_massCB = new guiCheckBox(Intl.intl("Mass"));
            guiPanel colorOpts = new guiPanel();
            // A 2 by 3 grid for five check boxes, filled row by row: age, velocity and temperature
            // on the first row, mass and diameter on the second, leaving one cell empty.
            colorOpts.setLayout(new GridLayout(2, 3));
            colorOpts.add(d_ageCB);
            colorOpts.add(d_velCB);
            colorOpts.add(d_tempCB);
            colorOpts.add(d_massCB);
            colorOpts.add(d_diamCB);
            GridBagUtil.add(this, d_defaultRB, 0, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_specifyRB, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_colorButton, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, d_byDropletRB, 0, row++, 1, 1, 0, 0, 6, 12, 0, 0.0D, 0.0D, 17);
            GridBagUtil.add(this, colorOpts, 0, row++, 2, 1, 0, 12, 6, 0, 0, 1.0D, 0.0D, 17);
            GridBagUtil.addGlue(this);
            // The property check boxes follow the By Droplet Property button and the color button
            // follows Specify, both via LinkStatus.
            LinkStatus.link(d_byDropletRB, new Component[] {
                colorOpts
            }
                           );
            LinkStatus.link(d_specifyRB, new Component[] {
                d_colorButton
            }
                           );
        }

        /**
         * Loads a coloring into the panel's controls.
         * @param color (IColoring)
         */
        public void loadData(IColoring color)
        {
            // All check boxes and the color are reset first, so a coloring from the previously
            // loaded particle leaves nothing behind.
            d_ageCB.setSelected(false);
            d_tempCB.setSelected(false);
            d_diamCB.setSelected(false);
            d_velCB.setSelected(false);
            d_massCB.setSelected(false);
            d_colorButton.setColor(getBackground());
            if(color instanceof ConstColoring)
            {
                d_colorButton.setColor(((ConstColoring)color).color);
                d_specifyRB.setSelected(true);
            } else
            if(color instanceof DropletColoring)
            {
                DropletColoring dropCol = (DropletColoring)color;
                d_byDropletRB.setSelected(true);
                // Each check box maps to one integer code in the property set: temperature 0,
                // diameter 1, velocity 2, mass 3, age 4.
                d_ageCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(4)));
                d_tempCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(0)));
                d_diamCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(1)));
                d_velCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(2)));
                d_massCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(3)));
            } else
            {
                // Null or any other IColoring selects Default.
                d_defaultRB.setSelected(true);
            }
        }

        /**
         * A new coloring is returned from the GUI controls, or null for the
         * default coloring.
         * @return (IColoring)
         */
        public IColoring saveData()
        {
            // Specify is checked first, then By Droplet Property; when neither is selected the
            // result is null.
            if(d_specifyRB.isSelected())
                return new ConstColoring(d_colorButton.getColor());
            if(d_byDropletRB.isSelected())
            {
                // Codes are added in ascending order 0 to 4 regardless of the grid's layout order,
                // and the LinkedHashSet keeps that order; for example, age and temperature ticked
                // give the set [0, 4]. With no box ticked, an empty set is still wrapped in a
                // DropletColoring.
                LinkedHashSet<Integer> colorProps = new LinkedHashSet<Integer>(5);
                if(d_tempCB.isSelected())
                    colorProps.add(Integer.valueOf(0));
                if(d_diamCB.isSelected())
                    colorProps.add(Integer.valueOf(1));
                if(d_velCB.isSelected())
                    colorProps.add(Integer.valueOf(2));
                if(d_massCB.isSelected())
                    colorProps.add(Integer.valueOf(3));
                if(d_ageCB.isSelected())
                    colorProps.add(Integer.valueOf(4));
                return new DropletColoring(colorProps);
            } else
            {
                return null;
            }
        }

    }

}
