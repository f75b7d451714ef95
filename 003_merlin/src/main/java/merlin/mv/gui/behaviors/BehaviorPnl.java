/*
 * Shows, read-only, the behavior a new action will be added to and, when there is one, the action
 * it will be inserted after. It refreshes on behavior-change notifications from the builder and
 * defines no updateToProps, so its two fields only display builder state.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.APropEditPanel;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTextField;

public class BehaviorPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
	private final guiTextField d_behaviorFld = initValueField(new guiTextField());
	private final guiTextField d_actionFld = initValueField(new guiTextField());
	private final guiLabel d_actionLbl;

	public BehaviorPnl()
	{
		super(ABehaviorActionBuilder.BEHAVIOR_CHANGED);
		d_behaviorFld.setColumns(9);
		d_actionFld.setColumns(9);
		// Both fields are display only; the user cannot type into them.
		d_behaviorFld.setEditable(false);
		d_actionFld.setEditable(false);

		d_actionLbl = new guiLabel(Intl.intl("Insert After:"));

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(new Object[] { Intl.intl("Add to Behavior:"), d_behaviorFld });
		gb.addRow(new Object[] { d_actionLbl, d_actionFld });
	}

	@Override protected void updateFromProps(T props)
	{
		Behavior behavior = props.getCurrentBehavior();
		// With no current behavior, both fields keep whatever they showed before because nothing
		// is cleared or hidden.
		if (behavior != null) {
			d_behaviorFld.setValue(behavior.getName());

			// action name
			IBehaviorAction insertAfter = props.getInsertAfterAction();
			// Label and field are shown or hidden together, so the whole row disappears rather
			// than leaving an empty field.
			d_actionLbl.setVisible(insertAfter != null);
			d_actionFld.setVisible(insertAfter != null);
			if (insertAfter != null)
				d_actionFld.setValue(insertAfter.getName());
		}
	}
}
