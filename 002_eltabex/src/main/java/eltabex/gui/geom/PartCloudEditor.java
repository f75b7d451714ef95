/*
 * Swing editor for particle clouds inside ModelObjectDialog, made of a particle combo with an edit
 * button, a droplet-count panel and an insertion panel. load reads each setting across the whole
 * selection through Composite properties, and any setting that differs between clouds leaves the
 * matching radio group cleared or its field blank. save writes each panel's values back to the
 * same clouds. updateEnabled passes two facts down to both panels: whether the chosen particle is
 * a tracer, and whether the clouds have non-point geometry. The panels use these to disable the
 * mass fields or hide the density option, and the droplet panel asks the user to confirm before
 * point-geometry clouds are skipped.
 */
package eltabex.gui.geom;

import static eltabex.Intl.intl;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import melvotra.util.Property;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.PartCloud.ConstDropletCount;
import eltabex.domain.geom.PartCloud.DropDensityCount;
import eltabex.domain.geom.PartCloud.IDropletCount;
import eltabex.domain.geom.PartCloud.IInsertion;
import eltabex.domain.geom.PartCloud.InsertOnce;
import eltabex.domain.geom.PartCloud.InsertPeriodically;
import eltabex.domain.geom.PartCloud.PerCellCount;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.controls.ControlSelPnl.INameSource;
import eltabex.gui.geom.ModelObjectDialog.IEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.Point;
import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class PartCloudEditor implements IEditor<PartCloud> {
    /**
     * Only getMode() is read from the parent; when it returns 0, a particle must be chosen and the
     * edit button picks one if none is set.
     */
    private final ModelObjectDialog d_parent;
    
    private final ParticleComboBox d_particleCombo;
    private final DropletCountPanel d_dropletCountPanel;
    private final InsertionPanel d_insertPanel;
    private final JButton d_editPartBtn;
    /**
     * Starts non-uniform and is replaced on each load by hasVolumeProp over the loaded clouds;
     * both panels read it with orElse(true).
     */
    private Property<Boolean> d_geom3d;
    private Collection<? extends PartCloud> d_loadedObjs = Collections.emptyList();
    
    
    public PartCloudEditor(ModelObjectDialog parent, PyroMod domain) {
        d_parent = parent;
        
        // emptyAllowed is true, so the number fields accept a blank value, which is how a value
        // that differs across the selection is shown.
        d_dropletCountPanel = new DropletCountPanel(true);
        d_insertPanel = new InsertionPanel(domain, parent.getNameSource(), true);
        d_geom3d = Property.nonUniform();
        
        d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList(), null, null);
        
        // Changing the selection fires a DESELECTED event for the old item and a SELECTED event
        // for the new one, so filtering on SELECTED runs updateEnabled once per change.
        d_particleCombo.addItemListener(evt -> {
            if(evt.getStateChange() == ItemEvent.SELECTED)
                updateEnabled();
        });
        d_editPartBtn = new JButton(intl("Edit Particles") + "...");
        // After the particle editor returns, the combo may have lost its selection; in mode 0 the
        // first entry is picked so that validateData can pass. updateEnabled then runs again
        // because the chosen particle's type may have changed.
        d_editPartBtn.addActionListener(evt -> {
            Actions.editParticles(d_particleCombo.getSelectedItem());
            
            if(d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount() > 0 
                    && d_parent.getMode() == 0)
                d_particleCombo.setSelectedIndex(0);
            updateEnabled();
        });
    }

    @Override
    public boolean isControllable(PartCloud obj) { return false; }
    
    /**
     * Builds the massless flag from the combo: non-uniform when nothing is chosen, otherwise true
     * only for a TRACER particle. For example, with a tracer chosen, both panels receive massless
     * true and the insertion mass fields are disabled.
     */
    public void updateEnabled() {
        Property<Boolean> massless;
        if(d_particleCombo.getSelectedItem() == null)
            massless = Property.nonUniform();
        else
            massless = Property.of(d_particleCombo.getSelectedItem().isType(Particle.Type.TRACER));
        
        d_insertPanel.updateEnabled(massless, d_geom3d);
        d_dropletCountPanel.updateEnabled(massless, d_geom3d);
    }

    @Override
    public String getDialogTitle() { return intl("Particle Cloud Properties"); }

    @Override
    public Class<PartCloud> getType() { return PartCloud.class; }

    @Override
    public boolean validateData(Component parent, boolean showWarn, boolean allowModify) {
        // The check fails only when no particle is chosen and the parent mode is 0; in any other
        // mode an empty combo is accepted.
        if(d_particleCombo.getSelectedItem() == null 
                && d_parent.getMode() == 0) {
            if(showWarn)
                guiDialog.showInvalidEntryMessage(parent, intl("A valid particle must be selected."));
            return false;
        }
        
        return true;
    }

    @Override
    public void add(ModelObjectDialog dlg, GridBagHelper gb) {
        gb.addRow(intl("Particle") + ":", d_particleCombo, d_editPartBtn, 0);
        
        gb.addFilledRow(new TitleSeparator(intl("Droplet Count")));
        gb.addIdentRow(d_dropletCountPanel, 1, 0);
        
        gb.addFilledRow(new TitleSeparator(intl("Insertion")));
        gb.addIdentRow(d_insertPanel, 1, 0);
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() { return Collections.emptyList(); }

    
    /**
     * Derived, read-only flag: true when the cloud's local geometry is anything other than a
     * Point. Its set method does nothing, so save never writes it back.
     */
    Composite.AObjectProp<PartCloud, Boolean> hasVolumeProp = new Composite.AObjectProp<PartCloud, Boolean>(PartCloud.class) {
        @Override
        public Object get(PartCloud obj) {
            return !(obj.getGeom().getLocalGeom() instanceof Point);
        }
        
        @Override
        public void set(PartCloud obj, Boolean prop) {
            
        }
    };
    
    
    @Override
    public void load(PyroMod domain, Collection<? extends PartCloud> objs) {
        // The insertion panel loads first because it also hands the loaded clouds to its control
        // selector as the name source.
        d_insertPanel.loadData(objs);
        
        Property<Particle> particle = Composite.getProp(PartCloud.partProp, objs);
        // Setting the combo can fire its listener, which calls updateEnabled while d_geom3d still
        // holds the previous selection's value. The explicit call after d_geom3d is replaced
        // corrects that.
        d_particleCombo.setSelectedItem(particle.orElse(null));
        
        d_dropletCountPanel.loadData(objs);
        
        // The result holds one value when all clouds agree on having volume, and is non-uniform
        // for a mix of point and non-point geometry.
        d_geom3d = Composite.getProp(hasVolumeProp, objs);
        
        updateEnabled();
        d_loadedObjs = objs;
    }

    @Override
    public void save(PyroMod domain, Collection<? extends PartCloud> objs) {
        d_insertPanel.saveData(objs);
        
        // With no particle chosen this passes a null-based property, so what the clouds receive is
        // left to Composite.setProp.
        Property<Particle> part = Property.ofNullable(d_particleCombo.getSelectedItem());
        Composite.setProp(PartCloud.partProp, part, objs);
        
        // The droplet panel filters the clouds itself before writing, so density counts never
        // reach point-geometry clouds.
        d_dropletCountPanel.saveData(objs);
    }

    
    
    
    
    /////////////////////
    // Insertion panel //
    /////////////////////
    
    public static class InsertionPanel extends guiPanel {
        private static final long serialVersionUID = 8172418242064934739L;
        
        /**
         * Card names for the card panel: one per insertion type, plus an empty card shown when the
         * selected clouds mix insertion types.
         */
        private static final String ONCE_CARD = "ONCE";
        private static final String PERIODIC_CARD = "PERIODIC";
        private static final String NULL_CARD = "NULL";
        
        private final guiRadioButton d_insertOnceBtn;
        private final guiRadioButton d_insertPerBtn;
        
        /**
         * Mass-per-volume applies to one-shot insertion; dt and mass-per-time apply to periodic
         * insertion.
         */
        private final ValueField<UnitDouble> d_massPerVol;
        private final ValueField<UnitDouble> d_dt;
        private final ValueField<UnitDouble> d_massPerTime;
        
        private final ButtonGroup d_typeGroup;
        
        /**
         * Each group pairs a label with its field so updateEnabled can switch both together.
         */
        private final ComponentGroup d_dtGroup;
        private final ComponentGroup d_massPerVolGroup;
        private final ComponentGroup d_massPerTimeGroup;
        
        private final ControlSelPnl d_controlPnl;
        
        /**
         * The card panel and its layout are kept together so unselect can switch to the empty card
         * later.
         */
        private final Pair<guiPanel, CardLayout> d_cards;
        
        /**
         * Kept so that loadData can re-point the control selector at the clouds being edited.
         */
        private final INameSource d_nameSrc;
        
        
        public InsertionPanel(PyroMod mod, INameSource nameSrc, boolean emptyAllowed) { 
            super(new GridBagLayout());
            d_nameSrc = nameSrc;
            
            d_insertOnceBtn = new guiRadioButton(intl("Insert Once"));
            d_insertPerBtn = new guiRadioButton(intl("Insert Periodically"));
            d_typeGroup = new guiButtonGroup(d_insertOnceBtn, d_insertPerBtn);
            
            // Each field's initial value comes from a fresh default insertion object, so the field
            // defaults follow the domain defaults.
            d_massPerVol = ValueFields.udFld(new InsertOnce().massPerVolume, UnitSystem.getSource(4));
            d_massPerVol.setNullAllowed(emptyAllowed);
            
            d_massPerTime = ValueFields.udFld(new InsertPeriodically().massPerTime, UnitSystem.getSource(76));
            d_massPerTime.setNullAllowed(emptyAllowed);
            
            d_dt = ValueFields.udFld(new InsertPeriodically().dt, UnitSystem.getSource(2));
            d_dt.setNullAllowed(emptyAllowed);
            
            d_controlPnl = new ControlSelPnl(mod.getControls());
            d_controlPnl.setNameSrc(d_nameSrc, Collections.emptyList());
            
            guiLabel dtLbl = new guiLabel(intl("Insertion Interval") + ":");
            guiLabel massPerVolLbl = new guiLabel(intl("Mass Per Volume") + ":");
            guiLabel massPerTimeLbl = new guiLabel(intl("Mass Per Time") + ":");
            
            d_massPerVolGroup = new ComponentGroup(massPerVolLbl, d_massPerVol);
            d_massPerTimeGroup = new ComponentGroup(massPerTimeLbl, d_massPerTime);
            d_dtGroup = new ComponentGroup(dtLbl, d_dt);
            
            
            guiPanel oncePnl = new guiPanel();
            GridBagHelper gb = new GridBagHelper(oncePnl);
            
            gb.addRow(massPerVolLbl, d_massPerVol);
            gb.finalizeRows();
            
            guiPanel periodicPnl = new guiPanel();
            gb = new GridBagHelper(periodicPnl);
            d_controlPnl.add(gb);
            gb.addRow(dtLbl, d_dt);
            gb.addRow(massPerTimeLbl, d_massPerTime);
            gb.finalizeRows();
            
            
            CardLayout cardLayout = new CardLayout();
            guiPanel cardPnl = new guiPanel(cardLayout);
            d_cards = new Pair<>(cardPnl, cardLayout);
            
            cardPnl.add(oncePnl, ONCE_CARD);
            cardPnl.add(periodicPnl, PERIODIC_CARD);
            cardPnl.add(new guiPanel(), NULL_CARD);
            
            // Each radio button gets a listener that shows its own card. The window is repacked
            // later through invokeLater so that it fits the newly shown card.
            Function<String, ItemListener> listenerFactory = (String cardName) -> {
                ItemListener listener = (ItemEvent evt) -> {
                    if(evt.getStateChange() ==ItemEvent.SELECTED) {
                        cardLayout.show(cardPnl, cardName);
                        SwingUtilities.invokeLater(() -> 
                                SwingUtilities.getWindowAncestor(this).pack());
                    }
                };
                return listener;
            };
            
            d_insertOnceBtn.addItemListener(listenerFactory.apply(ONCE_CARD));
            d_insertPerBtn.addItemListener(listenerFactory.apply(PERIODIC_CARD));
            
            gb = new GridBagHelper(this);
            gb.addRow(d_insertOnceBtn, d_insertPerBtn);
            gb.addFilledRow(cardPnl);
            gb.finalizeRows();
            
            // Selecting the periodic button here fires its listener, so the periodic card is
            // showing before any data is loaded.
            d_insertPerBtn.setSelected(true);
        }
        
        public void unselect() {
            // Clearing the ButtonGroup deselects both buttons, and the empty card is shown so that
            // no fields are presented for a mixed selection.
            d_typeGroup.clearSelection();
            d_cards.v2.show(d_cards.v1, NULL_CARD);
            
            SwingUtilities.invokeLater(() -> 
                    SwingUtilities.getWindowAncestor(this).pack());
        }
        
        /**
         * The massless flag falls back to false and the geometry flag falls back to true. For
         * example, a non-tracer particle on point geometry gives massless false and geom3d false:
         * mass-per-time stays enabled while mass-per-volume is disabled. The dt group is never
         * changed here.
         */
        public void updateEnabled(Property<Boolean> massless, Property<Boolean> geom3d) {
            d_massPerTimeGroup.setEnabled(!massless.orElse(false));
            d_massPerVolGroup.setEnabled(!massless.orElse(false) && geom3d.orElse(true));
        }
        
        
        /////////////////////
        // Loading/saving
        /////////////////////
        
        private enum Type {
            ONCE, PERIODIC;
            
            public static Type get(IInsertion insertion) {
                if(insertion instanceof InsertPeriodically)
                    return PERIODIC;
                return ONCE;
            }
        }
        private final AProp<Type> typeProp = new AProp<Type>() {
            @Override
            public Object get(PartCloud obj) {
                return Type.get(obj.getInsertion());
            }

            @Override
            public void set(PartCloud obj, Type prop) {
                // If the cloud already has this type its insertion is kept, so existing values
                // survive. Otherwise it is replaced by a fresh default of the new type, which the
                // value properties then overwrite.
                if(prop == get(obj)) return;
                
                IInsertion insertion;
                
                switch(prop) {
                    case ONCE: insertion = new InsertOnce(); break;
                    case PERIODIC: insertion = new InsertPeriodically(); break;
                    default: return;
                }
                
                obj.setInsertion(insertion);
            }
        };
        
        private final AProp<UnitDouble> massPerVolProp = new AProp<UnitDouble>() {
            @Override
            public Object get(PartCloud obj) {
                // The cast requires the cloud's insertion to be InsertOnce; saveData sets typeProp
                // first so that this holds.
                return ((InsertOnce) obj.getInsertion()).massPerVolume;
            }

            @Override
            public void set(PartCloud obj, UnitDouble prop) {
                // Builds a new InsertOnce instead of changing the existing one.
                obj.setInsertion(new InsertOnce(prop));
            }
        };
        
        private final AProp<UnitDouble> massPerTimeProp = new AProp<UnitDouble>() {
            @Override
            public Object get(PartCloud obj) {
                return ((InsertPeriodically) obj.getInsertion()).massPerTime;
            }

            @Override
            public void set(PartCloud obj, UnitDouble prop) {
                // Keeps the cloud's current dt and replaces only the mass-per-time value; the
                // insertion must already be periodic.
                obj.setInsertion(new InsertPeriodically(((InsertPeriodically) obj.getInsertion()).dt, prop));
            }
        };
        private final AProp<UnitDouble> dtProp = new AProp<UnitDouble>() {
            @Override
            public Object get(PartCloud obj) {
                return ((InsertPeriodically) obj.getInsertion()).dt;
            }

            @Override
            public void set(PartCloud obj, UnitDouble prop) {
                // Keeps the cloud's current mass-per-time and replaces only dt.
                obj.setInsertion(new InsertPeriodically(prop, ((InsertPeriodically) obj.getInsertion()).massPerTime));
            }
        };
        
        private final Composite.IObjectProp<PartCloud, ControlBridge> ctrlProp = ControlSelPnl.getControlProp(PartCloud.class);
        
        
        /**
         * Fills the fields from a single insertion object. The control is loaded only for periodic
         * insertion, and an insertion of any other class leaves the panel unchanged.
         */
        public void loadData(IInsertion insertion, ControlBridge control) {
            if(insertion instanceof InsertOnce) {
                InsertOnce ionce = (InsertOnce) insertion;
                d_insertOnceBtn.setSelected(true);
                d_massPerVol.setValue(ionce.massPerVolume);
            }
            else if(insertion instanceof InsertPeriodically) {
                InsertPeriodically iper = (InsertPeriodically) insertion;
                d_insertPerBtn.setSelected(true);
                d_dt.setValue(iper.dt);
                d_massPerTime.setValue(iper.massPerTime);
                
                d_controlPnl.load(Property.of(control));
            }
        }
        
        /**
         * Returns the insertion built from the fields, paired with a null control for one-shot
         * insertion. The final branch, where neither button is selected, returns null.
         */
        public Pair<IInsertion, ControlBridge> saveData() {
            if(d_insertOnceBtn.isSelected())
                return new Pair<>(new InsertOnce(d_massPerVol.getValue()), null);
            else if(d_insertPerBtn.isSelected()) 
                return new Pair<>(new InsertPeriodically(d_dt.getValue(), d_massPerTime.getValue()), 
                        d_controlPnl.save().orElse(null));
            else {
                assert(false);
                return null;
            }
        }
        
        public void loadData(Collection<? extends PartCloud> objs) {
            // The name source is updated before anything else, and this happens even when the
            // types differ.
            d_controlPnl.setNameSrc(d_nameSrc, objs);
            
            Property<Type> type = Composite.getProp(typeProp, objs);
            
            // When the clouds mix one-shot and periodic insertion, the fields cannot show a common
            // value, so the panel shows the empty card and returns.
            if(!type.isUniform()) {
                unselect();
                return;
            }
            
            switch(type.get()) {
            case ONCE:
                d_insertOnceBtn.setSelected(true);
                Property<UnitDouble> massPerVol = Composite.getProp(massPerVolProp, objs);
                // A value that differs across the uniform-type clouds becomes null through
                // orElse(null), which shows as a blank field.
                d_massPerVol.setValue(massPerVol.orElse(null));
                break;
            case PERIODIC:
                d_insertPerBtn.setSelected(true);
                
                Property<UnitDouble> massPerTime = Composite.getProp(massPerTimeProp, objs);
                d_massPerTime.setValue(massPerTime.orElse(null));
                
                Property<UnitDouble> dt = Composite.getProp(dtProp, objs);
                d_dt.setValue(dt.orElse(null));
                
                // The control selector receives the Property itself, so it handles the non-uniform
                // case on its own.
                d_controlPnl.load(Composite.getProp(ctrlProp, objs));
                break;
            }
        }
        
        public void saveData(Collection<? extends PartCloud> objs) {
            // The type is always written before the value properties, because their getters and
            // setters cast the insertion to the matching class. If neither button is selected,
            // after a mixed load, nothing is written and each cloud keeps its own insertion.
            if(d_insertOnceBtn.isSelected()) {
                Composite.setProp(typeProp, Property.of(Type.ONCE), objs);
                
                Composite.setProp(massPerVolProp, Property.ofNullable(d_massPerVol.getValue()), objs);
                
                // One-shot insertion has no control, so any control left from an earlier periodic
                // setup is cleared.
                Composite.setProp(ctrlProp, Property.of(null), objs);
            }
            else if(d_insertPerBtn.isSelected()) {
                Composite.setProp(typeProp, Property.of(Type.PERIODIC), objs);
                
                Composite.setProp(massPerTimeProp, Property.ofNullable(d_massPerTime.getValue()), objs);
                Composite.setProp(dtProp, Property.ofNullable(d_dt.getValue()), objs);
                
                Composite.setProp(ctrlProp, d_controlPnl.save(), objs);
            }
        }
        
    }
    
    
    /////////////////////////
    // Droplet count panel //
    /////////////////////////
    
    public static class DropletCountPanel extends guiPanel {
        private static final long serialVersionUID = 4753295072047403454L;
        private final guiRadioButton d_densityRB;
        private final guiRadioButton d_constantRB;
        private final guiRadioButton d_cellDensityRB;
        
        private final ValueField<Integer> d_constant;
        private final ValueField<UnitDouble> d_density;
        private final ValueField<Integer> d_cellDensity;
        private final guiMultiStateCheckBox d_cellCenteredCB;
        
        private final ButtonGroup d_group;
        
        /**
         * Recorded on every load, including the non-uniform branch, so that validateData can check
         * the clouds for point geometry.
         */
        private Collection<? extends PartCloud> d_loadedObjs = Collections.emptyList();
        
        
        public DropletCountPanel(boolean emptyAllowed) {
            setLayout(new GridBagLayout());
            d_densityRB = new guiRadioButton(intl("Density") + ":");
            d_cellDensityRB = new guiRadioButton(intl("Droplets/cell:"));
            d_constantRB = new guiRadioButton(intl("Constant") + ":");
            
            // Density starts selected; updateEnabled moves the selection to Constant when the
            // density option is hidden.
            d_densityRB.setSelected(true);
            
            d_density = ValueFields.udFld(10.0, SIUS.unit(55), UnitSystem.getSource(55));
            d_cellDensity = ValueFields.intFld(1);
            d_cellCenteredCB = new guiMultiStateCheckBox(intl("Cell-centered"));
            d_constant = ValueFields.intFld();
            d_cellDensity.setNullAllowed(emptyAllowed);
            d_constant.setNullAllowed(emptyAllowed);
            d_density.setNullAllowed(emptyAllowed);
            
            d_group = guiUtil.group(d_densityRB, d_cellDensityRB, d_constantRB);
            
            LinkStatus.link(d_densityRB, d_density);
            LinkStatus.link(d_constantRB, d_constant);
            // The per-cell radio button is linked to both its count field and the cell-centered
            // check box.
            LinkStatus.link(d_cellDensityRB, d_cellDensity, d_cellCenteredCB);
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_densityRB, d_density, 0);
            gb.addRow(d_cellDensityRB, d_cellDensity, d_cellCenteredCB, 0);
            gb.addRow(d_constantRB, d_constant, 0);
            gb.finalizeRows();
            
            // Initial field values are read from fresh default count objects, so they follow the
            // domain defaults rather than constants in this panel.
            d_density.setValue(new DropDensityCount().d_density);
            d_constant.setValue(new ConstDropletCount().d_dropCount);
            d_cellDensity.setValue(new PerCellCount().partPerCell);
            d_cellCenteredCB.setSelected(new PerCellCount().cellCentered);
        }
        
        
        public void unselect() {
            d_group.clearSelection();
        }
        
        // hide the density option unless the selection has non-point geometry
        public void updateEnabled(Property<Boolean> massless, Property<Boolean> geom3d) {
            // Only acts when the required visibility differs from the current one, so repeated
            // calls with the same flag do not trigger a repack. If the density option is hidden
            // while selected, Constant is selected instead, so that no hidden option stays chosen.
            // The massless flag is not used here.
            boolean showDensity = geom3d.orElse(true);
            if(showDensity != d_densityRB.isVisible()) {
                d_densityRB.setVisible(showDensity);
                d_density.setVisible(showDensity);
                
                if(!showDensity && d_densityRB.isSelected()) d_constantRB.setSelected(true);
                
                SwingUtilities.invokeLater(() -> 
                    SwingUtilities.getWindowAncestor(DropletCountPanel.this).pack());
            }
        }
        
        
        
        
        private enum Type {
            DENSITY, CONSTANT, CELL_DENSITY;
            
            /**
             * Returns null for a count of any other class; typeProp turns that into
             * Composite.NOT_SUPPORTED.
             */
            public static Type get(IDropletCount count) {
                if(count instanceof DropDensityCount)
                    return DENSITY;
                if(count instanceof ConstDropletCount)
                    return CONSTANT;
                if(count instanceof PerCellCount)
                    return CELL_DENSITY;
                return null;
            }
            
            public boolean isType(IDropletCount count) {
                return get(count) == this;
            }
            
            /**
             * Used when reading values so that only clouds whose count matches this type are cast.
             */
            public Predicate<PartCloud> getFilter() {
                return obj -> isType(obj.getInitDrops());
            }
        }
        private AProp<Type> typeProp = new AProp<Type>() {
            @Override
            public Object get(PartCloud obj) {
                IDropletCount count = obj.getInitDrops();
                
                Type type = Type.get(count);
                return type == null ? Composite.NOT_SUPPORTED : type;
            }

            @Override
            public void set(PartCloud obj, Type prop) {
                // Keeps the current count when the type already matches. Otherwise it installs a
                // fresh default of the new type before the value properties overwrite it.
                if(prop == get(obj)) return;
                
                IDropletCount count;
                
                switch(prop) {
                case DENSITY: count = new DropDensityCount(); break;
                case CONSTANT: count = new ConstDropletCount(); break;
                case CELL_DENSITY: count = new PerCellCount(); break;
                default: return;
                }
                
                obj.setInitDrops(count);
            }
        };
        private AProp<Integer> constCountProp = new AProp<Integer>() {

            @Override
            public Object get(PartCloud obj) {
                // Like the other value properties, this cast relies on the type having been
                // written first, or on a filter that keeps only matching clouds.
                return ((ConstDropletCount) obj.getInitDrops()).d_dropCount;
            }

            @Override
            public void set(PartCloud obj, Integer prop) {
                obj.setInitDrops(new ConstDropletCount(prop));
            }
            
        };
        private AProp<UnitDouble> densityProp = new AProp<UnitDouble>() {

            @Override
            public Object get(PartCloud obj) {
                return ((DropDensityCount) obj.getInitDrops()).d_density;
            }

            @Override
            public void set(PartCloud obj, UnitDouble prop) {
                obj.setInitDrops(new DropDensityCount(prop));
            }
            
        };
        private AProp<Integer> perCellProp = new AProp<Integer>() {

            @Override
            public Object get(PartCloud obj) {
                return ((PerCellCount) obj.getInitDrops()).partPerCell;
            }

            @Override
            public void set(PartCloud obj, Integer prop) {
                // Keeps the current cell-centered flag and replaces only the per-cell count.
                obj.setInitDrops(new PerCellCount(prop, ((PerCellCount) obj.getInitDrops()).cellCentered));
            }
            
        };
        private AProp<Boolean> cellCenteredProp = new AProp<Boolean>() {

            @Override
            public Object get(PartCloud obj) {
                return ((PerCellCount) obj.getInitDrops()).cellCentered;
            }

            @Override
            public void set(PartCloud obj, Boolean prop) {
                // Keeps the current per-cell count and replaces only the cell-centered flag.
                obj.setInitDrops(new PerCellCount(((PerCellCount) obj.getInitDrops()).partPerCell, prop));
            }
            
        };
        

        public void loadData(Collection<? extends PartCloud> objs) {
            Property<Type> type = Composite.getProp(typeProp, objs);
            // Mixed count types clear the radio group, but the clouds are still recorded so that
            // validation can look at their geometry.
            if(!type.isUniform()) {
                unselect();
                d_loadedObjs = objs;
                return;
            }
            
            
            switch(type.get()) {
            case DENSITY:
                d_densityRB.setSelected(true);
                Property<UnitDouble> density = Composite.getProp(densityProp, objs);
                d_density.setValue(density.orElse(null));
                break;
            case CONSTANT:
                d_constantRB.setSelected(true);
                // The filter limits the read to clouds with a constant count, so the cast in
                // constCountProp only meets ConstDropletCount. The density case reads without a
                // filter.
                Property<Integer> constCount = Composite.getProp(constCountProp, objs, Type.CONSTANT.getFilter());
                d_constant.setValue(constCount.orElse(null)); // when not uniform
                break;
            case CELL_DENSITY:
                d_cellDensityRB.setSelected(true);
                
                Property<Integer> perCellCount = Composite.getProp(perCellProp, objs, Type.CELL_DENSITY.getFilter());
                d_cellDensity.setValue(perCellCount.orElse(null));
                
                Property<Boolean> cellCentered = Composite.getProp(cellCenteredProp, objs, Type.CELL_DENSITY.getFilter());
                // A flag that differs across the clouds puts the check box in state 2, the same
                // state saveData turns back into a non-uniform property.
                if(!cellCentered.isUniform())
                    d_cellCenteredCB.setState(2);
                else
                    d_cellCenteredCB.setSelected(cellCentered.get());
                break;
            }
            
            d_loadedObjs = objs;
        }
        
        /**
         * Loads from a single count property instead of from clouds. A count of an unknown class
         * leaves the panel unchanged.
         */
        public void loadData(Property<PartCloud.IDropletCount> droplet) {
            if(!droplet.isUniform())
                unselect();
            else if(droplet.get() instanceof DropDensityCount) {
                d_densityRB.setSelected(true);
                d_density.setValue(((DropDensityCount) droplet.get()).d_density);
            }
            else if(droplet.get() instanceof ConstDropletCount) {
                d_constantRB.setSelected(true);
                d_constant.setValue(((ConstDropletCount) droplet.get()).getNumDrops(null));
            }
            else if(droplet.get() instanceof PerCellCount) {
                PerCellCount pc = (PerCellCount) droplet.get();
                d_cellDensityRB.setSelected(true);
                d_cellDensity.setValue(pc.partPerCell);
                d_cellCenteredCB.setSelected(pc.cellCentered);
            }
        }
        
        public void saveData(Collection<? extends PartCloud> objs) {
            // Filtering happens before anything is written, so with Density selected,
            // point-geometry clouds are left out entirely. For example, if three clouds are
            // selected and one has point geometry, only two receive the density count.
            objs = theUtil.filter(objs, getSaveFilter());
            
            if(d_densityRB.isSelected()) {
                // The type is written before the value, because densityProp, constCountProp and
                // perCellProp cast the current count to their own class.
                Composite.setProperty(typeProp, Type.DENSITY, objs);
                Composite.setProp(densityProp, Property.ofNullable(d_density.getValue()), objs);
            } else if(d_constantRB.isSelected()) {
                Composite.setProperty(typeProp, Type.CONSTANT, objs);
                Composite.setProp(constCountProp, Property.ofNullable(d_constant.getValue()), objs);
            } else if(d_cellDensityRB.isSelected()) {
                Composite.setProperty(typeProp, Type.CELL_DENSITY, objs);
                Composite.setProp(perCellProp, Property.ofNullable(d_cellDensity.getValue()), objs);
                
                // A check box still in the mixed state writes a non-uniform property, so each
                // cloud is meant to keep its own cell-centered flag.
                Property<Boolean> cellCentered = d_cellCenteredCB.getState() == 2 ? 
                        Property.nonUniform() :
                        Property.of(d_cellCenteredCB.isSelected());
                Composite.setProp(cellCenteredProp, cellCentered, objs);
            }
        }
        
        /**
         * Only the density option restricts which clouds are written: to those whose local
         * geometry is not a Point. Every other option accepts all clouds.
         */
        public Predicate<PartCloud> getSaveFilter() {
            if(d_densityRB.isSelected())
                return (obj) -> !(obj.getGeom().getLocalGeom() instanceof Point);
            else return Predicates.alwaysTrue();
        }
        
        /**
         * With no radio button selected, which happens after a load of mixed types, the result is
         * non-uniform instead of a count object.
         */
        public Property<IDropletCount> saveData() {
            if(d_densityRB.isSelected())
                return Property.of(new DropDensityCount(d_density.getValue()));
            else if(d_constantRB.isSelected())
                return Property.of(new ConstDropletCount(d_constant.getValue()));
            else if(d_cellDensityRB.isSelected())
                return Property.of(new PerCellCount(d_cellDensity.getValue(), d_cellCenteredCB.isSelected()));
            else return Property.nonUniform();
        }

        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) return false;
            
            // if geometry with point objects in it, may not be applicable, confirm with user
            if (!d_loadedObjs.stream().allMatch(getSaveFilter()) && showWarn) {
                String msg = intl("Some objects in the selection have point-geometry specified. Only\n"
                                + "those with non-point geometry will have their droplet count updated.");

                int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), msg,
                        intl("Point Geometry"), JOptionPane.OK_CANCEL_OPTION);

                // Cancelling or closing the dialog fails validation, so the editor is not saved.
                if (option != JOptionPane.OK_OPTION) {
                    return false;
                }
            }
            
            return true;
        }
        
    }
    
    /**
     * Fixes the object class to PartCloud so that each property above only needs to supply get and
     * set.
     */
    private static abstract class AProp<PropT> extends Composite.AObjectProp<PartCloud, PropT> {
        public AProp() { super(PartCloud.class); }
    }
    
}
