/*
 * Asks for the name of a new spray model in a small dialog, prefilled with a name generated by the
 * domain's spray model name registry. validateData refuses an empty name or one already
 * registered, showing a message and returning focus to the field each time. The accepted name is
 * read back through getSprayModelName.
 */
package eltabex.gui.devices;

import java.awt.GridLayout;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public  class NewSprayModelDlg extends guiDialog {


	private static final long serialVersionUID = 3552622551662834449L;
	private final guiTextField d_name;
	private final SprayModelMgr d_sprayModels;
	
    public NewSprayModelDlg( SprayModelMgr sprayMgr ) {
        super(Application.getApp().getActiveFrame(), Intl.intl( "New Spray Model"), 9 );
        d_sprayModels = sprayMgr;
        
        d_name = new guiTextField( sprayMgr.getDomain().getNames( SprayModel.class).generateName());

        final guiLabel nameLab = new guiLabel( Intl.intl( "Spray Model Name" ) + ":   ");
        final guiPanel panel = getDialogPane();
        // One row, two columns: the label on the left and the name field on the right.
        panel.setLayout( new GridLayout( 1, 2 ) );
        panel.add( nameLab );
        panel.add( d_name );
    }

    public String getSprayModelName(){ return d_name.getValue();}

    @Override
	public boolean validateData( boolean showWarn, boolean allowModify ){
        if ( ! super.validateData( showWarn, allowModify ) ) return false;

        
        // Only an empty string fails here; the text is not trimmed before this check or the
        // registry check.
        if ( d_name.getText().length() < 1 ){
			 showInvalidEntryMessage( this, Intl.intl( "Please enter a name." ) );
			 d_name.requestFocus();
			 return false;
        }
        
        // Looks up the exact field text in the spray model names, so the message and the check use
        // the same string.
        if ( d_sprayModels.getDomain().getNames( SprayModel.class).isRegistered( d_name.getText() ) ){
			 showInvalidEntryMessage(
					this,
					String.format( 
						Intl.intl( 
								"There is already a spray model named %s.\n" +
								"Please choose another name." 
							), 
							d_name.getText() 
					) 
			);
			d_name.requestFocus();
			return false;
        }
        
        return true;
    }

}
