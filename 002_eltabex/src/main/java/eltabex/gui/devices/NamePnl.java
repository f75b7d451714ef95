/*
 * Provides the name row of a device editor: a text field prefilled with a name the device name
 * registry generates from a default, plus load, save and validation. load remembers the name it
 * set so that validation accepts it unchanged. Any other name must be non-blank after trimming and
 * not already registered for devices. Warning dialogs and refocusing happen only when the matching
 * flags are set.
 */
package eltabex.gui.devices;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.IGridBagAdder;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NamePnl extends guiPanel implements  IGridBagAdder {
	
	private static final long serialVersionUID = 7595994933846914872L;
	private final PyroMod d_pyMod;
	/**
	 * Null until load is called, so before that every name, including the generated default, goes
	 * through the blank and registry checks.
	 */
	private String d_loadedName;
	private final guiTextField d_nameFld;
	public NamePnl( PyroMod pyMod, String defaultName ){
		super();
		d_pyMod = pyMod;		
		d_nameFld =  new guiTextField( 
				pyMod.getNames( IDevice.class ).generateValidName( defaultName ) 
			); 
		final GridBagHelper gb = new GridBagHelper( this ) ;
		// Calls the overriding add below to put the name row into the helper, then finalizes the
		// rows.
		add( gb );
		gb.finalizeRows();
	}
	
    @Override
	public void add( final GridBagHelper gb ){
		gb.addRow( Intl.intl("Name:"), d_nameFld, 0, 1.0 );
	}
  
    public guiTextField getNameField(){
    	return d_nameFld;
    }
    
    protected void setDefaultName( String defaultName ){
    	d_nameFld.setText( 
					d_pyMod.getNames( IDevice.class ).generateValidName( defaultName) 
				);

    }
    
    public void load( final String name ){
    	d_nameFld.setText( name );
    	d_loadedName = name;
    }
   
    
    /**
     * Returns the raw field text, without the trimming that validation applies.
     */
    public String save(){
    	return d_nameFld.getText();
    }
    
    @Override
    public boolean validateData( boolean showWarn, boolean allowModify ){
    	if ( ! super.validateData( showWarn, allowModify ) ) return false;
    	
    	// an unchanged name is always accepted
    	if ( d_nameFld.getText().equals( d_loadedName ) ) return true;
    		
    	// Trimmed, so a name of only spaces has length 0 and is rejected as empty; the registry
    	// check also uses this trimmed text.
    	final String name = d_nameFld.getText().trim();
    	if ( name.length() < 1 ){
    		if ( showWarn ){
    			guiDialog.showInvalidEntryMessage( 
    					SwingUtilities.getWindowAncestor( d_nameFld ),
    					Intl.intl( "Please enter a name.") 
    				);
    		}
    		
    		if ( allowModify  ) d_nameFld.requestFocus();
    		return false;
    	}
    	
    	if ( d_pyMod.getNames( IDevice.class ).isRegistered( name ) ) {
    		if ( showWarn ){
    			guiDialog.showInvalidEntryMessage( SwingUtilities.getWindowAncestor( d_nameFld ),
					
					String.format( 
						Intl.intl( "There is already a device named %s.\nPlease enter another name." ),
						name 
					)
					
				);
    		}
    		if ( allowModify ) d_nameFld.requestFocus();
    		return false;
    	}
    	
    	return true;
    	
    	
    }
    
    
}
