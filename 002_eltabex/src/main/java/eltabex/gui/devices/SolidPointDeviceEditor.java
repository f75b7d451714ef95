/*
 * Builds the editor for a solid-phase point device, made of a quantity combo box and a card panel
 * that shows extra properties for the selected quantity. The outer editor passes create, load and
 * save to the inner SolidPointDeviceDataPanel, and its alarm panel follows the combo's selection.
 * Gauge heat flux and pressure coefficient each have their own props card, inside-wall temperature
 * and solid density share one surface-depth card, and any other quantity hides the card panel.
 * load reads the values and the combo filter from the measurer's runtime subclass, create builds
 * the subclass that matches the selected quantity, and save writes the panel values back into an
 * existing measurer.
 */
package eltabex.gui.devices;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.AttachedPointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Filters;
import melvotra.util.Sets;

/**
 * Device editor whose state lives in the single data panel; the editor's methods read the panel's
 * combo directly, which Java allows because the panel is a nested class.
 */
public class SolidPointDeviceEditor extends ADevcEditor<SolidPointMeasurer> 
{
    /**
     * Built once in the constructor; create, load, save, validation and the alarm panel all work
     * through this one instance.
     */
    private final SolidPointDeviceDataPanel d_dataPanel;
    
    public SolidPointDeviceEditor(PyroMod pyMod, Mode mode)
    {
        d_dataPanel = new SolidPointDeviceDataPanel(pyMod, mode);
    }
    
    public String getDesc()
    {
        return Intl.intl("Solid-phase Device");
    }
    
