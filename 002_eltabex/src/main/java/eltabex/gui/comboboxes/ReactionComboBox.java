package eltabex.gui.comboboxes;

import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;

/**
 * Combo box over the reactions of a ReactionList.
 */
public class ReactionComboBox extends PyroComboBox<Reaction> {
	private static final long serialVersionUID = 4377076216750953350L;

	public ReactionComboBox(ReactionList manager, Reaction defObj) {
		// defObj goes to PyroComboBox unchanged, together with Reaction.class.
		super(manager, defObj, Reaction.class);
	}
}
