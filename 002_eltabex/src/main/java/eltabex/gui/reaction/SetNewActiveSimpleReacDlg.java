/*
 * Lets the user either keep the current set of active reactions or replace it with a single
 * reaction. buildCombo puts a placeholder for the current set at index 0 and preselects it, and
 * the renderer labels that placeholder with a summary of the set. getSelectedReacs returns the
 * original list for the placeholder and a one-element list for any other choice.
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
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

public class SetNewActiveSimpleReacDlg extends guiDialog {

    private static final long serialVersionUID = 2139970846970882168L;
    
    private final guiComboBox<RefWrapper<Reaction>> d_combo;
    /**
     * This is the same list passed in as activeReacs, handed back unchanged when the placeholder
     * stays selected.
     */
    private final List<Reaction>                    d_defaultActive;
    
    /**
     * nameMapper turns a reaction into display text. activeReacs must not be null, since the
     * renderer reads its size.
     */
    public SetNewActiveSimpleReacDlg(List<Reaction> reacList, Function<Reaction, String> nameMapper, List<Reaction> activeReacs) {
        super(Application.getApp().getMainFrame(), Intl.intl("Update Active Reaction"), 9);

        d_defaultActive = activeReacs;

        d_combo = buildCombo(reacList, nameMapper, activeReacs);
        
        guiLabel msg = new guiLabel(Intl.intl("Please select an active reaction:"));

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
    
    // returns a guicombobox populated with all of the reactions in list and, at index 0, an entry keeping the current active reactions
    private guiComboBox<RefWrapper<Reaction>> buildCombo(List<Reaction> reacs, Function<Reaction, String> nameMapper, List<Reaction> activeReacs) {
        // Copying keeps the caller's list unchanged when the null placeholder is inserted at index
        // 0.
        reacs = new ArrayList<>(reacs);
        reacs.add(0, null);
        
        guiComboBox<RefWrapper<Reaction>> combo = new guiComboBox<>(reacs.stream().map(r -> new RefWrapper<Reaction>(r)).collect(Collectors.toList()));
        
        combo.setRenderer(new ReactionListCellRenderer(activeReacs, nameMapper));
        // Preselecting index 0 makes the dialog default to keeping the current active reactions.
        combo.setSelectedIndex(0);
        return combo;
    }
    
    // This will change the way the Reactions appear in the selection combo box
    private static class ReactionListCellRenderer extends DefaultListCellRenderer{
        
        private static final long serialVersionUID = -6041394035117475920L;
        
        //------------ private member data
        private final List<Reaction>             d_actives;
        private final Function<Reaction, String> d_nameMapper;
        private final String                     d_defaultStr;
        
        public ReactionListCellRenderer(List<Reaction> actives, Function<Reaction, String> nameMapper) {
            d_actives    = actives;
            d_nameMapper = nameMapper;
            
            String CURRENT = Intl.intl("Active");
            // The summary text is fixed once here from the size of the active list. An empty list
            // gives None (Active). One reaction gives its mapped name with (Active). Two or more
            // give Complex (Multiple) (Active).
            if(d_actives.size() == 0) {
                String none = Intl.intl("None");
                d_defaultStr = String.format("%s (%s)", none, CURRENT);
            }
            else if(d_actives.size() == 1){
                String reacName = d_nameMapper.apply(d_actives.iterator().next());
                d_defaultStr = String.format("%s (%s)", reacName, CURRENT);
            }
            else {
                String multiple = Intl.intl("Complex (Multiple)");
                d_defaultStr = String.format("%s (%s)", multiple, CURRENT);
            }
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            // Only the placeholder wraps null. It shows the bold summary, while real reactions
            // show their mapped name.
            Reaction reacValue = ((RefWrapper<Reaction>)value).obj;
            if (reacValue == null)
                setText(String.format("<html><b>%s</b>", d_defaultStr));
            else
                setText(String.format("<html>%s", d_nameMapper.apply(reacValue)));
            
            return this;
        }

    }
    
    // this function returns the reactions that was selected by user
    public List<Reaction> getSelectedReacs() {
        Reaction r = d_combo.getSelectedItem().obj;
        // The placeholder returns the caller's own list rather than a copy.
        if(r == null)
            return d_defaultActive;
        // Arrays.asList gives a fixed-size list holding just the chosen reaction.
        return Arrays.asList(r);
    }

}
