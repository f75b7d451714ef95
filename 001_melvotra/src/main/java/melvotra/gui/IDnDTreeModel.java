package melvotra.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The model of an AbstractDnDTree: a tree model whose nodes the user can drag onto others
 * (to move or reorder them).
 */
public interface IDnDTreeModel extends TreeModel
{
	/** What is being dragged. */
	public interface IDragPacket
	{
		public List<TreePath> getPaths();
	}

	/** A packet holding the dragged paths. */
	public static class DefaultDragPacket implements IDragPacket
	{
		private final List<TreePath> d_paths;

		public DefaultDragPacket(List<? extends TreePath> paths)
		{
			// The list is copied and then made unmodifiable, so later changes to the caller's list
			// do not reach the packet and callers cannot alter getPaths. A null list throws here.
			d_paths = Collections.unmodifiableList(new ArrayList<>(paths));
		}

		@Override
		public List<TreePath> getPaths()
		{
			return d_paths;
		}
	}

	/** The packet for dragging the given paths. */
	public IDragPacket preparePacket(List<? extends TreePath> paths);

	/** True when the packet may be dropped on target. */
	public boolean canDrop(IDragPacket packet, Object target);

	/** Drops the packet into target, at insertPos among its children. */
	public void drop(IDragPacket packet, Object target, int insertPos);

	/** Drops the packet on target. */
	public void drop(IDragPacket packet, Object target);

	/** True when a leaf may take drops (as a folder does). */
	public boolean isLeafDroppable(Object leaf);

	public void setDragging(boolean dragging);

	public boolean isDragging();
}
