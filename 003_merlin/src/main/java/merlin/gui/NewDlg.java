/*
 * Dialog that asks for a name and, optionally, an existing object of the given class to base the
 * new one on. The check box is linked to the combo box through LinkStatus. getBaseObject returns
 * the combo selection only while the box is checked.
 */
package merlin.gui;

import java.awt.Window;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;

@SuppressWarnings("serial")
public class NewDlg<T extends IMerlinObj> extends guiDialog {
    private final JTextField d_nameFld;
    private final guiCheckBox d_baseObjCheckBox;
    private final MerlinComboBox<T> d_baseCB;

    public NewDlg(final Window owner, final MerlinData md, final String title, final String suggestedName, final Class<T> clazz) {
        super(owner, title, 9);
        d_nameFld = new JTextField(suggestedName);
        d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
        d_baseCB = new MerlinComboBox<>(md, clazz);
        LinkStatus.link(d_baseObjCheckBox, d_baseCB);
        
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
        gb.addRow(d_baseObjCheckBox, d_baseCB, 1.0);
        gb.finalizeRows();
        
        // Starts unchecked, so unless the user opts in, getBaseObject returns null.
        d_baseObjCheckBox.setSelected(false);
        d_baseObjCheckBox.requestFocusInWindow();
        // The suggested name is preselected so that typing in the field replaces it.
        d_nameFld.selectAll();
    }
    
    public String getName() {
        return d_nameFld.getText();
    }
    
    public T getBaseObject() {
        // The combo box may still hold a selection while unchecked; the check box decides whether
        // it counts.
        return d_baseObjCheckBox.isSelected() ? (T) d_baseCB.getSelectedItem() : null;
    }
}
