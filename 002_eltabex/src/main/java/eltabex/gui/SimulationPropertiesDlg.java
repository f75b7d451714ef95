/*
 * A tabbed dialog for editing the current model's simulation parameters. The tabs cover time,
 * output, environment, particles, simulator, radiation, angled geometry and miscellaneous
 * settings. At construction each inner panel reads its section from the mediator's SimParams.
 * saveData later writes every section back, into the model or into any SimParams handed to it.
 * Most optional settings follow one pattern: a fresh SimParams built on the surface manager
 * supplies the defaults, a checkbox is ticked on load only when the stored value differs from that
 * default, and an unticked box saves the default back. When the record-preview preference is on, a
 * cloned SimParams receives each valid edit and is re-rendered as an FDS record preview. Wind
 * settings are edited in a separate modal dialog whose result is held in a working copy until
 * save.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.SimParams.Calculations.BaroclinicState;
import eltabex.domain.SimParams.Calculations.SimulationMode;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.variant.Variant;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.geom.RastOptionsPnl;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagHelper.Fill;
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
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * The constructor only reads the model. Its one write goes to its own clone for the preview, so
 * the model's parameters change only through saveData().
 */
public class SimulationPropertiesDlg extends guiDialog {
    
    /**
     * Instance field initializers run before the constructor body, so the mediator is already set
     * when the panels are built and given it. The cast requires the running application to be an
     * EltaBex.
     */
    private final PyroMod d_mediator = ((EltaBex) Application.getApp()).getMediator();
    
    private static final long serialVersionUID = 888724414754473579L;
    /**
     * The dialog pane holds the title row, the tab pane and the optional preview. The preview code
     * registers its change observer on this pane.
     */
    private final guiPanel d_dlgPanel;
    
    private final TimePanel d_timePanel;
    private final EnvironmentPanel d_envPanel;
    private final ParticlePanel d_particlePanel;
    private final SimulatorPanel d_simPanel;
    private final RadPanel d_radPanel;
    private final OutputPanel d_outputPanel;
    private final MiscPanel d_miscPanel; 
    
    private final guiTextField d_tfSimTitle;
    private final AngledGeomPanel d_angledGeomPnl;
    /**
     * This stays null unless the record-preview preference is set. Every later use is guarded by a
     * null check, so the dialog works the same without it apart from the missing preview row.
     */
    private final FDSRecordPreviewPanel  d_preview;
    
    /**
     * The preview observer returns at once while this is true. It is set only around the initial
     * loading of the panels in the constructor.
     */
    private boolean d_previewLock;
    
    /**
     * This is a clone of the model's SimParams that receives unsaved form values so the preview
     * can render them without touching the model. It stays null when there is no preview. A domain
     * is attached to it only for the duration of each render.
     */
    private SimParams d_tempParams;
    
    /**
     * The steps run in a fixed order: build the panels, lay them out, load every panel from the
     * model, release the preview lock, and only then render the first preview and attach the
     * change observer. Reversing the last two steps would let the observer fire on half-loaded
     * panels.
     */
    public SimulationPropertiesDlg(JFrame owner) {
        super(owner, Intl.intl("Simulation Parameters"), 9);
        
        d_dlgPanel      = super.getDialogPane();
        d_dlgPanel.setLayout(new GridBagLayout()); 
        d_timePanel     = new TimePanel(d_mediator);
        d_envPanel      = new EnvironmentPanel(d_mediator);
        d_particlePanel = new ParticlePanel(d_mediator);
        d_simPanel      = new SimulatorPanel(d_mediator);
        d_radPanel      = new RadPanel(d_mediator);
        d_outputPanel   = new OutputPanel(d_mediator);
        d_miscPanel     = new MiscPanel(d_mediator);
        d_tfSimTitle    = new guiTextField(); 
        d_angledGeomPnl = new AngledGeomPanel();
        
        // The renderer is built from the application's mediator and FDS render properties with the
        // DEFAULT origin. The preview therefore formats the record the same way the application's
        // own renderer would.
        if (PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW)) {
            d_preview = new FDSRecordPreviewPanel(FDS.newRenderer(
                EltaBex.getApp().getMediator(), EltaBex.getApp().getFDSRenderProps(),
                                              FDSRenderer.RENDER_ORIGIN.DEFAULT));
        } else d_preview = null;
                
        // The tab order (Time, Output, Environment, ...) differs from the field order. Every tab
        // except Angled Geometry shows the panel returned by getPanel(), while AngledGeomPanel is
        // added as the component itself.
        JTabbedPane tabPane = new JTabbedPane();
        
        tabPane.addTab(Intl.intl("Time"), d_timePanel.getPanel());
        tabPane.addTab(Intl.intl("Output"), d_outputPanel.getPanel());
        tabPane.addTab(Intl.intl("Environment"), d_envPanel.getPanel());
        tabPane.addTab(Intl.intl("Particles"), d_particlePanel.getPanel());
        tabPane.addTab(Intl.intl("Simulator"), d_simPanel.getPanel());
        tabPane.addTab(Intl.intl("Radiation"), d_radPanel.getPanel());
        tabPane.addTab(Intl.intl("Angled Geometry"), d_angledGeomPnl);
        tabPane.addTab(Intl.intl("Misc."), d_miscPanel.getPanel());

        // Only the width is fixed, at 280 pixels. The height is kept from the field's own
        // preferred size, so it still follows the font.
        Dimension sz = d_tfSimTitle.getPreferredSize();    
        d_tfSimTitle.setPreferredSize(new Dimension(280, sz.height));
        
        guiLabel labTitle = new guiLabel(Intl.intl("Simulation Title") + ":");
        
