package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A {@link FlowLayout} whose preferred size wraps the components into rows that fit the width of
 * the container (or of the scroll pane that holds it), so that the container grows in height.
 */
public class WrapLayout extends FlowLayout
{
	public WrapLayout(int align, int hgap, int vgap)
	{
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target)
	{
		Dimension min = layoutSize(target, false);
		// Taking hgap + 1 off the width lets the container shrink below its current rows, so it
		// can wrap again when its parent narrows.
		min.width -= getHgap() + 1;
		return min;
	}

	/** The size of the rows that the components fill at the target's available width */
	private Dimension layoutSize(Container target, boolean preferred)
	{
		synchronized (target.getTreeLock())
		{
			// Inside a scroll pane the rows must fit the scroll pane's width, not the width of the
			// target itself.
			Container scroll = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
			int targetWidth = (scroll != null ? scroll : target).getSize().width;
			// The width is 0 before the first layout. Using MAX_VALUE then puts every component on
			// a single row.
			if (targetWidth == 0)
				targetWidth = Integer.MAX_VALUE;

			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component c : target.getComponents())
			{
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// A component wider than maxWidth still goes first in a row of its own; the
				// rowWidth check means an empty row is never closed.
				if (rowWidth + d.width > maxWidth && rowWidth > 0)
				{
					dim.width = Math.max(dim.width, rowWidth);
					dim.height += rowHeight + vgap;
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0)
					rowWidth += hgap;
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			dim.width = Math.max(dim.width, rowWidth);
			dim.height += rowHeight;

			dim.width += insets.left + insets.right + hgap * 2;
			dim.height += insets.top + insets.bottom + vgap * 2;
			// Once the target has been laid out in a scroll pane, its width is kept hgap + 1 below
			// the pane's, so it can shrink along with the pane.
			if (scroll != null && target.isValid())
				dim.width -= hgap + 1;
			return dim;
		}
	}
}
