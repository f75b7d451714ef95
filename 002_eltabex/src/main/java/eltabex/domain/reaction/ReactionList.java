/*
 * Groups reactions, and nested lists of them, and tracks which are active through each reaction's
 * own active flag. Undoable tasks change the active set, pausing updates around each change so
 * listeners see one update. setActiveReaction applies the type rule: a simple reaction replaces
 * every active one, while a complex one joins other complex actives but clears any simple ones.
 * add accepts only reactions or reaction lists and leaves added reactions inactive.
 */
package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;
import melvotra.util.Task;

public class ReactionList extends Composite<Reaction> implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@Deprecated
	private List<Reaction> d_changes;
	@Deprecated
	private boolean d_trackChanges;
	@Deprecated
	private transient List<Reaction> d_reactionsBeforePaste;
	@Deprecated
	private transient Reaction d_activeReacBeforePaste;
	
	public ReactionList()
	{
		this(Intl.intl("Reactions"));
		d_trackChanges = false;
		d_changes = null;
	}
	
	public ReactionList(String name)
	{
		super(name, Reaction.class);
	}
	
	@Deprecated
	public Reaction getActiveReaction()
	{
		// Returns the first active reaction in flatten order, or null if none is active.
		for (Reaction reac: flatten())
			if (reac.isActive())
				return reac;
		return null;
	}
	
	public List<Reaction> getActiveReactions()
	{
		return flatten().stream()
						.filter(r -> r.isActive())
						.collect(Collectors.toList());
	}
	
	public Task taskSetActiveReaction(Reaction reac)
	{
		// The previous actives are captured when the task is built, not when it runs.
		List<Reaction> initialActives = getActiveReactions();
		List<Reaction> newActives = new ArrayList<>();
		return new AUndoableTask()
		{
			@Override
			public void run()
			{
				pauseUpdates();
				// The first run applies setActiveReaction's type rule and records the resulting
				// active set; later runs restore that recorded set directly, so a redo gives the
				// same outcome.
				if (!newActives.isEmpty())
					setActiveReactionList(newActives);
				else
				{
					setActiveReaction(reac);
					newActives.addAll(getActiveReactions());					
				}
				resumeUpdates();
			}

			@Override
			public void undo()
			{
				pauseUpdates();
				setActiveReactionList(initialActives);
				resumeUpdates();
			}
		};
	}
	
	public Task taskClearActiveReaction(Reaction reac)
	{
		return new AUndoableTask()
		{
			@Override
			public void run()
			{
				pauseUpdates();
				reac.setActive(false);
				resumeUpdates();
			}

			@Override
			public void undo()
			{
				pauseUpdates();
				// Reactivation goes through setActiveReaction, so the type rule applies:
				// re-activating a simple reaction clears the other actives.
				setActiveReaction(reac);
				resumeUpdates();
			}
		};
	}
	
	public Task taskSetActiveReactions(List<Reaction> reacs)
	{
		List<Reaction> initialActives = getActiveReactions();
		return new AUndoableTask()
		{
			@Override
			public void run()
			{
				pauseUpdates();
				// The new set replaces the old one wholesale, with no type rule applied.
				setActiveReactionList(reacs);
				resumeUpdates();
			}

			@Override
			public void undo()
			{
				pauseUpdates();
				setActiveReactionList(initialActives);
				resumeUpdates();
			}
		};
	}
	
	private void setActiveReactionList(Collection<Reaction> activateReacs)
	{
		// Every member is cleared first, then each given reaction is activated, whether or not it
		// belongs to this list.
		clearActiveReactionList();
		for (Reaction r : activateReacs)
			r.setActive(true);
	}
	
	private void clearActiveReactionList()
	{
		for (Reaction r : flatten())
			r.setActive(false);
	}
	
	public void setActiveReaction(Reaction r)
	{
		List<Reaction> actives = getActiveReactions();
		// E.g. with complex C1 active, activating complex C2 leaves both active; activating simple
		// S then leaves only S; from S alone, activating C1 leaves only C1.
		if (r.getReacType().equals(Reaction.ReacType.SIMPLE))
		{
			for (Reaction oldActive : actives)
				oldActive.setActive(false);
		}
		else if (r.getReacType().equals(Reaction.ReacType.COMPLEX))
		{
			List<Reaction.ReacType> types = actives.stream().map(reac -> reac.getReacType()).distinct().collect(Collectors.toList());
			if (types.contains(Reaction.ReacType.SIMPLE))
			{
				for (Reaction oldActive : actives)
					oldActive.setActive(false);
			}
		}
		r.setActive(true);
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(this.getClass().getSimpleName());
		str.append(Arrays.toString(getMembers().toArray()));
		return str.toString();
	}

	@Override
	public boolean add(IPyroObject obj)
	{
		// Added reactions start inactive whatever their prior flag; members of an added nested
		// list keep theirs. Any other type is rejected with IllegalArgumentException naming its
		// class.
		if (obj instanceof Reaction || obj instanceof ReactionList)
			{
				if (super.add(obj))
				{
					if (obj instanceof Reaction)
						((Reaction) obj).setActive(false);
					return true;
				}
				else
					return false;
			}
			throw new IllegalArgumentException(obj.getClass().getName());
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Only default reading is done, so the transient paste fields start out null.
		in.defaultReadObject();
	}
}
