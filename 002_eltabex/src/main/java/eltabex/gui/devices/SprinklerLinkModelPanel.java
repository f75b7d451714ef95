/*
 * Provides a two-tab Swing editor for a sprinkler link model: a properties grid of name,
 * description, optional initial temperature, activation temperature, response time index and C
 * factor, and an advanced tab handled by a CustomFDSPanel. init copies a model into the widgets,
 * and save copies the widgets back into a given model. preview and commit are the two public ways
 * to run save; commit runs it inside a task handed to the application's task manager. The initial
 * temperature is optional, and its checkbox decides whether a value or null is written.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.gui.CustomFDSPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.Task;

/**
 * Displays the properties of a sprinkler link model.
 * 
 */
public class SprinklerLinkModelPanel extends guiPanel implements IEditor<SprinklerLinkModel> 
{
    private static final long serialVersionUID = -3162190571986760271L;
    
    private final SprinklerLinkModelMgr d_sprinklerLMMgr;
    private final guiDialog             d_parent;
    private final UnitSystem            d_currentUS;
    
    //--- Data
    private final guiCheckBox               d_initTempCB;
    /**
     * Holds the initial temperature value; save reads it only when d_initTempCB is selected, and
     * otherwise the model gets null.
     */
    private final ValueField<UnitDouble>    d_initTemp;
    private final ValueField<UnitDouble>    d_activTemp;
    /**
     * The response time index and C factor fields are built with fixed units taken from the unit
     * system at construction, and those same units are printed in the labels beside them.
     */
    private final guiConstUnitDoubleField   d_respTimeInd;
    private final guiConstUnitDoubleField   d_cFactor;
    
    private final CustomFDSPanel        d_customPnl;
    
    /**
     * The name is shown read-only and save never writes it back, so the model's name cannot be
     * changed through this panel.
     */
    private final guiTextField          d_name;
    private final guiTextField          d_fyi;

    /**
     * Configure the panel.
     * 
     */
    public SprinklerLinkModelPanel(guiDialog parent) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        this.d_sprinklerLMMgr = pyMod.getSprinklerLinkModels();
        this.d_currentUS = pySim.getUnitSystem();
        d_parent = parent;
        
        //--- Create GUI elements (widgets).
        d_name = new guiTextField();
        d_name.setEditable(false);
        d_fyi = new guiTextField();
        d_customPnl = new CustomFDSPanel(6);
        
        d_initTempCB    = new guiCheckBox(Intl.intl("Initial Temperature")+":");
        d_initTemp      = ValueFields.udFld(UnitSystem.getSource(1));
        d_activTemp     = ValueFields.udFld(UnitSystem.getSource(1));
        d_respTimeInd   = new guiConstUnitDoubleField(UnitSystem.getSource(3).getUnit());
        d_cFactor       = new guiConstUnitDoubleField(UnitSystem.getSource(60).getUnit());                

        guiLabel activTempLab   = new guiLabel(Intl.intl("Activation Temperature")+":");
        guiLabel respTimeIndLab = new guiLabel(Intl.intl("Response Time Index")+":");
        guiLabel cFactorLab     = new guiLabel(Intl.intl("C Factor")+":");
        
        // The unit labels are rendered once from the field units, so they stay fixed for the
        // panel's lifetime.
        guiLabel respTimeIndULab = new guiLabel(d_respTimeInd.getUnit().toString());
        guiLabel cFactorULab      = new guiLabel(d_cFactor.getUnit().toString());
        
        //--- Assemble the GUI elements into panes.
        guiPanel propPnl  = new guiPanel(new GridBagLayout());

        // Grid row index, advanced only on the last widget placed in each row, so a label, its
        // field and any unit label share one row.
        int row = 0;
        GridBagUtil.add(propPnl, new guiLabel(Intl.intl("Sprinkler Link Model ID")+":"),  0,row, 1,1, 0,0, 6,12, 0,0.0,0.0, GridBagConstraints.WEST);
        GridBagUtil.add(propPnl, d_name,                           1,row++, 3,1, 0,0, 6,1, 2,1.0,0.0, GridBagConstraints.WEST);

