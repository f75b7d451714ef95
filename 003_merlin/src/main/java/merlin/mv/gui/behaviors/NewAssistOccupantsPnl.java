/*
 * Builds the form for a new assisted-evacuation action: a behavior summary, a team chooser and the
 * Create/Cancel section, stacked with separators. The nested team panel mirrors the builder's TEAM
 * property into a combo box. It pushes a new selection back through the update command as soon as
 * one is made.
 */
package merlin.mv.gui.behaviors;

import java.awt.event.ItemEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;

public class NewAssistOccupantsPnl extends APropEditPanel<AssistedEvacActionBuilder>
{
	public NewAssistOccupantsPnl()
	{
		super();

		MerlinData md = MerlinApp.getApp().getData();
		
		addSection(new BehaviorPnl<AssistedEvacActionBuilder>());
		addSeparator();
		addSection(new TeamPanel(md));
		addSeparator();
		addSection(new ActionCreatePnl<AssistedEvacActionBuilder>());
	}
	
	private static class TeamPanel extends APropEditPanel<AssistedEvacActionBuilder>
	{
		private final guiComboBox<AssistedEvacTeam> d_chooser; 
		public TeamPanel(MerlinData md)
		{
			// Refreshes when either TYPE or TEAM changes on the builder.
			super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAM);
			
			// chooser
			d_chooser = new MerlinComboBox<>(md, AssistedEvacTeam.class);
			d_chooser.addItemListener(e ->
			{
				// Item listeners fire for deselection as well as selection; passing only SELECTED
				// events sends one update per change of team.
				if (e.getStateChange() == ItemEvent.SELECTED)
					getUpdateToCommand().updateProp(d_chooser, true);
			});

			// layout
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(Intl.intl("Team:"));
			lbl.setToolTipText(Intl.intl("The team on which the occupant will assist."));
			gb.addRow(new Object[]{lbl, d_chooser});
		}
		
		@Override protected void updateFromProps(AssistedEvacActionBuilder props)
		{
			// Loads the builder's current TEAM value into the combo box.
			d_chooser.setSelectedItem(props.get(AssistedEvacActionBuilder.TEAM));
		}
		@Override protected void updateToProps(AssistedEvacActionBuilder props)
		{
			// Writes the selected item straight back into TEAM, with no conversion.
			props.set(AssistedEvacActionBuilder.TEAM, d_chooser.getSelectedItem());
		}
	}
}
