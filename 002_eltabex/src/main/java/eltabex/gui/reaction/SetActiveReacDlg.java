/*
 * Lets the user pick one active reaction from a list that has a None entry at the top. The
 * constructor builds the combo through buildCombo, which also preselects the current active
 * reaction. The renderer marks that current choice in bold, and getSelectedReac unwraps the picked
 * entry, returning null for None.
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.reaction.Reaction;
import eltabex.util.RefWrapper;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class SetActiveReacDlg extends guiDialog {

	private static final long serialVersionUID = 2139970846970882168L;
	
	// ---------------------------- private member data ---------------------------
	private final guiComboBox<RefWrapper<Reaction>> d_combo;
	
	/**
	 * nameMapper supplies the display text of each reaction. activeReac may be null, in which case
	 * the None entry is preselected.
	 */
	public SetActiveReacDlg(List<Reaction> reacList, Function<Reaction, String> nameMapper, Reaction activeReac) {
		super(Application.getApp().getMainFrame(), Intl.intl("Set Active Reaction"), 9);

		d_combo      = buildCombo(reacList, nameMapper, activeReac);
		guiLabel msg = new guiLabel(Intl.intl("Please set an active reaction:"));

		guiLabel reacLabel = new guiLabel(Intl.intl("Reaction:"));

		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		
		int row = 0;
		GridBagUtil.add(dlgPanel, msg,
				0, row, 2, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, reacLabel,
				0, 1, 1, 1, 0, 0, 0, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, d_combo,
				1, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0);
		GridBagUtil.addGlue(dlgPanel);
	}
	
	// returns a guicombobox populated with all of the reactions in list and None at index 0;
	private guiComboBox<RefWrapper<Reaction>> buildCombo(List<Reaction> reacs, Function<Reaction, String> nameMapper, Reaction activeReac) {
	    // The list is copied so that inserting the placeholder does not change the caller's list.
	    reacs = new ArrayList<>(reacs);
	    // This null at index 0 is the None entry.
	    reacs.add(0, null);
	    
	    // The search is by identity. Example: reactions [A, B] with B active become [null, A, B]
	    // and give index 2. A null activeReac matches the None entry at index 0. A reaction not in
	    // the list leaves -1, so nothing is selected.
	    int activeIx = -1;
	    for (int i = 0; i < reacs.size(); ++i) {
	        if (reacs.get(i) == activeReac) {
	            activeIx = i;
	            break;
	        }
	    }
	    
		// Each entry, the null placeholder included, is wrapped in a RefWrapper, so None is a real
		// combo item whose obj is null.
		guiComboBox<RefWrapper<Reaction>> combo = new guiComboBox<>(reacs.stream().map(r -> new RefWrapper<Reaction>(r)).collect(Collectors.toList()));
		combo.setRenderer(new ReactionListCellRenderer(activeReac, nameMapper));
		combo.setSelectedIndex(activeIx);
		return combo;
	}
	
	// This will change the way the Reactions appear in the selection combo box 
	private static class ReactionListCellRenderer extends DefaultListCellRenderer{
		
        private static final long serialVersionUID = -6041394035117475920L;
        
        //------------ private member data 
        private final Reaction d_active;
        private final Function<Reaction, String> d_nameMapper;
        
        // public constructor
        public ReactionListCellRenderer(Reaction active, Function<Reaction, String> nameMapper) {
            d_active = active;
            d_nameMapper = nameMapper;
       
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            String strNone   = Intl.intl("None");
            String strActive = Intl.intl("Active");
            
            // A null value, as when the combo has no selection, keeps the text the superclass set.
            if (value == null)
                return this;
            // Four cases style the entry. None is bold italic when no reaction is active and plain
            // italic otherwise. The active reaction is bold with an Active suffix. Any other
            // reaction is plain nameMapper text. The html prefix makes the label render the tags.
            Reaction reacValue = ((RefWrapper<Reaction>)value).obj;
            if (reacValue == null && reacValue == d_active)
                setText(String.format("<html><i><b>%s</b></i>", strNone)); 
            else if (reacValue == null && reacValue != d_active)
                setText(String.format("<html><i>%s</i>", strNone));
            else if (reacValue != null && reacValue == d_active)
                setText(String.format("<html><b>%s (%s)</b>", d_nameMapper.apply(reacValue), strActive));
            else if (reacValue != null && reacValue != d_active)
                setText(String.format("<html>%s", d_nameMapper.apply(reacValue)));
            
            return this;
        }
        
    }
	
	// this function returns the reaction that was selected by user
	public Reaction getSelectedReac() {
		// A null result means None was chosen, or nothing is selected (the active reaction was not
		// in the list).
		return d_combo.getSelectedItem() == null ? null : d_combo.getSelectedItem().obj;
	}

}