        GridBagUtil.add(propPnl, new guiLabel(Intl.intl("Description")+":"),           0,row,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        GridBagUtil.add(propPnl, d_fyi,                     1,row++, 3,1, 0,0, 6,1 , 2,  1.0,0.0, GridBagConstraints.WEST);

        GridBagUtil.add(propPnl, d_initTempCB,   0,row,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        GridBagUtil.add(propPnl, d_initTemp,     1,row++, 1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        
        GridBagUtil.add(propPnl,  activTempLab,  0,row,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        GridBagUtil.add(propPnl,  d_activTemp,   1,row++, 1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        
        GridBagUtil.add(propPnl, respTimeIndLab, 0,row,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        GridBagUtil.add(propPnl,  d_respTimeInd, 1,row,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        GridBagUtil.add(propPnl,  respTimeIndULab, 2,row++,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);

        GridBagUtil.add(propPnl,  cFactorLab,    0,row,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        GridBagUtil.add(propPnl,   d_cFactor,    1,row,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        GridBagUtil.add(propPnl,  cFactorULab,     2,row++,   1,1, 0,0, 6,12, 0,  0.0,0.0, GridBagConstraints.WEST);
        
        GridBagUtil.addGlue(propPnl);
        
        //--- Decorate, layer and link the GUI elements.
        LinkStatus.link(d_initTempCB, new Component[] {d_initTemp});
        propPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        
        JTabbedPane tpane = new JTabbedPane();
        tpane.addTab(Intl.intl("Properties"), propPnl);
        tpane.addTab(Intl.intl("Advanced"),       d_customPnl);
        add(tpane, BorderLayout.CENTER);
        
        // Fills every widget from a blank model so the form starts with defaults; because init
        // enables the panel for any non-null model, the panel is disabled right afterwards until a
        // real model is loaded.
        init( new SprinklerLinkModel("") );
        setEnabled(false);
        setModified(false);
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //--- Saving
    
    /**
     * Persist the object to file/database/etc. It is the responsibility of the caller to ensure
     * that @c data represents the current state of this panel.
     */
    @Override
    public SprinklerLinkModel commit(final SprinklerLinkModel slm) {
        // The save is wrapped in a one-time task and handed to the mediator's task manager under a
        // localized edit label, instead of being called directly.
        Task t = new AOneTimeTask() {
            @Override
            public void run() {
                SprinklerLinkModelPanel.this.save(slm);
            }
        };

        EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Sprinkler Link Model"));
        // The modified flag is cleared as soon as exec returns, and the same slm instance is
        // handed back to the caller.
        setModified(false);
        return slm;
    }

    /**
     * Write our data into @c previewObj without persisting to file/database/etc.
     */
    @Override
    public SprinklerLinkModel preview(SprinklerLinkModel previewObj) {
        // Unlike commit, this writes the widget values straight into previewObj on the calling
        // thread, without going through the task manager.
        save(previewObj);
        return previewObj;
    }

    /**
     * @brief  Write our data into the @c slm without persisting it to file/database/etc..
     * 
     * @param slm
     */
    private void save(SprinklerLinkModel slm) {
        slm.setFYI(d_fyi.getText());
        // Stays null unless the checkbox is ticked, so an unticked box clears any initial
        // temperature on the model; init later reads that null back as an unticked box.
        UnitDouble initTemp = null;        
        if ( d_initTempCB.isSelected() ) {
            initTemp = d_initTemp.getValue();
        }
        slm.setCFactor( d_cFactor.getValue() );
        slm.setActivationTemp( d_activTemp.getValue() );
        slm.setRti( d_respTimeInd.getValue() );
        slm.setInitialTemp( initTemp );
        
        // The advanced settings are written last, by the custom panel, into the same model.
        d_customPnl.save(slm);
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //--- Actions
    //-----------------------------------------------------------------------
    
    /**
     * Get a reference to the panel.
     */
    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
    
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //--- Loading
    
    /**
     * Load properties of @c slm
     */
    @Override
    public void init(SprinklerLinkModel slm) {
        // A null model disables the panel and leaves every field as it was; only the modified flag
        // is reset.
        setEnabled( slm != null );
        if (slm != null) {            
            d_name.setText( slm.getName() );
            
            d_fyi.setText( slm.getFYI() );

            UnitDouble initTemp = slm.getInitialTemp();            
            if ( initTemp != null ) {
                d_initTempCB.setSelected(true);
                d_initTemp.setValue( initTemp );
            } else {
                d_initTempCB.setSelected(false);
                // With no stored initial temperature the box is unticked and the field shows a 20
                // °C placeholder, which save ignores unless the user ticks the box.
                d_initTemp.setValue( new UnitDouble(20.0, SI.CELSIUS) );
            }
            
            d_activTemp.setValue( slm.getActivationTemp() );
            d_respTimeInd.setValue( slm.getRti() );
            d_cFactor.setValue( slm.getCFactor() );
            
            // The advanced tab is loaded from the same model after the property fields.
            d_customPnl.load( slm );
        }
        setModified(false);
    }

}
