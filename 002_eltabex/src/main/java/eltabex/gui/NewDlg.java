/*
 * Asks the user for the name of a new object of one type. The text field starts with a name
 * generated by the domain's name registry for that type. validateData then refuses an empty name,
 * a name the registry already holds, or a name added through addReservedName. On refusal it shows
 * a message and puts the focus back on the selected field text. Reserved names must be added
 * before the dialog is validated to take effect.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NewDlg<T extends INamed> extends guiDialog {
    private static final long serialVersionUID = 5381656238273106373L;
    
    private final IPyroObject      d_mgr ;
    private final Class<T>         d_type ;
    private final guiTextField     d_name ;
    private final String           d_typeDesc ;
    /**
     * Created on the first addReservedName call; while it is null, validateData skips the
     * reserved-name check.
     */
    private Set<String>            d_reservedNames ;
    
    public NewDlg(IPyroObject mgr, Class<T> type, String typeDesc) {
        super(Application.getApp().getActiveFrame(), String.format(Intl.intl("New %s"), typeDesc), 9) ;

        d_mgr          = mgr ;
        d_typeDesc     = typeDesc ;
        d_type         = type ;
        // The initial name comes from the registry reached through d_mgr and d_type, so both
        // fields must be assigned before this line.
        d_name         = new guiTextField(generateUniqueName()) ;

        final guiPanel dlgPanel = getDialogPane() ;
        
        dlgPanel.setLayout(new GridBagLayout()) ;
        GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Name") + ":"), 0, 0, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST) ;
        GridBagUtil.add(dlgPanel, d_name, 1, 0, 1, 1, 0, 0, 6, 0);
    }
    
    public void addReservedName(String name) {
        if (d_reservedNames == null)
            d_reservedNames = new HashSet<String>() ;
        
        d_reservedNames.add(name) ;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Superclass checks run first; if they fail, no name check runs and no name message is
        // shown.
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
        
        final String reqName = d_name.getText() ;
        // The checks run in order (empty, registered, reserved), and only the first failure is
        // reported. The text is not trimmed, so a single space passes the empty check. Example:
        // "Tank" already registered gives "Name already in use." plus the per-type uniqueness
        // line.
        if (d_name.getText().length() < 1) {
            String msg = String.format(Intl.intl("You must name the %s."), d_typeDesc) ;
            
            showMessageBox(msg);
            // Focusing and selecting the whole text lets the user type a replacement straight
            // away.
            d_name.requestFocus();
            d_name.selectAll();
            return false;
        }
        else if (d_mgr.getDomain().getNames(d_type).isRegistered(reqName)) {
            final String msg = Intl.intl("Name already in use.") 
                    + "\n" 
                    + String.format(Intl.intl("Each %s must have a unique name."), d_typeDesc) ;
            
            showMessageBox(msg);
            d_name.requestFocus();
            d_name.selectAll();
            return false;
        }
        else if ((d_reservedNames != null) && d_reservedNames.contains(reqName)) {
            final String msg = Intl.intl("This name is reserved.  Please choose another.") ;
            
            showMessageBox(msg);
            d_name.requestFocus();
            d_name.selectAll();
            return false;
        }
        return true;
    }

    @Override
    public int doModal() {
        return super.doModal();
    }

    @Override
    public String getName() {
        // Overridden so that getName on the dialog returns the entered name.
        return d_name.getValue() ;
    }
    
    private String generateUniqueName() {
        return d_mgr.getDomain().getNames(d_type).generateName() ;
    }
    
    private boolean nameInUse(String name) {
        return d_mgr.getDomain().getNames(d_type).isRegistered(name) ;
    }
}
