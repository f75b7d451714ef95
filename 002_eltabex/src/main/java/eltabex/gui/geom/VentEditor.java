/*
 * Edits the properties of one or more vents at once inside the shared model object dialog:
 * surface, outline option, texture mapping, and extra tabs for fire spread, open vent, HVAC louver
 * and, when enabled, evacuation settings. load copies the vents' values into the widgets and, when
 * the vents share no surface, records which surface categories occur among them. updateSelSurf
 * runs at the end of load and on every surface selection change; it shows or hides the extra tabs
 * and enables or disables the control panel. save writes the surface first and then lets each
 * nested panel clear its settings from vents outside its category before writing to the matching
 * ones. The control panel is only updated once add has stored it.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.domain.geom.Vent.OpenProps;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.GeomConstants;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.PropertyUtil;
import melvotra.util.theUtil;

/**
 * One instance holds all widgets and is reused across loads, so the loaded-vent list and the
 * surface-category flags always describe the most recent load.
 */
public class VentEditor implements ModelObjectDialog.IEditor<Vent>
{
    /**
     * Owning dialog; updateSelSurf adds and removes extra tabs on it by title as the selected
     * surface changes.
     */
    private final ModelObjectDialog d_parent;
    
    /* Options */
    private final guiMultiStateCheckBox d_outlineCB;
    
    /**
     * Surface picker, also handed to FireSpreadPnl; its filter is rebuilt on each load, and its
     * item listener drives updateSelSurf.
     */
    private final SurfaceComboBox d_surfCB;
    
    private final TexMapperPnl d_texOriginPanel;
    
    /* Fire spread */
    private static final String BURNER_PROPS_TAB = Intl.intl("Fire Spread Properties");
    /**
     * Shown as a tab when the selected surface is valid for fire spread or, with no common
     * surface, when some loaded vent had such a surface.
     */
    private final FireSpreadPnl d_fireSpreadPnl;
    
    /* Open props */
    private static final String OPEN_PROPS_TAB = Intl.intl("Open Properties");
    /**
     * Shown as a tab when the selected surface is the predefined OPEN surface or, with no common
     * surface, when some loaded vent was open.
     */
    private final OpenPropsPnl d_openPropsPnl;
    
    /* Control */
    private ControlSelPnl d_controlPnl;
    
    /**
     * Null when the domain has FDS evacuation disabled, so every use below is guarded and no Evac
     * tab is offered.
     */
    private final EvacPanel d_evacPanel;
    
    /* HVAC */
    private static final String HVAC_PROPS_TAB = Intl.intl("HVAC Properties");
    /**
     * Shown as a tab when the selected surface is the predefined HVAC surface or, with no common
     * surface, when some loaded vent used it.
     */
    private final HvacPnl d_hvacPanel;
    
    /** The vents from the last load. The user might change the surface, so
        controllability is checked against these vents with the currently
        selected surface. */
    private Collection<? extends Vent> d_loadedVents;

    /* Surface categories found among the loaded vents when they have no
       common surface. Reset only at load time. */
    private boolean d_burnerSurfLoaded = false;
    /**
     * Like d_burnerSurfLoaded, these are set only by the scan in load, which runs only when the
     * selection is null; otherwise they stay false.
     */
    private boolean d_openSurfLoaded = false;
    private boolean d_hvacSurfLoaded = false;
    /**
     * True when any loaded vent is controllable; it also takes part in the early-exit test of the
     * category scan in load.
     */
    private boolean d_ctrlSurfLoaded = false;
    
