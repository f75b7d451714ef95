/*
 * Extends JTree so that selected nodes can be dragged within the tree and dropped onto a node or
 * between its children; every check and every move is delegated to an IDnDTreeModel. A drag begins
 * in createTransferable, which asks the model for a packet of the selected paths and sets the
 * model's dragging flag; exportDone clears that flag. A drop first passes canImport, which filters
 * by flavor, target and the model's canDrop, and then importData, which calls one of the model's
 * two drop methods. Optionally, a collapsing node takes the selection from its hidden descendants.
 */
package melvotra.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * A tree whose nodes the user can drag onto other nodes, or between them; the model decides
 * what may be dropped where and does the move.
 */
public abstract class AbstractDnDTree extends JTree
{
	private static final long serialVersionUID = 1L;

	private static final DataFlavor PACKET_FLAVOR;
	/**
	 * A JVM-local flavor, so the packet object itself is handed over inside the running VM; if the
	 * packet class is missing, class loading fails at once rather than at the first drag.
	 */
	static
	{
		try
		{
			PACKET_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
				+ ";class=" + IDnDTreeModel.IDragPacket.class.getName());
		}
		catch (ClassNotFoundException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private final IDnDTreeModel d_dndModel;
	private boolean d_selectNodeOnCollapse = false;

	public AbstractDnDTree(IDnDTreeModel model)
	{
		super(model);
		d_dndModel = model;
		setDragEnabled(true);
		setDropMode(DropMode.ON_OR_INSERT);
		setTransferHandler(new DnDHandler());
		addTreeWillExpandListener(new javax.swing.event.TreeWillExpandListener()
		{
			@Override
			public void treeWillExpand(javax.swing.event.TreeExpansionEvent e)
			{
			}

			@Override
			public void treeWillCollapse(javax.swing.event.TreeExpansionEvent e)
			{
				if (!d_selectNodeOnCollapse)
					return;
				TreePath collapsed = e.getPath();
				TreePath[] sel = getSelectionPaths();
				if (sel == null)
					return;
				// Only a selected strict descendant counts, and one such hit is enough to add the
				// collapsed path to the selection.
				for (TreePath p : sel)
					if (collapsed.isDescendant(p) && !collapsed.equals(p))
					{
						addSelectionPath(collapsed);
						break;
					}
			}
		});
	}

	/** When a node is collapsed, its selected descendants give their selection to it. */
	public void setSelectNodeOnCollapse(boolean select)
	{
		d_selectNodeOnCollapse = select;
	}

	/** The path of the row at y, even when x is beside the row's label; null below the rows. */
	public TreePath getExtendedPathForLocation(int x, int y)
	{
		melvotra.util.Pair<TreePath, Boolean> p = getExtendedPathForLocationEx(x, y);
		return p == null ? null : p.v1;
	}

	/**
	 * The path of the row at y (null below the rows), with true when x is on the row's expand
	 * handle (left of its label) rather than on or after the label.
	 */
	public melvotra.util.Pair<TreePath, Boolean> getExtendedPathForLocationEx(int x, int y)
	{
		// The closest row is returned even for points below the last row, so the bounds check on y
		// turns those into null; -1 means the tree shows no rows.
		int row = getClosestRowForLocation(x, y);
		if (row < 0)
			return null;
		java.awt.Rectangle r = getRowBounds(row);
		if (r == null || y < r.y || y >= r.y + r.height)
			return null;
		// An x left of the row bounds falls in the indent and expand handle area.
		return new melvotra.util.Pair<>(getPathForRow(row), x < r.x);
	}

	private class DnDHandler extends TransferHandler
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getSourceActions(JComponent c)
		{
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c)
		{
			TreePath[] paths = getSelectionPaths();
			// With nothing selected, no transferable is made and Swing starts no drag.
			if (paths == null || paths.length == 0)
				return null;
			IDnDTreeModel.IDragPacket packet = d_dndModel.preparePacket(Arrays.asList(paths));
			d_dndModel.setDragging(true);
			return new Transferable()
			{
				@Override
				public DataFlavor[] getTransferDataFlavors()
				{
					return new DataFlavor[] {PACKET_FLAVOR};
				}

				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor)
				{
					return PACKET_FLAVOR.equals(flavor);
				}

				@Override
				public Object getTransferData(DataFlavor flavor)
				{
					// The flavor is not checked; every request gets the same packet.
					return packet;
				}
			};
		}

		@Override
		protected void exportDone(JComponent source, Transferable data, int action)
		{
			d_dndModel.setDragging(false);
		}

		private IDnDTreeModel.IDragPacket packetOf(TransferSupport support)
		{
			try
			{
				return (IDnDTreeModel.IDragPacket) support.getTransferable().getTransferData(PACKET_FLAVOR);
			}
			catch (Exception e)
			{
				return null;
			}
		}

		@Override
		public boolean canImport(TransferSupport support)
		{
			if (!support.isDrop() || !support.isDataFlavorSupported(PACKET_FLAVOR))
				return false;
			JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
			TreePath path = loc.getPath();
			if (path == null)
				return false;
			Object target = path.getLastPathComponent();
			// A child index below zero means a drop onto the node, and onto a leaf that is refused
			// unless the model accepts leaves as targets; insert drops between children pass this
			// check.
			if (loc.getChildIndex() < 0 && getModel().isLeaf(target) && !d_dndModel.isLeafDroppable(target))
				return false;
			IDnDTreeModel.IDragPacket packet = packetOf(support);
			return packet != null && d_dndModel.canDrop(packet, target);
		}

		@Override
		public boolean importData(TransferSupport support)
		{
			// Re-checking here also guarantees that the drop path used below is not null.
			if (!canImport(support))
				return false;
			JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
			Object target = loc.getPath().getLastPathComponent();
			IDnDTreeModel.IDragPacket packet = packetOf(support);
			if (loc.getChildIndex() < 0)
				d_dndModel.drop(packet, target);
			else
				d_dndModel.drop(packet, target, loc.getChildIndex());
			return true;
		}
	}
}