        // Row 0 holds the label in column 0 and the title field in column 1. The title field takes
        // all extra horizontal space through its weightx of 1.0.
        GridBagUtil.add(d_dlgPanel, labTitle, 0, 0, 1, 1, 0, 0, 6, 12,  
            GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(d_dlgPanel, d_tfSimTitle, 1,0, 1, 1, 0, 0, 6, 0,  
            GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        // The tab pane spans both columns and takes extra space in both directions (weights 1.0,
        // 1.0), so resizing the dialog grows the tabs rather than the title row.
        GridBagUtil.add(d_dlgPanel, tabPane, 0, 1, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, 
            GridBagConstraints.WEST);
        
        // The optional preview takes row 2 across both columns with a 12-pixel top inset. It
        // stretches only horizontally.
        if (d_preview != null)
            GridBagUtil.add(d_dlgPanel, d_preview, 0, 2, 2, 1, 12, 0, 0, 0, 
                GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                        GridBagConstraints.WEST);
        
        // The lock is raised before loading so that change notifications caused by filling the
        // fields are not treated as user edits.
        d_previewLock = true;
        
        // Each panel reads its own section of the mediator's current SimParams. The
        // angled-geometry tab reads the mediator's rasterization options instead.
        d_timePanel.loadData(); 
        d_envPanel.loadData(); 
        d_particlePanel.loadData();
        d_simPanel.loadData(); 
        d_radPanel.loadData(); 
        d_outputPanel.loadData();
        d_miscPanel.loadData();
        d_angledGeomPnl.load(d_mediator.getRastOptions());
        
        // The outer loadData only fills the title field; everything else was loaded by the panels
        // above.
        loadData();

        // From here on, change notifications reach the preview observer.
        d_previewLock = false; 

        if (d_preview != null) {
            // Cloning keeps preview edits away from the model's own parameters. The domain is set
            // to the mediator only while setRecord renders. Each render is bracketed by
            // pauseUpdates(false) and resumeUpdates, and the domain is cleared again with
            // setDomain(null, null) afterwards.
            d_tempParams = (SimParams) d_mediator.getSimParams().clone();
            d_mediator.pauseUpdates(false);
            d_tempParams.setDomain(d_mediator, d_mediator);
            
            // A failure of this first render is printed to standard error with its stack trace and
            // does not stop the dialog from opening. The observer below still gets registered.
            try {
                d_preview.setRecord(d_tempParams, false);
            } catch (Throwable t) {
                System.err.println("[0x923843] FDS Preview Failed: " + t.getMessage());
                t.printStackTrace();
            }
            
            d_tempParams.setDomain(null, null);
            d_mediator.resumeUpdates();

            // Each notification from the dialog pane queues a refresh on the Swing event thread
            // with invokeLater. The refresh validates with both flags false, so no warnings or
            // corrections are shown. Only a form that passes is copied into d_tempParams and
            // re-rendered.
            d_dlgPanel.addObserver((o,arg) -> {
                if (d_previewLock) return;
                
                SwingUtilities.invokeLater(() -> {
                    try {
                        if (validateData(false, false)) {
                            // The form is saved into the clone, not the model, so the preview
                            // reflects edits the user has not confirmed yet.
                            saveData(d_tempParams); 
                            d_mediator.pauseUpdates(false);
                            // The finally block always detaches the domain and resumes updates,
                            // even when rendering throws. The outer catch then only prints the
                            // stack trace, so a broken preview never stops later refreshes.
                            try {
                                d_tempParams.setDomain(d_mediator,d_mediator);
                                d_preview.setRecord(d_tempParams,true);
                            } finally {
                                d_tempParams.setDomain(null,null);
                                d_mediator.resumeUpdates();
                            }
                        }
                    } catch (Throwable t) { t.printStackTrace(); }
                });
            });
        }
    }
    
    /**
     * This writes into the model's live SimParams in place and then replaces the rasterization
     * options with the angled-geometry panel's result. It performs no validation of its own;
     * validateData is a separate call. The pause/resume bracket matches the one used around
     * preview renders.
     */
    public void saveData() {
        d_mediator.pauseUpdates();
        saveData(d_mediator.getSimParams()); 
        d_mediator.setRastProps(d_angledGeomPnl.save());
        d_mediator.resumeUpdates();
    }
    
    /**
     * This fills any SimParams from the current form: the model's own parameters in saveData(), or
     * the preview clone. The title is trimmed and a blank title becomes null. For example, "  Room
     * Fire  " is stored as "Room Fire", while "   " or a null text stores null.
     */
    public void saveData(SimParams sp) {
        String headTitle = d_tfSimTitle.getText();
      
        if (headTitle != null) {
            headTitle = headTitle.trim();
            if (!headTitle.equals(""))
                sp.setJobTitle(headTitle);
            else
                sp.setJobTitle(null);
        }
        else
            sp.setJobTitle(null);
    
        // Each panel writes one section. The Misc panel also receives the whole SimParams because
        // its custom-record panel saves against the complete object rather than the Misc section
        // alone.
        d_timePanel.saveData(sp.getTime(), sp.getOpenMp()); 
        d_envPanel.saveData(sp.getEnvironment(), sp.getWind());
        d_particlePanel.saveData(sp.getParticles());
        d_simPanel.saveData(sp.getCalculations());
        d_radPanel.saveData(sp.getRadiTransport());
        d_outputPanel.saveData(sp.getFileOutput());
        d_miscPanel.saveData(sp,sp.getMisc());
    }
    
    /**
     * A null stored title leaves the field untouched, which on first construction means it stays
     * empty.
     */
    private void loadData() {
        String headTitle = d_mediator.getSimParams().getJobTitle();
        
        if (headTitle  != null) 
            d_tfSimTitle.setText(headTitle);
    }
    
    /**
     * The base validation runs first, then the simulator panel, then the environment panel.
     * Because of the short-circuit, a bad CFL range stops validation before any gravity or
     * ground-level warning can appear. The other tabs get no panel-specific checks here.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;
        else {
            return d_simPanel.validateData(showWarn, allowModify) &&
                   d_envPanel.validateData(showWarn, allowModify);
        }
    }
    
    // No defaults to apply
    private void addDefault() { }
    
    /**
     * The tab for the time settings: start and end time, an optional initial time step, two
     * time-step locks and the wall update increment.
     */
    private class TimePanel extends guiPanel {
        
        private static final long serialVersionUID = -6852541345028055481L;
        
        private final guiCheckBox d_cbSpecTimeStep;
        private final guiCheckBox d_lockTimeStep;
        private final guiCheckBox d_restrictTimeStep;

        /**
         * The value fields hold UnitDoubles on a time unit source. Their initial values come from
         * a fresh Time object and are replaced by loadData.
         */
        private final ValueField<UnitDouble> d_dfStartTime;
        private final ValueField<UnitDouble> d_dfEndTime;
        private final ValueField<UnitDouble> d_dfTimeStep;  
        private final ValueField<Integer>    d_wallIncFld;
        
        private final UnitSystem d_system;
        private final Unit       d_timeUnit; 
        private final PyroMod    d_pyroMod;
        
        private final guiPanel d_timePanel; 
        
        public TimePanel(PyroMod mod) {
            d_pyroMod  = mod;
            d_system   = ((EltaBex) Application.getApp()).getUnitSystem();
            d_timeUnit = d_system.getTimeUnit();
            
            // A freshly built Time supplies the initial start and stop values shown before
            // loadData runs.
            SimParams.Time tempTime = new SimParams.Time();
            
            d_timePanel            = new guiPanel();
            d_lockTimeStep         = new guiCheckBox(Intl.intl("Do not allow time step changes"));
            d_restrictTimeStep     = new guiCheckBox(Intl.intl("Do not allow time step to exceed initial"));
            d_cbSpecTimeStep       = new guiCheckBox(Intl.intl("Initial Time Step:"));
            d_dfEndTime            = ValueFields.udFld(tempTime.getStopTime(), UnitSystem.getSource(2));
            d_dfStartTime          = ValueFields.udFld(tempTime.getStartTime(), UnitSystem.getSource(2));
            // The time-step field starts without a value and is limited by TIME_STEP_RANGE. The
            // wall increment field starts at 2 and is limited by WALL_INC_RANGE.
            d_dfTimeStep           = ValueFields.udFld(UnitSystem.getSource(2), SimParams.Time.TIME_STEP_RANGE);
            d_wallIncFld           = ValueFields.intFld(2, SimParams.Time.WALL_INC_RANGE);

            // Clicking the checkbox moves keyboard focus into the time-step field. This happens on
            // every click, whether the box is being checked or unchecked.
            d_cbSpecTimeStep.addActionListener(new CheckedListener<>(d_dfTimeStep));
            
            buildTimePanel();
        }
        
        /**
         * Labels sit in column 0 and fields in column 1. Each row index is advanced with row++ on
         * the last component of that row. The wall increment row alone uses a third column for its
         * "time steps" suffix.
         */
        private void buildTimePanel() {
            d_timePanel.setLayout(new GridBagLayout());
            
            guiLabel startTimeLbl = new guiLabel(Intl.intl("Start Time:"));
            guiLabel endTimeLbl   = new guiLabel(Intl.intl("End Time:"));
            guiLabel wallIncLbl   = new guiLabel(Intl.intl("Wall Update Increment:"));
            guiLabel wallLbl2     = new guiLabel(Intl.intl("time steps"));
            
            final int NONE = GridBagConstraints.NONE;
            int row = 0;
            
            GridBagUtil.add(d_timePanel, startTimeLbl , 0, row, 1, 1, 12, 12, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_timePanel, d_dfStartTime, 1, row++, 1, 1, 12, NONE, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 

            GridBagUtil.add(d_timePanel, endTimeLbl , 0, row, 1, 1, 0, 12, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_timePanel, d_dfEndTime , 1, row++, 1, 1, 0, 0, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 
            
            GridBagUtil.add(d_timePanel, d_cbSpecTimeStep, 0, row, 1, 1, 0, 12, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_timePanel, d_dfTimeStep, 1, row++, 1, 1, 0, 0, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 
            
            GridBagUtil.add(d_timePanel, d_lockTimeStep, 0, row++, 1, 1, 0, 12, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_timePanel, d_restrictTimeStep, 0, row++, 1, 1, 0, 12, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_timePanel, wallIncLbl, 0, row, 1, 1, 0, 12, 6, 6, 
                NONE, 0.0,0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_timePanel, d_wallIncFld, 1, row, 1, 1, 0, 0, 6, 6, 
                GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_timePanel, wallLbl2, 2, row++, 1, 1, 0, 0, 6, 6,
                GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST); 
            
            GridBagUtil.addGlue(d_timePanel);
            
            LinkStatus.link(d_cbSpecTimeStep,  d_dfTimeStep);               
        }
        
        /**
         * The defaults come from a fresh SimParams built on the surface manager. The lock flags,
         * start time, stop time and wall increment are always written. The initial time step is
         * written from the field only when its box is checked; otherwise the default step is
         * written back. The openMp section is not touched here.
         */
        public void saveData(SimParams.Time time, SimParams.OpenMp openMp) {
            SimParams.Time tempTime = new SimParams(d_pyroMod.getSurfaceMgr()).getTime(); 
            
            time.setTimeStepLocks(d_lockTimeStep.isSelected(), d_restrictTimeStep.isSelected());
            time.setStartTime(d_dfStartTime.getValue());
            time.setStopTime(d_dfEndTime.getValue());
            
            if (d_cbSpecTimeStep.isSelected()) {
                time.setInitTimeStep(d_dfTimeStep.getValue());
            }   else
                time.setInitTimeStep(tempTime.getInitTimeStep());
            
            time.setWallIncrement(d_wallIncFld.getValue());
        }

        /**
         * The time-step field always shows the stored value, even when the box ends up unchecked.
         * The box is checked only when the stored step is non-null and not equal to the fresh
         * default. So a stored step equal to the default opens unchecked and would be saved back
         * as that same default.
         */
        public void loadData() {
            SimParams.Time time = d_pyroMod.getSimParams().getTime();
            SimParams.Time tempTime = new SimParams(d_pyroMod.getSurfaceMgr()).getTime();
        
            d_lockTimeStep.setSelected(time.lockTimeSteps()); 
            d_restrictTimeStep.setSelected(time.restrictTimeSteps());
            d_dfStartTime .setValue(time.getStartTime());
            d_dfEndTime   .setValue(time.getStopTime());
            
            UnitDouble timeStep = time.getInitTimeStep();
            d_dfTimeStep.setValue(timeStep);
            
            if (timeStep != null && !timeStep.equals(tempTime.getInitTimeStep())) {
                d_cbSpecTimeStep.setSelected(true);
            }   else 
                d_cbSpecTimeStep.setSelected(false);
            
            d_wallIncFld.setValue(time.getWallIncrement());
        }

        public guiPanel getPanel() { return d_timePanel; }
    }
    
    /**
     * The tab for ambient conditions: temperature, pressure, O2 and CO2 mass fractions, humidity,
     * ground level, visibility, gravity and wind. Each optional value has its own checkbox and
     * falls back to the default when unchecked.
     */
    private class EnvironmentPanel extends guiPanel {
        
        private static final long serialVersionUID = -6127356283272895039L;
        
        private final guiCheckBox d_cbSpecTMPA;
        private final guiCheckBox d_cbSpecPRESSAMB;
        private final guiCheckBox d_cbAmbMFO2;
        private final guiCheckBox d_cbAmbMFCO2;
        private final guiCheckBox d_cbRelHum;
        private final guiCheckBox d_cbGroundLevel;
        private final guiCheckBox d_cbMaxVis;
        private final guiCheckBox d_cbVisFactor;
        private final guiCheckBox d_cbSpecGravity;
        private final guiCheckBox d_cbWind;

        /**
         * The unit fields start from the current environment's values. loadData overwrites them
         * only for settings that differ from the defaults.
         */
        private final ValueField<UnitDouble> d_vfTMPA;
        private final ValueField<UnitDouble> d_vfPRESSAMB;
        private final ValueField<UnitDouble> d_vfAmbMFO2;
        private final ValueField<UnitDouble> d_vfAmbMFCO2; 
        private final ValueField<UnitDouble> d_vfRelHum; 
        private final ValueField<UnitDouble> d_vfGroundLevel;
        private final ValueField<UnitDouble> d_vfMaxVis;
        private final ValueField<Double>     d_dfVisFactor;
        
        private final UnitSystem d_system;
        private final PyroMod    d_pyroMod;

        private final guiPanel d_envPanel;
        private final guiPanel d_gravpan;
        /**
         * These editors hold the three gravity components as Variants, so each component can be a
         * constant or a profile. They sit together on the d_gravpan sub-panel.
         */
        private final VariantEditor d_veX;
        private final VariantEditor d_veY;
        private final VariantEditor d_veZ;
        private final JButton d_editWindBtn;
        private final String d_gravString = Intl.intl("Gravity");
        
        /**
         * This is the working copy of the wind settings. loadData copies the stored wind into it,
         * each confirmed wind dialog saves into it, and saveData copies it to the target only when
         * Configure Wind is checked.
         */
        private SimParams.Wind d_tempWind;
        
        public EnvironmentPanel(PyroMod mod) {
            d_pyroMod       = mod;
            d_system        = ((EltaBex) Application.getApp()).getUnitSystem();
            d_gravpan       = new guiPanel(new GridBagLayout());
            d_envPanel      = new guiPanel();
            d_cbSpecTMPA    = new guiCheckBox(Intl.intl("Ambient Temperature:"));
            d_cbSpecPRESSAMB = new guiCheckBox(Intl.intl("Ambient Pressure:"));
            d_cbAmbMFO2     = new guiCheckBox(Intl.intl("Ambient Oxygen Mass Fraction:"));
            d_cbAmbMFCO2    = new guiCheckBox(Intl.intl("Ambient Carbon Dioxide Mass Fraction:"));
            d_cbRelHum      = new guiCheckBox(Intl.intl("Relative Humidity:"));
            d_cbGroundLevel = new guiCheckBox(Intl.intl("Ground Level:"));
            d_cbMaxVis      = new guiCheckBox(Intl.intl("Maximum Visibility:"));
            d_cbVisFactor   = new guiCheckBox(Intl.intl("Visibility Factor:"));
            d_cbSpecGravity = new guiCheckBox(Intl.intl("Specify Gravity"));
            d_cbWind        = new guiCheckBox(Intl.intl("Configure Wind"));

            // The initial field values come from the model's current environment, not from
            // defaults.
            SimParams.Environment env = d_pyroMod.getSimParams().getEnvironment();
            d_vfTMPA        = ValueFields.udFld(env.getAmbTemp(), SimParams.Environment.TEMPERATURE_RANGE, 
                                             UnitSystem.getSource(1));
            d_vfPRESSAMB    = ValueFields.udFld(env.getAmbPressure(),SimParams.Environment.AMBIENT_PRESSURE_RANGE, 
                                             UnitSystem.getSource(39)); 
            d_vfAmbMFO2     = ValueFields.udFld(env.getAmbMFO2(), UnitSystem.getSource(18)); 
            d_vfAmbMFCO2    = ValueFields.udFld(env.getAmbMFCO2(), UnitSystem.getSource(18)); 
            d_vfRelHum      = ValueFields.udFld(env.getRelHumidity(), 
                                             SimParams.Environment.RELATIVE_HUMIDITY_RANGE, UnitSystem.getSource(64)); 
            d_vfGroundLevel = ValueFields.udFld(env.getGroundLevel(), UnitSystem.getSource(0)); 
            d_vfMaxVis      = ValueFields.udFld(env.getMaxVisibility(), UnitSystem.getSource(0)); 
            d_dfVisFactor   = ValueFields.doubleFld(env.getVisibilityFactor()); 
            
            d_editWindBtn = new JButton(Intl.intl("Edit..."));
            d_tempWind = new SimParams.Wind();
            
            // Only temperature, pressure and humidity get the focus-moving listener. The other
            // checkboxes here do not move focus to their fields.
            d_cbSpecTMPA.addActionListener(new CheckedListener<>(d_vfTMPA));
            d_cbSpecPRESSAMB.addActionListener(new CheckedListener<>(d_vfPRESSAMB));
            d_cbRelHum.addActionListener(new CheckedListener<>(d_vfRelHum));
            
            d_veX = new VariantEditor(Intl.intl("X"), Intl.intl("Gravity[X]"), SimParams.Environment.GRAVX_PROFILE);
            d_veY = new VariantEditor(Intl.intl("Y"), Intl.intl("Gravity[Y]"), SimParams.Environment.GRAVY_PROFILE);
            d_veZ = new VariantEditor(Intl.intl("Z"), Intl.intl("Gravity[Z]"), SimParams.Environment.GRAVZ_PROFILE);
            
            // Each click builds a new modal dialog with a new WindPanel loaded from the working
            // copy. The panel's values are saved back into d_tempWind only when doModal returns 1,
            // and then the dialog pane is marked modified. Any other result leaves the working
            // copy as it was before the click.
            d_editWindBtn.addActionListener((e) -> {
                guiDialog wDlg = new guiDialog(SimulationPropertiesDlg.this, 
                    Intl.intl("Wind Parameters"), 9);
                WindPanel wPanel = new WindPanel();
                wDlg.getDialogPane().add(wPanel);
                wPanel.load(d_tempWind);
                if (wDlg.doModal() == 1) {
                    wPanel.save(d_tempWind);
                    d_dlgPanel.setModified(true);
                }
            });
            buildEnvironmentPanel();
        }

        /**
         * Each axis goes through validateVariant, which rejects an empty ramp. The && chain stops
         * at the first failing axis, so at most one message appears. The check runs whether or not
         * Specify Gravity is ticked.
         */
        public boolean validateGravity(VariantEditor veX, VariantEditor veY, VariantEditor veZ, 
        boolean showWarn) {
            return validateVariant(getParent(), veX, showWarn, Intl.intl("Specify Gravity (X)")) &&
                   validateVariant(getParent(), veY, showWarn, Intl.intl("Specify Gravity (Y)")) &&
                   validateVariant(getParent(), veZ, showWarn, Intl.intl("Specify Gravity (Z)")); 
        }
        
        /**
         * The base checks and the gravity check come first. After that, each surface is checked
         * for a velocity profile that starts below ground.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) return false;
            if (!validateGravity(d_veX, d_veY, d_veZ, showWarn)) return false;
            
            // Warn the user if a surface has an atmospheric velocity profile that starts below the ground level.
            // Check airflow profiles on surfaces
            SurfaceManager surfs = d_pyroMod.getSurfaceMgr();
            // Only blower and inflow surface descriptors carry an AirFlow. Surfaces with any other
            // descriptor get no ground-level check.
            for (Surface s : surfs.flatten()) {
                ISurfDesc surfDesc = s.getSurfDesc();
                AirFlow airFlow = null;
                
                if (surfDesc instanceof BlowerSurfDesc) 
                    airFlow = ((BlowerSurfDesc) surfDesc).d_airFlow;
                else if (surfDesc instanceof InFlowSurfDesc)
                    airFlow = ((InFlowSurfDesc) surfDesc).d_airFlow;
                
                if (airFlow != null) {
                    if (airFlow.d_profile instanceof AirFlow.AtmosphericProf) {
                        // The profile origin is compared with the Ground Level field as typed,
                        // even when its checkbox is unticked, using lt with a 1e-6 tolerance. For
                        // example, an origin of 0 m against a ground level of 2 m triggers the
                        // warning.
                        UnitDouble udZ0 = ((AirFlow.AtmosphericProf) airFlow.d_profile).d_origin;
                        UnitDouble groundLevel = d_vfGroundLevel.getValue();
                        
                        // With showWarn false the check is skipped entirely, so the preview's
                        // silent validation never fails here. Each offending surface raises its
                        // own dialog. Cancel ends validation with false, while OK, or closing the
                        // box, moves on to the next surface.
                        if (showWarn && udZ0.lt(groundLevel, 1e-6)) {
                            String msg = String.format(Intl.intl(
                                "Warning: Ground Level above lowest atmospheric\n" +
                                "velocity profile (%1$s, %2$s)."), s.getName(), udZ0.toString()); 
                            int choice = JOptionPane.showConfirmDialog(this, msg, 
                                Intl.intl("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                            if (choice == JOptionPane.CANCEL_OPTION) return false;
                        }
                    }
                }
            }
            return true;
        }
        
        /**
         * Each setting takes one row, with the checkbox in column 0 and the field in column 1. The
         * gravity sub-panel starts on the Specify Gravity row, spans two columns and three rows,
         * and is anchored north-west.
         */
        private void buildEnvironmentPanel() {
            d_envPanel.setLayout(new GridBagLayout());            
            int row = 0;
            final int NONE = GridBagConstraints.NONE;
            
            GridBagUtil.add(d_envPanel, d_cbSpecTMPA, 0, row, 1, 1, 12, 12, 6, 12, NONE, 0.0, 0.0,
                 GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_vfTMPA, 1, row++, 1, 1, 12, NONE, 6, 3, NONE, 0.0, 0.0, 
                 GridBagConstraints.WEST);
            
            GridBagUtil.add(d_envPanel, d_cbSpecPRESSAMB, 0, row, 1, 1, 0, 12, 6, 12, NONE, 0.0, 0.0,
                 GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_vfPRESSAMB, 1, row++, 1, 1, 0, NONE, 6, 3, NONE, 0.0, 0.0, 
                 GridBagConstraints.WEST);
            
            
            GridBagUtil.add(d_envPanel, d_cbAmbMFO2, 0, row, 1, 1, 0, 12, 6, 12, NONE, 0.0, 0.0,
                 GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_vfAmbMFO2, 1, row++, 1, 1, 0, NONE, 6, 3, NONE, 0.0, 0.0, 
                 GridBagConstraints.WEST);

            GridBagUtil.add(d_envPanel, d_cbAmbMFCO2, 0, row, 1, 1, 0, 12, 6, 12, NONE, 0.0, 0.0, 
                GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_vfAmbMFCO2, 1, row++, 1, 1, 0, NONE, 6, 3, NONE, 0.0, 0.0, 
                GridBagConstraints.WEST);

            GridBagUtil.add(d_envPanel, d_cbWind, 0, row, 1, 1, 0, 12, 6, 12, NONE, 0.0, 0.0, 
                GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_editWindBtn, 1, row++, 1, 1, 0, NONE, 6, 3, GridBagConstraints.HORIZONTAL, 
                0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(d_envPanel, d_cbRelHum, 0, row, 1, 1, 0, 12, 6, 12, NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_vfRelHum, 1, row++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(d_envPanel, d_cbGroundLevel, 0, row, 1, 1, 0, 12, 6, 12, NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_vfGroundLevel, 1, row++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(d_envPanel, d_cbMaxVis, 0, row, 1, 1, 0, 12, 6, 12, NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_vfMaxVis, 1, row++, 1, 1, 0, 0, 6, 3, NONE, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(d_envPanel, d_cbVisFactor, 0, row, 1, 1, 0, 12, 6, 12, NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_dfVisFactor, 1, row++, 1, 1, 0, 0, 6, 3, NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_envPanel, d_cbSpecGravity, 0, row, 1, 1, 0, 12, 12, 12, NONE, 0.0, 0.0, GridBagConstraints.WEST);

            // The three gravity editors stack as rows 0 to 2 of the gravity sub-panel. That whole
            // sub-panel is linked to the Specify Gravity checkbox as one unit.
            d_veX.addToPanel(d_gravpan, 0, 0, 0, 0, NONE, NONE);
            d_veY.addToPanel(d_gravpan, 0, 1, 0, 0, NONE, NONE);
            d_veZ.addToPanel(d_gravpan, 0, 2, 0, 0, NONE, NONE);
            GridBagUtil.add(d_envPanel, d_gravpan, 1, row, 2, 3, NONE, 5, 12, 6, 0, 0.0, 0.0, GridBagConstraints.NORTHWEST);

            GridBagUtil.addGlue(d_envPanel);
            
            LinkStatus.link(d_cbSpecTMPA, d_vfTMPA);
            LinkStatus.link(d_cbSpecPRESSAMB, d_vfPRESSAMB);
            LinkStatus.link(d_cbAmbMFO2,     d_vfAmbMFO2);
            LinkStatus.link(d_cbAmbMFCO2,    d_vfAmbMFCO2);
            LinkStatus.link(d_cbRelHum,      d_vfRelHum);
            LinkStatus.link(d_cbGroundLevel, d_vfGroundLevel);
            LinkStatus.link(d_cbMaxVis,      d_vfMaxVis);    
            LinkStatus.link(d_cbVisFactor,   d_dfVisFactor);
            LinkStatus.link(d_cbSpecGravity, d_gravpan);
            LinkStatus.link(d_cbWind,        d_editWindBtn);
        }        
        
        /**
         * A fresh SimParams supplies both the default environment and the default wind. Every
         * checked setting saves its field value and every unchecked setting saves its default, so
         * unticking a box resets that value rather than keeping the old one.
         */
        public void saveData(SimParams.Environment env, SimParams.Wind wind) {
            SimParams tempParams = new SimParams(d_pyroMod.getSurfaceMgr());
            SimParams.Environment tempEnv = tempParams.getEnvironment(); 

            if (d_cbSpecTMPA.isSelected())
                env.setAmbTemp(d_vfTMPA.getValue());
            else
                env.setAmbTemp(tempEnv.getAmbTemp());
            
            if (d_cbSpecPRESSAMB.isSelected()) 
                env.setAmbPressure(d_vfPRESSAMB.getValue());
            else
                env.setAmbPressure(tempEnv.getAmbPressure());

            if (d_cbAmbMFO2.isSelected()) 
                env.setAmbMFO2(d_vfAmbMFO2.getValue());
            else 
                env.setAmbMFO2(tempEnv.getAmbMFO2());
            
            if (d_cbAmbMFCO2.isSelected()) 
                env.setAmbMFCO2(d_vfAmbMFCO2.getValue());
            else
                env.setAmbMFCO2(tempEnv.getAmbMFCO2());

            if (d_cbRelHum.isSelected()) 
                env.setRelHumidity(d_vfRelHum.getValue());
            else
                env.setRelHumidity(tempEnv.getRelHumidity());

            if (d_cbGroundLevel.isSelected()) 
                env.setGroundLevel(d_vfGroundLevel.getValue());
            else 
                env.setGroundLevel(tempEnv.getGroundLevel());
                
            if (d_cbMaxVis.isSelected()) 
                env.setMaxVisibility(d_vfMaxVis.getValue());
            else
                env.setMaxVisibility(tempEnv.getMaxVisibility());
            
            if (d_cbVisFactor.isSelected()) 
                env.setVisibilityFactor(d_dfVisFactor.getValue());
            else
                env.setVisibilityFactor(tempEnv.getVisibilityFactor());
                        
            // Gravity is all or nothing: the three components come either all from the editors or
            // all from the defaults.
            if (d_cbSpecGravity.isSelected())
                env.setGravityAccel(d_veX.getValue(), d_veY.getValue(), d_veZ.getValue());
            else
                env.setGravityAccel(tempEnv.getGravityX(), tempEnv.getGravityY(), tempEnv.getGravityZ());
            
            // copyVals fills the caller's Wind in place, either from the working copy or from a
            // default Wind.
            if (d_cbWind.isSelected()) 
                wind.copyVals(d_tempWind);
            else 
                wind.copyVals(tempParams.getWind());
        }
        
        /**
         * Each optional setting opens checked only when its stored value differs from the default.
         * The field is filled only in that case; otherwise it keeps the value it was given in the
         * constructor.
         */
        public void loadData() {
            SimParams.Environment env = d_pyroMod.getSimParams().getEnvironment();
            SimParams.Wind wind    = d_pyroMod.getSimParams().getWind();
            
            SimParams tempParams = new SimParams(d_pyroMod.getSurfaceMgr());
            SimParams.Environment tempEnv = tempParams.getEnvironment();

            // Gravity opens checked when any single axis is non-null and differs from its default.
            // In that case all three editors are initialized. Otherwise the editors keep whatever
            // state they had.
            Variant xGravVar = env.getGravityX();
            Variant yGravVar = env.getGravityY();
            Variant zGravVar = env.getGravityZ();
            
            if ((xGravVar != null && !xGravVar.equals(tempEnv.getGravityX())) ||
                (yGravVar != null && !yGravVar.equals(tempEnv.getGravityY())) ||
                (zGravVar != null && !zGravVar.equals(tempEnv.getGravityZ()))) {
                d_veX.init(xGravVar);
                d_veY.init(yGravVar);
                d_veZ.init(zGravVar);
                d_cbSpecGravity.setSelected(true);
            }   else
                d_cbSpecGravity.setSelected(false);

            // The same pattern repeats for each scalar: a null or default-equal value leaves the
            // box unchecked. A differing value checks the box and copies the value into the field.
            UnitDouble tmpa = env.getAmbTemp();
            if (tmpa != null && !tmpa.equals(tempEnv.getAmbTemp())) {
                d_cbSpecTMPA.setSelected(true);
                d_vfTMPA.setValue(tmpa);
            }   else 
                d_cbSpecTMPA.setSelected(false);
            
            UnitDouble pressAmb = env.getAmbPressure();
            if (pressAmb != null && !pressAmb.equals(tempEnv.getAmbPressure())) {
                d_cbSpecPRESSAMB.setSelected(true);
                d_vfPRESSAMB.setValue(pressAmb);
            } else 
                d_cbSpecPRESSAMB.setSelected(false);
            
            UnitDouble o2Amb = env.getAmbMFO2();
            if (o2Amb != null && !o2Amb.equals(tempEnv.getAmbMFO2())) {
                d_cbAmbMFO2.setSelected(true);  
                d_vfAmbMFO2.setValue(o2Amb);
            }   else
                d_cbAmbMFO2.setSelected(false);
                
            UnitDouble co2Amb = env.getAmbMFCO2(); 
            if (co2Amb != null && !co2Amb.equals(tempEnv.getAmbMFCO2())) {
                d_cbAmbMFCO2.setSelected(true);
                d_vfAmbMFCO2.setValue(co2Amb);
            }

            UnitDouble relHum = env.getRelHumidity();           
            if (!relHum.equals(tempEnv.getRelHumidity())) {
                d_cbRelHum.setSelected(true);
                d_vfRelHum.setValue(relHum);
            }   else 
                d_cbRelHum.setSelected(false);
    
            UnitDouble groundLevel = env.getGroundLevel(); 
            // Ground level is compared through theUtil.equal rather than a direct equals call on
            // the stored value.
            if (!theUtil.equal(groundLevel,tempEnv.getGroundLevel())) {
                d_cbGroundLevel.setSelected(true);
                d_vfGroundLevel.setValue(groundLevel);
            }   else 
                d_cbGroundLevel.setSelected(false);
            
            UnitDouble maxVis = env.getMaxVisibility();
            if (maxVis != null && !maxVis.equals(tempEnv.getMaxVisibility())) {
                d_cbMaxVis.setSelected(true);
                d_vfMaxVis.setValue(maxVis);
            }   else 
                d_cbMaxVis.setSelected(false);
            
            // The visibility factor is a primitive double compared exactly. Any difference at all
            // from the default, however tiny, marks it as specified.
            double visFactor = env.getVisibilityFactor();
            if (visFactor != tempEnv.getVisibilityFactor()) {
                d_cbVisFactor.setSelected(true);
                d_dfVisFactor.setValue(visFactor);
            }   
            
            // The Configure Wind box follows Wind.isDefault. The working copy is refreshed from
            // the stored wind in both cases, so the Edit dialog always starts from what is stored.
            if (wind.isDefault())
                d_cbWind.setSelected(false);
            else 
                d_cbWind.setSelected(true);
            
            d_tempWind.copyVals(wind);
        }

        public guiPanel getPanel() {
            return d_envPanel;
        }
    }
    
    /**
     * These are thermal-stability presets for the Obukhov length L in metres. Each preset has a
     * display name, an L interval and a representative L that is written into the L field when the
     * preset is chosen. For example, UNSTABLE covers -500 m to -200 m and writes -350 m. NEUTRAL
     * writes 1e6 m.
     */
    private enum Stability {
        VERY_UNSTABLE(Intl.intl("Very Unstable"), DoubleVR.between(-200.0, 0.0, true, false), -100.0),
        UNSTABLE(Intl.intl("Unstable"), DoubleVR.between(-500.0, -200.0, true, false), -350.0),
        NEUTRAL(Intl.intl("Neutral"), DoubleVR.above(500.0, false), 1e6),
        STABLE(Intl.intl("Stable"), DoubleVR.between(200.0, 500.0, false, true), 350.0),
        VERY_STABLE(Intl.intl("Very Stable"), DoubleVR.between(0.0, 200.0, false, true), 100),
        /**
         * The two nulls select the UnitDoubleVR/UnitDouble constructor, because a double cannot be
         * null. CUSTOM therefore has a null range and value, and every loop that reads value skips
         * CUSTOM first.
         */
        CUSTOM(Intl.intl("<custom>"), null, null);
        
        public final String        desc;
        public final UnitDoubleVR  range;
        public final UnitDouble    value;
        
        /**
         * This wraps the plain interval and the representative value in metres before delegating.
         */
        private Stability(String desc, DoubleVR range, double value) {
            this(desc, UnitDoubleVR.from(range, SI.METER), new UnitDouble(value, SI.METER));
        }
        
        private Stability(String desc, UnitDoubleVR range, UnitDouble value) {
            this.desc = desc;
            this.range = range;
            this.value = value;
        }
        
        /**
         * The combo builds a (name, tooltip) pair from this, so stability entries carry a null
         * tooltip.
         */
        @SuppressWarnings("static-method")
        public String getTooltip() {
            return null;
        }
    }
    
    /**
     * This is shared by the wind panels so every Variant row uses the same three fill settings:
     * NONE, BOTH, NONE.
     */
    private static void addVariantToPanel(GridBagHelper gbh, VariantEditor ve) {
        ve.addToPanel(gbh, Fill.NONE, Fill.BOTH, Fill.NONE);
    }
    
    /**
     * A Variant fails only when it holds a Ramp with no entries; constants and non-empty ramps
     * pass. For example, an empty "Gravity[X]" ramp with showWarn true shows "Ramp, Specify
     * Gravity (X), is empty." and returns false.
     */
    public static boolean validateVariant(Component parent, VariantEditor ve, boolean showWarn, String warnName) {
        if (ve.getValue().isRamp() && ((Ramp) ve.getValue().val).isEmpty()) {
            if (showWarn) {
                String msg = String.format(Intl.intl("Ramp, %s, is empty."), warnName);
                guiDialog.showInvalidEntryMessage(parent, msg);
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * These are preset aerodynamic roughness lengths z0 in metres, each with a class name and a
     * landscape description used as the tooltip. For example, OPEN stands for 0.03 m. CUSTOM's
     * null value selects the UnitDouble constructor, so the matching loops skip CUSTOM before
     * reading its value.
     */
    private enum LandscapeClass {
        SEA(0.0002, Intl.intl("Sea"), Intl.intl("Sea, paved areas, snow-covered flat plain, tidal flats, smooth desert")),
        SMOOTH(0.005, Intl.intl("Smooth"), Intl.intl("Beaches, pack ice, snow-covered fields")),
        OPEN(0.03, Intl.intl("Open"), Intl.intl("Grass prairie, farm fields, tundra, airports, heather")),
        ROUGHLY_OPEN(0.1, Intl.intl("Roughly Open"), Intl.intl("Low crops and occasional obstacles (single bushes)")),
        ROUGH(0.25, Intl.intl("Rough"), Intl.intl("High crops, scattered obstacles such as trees or hedgerows, vineyards")),
        VERY_ROUGH(0.5, Intl.intl("Very Rough"), Intl.intl("Mixed farm fields and forest clumps, orchards, scattered buildings")),
        CLOSED(1.0, Intl.intl("Closed"), Intl.intl("Suburbs, villages, forests")),
        CHAOTIC(2.0, Intl.intl("Chaotic"), Intl.intl("Large towns and cities, irregular forests")),
        CUSTOM(null, Intl.intl("<custom>"), null);
        
        public final String classDesc;
        public final String landscape;
        public final UnitDouble value;
        
        /**
         * This wraps the plain roughness length in metres before delegating.
         */
        private LandscapeClass(double value, String classDesc, String landscape) {
            this(new UnitDouble(value, SI.METER), classDesc, landscape);
        }
        
        private LandscapeClass(UnitDouble value, String classDesc, String landscape) {
            this.value = value;
            this.classDesc = classDesc;
            this.landscape = landscape;
        }
    }
    
    /**
     * This is one selectable wind-profile editor inside WindPanel. getName serves both as the
     * combo label and as the CardLayout key, so the two implementations must return distinct
     * names.
     */
    private interface IWindProfile {
        String getName();
        guiPanel getPanel();
        
        void load(SimParams.Wind profile);
        void save(SimParams.Wind profile);
    }
    
    /**
     * The profile editor for the Monin-Obukhov similarity profile. It takes L from a stability
     * preset or a custom value, z0 from a landscape preset or a custom value, and offers optional
     * u* and theta*, the speed, direction, vertical velocity and a temperature profile.
     */
    private static class SimilarityWindProfile extends guiPanel implements IWindProfile {
        private static final long serialVersionUID = 1L;
        
        private final guiComboBox<Stability> d_stability;
        private final guiComboBox<LandscapeClass> d_landscape;
        private final ValueField<UnitDouble> d_l, d_z0, d_zref;
        private final ValueField<UnitDouble> d_uStar;
        private final guiCheckBox d_thetaStarCB;
        private final ValueField<UnitDouble> d_thetaStar;
        /**
         * The ground level and lapse rate fields are created with no value and are filled by load.
         */
        private final ValueField<UnitDouble> d_groundLevel = ValueFields.udFld(UnitSystem.getSource(0));
        private final ValueField<UnitDouble> d_lapseRate = ValueFields.udFld(UnitSystem.getSource(5));
        private final guiRadioButton d_uStarRB, d_speedRB;
        private final ValueField<UnitDouble> d_speed, d_direction;
        private final ValueField<UnitDouble> d_w0;
        private final VariantEditor d_w0z;
        
        /**
         * This rejects values equal to zero within 1e-10 in the given unit. Its toString gives the
         * HTML message, for example "L must not be 0.".
         */
        private static class NotZero implements Predicate<UnitDouble> {
            public final String x;
            public final Unit   zeroUnit;
            
            public NotZero(String x, Unit zeroUnit) {
                this.x = x;
                this.zeroUnit = zeroUnit;
            }
            
            @Override
            public boolean test(UnitDouble t) {
                return !t.epsilonEquals(new UnitDouble(0.0, zeroUnit), 1e-10);
            }
            
            @Override
            public String toString() {
                return "<html>" + String.format(Intl.intl("%s must not be 0."), x);
            }
        }
        
        public SimilarityWindProfile() {
            // Both combos are filled with every enum constant, CUSTOM included. Landscape entries
            // use their description as the tooltip.
            d_stability = guiUtil.newCombo(s -> new Pair<>(s.desc, s.getTooltip()), Stability.values());
            d_landscape = guiUtil.newCombo(s -> new Pair<>(s.classDesc, s.landscape), LandscapeClass.values());
            // L starts at 0 m, a value its own NotZero check rejects. The load call at the end of
            // the constructor replaces it before the panel is shown.
            d_l = ValueFields.udFld(new UnitDouble(0.0, SI.METER), new NotZero("L", SI.METER), UnitSystem.getSource(0));
            d_z0 = ValueFields.udFld(DoubleVR.above(0.0, false), SI.METER, UnitSystem.getSource(0));
            d_thetaStarCB = new guiCheckBox("<html>" +
                Intl.intl("Scaling Potential Temperature (&Theta;*):"));
            d_thetaStar = ValueFields.udFld(new UnitDouble(0.0, SI.KELVIN), new NotZero("&Theta;*", SI.KELVIN), UnitSystem.getSource(93));
            LinkStatus.link(d_thetaStarCB, d_thetaStar);
            d_uStarRB    = new guiRadioButton("<html>" + Intl.intl("Friction Velocity (u*):"));
            d_uStar      = ValueFields.udFld(DoubleVR.above(0.0, true), SIUS.unit(8), UnitSystem.getSource(8));
            d_speedRB    = new guiRadioButton(Intl.intl("Speed:"));
            d_speed      = ValueFields.udFld(DoubleVR.above(0.0, false), SIUS.unit(8), UnitSystem.getSource(8));
            d_direction  = ValueFields.udFld(0.0, NonSI.DEGREE_ANGLE, UnitSystem.getSource(29));
            d_w0 = ValueFields.udFld(0.0, SIUS.unit(8));
            d_w0z = new VariantEditor(Intl.intl("Z Speed Change with Elevation"), Intl.intl("Speed Fraction"), SimParams.Wind.SPEED_Z_RAMP_PROFILE);
            d_zref = ValueFields.udFld(DoubleVR.above(0.0, false), SI.METER, UnitSystem.getSource(0));
            
            guiLabel dirLbl = new guiLabel(Intl.intl("Direction:"));
            dirLbl.setToolTipText("<html>" +
                Intl.intl("Specifies the speed direction.<br>" +
                          "0&deg; indicates a northerly wind (blows toward the south)<br>" +
                          "90&deg; indicates an easterly wind (blows toward the west)"));
            
            // This builds a label with a tooltip. It is used for the short "L =" and "z0 =" labels
            // that sit beside the combos.
            BiFunction<String, String, guiLabel> groupToPanel = (lbl, tooltip) -> {
                guiLabel glbl = new guiLabel(lbl);
                glbl.setToolTipText(tooltip);
                return glbl;
            };
            
            guiLabel llbl = groupToPanel.apply(Intl.intl("L ="), Intl.intl("Obukhov Length"));
            guiLabel z0lbl = groupToPanel.apply("<html>" + Intl.intl("z<sub>0</sub> ="), Intl.intl("Aerodynamic Roughness Length"));
            
            // The rows in order: stability with L, landscape with z0, reference height, optional
            // theta*, the indented horizontal velocity choices, the vertical velocity with its
            // elevation variant, and then the temperature profile.
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addSeparator();
            gbh.addRow(Intl.intl("Thermal Stability:"), d_stability, llbl, d_l, 1.0);
            gbh.addRow(Intl.intl("Landscape"), d_landscape, z0lbl, d_z0, 1.0);
            gbh.addRow("<html>" + Intl.intl("Reference Height (z<sub>ref</sub>):"), d_zref, 1.0);
            gbh.addRow(d_thetaStarCB, d_thetaStar, 1.0);
            gbh.addTitle(Intl.intl("Initial Horizontal Velocity"));
            gbh.indent();
            gbh.addRow(d_speedRB, d_speed, 1.0);
            gbh.addRow(d_uStarRB, d_uStar, 1.0);
            gbh.addRow(dirLbl, d_direction, 1.0);
            gbh.unindent();
            gbh.addRow(Intl.intl("Initial Z Velocity:"), d_w0, 1.0);
            addVariantToPanel(gbh, d_w0z);
            
            gbh.addTitle(Intl.intl("Temperature Profile"));
            gbh.indent();
            gbh.addRow(Intl.intl("Ground Level:"), d_groundLevel, 1.0);
            gbh.addRow(Intl.intl("Lapse Rate:"), d_lapseRate, 1.0);
            gbh.unindent();
            gbh.finalizeRows();
            
            // The L field is editable only for the CUSTOM stability and z0 only for the CUSTOM
            // landscape. Preset values are therefore always the enum's own.
            Runnable updateState = () -> {
                d_l.setEnabled(d_stability.getSelectedItem() == Stability.CUSTOM);
                d_z0.setEnabled(d_landscape.getSelectedItem() == LandscapeClass.CUSTOM);
            };
            
            // Deselect events are ignored so each change is handled once. A preset writes its
            // value into the L field, while CUSTOM leaves the current value for editing.
            d_stability.addItemListener((e) -> {
                if (e.getStateChange() != ItemEvent.SELECTED) return;
                if (d_stability.getSelectedItem() != Stability.CUSTOM)
                    d_l.setValue(d_stability.getSelectedItem().value);
                updateState.run();
            });
            
            d_landscape.addItemListener((e) -> {
                if (e.getStateChange() != ItemEvent.SELECTED) return;
                if (d_landscape.getSelectedItem() != LandscapeClass.CUSTOM)
                    d_z0.setValue(d_landscape.getSelectedItem().value);
                updateState.run();
            });
            
            guiUtil.group(d_uStarRB, d_speedRB);
            guiUtil.link(d_uStarRB, d_uStar);
            guiUtil.link(d_speedRB, d_speed);
            
            // Because the listeners are already attached, this initial load also drives the
            // preset-to-field logic and the enable state.
            load(new SimParams.Wind());
        }
        
        @Override
        public String getName() {
            return Intl.intl("Monin-Obukhov Similarity");
        }

        @Override
        public guiPanel getPanel() {
            return this;
        }

        /**
         * An L within 1e-10 m of zero is treated as unset and replaced by the Stable preset.
         * Tracing L = 0: it becomes 350 m, which is matched against -100, -350, 1e6 and then 350
         * within 1e-6, so STABLE is selected. The combo is set before the field so the exact
         * stored L overwrites whatever the combo listener wrote.
         */
        @Override
        public void load(SimParams.Wind wind) {
            UnitDouble l = wind.get(SimParams.Wind.L);
            // If L ~= 0, select default automatically
            if (l.epsilonEquals(new UnitDouble(0.0, SI.METER), 1e-10)) l = Stability.STABLE.value;
            
            Stability stab = Stability.CUSTOM;
            for (Stability s : Stability.values())
                if (s != Stability.CUSTOM && s.value.epsilonEquals(l, 1e-6)) {
                    stab = s;
                    break;
                }
            d_stability.setSelectedItem(stab);
            d_l.setValue(l);
            
            // The stored z0 is matched against the presets with a 1e-9 tolerance. For example, 0.1
            // m selects ROUGHLY_OPEN, and 0.07 m falls through to CUSTOM. The field is again set
            // after the combo so it keeps the exact stored value.
            LandscapeClass landscape = LandscapeClass.CUSTOM;
            for (LandscapeClass ls : LandscapeClass.values())
                if (ls != LandscapeClass.CUSTOM && ls.value.epsilonEquals(wind.get(SimParams.Wind.Z0), 1e-9)) {
                    landscape = ls;
                    break;
                }
            d_landscape.setSelectedItem(landscape);
            d_z0.setValue(wind.get(SimParams.Wind.Z0));
            
            // A null u* or theta* means unset. The radio button and checkbox reflect whether a
            // value is present, and the fields keep their previous values when it is null.
            UnitDouble ustar = wind.get(SimParams.Wind.USTAR);
            d_uStarRB.setSelected(ustar != null);
            if (ustar != null) d_uStar.setValue(ustar);
            UnitDouble thetaStar = wind.get(SimParams.Wind.THETASTAR);
            d_thetaStarCB.setSelected(thetaStar != null);
            if (thetaStar != null) d_thetaStar.setValue(thetaStar);
            
            d_uStarRB.setSelected(wind.get(SimParams.Wind.USTAR) != null);
            d_speedRB.setSelected(wind.get(SimParams.Wind.USTAR) == null);
            
            d_groundLevel.setValue(wind.get(SimParams.Wind.GROUND_LEVEL));
            d_lapseRate  .setValue(wind.get(SimParams.Wind.LAPSE_RATE));
            d_speed      .setValue(wind.get(SimParams.Wind.SPEED));
            d_direction  .setValue(wind.get(SimParams.Wind.DIRECTION));
            d_w0.setValue(wind.get(SimParams.Wind.W0));
            d_w0z.init   (wind.get(SimParams.Wind.W0Z));
            d_zref       .setValue(wind.get(SimParams.Wind.ZREF));
        }

        /**
         * L and z0 are always written, and because L was checked non-zero, a later WindPanel.load
         * reopens this profile. u* and theta* are written as null when not chosen. The speed is
         * written only when the speed option is selected.
         */
        @Override
        public void save(SimParams.Wind wind) {
            wind.set(SimParams.Wind.L, d_l.getValue());
            wind.set(SimParams.Wind.Z0, d_z0.getValue());
            wind.set(SimParams.Wind.USTAR, d_uStarRB.isSelected() ? d_uStar.getValue() : null);
            wind.set(SimParams.Wind.THETASTAR, d_thetaStarCB.isSelected() ? d_thetaStar.getValue() : null);
            wind.set(SimParams.Wind.GROUND_LEVEL, d_groundLevel.getValue());
            wind.set(SimParams.Wind.LAPSE_RATE, d_lapseRate.getValue());
            if (d_speedRB.isSelected())
                wind.set(SimParams.Wind.SPEED, d_speed.getValue());
            wind.set(SimParams.Wind.DIRECTION, d_direction.getValue());
            wind.set(SimParams.Wind.W0, d_w0.getValue());
            wind.set(SimParams.Wind.W0Z, d_w0z.getValue());
            wind.set(SimParams.Wind.ZREF, d_zref.getValue());
        }
    }
    
    /**
     * The free-form wind profile. The initial horizontal velocity comes from one of three options:
     * speed plus direction, friction velocity plus landscape, or U and V components. It also
     * offers ramps over elevation and a temperature profile.
     */
    private static class CustomWindProfile extends guiPanel implements IWindProfile {
        private static final long serialVersionUID = 1L;
        
        private final guiComboBox<LandscapeClass> d_landscape;
        private final ValueField<UnitDouble> d_z0, d_zref;
        private final ValueField<UnitDouble> d_groundLevel = ValueFields.udFld(UnitSystem.getSource(0));
        private final ValueField<UnitDouble> d_lapseRate = ValueFields.udFld(UnitSystem.getSource(5));
        private final VariantEditor d_tmp0zRamp;
        
        private final guiRadioButton d_initSpeedUStar, d_initSpeedConstant, d_initSpeedComps;
        private final ValueField<UnitDouble> d_uStar, d_directionUStar;
        private final ValueField<UnitDouble> d_speed, d_directionSpeed;
        private final ValueField<UnitDouble> d_u0, d_v0;
        private final ValueField<UnitDouble> d_w0;
        private final VariantEditor d_u0z, d_v0z, d_w0z;
        
        public CustomWindProfile() {
            d_tmp0zRamp = new VariantEditor(Intl.intl("Z Temperature Profile"), Intl.intl("Ratio of Ambient Temperature"), SimParams.Wind.TMP0_Z_RAMP_PROFILE);
            d_initSpeedUStar = new guiRadioButton("<html>" +
                Intl.intl("Friction Velocity (u*):"));
            d_initSpeedConstant = new guiRadioButton(Intl.intl("Speed:"));
            d_initSpeedComps = new guiRadioButton(Intl.intl("UV Components"));
            guiUtil.group(d_initSpeedUStar, d_initSpeedConstant, d_initSpeedComps);
            // The constant-speed option is selected until load picks another one.
            d_initSpeedConstant.setSelected(true);
            d_landscape = guiUtil.newCombo(s -> new Pair<>(s.classDesc, s.landscape), LandscapeClass.values());
            d_z0 = ValueFields.udFld(DoubleVR.above(0.0, false), SI.METER, UnitSystem.getSource(0));
            d_uStar = ValueFields.udFld(DoubleVR.above(0.0, true), SIUS.unit(8), UnitSystem.getSource(8));
            String speedRampLbl = Intl.intl("Speed Fraction");
            d_speed = ValueFields.udFld(0.0, SIUS.getInstance().getVelocityUnit());
            d_directionSpeed = ValueFields.udFld(0.0, NonSI.DEGREE_ANGLE, UnitSystem.getSource(29));
            d_directionUStar = ValueFields.udFld(0.0, NonSI.DEGREE_ANGLE, UnitSystem.getSource(29));
            d_u0 = ValueFields.udFld(0.0, SIUS.unit(8));
            d_v0 = ValueFields.udFld(0.0, SIUS.unit(8));
            d_w0 = ValueFields.udFld(0.0, SIUS.unit(8));
            guiLabel velZLbl = new guiLabel(Intl.intl("Z Velocity:"));
            d_u0z = new VariantEditor(Intl.intl("X Velocity"), speedRampLbl, SimParams.Wind.SPEED_Z_RAMP_PROFILE);
            d_v0z = new VariantEditor(Intl.intl("Y Velocity"), speedRampLbl, SimParams.Wind.SPEED_Z_RAMP_PROFILE);
            d_w0z = new VariantEditor(Intl.intl("Z Velocity"), speedRampLbl, SimParams.Wind.SPEED_Z_RAMP_PROFILE);
            d_zref       = ValueFields.udFld(DoubleVR.above(0.0, false), SI.METER, UnitSystem.getSource(0));
            
            // Each direction row needs its own label instance because a Swing component can have
            // only one parent, so this supplier builds a fresh label on every call.
            Supplier<guiLabel> newDirLbl = () -> {
                guiLabel dirLbl = new guiLabel(Intl.intl("Direction:"));
                dirLbl.setToolTipText("<html>" +
                    Intl.intl("Specifies the speed direction.<br>" +
                              "0&deg; indicates a northerly wind (blows toward the south)<br>" +
                              "90&deg; indicates an easterly wind (blows toward the west)"));
                return dirLbl;
            };
            
            BiFunction<String, String, guiLabel> groupToPanel = (lbl, tooltip) -> {
                guiLabel glbl = new guiLabel(lbl);
                glbl.setToolTipText(tooltip);
                return glbl;
            };
            
            guiLabel z0lbl = groupToPanel.apply("<html>" + Intl.intl("z<sub>0</sub> ="), Intl.intl("Aerodynamic Roughness Length"));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addTitle(Intl.intl("Initial Wind Velocity"));
            gbh.indent();
            
            gbh.addRow(d_initSpeedConstant, d_speed, 1.0);
            gbh.indent();
            // The string keys name row groups that are looked up again through getGroup, both for
            // the enable logic and for the links below.
            final Object SPEED_GROUP = "SPEED_GROUP";
            gbh.beginGroup(SPEED_GROUP);
            gbh.addRow(newDirLbl.get(), d_directionSpeed, 1.0);
            gbh.endGroup();
            gbh.unindent();
            
            gbh.addRow(d_initSpeedUStar, d_uStar, 1.0);
            gbh.indent();
            final Object USTAR_GROUP = "USTAR_GROUP";
            gbh.beginGroup(USTAR_GROUP);
            
            gbh.addRow(newDirLbl.get(), d_directionUStar, 1.0);
            gbh.addRow(Intl.intl("Landscape:"), d_landscape, z0lbl, d_z0, 1.0);
            gbh.addRow("<html>" + Intl.intl("Reference Height (z<sub>ref</sub>):"), d_zref, 1.0);
            gbh.endGroup();
            gbh.unindent();
            
            gbh.addRow(d_initSpeedComps, 0);
            gbh.indent();
            final Object GROUP_VCOMPS = "VCOMPS";
            gbh.beginGroup(GROUP_VCOMPS);
            gbh.addRow(Intl.intl("X Velocity:"), d_u0, 1.0);
            gbh.addRow(Intl.intl("Y Velocity:"), d_v0, 1.0);
            gbh.endGroup();
            gbh.unindent();
            gbh.addRow(velZLbl, d_w0, 1.0);
            gbh.unindent();

            gbh.addTitle(Intl.intl("Speed Profile"));
            gbh.indent();
            addVariantToPanel(gbh, d_u0z);
            addVariantToPanel(gbh, d_v0z);
            addVariantToPanel(gbh, d_w0z);
            gbh.unindent();
            
            gbh.addTitle(Intl.intl("Temperature Profile"));
            gbh.indent();
            gbh.addRow(Intl.intl("Ground Level:"), d_groundLevel, 1.0);
            gbh.addRow(Intl.intl("Lapse Rate:"), d_lapseRate, 1.0);
            addVariantToPanel(gbh, d_tmp0zRamp);
            gbh.unindent();
            gbh.finalizeRows();
            
            // The u* field and its whole group, with direction, landscape and reference height,
            // are enabled only for the u* option. z0 additionally needs the CUSTOM landscape: for
            // example, u* with OPEN keeps z0 read-only at 0.03 m.
            Runnable updateState = () -> {
                d_uStar.setEnabled(d_initSpeedUStar.isSelected());
                getGroup(USTAR_GROUP).setEnabled(d_initSpeedUStar.isSelected());
                d_z0.setEnabled(d_initSpeedUStar.isSelected() && 
                    d_landscape.getSelectedItem() == LandscapeClass.CUSTOM);
            };
            
            // A non-CUSTOM landscape writes its z0 into the field. The enable state is then
            // recomputed.
            d_landscape.addItemListener((e) -> {
                if (e.getStateChange() != ItemEvent.SELECTED) return;
                if (d_landscape.getSelectedItem() != LandscapeClass.CUSTOM)
                    d_z0.setValue(d_landscape.getSelectedItem().value);
                updateState.run();
            });
            
            guiUtil.link(d_initSpeedConstant, d_speed);
            guiUtil.link(d_initSpeedComps, getGroup(GROUP_VCOMPS));
            guiUtil.link(d_initSpeedConstant, getGroup(SPEED_GROUP));
            
            // The listener reacts to both selection and deselection of the u* button. Switching to
            // or from u* by way of either other button therefore also refreshes the u* group.
            d_initSpeedUStar.addItemListener((e) -> {
                updateState.run();
            });
            
            load(new SimParams.Wind());
        }
        
        @Override
        public guiPanel getPanel() {
            return this;
        }

        @Override
        public String getName() {
            return Intl.intl("Custom");
        }

        /**
         * A stored u* wins over the stored speed option. Otherwise INITSPEEDOPT chooses between
         * the speed and UV buttons. Any other option leaves the current selection as it is.
         */
        @Override
        public void load(SimParams.Wind wind) {
            if (wind.get(SimParams.Wind.USTAR) != null)
                d_initSpeedUStar.setSelected(true);
            else switch (wind.get(SimParams.Wind.INITSPEEDOPT)) {
            case SPEED: d_initSpeedConstant.setSelected(true); break;
            case UV:    d_initSpeedComps.setSelected   (true); break;
            default: break;
            }
            
            // The landscape is matched as in the similarity profile, within 1e-9. Unmatched values
            // show as CUSTOM.
            LandscapeClass landscape = LandscapeClass.CUSTOM;
            for (LandscapeClass ls : LandscapeClass.values())
                if (ls != LandscapeClass.CUSTOM && ls.value.epsilonEquals(wind.get(SimParams.Wind.Z0), 1e-9)) {
                    landscape = ls;
                    break;
                }
            d_landscape.setSelectedItem(landscape);
            d_z0.setValue(wind.get(SimParams.Wind.Z0));
            
            UnitDouble ustar = wind.get(SimParams.Wind.USTAR);
            d_initSpeedUStar.setSelected(ustar != null);
            if (ustar != null) d_uStar.setValue(ustar);
            
            // One stored direction feeds both direction fields, because only one of them is saved,
            // depending on the chosen option.
            d_directionSpeed.setValue(wind.get(SimParams.Wind.DIRECTION));
            d_directionUStar.setValue(wind.get(SimParams.Wind.DIRECTION));
            d_groundLevel.setValue(wind.get(SimParams.Wind.GROUND_LEVEL));
            d_lapseRate  .setValue(wind.get(SimParams.Wind.LAPSE_RATE));
            d_tmp0zRamp  .init    (wind.get(SimParams.Wind.TMP0Z_RAMP));
            
            d_speed    .setValue(wind.get(SimParams.Wind.SPEED));
            d_u0       .setValue(wind.get(SimParams.Wind.U0));
            d_v0       .setValue(wind.get(SimParams.Wind.V0));
            d_w0       .setValue(wind.get(SimParams.Wind.W0));
            d_u0z      .init    (wind.get(SimParams.Wind.U0Z));
            d_v0z      .init    (wind.get(SimParams.Wind.V0Z));
            d_w0z      .init    (wind.get(SimParams.Wind.W0Z));

            d_zref     .setValue(wind.get(SimParams.Wind.ZREF));
        }

        /**
         * L is forced to 0 m so that a later WindPanel.load reopens the custom card. Each speed
         * option writes only its own keys: speed and direction, or u*, z0, direction and reference
         * height, or U and V. Vertical velocity and the three elevation ramps are always written.
         */
        @Override
        public void save(SimParams.Wind wind) {
            wind.set(SimParams.Wind.L, new UnitDouble(0.0, SI.METER));
            wind.set(SimParams.Wind.GROUND_LEVEL, d_groundLevel.getValue());
            wind.set(SimParams.Wind.LAPSE_RATE, d_lapseRate.getValue());
            wind.set(SimParams.Wind.TMP0Z_RAMP, d_tmp0zRamp.getValue());
            if (d_initSpeedConstant.isSelected()) {
                wind.set(SimParams.Wind.INITSPEEDOPT, 
                    SimParams.Wind.InitSpeedOptions.SPEED);
                wind.set(SimParams.Wind.SPEED, d_speed.getValue());
                wind.set(SimParams.Wind.DIRECTION, d_directionSpeed.getValue());
            } else if (d_initSpeedUStar.isSelected()) {
                wind.set(SimParams.Wind.USTAR, d_uStar.getValue());
                wind.set(SimParams.Wind.Z0, d_z0.getValue());
                wind.set(SimParams.Wind.DIRECTION, d_directionUStar.getValue());
                wind.set(SimParams.Wind.ZREF, d_zref.getValue());
            } else if (d_initSpeedComps.isSelected()) {
                wind.set(SimParams.Wind.INITSPEEDOPT, 
                    SimParams.Wind.InitSpeedOptions.UV);
                wind.set(SimParams.Wind.U0, d_u0.getValue());
                wind.set(SimParams.Wind.V0, d_v0.getValue());
            }
            wind.set(SimParams.Wind.W0, d_w0.getValue());
            wind.set(SimParams.Wind.U0Z, d_u0z.getValue());
            wind.set(SimParams.Wind.V0Z, d_v0z.getValue());
            wind.set(SimParams.Wind.W0Z, d_w0z.getValue());
        }
        
    }
    
    /**
     * The content of the modal wind dialog. It has three tabs: the profile, chosen between the
     * custom and similarity editors, the speed change over time, and the natural-wind forces.
     */
    private static class WindPanel extends guiPanel {
        
        private static final long serialVersionUID = 1L;
        
        private final CustomWindProfile d_customProfile;
        private final SimilarityWindProfile d_simProfile;
        private final guiComboBox<IWindProfile> d_windProfile;
        
        private final guiRadioButton d_speedDirTRB, d_speedCompsTRB;
        private final VariantEditor d_speedRamp, d_dirRamp;
        private final VariantEditor d_u0t, d_v0t, d_w0t;
        private final VariantEditor d_forceX, d_forceY, d_forceZ;
        
        private final JTabbedPane   d_tabPane = new JTabbedPane();
        
        public WindPanel() {
            final guiPanel genTab = new guiPanel();
            d_tabPane.addTab(Intl.intl("Wind Profile"), genTab);
            
            final guiPanel velVarianceTab = new guiPanel();
            d_tabPane.addTab(Intl.intl("Speed Change over Time"), velVarianceTab);
            
            final guiPanel forceTab = new guiPanel();
            d_tabPane.addTab(Intl.intl("Natural Wind"), forceTab);
            
            d_customProfile = new CustomWindProfile();
            d_simProfile = new SimilarityWindProfile();
            
            // The combo holds the two profile editors themselves. Each entry's label is its
            // getName, with no tooltip.
            d_windProfile = guiUtil.newCombo((p) -> new Pair<>(p.getName(), null), 
                d_customProfile, d_simProfile);
            
            // The cards are registered under the same getName strings the combo listener shows
            // them by.
            final CardLayout profileCards = new CardLayout();
            final guiPanel profilePnl = new guiPanel(profileCards);
            profilePnl.add(d_customProfile, d_customProfile.getName());
            profilePnl.add(d_simProfile, d_simProfile.getName());
            
            // Only the selection event switches cards; the matching deselection event is ignored.
            d_windProfile.addItemListener((e) -> {
                if (e.getStateChange() != ItemEvent.SELECTED) return;
                profileCards.show(profilePnl, d_windProfile.getSelectedItem().getName());
            });
            
            d_speedDirTRB  = new guiRadioButton(Intl.intl("Horizontal Speed"));
            d_speedCompsTRB = new guiRadioButton(Intl.intl("UV Components"));  
            
            // Time variation is given either as speed and direction ramps or as U and V component
            // ramps. The Z ramp below applies in both cases.
            guiUtil.group(d_speedDirTRB, d_speedCompsTRB);
            d_speedDirTRB.setSelected(true);
            
            final String speedRampLbl = Intl.intl("Speed Fraction");
            d_dirRamp = new VariantEditor(Intl.intl("Direction"), Intl.intl("Direction"), SimParams.Wind.DIRECTION_RAMP_PROFILE);             
            d_speedRamp = new VariantEditor(Intl.intl("Speed"), speedRampLbl, SimParams.Wind.SPEED_TIME_RAMP_PROFILE); 
            d_u0t = new VariantEditor(Intl.intl("X Velocity"), speedRampLbl, SimParams.Wind.SPEED_TIME_RAMP_PROFILE); 
            d_v0t = new VariantEditor(Intl.intl("Y Velocity"), speedRampLbl, SimParams.Wind.SPEED_TIME_RAMP_PROFILE);
            d_w0t = new VariantEditor(Intl.intl("Z Velocity"), speedRampLbl, SimParams.Wind.SPEED_TIME_RAMP_PROFILE);
            
            final String forceX      = Intl.intl("X Force");
            final String forceY      = Intl.intl("Y Force");
            final String forceZ      = Intl.intl("Z Force");
            
            d_forceX = new VariantEditor(forceX, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);
            d_forceY = new VariantEditor(forceY, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);
            d_forceZ = new VariantEditor(forceZ, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);
            
            // The profile tab puts the combo on top and the card panel in a filled row that takes
            // the remaining space.
            GridBagHelper gbh = new GridBagHelper(genTab, true);
            gbh.addRow(Intl.intl("Wind Profile:"), d_windProfile);
            gbh.addFilledRow(profilePnl); 
            gbh.finalizeRows(); 
            
            gbh = new GridBagHelper(velVarianceTab, true);
            gbh.addRow(d_speedDirTRB, 0);
            gbh.indent();
            addVariantToPanel(gbh, d_speedRamp);
            addVariantToPanel(gbh, d_dirRamp);
            gbh.unindent();
            
            gbh.addRow(d_speedCompsTRB, 0);
            gbh.indent();
            addVariantToPanel(gbh, d_u0t);
            addVariantToPanel(gbh, d_v0t);
            gbh.unindent();
            
            addVariantToPanel(gbh, d_w0t);
        
            gbh.finalizeRows();
            
            gbh = new GridBagHelper(forceTab, true);
            addVariantToPanel(gbh, d_forceX);
            addVariantToPanel(gbh, d_forceY);
            addVariantToPanel(gbh, d_forceZ);
            gbh.finalizeRows();
            
            gbh = new GridBagHelper(this);
            gbh.addFilledRow(d_tabPane);
            gbh.finalizeRows();
            
            // Each ramp editor's components are linked to the radio button for its variation
            // option.
            guiUtil.link(d_speedDirTRB, d_speedRamp.getComponents());
            guiUtil.link(d_speedDirTRB, d_dirRamp.getComponents());
            guiUtil.link(d_speedCompsTRB, d_u0t.getComponents());
            guiUtil.link(d_speedCompsTRB, d_v0t.getComponents());
            
            load(new SimParams.Wind());
        }
        
        /**
         * The card follows L: any L further than 1e-10 m from zero opens the similarity profile,
         * and zero opens the custom one. Both editors are still loaded from the same wind, so
         * switching cards shows values that match the stored data.
         */
        public void load(SimParams.Wind wind) {
            UnitDouble l = wind.get(SimParams.Wind.L);
            boolean simEnabled = !l.epsilonEquals(new UnitDouble(0.0, SI.METER), 1e-10);
            if (simEnabled) d_windProfile.setSelectedItem(d_simProfile);
            else d_windProfile.setSelectedItem(d_customProfile);
            
            d_simProfile.load(wind);
            d_customProfile.load(wind);
            
            d_speedRamp.init(wind.get(SimParams.Wind.SPEED_RAMP));
            d_dirRamp.init(wind.get(SimParams.Wind.DIRECTION_RAMP));
            // The UV option is chosen when either U or V over time differs from its default. Only
            // when both equal their defaults does the speed/direction option win.
            Variant u0t = wind.get(SimParams.Wind.U0T),
                    v0t = wind.get(SimParams.Wind.V0T);
            if (u0t.equals(SimParams.Wind.U0T.defVal) && 
                v0t.equals(SimParams.Wind.V0T.defVal))
                d_speedDirTRB.setSelected(true);
            else d_speedCompsTRB.setSelected(true);
            
            d_u0t.init(u0t);
            d_v0t.init(v0t);
            d_w0t.init(wind.get(SimParams.Wind.W0T));
            d_forceX.init(wind.get(SimParams.Wind.FORCEX));
            d_forceY.init(wind.get(SimParams.Wind.FORCEY));
            d_forceZ.init(wind.get(SimParams.Wind.FORCEZ));
        }
        
        /**
         * Everything is first written into a fresh Wind. Only keys set by the selected profile and
         * by this panel carry values, and everything else keeps the fresh object's values. The
         * unchosen time-variation pair is reset to its defaults. Only at the end is the result
         * copied into the caller's object.
         */
        public void save(SimParams.Wind wind) {
            SimParams.Wind result = wind;
            wind = new SimParams.Wind();
            
            d_windProfile.getSelectedItem().save(wind);
            
            if (d_speedDirTRB.isSelected()) {
                wind.set(SimParams.Wind.SPEED_RAMP, d_speedRamp.getValue());
                wind.set(SimParams.Wind.DIRECTION_RAMP, d_dirRamp.getValue());
                wind.set(SimParams.Wind.U0T, SimParams.Wind.U0T.defVal);
                wind.set(SimParams.Wind.V0T, SimParams.Wind.V0T.defVal);
            } else {
                wind.set(SimParams.Wind.SPEED_RAMP, SimParams.Wind.SPEED_RAMP.defVal);
                wind.set(SimParams.Wind.DIRECTION_RAMP, SimParams.Wind.DIRECTION_RAMP.defVal);
                wind.set(SimParams.Wind.U0T, d_u0t.getValue());
                wind.set(SimParams.Wind.V0T, d_v0t.getValue());
            }
            
            wind.set(SimParams.Wind.W0T, d_w0t.getValue());
            
            wind.set(SimParams.Wind.FORCEX, d_forceX.getValue());
            wind.set(SimParams.Wind.FORCEY, d_forceY.getValue());
            wind.set(SimParams.Wind.FORCEZ, d_forceZ.getValue());
            
            result.copyVals(wind);
        }
    }
    
    /**
     * The tab for droplet and particle options: whether droplets vanish at the floor, whether
     * underside droplets are allowed, and an optional per-mesh particle limit.
     */
    private class ParticlePanel extends guiPanel {

        private static final long serialVersionUID = -3492088206321508526L;
        
        private final guiCheckBox d_cbPorousFloor;
        private final guiCheckBox d_cbMaxPartPerMesh; 
        private final guiCheckBox d_cbAllowUndersideDroplets;
        
        private final ValueField<Integer> d_ifMaxPartPerMesh; 

        private final PyroMod d_pyroMod;
        private final guiPanel d_partPanel; 

        public ParticlePanel(PyroMod mod) {
            d_pyroMod    = mod;
            d_partPanel     = new guiPanel();
            d_cbMaxPartPerMesh = new guiCheckBox(Intl.intl("Max Particles per Mesh") + ":");
            d_cbPorousFloor    = new guiCheckBox(Intl.intl("Droplets Disappear at Floor"));
            d_cbAllowUndersideDroplets = new guiCheckBox(Intl.intl("Allow Underside Droplets"));
            // The limit field starts at the default limit from a fresh SimParams, within
            // MAX_PARTICLES_PER_MESH.
            d_ifMaxPartPerMesh = ValueFields.intFld(
                                        new SimParams(d_pyroMod.getSurfaceMgr()).getParticles().getMaxParticlesPerMesh(),
                                        SimParams.Particles.MAX_PARTICLES_PER_MESH);
            d_cbMaxPartPerMesh.addActionListener(new CheckedListener<>(d_ifMaxPartPerMesh));
            buildParticlePanel();
        }

        private void buildParticlePanel() {
            d_partPanel.setLayout(new GridBagLayout());

            final int NONE = GridBagConstraints.NONE; 
            int row = 0; 

            GridBagUtil.add(d_partPanel, d_cbPorousFloor, 0, row++, 1, 1, 12, 12, 6, 12,
                NONE, 0.0, 0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_partPanel, d_cbAllowUndersideDroplets,0, row++, 1, 1, 0, 12, 6, 12,
                NONE,0.0,0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_partPanel, d_cbMaxPartPerMesh, 0, row, 1, 1, 0, 12, 6, 12,
                NONE, 0.0, 0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_partPanel, d_ifMaxPartPerMesh, 1, row++, 1, 1, 0, 0, 6, 3, 
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.NORTHWEST); 
            GridBagUtil.addGlue(d_partPanel);
            LinkStatus.link(d_cbMaxPartPerMesh, d_ifMaxPartPerMesh);  
        }
        public guiPanel getPanel() {return d_partPanel;}

        /**
         * The two flags are always written. The limit comes from the field when its box is checked
         * and from a fresh default otherwise.
         */
        public void saveData(SimParams.Particles part) {
            part.setPourousFloor(d_cbPorousFloor.isSelected());
            part.setAllowUndersideDroplets(d_cbAllowUndersideDroplets.isSelected());
            
            if (d_cbMaxPartPerMesh.isSelected()) 
                part.setMaxParticlesPerMesh(d_ifMaxPartPerMesh.getValue());
            else {
                part.setMaxParticlesPerMesh(new SimParams(d_pyroMod.getSurfaceMgr()).
                                            getParticles().getMaxParticlesPerMesh());
            }
        }

        /**
         * The limit box opens checked only when the stored limit differs from the default.
         * Otherwise the field keeps the default it was built with.
         */
        public void loadData() {
            SimParams.Particles part = d_pyroMod.getSimParams().getParticles();
            d_cbPorousFloor.setSelected(part.isPourousFloor());
            d_cbAllowUndersideDroplets.setSelected(part.getAllowUndersideDroplets());
            int maxPart = part.getMaxParticlesPerMesh();
            
            if (maxPart != new SimParams(d_pyroMod.getSurfaceMgr()).
                                        getParticles().getMaxParticlesPerMesh()) {
                d_cbMaxPartPerMesh.setSelected(true); 
                d_ifMaxPartPerMesh.setValue(maxPart);
            }   else 
                d_cbMaxPartPerMesh.setSelected(false);
        }
    }
    
    /**
     * The tab for solver settings. The Smagorinsky constant and the CFL and Von Neumann ranges are
     * optional. The simulation type picks a card: the LES-family card holds the baroclinic,
     * Schmidt, Prandtl and unmixed-fraction settings, and the DNS card is empty.
     */
    private class SimulatorPanel extends guiPanel {
        
        private static final long serialVersionUID = -8192826770145073049L;
        
        // 0. General panel variables
        
        private final PyroMod d_pyroMod;
        
        // 1. Input fields and check boxes
        
        private final guiCheckBox d_cbSmag;
        /**
         * Each checkbox marks its setting as specified. An unchecked box saves the default from a
         * fresh SimParams.
         */
        private final guiCheckBox d_cbCFLStability;
        private final guiCheckBox d_cbVNStability;
        private final guiCheckBox d_cbSchmidt;
        private final guiCheckBox d_cbPrandtl;
        private final guiCheckBox d_cbInitUnmixedFraction;
        
        private final ValueField<Double> d_dfSmag;
        private final ValueField<Double> d_dfCFLMin;
        private final ValueField<Double> d_dfCFLMax;
        private final ValueField<Double> d_dfVNMin;
        private final ValueField<Double> d_dfVNMax;
        private final ValueField<Double> d_dfSchmidt;
        private final ValueField<Double> d_dfInitUnmixedFraction;
        private final ValueField<Double> d_dfPrandtl;
        
        private final guiComboBox<SimParams.Calculations.SimulationMode> d_cbSimulations;
        private final guiComboBox<SimParams.Calculations.BaroclinicState> d_cbBaroclinic;
        
        
        // 2. Panels
        
        private final guiPanel d_simPanel;
        
        /**
         * The card panel's CardLayout shows the first card added, LES, until the simulation-type
         * listener shows another.
         */
        private final guiPanel d_cardPanel;
        private final guiPanel d_lesParamCard;
        private final guiPanel d_dnsParamCard; // no fields here
        
        private final JPanel d_cflPanel;
        private final JPanel d_vonNeumannPanel;
        
        private final CardLayout d_cards;
        
        // 3. Card keys
        private final String LES = "LES";
        /**
         * These keys are the card names. The lookup below maps every simulation mode to one of
         * them.
         */
        private final String DNS = "DNS";
        
        // 4. Map between simulation mode and key
        
        private final Map<SimParams.Calculations.SimulationMode, String> d_simKeyLookup;
        
        /**
         * LES, VLES and SVLES all share the LES card, and DNS gets the empty card. Any mode added
         * to the combo needs an entry in this map, or the listener would look up a null card key.
         */
        public SimulatorPanel(PyroMod mod) {
            d_pyroMod = mod;

            d_simKeyLookup = new HashMap<>();
            d_simKeyLookup.put(SimulationMode.LES, LES);
            d_simKeyLookup.put(SimulationMode.VLES,LES);
            d_simKeyLookup.put(SimulationMode.SVLES,LES);
            d_simKeyLookup.put(SimulationMode.DNS, DNS);

            d_cards = new CardLayout();
            d_lesParamCard = new guiPanel(new GridBagLayout());
            d_dnsParamCard = new guiPanel();
            d_simPanel = new guiPanel();
            d_cflPanel = new JPanel(new GridBagLayout());
            d_vonNeumannPanel = new JPanel(new GridBagLayout());
            d_cardPanel = new guiPanel(d_cards);
            
            d_cbSmag              = new guiCheckBox(Intl.intl("Specify Smagorinsky Constant") + ":");
            d_cbCFLStability      = new guiCheckBox(Intl.intl("Specify CFL Region"));
            d_cbVNStability       = new guiCheckBox(Intl.intl("Specify Von Neumann Region"));
            d_cbSchmidt           = new guiCheckBox(Intl.intl("Specify Schmidt Number:"));
            d_cbPrandtl           = new guiCheckBox(Intl.intl("Specify Prandtl Number:"));
            d_cbInitUnmixedFraction = new guiCheckBox(Intl.intl("Initial Unmixed Fraction:"));
            
            // The baroclinic combo offers three states, AUTO, TRUE and FALSE, shown through their
            // display names.
            d_cbBaroclinic = new guiComboBox<>();
            d_cbBaroclinic.setRenderer(getBaroclinicRenderer());
            d_cbBaroclinic.add(SimParams.Calculations.BaroclinicState.AUTO);
            d_cbBaroclinic.add(SimParams.Calculations.BaroclinicState.TRUE);
            d_cbBaroclinic.add(SimParams.Calculations.BaroclinicState.FALSE);

            // A fresh Calculations supplies the initial values of the fields. The ranges limit the
            // Smagorinsky, Schmidt and Prandtl inputs.
            SimParams.Calculations tempCalc = 
                new SimParams(d_pyroMod.getSurfaceMgr()).getCalculations();
            
            d_dfSmag = ValueFields.doubleFld(tempCalc.getCsmag(),
                SimParams.Calculations.CSMAG_RANGE);
            d_dfCFLMin = ValueFields.doubleFld(tempCalc.getCflRange()[0]);
            d_dfCFLMax = ValueFields.doubleFld(tempCalc.getCflRange()[1]);
            d_dfVNMin  = ValueFields.doubleFld(tempCalc.getVnRange()[0]);
            d_dfVNMax  = ValueFields.doubleFld(tempCalc.getVnRange()[1]);
            d_dfSchmidt= ValueFields.doubleFld(tempCalc.getSchmidtNum(), 
                                               SimParams.Calculations.SC_RANGE);
            d_dfPrandtl= ValueFields.doubleFld
                    (tempCalc.getPrandtlNum(), SimParams.Calculations.PR_RANGE); 
            // The unmixed fraction starts at 1.0 and is limited to the interval 0 to 1.
            d_dfInitUnmixedFraction = ValueFields.doubleFld(1.0, DoubleVR.between(0.0, 1.0, true, true));
            
            // Size the range fields like a six-column text field
            JTextField temp = new JTextField(6);
            d_dfCFLMin.setPreferredSize(temp.getPreferredSize());
            d_dfCFLMax.setPreferredSize(temp.getPreferredSize());
            d_dfVNMin.setPreferredSize (temp.getPreferredSize());
            d_dfVNMax.setPreferredSize (temp.getPreferredSize());
            
            d_cbSimulations = new guiComboBox<>();
            d_cbSimulations.setRenderer(getSimulationTypeRenderer());
            
            d_cbSimulations.addItem(SimulationMode.LES);
            d_cbSimulations.addItem(SimulationMode.VLES);
            d_cbSimulations.addItem(SimulationMode.SVLES);
            d_cbSimulations.addItem(SimulationMode.DNS);
            
            // The listener does not filter by event type, so it runs for both the deselection and
            // the selection. Each time it shows the card for the current selection.
            d_cbSimulations.addItemListener((e) -> {
                SimulationMode comboSelection = d_cbSimulations.getSelectedItem();
                d_cards.show(d_cardPanel, d_simKeyLookup.get(comboSelection));
            });
            
            d_cbSmag.addActionListener(
                new CheckedListener<>(d_dfSmag));
            // For the range checkboxes only the Min field receives focus.
            d_cbCFLStability.addActionListener(
                new CheckedListener<>(d_dfCFLMin));
            d_cbVNStability.addActionListener(
                new CheckedListener<>(d_dfVNMin));
            d_cbSchmidt.addActionListener(
                new CheckedListener<>(d_dfSchmidt));
            d_cbPrandtl.addActionListener(
                new CheckedListener<>(d_dfPrandtl));
            d_cbInitUnmixedFraction.addActionListener(
                new CheckedListener<>(d_dfInitUnmixedFraction));
           
            buildSimPanel();
        }

        /**
         * super sets the standard colors and selection look first. The text is then replaced by
         * the mode's display name. Values that are not modes, such as null, keep the text super
         * gave them.
         */
        private ListCellRenderer getSimulationTypeRenderer() {
            return new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list,
                                                            Object value,
                                                            int index,
                                                            boolean isSelected,
                                                            boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected,cellHasFocus);

                    if (value instanceof SimulationMode) {
                        setText( ((SimulationMode) value).getDisplayName());
                    }
                    return this;
                }
            };            
            
           }

        /**
         * This works like the simulation-type renderer, but uses BaroclinicState.displayName.
         */
        private ListCellRenderer getBaroclinicRenderer() {
            return new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list,
                                                            Object value,
                                                            int index,
                                                            boolean isSelected,
                                                            boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected,cellHasFocus);

                    if (value instanceof BaroclinicState) {
                        setText( ((BaroclinicState) value).displayName);
                    }
                    return this;
                }
            };            
            
           }

        /**
         * The grid has three columns. The Smagorinsky checkbox spans two columns. Each range
         * sub-panel spans two columns and two rows beside its checkbox, so the row counter jumps
         * by two.
         */
        private void buildSimPanel() {
            d_simPanel.setLayout(new GridBagLayout());
            final int NONE = GridBagConstraints.NONE;
            int row = 0; 
            
            GridBagUtil.add(d_simPanel, d_cbSmag, 0, row, 2, 1, 12, 12, 6, 12, NONE, 0.0,0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_simPanel, d_dfSmag, 2, row++, 1, 1, 12, 0, 6, 12, NONE, 0.0,0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(d_simPanel, d_cbCFLStability, 0, row, 1, 1, 0, 12, 12, 12, NONE, 0.0,0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_cflPanel, new guiLabel(Intl.intl("Min:")), 0, 0, 1, 1,   3, 6, 3, 6, NONE, 0.0, 0.0, GridBagConstraints.EAST);
            GridBagUtil.add(d_cflPanel, d_dfCFLMin, 1, 0, 1, 1,                   3, 6, 3, 6, NONE, 0.0, 0.0, GridBagConstraints.CENTER);
            GridBagUtil.add(d_cflPanel, new guiLabel(Intl.intl("Max:")), 0, 1, 1, 1,   3, 6, 3, 6, NONE, 0.0, 0.0, GridBagConstraints.EAST);
            GridBagUtil.add(d_cflPanel, d_dfCFLMax, 1, 1, 1, 1,                   3, 6, 3, 6, NONE, 0.0, 0.0, GridBagConstraints.CENTER);
            GridBagUtil.add(d_simPanel, d_cflPanel, 1, row, 2, 2, 0, -1, 12, 6, NONE, 0.0, 0.0, GridBagConstraints.NORTHWEST);
            row += 2; 
            
            GridBagUtil.add(d_simPanel, d_cbVNStability, 0, row, 1, 1, 0, 12, 12, 12, NONE,0.0,0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_vonNeumannPanel, new guiLabel(Intl.intl("Min") + ":"), 0, 0, 1, 1,   3, 6, 3, 6, NONE, 0.0, 0.0, GridBagConstraints.EAST);
            GridBagUtil.add(d_vonNeumannPanel, d_dfVNMin, 1, 0, 1, 1,                   3, 6, 3, 6, NONE, 0.0, 0.0, GridBagConstraints.CENTER);
            GridBagUtil.add(d_vonNeumannPanel, new guiLabel(Intl.intl("Max") + ":"), 0, 1, 1, 1,   3, 6, 3, 6, NONE, 0.0, 0.0, GridBagConstraints.EAST);
            GridBagUtil.add(d_vonNeumannPanel, d_dfVNMax, 1, 1, 1, 1,                   3, 6, 3, 6, NONE, 0.0, 0.0, GridBagConstraints.CENTER);
            GridBagUtil.add(d_simPanel, d_vonNeumannPanel, 1, row, 2, 2, 0, -1, 12, 6, NONE, 0.0, 0.0, GridBagConstraints.NORTHWEST);
            row += 2; 
            
            GridBagUtil.add(d_simPanel, new guiLabel(Intl.intl("Simulation Type") + ":"), 0, row, 1, 1, 6, 12, 6, 12, NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_simPanel, d_cbSimulations, 1, row++, 2, 1, 6, 0, 6, 12, NONE, 0.0, 0.0, GridBagConstraints.EAST);

            // The separator spans all three columns, between the simulation type and the
            // mode-specific card.
            GridBagUtil.add(d_simPanel, new JSeparator(SwingConstants.HORIZONTAL), 0, row++, 3, 1, 0, 12, 6, 12, 
                GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.CENTER);
       
            // LES parameters go on their own card
            
            GridBagUtil.add(d_lesParamCard, new guiLabel(Intl.intl("Include Baroclinic Torque:")), 0, row, 2, 1, 
                0, 30, 6, 12,  NONE, 0.0,0.0, GridBagConstraints.WEST);  
            // The LES card has its own GridBagLayout but continues the outer row numbers. The
            // unused leading rows have no components, so they take no height.
            GridBagUtil.add(d_lesParamCard, d_cbBaroclinic, 2, row++, 1, 1, 
                0, 12, 6, 12,  GridBagConstraints.HORIZONTAL, 0.0,0.0, GridBagConstraints.EAST);  
            GridBagUtil.add(d_lesParamCard, d_cbSchmidt, 0, row, 2, 1, 
                0, 30, 6, 12,  NONE, 0.0,0.0, GridBagConstraints.WEST);  
            GridBagUtil.add(d_lesParamCard, d_dfSchmidt, 2, row++, 1, 1, 
                0, 12, 6, 12,  NONE, 0.0,0.0, GridBagConstraints.EAST); 
            
            GridBagUtil.add(d_lesParamCard, d_cbPrandtl, 0, row, 2, 1, 
                0, 30, 6, 12,  NONE, 0.0,0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_lesParamCard, d_dfPrandtl, 2, row++, 1, 1, 
                0, 12, 6, 12,  NONE, 0.0,0.0, GridBagConstraints.EAST);
            GridBagUtil.add(d_lesParamCard, d_cbInitUnmixedFraction, 0, row, 2, 1, 
                0, 30, 6, 12,  NONE, 0.0,0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_lesParamCard, d_dfInitUnmixedFraction, 2, row++, 1, 1, 
                0, 12, 6, 12,  NONE, 0.0,0.0, GridBagConstraints.EAST);
            
            // The card names must match the values in d_simKeyLookup.
            d_cardPanel.add(d_lesParamCard, LES);
            d_cardPanel.add(d_dnsParamCard, DNS);

            GridBagUtil.add(d_simPanel, d_cardPanel, 0, row, 3, 3, 
                0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.NORTHWEST);

            GridBagUtil.addGlue(d_simPanel);

            LinkStatus.link(d_cbSmag,      d_dfSmag);
            LinkStatus.link(d_cbSchmidt,   d_dfSchmidt);
            LinkStatus.link(d_cbPrandtl,   d_dfPrandtl);
            LinkStatus.link(d_cbInitUnmixedFraction, d_dfInitUnmixedFraction);
            LinkStatus.link(d_cbCFLStability, d_cflPanel);
            LinkStatus.link(d_cbVNStability,  d_vonNeumannPanel);
        }
        
        /**
         * The Schmidt, Prandtl and unmixed-fraction fields are saved only when their checkbox is
         * both visible and selected; otherwise the defaults are written. The simulation mode and
         * baroclinic state are always written.
         */
        public void saveData(SimParams.Calculations calc) {
            SimParams.Calculations defaultCalcs = new SimParams(d_pyroMod.getSurfaceMgr())
                                                     .getCalculations();
            
            if (d_cbSmag.isSelected()) 
                calc.setCsmag(d_dfSmag.getValue());
            else 
                calc.setCsmag(defaultCalcs.getCsmag());
            
            // A range is saved as a pair: both ends come from the fields, or both from the
            // defaults.
            if (d_cbCFLStability.isSelected()) 
                calc.setCflRange(d_dfCFLMin.getValue(), d_dfCFLMax.getValue());
            else
                calc.setCflRange(defaultCalcs.getCflRange()[0], defaultCalcs.getCflRange()[1]);
                
            if (d_cbVNStability.isSelected())
                calc.setVnRange(d_dfVNMin.getValue(), d_dfVNMax.getValue());
            else
                calc.setVnRange(defaultCalcs.getVnRange()[0], defaultCalcs.getVnRange()[1]);
              
            if (d_cbSchmidt.isVisible() && d_cbSchmidt.isSelected())
                calc.setSchmidtNum(d_dfSchmidt.getValue());
            else
                calc.setSchmidtNum(defaultCalcs.getSchmidtNum());
            
            if (d_cbPrandtl.isVisible() && d_cbPrandtl.isSelected())
                calc.setPrandtlNum(d_dfPrandtl.getValue());
            else
                calc.setPrandtlNum(defaultCalcs.getPrandtlNum());
            
            if (d_cbInitUnmixedFraction.isVisible() && d_cbInitUnmixedFraction.isSelected())
                calc.setInitUnmixedFraction(d_dfInitUnmixedFraction.getValue());
            else
                calc.setInitUnmixedFraction(defaultCalcs.getInitUnmixedFraction());
        
            calc.setSimMode(d_cbSimulations.getSelectedItem());
            calc.setBaroclinicState(d_cbBaroclinic.getSelectedItem());
        }
        
        /**
         * Setting the simulation mode first fires the combo listener, so the matching card is
         * showing before the fields are filled.
         */
        public void loadData() {
            SimParams.Calculations defaultCalcs = 
                new SimParams(d_pyroMod.getSurfaceMgr()).getCalculations();
            
            SimParams.Calculations calc = d_pyroMod.getSimParams().getCalculations();
            
            d_cbSimulations.setSelectedItem(calc.getSimMode());
            d_cbBaroclinic.setSelectedItem(calc.getBaroclinicState());
            
            // Each number is compared exactly with its default. A stored value equal to the
            // default leaves the box unchecked and the field at its constructor default.
            double smag = calc.getCsmag();
            if (smag != defaultCalcs.getCsmag()) {
                d_cbSmag.setSelected(true);
                d_dfSmag.setValue(smag);
            }   else 
                d_cbSmag.setSelected(false);

            // The box stays unchecked only when both ends equal the defaults. If just the maximum
            // differs, the box is checked and both fields are filled.
            double[] cfl = calc.getCflRange();
            if (cfl[0] == defaultCalcs.getCflRange()[0] && 
                cfl[1] == defaultCalcs.getCflRange()[1]) 
               d_cbCFLStability.setSelected(false);
            else {
                d_cbCFLStability.setSelected(true);
                d_dfCFLMin.setValue(cfl[0]);
                d_dfCFLMax.setValue(cfl[1]);
            }
            
            double[] vn  = calc.getVnRange();
            if (vn[0]  == defaultCalcs.getVnRange()[0] && 
                vn[1]  == defaultCalcs.getVnRange()[1]) 
               d_cbVNStability.setSelected(false);
            else {
                d_cbVNStability.setSelected(true);
                d_dfVNMin.setValue(vn[0]);
                d_dfVNMax.setValue(vn[1]);
            }
           
            double prandtl = calc.getPrandtlNum();
            if (prandtl != defaultCalcs.getPrandtlNum()) {
                d_cbPrandtl.setSelected(true);
                d_dfPrandtl.setValue(prandtl);
            }   else
                d_cbPrandtl.setSelected(false);
            
            double initUnmixedFraction = 
                calc.getInitUnmixedFraction();
            if (initUnmixedFraction != defaultCalcs.getInitUnmixedFraction()) {
                d_cbInitUnmixedFraction.setSelected(true);
                d_dfInitUnmixedFraction.setValue(initUnmixedFraction);
            }   else
                d_cbInitUnmixedFraction.setSelected(false);
            
            double schmidt = calc.getSchmidtNum();
            if (schmidt != defaultCalcs.getSchmidtNum()) {
                d_cbSchmidt.setSelected(true);
                d_dfSchmidt.setValue(schmidt);
            }   else 
                d_cbSchmidt.setSelected(false);
        }
        
        /**
         * Min is checked against Max only when both fields are non-empty, whether or not the range
         * box is ticked. For example, CFL Min 1.2 and Max 0.8 mark the Min field with "Min must be
         * less than or equal to Max.". The CFL range is checked before Von Neumann, so only the
         * first error is reported.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!d_dfCFLMax.isEmpty() && !d_dfCFLMin.isEmpty() && d_dfCFLMin.getValue() > d_dfCFLMax.getValue()) 
                return SimulationPropertiesDlg.this.invalidateFormattedFld(showWarn, allowModify, d_dfCFLMin, 
                          Intl.intl("Min must be less than or equal to Max") + ".");
            else if (!d_dfVNMax.isEmpty() && !d_dfVNMin.isEmpty() && d_dfVNMin.getValue() > d_dfVNMax.getValue()) 
                return SimulationPropertiesDlg.this.invalidateFormattedFld(showWarn, allowModify, d_dfVNMin, 
                          Intl.intl("Min must be less than or equal to Max") + ".");
            else
                return true;
        }
       
        public guiPanel getPanel() { return d_simPanel; }
    }
    
    /**
     * The tab for the radiation transport settings. Unlike the other tabs it keeps no
     * default-comparison checkboxes: every value is loaded and saved as it is, and the temperature
     * and coefficient fields are plain numbers in the unit system's units.
     */
    private class RadPanel { 
        
        private final PyroMod d_pyroMod;
        private final UnitSystem d_uSys;
        private final guiPanel   d_panel; 
        
        private final guiCheckBox d_radi, d_wideBand; 
        
        private final ValueField<Integer>d_radSolidAngs, d_radPolarAngs, d_tsInc, d_angInc;
        private final ValueField<Double> d_srcTemp, d_absorbC;        
        private final ValueField<UnitDouble> d_dfPathLen;
        
        public RadPanel(PyroMod pyMod) {
            d_pyroMod  = pyMod;
            d_uSys     = EltaBex.getApp().getUnitSystem(); 
            
            d_radi     = new guiCheckBox(Intl.intl("Enable Radiation Transport Solver"));
            d_wideBand = new guiCheckBox(Intl.intl("Use Wide Band Model (slower)"));
            
            SimParams.RadiationTransport tempRad = 
                new SimParams(d_pyroMod.getSurfaceMgr()).getRadiTransport();
            
            d_tsInc        = ValueFields.intFld(tempRad.getTimeStepInc(), SimParams.RadiationTransport.TIME_STEP_RANGE);
            d_radSolidAngs = ValueFields.intFld
                                      (tempRad.getNumSolidAngles(),SimParams.RadiationTransport.ANGLE_NUM_RANGE);
            d_radPolarAngs = ValueFields.intFld
                                      (tempRad.getNumPolarAngles(),SimParams.RadiationTransport.ANGLE_NUM_RANGE);
            d_angInc       = ValueFields.intFld(tempRad.getAngleIncrement(),SimParams.RadiationTransport.ANGLE_INCREMENT_RANGE);
            // The source temperature is shown as a plain number in the unit system's temperature
            // unit. Its allowed range is converted into that same unit.
            d_srcTemp      = ValueFields.doubleFld(tempRad.getAssumedRadSourceTemp().getValue(d_uSys.getTempUnit()),
                                                  SimParams.RadiationTransport.TEMPERATURE_RANGE.getDoubleRange(d_uSys.getTempUnit()));
            d_absorbC      = ValueFields.doubleFld(tempRad.getConstAbsorptionCoef().getValue(d_uSys.getAbsorptionCoefficientUnit()));
            // Null is allowed, so the path length may be left empty.
            d_dfPathLen    = ValueFields.udFld(UnitSystem.getSource(0));
            d_dfPathLen.setNullAllowed(true);
        
            guiLabel labTsInc     = new guiLabel(Intl.intl("Time Step Increment") + ":"); 
            guiLabel labAngSkip   = new guiLabel(Intl.intl("Angle Increment") + ":");
            guiLabel labRadAngs   = new guiLabel(Intl.intl("Number of Solid Angles") + ":");
            guiLabel labPolarAngs = new guiLabel(Intl.intl("Number of Polar Angles") + ":");
            guiLabel labSrcTemp   = new guiLabel(Intl.intl("Assumed Radiative Source Temp.") + ":");
            guiLabel labAbsorbC   = new guiLabel(Intl.intl("Constant Absorption Coefficient") + ":");
            guiLabel labPathLen   = new guiLabel(Intl.intl("Path Length") + ":");
            // The radiation checkbox is linked to every other control and label on this tab.
            LinkStatus.link(d_radi, d_wideBand, d_tsInc, d_angInc, d_radSolidAngs, d_radPolarAngs, d_srcTemp, 
                            d_absorbC, d_dfPathLen, labTsInc, labAngSkip, labRadAngs, labPolarAngs, labSrcTemp, 
                            labAbsorbC, labPathLen);  
            final int NONE = 0;  
            final int WEST = GridBagConstraints.WEST;
            
            d_panel = new guiPanel(new GridBagLayout());             

            int row = 0;
            GridBagUtil.add(d_panel, d_radi, 0, row++, 2, 1, 12, 12, 6, 12, 
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_wideBand, 0, row++, 2, 1, 0, 12, 6, 12, 
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labTsInc, 0, row, 1, 1, 0, 12, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_tsInc, 1, row++, 1, 1, 0, NONE, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labAngSkip, 0, row, 1, 1, 0, 12, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_angInc, 1, row++, 1, 1, 0, NONE, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labRadAngs, 0, row, 1, 1, 0, 12, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_radSolidAngs, 1, row++, 1, 1, 0, NONE, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labPolarAngs, 0, row, 1, 1, 0, 12, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_radPolarAngs, 1, row++, 1, 1, 0, NONE, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labSrcTemp, 0, row, 1, 1, 0, 12, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_srcTemp, 1, row++, 1, 1, 0, NONE, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labAbsorbC, 0, row, 1, 1, 0, 12, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_absorbC,  1, row++, 1, 1, 0, NONE, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labPathLen, 0, row, 1, 1, 0, 12, 6, 12,
                NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_dfPathLen, 1, row++, 1, 1, 0, NONE, 6, 12,
                NONE, 0.0, 0.0, WEST);

            GridBagUtil.addGlue(d_panel);
        }
        
        public guiPanel getPanel() {
            return d_panel;
        }
        
        /**
         * Every value is written regardless of the radiation checkbox. Plain numbers are wrapped
         * with the unit system's current units; for example, if the temperature unit is kelvin, a
         * field reading 1173 is saved as 1173 K.
         */
        public void saveData(SimParams.RadiationTransport radi) {
            Unit uTemp  = d_uSys.getTempUnit(); 
            Unit uKappa = d_uSys.getKappa0Unit();
            
            radi.setRadiationOn(d_radi.isSelected());
            radi.setNonGrayGasAssumption(d_wideBand.isSelected());
            radi.setNumSolidAngles(d_radSolidAngs.getValue());
            radi.setTimeStepInc(d_tsInc.getValue());
            radi.setAngleIncrement(d_angInc.getValue());
            radi.setAssumedRadSourceTemp(ud(d_srcTemp, uTemp));
            radi.setNumPolarAngles(d_radPolarAngs.getValue());
            radi.setConstAbsorptionCoef(ud(d_absorbC, uKappa));
            radi.setRadCalcPathLen(d_dfPathLen.getValue());
        }
        
        /**
         * This pairs a field's raw number with a unit. It does no conversion.
         */
        private UnitDouble ud(ValueField<Double> field, Unit u) {
            return new UnitDouble(field.getValue(), u);
        }
        
        /**
         * Values are converted into the unit system's temperature and kappa units before they are
         * shown, mirroring saveData.
         */
        public void loadData() {
            Unit uTemp  = d_uSys.getTempUnit();
            Unit uKappa = d_uSys.getKappa0Unit();
            
            SimParams.RadiationTransport radi = d_pyroMod.getSimParams().getRadiTransport(); 
            d_radi.setSelected(radi.isRadiationOn());
            d_wideBand.setSelected(radi.isNonGrayGasAssumption());
            d_radSolidAngs.setValue(radi.getNumSolidAngles());
            d_tsInc.setValue(radi.getTimeStepInc());
            d_angInc.setValue(radi.getAngleIncrement());
            d_srcTemp.setValue(radi.getAssumedRadSourceTemp().getValue(uTemp));
            d_radPolarAngs.setValue(radi.getNumPolarAngles());
            d_absorbC.setValue(radi.getConstAbsorptionCoef().getValue(uKappa));
            d_dfPathLen.setValue(radi.getRadCalcPathLen());
        }
    }
    
    /**
     * The tab for the output settings: 3D smoke and its quantity, diagnostics, column limit, frame
     * count, the species mass file, and the optional write intervals for each output file type.
     */
    private class OutputPanel extends guiPanel {
        
        private static final long serialVersionUID = 3432198331510818638L;
        
        private final guiCheckBox d_cbBoundaryFile; 
        private final guiCheckBox d_cbDeviceFiles; 
        private final guiCheckBox d_cbHeatReleaseRateFiles;
        private final guiCheckBox d_cbIsofFiles; 
        private final guiCheckBox d_cbParticleFiles;
        private final guiCheckBox d_cbProfileDumpInterval;
        private final guiCheckBox d_cbRestartFile; 
        private final guiCheckBox d_cbSliceFiles; 
        private final guiCheckBox d_cbSlice3dFiles;
        private final guiCheckBox d_cbMassFiles; 
      
        private final guiCheckBox d_cbSmokeView;
        private final guiCheckBox d_cbSpeciesMassFile;
        private final guiCheckBox d_cbColDumpLimit;
        private final guiCheckBox d_cbSuppressDiagnostics;
        private final guiCheckBox d_cbNumFrames; 
        
        private final ValueField<UnitDouble> d_dfBoundaryFile; 
        private final ValueField<UnitDouble> d_dfDeviceFiles; 
        private final ValueField<UnitDouble> d_dfHeatReleaseRateFiles; 
        private final ValueField<UnitDouble> d_dfIsofFiles; 
        private final ValueField<UnitDouble> d_dfParticleFiles;
        private final ValueField<UnitDouble> d_dfProfileDumpInterval;
        private final ValueField<UnitDouble> d_dfRestartFile; 
        private final ValueField<UnitDouble> d_dfSliceFiles; 
        private final ValueField<UnitDouble> d_dfSlice3dFiles;
        private final ValueField<UnitDouble> d_dfMassFiles; 
        private final ValueField<Integer>    d_ifNumFrames; 
        
        private final guiLabel d_timeLabel1, d_timeLabel2; 
        private final TitleSeparator d_fileWriteInterval; 
        
        private final UnitSystem d_system; 
        private final Unit       d_timeUnit; 
        
        private final PyroMod d_pyroMod; 
        private final guiPanel d_outputPanel;
        private final guiPanel d_massPanel; 
        private final guiPanel d_plotPanel; 
        
        private final QuantityComboBox d_smokeQuantity;

        public OutputPanel(PyroMod mod) {
            d_pyroMod = mod; 
            d_system  = ((EltaBex) Application.getApp()).getUnitSystem();
            d_outputPanel = new guiPanel(); 
            d_massPanel   = new guiPanel(); 
            d_plotPanel   = new guiPanel();

            d_timeUnit    = d_system.getTimeUnit();

            d_timeLabel1       = new guiLabel(d_timeUnit + "");
            d_timeLabel2       = new guiLabel(d_timeUnit + ""); 

            d_cbSmokeView            = new guiCheckBox(Intl.intl("Enable 3D Smoke Visualization"));
            d_cbColDumpLimit         = new guiCheckBox(Intl.intl("Limit Text Output to 255 Columns"));
            d_cbSuppressDiagnostics  = new guiCheckBox(Intl.intl("Suppress Diagnostics")); 
            d_cbNumFrames            = new guiCheckBox(Intl.intl("Number of Output Data Frames") + ":"); 
            d_cbSpeciesMassFile      = new guiCheckBox(Intl.intl("Write Gas Species Mass File"));
            d_fileWriteInterval      = new TitleSeparator(Intl.intl("Output File Write Intervals")); 
            
            d_cbBoundaryFile       = new guiCheckBox(Intl.intl("Boundary") + ":"); 
            d_cbDeviceFiles        = new guiCheckBox(Intl.intl("Device") + ":"); 
            d_cbHeatReleaseRateFiles = new guiCheckBox(Intl.intl("Heat Release Rate") + ":"); 
            d_cbIsofFiles          = new guiCheckBox(Intl.intl("Isosurface") + ":"); 
            d_cbParticleFiles      = new guiCheckBox(Intl.intl("Particles") + ":");
            d_cbProfileDumpInterval= new guiCheckBox(Intl.intl("Profile") + ":");
            d_cbRestartFile        = new guiCheckBox(Intl.intl("Restart") + ":"); 
            d_cbSliceFiles         = new guiCheckBox(Intl.intl("2D Slice") + ":"); 
            d_cbSlice3dFiles       = new guiCheckBox(Intl.intl("3D Slice") + ":"); 
            d_cbMassFiles          = new guiCheckBox(Intl.intl("Specify Write Interval") + ":");
           
            // This reads the model's current file output, not a fresh default. So the frame-count
            // field starts at the stored frame count.
            SimParams.FileOutput tempFo =  d_pyroMod.getSimParams().getFileOutput();
            
            d_ifNumFrames            = ValueFields.intFld(tempFo.getNumOutputFrames(),
                                                          SimParams.FileOutput.NUM_FRAMES_RANGE); 
            // All ten interval fields share the time unit source and TIME_RANGE_FILE_OUT. They
            // start empty until loadData fills them.
            d_dfBoundaryFile         = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfDeviceFiles          = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfHeatReleaseRateFiles = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfIsofFiles            = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfParticleFiles        = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfProfileDumpInterval  = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfRestartFile          = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfSliceFiles           = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfSlice3dFiles         = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 
            d_dfMassFiles            = ValueFields.udFld(UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT); 

            // The mass-interval checkbox is usable only while the species mass file is on. Its
            // field needs both boxes, so turning the species file off disables both controls.
            d_cbSpeciesMassFile.addItemListener(new ItemListener() { 
                public void itemStateChanged(ItemEvent e) {
                    d_cbMassFiles.setEnabled(d_cbSpeciesMassFile.isSelected()); 
                    d_dfMassFiles.setEnabled(d_cbMassFiles.isSelected() && 
                                             d_cbSpeciesMassFile.isSelected()); 
                }
            });
            
            d_cbNumFrames.addActionListener(new CheckedListener<>(d_ifNumFrames));
            d_cbMassFiles.addActionListener(new CheckedListener<>(d_dfMassFiles));  
            d_cbBoundaryFile.addActionListener(new CheckedListener<>(d_dfBoundaryFile));
            d_cbDeviceFiles.addActionListener(new CheckedListener<>(d_dfDeviceFiles));
            d_cbHeatReleaseRateFiles.addActionListener(new CheckedListener<>(d_dfHeatReleaseRateFiles));
            d_cbIsofFiles.addActionListener(new CheckedListener<>(d_dfIsofFiles));
            d_cbParticleFiles.addActionListener(new CheckedListener<>(d_dfParticleFiles));
            d_cbProfileDumpInterval.addActionListener(new CheckedListener<>(d_dfProfileDumpInterval)); 
            d_cbRestartFile.addActionListener(new CheckedListener<>(d_dfRestartFile));
            d_cbSliceFiles.addActionListener(new CheckedListener<>(d_dfSliceFiles));
            d_cbSlice3dFiles.addActionListener(new CheckedListener<>(d_dfSlice3dFiles));

            // The first entry is labelled as the soot-mass-fraction default. The choices are
            // limited by the smoke-quantity filter.
            d_smokeQuantity = new QuantityComboBox(
                Intl.intl("Soot Mass Fraction") + " (" + Intl.intl("Default") + ")",
                SimParams.FileOutput.getSmokeQuantityFilter());
            d_smokeQuantity.setObjectMsrsExpanded(true);           

            buildOutputPanel(); 
        }
        
        /**
         * Column 0 holds the checkboxes, with sub-options indented by a 30-pixel left inset.
         * Column 1 holds the fields. A titled separator spanning three columns introduces the
         * write intervals.
         */
        private void buildOutputPanel() {
            d_outputPanel.setLayout(new GridBagLayout());
            int row = 0; 
            
            guiLabel smokeQuantLbl = new guiLabel(Intl.intl("Smoke Quantity:"));
            
            GridBagUtil.add(d_outputPanel, d_cbSmokeView , 0, row++, 1, 1, 12, 12, 6, 0, 
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_outputPanel, smokeQuantLbl, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_smokeQuantity, 1, row++, 2, 1, 0, 0, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_cbSuppressDiagnostics, 0, row++, 1, 1, 0, 12, 6, 0, 
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_cbColDumpLimit, 0, row++, 1, 1, 0, 12, 6, 0, 
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_cbNumFrames, 0, row, 1, 1, 0, 12, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_ifNumFrames, 1, row++, 1, 1, 
                0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(d_outputPanel, d_cbSpeciesMassFile, 0, row++, 1, 1, 0, 12, 6, 0, 
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
            GridBagUtil.add(d_outputPanel, d_cbMassFiles , 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfMassFiles,  1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
            
            GridBagUtil.add(d_outputPanel, d_fileWriteInterval, 0, row++, 3, 1, 0, 12, 6, 12,  
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST); 
            
            GridBagUtil.add(d_outputPanel, d_cbBoundaryFile, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfBoundaryFile, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
            
            GridBagUtil.add(d_outputPanel, d_cbDeviceFiles, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfDeviceFiles, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 

            GridBagUtil.add(d_outputPanel, d_cbHeatReleaseRateFiles, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfHeatReleaseRateFiles, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
            
            GridBagUtil.add(d_outputPanel, d_cbIsofFiles, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfIsofFiles, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
            
            GridBagUtil.add(d_outputPanel, d_cbParticleFiles, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfParticleFiles, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 

            GridBagUtil.add(d_outputPanel, d_cbProfileDumpInterval, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfProfileDumpInterval, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
           
            GridBagUtil.add(d_outputPanel, d_cbRestartFile, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfRestartFile, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 

            GridBagUtil.add(d_outputPanel, d_cbSliceFiles, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfSliceFiles, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
           
            GridBagUtil.add(d_outputPanel, d_cbSlice3dFiles, 0, row, 1, 1, 0, 30, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_dfSlice3dFiles, 1, row++, 1, 1, 0, 0, 6, 3,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 

            GridBagUtil.addGlue(d_outputPanel);

            LinkStatus.link(d_cbNumFrames, d_ifNumFrames); 
            LinkStatus.link(d_cbBoundaryFile, d_dfBoundaryFile);
            LinkStatus.link(d_cbDeviceFiles,  d_dfDeviceFiles); 
            LinkStatus.link(d_cbHeatReleaseRateFiles, d_dfHeatReleaseRateFiles);
            LinkStatus.link(d_cbIsofFiles,  d_dfIsofFiles);
            LinkStatus.link(d_cbMassFiles, d_dfMassFiles);
            LinkStatus.link(d_cbParticleFiles, d_dfParticleFiles);
            LinkStatus.link(d_cbProfileDumpInterval, d_dfProfileDumpInterval);
            LinkStatus.link(d_cbRestartFile, d_dfRestartFile);
            LinkStatus.link(d_cbSliceFiles, d_dfSliceFiles);
            LinkStatus.link(d_cbSlice3dFiles, d_dfSlice3dFiles);
            LinkStatus.link(d_cbSpeciesMassFile, d_cbMassFiles);
            // The smoke label and the quantity combo are linked to the 3D-smoke checkbox together.
            LinkStatus.link(d_cbSmokeView, smokeQuantLbl, d_smokeQuantity);
        }
        
        /**
         * Each unchecked interval saves the fresh default, except Restart, which saves null. The
         * smoke quantity and the plain flags are written unconditionally.
         */
        private void saveData(SimParams.FileOutput fo) {
            
            SimParams.FileOutput tempfo = new SimParams(d_pyroMod.getSurfaceMgr()).getFileOutput();

            fo.setSmokeQuantity(d_smokeQuantity.getSelectedItem());
            
            if (d_cbBoundaryFile.isSelected()) 
                fo.setDtBoundaryFile(d_dfBoundaryFile.getValue());
            else 
                fo.setDtBoundaryFile(tempfo.getDtBoundaryFile());
            
            if (d_cbDeviceFiles.isSelected()) 
                fo.setDtDeviceFiles(d_dfDeviceFiles.getValue());
            else 
                fo.setDtDeviceFiles(tempfo.getDtDeviceFiles());
            
            if (d_cbHeatReleaseRateFiles.isSelected()) 
                fo.setDtHeatReleaseRateFiles(d_dfHeatReleaseRateFiles.getValue());
            else 
                fo.setDtHeatReleaseRateFiles(tempfo.getDtHeatReleaseRateFiles());
            
            if (d_cbIsofFiles.isSelected()) 
                fo.setDtIsofFiles(d_dfIsofFiles.getValue());
            else 
                fo.setDtIsofFiles(tempfo.getDtIsofFiles());
            
            if (d_cbParticleFiles.isSelected()) 
                fo.setDtParticleFiles(d_dfParticleFiles.getValue());
            else 
                fo.setDtParticleFiles(tempfo.getDtParticleFiles());
            
            if (d_cbSliceFiles.isSelected()) 
                fo.setDtSliceFiles(d_dfSliceFiles.getValue());
            else 
                fo.setDtSliceFiles(tempfo.getDtSliceFiles()); 
           
            if (d_cbSlice3dFiles.isSelected()) 
                fo.setDtSlice3dFiles(d_dfSlice3dFiles.getValue());
            else 
                fo.setDtSlice3dFiles(tempfo.getDtSlice3dFiles()); 
            
            if (d_cbProfileDumpInterval.isSelected()) 
                fo.setDtProfileDumpInterval(d_dfProfileDumpInterval.getValue());
            else 
                fo.setDtProfileDumpInterval(tempfo.getDtProfileDumpInterval()); 
          
            if (d_cbRestartFile.isSelected()) 
                fo.setDtRestartFile(d_dfRestartFile.getValue());
            else 
                fo.setDtRestartFile(null); 
            
            fo.setVisualize3dSmoke(d_cbSmokeView.isSelected());
            fo.setSuppressDiagnostics(d_cbSuppressDiagnostics.isSelected());
            fo.setLimitCSVColumns(d_cbColDumpLimit.isSelected()); 
            if (d_cbNumFrames.isSelected()) 
                fo.setNumOutputFrames(d_ifNumFrames.getValue());
            else 
                fo.setNumOutputFrames(tempfo.getNumOutputFrames());
            fo.setWriteSpeciesMassFile(d_cbSpeciesMassFile.isSelected());
            
            // The mass interval is taken from its field only when both the species mass file and
            // its own checkbox are ticked.
            if (d_cbSpeciesMassFile.isSelected() && d_cbMassFiles.isSelected()) 
                fo.setDtMassFiles(d_dfMassFiles.getValue());
            else 
                fo.setDtMassFiles(tempfo.getDtMassFiles()); 
        }
        
        /**
         * Each interval field always shows the stored value. Its checkbox is ticked only when that
         * value is non-null and differs from the default.
         */
        private void loadData() {
            SimParams.FileOutput fo = d_pyroMod.getSimParams().getFileOutput();
            SimParams.FileOutput tempfo = new SimParams(d_pyroMod.getSurfaceMgr()).getFileOutput();
            
            d_cbSmokeView.setSelected(fo.isVisualize3dSmoke());
            d_smokeQuantity.setSelectedItem(fo.getSmokeQuantity());
            d_cbSuppressDiagnostics.setSelected(fo.isSuppressDiagnostics());
            d_cbColDumpLimit.setSelected(fo.isLimitCSVColumns());
            
            int numFrames = fo.getNumOutputFrames();
            
            if (numFrames != tempfo.getNumOutputFrames()) {
                d_cbNumFrames.setSelected(true);
                d_ifNumFrames.setValue(numFrames); 
            }   else
                d_cbNumFrames.setSelected(false);
            
            d_cbSpeciesMassFile.setSelected(fo.isWriteSpeciesMassFile());
            // The enable states are set here as well because the item listener fires only when
            // setSelected actually changes the state. An unchanged checkbox would otherwise leave
            // stale enable states.
            d_cbMassFiles.setEnabled(d_cbSpeciesMassFile.isSelected()); 
            d_dfMassFiles.setEnabled(d_cbMassFiles.isSelected() && 
                                     d_cbSpeciesMassFile.isSelected()); 
            
            UnitDouble dtBoundaryFile = fo.getDtBoundaryFile();
            d_dfBoundaryFile.setValue(dtBoundaryFile);
                        
            if (dtBoundaryFile != null && !dtBoundaryFile.equals(tempfo.getDtBoundaryFile())) {
                d_cbBoundaryFile.setSelected(true);
            }   else
                d_cbBoundaryFile.setSelected(false);
            
            UnitDouble dtDeviceFiles = fo.getDtDeviceFiles();
            d_dfDeviceFiles.setValue(dtDeviceFiles);
            
            if (dtDeviceFiles != null && !dtDeviceFiles.equals(tempfo.getDtDeviceFiles())) {
                d_cbDeviceFiles.setSelected(true);
            }   else
                d_cbDeviceFiles.setSelected(false);
            
            UnitDouble dtHeatReleaseRateFiles = fo.getDtHeatReleaseRateFiles();
            d_dfHeatReleaseRateFiles.setValue(dtHeatReleaseRateFiles);
            
            if (dtHeatReleaseRateFiles != null && !dtHeatReleaseRateFiles.equals(tempfo.getDtHeatReleaseRateFiles())) {
                d_cbHeatReleaseRateFiles.setSelected(true);
            }   else
                d_cbHeatReleaseRateFiles.setSelected(false);
            
            UnitDouble dtIsofFiles = fo.getDtIsofFiles();
            d_dfIsofFiles.setValue(dtIsofFiles);
           
            if (dtIsofFiles != null && !dtIsofFiles.equals(tempfo.getDtIsofFiles())) { 
                d_cbIsofFiles.setSelected(true);
            }   else
                d_cbIsofFiles.setSelected(false);
            
            UnitDouble dtMassFiles = fo.getDtMassFiles();
            d_dfMassFiles.setValue(dtMassFiles);
            
            if (dtMassFiles != null && !dtMassFiles.equals(tempfo.getDtMassFiles())) {
                d_cbMassFiles.setSelected(true);
            }   else
                d_cbMassFiles.setSelected(false);
            
            UnitDouble dtParticleFiles = fo.getDtParticleFiles();
            d_dfParticleFiles.setValue(dtParticleFiles);
            
            if (dtParticleFiles != null && !dtParticleFiles.equals(tempfo.getDtParticleFiles())) {
                d_cbParticleFiles.setSelected(true);
            }   else
                d_cbParticleFiles.setSelected(false);
            
            UnitDouble dtProfileDumpInterval = fo.getDtProfileDumpInterval();
            d_dfProfileDumpInterval.setValue(dtProfileDumpInterval);
            
            if (dtProfileDumpInterval != null && !dtProfileDumpInterval.equals(tempfo.getDtProfileDumpInterval())) {
                d_cbProfileDumpInterval.setSelected(true);
            }   else
                d_cbProfileDumpInterval.setSelected(false);
            
            UnitDouble dtRestartFile = fo.getDtRestartFile();
            d_dfRestartFile.setValue(dtRestartFile);
            
            // Restart and 3D slice are checked whenever any value is stored, without comparing
            // against a default.
            if (dtRestartFile != null) {
                d_cbRestartFile.setSelected(true);
            }   else
                d_cbRestartFile.setSelected(false);
            
            UnitDouble dtSliceFiles = fo.getDtSliceFiles();
            d_dfSliceFiles.setValue(dtSliceFiles);
            
            if (dtSliceFiles != null && !dtSliceFiles.equals(tempfo.getDtSliceFiles())) {
                d_cbSliceFiles.setSelected(true);
            }   else 
                d_cbSliceFiles.setSelected(false);
           
            UnitDouble dtSlice3dFiles = fo.getDtSlice3dFiles(); 
            d_dfSlice3dFiles.setValue(dtSlice3dFiles); 
            if (dtSlice3dFiles != null) {
                d_cbSlice3dFiles.setSelected(true); 
            }   else 
                d_cbSlice3dFiles.setSelected(false); 
        }
        
        private guiPanel getPanel() {
            return d_outputPanel; 
        }
        
    }
    
    /**
     * Misc panel
     */
    private class MiscPanel extends guiPanel { 
        
        /** serialVersionUID */
        private static final long serialVersionUID = 6305527014838058481L;
        
        /**
         * The tab for the default surface, reaction suppression, an optional texture origin, and
         * the custom FDS records panel.
         */
        private final PyroMod d_pyroMod;

        private final guiCheckBox d_cbTexOrigin;
        
        /**
         * This lists user surfaces plus the predefined INERT and ADIABATIC surfaces. Other
         * predefined surfaces cannot be picked as the default.
         */
        private final guiComboBox<Surface> d_surfCombo;
        private final guiComboBox<SimParams.Misc.SUPPRESSION> d_suppressionCombo;
        
        private final ValueField<UnitDouble> d_dfTexOriginX, d_dfTexOriginY, d_dfTexOriginZ;
        private final CustomFDSPanel d_customPnl;
        
        /** constructor */
        public MiscPanel(PyroMod mod) {
            d_pyroMod = mod;
            SimParams.Misc tempMisc = d_pyroMod.getSimParams().getMisc();
            
            d_cbTexOrigin      = new guiCheckBox(Intl.intl("Specify Texture Origin"));
            
            List<Surface> surfs = new ArrayList<>();
            
            // User surfaces, plus the predefined INERT and ADIABATIC ones
            for (Surface surf : d_pyroMod.getSurfaceMgr().flatten())
                if (!surf.isPredefined() || 
                    surf.equals(d_pyroMod.getSurfaceMgr().get(PredefSurf.INERT.name())) ||
                    surf.equals(d_pyroMod.getSurfaceMgr().get(PredefSurf.ADIABATIC.name())))
                    surfs.add(surf);
                    
            // This surface combo is built only to lend its renderer to d_surfCombo, so both show
            // surfaces the same way.
            guiComboBox<Surface> defCombo = new SurfaceComboBox(d_pyroMod.getSurfaceMgr(), 
                tempMisc.getSurfDefault());
            d_surfCombo = new guiComboBox<>(surfs);
            
            d_surfCombo.setRenderer(defCombo.getRenderer());
            
            d_suppressionCombo = new guiComboBox<>();
            d_suppressionCombo.addItem(SimParams.Misc.SUPPRESSION.AUTO);
            d_suppressionCombo.addItem(SimParams.Misc.SUPPRESSION.TRUE);
            d_suppressionCombo.addItem(SimParams.Misc.SUPPRESSION.FALSE);
            
            d_suppressionCombo.setRenderer(getSuppressionRenderer());

            // The throwaway six-column text field gives the three texture-origin fields a common
            // preferred width.
            JTextField temp = new JTextField(6);
           
            IUnitSrc lu = UnitSystem.getSource(0);
            d_dfTexOriginX = ValueFields.udFld(tempMisc.getTextureOrigin().xu(), lu); 
            d_dfTexOriginY = ValueFields.udFld(tempMisc.getTextureOrigin().yu(), lu); 
            d_dfTexOriginZ = ValueFields.udFld(tempMisc.getTextureOrigin().zu(), lu); 
            d_dfTexOriginX.setPreferredSize(temp.getPreferredSize());
            d_dfTexOriginY.setPreferredSize(temp.getPreferredSize());
            d_dfTexOriginZ.setPreferredSize(temp.getPreferredSize());
            // Only the X field receives focus when the texture-origin box is clicked.
            d_cbTexOrigin.addActionListener(new CheckedListener<>(d_dfTexOriginX));
            
            d_customPnl = new CustomFDSPanel(2);
            
            guiLabel xlbl = new guiLabel(Intl.intl("X dir") + ":");
            guiLabel ylbl = new guiLabel(Intl.intl("Y dir") + ":");
            guiLabel zlbl = new guiLabel(Intl.intl("Z dir") + ":");
            
            LinkStatus.link(d_cbTexOrigin, xlbl, ylbl, zlbl, d_dfTexOriginX, d_dfTexOriginY, d_dfTexOriginZ);
            
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(Intl.intl("Default Surface Type:"), d_surfCombo, 0);
            gb.addRow(Intl.intl("Reaction Suppression:"), d_suppressionCombo, 0);
            gb.addRow(d_cbTexOrigin, 0);
            gb.indent();
            gb.addRow(xlbl, d_dfTexOriginX);
            gb.addRow(ylbl, d_dfTexOriginY);
            gb.addRow(zlbl, d_dfTexOriginZ);
            gb.unindent();
            gb.addRow(d_customPnl, new double[]{1.0, 1.0}, new int[]{0, 0});
            
            gb.finalizeRows();
        }
        
        private ListCellRenderer getSuppressionRenderer() {
            return new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list,
                                                            Object value,
                                                            int index,
                                                            boolean isSelected,
                                                            boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected,cellHasFocus);

                    if (value instanceof SimParams.Misc.SUPPRESSION) {
                        setText(((SimParams.Misc.SUPPRESSION) value).dispName);
                    }
                    return this;
                }
            };            
            
           }
        
        // 3. I/O
        
        /** save data to sim params */
        public void saveData(SimParams sp, SimParams.Misc misc) {
            // A selection equal to the default, or a null one, stores the default. The effect is
            // "selected or default".
            SimParams.Misc tempMisc = new SimParams(d_pyroMod.getSurfaceMgr()).getMisc();
            
            Surface selected = d_surfCombo.getSelectedItem();
            if (selected != null && !selected.equals(tempMisc.getSurfDefault()))
                misc.setSurfDefault(d_surfCombo.getSelectedItem());
            else
                misc.setSurfDefault(tempMisc.getSurfDefault());
            
            SimParams.Misc.SUPPRESSION suppression = d_suppressionCombo.getSelectedItem();
            if (suppression != null && !suppression.equals(tempMisc.getSuppression()))
                misc.setSuppression(d_suppressionCombo.getSelectedItem());
            else
                misc.setSuppression(tempMisc.getSuppression());
            
            // The origin is saved only when its box is ticked and the point differs from the
            // default; otherwise the default point is saved.
            UnitPoint3D texOrigin = new UnitPoint3D(d_dfTexOriginX.getValue(), 
                                                    d_dfTexOriginY.getValue(), 
                                                    d_dfTexOriginZ.getValue());
            if (d_cbTexOrigin.isSelected() && !texOrigin.equals(tempMisc.getTextureOrigin()))
                misc.setTextureOrigin(texOrigin);
            else
                misc.setTextureOrigin(tempMisc.getTextureOrigin());
            
            // The custom panel saves against the complete SimParams, wrapped in a single-element
            // set.
            d_customPnl.save(Collections.singleton(sp));
        }
        
        /** load data from sim params */
        public void loadData() {
            // A null stored default surface falls back to the mediator's default surface.
            // Suppression is set only when it differs from the default, so otherwise the combo
            // keeps its current selection.
            SimParams.Misc defMisc = new SimParams(d_pyroMod.getSurfaceMgr()).getMisc();
            SimParams.Misc misc = d_pyroMod.getSimParams().getMisc();
            
            Surface selected = misc.getSurfDefault();
            if (selected != null)
                d_surfCombo.setSelectedItem(selected);
            else 
                d_surfCombo.setSelectedItem(d_pyroMod.getDefaultSurface());
            
            SimParams.Misc.SUPPRESSION suppression = misc.getSuppression();
            if (!suppression.equals(defMisc.getSuppression()))
                d_suppressionCombo.setSelectedItem(suppression);
            
            UnitPoint3D texOrigin = misc.getTextureOrigin();
            // The texture box opens ticked only for a non-null origin that differs from the
            // default. The three fields are then filled from its components.
            if (texOrigin != null && !texOrigin.equals(defMisc.getTextureOrigin())) {
                d_cbTexOrigin.setSelected(true);
                d_dfTexOriginX.setValue(texOrigin.xu());
                d_dfTexOriginY.setValue(texOrigin.yu());
                d_dfTexOriginZ.setValue(texOrigin.zu());
            }   else
                d_cbTexOrigin.setSelected(false);
            
            // The custom panel loads from the model's own SimParams, not from a copy.
            d_customPnl.load(Collections.singleton(d_pyroMod.getSimParams()));
        }
        
        // 4. Defaults
        
        /** Set defaults -- nothing to do for the misc pane */
        public void setDefaults() { }

        // 5. Panel stuff
        
        /** get panel */
        public guiPanel getPanel() { return SimulationPropertiesDlg.this.d_miscPanel; }

    }

    /**
     * This only moves focus into the field. It does not read the checkbox, so it acts the same on
     * checking and on unchecking.
     */
    public class CheckedListener<T> implements ActionListener { 
        private ValueField<T> d_field; 

        public CheckedListener(ValueField<T> field) {
            d_field = field; 
        }
        
        @Override
        public void actionPerformed(ActionEvent ae) {
            d_field.requestFocusInWindow(); 
        }
    }
    
    /**
     * The tab for the angled-geometry options: the rasterization options panel plus the
     * immersed-boundary checkbox.
     */
    private static class AngledGeomPanel extends guiPanel {

        private static final long serialVersionUID = -1528674367031251720L;

        private final guiCheckBox d_immersedBoundaryCB;

        private final RastOptionsPnl d_rastOptions;
        
        public AngledGeomPanel() {
            d_immersedBoundaryCB = new guiCheckBox(Intl.intl("Use the Immersed Boundary Method (does not require conversion to blocks)"));
            d_rastOptions = new RastOptionsPnl(29);
            
            LinkStatus.link(d_immersedBoundaryCB, true, d_rastOptions);
            
            GridBagHelper gb = new GridBagHelper(this, true);
            
            // The immersed boundary choice is offered only when EltaBex.FDS7 is set. Otherwise the
            // box stays hidden, but its state is still loaded and saved.
            if (EltaBex.FDS7) {
                gb.addRow(d_immersedBoundaryCB);
                gb.addFilledRow(new TitleSeparator(Intl.intl("Block Conversion")));
                gb.addIdentRow(d_rastOptions, new double[]{1.0, 1.0});
            }
            else
                gb.addRow(d_rastOptions, new double[]{1.0, 1.0});
            
            gb.finalizeRows();
        }
        
        /**
         * Both parts are filled from one RasterizationOptions object.
         */
        public void load(RasterizationOptions options) {
            d_rastOptions.load(options);
            d_immersedBoundaryCB.setSelected(options.immersedBoundary);
        }
        
        /**
         * The result is whatever the setter returns, applied to the options the panel built. The
         * caller receives the immersed-boundary flag merged in.
         */
        public RasterizationOptions save() { 
            RasterizationOptions options = d_rastOptions.save();
            return options.setImmersedBoundary(d_immersedBoundaryCB.isSelected());
        }
    }
}
