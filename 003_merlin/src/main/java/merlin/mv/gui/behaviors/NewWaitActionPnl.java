/*
 * Builds the form for a wait action, with a wait-time curve editor between the behavior summary
 * and the Create/Cancel sections. The editor is reloaded from the builder on wait-time change
 * notifications, and its value is written back as the builder's wait time.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.WaitActionBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.stat.CompactCurvePnl;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;

public class NewWaitActionPnl extends APropEditPanel<WaitActionBuilder>
{
	private final CompactCurvePnl d_delayEditor = new CompactCurvePnl(Intl.intl("Wait Time:"), 1);

	public NewWaitActionPnl()
	{
		super(WaitActionBuilder.WAIT_TIME_CHANGED);
		// Hooks the editor into the panel's default change handling, so no explicit listener is
		// written here as the chooser panels do.
		addDefaultListener(d_delayEditor);

		guiPanel propsPnl = new guiPanel();

		GridBagHelper gb = new GridBagHelper(propsPnl, false);
		gb.addRow(new Object[]{Intl.intl("Wait Time:"), d_delayEditor, 1.0, 0});

		addSection(new BehaviorPnl<WaitActionBuilder>());
		addSeparator();
		addSection(propsPnl);
		addSeparator();
		addSection(new ActionCreatePnl<WaitActionBuilder>());
	}

	@Override protected void updateFromProps(WaitActionBuilder props)
	{
		d_delayEditor.setValue(props.getWaitTime());
	}
	@Override protected void updateToProps(WaitActionBuilder props)
	{
		// The editor's value is passed straight to the builder's wait time, with no conversion.
		props.setWaitTime(d_delayEditor.getValue());
	}

}
