/*
 * Shows a modal dialog for choosing a destination group in a Composite hierarchy for a set of
 * selected objects, with an optional name for a new subgroup. The combo box lists the hierarchy
 * from the given root, and a checkbox enables the name field. validateData rejects a destination
 * that fails the hierarchy check against any selected group. Callers read getGroup, isCreateNew
 * and getNewText after the dialog closes.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.gui.comboboxes.CompositeComboBox;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class GroupChooserDlg<T extends IPyroObject> extends                  guiDialog
{
    private static final long      serialVersionUID = -4199541409539742471L;
    private Composite<T>           d_root;
    /**
     * Objects being moved; only those that are themselves Composites are checked in validateData.
     */
    private Collection<T>          d_selected;
    private PyroMod                d_mediator;
    
    private CompositeComboBox<T>   d_group;
    private guiCheckBox            d_createCB;
    private guiTextField           d_newGroupFld;
            
    /**
     * Constructs a new <code>GroupChooserDlg</code> with the given owner, group hierarchy, initially selected group
     * and objects to be moved.
     */
    public GroupChooserDlg(Window owner, Composite<T> root, Composite<T> initial, Collection<T> selected)
    {
        super(owner, Intl.intl("Change Group"), 9);
        
        this.d_root       = root;
        this.d_selected    = selected;
        this.d_mediator    = EltaBex.getApp().getMediator();
        
        this.d_createCB = new guiCheckBox(Intl.intl("New Subgroup") + ":");
        
        this.d_newGroupFld = new guiTextField(Intl.intl("New Group"));
        // Starts disabled to match the unticked checkbox, and the listener below keeps the two in
        // step.
        this.d_newGroupFld.setEnabled(false);
        this.d_group      = new CompositeComboBox<T>(root);
        // With a null initial group, the combo keeps its own default selection.
        if (initial != null)
            this.d_group.setSelectedComposite(initial);        
        
        this.d_createCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                d_newGroupFld.setEnabled(d_createCB.isSelected());
            }
        });
        
        guiPanel p = this.getDialogPane();
        p.setLayout(new GridBagLayout());
        // Two rows: the group label and combo on the first, and the checkbox and name field on the
        // second.
        int x = 0, y = 0;
        
        GridBagUtil.add(p, new guiLabel(Intl.intl("Group")+":"), x++, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, this.d_group, x++, y++, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, this.d_createCB, 0, y, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, this.d_newGroupFld, 1, y, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
    }
    
    /**
     * Determines if a move of selected objects to destination group is permissible.  Destination
     * group must not be a descendent of any selected group.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // The base dialog checks run first, and a failure there stops before the hierarchy check.
        if (!super.validateData(showWarn, allowModify)) return false;
        
        for (T o:d_selected)
        {
            // Selected objects that aren't Composites are skipped, so only groups can make the
            // destination invalid.
            if (o instanceof Composite)
            {
                final Composite group = (Composite) o;
                
                if (Hierarchy.isDescendent(group, this.getGroup()))
                {
                    // The first selected group that fails the check ends validation with this
                    // message.
                    this.showMessageBox(Intl.intl("Invalid group destination."));
                    return false;
                }
            }
        }
        return true;
    }
    
    public Composite<T> getGroup()
    {
        return this.d_group.getSelectedItem();
    }

    @Override
    public int doModal()
    {
        int res = super.doModal();
                
        return res;
    }
    
    /**
     * @return whether a new subgroup must be created
     */
    public boolean isCreateNew()
    {
        return this.d_createCB.isSelected();
    }
    
    public String getNewText()
    {
        // Returns the field's text whether or not the checkbox is ticked; the field starts with
        // the localized New Group text.
        return this.d_newGroupFld.getText();
    }
}
