/*
 * Builds the form for a go-to-elevators action from a behavior summary, an elevator chooser and
 * Create/Cancel. The chooser panel reloads the builder's elevators on destination-change
 * notifications. Whenever the chooser notifies its observers, the panel pushes the chosen
 * elevators back as the builder's elevator destination.
 */
package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.ElevatorChooser;

import melvotra.gui.GridBagHelper;

public class NewGotoElevatorsPnl extends APropEditPanel<GotoActionBuilder>
{
	public NewGotoElevatorsPnl()
	{
		super();

		MerlinData md = MerlinApp.getApp().getData();
		addSection(new BehaviorPnl<GotoActionBuilder>());
		addSeparator();
		addSection(new ElevatorPanel(md));
		addSeparator();
		addSection(new ActionCreatePnl<GotoActionBuilder>());
	}

	private class ElevatorPanel extends APropEditPanel<GotoActionBuilder>
	{
		private final ElevatorChooser d_chooser;

		public ElevatorPanel(MerlinData md)
		{
			super(GotoActionBuilder.DEST_CHANGED);
			d_chooser = new ElevatorChooser(md);
			// Any chooser notification triggers an update, whatever its argument.
			d_chooser.addObserver(new Observer() {
				@Override public void update(Observable o, Object arg)
				{
					getUpdateToCommand().updateProp(d_chooser, true);
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{Intl.intl("Elevators:"), d_chooser});
		}
		@Override protected void updateFromProps(GotoActionBuilder props)
		{
			// Replaces the chooser's contents with the builder's current elevators.
			d_chooser.setObjs(props.getElevators());
		}
		@Override protected void updateToProps(GotoActionBuilder props)
		{
			// Sets the elevator destination from the chooser's current list.
			props.setElevatorDest(d_chooser.getElevators());
		}
	}
}
