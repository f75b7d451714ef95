/*
 * Builds the form for a change-behavior action, where the user sets a weighted distribution of
 * target behaviors between the behavior summary and the Create/Cancel sections. The distribution
 * editor is created inside the inner panel's constructor but stored in the outer class. The outer
 * panel refreshes the editor's choices on each builder update and exposes its value through
 * getDistribution.
 */
package merlin.mv.gui.behaviors;

import java.util.Collections;

import merlin.Intl;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import melvotra.gui.GridBagHelper;
import melvotra.util.stat.IUrn;

public class NewChangeBehaviorPnl extends APropEditPanel<ChangeBehaviorActionBuilder>
{
	/**
	 * Assigned by the inner BehaviorDistributionPnl constructor, so it stays null until that
	 * section has been added.
	 */
	private DistributionEditor<Behavior> d_behaviorDistEd;

	public NewChangeBehaviorPnl(MerlinData md)
	{
		super();

		addSection(new BehaviorPnl<ChangeBehaviorActionBuilder>());
		addSeparator();
		addSection(new BehaviorDistributionPnl(md));
		addSeparator();
		addSection(new ActionCreatePnl<ChangeBehaviorActionBuilder>());
	}

	@Override protected void updateFromProps(ChangeBehaviorActionBuilder props)
	{
		// Adds the NO_CHANGE behavior as an extra choice beside the behaviors in md.behaviors,
		// then recomputes what the editor offers.
		d_behaviorDistEd.setExtraObjs(data -> Collections.singleton(data.behaviors.NO_CHANGE));
		d_behaviorDistEd.updateAvailable();
	}

	// behavior distribution
	public class BehaviorDistributionPnl extends APropEditPanel<ChangeBehaviorActionBuilder>
	{
		public BehaviorDistributionPnl(MerlinData md)
		{
			super();

			d_behaviorDistEd = new DistributionEditor<Behavior>(md, Intl.intl("Behaviors"), md.behaviors, Behavior.class, null);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{Intl.intl("Target Behaviors:"), d_behaviorDistEd});
		}
	}
	/**
	 * Reads the current value straight from the editor; there is no separate copy held on the
	 * builder here.
	 */
	public IUrn<Behavior> getDistribution()
	{
		return d_behaviorDistEd.getValue();
	}
}
