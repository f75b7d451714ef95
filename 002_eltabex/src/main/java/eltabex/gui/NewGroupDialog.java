/*
 * Collects the two inputs needed to create a group: a parent composite, picked from a combo box
 * rooted at the given composite, and a name typed into a text field. Callers read them through
 * getParentComposite and getCompositeDescription. validateData refuses an empty name before the
 * superclass validation runs.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.comboboxes.CompositeComboBox;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NewGroupDialog<T extends IPyroObject> extends guiDialog {

    private static final long serialVersionUID = 3945130785694113129L;
    
    private PyroMod                        d_mediator = EltaBex.getApp().getMediator();
    private CompositeComboBox<T>           d_group ;
    private guiTextField                   d_newGroupFld = new guiTextField(Intl.intl("New Group")); 
        
 
    /**
     * Create a group dialog with a composite selection drop down
     * and a text field for the new composite name.
     * 
     * @param owner
     * @param root composite root from which to start the drop down list.
     * @param initial initial selection of composites. Null is ok.
     */
    public NewGroupDialog(JFrame owner, Composite<T> root, Composite<T> initial) {
        super(owner, Intl.intl("Create Group"), 9) ;
        
        // When the window first opens, the focus goes to the name field, which is prefilled with
        // "New Group", so typing can start at once.
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowOpened(WindowEvent e) {
                d_newGroupFld.requestFocusInWindow();
            }
        });
        
        d_group = new CompositeComboBox<T>(root);
        // A null initial leaves whatever selection the combo box chose for itself.
        if (initial != null){
            d_group.setSelectedComposite(initial);
        }
        
        
        final guiPanel p = getDialogPane();
        p.setLayout(new GridBagLayout());
        int row = 0;
        
        GridBagUtil.add(p, new guiLabel(Intl.intl("Parent Group") + ":"),0,row,1,1,0,0,0,0,0,0,0,GridBagConstraints.WEST);
        // row is incremented only after the second cell of the first row, so the name label and
        // field share the next row.
        GridBagUtil.add(p, d_group, 1,row++,1,1,0,6,0,0,1,1,1,GridBagConstraints.WEST);
        
        GridBagUtil.add(p,new guiLabel(Intl.intl("Group Name") + ":"),0,row,1,1,6,0,0,0,0,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(p,d_newGroupFld,1,row,1,1,6,6,0,0,1,1,1,GridBagConstraints.WEST);
        
    }
    

    
    public Composite<T> getParentComposite(){
        return d_group.getSelectedItem() ;
    }
    
    public String getCompositeDescription(){
        return d_newGroupFld.getText();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Only the exact empty string is refused; a name of spaces passes here. This check runs
        // before super.validateData, the reverse of the order used by the other dialogs here.
        if (getCompositeDescription().equals("")){
            String msg = Intl.intl("Error: Please enter a name for the group.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }

        return super.validateData(showWarn, allowModify);
    }
}
