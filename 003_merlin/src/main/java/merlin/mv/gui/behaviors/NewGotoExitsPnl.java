/*
 * Builds the form for a go-to-exits action from a behavior summary, an exit chooser and
 * Create/Cancel. The chooser panel reloads the builder's exits on destination-change
 * notifications. Whenever the chooser notifies its observers, the panel writes the chosen exits
 * back as the builder's exit destination.
 */
package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.ExitChooser;

import melvotra.gui.GridBagHelper;

public class NewGotoExitsPnl extends APropEditPanel<GotoActionBuilder>
{
	public NewGotoExitsPnl()
	{
		super();

		MerlinData md = MerlinApp.getApp().getData();
		addSection(new BehaviorPnl<GotoActionBuilder>());
		addSeparator();
		addSection(new ExitsPanel(md));
		addSeparator();
		addSection(new ActionCreatePnl<GotoActionBuilder>());
	}

	private static class ExitsPanel extends APropEditPanel<GotoActionBuilder>
	{
		private final ExitChooser d_chooser;

		public ExitsPanel(MerlinData md)
		{
			super(GotoActionBuilder.DEST_CHANGED);
			d_chooser = new ExitChooser(md);
			// Any chooser notification triggers an update, whatever its argument.
			d_chooser.addObserver(new Observer() {
				@Override public void update(Observable o, Object arg)
				{
					getUpdateToCommand().updateProp(d_chooser, true);
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{Intl.intl("Exits:"), d_chooser});
		}
		@Override protected void updateFromProps(GotoActionBuilder props)
		{
			// Replaces the chooser's contents with the builder's current exits.
			d_chooser.setObjs(props.getExits());
		}
		@Override protected void updateToProps(GotoActionBuilder props)
		{
			// Sets the exit destination from the chooser's current list.
			props.setExitsDest(d_chooser.getExits());
		}
	}
}
