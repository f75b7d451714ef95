/*
 * Form for a detach-assistants action that has no settings of its own: only the behavior summary
 * and the Create/Cancel sections.
 */
package merlin.mv.gui.behaviors;

import merlin.builders.AssistedEvacActionBuilder;
import merlin.gui.APropEditPanel;

public class NewDetachAssistantsPnl extends APropEditPanel<AssistedEvacActionBuilder>
{
	public NewDetachAssistantsPnl()
	{
		super();

		addSection(new BehaviorPnl<AssistedEvacActionBuilder>());
		addSeparator();
		addSection(new ActionCreatePnl<AssistedEvacActionBuilder>());
	}
}
