/*
 * Lets the user pick a type from a supplied combo box and give the new object a name. While the
 * dialog is visible, each change of type replaces the name with getNameSuggestion's result, which
 * defaults to the type's toString. The first edit the user makes to the name detaches both
 * listeners, so later type changes leave the typed name alone. validateData trims the name,
 * refuses it if empty, and otherwise passes it to the overridable validateName. Any exception
 * validateName throws becomes the message shown. Subclasses supply their own suggestions and
 * checks, and can use NameInUseException for the standard duplicate message.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NewTypeDlg<ObjT extends IPyroObject, TypeT> extends guiDialog {
    private static final long serialVersionUID = 2559290931720333058L ;
    
    private final Composite<ObjT>      d_mgr ;
    private final guiTextField     d_nameFld ;
    private final guiComboBox<TypeT>    d_typeCB ;
    
    /**
     * Attached to the combo box only while the dialog is visible; see setVisible.
     */
    private final ItemListener         d_suggestNameListener ;
    private final DocumentListener     d_nameListener ;

    public NewTypeDlg(Window owner, String title, Composite<ObjT> mgr, String typeLbl, guiComboBox<TypeT> typeCB) {
        super(owner, title, 9) ;
        
        this.d_mgr                       = mgr ;
        this.d_nameFld                   = new guiTextField() ;
        this.d_typeCB                    = typeCB ;
        d_suggestNameListener            = new ItemListener() { @Override public void itemStateChanged(ItemEvent e) { suggestName(); } } ;
        // once the user edits the name, stop suggesting names
        d_nameListener                   = new DocumentListener() {
            @Override public void changedUpdate(DocumentEvent e) { changed(); }
            @Override public void insertUpdate(DocumentEvent e)  { changed(); }
            @Override public void removeUpdate(DocumentEvent e)  { changed(); }
            // Any insert, remove or attribute change counts as a user edit. Calling
            // setVisible(true) again reattaches the item listener, and suggestName reattaches this
            // document listener.
            public void changed() {
                d_typeCB.removeItemListener(d_suggestNameListener) ;
                d_nameFld.getDocument().removeDocumentListener(this);
            }
        } ;
        
        d_nameFld.getDocument().addDocumentListener(d_nameListener) ;
        
        guiPanel panel = getDialogPane() ;
        
        panel.setLayout(new GridBagLayout()) ;
        final guiLabel nameLbl = new guiLabel(Intl.intl("Name:")); 
        final guiLabel quanLbl = new guiLabel(typeLbl) ;

        GridBagUtil.add(panel, quanLbl, 0, 0, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST) ;
        GridBagUtil.add(panel, this.d_typeCB, 1, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST) ;
        
        GridBagUtil.add(panel, nameLbl, 0, 1, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST) ;
        GridBagUtil.add(panel, this.d_nameFld, 1, 1, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST) ;
    }

    public Composite<ObjT> getManager() { 
        return d_mgr ; 
    }
    
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Attaching the listener and suggesting at once fills the name for the type already
            // selected. Hiding the dialog detaches the listener so that combo changes no longer
            // rewrite the name.
            d_typeCB.addItemListener(d_suggestNameListener) ;
            suggestName() ;
        } else {
            d_typeCB.removeItemListener(d_suggestNameListener) ;
        }
        
        super.setVisible(visible) ;
    }
    
    protected void suggestName() {
        // The document listener is detached around setText because setText itself fires document
        // events. Without this, the first suggestion would count as a user edit and switch
        // suggestions off.
        d_nameFld.getDocument().removeDocumentListener(d_nameListener) ;
        
        final TypeT type    = d_typeCB.getSelectedItem() ;
        final String newName = getNameSuggestion(d_mgr.getDomain(), type) ;
        
        d_nameFld.setText(newName) ;
        d_nameFld.getDocument().addDocumentListener(d_nameListener) ;
    }
    
    protected String getNameSuggestion(PyroMod mgr, TypeT type) {
        // default 
        return type.toString() ;
    }
    
    /**
     * Throwing rejects the name, and the exception's localized message becomes the message-box
     * text.
     */
    protected void validateName(PyroMod mgr, TypeT type, String name) throws Exception {       
        // default - doesn't check
    }
    
    public String getSelectedName() {
        // Trimmed here, as validateData trims before checking, so the returned name is the
        // validated one.
        return d_nameFld.getText().trim() ;
    }
    
    public TypeT getSelectedType() {
        return d_typeCB.getSelectedItem() ;
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false ;
        }
        
        // Leading and trailing spaces are removed before both checks; for example, "  Pump " is
        // validated as "Pump".
        final String reqName = d_nameFld.getText().trim() ;
        
        if (reqName.length() < 1) { 
            String msg = Intl.intl("A name must be specified.") ;
            
            showMessageBox(msg);
            requestFocusHack();
            return false;            
        }
        
        try {
            // validateName receives the domain from d_mgr and the currently selected type, the
            // same inputs getNameSuggestion gets.
            validateName(d_mgr.getDomain(), d_typeCB.getSelectedItem(), reqName) ;
        } catch (Exception e) {
            final String msg = e.getLocalizedMessage() ;
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }
        return true ;
    }
    
    /**
     * Carries a fixed localized message so a validateName override can throw it for a duplicate
     * name.
     */
    protected static class NameInUseException extends Exception {
        private static final long serialVersionUID = -7782920107540813641L;
        public NameInUseException() {
            super(Intl.intl("Name already in use. Each name must be unique.")) ;
        }
    }
}
