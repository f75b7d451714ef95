/*
 * Builds the form for an occupant-group action, used both for joining a group and for leading one,
 * as chosen by the Type argument. The tooltip on the Group label is the only thing that differs
 * between the two uses. The chooser, its two-way sync with the builder's group, and the behavior
 * and Create/Cancel sections around it are the same for both.
 */
package merlin.mv.gui.behaviors;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccGroupBuilder;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;

public class NewJoinGroupPnl extends APropEditPanel<OccGroupBuilder>
{
	public enum Type { JOIN_OCC_GROUP, OCC_GROUP_LEADER }
	public NewJoinGroupPnl(Type type)
	{
		super();

		MerlinData md = MerlinApp.getApp().getData();
		addSection(new BehaviorPnl<OccGroupBuilder>());
		addSeparator();
		addSection(new OccGroupsPanel(md, type));
		addSeparator();
		addSection(new ActionCreatePnl<OccGroupBuilder>());
	}

	private static class OccGroupsPanel extends APropEditPanel<OccGroupBuilder>
	{
		private final MerlinComboBox<OccGroupObj> d_chooser;
		public OccGroupsPanel(MerlinData md, Type type)
		{
			// Refreshes only on group-change notifications from the builder.
			super(OccGroupBuilder.GROUP_CHANGED);

			// chooser
			d_chooser = new MerlinComboBox<OccGroupObj>(md, OccGroupObj.class);
			d_chooser.addItemListener(e ->
			{
				// Filtering on SELECTED skips the matching deselection event, so one update is
				// sent per change of group.
				if (e.getStateChange() == ItemEvent.SELECTED)
					getUpdateToCommand().updateProp(d_chooser, true);
			});
			// Fixes the preferred width at 120 while keeping the combo's own preferred height, so
			// the width no longer follows the item text.
			d_chooser.setPreferredSize(new Dimension(120, (int) d_chooser.getPreferredSize().getHeight()));

			// layout
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(Intl.intl("Group:"));
			switch (type) {
				case JOIN_OCC_GROUP:
					lbl.setToolTipText(Intl.intl("The group that the occupants will join."));
					break;
				case OCC_GROUP_LEADER:
					lbl.setToolTipText(Intl.intl("The group that the occupant will lead."));
					break;
				// Any other value leaves the label without a tooltip.
				default:
					break;
			}
			gb.addRow(new Object[]{lbl, d_chooser});
		}
		@Override protected void updateFromProps(OccGroupBuilder builder)
		{
			// The builder's group is selected directly.
			d_chooser.setSelectedItem(builder.getGroup());
		}
		@Override protected void updateToProps(OccGroupBuilder props)
		{
			// The cast is needed because the selected item comes back untyped.
			props.setGroup((OccGroupObj) d_chooser.getSelectedItem());
		}
	}
}
