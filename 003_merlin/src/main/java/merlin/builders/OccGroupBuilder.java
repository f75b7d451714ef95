/*
 * Builds an action that makes occupants join or lead an occupant group. It keeps a chosen group
 * and picks the first group in the data when none is set. It watches data events so that when the
 * chosen group is removed, another one is chosen, and when a group is added while none is chosen,
 * that group is taken.
 */
package merlin.builders;

import java.util.Collection;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;

import melvotra.util.EventChannel;
import melvotra.util.Events;

public class OccGroupBuilder extends ABehaviorActionBuilder
{
	public static final Object GROUP_CHANGED = "OccGroupBuilder.GROUP_CHANGED";

	public enum Type
	{
		JOIN_GROUP, LEAD_GROUP
	}

	private OccGroupObj d_group;
	private Type d_type;

	public OccGroupBuilder(MerlinData md, Type type)
	{
		super(md);
		// Both enum values pass this test, so the builder registers as an observer for either
		// type.
		if (type.equals(Type.JOIN_GROUP) || type.equals(Type.LEAD_GROUP))
		{
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}
		d_type = type;
		reset();
	}

	@Override
	protected IBehaviorAction create()
	{
		switch (d_type)
		{
		case LEAD_GROUP:
			return new JoinOccGroup(d_group, JoinOccGroup.Type.LEAD_GROUP);
		case JOIN_GROUP:
		default:
			return new JoinOccGroup(d_group, JoinOccGroup.Type.JOIN_GROUP);
		}
	}

	@Override
	protected void reset()
	{
		// Keeps an existing group. Otherwise it takes the first group from the flattened group
		// tree and leaves the group null if there are none.
		if ((d_type == Type.JOIN_GROUP || d_type == Type.LEAD_GROUP) && d_group == null)
		{
			final Collection<OccGroupObj> groups =
				MerlinApp.getApp().getData().occGroups.flatten(OccGroupObj.class);
			if (!groups.isEmpty())
			{
				setGroup(groups.iterator().next());
			}
		}
	}

	@Override
	public boolean isValid()
	{
		return d_group != null;
	}

	public OccGroupObj getGroup()
	{
		return d_group;
	}

	public void setGroup(OccGroupObj obj)
	{
		// Does not use lock(). It always fires VALIDITY and GROUP_CHANGED, even when the group is
		// unchanged.
		d_group = obj;
		firePropChanged(VALIDITY);
		firePropChanged(GROUP_CHANGED);
	}

	@Override
	public void update(Events events)
	{
		super.update(events);

		for (EventChannel<? extends OccGroupObj> channel : events.getAffectedChannels(
			OccGroupObj.class))
		{
			for (OccGroupObj group : channel.getRemovedObjs())
			{
				// Losing the chosen group clears it and lets reset() pick the first remaining
				// group.
				if (d_group == group)
				{
					setGroup(null);
					reset();
					break;
				}
			}
			// If the group is still null after a removal, the first group added in the same
			// channel is taken.
			if (d_group == null)
			{
				final Set<? extends OccGroupObj> addedGroups = channel.getAddedObjs();
				if (!addedGroups.isEmpty())
				{
					setGroup(addedGroups.iterator().next());
				}
			}
		}
	}

}
