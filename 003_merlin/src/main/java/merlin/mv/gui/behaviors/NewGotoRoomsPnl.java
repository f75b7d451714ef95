/*
 * Builds the form for a go-to-rooms action from a behavior summary, a room chooser and
 * Create/Cancel. On destination-change notifications the chooser panel reloads the builder's rooms
 * together with its rooms filter. Whenever the chooser notifies its observers, the panel writes
 * the chosen rooms back as the builder's room destination.
 */
package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoRooms;
import merlin.gui.APropEditPanel;
import merlin.gui.RoomChooser;

import melvotra.gui.GridBagHelper;

public class NewGotoRoomsPnl extends APropEditPanel<GotoActionBuilder>
{
	public NewGotoRoomsPnl()
	{
		super();

		MerlinData md = MerlinApp.getApp().getData();
		addSection(new BehaviorPnl<GotoActionBuilder>());
		addSeparator();
		addSection(new RoomsPanel(md));
		addSeparator();
		addSection(new ActionCreatePnl<GotoActionBuilder>());
	}

	private static class RoomsPanel extends APropEditPanel<GotoActionBuilder>
	{
		private final RoomChooser d_chooser;

		public RoomsPanel(MerlinData md)
		{
			super(GotoActionBuilder.DEST_CHANGED);
			d_chooser = new RoomChooser(md);
			// Any chooser notification triggers an update, whatever its argument.
			d_chooser.addObserver(new Observer() {
				@Override public void update(Observable o, Object arg)
				{
					getUpdateToCommand().updateProp(d_chooser, true);
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{Intl.intl("Rooms:"), d_chooser});
		}
		@Override protected void updateFromProps(GotoActionBuilder props)
		{
			d_chooser.setObjs(props.getRooms());
			// The builder's rooms filter is passed to the chooser, and GotoRooms.getAnyAllowed
			// works out from the same filter the value given to setAnyAllowed.
			d_chooser.setFilter(props.getRoomsFilter());
			d_chooser.setAnyAllowed(GotoRooms.getAnyAllowed(props.getRoomsFilter()));
		}
		@Override protected void updateToProps(GotoActionBuilder props)
		{
			// Only the chosen rooms are written back; the filter is read from the builder and
			// never set from here.
			props.setRoomsDest(d_chooser.getRooms());
		}
	}
}
