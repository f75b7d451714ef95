/*
 * Warns that an object is in use and lets the user pick a replacement from a combo of the given
 * options, sorted by Util.sort and shown by name, with "None" for a null entry. The short
 * constructor builds the title and warning text from the type description and the object's name
 * and passes button flags 9. The caller reads the chosen replacement through getReplacer.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class ReplaceDlg<E extends IPyroObject> extends guiDialog {
    private static final long serialVersionUID = 6661616822406494505L;
    private Collection<E> d_replacementOptions = null;
    private E d_toReplace = null;
    private guiComboBox<E> d_combo = null;

    /**
     * The %1$s and %2$s placeholders take the type description and the replaced object's name, in
     * that order.
     */
    public ReplaceDlg(String typeDesc, E toReplace, Collection<E> replacementOptions) {
    	this(String.format(Intl.intl("Replace %s"),typeDesc),
    			String.format(Intl.intl("Warning!  The %1$s, %2$s, is in use."),typeDesc,Util.getName(toReplace)),
    			toReplace, replacementOptions, 9);
    }
    
	public ReplaceDlg(String title, String msg, E toReplace, Collection<E> replacementOptions, int dlgBtns) {
		super(Application.getApp().getMainFrame(), title, dlgBtns);
		d_replacementOptions = replacementOptions;
		d_toReplace = toReplace;
		d_combo = getCombo(replacementOptions);

		// the message may span several lines
		MultiLineLabel line1 = new MultiLineLabel(msg);
		line1.setColumns(40);
		guiLabel lab = new guiLabel(Intl.intl("Replace with:"));
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		
		
		// The message spans both columns of row 0 and takes all extra width. Its 12-pixel bottom
		// inset separates it from the label and combo row below.
		GridBagUtil.add(dlgPanel, line1, 0/*BeginCol*/, 0/*BegRow*/, 2/*width*/, 1/*height*/, 0/*top*/, 0/*left*/, 12/*bottom*/, 0/*right*/,
				GridBagConstraints.HORIZONTAL/*fill*/, 1.0/*double px*/, 0.0/*double py*/, 
				GridBagConstraints.WEST/*anchor*/);
		
		GridBagUtil.add(dlgPanel, lab, 0/*BeginCol*/, 1/*BegRow*/, 1/*width*/, 1/*height*/, 0/*top*/, 0/*left*/, 0/*bottom*/, 12/*right*/,
				GridBagConstraints.NONE/*fill*/, 0.0/*double px*/, 0.0/*double py*/, 
				GridBagConstraints.WEST/*anchor*/);
		GridBagUtil.add(dlgPanel, d_combo, 1/*BeginCol*/, 1/*BegRow*/, 1/*width*/, 1/*height*/, 0/*top*/, 0/*left*/, 0/*bottom*/, 0/*right*/,
				GridBagConstraints.HORIZONTAL/*fill*/, 1.0/*double px*/, 0.0/*double py*/);
	}
	
	public E getReplacer() {
		return d_combo.getSelectedItem();
	}
	
    private guiComboBox<E> getCombo(Collection<E> list) {
    	Collection<E> sortedElements = Util.sort(list);
        guiComboBox<E> cb = new guiComboBox<E>(sortedElements);
        cb.setRenderer(new CellRenderer());
        // Preselects the first sorted option so the dialog opens with a replacement chosen. An
        // empty list leaves nothing selected, since index 0 would be out of range.
        if (!list.isEmpty()) cb.setSelectedIndex(0);
        return cb;
    }
    
	private class CellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1305437490239228566L;

		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list,
					value, index, isSelected, cellHasFocus);
			// The renderer can receive null, for example when nothing is selected, and shows it as
			// "None".
			if (value == null) {
				label.setText(Intl.intl("None"));
			} else {
				String text = Util.getName((IPyroObject)value);
				label.setText(text);
			}
			return label;
		}
	}
}
