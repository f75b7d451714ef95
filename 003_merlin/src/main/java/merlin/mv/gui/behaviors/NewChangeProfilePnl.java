/*
 * Builds the form for a change-profile action, where the user sets a weighted distribution of
 * target occupant profiles between the behavior summary and the Create/Cancel sections. The
 * distribution editor is created inside the inner panel's constructor but stored in the outer
 * class. The outer panel refreshes the editor's choices on each builder update and exposes its
 * value through getDistribution.
 */
package merlin.mv.gui.behaviors;

import java.util.Collections;

import merlin.Intl;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import melvotra.gui.GridBagHelper;
import melvotra.util.stat.IUrn;

public class NewChangeProfilePnl extends APropEditPanel<ChangeProfileActionBuilder>
{
	/**
	 * Assigned by the inner ProfileDistributionPnl constructor, so it stays null until that
	 * section has been added.
	 */
	private DistributionEditor<OccProfile> d_profileDistEd;

	public NewChangeProfilePnl(MerlinData md)
	{
		super();

		addSection(new BehaviorPnl<ChangeProfileActionBuilder>());
		addSeparator();
		addSection(new ProfileDistributionPnl(md));
		addSeparator();
		addSection(new ActionCreatePnl<ChangeProfileActionBuilder>());
	}

	@Override protected void updateFromProps(ChangeProfileActionBuilder props)
	{
		// Adds the NO_CHANGE profile as an extra choice beside the profiles in md.profiles, then
		// recomputes what the editor offers.
		d_profileDistEd.setExtraObjs(data -> Collections.singleton(data.profiles.NO_CHANGE));
		d_profileDistEd.updateAvailable();
	}

	// profile distribution
	public class ProfileDistributionPnl extends APropEditPanel<ChangeProfileActionBuilder>
	{
		public ProfileDistributionPnl(MerlinData md)
		{
			super();

			d_profileDistEd = new DistributionEditor<OccProfile>(md, Intl.intl("Profiles"), md.profiles, OccProfile.class, null);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{Intl.intl("Target Profiles:"), d_profileDistEd});
		}
	}
	/**
	 * Returns the editor's current value directly.
	 */
	public IUrn<OccProfile> getDistribution()
	{
		return d_profileDistEd.getValue();
	}
}
