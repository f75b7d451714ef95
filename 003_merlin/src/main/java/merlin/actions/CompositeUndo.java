/*
 * Groups undo operations into one named step, kept as a stack with the newest entry on top.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Iterator;

import merlin.data.MerlinSelectionModel;

public class CompositeUndo implements Undo.UndoOp
{
	private ArrayDeque<Undo.UndoOp> d_undoStack = new ArrayDeque<>();
	private final String d_name;

	public CompositeUndo(String actionName)
	{
		d_name = actionName;
	}

	public String getName()
	{
		return d_name;
	}

	public int marker()
	{
		return d_undoStack.size();
	}

	public boolean isEmpty()
	{
		return d_undoStack.isEmpty();
	}

	public void clear()
	{
		d_undoStack.clear();
	}

	public void insertEntry(Undo.UndoOp op)
	{
		d_undoStack.push(op);
	}

	public void cancelEntry()
	{
		d_undoStack.pop();
	}

	public void complete()
	{
		// Replaces the deque with a fresh copy holding the same entries in the same order.
		d_undoStack = new ArrayDeque<>(d_undoStack);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer( this.getClass().getName() );
		sb.append("[");
		for(Iterator<Undo.UndoOp> it=d_undoStack.descendingIterator(); it.hasNext(); )
		{
			sb.append( it.next().toString() );
			sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public Undo.UndoOp perform(MerlinSelectionModel sel)
	{
		CompositeUndo redo = new CompositeUndo(d_name);
		for(Undo.UndoOp op : d_undoStack)
			redo.insertEntry( op.perform(sel) );
		return redo;
	}

	/**
	 * Undoes and discards every entry added after `marker()` returned this size, newest first.
	 */
	public void cancel(int marker, MerlinSelectionModel sel)
	{
		while (d_undoStack.size()>marker)
			d_undoStack.pop().perform(sel);
	}
}