    /**
     * Builds every panel up front; the control panel is not available yet and is fetched from the
     * dialog in add.
     */
    public VentEditor(ModelObjectDialog parent, PyroMod domain)
    {
        d_parent = parent;
        
        // Starts empty so that updateSelSurf, if it runs before the first load, scans no vents and
        // leaves control disabled.
        d_loadedVents = Collections.EMPTY_LIST;
        
        d_outlineCB = new guiMultiStateCheckBox(Intl.intl("Display as Outline"));
        d_surfCB = new SurfaceComboBox(domain.getSurfaceMgr(),
                domain.getDefaultSurface());
        d_texOriginPanel = new TexMapperPnl();
        
        d_fireSpreadPnl = new FireSpreadPnl(d_surfCB);
        
        d_openPropsPnl = new OpenPropsPnl();
        
        // The evac panel exists only with FDS evacuation enabled.
        d_evacPanel = domain.getFdsEvacEnabled() ? new EvacPanel() : null;
        
        // Any selection change, including those made by setSelectedItem inside load, re-runs
        // updateSelSurf, so tabs and control state follow the chosen surface immediately.
        d_surfCB.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                updateSelSurf();
            }
        });
        
        d_hvacPanel = new HvacPnl();
    }

    public Class<Vent> getType()
    {
        return Vent.class;
    }

    public String getDialogTitle()
    {
        return Intl.intl("Vent Properties");
    }

    /**
     * Prompts only when warnings are wanted, the user changed the surface, and the new one is the
     * predefined HVAC surface; allowModify is not consulted.
     */
    public boolean validateData(Component parent, boolean showWarn, boolean allowModify)
    {
        if (showWarn && d_surfCB.isModified() 
                && d_surfCB.getSelectedItem() != null &&
                d_surfCB.getSelectedItem().isPredefined(PredefSurf.HVAC))
        {
            String msg = Intl.intl("WARNING: Once a vent is assigned to an HVAC surface, it\n" +
                    "cannot be changed to another surface type.");
            int option = JOptionPane.showConfirmDialog(parent, msg, Intl.intl("HVAC Surface"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // Any answer other than OK, including closing the prompt, returns false so the caller
            // can stop before saving.
            if (option != JOptionPane.OK_OPTION) return false;
        }
        
        return true;
    }

    /**
     * Stores the dialog's control panel before anything else so later updateSelSurf calls can
     * enable it; rows go in order control input, surface, colour, outline box, texture panel.
     */
    public void add(ModelObjectDialog dlg, GridBagHelper gb)
    {
        d_controlPnl = dlg.getControlPanel();
        dlg.addControlInput(gb);
        gb.addRow(Intl.intl("Surface:"), d_surfCB);
        dlg.addColor(gb);
        gb.addRow(d_outlineCB, 0);
        gb.addRow(d_texOriginPanel, 1.0, 0);
    }
    
    /**
     * Judges by the currently selected surface rather than the vent's own, so a pending surface
     * change counts before save; with no selection, the case for mixed surfaces, it falls back to
     * the vent's own answer.
     */
    public boolean isControllable(Vent obj)
    {
        Surface surf = d_surfCB.getSelectedItem();
        if (surf == null) return obj.isControllable();
        return Vent.isControllableSurf(surf);
    }
    
    /**
     * A null selection means the loaded vents had no common surface; each tab then depends on the
     * flags from load. Example: one OPEN vent and one HVAC vent give a null selection with
     * d_openSurfLoaded and d_hvacSurfLoaded true, so the Open and HVAC tabs are added and Fire
     * Spread is removed.
     */
    private void updateSelSurf()
    {
        Surface surf = d_surfCB.getSelectedItem();
        
        /* Control. Only enabled if some loaded vent is controllable with the
           selected surface; otherwise fall back to always on. */
        if (d_controlPnl != null)
        {
            // Each loaded vent is tested with the current selection applied, so picking a
            // controllable surface enables control even if no vent had one when loaded.
            boolean controllableSurf = false;
            for (Vent v : d_loadedVents)
            {
                if (isControllable(v))
                {
                    controllableSurf = true;
                    break;
                }
            }
            d_controlPnl.setEnabled(controllableSurf);
            
            // Forcing Always On while disabled stops a control choice from staying on a surface
            // that cannot be controlled.
            if (!controllableSurf) d_controlPnl.selectAlwaysOn();
        }
        
        /* Fire spread settings */
        if ((surf == null && d_burnerSurfLoaded) ||
            (surf != null && Vent.isValidFireSpreadSurf(surf)))
        {
            d_parent.addExtraTab(BURNER_PROPS_TAB, d_fireSpreadPnl);
        }
        else d_parent.removeExtraTab(BURNER_PROPS_TAB);
        
        /* Open props */
        if ((surf == null && d_openSurfLoaded) ||
            (surf != null && surf.isPredefined(PredefSurf.OPEN)))
        {
            d_parent.addExtraTab(OPEN_PROPS_TAB, d_openPropsPnl);
        }
        else d_parent.removeExtraTab(OPEN_PROPS_TAB);
        
        /* HVAC */
        if ((surf == null && d_hvacSurfLoaded) ||
            (surf != null && surf.isPredefined(PredefSurf.HVAC)))
        {
            d_parent.addExtraTab(HVAC_PROPS_TAB, d_hvacPanel);
        }
        else d_parent.removeExtraTab(HVAC_PROPS_TAB);
    }

    /**
     * Lists every candidate tab in the order Open, HVAC, Fire Spread, then Evac when present;
     * updateSelSurf later adds or removes the first three by their titles but never touches Evac.
     */
    public List<Pair<String, guiPanel>> getExtraTabs()
    {
        List<Pair<String, guiPanel>> tabs = new ArrayList<Pair<String, guiPanel>>();
        tabs.add(new Pair<String, guiPanel>(OPEN_PROPS_TAB, d_openPropsPnl));
        tabs.add(new Pair<String, guiPanel>(HVAC_PROPS_TAB, d_hvacPanel));
        tabs.add(new Pair<String, guiPanel>(BURNER_PROPS_TAB, d_fireSpreadPnl));
        if (d_evacPanel != null)
            tabs.add(new Pair<String, guiPanel>(Intl.intl("Evac"), d_evacPanel));
        return tabs;
    }

    /**
     * Order matters: the vents are stored and the surface chosen first, the category flags are
     * computed next, and updateSelSurf then runs with both in place.
     */
    public void load(PyroMod domain, Collection<? extends Vent> objs)
    {
        // Kept as a separate list so later scans in updateSelSurf do not depend on the caller's
        // collection.
        d_loadedVents = new ArrayList<Vent>(objs);
        
        /* Surface list */
        Set<Predicate<Surface>> uniqueFilters = new HashSet<Predicate<Surface>>();
        for (Vent v : objs)
            uniqueFilters.add(v.getSurfFilter());
        Predicate<Surface> surfFilter = uniqueFilters.isEmpty() ? Vent.getSurfaceFilter()
                                                                : Predicates.and(
            theUtil.toArray(uniqueFilters, Predicate.class));
        d_surfCB.setFilter(surfFilter);
        // A shared Surface is selected; any other result clears the selection, which makes save
        // leave surfaces unchanged and makes updateSelSurf use the category flags.
        Object surfProp = Composite.getProperty(Vent.surfProp, objs);
        if (!(surfProp instanceof Surface))
            d_surfCB.setSelectedItem(null);
        else d_surfCB.setSelectedItem((Surface) surfProp);
        
        d_texOriginPanel.load(objs);
        
        /* Fire spread */
        d_fireSpreadPnl.load(objs);
        
        /* Options */
        ModelDialogsUtil.loadBoolean(objs, d_outlineCB, new Vent.OptionProp(1));
        
        /* Pre-draw enabled tabs, depending on the surface type */
        d_burnerSurfLoaded = d_openSurfLoaded = d_ctrlSurfLoaded 
                = d_hvacSurfLoaded = false;
        // The scan runs only when no common surface is selected; with one, all flags stay false
        // and updateSelSurf decides from the selection alone.
        if (d_surfCB.getSelectedItem() == null) /* not common surf */
        {
            for (Vent v : objs)
            {
                Surface surf = v.getSurface();
                
                // The else-if chain puts each vent in at most one tab category, fire spread
                // checked first, so a fire-spread surface is never also tested for OPEN or HVAC.
                if (Vent.isValidFireSpreadSurf(surf))
                    d_burnerSurfLoaded = true;
                else if (surf.isPredefined(PredefSurf.OPEN))
                    d_openSurfLoaded = true;
                else if (surf.isPredefined(PredefSurf.HVAC))
                    d_hvacSurfLoaded = true;
                
                // With a null selection, isControllable uses each vent's own answer here.
                d_ctrlSurfLoaded |= isControllable(v);
                
                /* Break out early if possible */
                if (d_openSurfLoaded && d_ctrlSurfLoaded && d_hvacSurfLoaded &&
                        d_burnerSurfLoaded) break;
            }
        }
        // Run explicitly after the flags are set, since the listener may already have fired during
        // setSelectedItem with the previous load's flags.
        updateSelSurf();
        
        /* Open props */
        d_openPropsPnl.load(domain, objs);
        
        /* HVAC */
        d_hvacPanel.load(objs);
        
        if (d_evacPanel != null) d_evacPanel.load(domain, objs);
    }

    /**
     * The surface is written first, and only when one is selected, so the category checks inside
     * each panel's save test the surface just chosen; a null selection keeps each vent's own
     * surface.
     */
    public void save(PyroMod domain, Collection<? extends Vent> objs)
    {
        Surface surf = d_surfCB.getSelectedItem();
        if (surf != null) 
            Composite.setProperty(Vent.surfProp, surf, objs);
        
        d_texOriginPanel.save(domain, objs);
        
        /* Fire spread */
        d_fireSpreadPnl.save(domain, objs);
        
        /* Options */
        ModelDialogsUtil.saveBoolean(domain, objs, d_outlineCB, new Vent.OptionProp(1));
        
        /* Open props */
        d_openPropsPnl.save(domain, objs);
        
        /* HVAC */
        d_hvacPanel.save(objs);
        
        if (d_evacPanel != null) d_evacPanel.save(domain, objs);
    }
    
    /**
     * Edits the optional louver vector of HVAC vents; a null louver means none is set, and the
     * check box reflects whether a louver exists.
     */
    private static class HvacPnl extends guiPanel
    {
        private static final long serialVersionUID = 4252489330431369486L;
        
        private final guiMultiStateCheckBox d_louverCB;
        private final Point3DPanel d_louverPnl;
        
        public HvacPnl()
        {
            d_louverCB = new guiMultiStateCheckBox(Intl.intl("Louver:"));
            d_louverPnl = new Point3DPanel(null, true, 28);
            LinkStatus.link(d_louverCB, new Component[]{d_louverPnl});
            
            GridBagHelper gb = new GridBagHelper(this);
            
            gb.addRow(d_louverCB, d_louverPnl, 1.0, 0);
            gb.finalizeRows();
        }
        
        /**
         * Reports a missing louver as the zero vector, so such vents show zeros in the panel;
         * writing null through set removes the louver.
         */
        private final Composite.IObjectProp louverProp = new Composite.AObjectProp<Vent, Vector3d>(Vent.class)
        {
            public void set(Vent obj, Vector3d prop)
            {
                obj.setLouver(prop);
            }
            
            public Object get(Vent obj)
            {
                Vector3d louver = obj.getLouver();
                return louver == null ? GeomConstants.VEC3D_ZERO : louver;
            }
        };
        
        /**
         * Read-only view behind the check box: true when the vent has a louver; set does nothing
         * because save applies the box through louverProp.
         */
        private final Composite.IObjectProp louverSpecProp = new Composite.AObjectProp<Vent, Boolean>(Vent.class)
        {
            public void set(Vent obj, Boolean prop) {}
            
            public Object get(Vent obj)
            {
                return obj.getLouver() != null;
            }
        };
        
        /**
         * Only HVAC vents are read; with none, the box is cleared and the panel shows 0, 0, 0 in
         * the dimensionless unit.
         */
        public void load(Collection<? extends Vent> vents)
        {
            vents = theUtil.filter(vents, new PredefSurfFilter(PredefSurf.HVAC));
            if (vents.isEmpty())
            {
                d_louverCB.setSelected(false);
                d_louverPnl.load(new UnitPoint3D(0, 0, 0,
                        Unit.ONE));
                return;
            }
            
            /* Louver */
            Object louverSpec = Composite.getProperty(louverSpecProp, vents);
            // Any result that is not a Boolean puts the box in its third state, 2.
            if (louverSpec instanceof Boolean)
                d_louverCB.setSelected((Boolean)louverSpec);
            else d_louverCB.setState(2);
            
            // Because louverProp maps null to zero, vents without a louver and vents with a zero
            // louver give the same value here.
            Object louver = Composite.getProperty(louverProp, vents);
            if (louver instanceof Vector3d)
            {
                Vector3d v = (Vector3d)louver;
                d_louverPnl.load(new UnitPoint3D(v.x, v.y, v.z, Unit.ONE));
            }
            else d_louverPnl.load(null);
        }
        
        /**
         * Clears louvers from vents no longer on HVAC, then applies the box to HVAC vents: state 2
         * leaves them as they are, checked writes the panel's vector, unchecked removes the
         * louver.
         */
        public void save(Collection<? extends Vent> vents)
        {
            Predicate<Vent> hvacFilter = new PredefSurfFilter(PredefSurf.HVAC);
            /* For vents whose surface is no longer HVAC, unset the louver. */
            for (Vent vent : vents)
            {
                if (!hvacFilter.test(vent)) vent.setLouver(null);
            }
            
            vents = theUtil.filter(vents, hvacFilter);
            
            /* Louver */
            if (d_louverCB.getState() != 2)
            {
                if (d_louverCB.isSelected()) 
                {
                    UnitPoint3D p = d_louverPnl.save();
                    // A null point from the panel leaves existing louvers unchanged even with the
                    // box checked.
                    if (p != null)
                    {
                        Composite.setProperty(louverProp, p.getVector3dValue(
                                Unit.ONE), vents);
                    }
                }
                else Composite.setProperty(louverProp, null, vents);
            }
        }
    }
    
    /**
     * Matches vents whose current surface is the given predefined one; it calls isPredefined on
     * the vent's surface directly, so it expects every vent to have a surface.
     */
    private static class PredefSurfFilter implements Predicate<Vent>
    {
        private final PredefSurf d_surf;
        
        public PredefSurfFilter(PredefSurf surf)
        {
            d_surf = surf;
        }
        
        public boolean test(Vent o)
        {
            return o.getSurface().isPredefined(d_surf);
        }
    }
    
    /**
     * Matches vents whose current surface Vent accepts for fire spread; FireSpreadPnl.save uses it
     * to decide which vents keep a rate.
     */
    private static class FireSpreadFilter implements Predicate<Vent>
    {
        public boolean test(Vent o)
        {
            return Vent.isValidFireSpreadSurf(o.getSurface());
        }
    }

    /**
     * Edits the fire spread rate; a null rate on a vent means fire spread is off for it.
     */
    private static class FireSpreadPnl extends guiPanel
    {
        private static final long serialVersionUID = 5522134974656300231L;
        
        private final guiMultiStateCheckBox d_enableFireSpread;
        private final ValueField<UnitDouble> d_spreadRateFld;
        private final guiLabel d_spreadRateLbl;
        
        public FireSpreadPnl(SurfaceComboBox surfCB)
        {
            super(new GridBagLayout());
            
            d_enableFireSpread = new guiMultiStateCheckBox(
                    Intl.intl("Enable Fire Spread"));
            guiLabel note = new guiLabel(Intl.intl("Fire spreads from the Center " +
            "Point defined on the Geometry tab."));

            note.setFont(note.getFont().deriveFont(Font.ITALIC));
            
            // Range-checked by DoubleVR.above(0, true) and allowed to be empty, so mixed or unset
            // rates can show as a blank field.
            d_spreadRateFld = ValueFields.udFld(DoubleVR.above(0, true), SIUS.unit(8), 
                    UnitSystem.getSource(8));
            d_spreadRateFld.setNullAllowed(true);
            
            /* Default the spread rate field */
            d_enableFireSpread.addActionListener(e -> {
                if (d_spreadRateFld.isEmpty())
                {
                    d_spreadRateFld.setValue(SIUS.newud(0, 8));
                    d_spreadRateFld.requestFocusInWindow();
                }
            });
            
            d_spreadRateLbl = new guiLabel(Intl.intl("Spread Rate:"));
            
            LinkStatus.link(d_enableFireSpread, new Component[]{d_spreadRateLbl, d_spreadRateFld});
            
            // Row counter: the check box takes row 0, the italic note row 1, and the label and
            // field share row 2.
            int r = 0;
            GridBagUtil.add(this, d_enableFireSpread, 0, r++, 4, 1, 0, 0, 6, 12,
                    0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, note, 0, r++, 3, 1, 0, 12, 6, 12,
                    0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_spreadRateLbl, 0, r, 1, 1, 0, 12, 6, 12, 
                    0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_spreadRateFld, 1, r++, 1, 1, 0, 0, 6, 0, 
                    0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }
        
        /**
         * Links the spread rate field to each vent's fire spread rate for Composite's multi-object
         * get and set.
         */
        private final Composite.IObjectProp rateProp = new Composite.AObjectProp<Vent, UnitDouble>(Vent.class)
        {
            public void set(Vent obj, UnitDouble prop)
            {
                obj.setFireSpreadRate(prop);
            }
            
            public Object get(Vent obj)
            {
                return obj.getFireSpreadRate();
            }
        };

        /**
         * Three cases: a null rate gives state 0 and a blank field; one shared UnitDouble gives
         * state 1 with that value; anything else, the mixed case, gives state 2 and a blank field.
         */
        public void load(Collection<? extends Vent> vents)
        {
            /* Fire spread */
            Object ratep = Composite.getProperty(rateProp, vents);
            if (ratep == null)
            {
                d_enableFireSpread.setState(0);
                d_spreadRateFld.setValue((UnitDouble)ratep);
            }
            else if (ratep instanceof UnitDouble)
            {
                d_enableFireSpread.setState(1);
                d_spreadRateFld.setValue((UnitDouble)ratep);
            }
            else /* non uniform */
            {
                d_enableFireSpread.setState(2);
                d_spreadRateFld.setValue(null);
            }
            
            /* Update states */
            boolean enabled = d_enableFireSpread.getState() 
                    == 1;
            d_spreadRateLbl.setEnabled(enabled);
            d_spreadRateFld.setEnabled(enabled);
        }
        
        /**
         * Clears rates from vents whose surface cannot spread fire, then for the rest: state 1
         * with a value writes it, state 0 clears it, and state 2 or a blank field in state 1
         * leaves existing rates alone.
         */
        public void save(PyroMod domain, Collection<? extends Vent> vents)
        {
            /* For vents whose surface cannot spread fire, unset the rate. */
            Predicate<Vent> fireSpreadFilter = new FireSpreadFilter();
            for (Vent vent : vents)
            {
                if (!fireSpreadFilter.test(vent)) vent.setFireSpreadRate(null);
            }
            
            vents = theUtil.filter(vents, fireSpreadFilter);
            
            /* Fire spread */
            UnitDouble rate = d_spreadRateFld.getValue();
            int cbState = d_enableFireSpread.getState();
            if (rate != null && cbState == 1)
                Composite.setProperty(rateProp, rate, vents);
            else if (cbState == 0)
                Composite.setProperty(rateProp, null, vents);
        }
    }
    
    /**
     * Edits the exterior temperature and the time-based dynamic pressure of open vents, stored
     * together in each vent's OpenProps.
     */
    private static class OpenPropsPnl extends guiPanel
    {
        private static final long serialVersionUID = 7403210301008526754L;
        private final ValueField<UnitDouble> d_tempFld = 
            ValueFields.udFld(UnitSystem.getSource(1));
        private final ValueField<UnitDouble> d_pressureFld;
        private final TimeFunctionEditor d_pressureFuncEditor;
        
        /**
         * Sentinel of positive infinity in Celsius, shown as "TMPA" through the format alias; load
         * turns a null temperature into it and save turns it back to null by identity comparison.
         */
        private static final UnitDouble TMPA = new UnitDouble(
                Double.POSITIVE_INFINITY, SI.CELSIUS);
        
        public OpenPropsPnl()
        {
            super(new GridBagLayout());
        
            // The alias makes the sentinel display and parse as the text "TMPA" instead of an
            // infinite number.
            ValueFields.getFormat(d_tempFld).alias(TMPA, "TMPA");
        
            d_tempFld.setNullAllowed(true);
        
            d_pressureFld = ValueFields.udFld(UnitSystem.getSource(39));
        
            d_pressureFuncEditor = new TimeFunctionEditor(Intl.intl("Pressure Ramp"), 
                    17);
            d_pressureFld.setNullAllowed(true);
        
            guiLabel tempLbl = new guiLabel(Intl.intl("Exterior Temperature") + ":");
            guiLabel pressLbl = new guiLabel(Intl.intl("Dynamic Pressure") + ":");
        
            GridBagHelper gb = new GridBagHelper(this);
        
            gb.addRow(tempLbl, d_tempFld);
            gb.addRow(pressLbl, d_pressureFld);
        
            gb.addRow(
                    d_pressureFuncEditor.getLabel(),
                    d_pressureFuncEditor.getCombo(),
                    d_pressureFuncEditor.getEditor());
        
            gb.finalizeRows();
        }
        
        /**
         * With no open vents, the fields show TMPA and the default pressure and function.
         * Otherwise a non-uniform or unsupported temperature shows blank and a null one shows
         * TMPA.
         */
        public void load(PyroMod domain, Collection<? extends Vent> vents)
        {
            /* Open properties */
            vents = theUtil.filter(vents, new PredefSurfFilter(PredefSurf.OPEN));
            if (vents.isEmpty())
            {
                OpenProps props = OpenProps.DEFAULT;
                d_tempFld.setValue(TMPA);
                d_pressureFld.setValue(props.pressure.val);
                d_pressureFuncEditor.loadFunction(props.pressure.func);
                return;
            }
        
            /* External temperature */
            Object temp = PropertyUtil.getProperty(s_extTempProp, vents);
            if (temp == PropertyUtil.NON_UNIFORM || temp == PropertyUtil.NOT_SUPPORTED)
                temp = null;
            else if (temp == null) temp = TMPA;
        
            d_tempFld.setValue((UnitDouble)temp);
        
            /* Pressure */
            Object press = PropertyUtil.getProperty(s_pressureProp, vents);
            // Anything other than one shared TimeBasedValue clears both the pressure value and the
            // function editor.
            if (!(press instanceof TimeBasedValue)) press = null;
            
            UnitDouble pressVal = press == null ? null :
                (UnitDouble)((TimeBasedValue)press).val;
            TimeFunction func = press == null ? null : ((TimeBasedValue)press).func;
            d_pressureFld.setValue(pressVal);
            d_pressureFuncEditor.loadFunction(func);
        }
        
        /**
         * Before writing, vents off OPEN lose their open props and open vents without props get
         * DEFAULT, so the property setters below, which read the current props, never meet null on
         * an open vent.
         */
        public void save(PyroMod domain, Collection<? extends Vent> vents)
        {
            /* Unset the open props of vents whose surface is not open, and
               give open vents default props if they have none. */
            for (Vent vent : vents)
            {
                if (!vent.getSurface().isPredefined(PredefSurf.OPEN))
                    vent.setOpenProps(null);
                else if (vent.getOpenProps() == null)
                    vent.setOpenProps(OpenProps.DEFAULT);
            }
            
            vents = theUtil.filter(vents, new PredefSurfFilter(PredefSurf.OPEN));
            
            UnitDouble temp = d_tempFld.getValue();
            // A blank field leaves each vent's temperature unchanged; the TMPA sentinel is written
            // as null.
            if (temp != null)
            {
                if (temp == TMPA) temp = null;
                PropertyUtil.setProperty(s_extTempProp, temp, vents);
            }
        
            UnitDouble pressure = d_pressureFld.getValue();
            TimeFunction pressFunc = d_pressureFuncEditor.saveFunction();
            // Pressure is written only when both the value and the function are present; otherwise
            // existing pressures stay.
            if (pressure != null && pressFunc != null)
            {
                TimeBasedValue<UnitDouble> pressVal =
                    new TimeBasedValue<UnitDouble>(pressure, pressFunc);
                PropertyUtil.setProperty(s_pressureProp, pressVal, vents);
            }
        }
        
        /**
         * Both the panel's own fields and the pressure function editor must pass.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            return super.validateData(showWarn, allowModify) &&
                   d_pressureFuncEditor.validateData(showWarn, allowModify);
        }
    }
    
    /**
     * Vents without open props read as the default temperature; set builds a new OpenProps keeping
     * the current pressure and reads the existing props, so it needs them to be non-null.
     */
    private static final PropertyUtil.IProp<Vent, UnitDouble> s_extTempProp = 
            new PropertyUtil.AProp<Vent, UnitDouble>(Vent.class)
    {
        public Object get(Vent obj)
        {
            return obj.getOpenProps() != null ? obj.getOpenProps().temp :
                                                OpenProps.DEFAULT.temp;
        }
    
        public void set(Vent obj, UnitDouble prop)
        {
            OpenProps props = obj.getOpenProps();
            OpenProps newProps = new OpenProps(prop, props.pressure);
            obj.setOpenProps(newProps);
        }
    };
    
    /**
     * Vents without open props read as the default pressure; set builds a new OpenProps keeping
     * the current temperature and, like the temperature property, reads the existing props.
     */
    private static final PropertyUtil.IProp<Vent, TimeBasedValue<UnitDouble>> 
            s_pressureProp = new PropertyUtil.AProp<Vent, TimeBasedValue<UnitDouble>>
            (Vent.class)
    {
        public Object get(Vent obj)
        {
            return obj.getOpenProps() != null ? obj.getOpenProps().pressure :
                                                OpenProps.DEFAULT.pressure;
        }
    
        public void set(Vent obj, TimeBasedValue<UnitDouble> prop)
        {
            OpenProps props = obj.getOpenProps();
            OpenProps newProps = new OpenProps(props.temp, prop);
            obj.setOpenProps(newProps);
        }
    };
    
}
