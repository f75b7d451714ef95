package eltabex.gui.comboboxes;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/**
 * Combo box over the specs of an ExSpecList.
 */
public class ExSpecComboBox extends PyroComboBox<ExSpec> {
	private static final long serialVersionUID = -8049427202501035063L;

	public ExSpecComboBox(ExSpecList manager) {
		super(manager, ExSpec.class);
	}

	public ExSpecComboBox(ExSpecList manager, ExSpec defObj, String nullName) {
		super(manager, defObj, nullName, ExSpec.class);
	}
	
    @Override
	public ExSpec getSelectedItem() {
		// If the selected spec has type 0, try to find the current
		// instance with the same name in the manager.
    	ExSpec selectedSpec = super.getSelectedItem();

    	if(selectedSpec != null) {
    		if(selectedSpec.getType() == 0) {
    			// Looks up the manager's entry by name so a stale type-0 selection resolves to the
    			// current instance; if no entry has that name, the stored selection is returned
    			// unchanged.
    			ExSpec alteredSpec = ((ExSpecList)getManager()).get(selectedSpec.getName());
    			if(alteredSpec != null) {
    				return alteredSpec;
    			}
    		}
    	}

		return selectedSpec;
	}
}