    public String getDefName()
    {
        return Intl.intl("SOLID");
    }
    
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        return new AttachedPointGeomEditor();
    }
    
    public AlarmInfoPanel createAlarmPanel()
    {
        // The alarm panel starts with the quantity that is selected now, and the listener below
        // keeps it in step; each call to this method registers one more listener on the same
        // combo.
        final AlarmInfoPanel alarmPanel = new AlarmInfoPanel(d_dataPanel.d_measCombo.getSelectedItem());

        d_dataPanel.d_measCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                alarmPanel.setCurrentMsr(d_dataPanel.d_measCombo.getSelectedItem());
      
            }
        });

        return alarmPanel;
    }
    
    public Collection<String> getCustomTypes()
    {
        Set<String> types = new HashSet<String>();
        
        // The helper adds to the set the custom types needed by the selected quantity; a HashSet
        // keeps each type only once.
        SolidPointMeasurer.getCustomFDSTypes(d_dataPanel.d_measCombo.getSelectedItem(), types);
        
        return types;
    }
    
    public Set<String> getFDSPreviewTypes()
    {
        // A fixed pair of types, whatever quantity is selected.
        return Sets.fromArrayHS(new String[] {"PROP", "DEVC"});
    }
    
    public SolidPointMeasurer create()
    {
        return d_dataPanel.create();
    }
    
    @Override
    public void load(SolidPointMeasurer spm)
    {
        d_dataPanel.load(spm);
    }
    
    @Override
    public void save(SolidPointMeasurer msr)
    {
        d_dataPanel.save(msr);
    }
    
    public guiPanel getDataPanel()
    {
        return d_dataPanel;
    }
    
    public boolean validateData(Component parent,
            SolidPointMeasurer loadedObj,
            boolean showWarn,
            boolean allowModify)
    {
        // Validation gets the quantity that is selected in the combo, not the one stored in the
        // loaded object, so a quantity changed in EDIT mode is what gets checked.
        return MsrDeviceEditorUtil.validateData(
            parent, loadedObj, 
            d_dataPanel.d_measCombo.getSelectedItem(), 
            showWarn, allowModify);
    }
    
    /**
     * The props for the gauge heat flux measurer panel
     *
     */
    public static class GuageHeatFluxProps extends guiPanel
    {
        private static final long serialVersionUID = -6098232058307237925L;
        private final UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

        private ValueField<UnitDouble> d_temp;
        private ValueField<Double> d_emiss;

        public GuageHeatFluxProps()
        {
            guiLabel tempLab = new guiLabel(Intl.intl("Gauge Temperature") + ":");
            // The temperature field starts empty and accepts null; the format alias links the null
            // value to the text TMPA.
            d_temp = ValueFields.udFld(UnitSystem.getSource(1));
            d_temp.setNullAllowed(true);
            ValueFields.getFormat(d_temp).alias(null, "TMPA");
            d_temp.setValue(null);

            guiLabel emissLab = new guiLabel(Intl.intl("Gauge Emissivity") + ":");
            // Emissivity defaults to 0.9, and the range validator keeps it between 0 and 1.
            d_emiss = ValueFields.doubleFld(0.9, DoubleVR.between(0.0, 1.0, false, true));

            setLayout(new GridBagLayout());
            GridBagUtil.add(this, tempLab, 0, 0, 1, 1, 0, 0, 0, 12, 0, 0, 0, 17);
            GridBagUtil.add(this, d_temp, 1, 0, 1, 1, 0, 0, 0, 12, 0, 0, 0, 17);

            GridBagUtil.add(this, emissLab, 0, 1, 1, 1, 0, 0, 0, 12, 0, 0, 0, 17);
            GridBagUtil.add(this, d_emiss, 1, 1, 1, 1, 0, 0, 0, 12, 0, 0, 0, 17);
            GridBagUtil.addGlue(this);
        }

        public UnitDouble getTemp()
        {
            return d_temp.getValue();
        }

        public void setTemp(UnitDouble temp)
        {
            d_temp.setValue(temp);
        }

        public Double getEmiss()
        {
            return d_emiss.getValue();
        }

        public void setEmiss(Double emiss)
        {
            d_emiss.setValue(emiss);
        }
    }

    /**
     * The props and info panel for a Pressure Coefficient measurer.
     *
     */
    public static class PressureCoeffProps extends guiPanel
    {
        private static final long serialVersionUID = 9038362831755486092L;

        private final UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

        private ValueField<UnitDouble> d_vel;

        public PressureCoeffProps()
        {
            guiLabel velLab = new guiLabel(Intl.intl("Characteristic Velocity") + ":");
            // The default velocity comes from a newly built measurer, so this field starts at the
            // same value a new PressureCoeffMeasurer has.
            d_vel = ValueFields.udFld(
                new PressureCoeffMeasurer("", null).getCharacteristicVel(),
                UnitSystem.getSource(8));

            setLayout(new GridBagLayout());
            GridBagUtil.add(this, velLab, 0, 0, 1, 1, 0, 0, 0, 12, 0, 0, 0, 17);
            GridBagUtil.add(this, d_vel, 1, 0, 1, 1, 0, 0, 0, 12, 0, 0, 0, 17);
            GridBagUtil.addGlue(this);
        }

        public UnitDouble getVel()
        {
            return d_vel.getValue();
        }

        public void setVel(UnitDouble vel)
        {
            d_vel.setValue(vel);
        }
    }

    /**
     * A props panel for the surface depth
     *
     */
    public static class DepthProps extends guiPanel
    {
        private static final long serialVersionUID = -2411132089444480219L;

        private final UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

        private ValueField<UnitDouble> d_depth;

        public DepthProps(UnitDouble defValue)
        {
            setLayout(new GridBagLayout());
            guiLabel depthLab = new guiLabel(Intl.intl("Surface Depth") + ":");
            // The default depth is supplied by the caller; the data panel passes 0 metres.
            d_depth = ValueFields.udFld(defValue, UnitSystem.getSource(0));

            GridBagUtil.add(this, depthLab, 0, 0, 1, 1, 0, 0, 0, 12, 0, 0, 0, 17);
            GridBagUtil.add(this, d_depth, 1, 0, 1, 1, 0, 0, 0, 12, 0, 0, 0, 17);
            GridBagUtil.addGlue(this);
        }

        public UnitDouble getDepth()
        {
            return d_depth.getValue();
        }

        public void setDepth(UnitDouble depth)
        {
            d_depth.setValue(depth);
        }
    }
    
    public class SolidPointDeviceDataPanel extends guiPanel
    {
        private static final long serialVersionUID = 1726105864786556448L;

        /**
         * CREATE or EDIT; load uses it to decide whether the combo is enabled and how its filter
         * is narrowed.
         */
        private final Mode d_mode;
        private final DeviceManager d_mgr;
        
        private final QuantityComboBox d_measCombo;
        private final GuageHeatFluxProps d_heatFluxPanel;
        private final PressureCoeffProps d_pressCoeffPanel;
        private final DepthProps d_surfDepthPanel;
        
        /**
         * Holds the three props panels as cards; only one is shown at a time, and the whole panel
         * is hidden when no card applies.
         */
        private guiPanel d_cardPanel;
        private CardLayout d_cardLayout;
        /**
         * Card key for the depth panel that temperature and density share. The other two cards are
         * keyed by their quantity's description, which updateCardSelect passes back through
         * getDescription().
         */
        private static final String SURFACE_DEPTH = "SURFACE_DEPTH";
        
        public SolidPointDeviceDataPanel(PyroMod pyMod, Mode mode)
        {
            this.d_mgr = pyMod.getDevices();
            this.d_mode = mode;
            
            setLayout(new GridBagLayout());
            
            d_measCombo = new QuantityComboBox(
                    SolidPointMeasurer.getOutputType(), 
                    SolidPointMeasurer.getQuantityType());
            // Keeps the layout from shrinking the combo below its preferred width.
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
     
            d_cardLayout = new CardLayout();
            d_cardPanel = new guiPanel(d_cardLayout);
            
            d_heatFluxPanel = new GuageHeatFluxProps();
            d_pressCoeffPanel = new PressureCoeffProps();
            d_surfDepthPanel = new DepthProps(new UnitDouble(0.0, SI.METER));
            
            // Add each of the props for different choices.
            d_cardPanel.add(
                    d_heatFluxPanel, 
                    Quantity.GAUGE_HEAT_FLUX.create().getDescription());
            // This key must equal the description of the selected IQuantity in updateCardSelect,
            // because CardLayout.show does nothing for a name it does not hold.
            d_cardPanel.add(
                    d_pressCoeffPanel, 
                    Quantity.PRESSURE_COEFFICIENT.create().getDescription());
            // Card points to a single props for In-Solid Temperature and
            // Density.
            d_cardPanel.add(d_surfDepthPanel, SURFACE_DEPTH);
            
            // The card display depends upon the selection in the QuantityComboBox
            d_measCombo.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    updateCardSelect();
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
            gb.addRow(d_cardPanel, 0, 1.0);
            gb.finalizeRows();
            
            // The panel starts hidden, and updateCardSelect then shows the card for the initial
            // selection, if there is one.
            d_cardPanel.setVisible(false);       
            updateCardSelect();
            
        }
        
        /**
         * Chooses a card from the selected quantity and then repacks. For example, choosing solid
         * density shows the SURFACE_DEPTH card, choosing pressure coefficient shows the card keyed
         * by its description, and any quantity outside these four hides the card panel.
         */
        private void updateCardSelect()
        {
            IQuantity sel = d_measCombo.getSelectedItem();
            if (sel.get().equals(Quantity.GAUGE_HEAT_FLUX)
                    || sel.get().equals(Quantity.PRESSURE_COEFFICIENT))
            {
                d_cardLayout.show(d_cardPanel, sel.getDescription());
                d_cardPanel.setVisible(true);
            }
            else if ((sel.get().equals(Quantity.INSIDE_WALL_TEMPERATURE)) ||
                     (sel.get().equals(Quantity.MATL_SOLID_DENSITY)))
            {
                d_cardLayout.show(d_cardPanel, SURFACE_DEPTH);
                d_cardPanel.setVisible(true);
            }
            else
            {
                d_cardPanel.setVisible(false);  
            }
            
            // Resizes the containing window to fit the card that is now shown or hidden.
            PyroGuiUtil.pack(this);
        }
                
        /**
         * Copies the measurer's subclass-specific values into the matching props panel and sets
         * the combo's enabled state and filter. Heat flux, pressure and inside-temperature
         * measurers enable the combo only in CREATE mode. For solid density in EDIT mode, the
         * choices shrink to density quantities. For a plain measurer in EDIT mode, the combo stays
         * enabled but hides the special quantities and density quantities, so the measurer can
         * only switch among plain quantities.
         */
        public void load(SolidPointMeasurer spm)
        {
            // Holds for the three branches with a fixed measurer subclass; the density branch does
            // not change the combo's enabled state.
            boolean enableCombo = (d_mode == Mode.CREATE);
            // Starts from the combo's current filter, so any narrowing below adds to the existing
            // restrictions rather than replacing them.
            Predicate<Quantity> msrFilter = d_measCombo.getFilter();
            
            // Given a measurement series, we need to load the data into the
            // appropriate places.
            if (spm instanceof GaugeHeatFluxMeasurer)
            {
                d_heatFluxPanel.setTemp(((GaugeHeatFluxMeasurer)spm)
                    .getGaugeTemperature());
                d_heatFluxPanel.setEmiss(((GaugeHeatFluxMeasurer)spm)
                    .getGaugeEmissivity());
                d_measCombo.setEnabled(enableCombo);
            }
            else if (spm instanceof PressureCoeffMeasurer)
            {
                d_pressCoeffPanel.setVel(((PressureCoeffMeasurer)spm)
                    .getCharacteristicVel());
                d_measCombo.setEnabled(enableCombo);
            }
            else if (spm instanceof InnerTempMeasurer)
            {
                d_surfDepthPanel.setDepth(((InnerTempMeasurer) spm)
                    .getDepth());
                d_measCombo.setEnabled(enableCombo);
            }
            else if (spm instanceof SolidDensityMeasurer)
            {
                d_surfDepthPanel.setDepth(((SolidDensityMeasurer) spm)
                    .getDepth());
                
                // For EDIT mode, condense the options to only display
                // Density.
                if (d_mode == Mode.EDIT)
                {
                    // Keeps only the quantities that the density measurer's filter accepts, so an
                    // edited density device cannot become another kind of device.
                    msrFilter = msrFilter.and(
                        SolidDensityMeasurer.getQuantityFilter());
                }
            }
            else
            {
                if (d_mode == Mode.EDIT)
                {
                    // For EDIT mode, use a filtered QuantityComboBox so that
                    // specific items don't appear.
                    Set<Quantity> invalidMsrs = EnumSet.of(
                        Quantity.GAUGE_HEAT_FLUX,
                        Quantity.PRESSURE_COEFFICIENT,
                        Quantity.INSIDE_WALL_TEMPERATURE);
                    
                    // Rejects the three quantities that need their own measurer subclass, and then
                    // every density quantity, because changing to any of them would need a
                    // different class from the one being edited.
                    msrFilter = msrFilter.and(Filters.reject(invalidMsrs));
                    msrFilter = msrFilter.and(
                        SolidDensityMeasurer.getQuantityFilter().negate());

                    
                    d_measCombo.setEnabled(true);
                }
            }
                   
            // The quantity is selected before the narrowed filter is installed, and
            // updateCardSelect runs last so the card matches the final selection even if no item
            // event fired.
            d_measCombo.setSelectedItem(spm.getQuantity());
            d_measCombo.setFilter(msrFilter);
            updateCardSelect();
        }
        
        /**
         * Builds a new measurer with an empty name and a new AttachedPointLoc, using the subclass
         * that matches the selected quantity; every quantity outside the four special ones gives a
         * plain SolidPointMeasurer.
         */
        public SolidPointMeasurer create()
        {
            IQuantity msrt = d_measCombo.getSelectedItem();
            
            if (msrt.get().equals(Quantity.GAUGE_HEAT_FLUX))
            {
                // The emissivity is unboxed here, so it needs a non-null value in the emissivity
                // field.
                return new GaugeHeatFluxMeasurer("", d_heatFluxPanel.getTemp(),
                    d_heatFluxPanel.getEmiss().doubleValue(),
                        new AttachedPointLoc());
            }
            else if (msrt.get().equals(Quantity.PRESSURE_COEFFICIENT))
            {
                return new PressureCoeffMeasurer("",
                    d_pressCoeffPanel.getVel(), new AttachedPointLoc());
            }
            else if (msrt.get().equals(Quantity.INSIDE_WALL_TEMPERATURE))
            {
                return new InnerTempMeasurer("", d_surfDepthPanel.getDepth(),
                    new AttachedPointLoc());
            }
            else if (msrt.get().equals(Quantity.MATL_SOLID_DENSITY))
            {
                // The selected density quantity must be an ObjectQuantity for this cast to work.
                return new SolidDensityMeasurer("",
                    (ObjectQuantity)msrt,
                    d_surfDepthPanel.getDepth(), new AttachedPointLoc());
            }
            else
            {
                return new SolidPointMeasurer("",
                    d_measCombo.getSelectedItem(), new AttachedPointLoc());
            }
        }
        
        /**
         * Writes the panel values into an existing measurer of the same subclass. Only the density
         * and plain measurers also take the combo's quantity, which matches load, where the combo
         * can still change only for those kinds in EDIT mode.
         */
        public void save(SolidPointMeasurer msr)
        {
            if (msr instanceof GaugeHeatFluxMeasurer)
            {
                ((GaugeHeatFluxMeasurer)msr).setGaugeTemperature(d_heatFluxPanel.getTemp());
                ((GaugeHeatFluxMeasurer)msr).setGaugeEmissivity(d_heatFluxPanel.getEmiss());
            }
            else if (msr instanceof PressureCoeffMeasurer)
            {
                ((PressureCoeffMeasurer)msr).setCharacteristicVel(d_pressCoeffPanel.getVel());
            }
            else if (msr instanceof InnerTempMeasurer)
            {
                ((InnerTempMeasurer) msr).setDepth(
                    d_surfDepthPanel.getDepth());
            }
            else if (msr instanceof SolidDensityMeasurer)
            {
                SolidDensityMeasurer sdm = (SolidDensityMeasurer) msr;
                // The quantity and unit are replaced first, and then the depth is copied from the
                // shared depth card.
                updateMsr(sdm);
                sdm.setDepth(d_surfDepthPanel.getDepth());
            }
            else
            {
                updateMsr(msr);
            }
        }
        
        /**
         * Replaces the device's quantity with the selected one, together with the unit that the
         * application's current unit system gives for that quantity's unit type, so the two always
         * change together.
         */
        private void updateMsr(AMeasuringDevc devc)
        {
            IQuantity newMsr = d_measCombo.getSelectedItem();
            // The unit system is read at save time, so a later change to the application's unit
            // system affects the unit stored here.
            UnitSystem us = EltaBex.getApp().getUnitSystem();
            Unit newUnit = us.getUnit(newMsr.get().unitType);
            // Replace the device's quantity and unit with the selected ones.
            devc.setQuantity(newMsr, newUnit);
        }

    }

}
